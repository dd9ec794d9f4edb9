/*
 * Lists the users following a room and lets the user remove them, optionally also blacklisting
 * them. A FollowerList bound to the room id first supplies cached items for an immediate display,
 * then onCreate starts a pull-to-refresh that reloads from the network. Load-more stays off until
 * a load reports that more pages remain. Both loads share the same outcome handling: log out on an
 * expired session, show the list when the load reports cached data, otherwise toast the message,
 * and fill the empty indicator when there are no rows. Tapping a row opens a popup menu whose
 * choice runs removeMember for the tapped follower.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.FollowerInfo;
import com.pridarix.model.cache.CachedList;
import com.pridarix.model.cache.FollowerList;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.EmptyIndicatorView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.util.ImageLoader;
import com.obvora.model.conference.SessionManager;

import app.logging.ViewUtils;
import app.net.callback.SessionAwareCallback;

/**
 * 显示关注我的人
 */
public class FollowerActivity extends BaseActivity {
    private static final String EXTRA_ROOM_ID = "com.pridarix.ui.conference.room.FollowerActivity.EXTRA_ROOM_ID";

    private MemberAdapter memberAdapter;
    /**
     * Paged, cached follower source for roomId; created in onCreate and read by both load
     * callbacks.
     */
    private FollowerList members;
    private TwinklingRefreshLayout refreshLayout;
    private EmptyIndicatorView emptyView;
    /**
     * Created on the main thread with the activity, so runnables posted to it can touch the
     * refresh layout.
     */
    private Handler handler = new Handler();
    /**
     * Used by the blacklist button and by both remove requests.
     */
    private String roomId;

    public static void start(Context context, String roomId) {
        Intent intent = new Intent(context, FollowerActivity.class);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follower);
        setTitle2("关注我的");

