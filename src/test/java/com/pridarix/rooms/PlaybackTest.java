/*
 * Drives the playback and attachment screens against the stub server through Robolectric. Each
 * test gets a fresh speaker, a viewer and a launcher. Events, recordings, key points and documents
 * are put on the server first, then a screen is started and rebuilt from its Intent by follow. The
 * recording helper also registers each recording's URL with Robolectric's media player as a
 * one-minute clip so the shadow player can load it. Checks look both at view state and at what
 * reaches the server or the shadow DownloadManager: likes, play reports and download requests.
 */
package com.pridarix.rooms;

import static com.pridarix.ServerTestSupport.*;
import static com.pridarix.rooms.RoomTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obvora.model.OpusRecord;
import com.obvora.model.call.ConferenceDetail;
import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.model.PictureEntity;
import com.pridarix.ui.conference.OpusPlayerActivity;
import com.pridarix.ui.conference.room.ConfRoomPlaybackActivity;
import com.pridarix.ui.conference.room.DocumentPreviewActivity;
import com.pridarix.ui.conference.room.PicturePreviewActivity;
import com.pridarix.ui.view.PhotoLoadingView;

import app.net.callback.ProgressCallback;
import app.net.callback.SessionAwareCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.DocumentsApi;
import stubserver.ServerTestRunner;

/** Job 6: playing an event's recordings with its slides, liking it and reporting the play; recordings; attachments. */
@RunWith(ServerTestRunner.class)
public class PlaybackTest {
    /**
     * The owner holds each event; the viewer is passed to pastEvent as well and is the account
     * that logs in to play it back.
     */
    private Account owner, viewer;
    private Activity launcher;

    @Before
    public void setUp() {
        // The nanoTime remainder gives each test's speaker a nickname with a different numeric
        // suffix below 1000.
        owner = newAccount("讲者" + System.nanoTime() % 1000);
        viewer = newAccount("听众");
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
        clearStarted();
    }

    private <T extends Activity> T follow(Class<T> type) {
        return Robolectric.buildActivity(type, waitForStarted(type)).setup().get();
    }

    /** A recording of the event on the server, which Robolectric's player knows to be a minute long. */
    private String recording(Conferences.Conference c, String name, long start) {
        // addRecording stores the bytes on the server as a 60000 ms recording and returns its URL;
        // the same 60000 goes to the player so the duration shown matches.
        String url = rooms.addRecording(c.id, name, 60000, start, new byte[]{'I', 'D', '3', 0});
        // MediaInfo(60000, 0) means a 60 s clip with no preparation delay, keyed by the URL the
        // screen will load.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return url;
    }

