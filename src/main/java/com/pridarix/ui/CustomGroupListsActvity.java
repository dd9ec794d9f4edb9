/*
 * Lists the logged-in user's custom groups and relays a member pick. Tapping a group opens
 * CustomGroupSelectableActivity with request code 256, passing along the capacity and phone list
 * this screen received. When that screen returns RESULT_OK, its member list is handed back to this
 * screen's caller under "extra_result_data" and this screen closes.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter2.ContactNameAdapter;
import com.pridarix.dao.CustomGroupDao;
import com.pridarix.model.contact.IdName;
import com.obvora.model.conference.SessionManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 显示自定义分组列表，选择某一个分组，最终返回当前分组的数据
 */
public class CustomGroupListsActvity extends BaseActivity {

    private CustomGroupDao groupRepository;

    private ListView listView;

    private ContactNameAdapter adapter;

    // 进来的时候的数据集
    private String[] phoneData = null;

    //能选中的最大限度
    private int limitCapacity;

    /**
     * 加载分组
     */
    private void loadGroups() {
        // Groups are queried by the logged-in user's id.
        String phone = SessionManager.getInstance().getUser().getUserId();

        ArrayList<IdName> list = groupRepository.getGroups(phone);

        adapter.replaceItems(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as backing out of the member picker, leaves this
        // list open.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // 分组列表
        if (256 == requestCode) {
            // The picker stores its selection under "extra_return_data"; it is forwarded unchanged
            // under a different key.
            Serializable result = data.getSerializableExtra("extra_return_data");

            Intent intent = new Intent();
            intent.putExtra("extra_result_data", result);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_group);

        // 设置标题
        setTitle3(R.string.common_group);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // Without this extra the capacity is 0, which the member picker uses as the upper bound
        // for enabling its confirm button.
        limitCapacity = intent.getIntExtra("extra_limit_capacity", 0);
        // 参会人员列表, 这个是按电话来的
        phoneData = intent.getStringArrayExtra("extra_phone_data");
        if (phoneData == null) {
            // An absent phone list becomes an empty array so it can always be forwarded to the
            // picker.
            phoneData = new String[0];
        }

        groupRepository = new CustomGroupDao(activity);

        listView = findViewById(R.id.lv_group_list);

        View emptyView = findViewById(R.id.tv_empty);
        // The empty view is shown whenever the adapter holds no groups.
        listView.setEmptyView(emptyView);

        adapter = new ContactNameAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                IdName info = (IdName) adapter.getItem(position);

                CustomGroupSelectableActivity.start(activity, info.getId(), info.getName(),
                        limitCapacity, phoneData, 256);
            }
        });

        loadGroups();
    }
}
