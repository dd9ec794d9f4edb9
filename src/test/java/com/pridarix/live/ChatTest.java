/*
 * Tests the room's chat with the host in a room that a second participant, the guest, has also
 * joined; setUp sets this up through hostInRoomWithGuest, and the inherited fields activity,
 * other, host, guest, conf, live and server come from LiveRoomTest. Each test acts on the chat
 * screen, by typing and clicking send, by a guest HTTP post or by a long click, double tap or
 * album result. It then polls with waitFor until three places agree: the server's message list
 * (serverMessages/serverMessageId), the websocket frames the guest received (other.frames,
 * other.pushedMessage) and the room's own record and laid-out rows (sessionHas, rowWith).
 */
package com.pridarix.live;

import static com.pridarix.ServerTestSupport.app;
import static com.pridarix.ServerTestSupport.clearStarted;
import static com.pridarix.live.LiveTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlanix.voip.ShadowNativeSipClient;
import com.fenlanix.voip.ShadowSipservice;
import com.obvora.model.z.Message2;
import com.obvora.model.z.TextContent;
import com.pridarix.R;
import com.pridarix.ui.conference.MessageZoomOutActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.Conferences;
import stubserver.ServerTestRunner;

/**
 * Job 2: the room's chat (ChatMessageFragment): text sent and received over the websocket by another
 * participant, an own message copied and recalled, a message zoomed (MessageZoomOutActivity), an image
 * picked from the album, compressed, uploaded and sent.
 */
@RunWith(ServerTestRunner.class)
@Config(shadows = {ShadowSipservice.class, ShadowNativeSipClient.class, RealSleepSystemClock.class})
public class ChatTest extends LiveRoomTest {

    @Before
    public void setUp() throws Exception {
        // The host enters a room with a guest named 参会人; the second argument is the room's
        // subject.
        hostInRoomWithGuest("参会人", "设计评审");
    }

    // The RecyclerView that shows the room's chat messages; both rowWith and the scroll-free
    // searches below read it.
    private RecyclerView chatList() {
        return activity.findViewById(R.id.rv_chatting_list);
    }