        // Opens the blacklist screen for the same room; roomId is set later in onCreate, but a
        // click can only arrive after onCreate returns.
        findViewById(R.id.follower_blacklist_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlackListActivity.launch(activity, roomId);
            }
        });
        ListView listView = (ListView)findViewById(R.id.follower_list);
        // The empty indicator replaces the list whenever the adapter has no rows; refreshMembers
        // chooses what it shows.
        listView.setEmptyView(emptyView = (EmptyIndicatorView)findViewById(R.id.empty_indicator));
        listView.setAdapter(memberAdapter = new MemberAdapter(activity));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final FollowerInfo follower = (FollowerInfo)memberAdapter.getItem(position);
                PopupMenu popupMenu = new PopupMenu(activity, view);
                // Local menu ids checked in the listener below: 0x100 removes only, 0x101 removes
                // and blacklists.
                popupMenu.getMenu().add(0, 0x100, 0, "移除关注");
                popupMenu.getMenu().add(0, 0x101, 0, "移除，并拉入黑名单");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The item is read from the adapter when the row was tapped, not when the
                        // menu choice is made.
                        if (item.getItemId() == 0x100) {
                            removeMember(follower, false);
                        } else if (item.getItemId() == 0x101) {
                            removeMember(follower, true);
                        }

                        return false;
                    }
                });
                popupMenu.show();
            }
        });
        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.follower_refresh_layout);
        // Load-more starts off and is turned on only by a load that reports it is not the last
        // page.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                loadMoreMembers();
            }

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                refreshMembers();
            }
        });

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // The list must exist before startRefresh, because the refresh callback reads members.
        roomId = intent.getStringExtra(EXTRA_ROOM_ID);
        members = new FollowerList(roomId);
        members.loadCache();
        // Cached items appear at once, before the network refresh finishes.
        memberAdapter.replaceItems(members.items);

        // triggers the first refresh
        refreshLayout.startRefresh();
    }

    /**
     * Sends either a blacklist request or a plain removal request through one shared callback; on
     * success only the adapter row is dropped, and the list is not reloaded from the server.
     */
    private void removeMember(final FollowerInfo follower, boolean addToBlacklist) {
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();

        SessionAwareCallback callback  = new SessionAwareCallback() {
            @Override
            public void onSuccess(String s) {
                loadingDialog.dismiss();
                memberAdapter.removeItem(follower);
                memberAdapter.notifyDataSetChanged();
            }

            @Override
            public void onApiError(int resultCode, int msgResId, String message) {
                loadingDialog.dismiss();
                showToast(message);
            }

            @Override
            public void onSessionExpired(int resultCode, int msgResId, String message) {
                loadingDialog.dismiss();
                MainTabActivity.logout(activity);
            }
        };
        // With addToBlacklist true the follower goes through addToBlacklist; otherwise
        // getConfroomFollower is called with the same room and follower ids.
        if (addToBlacklist) {
            SessionManager.getInstance().addToBlacklist(roomId, follower.followerId, callback);
        } else {
            SessionManager.getInstance().getConfroomFollower(roomId, follower.followerId, callback);
        }
    }

    /**
     * Asks the list for its next page; the listener's flags decide how the result is shown.
     */
    private void loadMoreMembers() {
        members.loadMore(new CachedList.LoadListener() {
            @Override
            public void onLoaded(boolean sessionExpired, boolean cached, String message, final boolean isLastPage, boolean isLoadMore) {
                // An expired session takes precedence over the other flags; when cached is set the
                // adapter gets the whole current list, otherwise the message is toasted.
                if (sessionExpired) {
                    MainTabActivity.logout(activity);
                } else if (cached) {
                    memberAdapter.replaceItems(members.items);
                } else {
                    showToast(message);
                }

                // When isLoadMore is set, the spinner is closed 500 ms later through the handler,
                // otherwise at once. Either way load-more is enabled only if this page was not the
                // last; for example isLastPage true turns further loading off.
                if (isLoadMore) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishLoadmore();
                            refreshLayout.setEnableLoadmore(!isLastPage);
                        }
                    }, 500);
                } else {
                    refreshLayout.finishLoadmore();
                    refreshLayout.setEnableLoadmore(!isLastPage);
                }
            }
        });
    }

    /**
     * Reloads from the start of the list with the same flags as loadMoreMembers, plus handling for
     * an empty result.
     */
    private void refreshMembers() {
        members.refresh(new CachedList.LoadListener() {
            @Override
            public void onLoaded(boolean sessionExpired, boolean cached, String message, final boolean isLastPage, boolean isLoadMore) {
                if (sessionExpired) {
                    MainTabActivity.logout(activity);
                } else if (cached) {
                    // With zero items the indicator shows a blank state rather than an error.
                    if (members.items.size() == 0) {
                        emptyView.showBlank();
                    }
                    memberAdapter.replaceItems(members.items);
                } else {
                    showToast(message);
                    // Only an empty list shows the error in the indicator, together with a tap
                    // that restarts the refresh; a non-empty list keeps its rows and just gets the
                    // toast.
                    if (members.items.size() == 0) {
                        emptyView.showMessage(message + "\n" + "点击屏幕重试", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshLayout.startRefresh();
                            }
                        });
                    }
                }

                if (isLoadMore) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Closes the pull-to-refresh spinner rather than the load-more one,
                            // after the same 500 ms delay used in loadMoreMembers.
                            refreshLayout.finishRefreshing();
                            refreshLayout.setEnableLoadmore(!isLastPage);
                        }
                    }, 500);
                } else {
                    refreshLayout.finishRefreshing();
                    refreshLayout.setEnableLoadmore(!isLastPage);
                }
            }
        });
    }

    /**
     * Binds each FollowerInfo to a recycled row showing its avatar, nickname, source name and
     * update text.
     */
    private class MemberAdapter extends ListBaseAdapter<FollowerInfo> {
        public MemberAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates only when no row is offered for reuse; either way the child views are
                // then looked up with ViewUtils.findViewCached.
                convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_follower, parent, false);
            }

            ImageView imageView = ViewUtils.findViewCached(convertView, R.id.follower_item_logo);
            TextView textView = ViewUtils.findViewCached(convertView, R.id.follower_item_nickname);
            TextView nameView = ViewUtils.findViewCached(convertView, R.id.follower_item_name);
            TextView updateTextView = ViewUtils.findViewCached(convertView, R.id.follower_item_update_text);
            FollowerInfo follower = (FollowerInfo)getItem(position);
            ImageLoader.load(follower.avatar, imageView);
            textView.setText(follower.nickname);
            nameView.setText(follower.srcName);
            updateTextView.setText(follower.updateText);
            return convertView;
        }
    }
}
