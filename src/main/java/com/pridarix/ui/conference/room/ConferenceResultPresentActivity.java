/*
 * Shows who attended one conference, read through a PresentList bound to the conference id that
 * start puts in the intent. onCreate sets up the list, the empty indicator and the pull-to-refresh
 * layout, loads ContactBook, then starts a refresh. The refresh listener calls loadGuests, whose
 * callback either fills the adapter or shows a message with a retry tap, and then ends the
 * refresh. Each row shows avatar, nickname, an invited logo, a dial button when the phone is in
 * ContactBook.contacts, and how long the attendee stayed.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.cache.CachedList;
import com.pridarix.model.cache.PresentList;
import com.pridarix.ui.widget.EmptyIndicatorView;
import com.pridarix.util.ContactBook;
import com.pridarix.util.ImageLoader;
import com.obvora.model.Attendee;

import app.logging.DateUtils;
import app.logging.ViewUtils;

// 出席会议名单
public class ConferenceResultPresentActivity extends BaseActivity {
    /**
     * Posts the delayed end of the refresh animation. It is bound to the thread that builds the
     * activity.
     */
    private final Handler handler = new Handler();

    private String conferenceId;
    private PresentList loader;
    private EmptyIndicatorView emptyView;
    private TwinklingRefreshLayout refreshLayout;
    private PresentListAdapter adapter;

    // 拨打电话
    private void dialPhone(String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in, so the user still has to
        // place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        activity.startActivity(intent);
    }

    /**
     * Sole writer of the conference id extra; onCreate reads it back under the same key.
     */
    public static void start(Context context, String conferenceId)
    {
        Intent intent = new Intent(context, ConferenceResultPresentActivity.class);
        intent.putExtra("com.pridarix.ui.conference.room.ConferenceResultPresentActivity.EXTRA_CONFERENCE_ID", conferenceId);
        context.startActivity(intent);
    }

    /**
     * Shows the loading state, then loads once through the loader. The callback reports a timeout,
     * a success or a failure, and always ends the refresh.
     */
    private void loadGuests() {
        emptyView.showLoading();

        loader.load(new CachedList.LoadListener() {
            @Override
            public void onLoaded(boolean isTimeout, boolean success, String message, boolean finished, boolean update) {
                if (isTimeout) {
                    showToast("请求超时");

                    // The retry message appears only when nothing has been loaded yet; otherwise
                    // the old rows stay and only the toast shows. Tapping calls startRefresh,
                    // which re-enters loadGuests through the refresh listener.
                    if (loader.items.size() == 0) {
                        emptyView.showMessage("请求超时" + "\n点击屏幕重试", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshLayout.startRefresh();
                            }
                        });
                    }
                } else if (success) {
                    if (loader.items.size() == 0)
                        emptyView.showBlank();

                    // Hands the adapter the whole of loader.items, so each successful load
                    // replaces the rows rather than appending to them.
                    adapter.replaceItems(loader.items);
                } else {
                    showToast(message);

                    if (loader.items.size() == 0) {
                        emptyView.showMessage(message + "\n点击屏幕重试", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshLayout.startRefresh();
                            }
                        });
                    }
                }

                // After an update, the refresh ends 500 ms later; otherwise it ends at once.
                // Load-more stays enabled only while the loader reports it has not finished.
                if (update) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.finishRefreshing();
                            refreshLayout.setEnableLoadmore(!finished);
                        }
                    }, 500);
                } else {
                    refreshLayout.finishRefreshing();
                    refreshLayout.setEnableLoadmore(!finished);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conference_status);
        setTitle2("出席名单");

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        conferenceId = intent.getStringExtra("com.pridarix.ui.conference.room.ConferenceResultPresentActivity.EXTRA_CONFERENCE_ID");

        // Must exist before the first refresh, because loadGuests reads loader.items.
        loader = new PresentList(conferenceId);

        ListView results = (ListView) findViewById(R.id.list_record);

        emptyView = (EmptyIndicatorView) findViewById(R.id.empty_view);
        // The ListView shows emptyView by itself whenever the adapter has no rows.
        results.setEmptyView(emptyView);

        adapter = new PresentListAdapter(activity);

        results.setAdapter(adapter);

        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshView);
        // Off until the first load callback reports that more remains.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                loadGuests();
            }
        });

        ContactBook.load(activity);

        // Triggers onRefresh and so the first loadGuests call.
        refreshLayout.startRefresh();
    }

    private class PresentListAdapter extends ListBaseAdapter<Attendee> {
        public PresentListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Inflates only when no recycled row is given; findViewCached then reuses the child
            // lookups.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_guest, parent, false);
            }

            ImageView avatar = (ImageView) ViewUtils.findViewCached(view, R.id.avatar);
            TextView name = (TextView) ViewUtils.findViewCached(view, R.id.name);
            View logo = ViewUtils.findViewCached(view, R.id.logo);
            TextView mobile = (TextView) ViewUtils.findViewCached(view, R.id.mobile);
            ImageButton call = (ImageButton) ViewUtils.findViewCached(view, R.id.action_call);

            final Attendee attendee = (Attendee) getItem(position);

            ImageLoader.display(attendee.getAvatarUrl(), avatar);
            name.setText(attendee.getNickName());
            logo.setVisibility(attendee.isInvited() ? View.VISIBLE : View.GONE);

            String memo = "";

            // Recycled rows keep their old state, so the button is hidden before it is checked
            // again.
            call.setVisibility(View.GONE);
            if (ContactBook.contacts.containsKey(attendee.getPhone())) {
                call.setVisibility(View.VISIBLE);
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 拨打电话
                        dialPhone(ContactBook.contacts.get(attendee.getPhone()).getPhone());
                    }
                });
            }

            // Shows a duration only when both times are positive; otherwise the text stays empty.
            // The values are treated as seconds. For example, 30 gives "不足一分钟", 150 gives "2分钟" by
            // integer division, and 3600 or more goes to DateUtils.formatDuration.
            if (attendee.getEnterTime() > 0 && attendee.getLeaveTime() > 0) {
                long dlt = attendee.getLeaveTime()-attendee.getEnterTime();
                if (dlt < 60) {
                    memo = "不足一分钟";
                } else if (dlt < 3600) {
                    memo = String.format("%d分钟", dlt / 60);
                } else {
                    memo = DateUtils.formatDuration(dlt, false);
                }
            }
            // The TextView with id mobile shows this duration, not the phone number.
            mobile.setText(memo);

            return view;
        }
    }
}
