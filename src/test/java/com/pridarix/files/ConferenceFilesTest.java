/*
 * Drives the two cloud-disk screens that conference flows open, through FileScreens against a test
 * server. The meeting picker returns the chosen ready files as a JSON array in its result. The
 * conference-room disk previews ready files and shares one: the document service opens a share
 * session, then the app registers it with the conference. Each test logs in a fresh account,
 * uploads its own files, launches a screen from a plain host activity and follows the intent the
 * app fires. It then polls the main looper until lists fill, and tearDown closes every screen it
 * opened.
 */
package com.pridarix.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.obvora.model.sharing.NetworkFileInfo;
import com.pridarix.R;
import com.pridarix.model.CheckableFile;
import com.pridarix.model.SelectableFile;
import com.pridarix.ui.PreviewActivity;
import com.pridarix.ui.YunNetDiskForConferenceRoomActivity;
import com.pridarix.ui.YunNetDiskForConvenceActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.Conferences;
import stubserver.DocumentsApi;
import stubserver.ServerTestRunner;

/**
 * Job 4: picking files for a meeting (YunNetDiskForConvenceActivity with its FileSelectFragment tabs
 * returns the chosen files) and sharing a cloud-disk file into a conference
 * (YunNetDiskForConferenceRoomActivity with SharedFileListFragment makes the share request).
 */
@RunWith(ServerTestRunner.class)
public class ConferenceFilesTest {
    /**
     * Holds the logged-in user's id and every activity controller it starts; tearDown needs that
     * list to destroy the screens.
     */
    private final FileScreens screens = new FileScreens();
    /**
     * A bare resumed activity used only as the context for the screens' static start methods;
     * their intents are caught with follow rather than launched for real.
     */
    private Activity host;

    @Before
    public void setUp() {
        // Set in each test because closeAll puts the shared server back to its default step; with
        // it, a file sent through upload alone stays unconverted (busy.pdf below), while
        // uploadConverted advances documents to done by hand.
        screens.disk.setConversionStep(0);
        screens.login();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Runs even after a failed assertion, so no receiver or ActivityStack entry leaks into the
        // next test on the same server.
        screens.closeAll();
    }

    @Test
    public void pickFilesForAMeetingReturnsTheChosenOnes() throws Exception {
        // Three converted documents plus one mid-conversion; photo.png belongs to the image tab,
        // so the document tab should list exactly the other three.
        DocumentsApi.Document agenda = screens.uploadConverted(screens.localFile("agenda.txt", "议程".getBytes(StandardCharsets.UTF_8)));
        DocumentsApi.Document added = screens.uploadConverted(screens.localFile("added.pdf", UploadQueueTest.pdf(1)));
        // Only upload, not uploadConverted, so this file is still converting when the picker lists
        // it.
        screens.upload(screens.localFile("busy.pdf", UploadQueueTest.pdf(2)));
        screens.uploadConverted(screens.localFile("photo.png", CloudDiskTest.png(8, 8)));

        // as the convene screens open it: with the ids already in the meeting
        YunNetDiskForConvenceActivity.start(host, new String[]{added.docId}, 256);
        // follow waits for the intent start fired on host, checks its target class and builds the
        // picker from that same intent, so the ids passed above arrive as the app sends them.
        YunNetDiskForConvenceActivity picker = screens.follow(YunNetDiskForConvenceActivity.class);
        ViewPager tabs = picker.findViewById(R.id.vp_files);
        assertEquals(2, tabs.getAdapter().getCount());
        assertEquals("文档", tabs.getAdapter().getPageTitle(0));
        // Lists fill asynchronously from the server, so the count is polled: 3 is agenda, added
        // and busy.
        ListView documents = listOfTab(tabs, 0);
        screens.waitFor("the documents", () -> documents.getAdapter().getCount() == 3);
        View bottomBar = picker.findViewById(R.id.bottom_bar);
        assertEquals(View.GONE, bottomBar.getVisibility());   // nothing chosen: nothing to confirm

        // only ready files that are not in the meeting yet can be picked
        assertFalse(documents.getAdapter().isEnabled(position(documents, "added.pdf")));
        // Disabled because its conversion never finished.
        assertFalse(documents.getAdapter().isEnabled(position(documents, "busy.pdf")));
        int row = position(documents, "agenda.txt");
        assertTrue(documents.getAdapter().isEnabled(row));
        // One tap on an enabled row selects it, which shows the confirm bar.
        screens.clickItem(documents, row);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        // The confirm label carries the number of picked files, here after one tap.
        assertEquals("完成(1)", FileScreens.text(picker.findViewById(R.id.bt_right)));
        screens.clickItem(documents, row);   // picked again: dropped
        assertEquals(View.GONE, bottomBar.getVisibility());
        // A third tap selects agenda again so the result below holds exactly that one file.
        screens.clickItem(documents, row);

        // the image tab lists the images only
        tabs.setCurrentItem(1);
        // The page change is posted, so the looper runs before the image tab's fragment is looked
        // up.
        screens.idle();
        ListView images = listOfTab(tabs, 1);
        // Only photo.png, the single image uploaded.
        screens.waitFor("the images", () -> images.getAdapter().getCount() == 1);

        // Confirming finishes the picker with RESULT_OK and the picks as a JSON array string under
        // KEY_RESULT_DATA.
        screens.click(picker.findViewById(R.id.bt_right));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        JSONArray chosen = new JSONArray(shadowOf(picker).getResultIntent().getStringExtra("KEY_RESULT_DATA"));
        assertEquals(1, chosen.length());
        JSONObject file = chosen.getJSONObject(0);
        assertEquals(agenda.docId, file.getString("docId"));
        assertEquals("agenda.txt", file.getString("fileName"));
        assertEquals(screens.userId, file.getString("fileOwner"));
        // The short text file converts to one page.
        assertEquals(1, file.getInt("filePages"));
    }

