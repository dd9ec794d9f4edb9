/*
 * Tests reconvening an ended conference from its detail screen. The main test builds the old
 * conference on the server with two invitees and two shared disk files, and uploads one more file
 * after the conference has ended. It then taps reconvene on the detail screen and checks the
 * prefilled reconvene screen. Next it feeds back a disk-picker result and confirms, then reads the
 * new conference from the server. upload() goes through the app's own SessionManager call, so the
 * server replies in the shape the app parses.
 */
package com.pridarix.conferences;

import static com.pridarix.ServerTestSupport.*;
import static com.pridarix.conferences.ConferenceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvora.model.conference.SessionManager;
import com.obvora.model.sharing.NetworkFileInfo;
import com.obvora.model.sharing.SharingFile;
import com.pridarix.R;
import com.pridarix.files.CloudDiskTest;
import com.pridarix.ui.YunNetDiskForConvenceActivity;
import com.pridarix.ui.conference.ConferenceDetailActivity2;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.conference.ReconveneActivity;

import app.net.callback.ProgressCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.DocumentsApi;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** Job 4: the owner reconvenes an ended conference from its detail: same subject, invitees and files (plus one picked on the disk), a new conference. */
@RunWith(ServerTestRunner.class)
public class ReconveneActivityTest {
    private Account owner, colleague;

    @Before
    public void setUp() {
        owner = newAccount("老板");
        // Done before the owner logs in, so the session begins with the trial in force.
        StubServer.shared().grant(owner, 0, 30);   // a trial: convening is behind it
        colleague = newAccount("同事");
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        clearStarted();
    }

    /** Uploads a file to the owner's net disk through the app's call; returns the server's reply (NetworkFileInfo). */
    private static JSONObject upload(String name, byte[] data) throws Exception {
        // The file is written to the app's cache directory because uploadDocument takes a File.
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // An AtomicReference because the callback may run off the test thread; waitFor polls it
        // until either outcome sets it.
        final AtomicReference<String> reply = new AtomicReference<>();
        SessionManager.getInstance().uploadDocument(file, new ProgressCallback() {
            @Override
            public void onSuccess(String response) {
                reply.set(response);
            }

            @Override
            public void onFailure(int code, int subCode, String message) {
                // Failure text is not JSON, so the parse below throws and the test fails showing
                // the server's message.
                reply.set("failed: " + message);
            }
        });
        waitFor("the upload", () -> reply.get() != null);
        return new JSONObject(reply.get());
    }

    @Test
    public void theOldInviteesAndFilesGoToTheNewConference() throws Exception {
        Conferences.Conference old = conferences.create(owner, "月度复盘", "conference");
        conferences.invite(old, colleague.userId, null, null, true);
        conferences.invite(old, null, "王五", "13700002222", true);
        login(owner);
        // Files of the net disk shared in the old conference (a 3-page text, a photo), and one more picked on the disk later.
        String sharedId = upload("纪要.txt", String.join("\n", Collections.nCopies(100, "纪要")).getBytes("UTF-8")).getString("doc_id");
        DocumentsApi disk = DocumentsApi.of(server);
        while (disk.document(sharedId).state != DocumentsApi.STATE_DONE) disk.advance(sharedId);
        conferences.share(old, owner, disk.document(sharedId), null);
        conferences.share(old, owner, disk.document(upload("合影.png", CloudDiskTest.png(640, 360)).getString("doc_id")), null);
        conferences.end(old);
        // Uploaded after the old conference has ended and never shared there; it is the file the
        // disk picker returns later.
        JSONObject picked = upload("预算.xlsx", "第一页".getBytes("UTF-8"));

        // From the detail of the ended conference, whose reply the detail keeps for this screen.
        ConferenceDetailActivity2 detail = Robolectric.buildActivity(ConferenceDetailActivity2.class,
                new Intent(app(), ConferenceDetailActivity2.class).putExtra("key_conf_id", old.id)).setup().get();
        // Both views must be visible: the content shows the loaded detail, and the reconvene
        // button shows it was offered for this ended conference.
        waitFor("the detail", () -> detail.findViewById(R.id.main_content_layout).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.reconvence_btn).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.reconvence_btn).performClick();
        Intent intent = waitForStarted(ReconveneActivity.class);

        // Built from the intent the detail screen sent, so it carries the detail's extras.
        ReconveneActivity activity = Robolectric.buildActivity(ReconveneActivity.class, intent).setup().get();
        EditText subject = activity.findViewById(R.id.et_meeting_subject);
        assertEquals("月度复盘", subject.getText().toString());
        // The title shows the owner's nickname, the name newAccount was given.
        assertEquals("老板", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(activity.findViewById(R.id.confirm_btn).isEnabled());
        RecyclerView fileList = activity.findViewById(R.id.rv_disk_file);
        // Only the two files shared in the old conference; the picked file is not in the list yet.
        assertEquals(2, fileList.getAdapter().getItemCount());
        assertEquals("3页", dimen(fileList, 0));
        assertEquals("640x360", dimen(fileList, 1));

        activity.findViewById(R.id.btn_upload_disk).performClick();
        Intent pick = waitForStarted(YunNetDiskForConvenceActivity.class);
        // A one-item JSON array built the same way as a shared file, passed back under
        // KEY_RESULT_DATA just as the disk screen would return it.
        String result = new JSONArray().put(SharingFile.buildJson("", new NetworkFileInfo(picked), "", owner.userId,
                owner.userId, "", null)).toString();
        // Delivers the result to the screen's onActivityResult as the answer to the disk-picker
        // start; the list goes from 2 to 3 rows.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("KEY_RESULT_DATA", result));
        assertEquals(3, fileList.getAdapter().getItemCount());

        activity.findViewById(R.id.confirm_btn).performClick();
        // Confirming starts the conference's main screen, whose argument carries the new
        // conference's id.
        String id = argumentOf(waitForStarted(ConferenceMainTabActivity.class)).getConferenceId();
        Conferences.Conference neu = conferences.get(id);
        assertNotNull(neu);
        assertNotSame(old, neu);
        assertEquals("月度复盘", neu.subject);
        assertEquals(owner, neu.owner);
        assertNotNull(neu.member(colleague.userId));
        assertNotNull(neu.members.get("phone:13700002222"));
        // Three entries: the colleague under their user id, the phone invitee under "phone:" plus
        // the number, and one more.
        assertEquals(3, neu.members.size());
        List<?> files = neu.sharings;   // the server's objects: only their text crosses the class loaders
        assertEquals(3, files.size());
        // The list keeps the screen's order: the old text first, the photo second, the picked file
        // third.
        assertEquals(sharedId, new JSONObject(files.get(0).toString()).getString("docId"));
        assertEquals("纪要.txt", new JSONObject(files.get(0).toString()).getString("fileName"));
        assertEquals(picked.getString("doc_id"), new JSONObject(files.get(2).toString()).getString("docId"));
        assertTrue(activity.isFinishing());
    }

    /** The size line of a file row: an image's width x height, a document's pages. */
    private static String dimen(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, position);
        return ((TextView) row.itemView.findViewById(R.id.tv_dimen)).getText().toString();
    }

    @Test
    public void withoutTheOldConferenceTheScreenCloses() {
        login(owner);
        // "x" names no conference on the server, so the screen has nothing to load.
        Intent intent = new Intent(app(), ReconveneActivity.class).putExtra("userId", owner.userId).putExtra("confId", "x");
        ReconveneActivity activity = Robolectric.buildActivity(ReconveneActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }
}
