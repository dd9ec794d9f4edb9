/*
 * Shared base for the app's activities: onCreate records this activity and the application object
 * and adds the activity to ActivityStack, and onDestroy undoes that registration. Each
 * setContentView call inflates the layout, then wires an optional title bar with a back button, a
 * system-settings button and a network receiver, and on Android N and later sets a decor-view
 * status bar color field to transparent through reflection. Permission results are forwarded to
 * EasyPermissions, which calls back into the logging grant and deny handlers. A paused flag and
 * paired StatService calls track the foreground state.
 */
package com.pridarix;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pridarix.receiver.NetworkChangeReceiver;
import com.tencent.wxop.stat.StatService;

import app.logging.LogUtils;
import app.logging.NetworkUtils;

import pub.devrel.easypermissions.EasyPermissions;

import java.lang.reflect.Field;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks {
    protected NCApplication app;
    protected Activity activity;

    protected String tag = this.getClass().getSimpleName();
    /**
     * Shared by showToastMessage, which creates it once and afterwards only swaps its text, so
     * rapid messages replace each other instead of queuing.
     */
    protected Toast toast;
    /**
     * True from onPause until the next onStart or onResume.
     */
    protected Boolean paused = false;
    /**
     * Created only when the layout has a title bar; stays null otherwise, which onDestroy checks
     * before unregistering.
     */
    private NetworkChangeReceiver networkReceiver;
    private View settingsButton;

    protected static void showStoragePermissionDialog(final Context context, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle("申请权限");
        dialog.setMessage("在 系统设置-应用-会享-权限 中开启存储空间权限，以正常使用会享功能");

        dialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Opens the system list of installed applications; the negative button runs the
                // caller's listener.
                final Intent i = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                context.startActivity(i);
            }
        });

        dialog.setNegativeButton("取消", cancelListener);
        dialog.show();
    }

    /**
     * Picks the theme-aware getDrawable overload from Lollipop on; it reads the activity field, so
     * it works only after onCreate.
     */
    protected Drawable getDrawableCompat(@DrawableRes int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return activity.getResources().getDrawable(id, activity.getTheme());
        } else {
            return activity.getResources().getDrawable(id);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        StringBuilder builder = new StringBuilder();
        builder.append("onPermissionsGranted requestCode:").append(requestCode).append("\n");
        for (String perm : perms) {
            builder.append(perm).append("\n");
        }
        LogUtils.logInfo(tag, builder.toString());
    }

    /**
     * Returns true when connected; otherwise shows the neterror string through the shared toast
     * and returns false.
     */
    public boolean checkNetwork() {
        if (NetworkUtils.isNetworkConnected(activity))
            return true;
        showToastMessage(getString(R.string.neterror));
        return false;
    }

    /**
     * Unlike showToastMessage, this builds a fresh toast on each call and centers it on screen.
     */
    protected void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Takes a string resource id; like setTitle2 it does nothing when the layout has no title bar.
     */
    public void setTitle3(int rid) {
        View titlebar = findViewById(R.id.title_bar_three);
        if (null != titlebar) {
            TextView tv = (TextView) titlebar.findViewById(R.id.title);
            tv.setText(rid);
        }
    }

    public void setTitle2(String text) {
        View titlebar = findViewById(R.id.title_bar_three);
        if (null != titlebar) {
            TextView tv = (TextView) titlebar.findViewById(R.id.title);
            tv.setText(text);
        }
    }

    /**
     * Runs after each setContentView, so it sees the just-inflated layout; it returns early when
     * that layout has no title bar.
     */
    private void initTitleBar() {
        View titlebar = findViewById(R.id.title_bar_three);

        if (titlebar == null) return;

        titlebar.findViewById(R.id.bt_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // settings_button and bt_back are used without null checks, so any layout with
        // title_bar_three must contain both.
        settingsButton = titlebar.findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                BaseActivity.this.startActivity(intent);
            }
        });

        // 订阅网络状态广播，网络可用时隐藏设置按钮
        networkReceiver = NetworkChangeReceiver.register(activity);
        networkReceiver.setOnNetworkChangeListener(new NetworkChangeReceiver.OnNetworkChangeListener() {
            @Override
            public void onNetworkChanged(boolean available, String type) {
                if (settingsButton == null) return;

                // The subclass hook runs first, then the settings button is hidden while a network
                // is available and shown while none is.
                onNetworkStateChanged(available, type);
                settingsButton.setVisibility(available ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Empty hook for subclasses, called on each network change reported to the title bar receiver.
     */
    protected void onNetworkStateChanged(boolean available, String type) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        StringBuilder builder = new StringBuilder();
        builder.append("onPermissionsDenied requestCode:").append(requestCode).append("\n");
        for (String perm : perms) {
            builder.append(perm).append("\n");
        }
        LogUtils.logInfo(tag, builder.toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow();

        // Set first because getDrawableCompat, checkNetwork, showToastMessage and initTitleBar all
        // read this field.
        activity = this;
        app = (NCApplication) getApplication();
        // Keyed by the runtime subclass, so a later instance of the same activity class replaces
        // this entry.
        ActivityStack.register(this, this.getClass());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkReceiver != null)
            NetworkChangeReceiver.unregister(activity, networkReceiver);
        ActivityStack.unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        StatService.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // This forwarding is what makes EasyPermissions call onPermissionsGranted and
        // onPermissionsDenied above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        paused = false;
        StatService.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        paused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void showToastMessage(CharSequence message) {
        if (toast == null) {
            toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    protected void showToast(int sid) {
        showToastMessage(activity.getString(sid));
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initTitleBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                final Context decroViewContext = getWindow().getDecorView().getContext();
                Class<?> decroViewContextClass = getWindow().getDecorView().getClass();
                // Looks the field up only on the decor view's own class; any failure, such as the
                // field not existing, is swallowed so the layout still shows.
                Field mSemiTransparentStatusBarColorField = decroViewContextClass.getDeclaredField("mSemiTransparentStatusBarColor");
                mSemiTransparentStatusBarColorField.setAccessible(true);
                mSemiTransparentStatusBarColorField.setInt(getWindow().getDecorView(), Color.TRANSPARENT);
            } catch (Exception e) {
            }
        }
    }
}
