/*
 * Shows who enrolled in a conference, from an EnrollmentList, with pull-to-refresh and pull-up
 * paging. onCreate builds the model from the conference id, sets up the list and the refresh
 * listeners, and starts one refresh. No cache is read first, and no refresh starts on resume.
 * refresh and loadMore copy enrollmentModel.items into the adapter on success, log out on timeout,
 * and set load-more from the model's finished flag after an optional 500 ms delay. Rows only
 * display avatar, nickname and time; they have no click action.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.UserSummary;
import com.pridarix.model.cache.CachedList;
import com.pridarix.model.cache.EnrollmentList;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.EmptyIndicatorView;
import com.pridarix.util.ImageLoader;

import app.logging.ViewUtils;

public class ConferenceResultEnrollmentActivity extends BaseActivity {
    /**
     * Intent extra key for the conference id; start writes it and onCreate reads it back.
     */
    public static final String EXTRA_CONFERENCE_ID = "com.pridarix.ui.conference.room.ConferenceResultEnrollmentActivity.EXTRA_CONFERENCE_ID";

    private EnrollmentAdapter adapter;
    private TwinklingRefreshLayout refreshLayout;
    private EmptyIndicatorView emptyView;

    /**
     * Tied to the main looper because it is built with the activity; posts the delayed finish
     * calls.
     */
    private final Handler handler = new Handler();

    private EnrollmentList enrollmentModel;
    private String conferenceId;

    /**
     * Binds one UserSummary per row; views are inflated only when the ListView gives none to
     * recycle.
     */
    private class EnrollmentAdapter extends ListBaseAdapter<UserSummary> {
        public EnrollmentAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null){
                view = LayoutInflater.from(activity).inflate(R.layout.lvi_conference_enrollment, viewGroup, false);
            }
            ImageView avatarImageView = ViewUtils.findViewCached(view, R.id.avatar_image_view);
            TextView nicknameTextView = ViewUtils.findViewCached(view, R.id.nickname_text_view);
            TextView timeTextView = ViewUtils.findViewCached(view, R.id.time_text_view);

            // All three fields are set on every bind, so recycled rows show no leftover data.
            UserSummary enrollment = getItem(i);
            ImageLoader.loadAvatar(enrollment.avatar, avatarImageView);
            nicknameTextView.setText(enrollment.nickname);
            timeTextView.setText(enrollment.timeText);

            return view;
        }
    }

    public static void start(Context context, String conferenceId){
        Intent intent = new Intent(context, ConferenceResultEnrollmentActivity.class);
        intent.putExtra(EXTRA_CONFERENCE_ID, conferenceId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conference_enrollment_list);
        setTitle2("报名册");

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        conferenceId = intent.getStringExtra(EXTRA_CONFERENCE_ID);

        // May be built with a null id if the extra is missing; it is passed on unchecked.
        enrollmentModel = new EnrollmentList(conferenceId);

        ListView listView = (ListView)findViewById(R.id.list_view);
        emptyView = (EmptyIndicatorView)findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
        adapter = new EnrollmentAdapter(activity);
        listView.setAdapter(adapter);
        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refresh_layout);
        // Load-more stays off until a refresh reports more pages.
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

        // The first load runs once here; later loads come from pulling or tapping retry.
        refreshLayout.startRefresh();
    }

    private void refresh(){
        // The loading state shows only while the list is empty, because the empty view is hidden
        // when rows exist.
        emptyView.showLoading();
        enrollmentModel.refresh(new CachedList.LoadListener() {
            @Override
            public void onLoaded(boolean timeout, boolean success, String message, final boolean finished, final boolean delay) {
                // A timeout is handled as an expired session and sends the user to logout.
                if (timeout)
                    MainTabActivity.logout(activity);
                else if (success) {
                    // Zero results show the blank state, and the adapter is still replaced so old
                    // rows are removed.
                    if (enrollmentModel.items.size() == 0)
                        emptyView.showBlank();
                    adapter.replaceItems(enrollmentModel.items);
                } else {
                    showToast(message);
                    // The tap-to-retry message appears only when there is nothing else to show.
                    if (enrollmentModel.items.size() == 0)
                        emptyView.showMessage(message + "\n点击屏幕重试", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshLayout.startRefresh();
                            }
                        });
                }

                // Example: delay=true, finished=true closes the indicator after 500 ms and turns
                // load-more off.
                if (delay)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishRefreshing();
                            refreshLayout.setEnableLoadmore(!finished);
                        }
                    }, 500);
                else {
                    refreshLayout.finishRefreshing();
                    refreshLayout.setEnableLoadmore(!finished);
                }
            }
        });
    }

    private void loadMore(){
        // Same branch as refresh, except that a failure only shows a toast and leaves the current
        // rows in place.
        enrollmentModel.loadMore(new CachedList.LoadListener() {
            @Override
            public void onLoaded(boolean timeout, boolean success, String message, final boolean finished, final boolean delay) {
                if (timeout)
                    MainTabActivity.logout(activity);
                else if (success)
                    adapter.replaceItems(enrollmentModel.items);
                else showToast(message);

                // The same finish pattern as refresh, but it ends the load-more indicator instead
                // of the refresh one.
                if (delay)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishLoadmore();
                            refreshLayout.setEnableLoadmore(!finished);
                        }
                    }, 500);
                else {
                    refreshLayout.finishLoadmore();
                    refreshLayout.setEnableLoadmore(!finished);
                }
            }
        });
    }
}
