/*
 * Shows the past conferences of one room in a pull-to-refresh list backed by a RoomHistoryLoader.
 * onCreate reads the room id, sets up the list and the refresh listeners, and fills the adapter
 * from the loader's cache when loadCache returns true. onResume then starts a refresh each time
 * the screen comes to the foreground. refresh and loadMore each give the loader a callback that
 * copies its items into the adapter on success and turns load-more on only while the loader
 * reports more pages. The refreshing and loadingMore flags drop repeated requests until the
 * pending one has finished its UI update.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.ActivityAdapter;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.EmptyIndicatorView;
import com.obvora.model.conference.SessionManager;

public class ConferenceHistoryListActivity extends BaseActivity {
    /**
     * Intent extra key for the room id; start writes it and onCreate reads it back.
     */
    public static final String EXTRA_ROOM_ID = "com.pridarix.ui.conference.room.ConferenceHistoryListActivity.EXTRA_ROOM_ID";

    private EmptyIndicatorView emptyView;
    private TwinklingRefreshLayout refreshLayout;
    private ActivityAdapter adapter;

    private RoomHistoryLoader historyModel;

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it, here
     * the activity's main thread. It runs the delayed end-of-load UI updates.
     */
    private final Handler handler = new Handler();

    /**
     * Set when a request is sent and cleared only in its callback, so a second onRefresh or
     * onLoadMore while one is pending returns at once.
     */
    private boolean refreshing = false;
    private boolean loadingMore = false;

    public static void start(Context context, String roomId){
        Intent intent = new Intent(context, ConferenceHistoryListActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // Null if the caller left out the extra; the value goes to the loader unchecked.
        String roomId = intent.getStringExtra(EXTRA_ROOM_ID);

        setContentView(R.layout.activity_conf_history_activities);
        setTitle2("历史会议");

        ListView listView = (ListView) findViewById(R.id.history_list_view);
        emptyView = (EmptyIndicatorView)findViewById(R.id.empty_view);
        // The ListView shows emptyView instead of rows whenever the adapter has no items.
        listView.setEmptyView(emptyView);
        adapter = new ActivityAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The current user's id is compared with the row's owner: a match opens the owner
                // result screen, anything else opens the visitor screen. TextUtils.equals treats
                // two nulls as equal.
                if (TextUtils.equals(adapter.getItem(position).owner, SessionManager.getInstance().getUser().getUserId()))
                    ConferenceResultForOwnerActivity.start4(activity, adapter.getItem(position).confId);
                else
                    ConferenceResultForVisitorActivity.start(activity, adapter.getItem(position).confId);
            }
        });
        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refresh_layout);
        // Load-more stays off until a refresh callback reports that more pages remain.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // load more
                loadMore();
            }

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // refresh data here
                refresh();
            }
        });

        historyModel = new RoomHistoryLoader(roomId);
        // Cached rows appear at once, so the list is not empty while the network refresh runs.
        if (historyModel.loadCache())
            adapter.replaceItems(historyModel.getItems());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startRefresh makes the layout call onRefresh, which calls refresh(), so the first page
        // reloads on every resume.
        refreshLayout.startRefresh();
    }

    private void refresh(){
        if (refreshing)
            return;
        refreshing = true;
        emptyView.showLoading();
        historyModel.loadLatest(new RoomHistoryLoader.HistoryCallback() {
            @Override
            public void onResult(boolean timeout, boolean success, String message, final boolean finished) {
                // Only a successful load is delayed. That keeps the indicator up 500 ms after the
                // new rows appear; timeouts and errors close it at once.
                final boolean delayed;

                if (timeout){
                    delayed = false;
                    // A timeout is handled as an expired session and sends the user to logout.
                    MainTabActivity.logout(activity);
                }
                else if (success) {
                    delayed = true;
                    // The blank state is shown for zero results, and the adapter is still replaced
                    // so old rows are cleared.
                    if (historyModel.getItems().size() == 0)
                        emptyView.showBlank();
                    adapter.replaceItems(historyModel.getItems());
                } else {
                    delayed = false;
                    showToast(message);
                    // The retry message replaces the list only when nothing is shown; with rows
                    // already visible, the toast alone reports the error.
                    if (historyModel.getItems().size() == 0)
                        emptyView.showMessage(message + "\n点击屏幕重试", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry goes through the layout, not refresh() directly, so the
                                // indicator and the refreshing flag follow the normal path.
                                refreshLayout.startRefresh();
                            }
                        });
                }

                // Example: success with finished=false clears refreshing, closes the indicator and
                // turns load-more on after 500 ms. A failure does the same right away.
                if (delayed)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshing = false;
                            refreshLayout.finishRefreshing();
                            refreshLayout.setEnableLoadmore(!finished);
                        }
                    }, 500);
                else {
                    refreshing = false;
                    refreshLayout.finishRefreshing();
                    refreshLayout.setEnableLoadmore(!finished);
                }
            }
        });
    }

    private void loadMore(){
        if (loadingMore)
            return;
        loadingMore = true;

        // The callback runs the same three-way branch as refresh, except that errors only toast
        // and leave the current rows alone.
        historyModel.loadMore(new RoomHistoryLoader.HistoryCallback() {
            @Override
            public void onResult(boolean timeout, boolean success, String message, final boolean finished) {
                final boolean delayed;

                if (timeout){
                    delayed = false;
                    MainTabActivity.logout(activity);
                }
                else if (success) {
                    delayed = true;
                    // The adapter takes everything the loader now holds, not just the new page.
                    adapter.replaceItems(historyModel.getItems());
                } else {
                    delayed = false;
                    showToast(message);
                }

                if (delayed)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingMore = false;
                            refreshLayout.finishLoadmore();
                            refreshLayout.setEnableLoadmore(!finished);
                        }
                    }, 500);
                else {
                    loadingMore = false;
                    refreshLayout.finishLoadmore();
                    refreshLayout.setEnableLoadmore(!finished);
                }
            }
        });
    }
}
