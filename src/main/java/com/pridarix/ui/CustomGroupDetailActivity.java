/*
 * Shows the members of one custom group stored through CustomGroupDao, lets the user tick members
 * and start a group call with them, and offers rename, add-members and delete actions for the
 * group. onCreate reads the group id and name from the launching intent and builds the views.
 * loadMembers then copies the stored members into the members list and the adapter, with every row
 * ticked. startConference and inviteMembers both read that list. Child screens opened with request
 * codes 256 and 257 report back through onActivityResult, which renames the group or reloads the
 * members.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter2.ContactCheckAdapter;
import com.pridarix.dao.CustomGroupDao;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.model.contact.ContactCustomMember;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.preference.ConferencePreferences;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.ItemArray;
import com.obvora.model.DialinRequest;
import com.obvora.model.conference.SessionManager;

import app.notify.CrashLogger;
import app.net.callback.SessionAwareCallback;

import java.util.ArrayList;

import org.json.JSONObject;

public class CustomGroupDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Group key read from the "extra_group_id" extra; onCreate finishes the activity when it is
     * negative, including the -1 default used when the extra is absent.
     */
    private long groupId;

    /**
     * Current group name, used as the title and as the prefix of the conference subject;
     * onActivityResult replaces it after a rename.
     */
    private String groupName;

    private CustomGroupDao groupRepository;

    private ContactCheckAdapter memberAdapter;

    private ListView memberListView;

    private Button startConferenceButton;

    private Button moreButton;

    private CheckBox selectAllCheckBox;

    /**
     * Activity-side copy of the group's members, refilled by loadMembers; startConference reads
     * each entry's selection and inviteMembers reads each entry's phone.
     */
    private final ArrayList<ContactCustomMember> members = new ArrayList<>();

    private void initViews() {
        findViewById(R.id.title_back_view);
        findViewById(R.id.title_back_btn);

        selectAllCheckBox = findViewById(R.id.cb_all);
        // Ticking the header box selects every row and clearing it deselects every row; the list
        // is redrawn afterwards so the row boxes follow.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectAllCheckBox.isChecked()) {
                    memberAdapter.selectAll();
                } else {
                    memberAdapter.deselectAll();
                }

                memberAdapter.notifyDataSetChanged();
            }
        });

        // The adapter must exist before loadMembers runs, which is why onCreate calls initViews
        // first.
        memberAdapter = new ContactCheckAdapter(activity);
        memberAdapter.setSelectionMode(true);

        memberListView = findViewById(R.id.lv_list);
        memberListView.setAdapter(memberAdapter);
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap flips the row's current selection rather than setting it, so tapping twice
                // returns the row to its previous state.
                ContactSelectable obj = (ContactCustomMember) memberAdapter.getItem(position);
                memberAdapter.setChecked(position, !obj.isSelected());
                memberAdapter.notifyDataSetChanged();

                // 如果是全选，则全选复选框就勾上
                selectAllCheckBox.setChecked(memberAdapter.isAllChecked());
            }
        });
        // A long press offers a single delete action; confirming removes the member from storage
        // by its mid and then drops it from the adapter, and returning true consumes the long
        // press so the item click listener does not also fire.
        memberListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ContactCustomMember member = (ContactCustomMember) memberAdapter.getItem(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(member.getName());
                builder.setItems(new String[]{"删除"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        groupRepository.deleteMember(member.getMid());

                        memberAdapter.removeItem(member);
                    }
                });

                builder.show();
                return true;
            }
        });

        startConferenceButton = findViewById(R.id.freeCallTv);
        startConferenceButton.setOnClickListener(this);

        moreButton = findViewById(R.id.more_btn);
        moreButton.setOnClickListener(this);
    }

    public static void start(Context context, long groupId, String groupName) {
        Intent intent = new Intent(context, CustomGroupDetailActivity.class);
        intent.putExtra("extra_group_id", groupId);
        intent.putExtra("extra_group_name", groupName);

        context.startActivity(intent);
    }

    /**
     * Gathers the phone of every current member, skipping members whose phone is empty, and opens
     * AddMembersToGroupActivity with request code 257 so onActivityResult reloads the list when it
     * returns RESULT_OK. For example, three members where one has no phone yield an array of two
     * numbers.
     */
    private void inviteMembers() {
        ArrayList<String> phones = new ArrayList<>(members.size());

        for (int index = 0; index < members.size(); ++index) {
            ContactCustomMember member = members.get(index);

            if (!TextUtils.isEmpty(member.getPhone())) {
                phones.add(member.getPhone());
            }
        }

        String[] phoneData = phones.toArray(new String[0]);

        AddMembersToGroupActivity.start2(activity, groupId, phoneData, 257);
    }

    /**
     * 删除分组
     */
    private void confirmDeleteGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("确定要删除该分组吗?");

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The group row is removed before its member rows, and the screen closes because
                // the group it shows no longer exists.
                groupRepository.deleteGroup(groupId);
                groupRepository.deleteMembersByGroup(groupId);

                finish();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void showMoreMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        // Menu item ids 1, 2 and 3 are matched in the listener below to rename, add members and
        // delete the group.
        popupMenu.getMenu().add(0, 1, 0, "修改分组名");
        popupMenu.getMenu().add(0, 2, 0, "添加新成员");
        popupMenu.getMenu().add(0, 3, 0, "删除分组");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1) {
                    // Request code 256 ties the returned name to the rename branch of
                    // onActivityResult.
                    EditGroupNameActivity.startWithName(activity, 256, groupName);
                } else if (item.getItemId() == 2) {
                    inviteMembers();
                } else if (item.getItemId() == 3) {
                    confirmDeleteGroup();
                }

                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * 根据选中成员开始会议
     */
    private void startConference() {
        // An empty group is stopped here before any selection is examined.
        if (members.size() == 0) {
            showToastMessage("该分组还没有成员，请添加再召开");
            return;
        }

        ItemArray memberList = new ItemArray();
        // 加入选中成员
        for (ContactCustomMember contactSelectable : members) {
            if (contactSelectable.isSelected()) {
                memberList.put(new DialinRequest(contactSelectable.getName(), contactSelectable.getPhone()));
            }
        }

        // Only ticked members count; the user's own entry is added after this check, so it never
        // makes an empty selection pass.
        if (memberList.length() == 0) {
            showToastMessage("请选择参会成员");
            return;
        }

        // 加入自己
        String phone = SessionManager.getInstance().getUser().getUserId();
        memberList.put(new DialinRequest(phone));

        ConferencePreferences conferencePreferences = new ConferencePreferences(activity, phone);
        boolean record = conferencePreferences.isAutoRecordEnabled();

        // The loading dialog stays up until one of the three callbacks below dismisses it.
        final Dialog dialog = new LoadingDialog(activity);
        dialog.show();

        // The subject is the group name followed by a fixed suffix; on success the response's
        // confdoc.data.id becomes the conference id that the conference screen opens with before
        // this screen closes.
        SessionManager.getInstance().createGroupCall(groupName + "的会议", record, memberList, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                dialog.dismiss();

                try {
                    JSONObject json = new JSONObject(responseText);
                    JSONObject brief = json.optJSONObject("confdoc");
                    // A missing confdoc or data object makes the chained lookup throw, and like
                    // any other parse failure it is logged and reported through the base
                    // callback's onFailure with status 200 and code -1.
                    JSONObject detail = brief.optJSONObject("data");
                    String conferenceId = detail.optString("id");

                    ConferenceArgument conferenceArgument = new ConferenceArgument(conferenceId,
                            SessionManager.getInstance().getUser().getUserId(),
                            SessionManager.getInstance().getUser().getNickname());

                    ConferenceMainTabActivity.launchConference(activity, conferenceArgument);
                    finish();
                } catch (Exception e) {
                    CrashLogger.logException(e);
                    super.onFailure(200, -1, "数据解析错误");
                }
            }

            @Override
            public void onApiError(int status, int errorcode, String message) {
                dialog.dismiss();

                showToastMessage(message);
            }

            @Override
            public void onSessionExpired(int status, int errorcode, String message) {
                dialog.dismiss();

                MainTabActivity.logout(activity);
                finish();
            }
        });
    }

    /**
     * Replaces the cached list with the stored members, hands them to the adapter, ticks every row
     * and sets the header box to match, so a freshly loaded group starts fully selected.
     */
    private void loadMembers() {
        ArrayList<ContactCustomMember> list = groupRepository.getMembers(groupId);

        this.members.clear();
        this.members.addAll(list);

        memberAdapter.replaceItems(members);
        // 默认全选
        memberAdapter.selectAll();
        memberAdapter.notifyDataSetChanged();
        selectAllCheckBox.setChecked(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A rename counts only with RESULT_OK and result data; the new name updates the field, the
        // title and the stored group in that order.
        if (256 == requestCode) {
            if (data != null && resultCode == Activity.RESULT_OK) {
                String newGroupName = data.getStringExtra("EXTRA_GROUP_NAME");

                setTitle2(groupName = newGroupName);
                groupRepository.renameGroup(groupId, groupName);
            }
        } else if (257 == requestCode) { // 成员列表
            // 刷新成员列表
            if (resultCode == Activity.RESULT_OK) {
                loadMembers();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Both buttons share this listener and are told apart by view id.
        if (id == R.id.freeCallTv) {
            startConference();
        } else if (id == R.id.more_btn) {
            showMoreMenu(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_group_detail);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        groupId = intent.getLongExtra("extra_group_id", -1);
        String groupName = this.groupName = intent.getStringExtra("extra_group_name");

        if (groupId < 0) {
            finish();
            return;
        }

        setTitle2(groupName);

        // The DAO must exist before loadMembers queries it and before any delete or rename action
        // can run.
        groupRepository = new CustomGroupDao(activity);

        initViews();
        loadMembers();
    }
}
