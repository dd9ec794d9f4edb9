/*
 * Checks the server for a newer app version, asks the user whether to update, downloads the APK
 * behind a progress dialog and hands it to the system installer. checkUpdate reads the channel,
 * requestVersionInfo turns the reply into an UpdateInfo or null, and the version codes are
 * compared before any dialog appears. downloadUpdate is a separate entry point taking a file name
 * and URL. On Android O and later the install first checks the install-unknown-apps permission and
 * may open its settings screen.
 */
package com.pridarix.util.update;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.pridarix.ui.widget.dialog.ProgressDialog2;

import app.logging.LogUtils;
import app.logging.SystemUtils;
import app.net.callback.SessionAwareCallback;
import app.notify.ChannelUtil;
import app.notify.CrashLogger;

import com.obvora.model.conference.SessionManager;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class UpdateUtils {

    /**
     * callback.onResult gets (true, info) only when the user accepts a newer version, (false,
     * null) for a missing channel, a failed request or a declined dialog, and (false, info) when
     * already current. If the activity is gone when the reply arrives, no result is reported at
     * all.
     */
    public static void checkUpdate(Activity activity, UpdateCallback callback) {
        String channel = ChannelUtil.getUmengChannel(activity);
        if (TextUtils.isEmpty(channel)) {
            LogUtils.logWarning("UpdateUtils", "warn:channel is null!");
            if(callback != null) callback.onResult(false, null);
            return;
        }
        // The weak reference lets the activity be collected while the request is in flight instead
        // of being held by the anonymous callback.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        requestVersionInfo(channel, new VersionInfoCallback() {
            @Override
            public void onVersionInfo(final UpdateInfo info) {
                final Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                if (info == null) {
                    if(callback != null) callback.onResult(false, null);
                    return;
                }
                //比较版本信息
                int code = SystemUtils.getVersionCode(activity);
                // Only a strictly greater server code counts as new; server 12 against installed
                // 12 takes the else branch.
                if (info.getVersionCode() > code) {   //有新版本
                    // setCancelable(false) blocks back and outside taps, so the user has to pick
                    // one of the two buttons.
                    new AlertDialog.Builder(activity).setCancelable(false).setTitle(info.getName()).setMessage(info.getInfo()).
                            setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if(callback != null) callback.onResult(true, info);
                                }
                            }).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(callback != null) callback.onResult(false, null);
                        }
                    }).show();
                }else{
                    LogUtils.logDebug("UpdateUtils","当前已是最新");
                    if(callback != null) callback.onResult(false, info);
                }
            }
        });
    }

    /**
     * Every failure path, whether a JSON parse error, an API error or an expired session, reports
     * null, which checkUpdate treats as no update.
     */
    private static void requestVersionInfo(String umengChannel, final VersionInfoCallback callback) {
        SessionManager.getInstance().checkUpdate(umengChannel, new SessionAwareCallback() {
            @Override
            public void onSuccess(String msg) {
                try {
                    JSONObject ret = new JSONObject(msg);
                    UpdateInfo info = new UpdateInfo(ret);
                    if(callback != null) callback.onVersionInfo(info);
                } catch (Exception e) {
                    CrashLogger.logException(e);
                    if(callback != null) callback.onVersionInfo(null);
                }
            }

            @Override
            public void onApiError(int requestCode, int error, String errMsg) {
                if(callback != null) callback.onVersionInfo(null);
            }

            @Override
            public void onSessionExpired(int requestCode, int sessionStatus, String errMsg) {
                if(callback != null) callback.onVersionInfo(null);
            }
        });
    }

    /**
     * The dialog is shown before the task starts so progress has somewhere to go; its cancel
     * button first stops the download and, after a success on Android O and later, is rebound to
     * start the install.
     */
    public static void downloadUpdate(final Context context, String fileName, String apkUrl) {
        final ApkDownloadTask task = new ApkDownloadTask(fileName, apkUrl);
        ProgressDialog2 dialog = new ProgressDialog2(context);
        dialog.show();
        dialog.setCancelCallback(() -> task.setCancelled(true));

        task.setListener(new ApkDownloadTask.DownloadListener() {
            @Override
            public void onProgress(long current, long totil) {
                // Both values are cast to int; totil is -1 when the server gave no content length.
                dialog.setProgressValue((int) current);
                dialog.setMaxProgress((int) totil);
            }

            @Override
            public void onSuccess(String message) {
                dialog.setCancelButtonText("安装");
                dialog.setMessageText("下载完成");
                // Before Android O there is no per-app install-unknown-apps permission to check,
                // so the dialog closes and the installer starts at once.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    dialog.dismiss();
                    UpdateUtils.installApk(context, new File(message));
                } else {
                    // On O and later the dialog stays open with its button relabelled, so after
                    // granting the permission in settings the user can tap it to start the
                    // install.
                    UpdateUtils.installWithPermission(context, new File(message));
                    dialog.setCancelCallback(new ProgressDialog2.OnProgressCancelListener() {
                        @Override
                        public void onCancel() {
                            UpdateUtils.installApk(context, new File(message));
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
                Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
            }
        });
        task.execute();
    }

    /**
     * 安装文件
     * <p>
     * 不进行判断是否有“安装未知应用”权限
     */
    @TargetApi(value = Build.VERSION_CODES.N)
    private static void installApk(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        // From Android N a file URI cannot be handed to another app, so the file is shared as a
        // FileProvider content URI with a read grant; the authority string has to match a provider
        // declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(context, "com.pridarix.huixiang.fileprovider", apkFile);
            // NEW_TASK lets startActivity work from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    private static void installWithPermission(final Context context, final File apkFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // canRequestPackageInstalls stays false until the user allows this app to install
            // unknown apps; in that case the settings screen opens and the install is left to the
            // dialog button.
            boolean installBlock = context.getPackageManager().canRequestPackageInstalls();
            if (!installBlock) {
                Toast.makeText(context, "下载完成，安装需要权限；如果遇到问题，请访问应用市场下载新版本 ", Toast.LENGTH_SHORT).show();
                openUnknownSourcesSettings(context);
                return;
            }
        }
        UpdateUtils.installApk(context, apkFile);
    }

    private static void openUnknownSourcesSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public interface VersionInfoCallback {
        void onVersionInfo(UpdateInfo info);
    }

    public interface UpdateCallback {
        void onResult(boolean shouldUpdate, UpdateInfo info);
    }
}
