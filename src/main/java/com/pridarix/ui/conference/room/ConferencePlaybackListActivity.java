/*
 * Lists a room's playback recordings from a PlaybackList model, with pull-to-refresh and pull-up
 * paging. onCreate reads the room id, builds the list and its PlaybackAdapter, calls loadCache and
 * shows the model's items right away. onResume starts a network refresh through the refresh layout
 * each time the screen returns. refresh and loadMore pass CachedList.LoadListener callbacks that
 * copy playbackModel.items into the adapter on success. The model's delay flag decides whether the
 * indicator closes at once or after 500 ms, and its finished flag decides whether load-more stays
 * on. Tapping a row opens ConfRoomPlaybackActivity with that item's id.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.OpusEntity;
import com.pridarix.model.cache.CachedList;
import com.pridarix.model.cache.PlaybackList;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.EmptyIndicatorView;
import com.pridarix.util.ImageLoader;

import app.logging.ViewUtils;

public class ConferencePlaybackListActivity extends BaseActivity {
    /**
     * Intent extra key for the room id; start3 writes it and onCreate reads it back.
     */
    public static final String EXTRA_KEY_ROOM_ID = "com.pridarix.ui.conference.room.ConferencePlaybackListActivity.EXTRA_KEY_ROOM_ID";

    private EmptyIndicatorView emptyView;
    private TwinklingRefreshLayout refreshLayout;
    private PlaybackAdapter adapter;

    private PlaybackList playbackModel;
    private String roomId;
    /**
     * Bound to the main looper because it is built during activity construction; used only for the
     * 500 ms delayed finish calls.
     */
    private Handler handler = new Handler();

    public static void start3(Context context, String roomId){
        Intent intent = new Intent(context, ConferencePlaybackListActivity.class);
        intent.putExtra(EXTRA_KEY_ROOM_ID, roomId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_room_playback_list);
        setTitle2("精彩回放");

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // May be null if the extra is absent; it goes to PlaybackList unchecked.
        roomId = intent.getStringExtra(EXTRA_KEY_ROOM_ID);

        ListView listView = (ListView)findViewById(R.id.playback_list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OpusEntity entity = adapter.getItem(position);
                // Passes only the item's id; the playback screen loads the rest itself.
                ConfRoomPlaybackActivity.start(activity, entity.id);
            }
        });
        emptyView = (EmptyIndicatorView)findViewById(R.id.empty_view);
        // The empty view replaces the rows whenever the adapter is empty, which is why the
        // callbacks below drive its state.
        listView.setEmptyView(emptyView);
        adapter = new PlaybackAdapter(activity);
        listView.setAdapter(adapter);
        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refresh_layout);
        // Off until a refresh reports that more pages exist.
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

        playbackModel = new PlaybackList(roomId);
        // The return value of loadCache is ignored, and the adapter is filled from whatever items
        // holds afterwards, which may be empty.
        playbackModel.loadCache();
        adapter.replaceItems(playbackModel.items);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Triggers onRefresh and so refresh() on every resume, including the first one after
        // onCreate.
        refreshLayout.startRefresh();
    }

    private void refresh(){
        // showLoading only shows while the list is empty, because the empty view is hidden when
        // rows exist.
        emptyView.showLoading();
        playbackModel.refresh(new CachedList.LoadListener() {
            @Override
            public void onLoaded(boolean timeout, boolean success, String message, final boolean finished, final boolean delay) {
                // A timeout logs the user out instead of showing an error.
                if (timeout)
                    MainTabActivity.logout(activity);
                else if (success) {
                    // An empty result switches to the blank state; the adapter is still replaced
                    // so stale rows go away.
                    if (playbackModel.items.size() == 0)
                        emptyView.showBlank();
                    adapter.replaceItems(playbackModel.items);
                } else {
                    showToast(message);
                    // The tap-to-retry message is used only when no rows are shown; otherwise the
                    // toast alone reports the error.
                    if (playbackModel.items.size() == 0)
                        emptyView.showMessage(message + "\n点击屏幕重试", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshLayout.startRefresh();
                            }
                        });
                }

                // The delay choice comes from the model, not from this screen. Both branches close
                // the indicator and set load-more from finished.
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
        // Same branch as refresh, but a failure only toasts and keeps the current rows.
        playbackModel.loadMore(new CachedList.LoadListener() {
            @Override
            public void onLoaded(boolean timeout, boolean success, String message, final boolean finished, final boolean delay) {
                if (timeout)
                    MainTabActivity.logout(activity);
                else if (success)
                    adapter.replaceItems(playbackModel.items);
                else showToast(message);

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

    /**
     * Binds OpusEntity rows and groups consecutive items under one open-time header.
     */
    private class PlaybackAdapter extends ListBaseAdapter<OpusEntity> {
        public PlaybackAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A view is inflated only when the ListView has none to recycle; recycled views are
            // fully rebound below.
            if (view == null){
                view = LayoutInflater.from(activity).inflate(R.layout.lvi_playback, viewGroup, false);
            }

            TextView timeTextView = ViewUtils.findViewCached(view, R.id.time_header_text_view);
            ImageView coverImageView = ViewUtils.findViewCached(view, R.id.cover_image_view);
            TextView durationTextView = ViewUtils.findViewCached(view, R.id.duration_text_view);
            TextView subjectTextView = ViewUtils.findViewCached(view, R.id.title_text_view);
            TextView likesTextView = ViewUtils.findViewCached(view, R.id.likes_text_view);
            TextView playsTextView = ViewUtils.findViewCached(view, R.id.plays_text_view);

            OpusEntity entity = getItem(i);
            // The placeholder drawable shows until the cover loads or when it fails.
            ImageLoader.loadImage(entity.coverUrl, coverImageView, getDrawableCompat(R.drawable.voiceless_placeholder));
            durationTextView.setText(entity.durationText);
            subjectTextView.setText(entity.subject);
            // Counts are turned into strings because setText(int) would treat the number as a
            // resource id.
            likesTextView.setText(String.valueOf(entity.likes));
            playsTextView.setText(String.valueOf(entity.plays));
            // The header text is set on every bind; its visibility is decided below, so recycled
            // rows never keep an old state.
            timeTextView.setText(entity.openTime);

            // show the time header only where it differs from the previous item
            if (i == 0)
                timeTextView.setVisibility(View.VISIBLE);
            else {
                // Example: open times A, A, B show the header on rows 0 and 2 and hide it on row
                // 1. TextUtils.equals counts two null times as equal, so consecutive nulls also
                // share one header.
                OpusEntity lastEntity = getItem(i - 1);
                timeTextView.setVisibility(TextUtils.equals(lastEntity.openTime, entity.openTime) ? View.GONE : View.VISIBLE);
            }
            return view;
        }
    }
}
