/*
 * Gathers diagnostic logs on a background thread and sends them through the session manager's
 * upload calls. doInBackground starts uploads for each entry of an aec directory and for the
 * newest video log. It then copies the first of today's app logs into a new file named after the
 * user id and the current minute. onPostExecute uploads that copy and deletes it whatever the
 * outcome. A loading dialog is shown before and dismissed after only when progress display is on,
 * and a successful upload also shows a confirmation dialog.
 */
package com.pridarix.model;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.net.callback.ProgressCallback;
import app.logging.FileUtils;

import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.SessionManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class LogUploadTask extends AsyncTask<Void, Void, File> {
    private Context context;
    /**
     * Created even when progress is hidden, so that both UI-thread callbacks can refer to it.
     */
    private LoadingDialog dialog;
    /**
     * When false, no dialog appears at any stage.
     */
    private boolean showProgress;

    /**
     * Defaults to showing progress.
     */
    public LogUploadTask(Context c) {
        this(c, true);
    }

    public LogUploadTask(Context c, boolean prog) {
        context = c;
        dialog = new LoadingDialog(context);
        showProgress = prog;
    }

    // Uploads a file, or every file below a directory, deleting each one once the upload finishes
    private void uploadFile(final File file, String name) {
        // Directories recurse, with each child's name appended after an underscore: name aec_x and
        // child a.txt give aec_x_a.txt. An empty directory, or one whose listing returns null, is
        // skipped.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            for (File f : files) {
                uploadFile(f, name + "_" + f.getName());
            }
        } else {
            SessionManager.getInstance().uploadLog(file, name, new ProgressCallback() {
                @Override
                public void onSuccess(String response) {
                    file.delete();
                }

                @Override
                public void onFailure(int rescode, int errcode, String errmesg) {
                    file.delete();
                }
            });
        }
    }

    /**
     * Copies the newest file in the vlogs cache directory to a file named sip_ plus the given name
     * in that same directory, then uploads the copy and deletes it on success or failure.
     */
    private void uploadVideoLogs(String uname) {
        File dir = new File(context.getExternalCacheDir(), "vlogs");
        if (!dir.exists()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        String logname = "sip_" + uname;
        final File dest = new File(dir, logname);
        ArrayList<File> arrayList = new ArrayList<File>(files.length);
        Collections.addAll(arrayList, files);
        // Ascending modification time puts the newest file last, which is the one picked below.
        Collections.sort(arrayList, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                if (f1.lastModified() > f2.lastModified()) {
                    return 1;
                } else if (f1.lastModified() == f2.lastModified()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        // Only the most recently modified log is uploaded
        if (arrayList.size() > 0) {
            FileUtils.copyFile(arrayList.get(arrayList.size() - 1).toString(), dest.toString());
            // If the copy did not appear, nothing is uploaded and no error is reported.
            if (dest.exists()) {
                SessionManager.getInstance().uploadLog(dest, new ProgressCallback() {
                    @Override
                    public void onSuccess(String response) {
                        dest.delete();
                    }

                    @Override
                    public void onFailure(int rescode, int errcode, String errmesg) {
                        dest.delete();
                    }
                });
            }
        }
    }

    /**
     * Looks for an aec subdirectory of a fixed folder on external storage, and does nothing if
     * either level is missing or empty. Each entry is uploaded under an aec_ prefix, with
     * directories handled recursively.
     */
    private void uploadAecLogs() {
        File dir = new File(Environment.getExternalStorageDirectory(), "huixiang");
        if (!dir.exists()) {
            return;
        }

        dir = new File(dir, "aec");
        if (!dir.exists()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return;
        for (File f : files) {
            String name = "aec_" + f.getName();
            uploadFile(f, name);
        }
    }

    @Override
    protected File doInBackground(Void... params) {
        File dest = null;

        // aec uploads start even when the logs directory is missing, while the video log upload
        // below runs only if that directory exists.
        uploadAecLogs();
        File dir = new File(context.getExternalCacheDir(), "logs");
        if (!dir.exists()) {
            return null;
        }

        File[] files = dir.listFiles();
        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern("yyyyMMddHHmm");
        // The name joins the user id and a yyyyMMddHHmm stamp of the current time, so runs in
        // different minutes give different files.
        String dstname = "android_" + SessionManager.getInstance().getUser().getUserId() +
                "_" + format.format(new Date()) + ".log";
        dest = new File(dir, dstname);

        // The video log copy reuses this name after a sip_ prefix.
        uploadVideoLogs(dstname);

        // Copy the first log written today into the upload file
        format.applyPattern("yyyyMMdd");
        String now = format.format(new Date());
        for (File file : files) {
            File df = dest;
            // A file counts as today's when its modification day, formatted as yyyyMMdd, equals
            // the current day's string.
            String str = format.format(new Date(file.lastModified()));

            if (TextUtils.equals(now, str)) {
                // The copy is placed in the same directory as the sources. The loop stops at the
                // first match in listing order, which listFiles does not guarantee.
                FileUtils.copyFile(file.toString(), df.toString());
                return dest.exists() ? dest : null;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(final File file) {
        if (file == null) {
            if (showProgress) dialog.dismiss();
            return;
        }

        SessionManager.getInstance().uploadLog(file, new ProgressCallback() {
            @Override
            public void onSuccess(String response) {
                // The copy is deleted on both outcomes, so each run makes a fresh one.
                file.delete();
                if (showProgress) {
                    dialog.dismiss();
                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    adb.setMessage("日志提交完成");
                    adb.setPositiveButton("知道了", null);
                    adb.show();
                }
            }

            @Override
            public void onFailure(int rescode, int errcode, String errmesg) {
                file.delete();
                if (showProgress) dialog.dismiss();
            }
        });

    }

    @Override
    protected void onPreExecute() {
        if (showProgress) dialog.show();
    }
}