    @Test
    public void shareAFileIntoTheRunningConference() throws Exception {
        // Four pages, checked later as the filePages the conference stores.
        DocumentsApi.Document slides = screens.uploadConverted(screens.localFile("slides.pdf", UploadQueueTest.pdf(4)));
        DocumentsApi.Document shared = screens.uploadConverted(screens.localFile("shared.pdf", UploadQueueTest.pdf(1)));
        screens.upload(screens.localFile("busy.txt", "b".getBytes(StandardCharsets.UTF_8)));
        // the user's own conference, running
        Conferences.Conference conference = Conferences.of(screens.server)
                .create(screens.server.state().byUserId(screens.userId), "文件评审", "conference");
        // A conference owned by this test's user, created straight on the server.
        String conferenceId = conference.id;

        // as the conference screens open it: the conference and the documents it already shows
        YunNetDiskForConferenceRoomActivity.start(host, conferenceId, new ArrayList<>(Arrays.asList(shared.docId)), 512);
        // Opened with the conference id and a list of documents it already shows, holding
        // shared.pdf.
        YunNetDiskForConferenceRoomActivity disk = screens.follow(YunNetDiskForConferenceRoomActivity.class);
        ViewPager tabs = disk.findViewById(R.id.vp_yunnetdisk);
        ListView documents = listOfTab(tabs, 0);
        // slides, shared and busy; the list holds converted and unconverted files alike.
        screens.waitFor("the documents", () -> documents.getAdapter().getCount() == 3);

        // a file not converted yet cannot be opened; a ready one opens in the preview
        screens.clickItem(documents, position(documents, "busy.txt"));
        // The unready file only raises a toast; no preview is started.
        assertEquals("文档未准备好，请刷新重试", screens.toast());
        screens.clickItem(documents, position(documents, "slides.pdf"));
        // nextStarted reads the intent without starting PreviewActivity, so the disk screen stays
        // in front.
        Intent preview = screens.nextStarted(PreviewActivity.class);
        assertEquals(slides.docId, preview.getStringExtra("com.pridarix.ui.KEY_DOC_ID"));

        // a file the conference already shows is not sent again
        int before = screens.disk.shares().size();
        // shared.pdf is in the already-shown list, so the demonstrate tap only toasts and sends
        // nothing.
        demo(documents, "shared.pdf");
        assertEquals("已添加至共享列表", screens.toast());
        assertEquals(before, screens.disk.shares().size());

        // sharing: the document service opens a share session, then the app registers it with the conference
        demo(documents, "slides.pdf");
        // The share request runs off the main thread; the new share lands at index before.
        screens.waitFor("the share", () -> screens.disk.shares().size() == before + 1);
        DocumentsApi.Share share = screens.disk.shares().get(before);
        assertEquals(slides.docId, share.document.docId);
        assertEquals(screens.userId, share.userId);
        // After registering the share the screen finishes itself.
        screens.waitFor("the screen to close", disk::isFinishing);
        Object kept = conference.sharings.get(conference.sharings.size() - 1);   // the server's own org.json
        // Read back through its text rather than cast, because the stored value is the server's
        // JSON class.
        JSONObject sharing = new JSONObject(kept.toString());
        assertEquals(slides.docId, sharing.getString("docId"));
        assertEquals(share.sessionId, sharing.getString("sessionId"));
        // Matches the four pages of slides.pdf.
        assertEquals(4, sharing.getInt("filePages"));
    }

