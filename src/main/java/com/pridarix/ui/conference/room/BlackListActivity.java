/*
 * Shows a room's blacklist and lets the user take members off it. A BlackList model for the room
 * id loads its cache and the adapter shows those items at once. startRefresh then runs loadMembers
 * to fetch the list through model.load. Tapping a row opens a popup with one action, which calls
 * removeFromBlacklist through SessionManager under a loading dialog. On success the member is
 * dropped from the adapter without reloading. An expired session, either while loading or while
 * removing, logs out.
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

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.ContactEntity;
import com.pridarix.model.cache.BlackList;
import com.pridarix.model.cache.CachedList;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.EmptyIndicatorView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.util.ImageLoader;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.logging.ViewUtils;

public class BlackListActivity extends BaseActivity {
    private TwinklingRefreshLayout refreshLayout;
    private EmptyIndicatorView emptyView;

    private BlackListAdapter adapter;
    private BlackList model;

    private Handler handler = new Handler();

    private String roomId;

    public static void launch(Context context, String roomId) {
        Intent intent = new Intent(context, BlackListActivity.class);
        intent.putExtra("com.pridarix.ui.conference.room.BlackListActivity.EXTRA_ROOM_ID", roomId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_blacklist);
        setTitle2("黑名单");

        Intent intent = getIntent();
        if (null == intent) {
            finish();
            return;
        }

        roomId = intent.getStringExtra("com.pridarix.ui.conference.room.BlackListActivity.EXTRA_ROOM_ID");
        model = new BlackList(roomId);
        model.loadCache();

        ListView memberListView = (ListView) findViewById(R.id.lv_blacklist_members);
        emptyView = (EmptyIndicatorView) findViewById(R.id.erv_empty_view);
        memberListView.setEmptyView(emptyView);
        adapter = new BlackListAdapter(activity);
        memberListView.setAdapter(adapter);
        // The tapped member is read once, when the popup opens, and captured for the menu action.
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {

                final ContactEntity member = (ContactEntity) adapter.getItem(position);
                PopupMenu popup = new PopupMenu(activity, view);
                // Menu id 257 must match the check in the click listener below.
                popup.getMenu().add(0, 257, 0, "移出黑名单");
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The member was read from the adapter when the popup opened.
                        if (item.getItemId() == 257) {
                            removeMember(member);
                        }

                        return false;
                    }
                });

                popup.show();
            }
        });
        // Cached members are shown right away, before the network load finishes.
        adapter.replaceItems(model.items);

        // 刷新加载
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.rl_refresh_layout);
        // Load-more is off initially; only onRefresh is overridden, so pulling to refresh is the
        // one action wired to loading.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                loadMembers();
            }
        });
        // Starts the pull-refresh, which runs onRefresh above and so loadMembers.
        refreshLayout.startRefresh();
    }

    private void loadMembers() {
        model.load(new CachedList.LoadListener() {
            @Override
            public void onLoaded(boolean sessionExpired, boolean success, String errorMessage, final boolean finished, boolean delayed) {
                // An expired session logs out; the refresh animation is still ended below.
                if (sessionExpired) {
                    MainTabActivity.logout(activity);
                } else {
                    if (success) {
                        // A successful but empty load shows the blank indicator, and replaceItems
                        // still runs so stale cached rows are cleared.
                        if (model.items.size() == 0) {
                            emptyView.showBlank();
                        }

                        adapter.replaceItems(model.items);
                    } else {
                        showToast(errorMessage);
                        // The error message with a tap-to-retry hint is shown only when nothing is
                        // listed; otherwise the cached rows stay visible.
                        if (model.items.size() == 0) {
                            emptyView.showMessage(errorMessage + "\n点击屏幕重试", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    refreshLayout.startRefresh();
                                }
                            });
                        }
                    }
                }
                // finished is final so the Runnable can read it. If delayed is set, the animation
                // ends 500 ms later.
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
                    // The final flag turns load-more off, and a false one turns it on.
                    refreshLayout.setEnableLoadmore(!finished);
                }
            }
        });
    }

    private class BlackListAdapter extends ListBaseAdapter<ContactEntity> {

        public BlackListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when there is no recycled view to reuse.
                convertView = LayoutInflater.from(activity).inflate(R.layout.listview_item_blacklist, parent, false);
            }

            ImageView cover = (ImageView) ViewUtils.findViewCached(convertView, R.id.iv_avatar);
            TextView nickname = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_name);
            TextView role = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_role);
            TextView time = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_time);

            ContactEntity member = (ContactEntity) getItem(position);
            ImageLoader.load(member.avatar, cover);
            nickname.setText(member.nickname);
            time.setText(member.updateTimeString);
            // The role label from the row layout is always hidden in this list.
            role.setVisibility(View.GONE);

            return convertView;
        }
    }

    private void removeMember(final ContactEntity member) {
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        // The request uses the room id from the launch intent and the captured member's userId.
        SessionManager.getInstance().removeFromBlacklist(roomId, member.userId, new SessionAwareCallback() {
            @Override
            public void onSuccess(String result) {
                dialog.dismiss();
                // On success only the adapter is updated locally, with no refetch, and
                // notifyDataSetChanged redraws the list.
                adapter.removeItem(member);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onApiError(int errorCode, int domainCode, String errorMessage) {
                dialog.dismiss();
                // On an API error the member stays listed and the server's message is shown.
                showToast(errorMessage);
            }

            @Override
            public void onSessionExpired(int errorCode, int domainCode, String errorMessage) {
                dialog.dismiss();
                MainTabActivity.logout(activity);
            }
        });
    }
}
