/*
 * Shows the guests of a conference from a GuestAbsenceList in a list that has pull-to-refresh and
 * no paging. onCreate builds the model from the conference id, sets up the list and the refresh
 * listener, asks ContactBook to load, and starts one refresh. No later refresh starts on its own;
 * the list reloads only when the user pulls it or taps retry. On timeout this screen shows a toast
 * and a retry message instead of logging out. Each row offers a call button only when the guest's
 * mobile number is a key in ContactBook.contacts, and tapping it opens the dialer.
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
import com.pridarix.model.Guest;
import com.pridarix.model.cache.CachedList;
import com.pridarix.model.cache.GuestAbsenceList;
import com.pridarix.ui.widget.EmptyIndicatorView;
import com.pridarix.util.ContactBook;
import com.pridarix.util.ImageLoader;

import app.logging.ViewUtils;

public class ConferenceResultAbsenceActivity extends BaseActivity {

    /**
     * Intent extra key for the conference id; start writes it and onCreate reads it back.
     */
    public static final String EXTRA_CONFERENCE_ID = "com.pridarix.ui.conference.room.ConferenceResultAbsenceActivity.EXTRA_CONFERENCE_ID";

    private AbsenceAdapter adapter;
    private TwinklingRefreshLayout refreshLayout;
    private EmptyIndicatorView emptyView;

    /**
     * Built on the main thread as a field, so its delayed runnables touch the views on that
     * thread.
     */
    private final Handler handler = new Handler();

    private String conferenceId;
    private GuestAbsenceList absenceModel;

    /**
     * Renders one guest per row: avatar, nickname, message, update time and an optional call
     * button.
     */
    private class AbsenceAdapter extends ListBaseAdapter<Guest> {

        public AbsenceAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null){
                // Inflated only when no recycled view is passed in; every widget is reset below.
                view = LayoutInflater.from(activity).inflate(R.layout.lvi_conference_absence_guest, viewGroup, false);
            }
            ImageView avatarImageView = ViewUtils.findViewCached(view, R.id.avatar_image_view);
            TextView nicknameTextView = ViewUtils.findViewCached(view, R.id.title_text_view);
            TextView messageTextView = ViewUtils.findViewCached(view, R.id.message_text_view);
            TextView timeTextView = ViewUtils.findViewCached(view, R.id.time_text_view);
            ImageButton callImageButton = ViewUtils.findViewCached(view, R.id.call_image_button);
            // Hidden on every bind, because a recycled row may still show the button from a guest
            // who had a contact.
            callImageButton.setVisibility(View.GONE);

            final Guest guest = getItem(i);
            ImageLoader.loadAvatar(guest.avatar, avatarImageView);
            nicknameTextView.setText(guest.nickname);
            messageTextView.setText(guest.message);
            timeTextView.setText(guest.updateTimeString);

            // offer a call button only for guests found in the local contacts
            if (ContactBook.contacts.containsKey(guest.mobile)){
                callImageButton.setVisibility(View.VISIBLE);
                // A new listener is set on each bind so a recycled button dials the guest of the
                // row it now shows.
                callImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The contact is looked up again at click time, and the number dialed is
                        // the contact book's phone, not guest.mobile itself.
                        com.pridarix.model.contact.Contact p = ContactBook.contacts.get(guest.mobile);
                        String phone = p.getPhone();
                        dialPhone(phone);
                    }
                });
            }

            return view;
        }
    }

    private void dialPhone(String phoneNumber) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user must still place
        // the call, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + phoneNumber));
        activity.startActivity(intent);
    }

    public static void start(Context context, String conferenceId){
        Intent intent = new Intent(context, ConferenceResultAbsenceActivity.class);
        intent.putExtra(EXTRA_CONFERENCE_ID, conferenceId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conference_absence_list);
        setTitle2("缺席名单");

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        conferenceId = intent.getStringExtra(EXTRA_CONFERENCE_ID);

        // Created before the views so the model exists by the time the first refresh runs.
        absenceModel = new GuestAbsenceList(conferenceId);

        ListView listView = (ListView)findViewById(R.id.list_view);
        emptyView = (EmptyIndicatorView)findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
        adapter = new AbsenceAdapter(activity);
        listView.setAdapter(adapter);
        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refresh_layout);
        // Load-more is off; only onRefresh is overridden in the listener below.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // refresh data here
                refresh();
            }
        });

        // Contacts are requested before the first refresh so that bound rows can check
        // ContactBook.contacts.
        ContactBook.load(activity);

        // Runs once per creation; nothing in onResume starts another refresh.
        refreshLayout.startRefresh();
    }

    private void refresh(){
        emptyView.showLoading();

        // Loads the whole list in one call; the callback handles timeout, success and failure in
        // that order.
        absenceModel.load(new CachedList.LoadListener() {
            @Override
            public void onLoaded(boolean timeout, boolean success, String message, final boolean finished, final boolean delay) {
                // A timeout is handled like a failure, but with a fixed message and no logout.
                if (timeout) {
                    showToast("请求超时");
                    if (absenceModel.items.size() == 0)
                        emptyView.showMessage("请求超时" + "\n点击屏幕重试", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshLayout.startRefresh();
                            }
                        });
                } else if (success) {
                    // Zero results show the blank state, and the adapter is still replaced so old
                    // rows are cleared.
                    if (absenceModel.items.size() == 0)
                        emptyView.showBlank();
                    adapter.replaceItems(absenceModel.items);
                } else {
                    showToast(message);
                    // The retry message appears only on an empty list; with rows visible, the
                    // toast is enough.
                    if (absenceModel.items.size() == 0)
                        emptyView.showMessage(message + "\n点击屏幕重试", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refreshLayout.startRefresh();
                            }
                        });
                }

                // The model's delay flag picks between closing the indicator after 500 ms and
                // closing it at once.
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
}
