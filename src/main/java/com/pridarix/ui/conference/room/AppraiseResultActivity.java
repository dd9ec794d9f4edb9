/*
 * Lists all appraisals of one conference in a pull-to-refresh list. An AppraisalList for the
 * conference id loads its cache, and startRefresh then triggers the refresh listener. The
 * listener's method names are crossed. onRefresh calls the private loadMore, which runs
 * model.refresh and ends the refresh animation. onLoadMore calls the private refresh, which runs
 * model.loadMore and ends the load-more animation. Both callbacks log out on an expired session,
 * replace the adapter's items on success or show a toast on failure, then end the animation,
 * optionally after 500 ms. Load-more is enabled only while the model reports it is not finished.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.AppraiseEntity;
import com.pridarix.model.cache.AppraisalList;
import com.pridarix.model.cache.CachedList;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.EmptyIndicatorView;
import com.pridarix.util.ImageLoader;

import app.logging.ViewUtils;

public class AppraiseResultActivity extends BaseActivity {
    private TwinklingRefreshLayout refreshLayout;
    private EmptyIndicatorView emptyView;

    private AppraiseAdapter adapter;
    private AppraisalList model;

    /**
     * Used to delay ending the refresh animations when the model reports a delayed result.
     */
    private Handler handler = new Handler();
    private String conferenceId;

    public static void launch(Context context, String conferenceId) {
        Intent intent = new Intent(context, AppraiseResultActivity.class);
        intent.putExtra("com.pridarix.ui.conference.room.AppraiseResultActivity.EXTRA_CONFERENCE_ID", conferenceId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_appraiseresult);
        setTitle2("全部评价");

        Intent intent = getIntent();
        if (null == intent) {
            finish();
            return;
        }

        conferenceId = intent.getStringExtra("com.pridarix.ui.conference.room.AppraiseResultActivity.EXTRA_CONFERENCE_ID");
        model = new AppraisalList(conferenceId);
        // Cached data goes into the model; the adapter is first filled in a load callback, not
        // here.
        model.loadCache();

        ListView conferenceListView = (ListView) findViewById(R.id.lv_conference_appraise_results);
        emptyView = (EmptyIndicatorView) findViewById(R.id.erv_empty_view);
        // The ListView shows emptyView whenever the adapter has no items.
        conferenceListView.setEmptyView(emptyView);
        adapter = new AppraiseAdapter(activity);
        conferenceListView.setAdapter(adapter);

        // 刷新加载
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.rl_refresh_layout);
        // Load-more stays off until a load reports that more data remains.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                refresh();
            }

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                loadMore();
            }
        });
        // Starts the pull-refresh, which runs onRefresh above and so the private loadMore.
        refreshLayout.startRefresh();
    }

    private void refresh() {
        model.loadMore(new CachedList.LoadListener() {
            @Override
            public void onLoaded(boolean sessionExpired, boolean success, String errorMessage, final boolean finished, boolean delayed) {
                // An expired session logs out, but the animation below is still ended.
                if (sessionExpired) {
                    MainTabActivity.logout(activity);
                } else {
                    if (success) {
                        // Paging appends to model.items, and the adapter is given the whole list.
                        adapter.replaceItems(model.items);
                    } else {
                        showToast(errorMessage);
                    }
                }
                // finished is final so the delayed Runnable can read it. If delayed is set, the
                // animation ends 500 ms later instead of at once.
                if (delayed) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishLoadmore();
                            // A finished list, for example finished = true, turns load-more off so
                            // the user cannot pull for more.
                            refreshLayout.setEnableLoadmore(!finished);
                        }
                    }, 500L);
                } else {
                    refreshLayout.finishLoadmore();
                    refreshLayout.setEnableLoadmore(!finished);
                }
            }
        });
    }

    private void loadMore() {
        model.refresh(new CachedList.LoadListener() {
            @Override
            public void onLoaded(boolean sessionExpired, boolean success, String errorMessage, final boolean finished, boolean delayed) {
                if (sessionExpired) {
                    MainTabActivity.logout(activity);
                } else {
                    if (success) {
                        // A successful but empty result shows the blank indicator, and
                        // replaceItems still runs so the list is cleared.
                        if (model.items.size() == 0) {
                            emptyView.showBlank();
                        }

                        adapter.replaceItems(model.items);
                    } else {
                        showToast(errorMessage);
                        // The retry message is shown only when nothing, not even cache, is listed,
                        // so existing rows stay visible after a failed refresh.
                        if (model.items.size() == 0) {
                            emptyView.showMessage(errorMessage + "\n点击屏幕重试", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Tapping the message restarts the pull-refresh and so repeats
                                    // the same load.
                                    refreshLayout.startRefresh();
                                }
                            });
                        }
                    }
                }
                if (delayed) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishRefreshing();
                            refreshLayout.setEnableLoadmore(!finished);
                        }
                    }, 500L);
                } else {
                    refreshLayout.finishRefreshing();
                    refreshLayout.setEnableLoadmore(!finished);
                }
            }
        });
    }

    /**
     * Binds one appraisal per row, reusing recycled rows.
     */
    private class AppraiseAdapter extends ListBaseAdapter<AppraiseEntity> {
        public AppraiseAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when the list has no recycled view to reuse.
                convertView = LayoutInflater.from(activity).inflate(R.layout.listview_item_appraise, parent, false);
            }

            AppraiseEntity appraise = (AppraiseEntity) getItem(position);

            ImageView cover = (ImageView) ViewUtils.findViewCached(convertView, R.id.iv_avatar);
            TextView nickname = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_nickname);
            TextView time = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_time);
            RatingBar rate = (RatingBar) ViewUtils.findViewCached(convertView, R.id.rb_append);
            TextView message = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_message);

            ImageLoader.load(appraise.avatar, cover);
            nickname.setText(appraise.nickname);
            time.setText(appraise.updateTimeString);
            rate.setRating(appraise.appraise);
            message.setText(appraise.message);
            // A comment that is null or empty hides its line, so a recycled row does not show the
            // previous row's text.
            message.setVisibility(TextUtils.isEmpty(appraise.message) ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

}
