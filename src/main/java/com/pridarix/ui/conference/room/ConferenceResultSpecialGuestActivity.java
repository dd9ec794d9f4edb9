/*
 * Shows the special-guest list of a conference, read through a GuestMemberList, and lets the user
 * add members and remove some of them. start passes the conference id and the owner id. onCreate
 * sets up the select button, the list handlers, the adapter, the loader and the refresh layout,
 * then starts a refresh that calls loadGuests. The select button opens
 * ConferenceMemberSelectActivity with request code 256; onActivityResult sends the picked guests
 * through SessionManager.addMembers and reloads on success. A long press offers a one-item menu,
 * except on rows for the owner, a speaker or a confirmed member. Each row shows the name, a role
 * and registration memo, a read-state label and a dial button.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.Guest;
import com.pridarix.model.cache.CachedList;
import com.pridarix.model.cache.GuestMemberList;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.ConferenceMemberSelectActivity;
import com.pridarix.ui.widget.EmptyIndicatorView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.util.ContactBook;
import com.pridarix.util.ImageLoader;
import com.obvora.model.conference.SessionManager;

import app.logging.LogUtils;
import app.logging.ViewUtils;
import app.net.callback.ActionResultCallback;
import app.net.callback.SessionAwareCallback;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

public class ConferenceResultSpecialGuestActivity extends BaseActivity {
    /**
     * Posts the delayed end of the refresh animation. It is bound to the thread that builds the
     * activity.
     */
    private final Handler handler = new Handler();

    private String conferenceId;
    /**
     * Marks the owner's row as "发起人" and keeps that row from getting the long-press menu.
     */
    private String ownerId;
    private GuestMemberList loader;
    private GuestListAdapter adapter;
    private EmptyIndicatorView emptyView;
    private TwinklingRefreshLayout refreshLayout;

    // 拨打电话
    private void dialPhone(String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
        activity.startActivity(intent);
    }

    /**
     * Sole writer of both extras; onCreate reads them back under the same keys.
     */
    public static void start(Context context, String conferenceId, String ownerId)
    {
        Intent intent = new Intent(context, ConferenceResultSpecialGuestActivity.class);
        intent.putExtra("com.pridarix.ui.conference.room.ConferenceResultSpecialGuestActivity.EXTRA_CONFERENCE_ID", conferenceId);
        intent.putExtra("com.pridarix.ui.conference.room.ConferenceResultSpecialGuestActivity.EXTRA_OWNER_ID", ownerId);
        context.startActivity(intent);
    }

    /**
     * Same flow as a plain reload: show loading, load once, then end the refresh in every branch.
     */
    private void loadGuests() {
        emptyView.showLoading();

        loader.load(new CachedList.LoadListener() {
            @Override
            public void onLoaded(boolean isTimeout, boolean success, String message, boolean finished, boolean update) {
                if (isTimeout) {
                    // Unlike a failure, a timeout gives no retry message and logs the user out.
                    MainTabActivity.logout(activity);
                } else if (success) {
                    if (loader.items.size() == 0)
                        emptyView.showBlank();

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

                // After an update, the refresh ends 500 ms later. Load-more stays enabled only
                // while the loader reports it has not finished.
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

    /**
     * Called by the item click listener. Here it only logs, and being protected, a subclass can
     * override it.
     */
    protected void onGuestSelected(Guest guest) {
        LogUtils.logInfo(tag, "onClickSelectGuest 不处理");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 256, the code the select button passes, and only with an OK
        // result and data present.
        if (256 == requestCode && RESULT_OK == resultCode && data != null) {
            Serializable objGuests = data.getSerializableExtra("com.pridarix.ui.conference.ConferenceMemberSelectActivity.EXTRA_RESUT_DATA");
            // The unchecked cast below assumes the list holds Guest objects.
            if (objGuests == null || !(objGuests instanceof ArrayList))
                return;

            final ArrayList<Guest> guests = (ArrayList<Guest>) objGuests;
            // Sends all picked guests in one addMembers call, each turned into JSON by toJson.
            JSONArray arrGuests = new JSONArray();
            for (Guest guest : guests) {
                arrGuests.put(guest.toJson());
            }

            // Each of the three callbacks dismisses this dialog first.
            final LoadingDialog dialog = new LoadingDialog(activity);
            dialog.show();
            SessionManager.getInstance().addMembers(conferenceId, arrGuests, new SessionAwareCallback() {
                @Override
                public void onSuccess(String s) {
                    dialog.dismiss();

                    // Reloads from the server so the added members show up.
                    loadGuests();
                }

                @Override
                public void onApiError(int i, int i1, String s) {
                    dialog.dismiss();

                    showToast(s);
                }

                @Override
                public void onSessionExpired(int i, int i1, String s) {
                    dialog.dismiss();

                    showToast(s);

                    MainTabActivity.logout(activity);
                }
            });
        }

        // Called for every request, including codes this method ignores.
        super.onActivityResult(requestCode,resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conference_guest);
        setTitle2("特邀名单");

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        conferenceId = intent.getStringExtra("com.pridarix.ui.conference.room.ConferenceResultSpecialGuestActivity.EXTRA_CONFERENCE_ID");
        ownerId = intent.getStringExtra("com.pridarix.ui.conference.room.ConferenceResultSpecialGuestActivity.EXTRA_OWNER_ID");

        // 选择成员
        View btnSelectGuest = findViewById(R.id.action_select_guest);
        btnSelectGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gathers both the mobile and the userId of each current member, skipping empty
                // ones. A member with both values adds two entries, and an empty list gives an
                // empty array. loader is assigned later in onCreate, but a click can only come
                // after onCreate returns.
                ArrayList<String> selectGuests = new ArrayList<>();
                for (int i=0; i<loader.items.size(); i++) {
                    if (!TextUtils.isEmpty(loader.items.get(i).mobile)) {
                        selectGuests.add(loader.items.get(i).mobile);
                    }

                    if (!TextUtils.isEmpty(loader.items.get(i).userId)) {
                        selectGuests.add(loader.items.get(i).userId);
                    }
                }

                ConferenceMemberSelectActivity.start(activity, selectGuests, 256);
            }
        });

        ListView results = (ListView) findViewById(R.id.list_record);

        emptyView = (EmptyIndicatorView) findViewById(R.id.empty_view);
        results.setEmptyView(emptyView);

        results.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View view, int i, long l) {
                // Returning true with no menu keeps the owner, speakers and members with
                // schedState 2 off the menu.
                final Guest guest = (Guest) adapter.getItem(i);
                // 发起人、主讲人和已确认的成员不可移除
                if (TextUtils.equals(guest.userId, ownerId) || guest.speaker || guest.schedState == 2)
                    return true;

                PopupMenu popup = new PopupMenu(activity, view);
                popup.getMenu().add(0, 0, 0, "移除");
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Calls getConferenceUser with the conference and guest ids. On completion
                        // the guest is taken out of the adapter without a reload; on failure only
                        // a toast shows.
                        SessionManager.getInstance().getConferenceUser(conferenceId, guest.userId, new ActionResultCallback() {
                            @Override
                            public void onComplete() {
                                adapter.removeItem(guest);
                            }

                            @Override
                            public void onFailure(int i, int i1, String s) {
                                showToast(s);
                            }
                        });

                        return false;
                    }
                });

                popup.show();

                // Consuming the long press keeps the item click listener from also firing.
                return true;
            }
        });

        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Casts to Guest because the adapter holds Guest rows.
                onGuestSelected((Guest)adapter.getItem(i));
            }
        });

        // The listeners above read adapter only when an event fires, so assigning it after them
        // works.
        adapter = new GuestListAdapter(activity);
        results.setAdapter(adapter);

        loader = new GuestMemberList(conferenceId);

        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshView);
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // Every pull, startRefresh call and retry tap ends up here.
                loadGuests();
            }
        });

        // 加载通讯录
        ContactBook.load(activity);

        // Starts the first load through the refresh listener.
        refreshLayout.startRefresh();
    }

    private class GuestListAdapter extends ListBaseAdapter<Guest> {
        public GuestListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.item_guest_member,
                        parent, false);
            }

            ImageView avatar = (ImageView) ViewUtils.findViewCached(view, R.id.avatar);
            TextView name = (TextView) ViewUtils.findViewCached(view, R.id.name);
            TextView status = (TextView) ViewUtils.findViewCached(view, R.id.status);
            TextView remark = (TextView) ViewUtils.findViewCached(view, R.id.remark);
            ImageButton call = (ImageButton) ViewUtils.findViewCached(view, R.id.action_call);

            // Resets the state a recycled row may carry before this guest is bound.
            call.setVisibility(View.GONE);
            status.setText("");
            final Guest guest = (Guest) getItem(position);

            ImageLoader.display(guest.avatar, avatar);

            // For the signed-in user, appends " (我)" and shrinks just that part to 80%. For
            // example, "Li" becomes "Li (我)", so the span runs from 2 to 6.
            if (TextUtils.equals(currentUserId, guest.userId)) {
                String realName = guest.nickname + " (我)";

                SpannableStringBuilder nameBuilder = new SpannableStringBuilder(realName);
                int start = realName.indexOf(" (我)");
                int end = realName.length();
                nameBuilder.setSpan(new RelativeSizeSpan(0.8f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                name.setText(nameBuilder);
            } else {
                name.setText(guest.nickname);
            }

            String memo = "";

            // The owner row gets only "发起人" and leaves status blank. Other rows may start with
            // "主讲人". An unregistered guest gets "[未注册]" added. A registered guest gets a status by
            // schedState from 0 to 3, and any other value leaves status blank.
            if (TextUtils.equals(ownerId, guest.userId)) {
                memo = "发起人";
            } else {
                if (guest.speaker) {
                    memo = "主讲人";
                }

                if (!guest.signup) {
                    memo += "[未注册]";
                } else {
                    if (guest.schedState == 0) {
                        status.setTextColor(Color.rgb(0x90, 0x90, 0x90));
                        status.setText("未读");
                    } else if (guest.schedState == 1) {
                        status.setTextColor(Color.rgb(0,191,255));
                        status.setText("已读");
                    } else if (guest.schedState == 2) {
                        status.setTextColor(Color.rgb(46,139,87));
                        status.setText("已确认");
                    }
                    else if (guest.schedState == 3) {
                        status.setTextColor(Color.rgb(205,38,38));
                        status.setText("不参加");

                        // A decline reason goes in parentheses. For example, "主讲人" with "busy"
                        // gives "主讲人(busy)", and a non-speaker gives "(busy)".
                        if (!TextUtils.isEmpty(guest.message))
                            memo = String.format("%s(%s)", memo, guest.message);
                    }
                }
            }

            // "[未注册]" is only ever added last, so the red span from its start to the end covers
            // just that tag. For example, "主讲人[未注册]" is colored from 3 to 8.
            if (memo.contains("[未注册]")) {
                SpannableStringBuilder memoBuilder = new SpannableStringBuilder(memo);
                int start = memo.indexOf("[未注册]");
                int end = memo.length();
                memoBuilder.setSpan(new ForegroundColorSpan(Color.rgb(0xdd, 0x29, 0x29)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                remark.setText(memoBuilder);
            } else {
                remark.setText(memo);
            }

            // The lookup key is guest.mobile, while the dialed number comes from the matched
            // contact entry.
            if (ContactBook.contacts.containsKey(guest.mobile)) {
                call.setVisibility(View.VISIBLE);
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 拨打电话
                        dialPhone(ContactBook.contacts.get(guest.mobile).getPhone());
                    }
                });
            }

            return view;
        }

        /**
         * Read once when the adapter is built and then used to mark the signed-in user's row.
         */
        private final String currentUserId = SessionManager.getInstance().getUser().getUserId();
    }
}
