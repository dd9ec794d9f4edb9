/*
 * Shows the user's conference history as a paged list with pull-to-refresh and scroll-to-end
 * loading, plus buttons to join, convene or open the conference room entry. The view tree is built
 * once and cached in contentView. HistoryManager owns the record list, and every success path
 * copies its whole list into the adapter and notifies. Each onStart and each pull runs a refresh.
 * While any record has a status other than 4 or 3 and the fragment is visible, refreshHandler
 * queues another refresh 10 seconds later, and onStop cancels it. A result code of 3 from the
 * detail screen removes that conference from the local list.
 */
package com.pridarix.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseTabFragment;
import com.pridarix.R;
import com.pridarix.adapter.HistoryAdapter;
import com.pridarix.b.LoadCallback;
import com.pridarix.b.RefreshCallback;
import com.pridarix.f.HistoryManager;
import com.pridarix.f.Reservation;
import com.pridarix.f.ReservationRecord;
import com.pridarix.ui.ConfRoomEntryActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.ConferenceDetailActivity2;
import com.pridarix.ui.conference.ConveneConferenceActivity;
import com.pridarix.ui.conference.JoinConferenceActivity;
import com.pridarix.ui.view.ConfRoomEntryView;
import com.pridarix.ui.view.LoadingFooterView;
import com.obvora.c.c.ResponseHelper;
import com.obvora.d.a.a.SessionManager;

import java.util.ArrayList;

/**
 * 会议Tab: 历史会议界面
 */
public class TabHistoryFragment extends BaseTabFragment {

    private HistoryAdapter historyAdapter;
    /**
     * Request code passed when opening the detail screen; onActivityResult acts only on results
     * that carry this value.
     */
    private final int detailRequestCode = 512;

    private ConfRoomEntryView roomEntryView;
    private SwipeRefreshLayout refreshLayout;
    private TextView titleView;

    private HistoryManager historyManager;
    private LoadingFooterView loadingFooter;

    /**
     * The "what" code of the delayed auto-refresh message, used both when posting and when
     * removing so only these messages are cancelled.
     */
    private final int refreshMessage = 0x100;
    /**
     * Busy flags that drop overlapping page loads and refreshes; each is cleared in both the
     * success and the error callback of its request.
     */
    private boolean loadingMore = false;
    private boolean refreshing = false;

    /**
     * A Handler made with no Looper argument binds to the looper of the thread that constructs the
     * fragment, so refreshHistory runs on that thread.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages with any other code are ignored.
            if (msg.what == refreshMessage) {
                refreshHistory();
            }
        }
    };

    /**
     * 分页加载数据
     */
    private void loadHistory() {
        // While a page request is in flight, repeated scroll-to-end events do nothing.
        if (!loadingMore) {
            loadingMore = true;

            loadingFooter.showLoading();
            historyManager.load(new LoadCallback() {
                @Override
                public void onLoaded(boolean hasMore) {
                    // The adapter receives the manager's full accumulated list, not only the newly
                    // loaded page.
                    historyAdapter.setData(historyManager.getHistoryList());
                    historyAdapter.notifyDataSetChanged();

                    loadingMore = false;
                    // The footer is hidden when more pages remain and switches to its no-more
                    // state after the last page.
                    if (hasMore)
                        loadingFooter.hideLoading();
                    else
                        loadingFooter.showNoMore();
                }

                @Override
                public void onError(int status, int code, String data) {
                    loadingMore = false;
                    loadingFooter.hideLoading();

                    // A login-required status sends the user to MainTabActivity; the null check
                    // covers a callback that arrives after the fragment has detached. Other errors
                    // show a toast only when the HTTP status is 200, so all other failures stay
                    // silent.
                    if (ResponseHelper.isLoginRequired(status) && getActivity() != null) {
                        MainTabActivity.start(getActivity());
                    } else if (status == 200) {
                        showToast(ResponseHelper.getErrorMessage(code, data));
                    }
                }
            });
        }
    }