    @Test
    public void aRecordingPlaysWithItsSlidesInStepAndTheLikeAndThePlayReachTheServer() {
        Conferences.Conference c = pastEvent(owner, "产品评审", viewer);
        // start is 60 s after the scheduled time; part2 begins 120 s after part1, and the two key
        // points sit at start and start + 30.
        long start = c.schedTime + 60;
        recording(c, "part1.mp3", start);
        recording(c, "part2.mp3", start + 120);
        rooms.addKeyPoint(c.id, start, server.baseUrl() + "/slides/1.png", 1);
        rooms.addKeyPoint(c.id, start + 30, server.baseUrl() + "/slides/2.png", 2);
        login(viewer);

        ConfRoomPlaybackActivity.start(launcher, c.id);
        // The controller is kept so the test can drive the screen's lifecycle down to destroy
        // itself at the end.
        org.robolectric.android.controller.ActivityController<ConfRoomPlaybackActivity> screen =
                Robolectric.buildActivity(ConfRoomPlaybackActivity.class, waitForStarted(ConfRoomPlaybackActivity.class)).setup();
        ConfRoomPlaybackActivity player = screen.get();
        waitFor("the playlist", () -> "产品评审".equals(text(player, R.id.conf_room_playback_title)));
        ViewPager pager = player.findViewById(R.id.pager);
        // The pager holds the slides, two here, one per key point.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(android.view.View.VISIBLE, player.findViewById(R.id.conf_room_playback_sort).getVisibility());
        // The play control is enabled once the first recording has loaded.
        waitFor("the recording to load", () -> player.findViewById(R.id.play_control).isEnabled());
        // The duration may read 00:01:00 or 01:00; dropping a leading 00: lets both match the
        // 60000 ms clip.
        assertEquals("01:00", text(player, R.id.duration).replaceFirst("^00:", ""));

        player.findViewById(R.id.play_control).performClick();
        waitFor("playback", () -> player.findViewById(R.id.pause_control).getVisibility() == android.view.View.VISIBLE);
        assertEquals(0, pager.getCurrentItem());
        // 31000 ms is one second past the second key point at start + 30, so the pager should move
        // from slide 0 to slide 1.
        advance(31000);
        waitFor("the second slide", () -> pager.getCurrentItem() == 1);

        // like it
        TextView likes = player.findViewById(R.id.conf_room_playback_count);
        assertEquals("0", likes.getText().toString());
        likes.performClick();
        waitFor("the like", () -> "1".equals(likes.getText().toString()));
        // After one like the counter is disabled, so a second tap cannot add another like.
        assertFalse(likes.isEnabled());
        assertEquals(1, rooms.likes(c.id));

        // leaving reports the play
        player.findViewById(R.id.pause_control).performClick();
        player.findViewById(R.id.img_close).performClick();
        // Leaving runs pause, stop and destroy; by then one play report must arrive holding the
        // play and pause events and the viewer's id.
        screen.pause().stop().destroy();
        waitFor("the report", () -> rooms.playReports(c.id).size() == 1);
        String report = rooms.playReports(c.id).get(0);
        assertTrue(report, report.contains("\"play\"") && report.contains("\"pause\"") && report.contains(viewer.userId));
    }

    @Test
    public void anEventWithoutRecordingsSaysSo() {
        Conferences.Conference c = pastEvent(owner, "无录音的会", viewer);
        login(viewer);
        ConfRoomPlaybackActivity.start(launcher, c.id);
        ConfRoomPlaybackActivity player = follow(ConfRoomPlaybackActivity.class);
        // With no recordings the screen shows only this message.
        waitFor("the answer", () -> "当前会议无录音文件可回放".equals(text(player, R.id.tv_message)));
    }

    @Test
    public void theRecordingsArePlayedAndDownloaded() throws Exception {
        Conferences.Conference c = pastEvent(owner, "周例会", viewer);
        String first = recording(c, "a.mp3", c.schedTime + 60);
        recording(c, "b.mp3", c.schedTime + 200);
        login(viewer);
        // as the conference detail does: the records of the conference
        final ArrayList<OpusRecord> records = new ArrayList<>();
        SessionManager.getInstance().getConferenceV2(c.id, new SessionAwareCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    ConferenceDetail detail = new ConferenceDetail();
                    // Only the data object is parsed, and any parse error is rethrown rather than
                    // ignored.
                    detail.parseFromJson(new JSONObject(result).getJSONObject("data"));
                    records.addAll(detail.getOpusRecords());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // Both error callbacks do nothing, so a failed fetch shows up as the wait below timing
            // out.
            @Override
            public void onApiError(int code, int subCode, String message) {
            }

            @Override
            public void onSessionExpired(int code, int subCode, String message) {
            }
        });
        waitFor("the records", () -> records.size() == 2);

        OpusPlayerActivity.start(launcher, records);
        OpusPlayerActivity opus = follow(OpusPlayerActivity.class);
        ListView list = opus.findViewById(R.id.opus_record_lists);
        assertEquals(2, list.getAdapter().getCount());
        layout(opus);
        // Clicking the first row plays it, and the button text switching to 暂停 (pause) marks
        // playback.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("playback", () -> "暂停".equals(text(opus, R.id.opus_player_play)));
        // Record 0 is a.mp3, the earlier of the two recordings.
        assertEquals(first, records.get(0).getUrl());

