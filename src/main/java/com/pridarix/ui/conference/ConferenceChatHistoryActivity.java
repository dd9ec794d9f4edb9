/*
 * Shows a conference's chat history, first from the local cache and then from the server. onCreate
 * checks the conference id extra, sets up the RecyclerView and MessageAdapter, and fills the list
 * from ConferenceItemStore, keeping only media and text messages. It then calls loadHistory, which
 * requests recent messages from SessionManager. The response goes through parseChatHistory, which
 * refills the store and rebinds the adapter, and its 1/0/-1 result picks what the status view
 * shows. The adapter always reads the store's items list, so both must exist before loadHistory
 * runs; tapping an image message opens a gallery built by previewImage.
 */
package com.pridarix.ui.conference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.MessageAdapter;
import com.pridarix.ui.preview.PreviewChatImageActivity;
import com.obvora.model.call.ConferenceItemStore;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.z.Content;
import com.obvora.model.z.MediaContent;
import com.obvora.model.z.Message2;
import com.obvora.model.z.TextContent;

import app.net.callback.PlainResultCallback;
import app.notify.CrashLogger;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

public class ConferenceChatHistoryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key that start writes and onCreate reads.
     */
    private static final String EXTRA_CONFERENCE_ID = "extra_conference_id";

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;

    private MessageAdapter adapter;

    /**
     * Owns the message list the adapter displays; both the cache load in onCreate and
     * parseChatHistory fill its items.
     */
    private ConferenceItemStore historyLoader;

    /**
     * Shows loading, empty and error states; it only acts as a retry button after a failed load.
     */
    private TextView statusView;

    /**
     * Required; onCreate finishes the activity when it is missing or empty.
     */
    private String conferenceId;

    // Returns 1 when messages were loaded, 0 when there are none, -1 on a parse error.
    private int parseChatHistory(String data) {
        try {
            JSONArray jsonArray = new JSONArray(data);

            // The parsed array goes into the store, and the adapter is then pointed at the store's
            // items list.
            historyLoader.replaceItems(jsonArray, true);

            adapter.setMessages(historyLoader.items);
            adapter.notifyDataSetChanged();

            // For example, a server array with 3 messages gives 1 and the list shows them, while
            // an empty array "[]" gives 0.
            return historyLoader.items.size() > 0 ?
                    1 :
                    0;
        } catch (Exception e) {
            // Any exception, including malformed JSON, is logged and falls through to the -1
            // result.
            CrashLogger.logException(e);
        }

        return -1;
    }

    /**
     * Collects image URLs in message order along with the index of the tapped one. For messages
     * [text, img A, img B tapped], dataList is [A, B] and position is 1. If msgId matches no
     * image, position stays -1 and the preview still opens.
     */
    private void previewImage(String msgId) {
        int position = -1;
        ArrayList<String> dataList = new ArrayList<>();

        for (Message2 msg : historyLoader.items) {
            if (TextUtils.equals(msg.getType(), "img")) {
                int index = dataList.size();

                // Assumes every message of type "img" carries MediaContent; any other content type
                // makes this cast throw.
                MediaContent content = (MediaContent) msg.getContent();
                String data = content.getUrl();

                if (TextUtils.equals(msg.getMsgId(), msgId)) {
                    position = index;
                }

                dataList.add(data);
            }
        }

        // With no image messages, nothing is opened.
        if (dataList.size() > 0) {
            String[] images = dataList.toArray(new String[dataList.size()]);
            PreviewChatImageActivity.launch(activity, position, images);
        }
    }

    /**
     * Call this with a non-empty conference id, or the activity finishes at once.
     */
    public static void start(Context context, String conferenceId) {
        Intent intent = new Intent(context, ConferenceChatHistoryActivity.class);
        intent.putExtra(EXTRA_CONFERENCE_ID, conferenceId);
        context.startActivity(intent);
    }

    private void loadHistory() {
        // Messages already in the adapter from the cache stay visible during the fetch. With none,
        // loading text is shown and its click listener is cleared so a tap cannot start a second
        // request.
        int count = adapter.getItemCount();
        if (count > 0) {
            statusView.setVisibility(View.INVISIBLE);
        } else {
            statusView.setText("正在加载...");
            statusView.setOnClickListener(null);
            statusView.setVisibility(View.VISIBLE);
        }

        SessionManager.getInstance().getRecentMessages(
                conferenceId, new PlainResultCallback() {
                    @Override
                    public void onSuccess(String data) {
                        int result = parseChatHistory(data);

                        // 0 shows the empty-history text, -1 turns the status view into a retry
                        // button, and 1 hides it.
                        if (result == 0) {
                            statusView.setVisibility(View.VISIBLE);
                            statusView.setText("当前会议没有聊天记录");
                        } else if (result == -1) {
                            statusView.setOnClickListener(ConferenceChatHistoryActivity.this);
                            statusView.setVisibility(View.VISIBLE);
                            statusView.setText("加载失败，点击重试");
                        } else {
                            statusView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, int httpCode, String errValue) {
                        // A network failure leaves the list unchanged and offers the same retry as
                        // a parse failure.
                        statusView.setVisibility(View.VISIBLE);
                        statusView.setOnClickListener(ConferenceChatHistoryActivity.this);
                        statusView.setText("加载失败，点击重试");
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Only the status view registers this listener, and only after a failure, so each tap
        // retries loadHistory.
        switch (view.getId()) {
            default:
                break;
            case R.id.history_message_status: {
                loadHistory();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conference_chat_history);
        setTitle3(R.string.conference_chat_history);

        Intent intent = getIntent();
        // Without an intent or a conference id there is nothing to load.
        if (intent == null) {
            finish();
            return;
        }

        conferenceId = intent.getStringExtra(EXTRA_CONFERENCE_ID);
        if (TextUtils.isEmpty(conferenceId)) {
            finish();
            return;
        }

        recyclerView = (RecyclerView) findViewById(R.id.conference_message_recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(activity,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets the current user's id and nickname from SessionManager.
        adapter = new MessageAdapter(activity,
                SessionManager.getInstance().getUser().getUserId(),
                SessionManager.getInstance().getUser().getNickname());
        recyclerView.setAdapter(adapter);
        adapter.setOnFileClickListener(new MessageAdapter.OnFileClickListener() {
            @Override
            public void onFileClick(String msgId) {
                previewImage(msgId);
            }
        });

        statusView = (TextView) findViewById(R.id.history_message_status);

        // The store is scoped to the current user and this conference. reloadItems runs before
        // items is read, so stored messages can show before the network reply arrives.
        historyLoader = new ConferenceItemStore(activity,
                SessionManager.getInstance().getUser().getUserId(), conferenceId);
        historyLoader.reloadItems();

        if (historyLoader.items.size() > 0) {
            // Only image and text messages are shown from the local cache
            Iterator<Message2> itr = historyLoader.items.iterator();
            // Removing through the iterator is what allows items to be dropped during the loop
            // without a ConcurrentModificationException.
            while (itr.hasNext()) {
                Message2 msg = itr.next();
                Content cnt = msg.getContent();
                if (!(cnt instanceof MediaContent) &&
                    !(cnt instanceof TextContent)) {
                    itr.remove();
                }
            }

            adapter.setMessages(historyLoader.items);
            adapter.notifyDataSetChanged();

            statusView.setVisibility(View.INVISIBLE);
        }

        // The server fetch always runs, even when the cache already filled the list.
        loadHistory();
    }
}
