/*
 * Shared base for fragments: permission results are forwarded to EasyPermissions, whose grant and
 * deny callbacks only log the request code and permissions, and a single onContextReady hook fires
 * when the fragment attaches. Toast and network helpers return quietly when the fragment has no
 * host activity. The remaining lifecycle overrides only call through to Fragment.
 */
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.logging.LogUtils;
import app.logging.NetworkUtils;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.List;

public abstract class BaseFragment extends Fragment
        implements EasyPermissions.PermissionCallbacks {

    protected View rootView;
    /**
     * Runtime subclass name, used as the log tag for every message here.
     */
    protected String tag = this.getClass().getSimpleName();

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        // Builds one log entry: the request code line, then each permission on its own line.
        StringBuilder builder = new StringBuilder();
        builder.append("onPermissionsGranted requestCode:").append(requestCode).append("\n");
        for (String perm : perms) {
            builder.append(perm).append("\n");
        }
        LogUtils.logInfo(tag, builder.toString());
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding here triggers onPermissionsGranted or onPermissionsDenied above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


        // If Build.VERSION.SDK_INT < M, initialization happens here
        // and onAttach(Context) skips it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onContextReady(activity);
        }
    }

    /**
     * The version checks in the two onAttach overloads exclude each other, so at most one of them
     * calls onContextReady for a given attach.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onContextReady(context);
        }
    }

    /**
     * Empty by default; subclasses override it to initialise with the host context.
     */
    protected void onContextReady(Context context) {

    }

    /**
     * Returns without toasting or logging when getActivity is null, which is the case while
     * detached.
     */
    protected void showToast(String text) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
        toast.show();
        LogUtils.logInfo(tag, "showToast:" + text);
    }

    /**
     * Same dialog as the one in BaseActivity: the positive button opens the system application
     * list, the negative one runs the caller's listener.
     */
    protected static void showStoragePermissionDialog(final Context context, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        dialog.setTitle("申请权限");
        dialog.setMessage("在设置-应用-会享-权限中开启存储空间权限，以正常使用会享功能");

        dialog.setPositiveButton("去设置", new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                final Intent i = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                context.startActivity(i);
            }
        });

        dialog.setNegativeButton("取消", cancelListener);
        dialog.show();
    }

    /**
     * Returns false both when detached and when offline; unlike the BaseActivity version it shows
     * no message.
     */
    protected boolean checkNetwork() {
        FragmentActivity activity = getActivity();
        if (activity == null) return false;
        if (NetworkUtils.isNetworkConnected(activity))
            return true;
        return false;
    }

    /**
     * This and the lifecycle overrides below add no behaviour beyond calling super.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Passes results through unchanged; subclasses that start activities for a result handle them
     * in their own override.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns Fragment's default, so a subclass that shows a layout has to override this.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
