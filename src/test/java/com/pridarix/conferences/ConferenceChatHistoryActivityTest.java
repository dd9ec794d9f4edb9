/*
 * Tests the conference chat history screen against the stub server. Setup creates a conference
 * with an owner and an invited member; each test then adds messages on the server, logs in a user
 * and opens the screen through its own start method. The tests cover three cases. In the first,
 * messages load, the one image opens the preview, the history is cached locally, and the cache is
 * shown when a reload fails. In the second, an empty conference shows its status text. In the
 * third, a user who is not in the conference sees a failure and can retry by tapping the status.
 */
package com.pridarix.conferences;

import static com.pridarix.ServerTestSupport.*;
import static com.pridarix.conferences.ConferenceTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvora.model.call.ConferenceItemStore;
import com.pridarix.R;
import com.pridarix.ui.conference.ConferenceChatHistoryActivity;
import com.pridarix.ui.preview.PreviewChatImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.ServerTestRunner;

/** Job 5: a conference's past messages: shown from the server (over the cache), images open in the preview. */
@RunWith(ServerTestRunner.class)
public class ConferenceChatHistoryActivityTest {
    private Account owner, member;
    private Conferences.Conference conf;

    @Before
    public void setUp() {
        owner = newAccount("甲");
        member = newAccount("乙");
        conf = conferences.create(owner, "设计评审", "conference");
        conferences.invite(conf, member.userId, null, null, true);
        // Clears the record of started activities, so waitForStarted finds only those this test
        // starts.
        clearStarted();
    }

    /** Opened as the conference pages open it (ConferenceChatHistoryActivity.start with the conference id). */
    private ConferenceChatHistoryActivity open() {
        // The screen is started from a throwaway host activity; the captured Intent is then used
        // to build the real screen, so it carries the extras that start set.
        ConferenceChatHistoryActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), conf.id);
        Intent intent = waitForStarted(ConferenceChatHistoryActivity.class);
        return Robolectric.buildActivity(ConferenceChatHistoryActivity.class, intent).setup().get();
    }

    @Test
    public void theServersMessagesAreShownAndAnImageOpensInThePreview() {
        conferences.addTextMessage(conf, owner, "大家好");
        // The image is the second of three messages, so it sits at adapter position 1.
        String image = conferences.addImageMessage(conf, owner, server.baseUrl() + "/chat/a.png", "a.png");
        conferences.addTextMessage(conf, member, "收到");
        login(member);
        ConferenceChatHistoryActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.conference_message_recycler);
        waitFor("the messages", () -> list.getAdapter().getItemCount() == 3);
        // Once the messages are in, the status view is hidden but keeps its space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.history_message_status).getVisibility());

        // View holders exist only after a manual measure and layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View picture = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.message_item_right_image_view);
        picture.performClick();
        Intent preview = waitForStarted(PreviewChatImageActivity.class);
        assertArrayEquals(new String[]{server.baseUrl() + "/chat/a.png"},
                preview.getStringArrayExtra("com.pridarix.ui.preview.PreviewChatImageActivity.EXTRA_IMAGE_URLS"));
        // The preview position indexes the image list, which holds one URL, so it is 0 and not the
        // row position 1.
        assertEquals(0, preview.getIntExtra("com.pridarix.ui.preview.PreviewChatImageActivity.EXTRA_SHOW_POSITION", -1));
        assertTrue(image.length() > 0);

        // The history is kept: opened again while the server cannot be asked, it shows what it had.
        waitFor("the cache", () -> {
            ConferenceItemStore store = new ConferenceItemStore(app(), member.userId, conf.id);
            store.reloadItems();
            return store.items.size() == 3;
        });
        // Ending the member's sessions makes later server requests fail.
        server.state().endSessions(member.userId);
        ConferenceChatHistoryActivity again = open();
        RecyclerView cached = again.findViewById(R.id.conference_message_recycler);
        // The three cached messages are there at once, before any reply.
        assertEquals(3, cached.getAdapter().getItemCount());
        TextView status = again.findViewById(R.id.history_message_status);
        waitFor("the failed reload", () -> "加载失败，点击重试".equals(status.getText().toString()));
        // The failed reload does not clear the cached messages.
        assertEquals(3, cached.getAdapter().getItemCount());
    }

    @Test
    public void aConferenceWithoutMessagesSaysSo() {
        login(member);
        ConferenceChatHistoryActivity activity = open();
        TextView status = activity.findViewById(R.id.history_message_status);
        waitFor("the answer", () -> "当前会议没有聊天记录".equals(status.getText().toString()));
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test
    public void aFailedLoadOffersARetry() {
        // The stranger is not in the conference, so the first load fails.
        Account stranger = newAccount("路人");
        login(stranger);
        ConferenceChatHistoryActivity activity = open();
        TextView status = activity.findViewById(R.id.history_message_status);
        waitFor("the failure", () -> "加载失败，点击重试".equals(status.getText().toString()));
        conferences.invite(conf, stranger.userId, null, null, true);
        conferences.addTextMessage(conf, owner, "欢迎");
        // Tapping the status text starts another load, which now succeeds with the single new
        // message.
        status.performClick();
        RecyclerView list = activity.findViewById(R.id.conference_message_recycler);
        waitFor("the retry", () -> list.getAdapter().getItemCount() == 1);
    }
}
