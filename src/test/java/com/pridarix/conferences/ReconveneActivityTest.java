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
import com.pridarix.ui.YunNetDiskForConvenceActivity;
import com.pridarix.ui.conference.ConferenceDetailActivity2;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.conference.ReconveneActivity;

import app.net.callback.ProgressCallback;

import java.io.File;
import java.io.FileOutputStream;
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
        StubServer.shared().grant(owner, 0, 30);   // a trial: convening is behind it
        colleague = newAccount("同事");
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        clearStarted();
    }

    /** Uploads a file to the owner's net disk through the app's call; returns the server's reply (NetworkFileInfo). */
    private static JSONObject upload(String name) throws Exception {
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("第一页".getBytes("UTF-8"));
        }
        final AtomicReference<String> reply = new AtomicReference<>();
        SessionManager.getInstance().uploadDocument(file, new ProgressCallback() {
            @Override
            public void onSuccess(String response) {
                reply.set(response);
            }

            @Override
            public void onFailure(int code, int subCode, String message) {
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
        // A file of the net disk shared in the old conference, and one more picked on the disk later.
        String sharedId = upload("纪要.txt").getString("doc_id");
        conferences.share(old, owner, DocumentsApi.of(server).document(sharedId), null);
        conferences.end(old);
        JSONObject picked = upload("预算.xlsx");

        // From the detail of the ended conference, whose reply the detail keeps for this screen.
        ConferenceDetailActivity2 detail = Robolectric.buildActivity(ConferenceDetailActivity2.class,
                new Intent(app(), ConferenceDetailActivity2.class).putExtra("key_conf_id", old.id)).setup().get();
        waitFor("the detail", () -> detail.findViewById(R.id.main_content_layout).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.reconvence_btn).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.reconvence_btn).performClick();
        Intent intent = waitForStarted(ReconveneActivity.class);

        ReconveneActivity activity = Robolectric.buildActivity(ReconveneActivity.class, intent).setup().get();
        EditText subject = activity.findViewById(R.id.et_meeting_subject);
        assertEquals("月度复盘", subject.getText().toString());
        assertEquals("老板", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(activity.findViewById(R.id.confirm_btn).isEnabled());
        RecyclerView fileList = activity.findViewById(R.id.rv_disk_file);
        assertEquals(1, fileList.getAdapter().getItemCount());

        activity.findViewById(R.id.btn_upload_disk).performClick();
        Intent pick = waitForStarted(YunNetDiskForConvenceActivity.class);
        String result = new JSONArray().put(SharingFile.buildJson("", new NetworkFileInfo(picked), "", owner.userId,
                owner.userId, "", null)).toString();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("KEY_RESULT_DATA", result));
        assertEquals(2, fileList.getAdapter().getItemCount());

        activity.findViewById(R.id.confirm_btn).performClick();
        String id = argumentOf(waitForStarted(ConferenceMainTabActivity.class)).getConferenceId();
        Conferences.Conference neu = conferences.get(id);
        assertNotNull(neu);
        assertNotSame(old, neu);
        assertEquals("月度复盘", neu.subject);
        assertEquals(owner, neu.owner);
        assertNotNull(neu.member(colleague.userId));
        assertNotNull(neu.members.get("phone:13700002222"));
        assertEquals(3, neu.members.size());
        List<?> files = neu.sharings;   // the server's objects: only their text crosses the class loaders
        assertEquals(2, files.size());
        assertEquals(sharedId, new JSONObject(files.get(0).toString()).getString("docId"));
        assertEquals("纪要.txt", new JSONObject(files.get(0).toString()).getString("fileName"));
        assertEquals(picked.getString("doc_id"), new JSONObject(files.get(1).toString()).getString("docId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheOldConferenceTheScreenCloses() {
        login(owner);
        Intent intent = new Intent(app(), ReconveneActivity.class).putExtra("userId", owner.userId).putExtra("confId", "x");
        ReconveneActivity activity = Robolectric.buildActivity(ReconveneActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
    }
}