    @Test
    public void leavingBeforeTheShareAnswersDoesNotCrash() throws Exception {
        screens.uploadConverted(screens.localFile("late.pdf", UploadQueueTest.pdf(1)));
        Conferences.Conference conference = Conferences.of(screens.server)
                .create(screens.server.state().byUserId(screens.userId), "离开", "conference");
        // Nothing shown yet, so the one row can be shared.
        YunNetDiskForConferenceRoomActivity.start(host, conference.id, new ArrayList<>(), 512);
        YunNetDiskForConferenceRoomActivity disk = screens.follow(YunNetDiskForConferenceRoomActivity.class);
        ListView documents = listOfTab((ViewPager) disk.findViewById(R.id.vp_yunnetdisk), 0);
        screens.waitFor("the documents", () -> documents.getAdapter().getCount() == 1);

        // the screen goes away while the share is still on its way
        assertTrue(screens.row(documents, 0).findViewById(R.id.btn_demonstrate).performClick());
        // Destroys the disk screen right after the tap, while the share call is still in flight.
        screens.closeAll();
        // Passes only if the late reply is still handled on the destroyed screen and reports the
        // row's file accepted, with no exception from the looper.
        screens.waitFor("the share answered", () -> disk.isAccepted((CheckableFile) documents.getAdapter().getItem(0)));
    }

    private void demo(ListView list, String name) {
        // The row comes fresh from the adapter's getView, so its button carries the adapter's
        // listener.
        screens.click(screens.row(list, position(list, name)).findViewById(R.id.btn_demonstrate));
    }

    /** The list of a tab's fragment (the pager shows the current tab and its neighbour). */
    private ListView listOfTab(ViewPager pager, int tab) {
        // Tab fragments get their views only after the pager lays out, so this polls until the
        // tab's list exists.
        screens.waitFor("tab " + tab, () -> listIn(pager, tab) != null);
        return listIn(pager, tab);
    }

    private ListView listIn(ViewPager pager, int tab) {
        // The pager's context is the hosting FragmentActivity whose manager holds the tab
        // fragments.
        androidx.fragment.app.FragmentActivity activity = (androidx.fragment.app.FragmentActivity) pager.getContext();
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Identity match: it finds the tab only when getItem(tab) returns the same instance
            // the manager holds, and only once that fragment has a view.
            if (f.getView() != null && f == ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(tab)) {
                return f.getView().findViewById(R.id.lv_netdisk);
            }
        }
        // null keeps listOfTab waiting.
        return null;
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Picker rows are SelectableFile and conference-disk rows CheckableFile; both unwrap
            // to NetworkFileInfo. With duplicate names the first row wins.
            NetworkFileInfo file = item instanceof SelectableFile ? ((SelectableFile) item).getFile() : ((CheckableFile) item).getFile();
            if (name.equals(file.getName())) return i;
        }
        // Fails the test rather than returning an index that would tap the wrong row.
        throw new AssertionError(name + " not listed");
    }
}
