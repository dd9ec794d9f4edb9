/*
 * Account security screen: lists the current SessionManager user's phone, email and a
 * change-password entry. The list is rebuilt in every onStart, so values changed on the binding
 * screens show up when the user returns. Tapping a row calls that item's apply, which opens the
 * binding screen or the password screen. A RESULT_OK for request code 512 logs the user out
 * through MainTabActivity.logout and finishes.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.UserAdapter;
import com.pridarix.model.BaseDataItem;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;

/**
 * 账号安全界面
 *
 */
public class SecurityAccountActivity extends BaseActivity {
    private ListView listView;
    private UserAdapter adapter;

    private void logoutAndExit() {
        MainTabActivity.logout(activity);
        finish();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SecurityAccountActivity.class);
        context.startActivity(intent);
    }

    private void loadItems() {
        // All three items capture this UserInfo. apply re-reads the phone and email from it at
        // click time, so the choice of screen can differ from the label shown.
        final UserInfo user = SessionManager.getInstance().getUser();
        ArrayList<BaseDataItem> items = new ArrayList<>();
        // 手机号
        String phone = user.getMobile();
        // TextUtils.isEmpty treats both null and "" as not bound.
        items.add(new BaseDataItem("手机号", TextUtils.isEmpty(phone) ? "未绑定" : phone) {
            @Override
            public void apply() {
                String phone = user.getMobile();
                // 未绑定
                if (TextUtils.isEmpty(phone)) {
                    BindingPhoneActivity.start(activity);
                } else {
                    // 已绑定
                    BindingPhoneActivity.startWithPhone(activity, phone);
                }
            }
        });

        // 邮箱地址
        final String email = user.getEmail();
        items.add(new BaseDataItem("邮箱地址", TextUtils.isEmpty(email) ? "未绑定" : email) {
            @Override
            public void apply() {
                String email = user.getEmail();
                // 未绑定
                if (TextUtils.isEmpty(email)) {
                    BindingEmailActivity.start(activity);
                } else {
                    // 已绑定
                    BindingEmailActivity.startWithEmail(activity, email);
                }
            }
        });

        // 修改密码
        items.add(new BaseDataItem("修改密码") {
            @Override
            public void apply() {
                // 512 must match the request code checked in onActivityResult.
                ModifyPasswordActivity.start(activity, user.getUserId(), 512);
            }
        });

        ((UserAdapter) adapter).replaceItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other results are ignored, so the user stays logged in.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // 密码修改成功后退出
        if (requestCode == 512) {
            logoutAndExit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_general);
        setTitle3(R.string.info_settings_account);

        listView = (ListView) findViewById(R.id.list_view);
        // The adapter starts without rows; loadItems fills it in onStart.
        adapter = new UserAdapter(activity, SessionManager.getInstance().getUser());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseDataItem item = (BaseDataItem) adapter.getItem(position);
                // Rows without an item are skipped.
                if (item != null) {
                    item.apply();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate and again each time the screen returns to the foreground,
        // which refreshes the list.
        loadItems();
    }
}