    /**
     * 刷新数据
     */
    private void refreshHistory() {
        // Pull-to-refresh, onStart and the timer all land here. A call made while a refresh is
        // running is dropped, and the running refresh later clears the swipe spinner.
        if (!refreshing) {
            refreshing = true;

            titleView.setText("会享(连接中...)");
            // Removing any queued auto-refresh keeps at most one pending; the success path may
            // queue a new one.
            refreshHandler.removeMessages(refreshMessage);
            historyManager.refresh(new RefreshCallback() {
                @Override
                public void onSuccess() {
                    titleView.setText("会享");

                    ArrayList<ReservationRecord> list = historyManager.getHistoryList();
                    historyAdapter.setData(list);
                    historyAdapter.notifyDataSetChanged();

                    // 仍有未结束的会议时定时刷新
                    for (ReservationRecord model : list) {

                        int status = model.getStatus();
                        // isVisible() blocks scheduling while the fragment is hidden.
                        if (4 != status && 3 != status && isVisible()) {
                            refreshHandler.sendEmptyMessageDelayed(refreshMessage, 10 * 1000);
                            break;
                        }
                    }

                    refreshing = false;
                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onError(int status, int code, String data) {
                    // On failure the title shows the not-connected suffix and the list keeps its
                    // previous data.
                    titleView.setText("会享(未连接)");

                    refreshing = false;
                    refreshLayout.setRefreshing(false);

                    if (ResponseHelper.isLoginRequired(status) && getActivity() != null) {
                        MainTabActivity.start(getActivity());
                    } else if (status == 200) {
                        showToast(ResponseHelper.getErrorMessage(code, data));
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            // Only result code 3 from the detail request is handled; a null Intent or any other
            // code changes nothing.
            if (requestCode == detailRequestCode && resultCode == 3) {
                String id = data.getStringExtra("extra_conference_id");
                if (!TextUtils.isEmpty(id)) {
                    // The conference is removed from the manager's local list only, then the
                    // adapter is repopulated from it.
                    historyManager.removeConference(id);

                    historyAdapter.setData(historyManager.getHistoryList());
                    historyAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // contentView survives view recreation, so views, listeners, the manager and the initial
        // load are set up only the first time.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_tab_history, container, false);

            // 立即加入
            View joinBtn = contentView.findViewById(R.id.join_conference_btn);
            joinBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JoinConferenceActivity.start(getActivity());
                }
            });

            titleView = (TextView)contentView.findViewById(R.id.title_textview);

            // 列表界面
            historyManager = new HistoryManager();
            historyAdapter = new HistoryAdapter(getActivity());
            historyAdapter.setOnItemActionListener(new HistoryAdapter.Callback() {

            });

            // 当前会议室
            roomEntryView = (ConfRoomEntryView)contentView.findViewById(R.id.conf_room_entry_view);
            roomEntryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfRoomEntryActivity.launch(getActivity());
                }
            });

            ListView view = (ListView)contentView.findViewById(R.id.history_listview);
            loadingFooter = new LoadingFooterView(getActivity());
            // The footer is added as non-selectable, so taps on it never reach the item click
            // listener. It is still counted by getCount().
            view.addFooterView(loadingFooter, null, false);

            view.setEmptyView(contentView.findViewById(R.id.emptyView));
            view.setAdapter(historyAdapter);

            // 立刻召开
            contentView.findViewById(R.id.create_now_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConveneConferenceActivity.start(getActivity());
                }
            });

            // 点击查看详情
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter item at the tapped position is cast to Reservation, and its
                    // conference id opens the detail screen for a result.
                    Reservation model = (Reservation) historyAdapter.getItem(position);
                    ConferenceDetailActivity2.start(getActivity(), TabHistoryFragment.this, model.getConferenceId(), detailRequestCode);
                }
            });

            // 滑动加载更多数据
            view.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Loading starts when scrolling stops with the last position visible. The
                    // footer is counted, so 20 rows plus the footer give a count of 21, and the
                    // load fires once position 20 shows.
                    if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                        loadHistory();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // totalItemCount includes the footer, so the footer shows only when rows plus
                    // footer exceed 10.
                    loadingFooter.setVisibility(totalItemCount > 10 ? View.VISIBLE : View.GONE);
                }
            });

            // 下拉刷新
            refreshLayout = (SwipeRefreshLayout)contentView.findViewById(R.id.swipe_container);
            refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                    android.R.color.holo_red_light, android.R.color.holo_red_light,
                    android.R.color.holo_red_light);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshHistory();
                }
            });

            // The first page is requested with no callback, and the adapter is filled at once with
            // whatever list the manager holds at this point.
            historyManager.load();
            historyAdapter.setData(historyManager.getHistoryList());
            historyAdapter.notifyDataSetChanged();
        }

        // A cached view may still belong to the previous container; it must be detached, because
        // returning a view that has a parent makes the framework throw when it adds it.
        ViewGroup parent = (ViewGroup)contentView.getParent();
        if (parent != null)
            parent.removeView(contentView);

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every start triggers a refresh, which also restarts the auto-refresh cycle if unfinished
        // conferences remain.
        refreshHistory();

        // 设置当前会议室
        if (SessionManager.getInstance().getAccount().isEnterpriseUser()) {
            roomEntryView.setEntryVisible(true);
            roomEntryView.setCompanyText(SessionManager.getInstance().getAccount().getEnterpriseInfo().getCompanyName());
        } else {
            roomEntryView.setEntryVisible(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops any queued auto-refresh while the fragment is not started.
        refreshHandler.removeMessages(refreshMessage);
    }
}
