package com.pridarix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.logging.LogUtils;
import app.logging.NetworkUtils;

import java.util.List;

/**
 * Base for fragments: logs permission results and gives subclasses onContextReady and guarded
 * toast and network helpers.
 */
public abstract class BaseFragment extends Fragment
        implements pub.devrel.easypermissions.b.a {

    protected View rootView;
    protected String tag = this.getClass().getSimpleName();

    @Override
    public void L(int requestCode, List<String> perms) {

        StringBuilder builder = new StringBuilder();
        builder.append("onPermissionsGranted requestCode:").append(requestCode).append("\n");
        for (String perm : perms) {
            builder.append(perm).append("\n");
        }
        LogUtils.logInfo(tag, builder.toString());
    }

    @Override
    public void g(int requestCode, List<String> perms) {

        StringBuilder builder = new StringBuilder();
        builder.append("onPermissionsDenied requestCode:").append(requestCode).append("\n");
        for (String perm : perms) {
            builder.append(perm).append("\n");
        }
        LogUtils.logInfo(tag, builder.toString());
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        pub.devrel.easypermissions.b.d(requestCode, permissions, grantResults, this);
    }

    @Override
    public void f0(Activity activity) {
        super.f0(activity);


        // If Build.VERSION.SDK_INT < M, onAttach(Context)
        // does not get called, so we have to initialize here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onContextReady(activity);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void g0(Context context) {
        super.g0(context);
        onContextReady(context);
    }

    /**
     * Hook for subclasses to initialize once a Context is available; empty by default.
     */
    protected void onContextReady(Context context) {

    }

    protected void showToast(String text) {
        FragmentActivity activity = k();
        // A detached fragment has no activity, so the toast is skipped silently.
        if (activity == null) return;
        Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
        toast.show();
        LogUtils.logInfo(tag, "showToast:" + text);
    }

    protected static void showStoragePermissionDialog(final Context context, DialogInterface.OnClickListener cancelListener) {
        // The settings button opens the system list of installed apps, not this app's own detail
        // page.
        androidx.appcompat.app.a.a_2 dialog = new androidx.appcompat.app.a.a_2(context);

        dialog.n("申请权限");
        dialog.h("在设置-应用-会享-权限中开启存储空间权限，以正常使用会享功能");

        dialog.l("去设置", new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                final Intent i = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                context.startActivity(i);
            }
        });

        dialog.i("取消", cancelListener);
        dialog.o();
    }

    /**
     * Unlike the activity version, this shows no message and also returns false when detached.
     */
    protected boolean checkNetwork() {
        FragmentActivity activity = k();
        if (activity == null) return false;
        if (NetworkUtils.isNetworkConnected(activity))
            return true;
        return false;
    }

    @Override
    public void D0() {
        super.D0();
    }

    @Override
    public void F0() {
        super.F0();
    }

    @Override
    public void G0() {
        super.G0();
    }

    @Override
    public void H0(View view, Bundle savedInstanceState) {
        super.H0(view, savedInstanceState);
    }

    @Override
    public void d0(Bundle savedInstanceState) {
        super.d0(savedInstanceState);
    }

    @Override
    public void e0(int requestCode, int resultCode, Intent data) {
        super.e0(requestCode, resultCode, data);
    }

    @Override
    public void j0(Bundle outState) {
        super.j0(outState);
    }

    @Override
    public View n0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.n0(inflater, container, savedInstanceState);
    }

    @Override
    public void o0() {
        super.o0();
    }

    @Override
    public void q0() {
        super.q0();
    }

    @Override
    public void r0() {
        super.r0();
    }

    @Override
    public void z0() {
        super.z0();
    }
}
