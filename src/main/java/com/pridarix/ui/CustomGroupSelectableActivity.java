/*
 * Lets the user tick members of one custom group and return them to the caller, bounded by a
 * capacity. onCreate reads the group id, name, capacity and a phone array from the intent. It
 * builds an adapter seeded with that array, loads the group's stored members into it and syncs the
 * header checkbox. Every selection change calls updateConfirmButton, which enables confirming only
 * when between one and capacity members are ticked. Confirming returns the checked members under
 * "extra_return_data" with RESULT_OK.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter2.ContactCheckAdapter;
import com.pridarix.dao.CustomGroupDao;
import com.pridarix.model.contact.ContactCustomMember;
import com.pridarix.model.contact.ContactSelectable;

import java.util.ArrayList;

/**
 * 只用于选择分组成员
 */
public class CustomGroupSelectableActivity extends BaseActivity {

    /**
     * Read from "extra_group_id"; a negative value, including the -1 default, closes the screen.
     */
    private long groupId;

    private String groupName;

    private CustomGroupDao groupRepository;

    private ContactCheckAdapter memberAdapter;

    private ListView listView;

    private CheckBox selectAllCheckBox;

    private Button confirmButton;

    // 进来的时候的数据集
    private String[] phoneData = null;

    //能选中的最大限度
    private int capacity;

    private void initViews() {
        findViewById(R.id.title_back_btn);

        selectAllCheckBox = findViewById(R.id.select_all_cb);
        // Select-all and clear-all also refresh the confirm button, since both change the checked
        // count.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectAllCheckBox.isChecked()) {
                    memberAdapter.selectAll();
                } else {
                    memberAdapter.deselectAll();
                }

                memberAdapter.notifyDataSetChanged();

                updateConfirmButton();
            }
        });

        // phoneData is read in onCreate before initViews runs, so the adapter receives the
        // caller's phone list rather than null.
        memberAdapter = new ContactCheckAdapter(activity, phoneData);
        memberAdapter.setSelectionMode(true);

        listView = findViewById(R.id.lv_list);
        listView.setAdapter(memberAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactSelectable obj = (ContactCustomMember) memberAdapter.getItem(position);
                // A tap flips the row's selection; the header box is then ticked only if every row
                // is checked.
                memberAdapter.setChecked(position, !obj.isSelected());
                memberAdapter.notifyDataSetChanged();

                // 如果是全选，则全选复选框就勾上
                selectAllCheckBox.setChecked(memberAdapter.isAllChecked());

                //更新确认按钮的样式
                updateConfirmButton();
            }
        });

        confirmButton = findViewById(R.id.freeCallTv);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ArrayList<ContactCustomMember> memberList = memberAdapter.getCheckedMembers();

                // An empty selection gets a toast and nothing is returned.
                if (memberList.size() == 0) {
                    showToastMessage("还没选择成员!");
                    return;
                }

                Intent intent = new Intent();
                // The checked members go back as one extra under "extra_return_data", which
                // CustomGroupListsActvity forwards to its own caller.
                intent.putExtra("extra_return_data", memberList);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    public static void start(Activity target, long groupId, String groupName,
                             int limitCapacity, String[] phoneData, int requestCode) {
        Intent intent = new Intent(target, CustomGroupSelectableActivity.class);
        intent.putExtra("extra_group_id", groupId);
        intent.putExtra("extra_group_name", groupName);
        intent.putExtra("extra_phone_data", phoneData);
        intent.putExtra("extra_limit_capacity", limitCapacity);

        target.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_group_selectable);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        groupId = intent.getLongExtra("extra_group_id", -1);
        groupName = intent.getStringExtra("extra_group_name");
        if (groupId < 0) {
            finish();
            return;
        }

        capacity = intent.getIntExtra("extra_limit_capacity", 0);
        // 参会人员列表, 这个是按电话来的
        phoneData = intent.getStringArrayExtra("extra_phone_data");
        if (phoneData == null) {
            phoneData = new String[0];
        }

        setTitle2(groupName);
        groupRepository = new CustomGroupDao(activity);

        initViews();
        loadMembers();

        // Called after loadMembers so the label and enabled state reflect the ticks present after
        // loading.
        updateConfirmButton();
    }

    /**
     * Counts the checked members and enables the button only for a count from 1 to capacity. For
     * example, with capacity 5 and 3 checked the label reads 确认(3/5) and the button is enabled;
     * with 6 checked it is disabled, and with capacity 0 it is never enabled.
     */
    private void updateConfirmButton() {
        ArrayList<ContactCustomMember> members = memberAdapter.getCheckedMembers();

        confirmButton.setEnabled(members.size() > 0 && members.size() <= capacity);
        confirmButton.setText(String.format("确认(%d/%d)", members.size(), capacity));
    }

    /**
     * Unlike the group detail screen, this method ticks nothing itself; the header box simply
     * mirrors whether the adapter reports every row checked after loading.
     */
    private void loadMembers() {
        ArrayList<ContactCustomMember> list = groupRepository.getMembers(groupId);

        memberAdapter.replaceItems(list);

        selectAllCheckBox.setChecked(memberAdapter.isAllChecked());

        memberAdapter.notifyDataSetChanged();
    }
}
