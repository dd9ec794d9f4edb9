/*
 * Shows the hand-raise queue of one conference and lets the user act on each entry. onCreate looks
 * up the VoipCallSession for the conference id from the launch intent and registers for events.
 * refreshQueue rebuilds the list from the session's participants whose hand is raised. It runs on
 * resume, on every SignalEvent, and after either row action completes. The two row actions pass
 * the entry's id to requestRoomInfo or inviteByAccount on the session.
 */
package com.pridarix.ui.conference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.net.callback.ActionResultCallback;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.ReplyListAdapter;
import com.pridarix.model.QueueItem;
import com.obvora.event.BaseEvent;
import com.obvora.event.IConferenceEventBus;
import com.obvora.event.SignalEvent;
import com.obvora.model.Attendee;
import com.obvora.model.call.VoipCallSession;
import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QueueForFloorsActivity extends BaseActivity implements IConferenceEventBus, ReplyListAdapter.ActionListener {
    private static final String EXTRA_CONF_ID = "";

    public static void launch(Activity context, String conferenceId) {
        Intent intent = new Intent(context, QueueForFloorsActivity.class);
        intent.putExtra(EXTRA_CONF_ID, conferenceId);
        context.startActivity(intent);
    }

    /**
     * Gets this activity as its listener in onCreate, so row buttons reach onFirstAction and
     * onSecondAction.
     */
    private ReplyListAdapter queueAdapter;
    /**
     * Looked up from SessionManager by conference id; when it is null the screen finishes before
     * any view is wired.
     */
    private VoipCallSession floorQueue;

    private void refreshQueue() {
        ArrayList<Attendee> list = floorQueue.getParticipants();
        // The 5 is only the initial capacity; the queue grows with however many hands are raised.
        ArrayList<QueueItem> queue = new ArrayList<QueueItem>(5);
        for(Attendee attendee : list) {
            // Keeps participant order: with A raised, B not and C raised, the queue is A then C.
            if(!attendee.isHandRaised()) {
                continue;
            }
            queue.add(new QueueItem(attendee.getAvatarUrl(), attendee.getNickName(), attendee.getUserId()));
        }
        queueAdapter.replaceItems(queue);
    }

    @Override
    public void onFirstAction(View sender, View target, String groupId) {
        // On completion the queue is rebuilt from the session; on failure only a toast is shown
        // and the list is left as it was.
        floorQueue.requestRoomInfo(groupId, new ActionResultCallback() {
            @Override
            public void onComplete() {
                refreshQueue();
            }

            @Override
            public void onFailure(int statusCode, int reason, String content) {
                showToastMessage("操作异常");
            }
        });
    }

    @Override
    public void onSecondAction(View sender, View target, String groupId) {
        // Same pattern as onFirstAction, but through inviteByAccount.
        floorQueue.inviteByAccount(groupId, new ActionResultCallback() {
            @Override
            public void onComplete() {
                refreshQueue();
            }

            @Override
            public void onFailure(int statusCode, int reason, String content) {
                showToastMessage("操作异常");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue_for_floors);
        setTitle2("举手队列");

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        String conferenceId = intent.getStringExtra(EXTRA_CONF_ID);
        floorQueue = SessionManager.getInstance().getConference(conferenceId);
        if(floorQueue == null) {
            finish();
            return;
        }

        // 初始化控件
        ListView listView = (ListView) findViewById(R.id.lv_queue);
        // With no raised hands the list shows this empty view, and tapping it closes the screen.
        View emptyView = findViewById(R.id.v_empty_view);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.setEmptyView(emptyView);
        queueAdapter = new ReplyListAdapter(activity);
        queueAdapter.setListener(this);
        listView.setAdapter(queueAdapter);

        // Registered last. The subscription is sticky, so EventBus may deliver a stored
        // SignalEvent during register, and refreshQueue then needs floorQueue and queueAdapter to
        // be set.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(BaseEvent event) {
        // Only SignalEvent triggers a rebuild; other event types are ignored.
        if(event instanceof SignalEvent) {
            refreshQueue();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the queue each time the screen comes back to the front.
        refreshQueue();
    }
}