    /** The row of the chat list showing this text (laid out), or null. */
    private View rowWith(String text) {
        // The list is measured and laid out at a fixed 1080x1600 before each search, because a
        // RecyclerView only has child views after a layout pass; without it getChildCount would
        // stay 0 under Robolectric.
        RecyclerView list = chatList();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        // Only children laid out within those 1600 pixels are searched, so a row pushed below them
        // is reported as null; the returned view is the row's content TextView, not the whole row.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = list.getChildAt(i).findViewById(R.id.content);
            if (content != null && text.equals(content.getText().toString())) return content;
        }
        return null;
    }

    private boolean sessionHas(String text) {
        // Checks the room's message record, apart from the views; only TextContent messages are
        // compared, so image messages never match.
        for (Message2 m : activity.getRecordInfo().getVideos()) {
            if (m.getContent() instanceof TextContent && text.equals(((TextContent) m.getContent()).getText())) return true;
        }
        return false;
    }

    // Parses the server's message list for conference c into JSON objects; a malformed reply
    // becomes an AssertionError so the polling test fails rather than throwing a checked
    // exception.
    private static java.util.List<JSONObject> serverMessages(Conferences.Conference c) {
        java.util.List<JSONObject> out = new ArrayList<>();
        try {
            org.json.JSONArray array = new org.json.JSONArray(live.messages(c.id));
            for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    // Returns the msgid of the first server message whose data.msg equals the text, or null when
    // none does; after a recall the null result is what shows the message is gone.
    private String serverMessageId(String text) {
        for (JSONObject m : serverMessages(conf)) {
            if (m.optJSONObject("data") != null && text.equals(m.optJSONObject("data").optString("msg"))) return m.optString("msgid");
        }
        return null;
    }

    // Types into the chat input and clicks send, as a user would; delivery is asynchronous, so
    // callers wait afterwards.
    private void send(String text) {
        EditText input = activity.findViewById(R.id.msg_edit);
        input.setText(text);
        activity.findViewById(R.id.send_btn).performClick();
    }

    @Test
    public void textGoesBothWaysOverTheWebsocket() throws Exception {
        send("大家好");
        waitFor("the message on the server", () -> serverMessageId("大家好") != null);
        // The server must push the host's message to the guest over the websocket, with the host
        // as its "from".
        waitFor("the guest's push", () -> other.pushedMessage("大家好") != null);
        assertEquals(host.userId, other.pushedMessage("大家好").getJSONObject("data").getString("from"));

        // The guest posts a text message to the conference by HTTP; the room has to show it both
        // in its record and as a laid-out row.
        other.call("POST", "/confcontrol/conferences/" + conf.id + "/messages", new JSONObject()
                .put("from", guest.userId).put("to", "/conference/" + conf.id).put("type", "txt")
                .put("data", new JSONObject().put("msg", "收到，马上开始")).toString());
        waitFor("the guest's message in the room", () -> sessionHas("收到，马上开始") && rowWith("收到，马上开始") != null);
        assertNotNull(rowWith("大家好"));
    }

    @Test
    public void anOwnMessageIsCopiedAndRecalled() throws Exception {
        send("这条要撤回");
        waitFor("the message on the server", () -> serverMessageId("这条要撤回") != null);
        // The long click and its menu are only tried once the message shows as a row and its
        // record entry has status 2, the state the wait names as sent.
        waitFor("the row, sent", () -> rowWith("这条要撤回") != null && activity.getRecordInfo().getVideos().stream()
                .anyMatch(m -> m.getStatus() == 2 && m.getContent() instanceof TextContent
                        && "这条要撤回".equals(((TextContent) m.getContent()).getText())));

        // A long click on the content opens the message's popup menu; item 257 copies the text,
        // which the clipboard check below confirms.
        rowWith("这条要撤回").performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(257));
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("这条要撤回", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The msgid is read before the recall, because serverMessageId returns null afterwards and
        // the guest's repeal frame is matched by this id.
        String msgid = serverMessageId("这条要撤回");
        rowWith("这条要撤回").performLongClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 256 of the same menu recalls the message.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(256));
        waitFor("the recall on the server", () -> serverMessageId("这条要撤回") == null);
        waitFor("the guest's repeal event", () -> {
            // The frames list's lock is held while scanning, so the scan does not see the list
            // change part-way if it is appended under that lock.
            synchronized (other.frames) {
                for (JSONObject f : other.frames) {
                    if (f.optString("data").contains("\"repeal\"") && f.optString("data").contains(msgid)) return true;
                }
            }
            return false;
        });
        waitFor("the row to go", () -> !sessionHas("这条要撤回") && rowWith("这条要撤回") == null);
    }

    @Test
    public void aDoubleTapZoomsAMessage() throws Exception {
        other.call("POST", "/confcontrol/conferences/" + conf.id + "/messages", new JSONObject()
                .put("from", guest.userId).put("to", "/conference/" + conf.id).put("type", "txt")
                .put("data", new JSONObject().put("msg", "请看大字")).toString());
        waitFor("the guest's message", () -> rowWith("请看大字") != null);
        View content = rowWith("请看大字");
        long t = SystemClock.uptimeMillis();
        // Four touch events at one spot form two taps: down at t, up at t+40, down at t+120, up at
        // t+160, with 80 ms between the first up and the second down; this double tap opens
        // MessageZoomOutActivity.
        for (long at : new long[]{t, t + 40, t + 120, t + 160}) {
            int action = (at == t || at == t + 120) ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            MotionEvent e = MotionEvent.obtain(t, at, action, 10, 10, 0);
            content.dispatchTouchEvent(e);
            // Each obtained MotionEvent is recycled once dispatched, returning it to the pool.
            e.recycle();
        }
        Intent zoom = waitForStarted(MessageZoomOutActivity.class);
        // The zoom screen is built from the intent the room started, so the text it shows comes
        // through that intent's extras.
        MessageZoomOutActivity screen = Robolectric.buildActivity(MessageZoomOutActivity.class, zoom).setup().get();
        assertEquals("请看大字", ((TextView) screen.findViewById(R.id.tv_text)).getText().toString());
    }

    @Test
    public void anImageFromTheAlbumIsCompressedUploadedAndSent() throws Exception {
        // An 800x600 PNG written to the cache directory is the picture the album returns.
        File picture = new File(app().getCacheDir(), "whiteboard.png");
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Started intents are cleared first so the next activity started for a result is the one
        // the picture button starts.
        clearStarted();
        // The "picture" item of the chat's panel opens the album (the image selector).
        activity.findViewById(R.id.images_chooser).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.multi.imageselector.MultiImageSelectorActivity", pick.getComponent().getClassName());
        ArrayList<String> selected = new ArrayList<>();
        selected.add(picture.getAbsolutePath());
        // The room receives the album's result as if a picture was chosen: RESULT_OK with the file
        // path under "select_result".
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", selected));

        waitFor("the image message on the server", () -> {
            for (JSONObject m : serverMessages(conf)) {
                if ("img".equals(m.optString("type")) && host.userId.equals(m.optString("from"))) return true;
            }
            return false;
        });
        waitFor("the guest's push", () -> {
            synchronized (other.frames) {
                for (JSONObject f : other.frames) if (f.optString("data").contains("\"img\"")) return true;
            }
            return false;
        });
        // The server log must record a document upload by the host, showing the picture went
        // through the upload before the img message was sent.
        assertTrue(server.state().log().stream().anyMatch(l -> l.contains("document uploaded") && l.contains(host.userId)));
    }
}
