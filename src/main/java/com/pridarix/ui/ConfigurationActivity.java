/*
 * Settings screen whose rows open other screens, start a log upload, clear the Glide cache or log
 * out. onCreate wires every row to the single onClick switch and shows the current cache size. The
 * cache row asks for confirmation, clears the cache, and shows the new size through the Runnable
 * passed to GlideCache.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.glide.GlideCache;
import com.pridarix.model.LogUploadTask;
import com.pridarix.ui.widget.SettingTextViewItem;

public class ConfigurationActivity extends BaseActivity implements View.OnClickListener {

    private SettingTextViewItem cacheItem;

    /**
     * Creates and executes a LogUploadTask bound to this activity; the log upload button triggers
     * it, and the image cache is cleared in showClearCacheDialog instead.
     */
    private void runClearCacheTask() {
        LogUploadTask uploadTask = new LogUploadTask(activity);
        uploadTask.execute();
    }

    private void showClearCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("提示");
        builder.setMessage("确定要清空缓存吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The size is read again only inside this Runnable, so the label updates when
                // GlideCache calls back, not at the moment the button is tapped.
                GlideCache.getInstance().clearCache(activity, new Runnable() {
                    @Override
                    public void run() {
                        refreshCacheSize();
                    }
                });
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("退出登录？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Logs out first, then finishes this screen so it is not left on the back stack.
                MainTabActivity.logout(activity);
                finish();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ConfigurationActivity.class);
        context.startActivity(intent);
    }

    private void openSelfStartPermission(Context context) {
        PermissionSelfStartActivity.start(context);
    }

    private void refreshCacheSize() {
        // GlideCache returns the size already formatted as text, which is shown as the cache row's
        // mark text.
        String size = GlideCache.getInstance().getCacheSize(activity);
        cacheItem.setMarkText(size);
    }

    @Override
    public void onClick(View v) {
        // Each case must match a view registered in onCreate; any other id falls through and does
        // nothing.
        switch (v.getId()) {
            case R.id.logout_button:
                showLogoutDialog();
                break;
            case R.id.security_layout:
                SecurityAccountActivity.start(activity);
                break;
            case R.id.log_upload_button:
                runClearCacheTask();
                break;
            case R.id.self_start_permission_layout:
                openSelfStartPermission(activity);
                break;
            case R.id.about_us_layout:
                AboutUsActivity.start(activity);
                break;
            case R.id.cache_layout:
                showClearCacheDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_configuration);

        setTitle3(R.string.config_title);

        cacheItem = (SettingTextViewItem)findViewById(R.id.cache_layout);
        cacheItem.setOnClickListener(this);
        findViewById(R.id.logout_button).setOnClickListener(this);
        findViewById(R.id.security_layout).setOnClickListener(this);
        findViewById(R.id.log_upload_button).setOnClickListener(this);
        findViewById(R.id.self_start_permission_layout).setOnClickListener(this);
        findViewById(R.id.about_us_layout).setOnClickListener(this);

        // Shows the size once on entry; afterwards it changes only after a confirmed clear.
        refreshCacheSize();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
