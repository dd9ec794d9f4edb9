/*
 * Lets the user choose guests for a conference and returns them as a list of Guest objects.
 * Followers from FollowerList, keyed by the current user's room name, fill a ListView below a
 * MemberSelectHeaderView. Tapping rows toggles entries in selectedMembers, and the confirm button
 * returns them as signed-up guests with the need-check flag false. The header instead opens
 * ContactSelectableActivity for enterprise (512) or phone (768) contacts. Their result comes back
 * through onActivityResult and returnSelected as phone-based guests with need-check true. Ids
 * passed to start become existingIds, whose rows are marked invited and cannot be selected.
 */
package com.pridarix.ui.conference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.FollowerInfo;
import com.pridarix.model.Guest;
import com.pridarix.model.cache.CachedList;
import com.pridarix.model.cache.FollowerList;
import com.pridarix.model.contact.ContactPinyin;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.ui.ContactSelectableActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.view.MemberSelectHeaderView;
import com.pridarix.util.ImageLoader;
import com.obvora.model.conference.SessionManager;

import app.logging.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ConferenceMemberSelectActivity extends BaseActivity {

    /**
     * Result key for the ArrayList<Guest> that both return paths set.
     */
    public static final String EXTRA_RESUT_DATA = "com.pridarix.ui.conference.ConferenceMemberSelectActivity.EXTRA_RESUT_DATA";

    /**
     * Result key: true when guests came from the contact pickers and were built from name and
     * phone, false when they were picked from the follower list.
     */
    public static final String EXTRA_RESULT_NEED_CHECK = "com.pridarix.ui.conference.ConferenceMemberSelectActivity.EXTRA_RESULT_NEED_CHECK";

    /**
     * Carries the ids of people already in the conference from start to onCreate.
     */
    private static final String EXTRA_EXIST_LIST = "com.pridarix.ui.conference.ConferenceMemberSelectActivity.EXTRA_EXIST_LIST";

    /**
     * Pages through followers; after each load its whole items list is copied into the adapter.
     */
    private FollowerList memberLoader;

    private TwinklingRefreshLayout refreshLayout;

    private MemberAdapter memberAdapter;

    private MemberSelectHeaderView headerView;

    private Button confirmButton;

    /**
     * Rows with these ids are disabled and shown as invited, and the same ids are passed to both
     * contact pickers.
     */
    private final ArrayList<String> existingIds = new ArrayList<>();

    /**
     * Keyed by followerId, so a second tap on a row removes it instead of adding a duplicate.
     * HashMap iteration means the confirmed guests come back in no fixed order.
     */
    private final HashMap<String, FollowerInfo> selectedMembers = new HashMap<>();

    /**
     * Fetches the next page. A true first flag logs the user out, a true cache flag replaces the
     * adapter contents with all loaded items, and otherwise errValue is shown as a toast. In every
     * case the load-more spinner stops, and load-more stays enabled only while noMore is false.
     */
    private void refreshMembers() {
        memberLoader.loadMore(new CachedList.LoadListener() {
            @Override
            public void onLoaded(final boolean result, final boolean cache,
                                    final String errValue, final boolean noMore, final boolean emptyold) {
                if (result) {
                    MainTabActivity.logout(activity);
                } else if (cache) {
                    memberAdapter.replaceItems(memberLoader.items);
                } else {
                    showToast(errValue);
                }

                refreshLayout.finishLoadmore();
                refreshLayout.setEnableLoadmore(!noMore);
            }
        });
    }

    public static void start(Activity activity, ArrayList<String> existList,
                             int requestCode) {
        Intent intent = new Intent(activity, ConferenceMemberSelectActivity.class);
        intent.putExtra(EXTRA_EXIST_LIST, existList);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same flag handling as refreshMembers, but reloads from the start and ends the
     * pull-to-refresh spinner.
     */
    private void loadMembers() {
        memberLoader.refresh(new CachedList.LoadListener() {
            @Override
            public void onLoaded(final boolean result, final boolean cache,
                                    final String errValue, final boolean noMore, final boolean emptyold) {
                if (result) {
                    MainTabActivity.logout(activity);
                } else if (cache) {
                    memberAdapter.replaceItems(memberLoader.items);
                } else {
                    showToast(errValue);
                }

                refreshLayout.finishRefreshing();
                refreshLayout.setEnableLoadmore(!noMore);
            }
        });
    }

    /**
     * Converts picker results into phone-based guests. Each entry is cast to ContactPinyin, so any
     * other ContactSelectable type throws here. The activity finishes straight away, so follower
     * rows ticked on this screen are not included.
     */
    private void returnSelected(ArrayList<ContactSelectable> members) {
        Intent intent = new Intent();
        ArrayList<Guest> guests = new ArrayList<>();
        for (ContactSelectable contact : members) {
            ContactPinyin pinyin = (ContactPinyin)contact;
            guests.add(Guest.createByPhone(pinyin.getName(), pinyin.getPhone()));
        }
        intent.putExtra(EXTRA_RESUT_DATA, guests);
        intent.putExtra(EXTRA_RESULT_NEED_CHECK, true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 512 and 768 are the request codes that the header's enterprise and phone listeners pass
        // when they launch the picker.
        if ((512 == requestCode ||
                768 == requestCode) &&
                resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Serializable result = data.getSerializableExtra(
                        "extra_result_data");
                // Only an ArrayList result is passed on; a missing or different value leaves this
                // screen open.
                if (result != null && result instanceof ArrayList) {
                    returnSelected((ArrayList<ContactSelectable>) result);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conference_add_audience);
        setTitle2("特邀名单");

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // Followers are loaded for the room name of the current user.
        memberLoader = new FollowerList(
                SessionManager.getInstance().getUser().getRoomName());

        ArrayList<String> existIds = intent.getStringArrayListExtra(
                EXTRA_EXIST_LIST);
        // A missing list leaves existingIds empty, so every follower can be selected.
        if (existIds != null) {
            existingIds.addAll(existIds);
        }

        confirmButton = (Button) findViewById(R.id.add_member_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            // Builds one signed-up guest from each selected follower's nickname, avatar, id and
            // phone.
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                ArrayList<Guest> guests = new ArrayList<>();
                for (FollowerInfo fi : selectedMembers.values()) {
                    guests.add(Guest.createSignedUp(fi.nickname,
                    fi.avatar, fi.followerId, fi.phone));
                }
                intent.putExtra(EXTRA_RESUT_DATA, guests);
                intent.putExtra(EXTRA_RESULT_NEED_CHECK, false);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.add_member_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id) {
                // The list has a header view, so adapter positions are shifted by one
                FollowerInfo info = (FollowerInfo) memberAdapter.getItem(
                        position - 1);
                // Tapping a row toggles it: an id already selected is removed, a new one is added.
                if (selectedMembers.containsKey(info.followerId)) {
                    selectedMembers.remove(info.followerId);
                } else {
                    selectedMembers.put(info.followerId, info);
                }

                // Redraws every row so the checkbox state matches selectedMembers.
                memberAdapter.notifyDataSetChanged();

                int total = selectedMembers.size();
                // For example, 3 selections enable the button and label it "确定(3)"; removing the
                // last one disables it and restores the plain label.
                if (total > 0) {
                    confirmButton.setEnabled(true);
                    confirmButton.setText(String.format("确定(%d)", total));
                } else {
                    confirmButton.setEnabled(false);
                    confirmButton.setText("确定");
                }
            }
        });

        headerView = new MemberSelectHeaderView(activity);
        // The enterprise contacts option is hidden for users without an organization.
        headerView.setEnterpriseContactHidden(
                !SessionManager.getInstance().getUser().hasOrganization());
        headerView.setOnEnterpriseContactListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactSelectableActivity.startForInvites(
                                activity, existingIds.toArray(new String[0]),
                                0, 512);
                    }
                });
        headerView.setOnPhoneContactListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactSelectableActivity.startForPhones(
                        activity, existingIds.toArray(new String[0]),
                        0, 768);
            }
        });

        // Passing false for isSelectable keeps taps on the header from reaching onItemClick. The
        // header is added before setAdapter because older ListView versions require that order.
        listView.addHeaderView(headerView, null, false);

        memberAdapter = new MemberAdapter(activity);
        listView.setAdapter(memberAdapter);

        refreshLayout = (TwinklingRefreshLayout) findViewById(
                R.id.data_refresh_layout);
        // Load-more stays off until a load reports that more pages exist.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                ConferenceMemberSelectActivity.this.refreshMembers();
            }

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                ConferenceMemberSelectActivity.this.loadMembers();
            }
        });

        // The first load uses refresh, and that result decides whether load-more is enabled.
        loadMembers();
    }

    private class MemberAdapter extends ListBaseAdapter<FollowerInfo> {

        public MemberAdapter(Context context) {
            super(context);
        }

        @Override
        public boolean isEnabled(final int position) {
            FollowerInfo info = (FollowerInfo) getItem(
                    position);
            if (existingIds.contains(
                    info.followerId)) {
                return false;
            }
            return super.isEnabled(position);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(
                        R.layout.list_item_follower2, parent, false);
            }

            View divider = ViewUtils.findViewCached(view, R.id.divider_top);
            View selectView = ViewUtils.findViewCached(view, R.id.item_select_status);
            ImageView avatar = (ImageView) ViewUtils.findViewCached(view, R.id.item_contact_avatar);
            TextView name = (TextView) ViewUtils.findViewCached(view, R.id.item_contact_name);
            View inviteView = ViewUtils.findViewCached(view, R.id.item_invited_status);

            // Only the first row shows the top divider.
            divider.setVisibility(
                    (position == 0) ? View.VISIBLE : View.GONE);

            FollowerInfo info = (FollowerInfo) getItem(position);
            name.setText(info.nickname);
            ImageLoader.loadAvatar(info.avatar, avatar);

            if (selectedMembers.containsKey(info.followerId)) {
                selectView.setBackgroundResource(R.drawable.checkbox_multi_checked);
            } else {
                selectView.setBackgroundResource(R.drawable.checkbox_multi_normal);
            }

            // Existing members show the invited marker in place of the checkbox.
            if (existingIds.contains(info.followerId)) {
                inviteView.setVisibility(View.VISIBLE);
                selectView.setVisibility(View.INVISIBLE);
            } else {
                inviteView.setVisibility(View.INVISIBLE);
                selectView.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }
}
