/*
 * Asks for camera, microphone and screen-capture access and sends each outcome to hooks that
 * subclasses can override. Camera and microphone go through EasyPermissions with codes 48 and 32.
 * Screen capture opens the MediaProjectionManager system dialog with code 64, and its answer
 * arrives in onActivityResult. Each outgoing request is recorded in pendingRequests, so a second
 * request with the same code within ten seconds is dropped. The grant, deny or activity-result
 * callback removes that record again. An approved capture Intent is kept and handed back to
 * onScreenCaptureGranted on later requests, so the dialog is not shown again.
 */
package com.pridarix.ui.conference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.pridarix.BaseActivity;

import app.logging.LogUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class AbstractPermissionActivity extends BaseActivity {
    // 申请中的请求
    private HashSet<PendingRequest> pendingRequests = new LinkedHashSet<>();

    // 屏幕共享的响应请求
    private Intent captureIntent;

    /**
     * Returns true when the code was not already pending and is now recorded. Expired entries are
     * swept first. A code asked at 0 s and again at 5 s is refused the second time; asked again at
     * 11 s, the stale entry is gone and the call succeeds.
     */
    private boolean addPendingRequest(int requestCode) {
        removeExpiredRequests();

        PendingRequest r = new PendingRequest(requestCode);

        return !pendingRequests.contains(r) && pendingRequests.add(r);

    }

    private void removeExpiredRequests() {

        Iterator<PendingRequest> iter = pendingRequests.iterator();

        while (iter.hasNext()) {

            PendingRequest r = iter.next();

            // Entries older than ten seconds are dropped, so a request whose callback never comes
            // does not block that code for good.
            if (r.isExpired()) {

                iter.remove();

            }

        }

    }

    @Override

    public void onPermissionsGranted(int requestCode, List<String> perms) {

        super.onPermissionsGranted(requestCode, perms);

        // A fresh PendingRequest matches the stored one because equality is by code alone. This
        // clears the pending mark so the permission can be asked for again.
        pendingRequests.remove(new PendingRequest(requestCode));

        // Dispatches by request code: 32 is the microphone, 48 the camera and 80 the overlay hook.
        // Code 64 is only answered in onActivityResult.
        if (requestCode == 32) {

            onMicPermitted();

        } else if (requestCode == 48) {

            onCameraPermitted();

        } else if (requestCode == 64) {

            // 录屏授权结果在 onActivityResult 中处理

        } else if (requestCode == 80) {

            onOverlayPermitted();

        }

    }



    protected void onCameraPermitted() {

    }



    protected void onOverlayPermitted() {

    }



    /**
     * 录音权限
     */

    protected void onMicPermitted() {
    }

    protected void showCameraDisabledToast() {
        Toast.makeText(this, "您已经禁用『会享』使用摄像头", Toast.LENGTH_LONG).show();
    }

    protected void showScreenShareStoppedToast() {
        Toast.makeText(this, "您已经禁用前台使用功能，会享进入后台后，将停止运行", Toast.LENGTH_LONG).show();
    }

    protected void showMicDisabledToast() {
        Toast.makeText(this, "您已经禁用『会享』使用麦克风", Toast.LENGTH_LONG).show();
    }

    protected void showScreenRecordDisabledToast() {
        Toast.makeText(this, "您已经禁用『会享』使用录屏权限", Toast.LENGTH_LONG).show();
    }

    /**
     * 请求摄像头权限
     *
     */

    protected final void requestCameraPermission() {
        // Before Android 6.0 permissions are granted at install time, so the hook runs at once
        // without a runtime prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onCameraPermitted();
            return;
        }

        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(this,

                //具体申请的权限 ,可多个

                android.Manifest.permission.CAMERA)) {

            onCameraPermitted();

        } else {

            // A false result means a camera request is already in flight, so no second system
            // prompt is shown.
            if (!addPendingRequest(48)) {
                LogUtils.logInfo(tag, "requestCameraPermission: pending");
                return;
            }

            //申请权限
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this,  //上下文
                    "会享使用过程中，需要使用摄像头，请允许授权",  //申请原因
                    48,   // 请求码
                    //具体申请的权限
                    android.Manifest.permission.CAMERA);

        }

    }

    /**
     * 请求录音权限
     */

    protected final void requestMicPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onMicPermitted();
            return;
        }

        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(this, android.Manifest.permission.RECORD_AUDIO)) {

            onMicPermitted();

        } else {

            if (!addPendingRequest(32)) {
                LogUtils.logInfo(tag, "requestMicPermission: pending");
                return;
            }

            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this,  //上下文
                    "会享使用过程中，需要使用麦克风，否则无法采集您的声音，请允许授权",  //申请原因
                    32,   // 请求码
                    //具体申请的权限
                    android.Manifest.permission.RECORD_AUDIO);

        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected final void requestScreenCapturePermission() {
        // MediaProjection exists only from Android 5.0, so older systems get a toast and no hook
        // call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(activity, "系统版本过低，Android 5.0+ 支持屏幕共享", Toast.LENGTH_SHORT).show();
            return;
        }

        // A capture Intent kept from an earlier OK result is passed straight to the hook with
        // RESULT_OK.
        if (null != captureIntent) {
            onScreenCaptureGranted(Activity.RESULT_OK, captureIntent);
            return;
        }

        if (!addPendingRequest(64)) {
            LogUtils.logInfo(tag, "requestScreenCapturePermission: pending");
            return;
        }

        //屏幕共享权限
        MediaProjectionManager mediaProjectionManager =

                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // If the service is unavailable nothing is launched, and the pending entry for 64 stays
        // until it expires.
        if (null != mediaProjectionManager) {

            Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();

            startActivityForResult(captureIntent, 64);

        }

    }

    protected void onScreenCaptureGranted(int resultCode, Intent data) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        // Clears the pending entry so the user can be asked again.
        pendingRequests.remove(new PendingRequest(requestCode));

        if (requestCode == 32) {

            showMicDisabledToast();

        } else if (requestCode == 48) {

            showCameraDisabledToast();

        } else if (requestCode == 64) {

            // 录屏授权结果在 onActivityResult 中处理

        } else if (requestCode == 80) {
            showScreenShareStoppedToast();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(tag, "onActivityResult:resultCode=" + resultCode + ",data=" + data);
        super.onActivityResult(requestCode, resultCode, data);
        if (64 == requestCode) {
            if (Activity.RESULT_OK != resultCode) {
                showScreenRecordDisabledToast();
            } else {
                // The copy is kept so that later calls to requestScreenCapturePermission can
                // replay it.
                captureIntent = new Intent(data);
                onScreenCaptureGranted(resultCode, data);
            }
        }
        // Runs for every result, including a refused capture dialog, so capture can be requested
        // again immediately.
        pendingRequests.remove(new PendingRequest(requestCode));
    }

    class PendingRequest {
        int requestCode;
        long createdAt;

        public PendingRequest(int code) {
            this.requestCode = code;
            createdAt = System.currentTimeMillis();
        }

        /**
         * Ten seconds in milliseconds. An entry created at 1,000 ms is expired once the clock
         * passes 11,000 ms.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() - createdAt > 10 * 1000L;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || AbstractPermissionActivity.PendingRequest.class != o.getClass()) return false;
            AbstractPermissionActivity.PendingRequest that = (AbstractPermissionActivity.PendingRequest) o;

            // createdAt is ignored, so lookups with a newly built instance find the stored one.
            return requestCode == that.requestCode;
        }

        @Override
        public int hashCode() {
            return requestCode;
        }
    }

}