        // select both and download them
        list.performLongClick();
        // The item long-click listener is called directly on row 0 to enter selection mode, which
        // brings up the download bar.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertEquals(android.view.View.VISIBLE, opus.findViewById(R.id.bottom_download_layout).getVisibility());
        opus.findViewById(R.id.check_all_checkbox).performClick();
        // Check-all selects both rows, so the count reads 已选择2项 (two selected).
        assertEquals("已选择2项", text(opus, R.id.select_count_txtview));
        opus.findViewById(R.id.download_button).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        // One DownloadManager request is queued per selected recording, and the standard title bar
        // returns afterwards.
        assertEquals(2, downloads.getRequestCount());
        assertEquals(android.view.View.VISIBLE, opus.findViewById(R.id.standard_title_layout).getVisibility());
    }

    @Test
    public void aDocumentIsShownPageByPageAndAPictureIsSaved() throws Exception {
        login(owner);
        File pdf = new File(app().getCacheDir(), "方案.pdf");
        // Only a PDF header line is written; the page count used below is read from the server
        // rather than assumed.
        Files.write(pdf.toPath(), "%PDF-1.4 three pages".getBytes("UTF-8"));
        final String[] uploaded = new String[1];
        // The callback stores the docId, or an empty string on failure, so the wait below ends
        // either way; the id used later comes from the server's own list.
        SessionManager.getInstance().uploadDocument(pdf, new ProgressCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    uploaded[0] = new JSONObject(result).optString("docId");
                } catch (Exception e) {
                    uploaded[0] = "";
                }
            }

            @Override
            public void onFailure(int code, int subCode, String message) {
                uploaded[0] = "";
            }
        });
        waitFor("the upload", () -> uploaded[0] != null);
        DocumentsApi documents = DocumentsApi.of(server);
        String docId = documents.documentsOf(owner.userId).get(0).docId;
        // Each advance moves the document's processing one step, stopping at STATE_DONE or after
        // 20 tries at most.
        for (int i = 0; i < 20 && documents.advance(docId) != DocumentsApi.STATE_DONE; i++) {
        }
        int pages = documents.document(docId).pages;

        DocumentPreviewActivity.start(launcher, docId, "", "方案.pdf");
        DocumentPreviewActivity preview = follow(DocumentPreviewActivity.class);
        ViewPager pager = preview.findViewById(R.id.doc_preview_pager);
        // The preview pager must show exactly as many pages as the server reports.
        waitFor("the pages", () -> pager.getAdapter().getCount() == pages);
        assertTrue(pages > 0);
        layout(preview);
        // Each page is a PhotoLoadingView holding a zoomable PhotoView.
        assertTrue(((PhotoLoadingView) pager.getChildAt(0)).findViewById(R.id.photo_view) instanceof uk.co.senab.photoview.PhotoView);
        preview.findViewById(R.id.doc_preview_download).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        // The download button queues one request whose URI points at the document on the stub
        // server.
        assertEquals(1, downloads.getRequestCount());
        android.app.DownloadManager.Request request = downloads.getRequest(downloads.getRequestCount() - 1);
        assertTrue(((org.robolectric.shadows.ShadowDownloadManager.ShadowRequest) org.robolectric.shadow.api.Shadow.extract(request))
                .getUri().toString().startsWith(server.baseUrl() + "/documents/" + docId));

        PictureEntity[] pictures = {
                new PictureEntity("a.png", server.baseUrl() + "/documents/" + docId + "/pages/1.png", docId),
                new PictureEntity("b.png", server.baseUrl() + "/documents/" + docId + "/pages/2.png", docId)};
        // Opened at index 1, so the pager starts on the second picture.
        PicturePreviewActivity.start(launcher, pictures, 1);
        PicturePreviewActivity picture = follow(PicturePreviewActivity.class);
        ViewPager picturePager = picture.findViewById(R.id.picture_pager);
        assertEquals(2, picturePager.getAdapter().getCount());
        assertEquals(1, picturePager.getCurrentItem());
        layout(picture);
        // Only after layout does the pager have child views to inspect.
        assertTrue(picturePager.getChildAt(0) instanceof PhotoLoadingView);
        picture.findViewById(R.id.picture_save).performClick();
        waitForToast("开始下载...");
        // The shadow DownloadManager keeps earlier requests, so saving the picture raises the
        // total from 1 to 2.
        assertEquals(2, downloads.getRequestCount());
    }
}
