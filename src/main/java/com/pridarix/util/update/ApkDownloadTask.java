/*
 * Downloads an APK from a URL on a background thread into a download folder on external storage,
 * and reports byte progress and a result to an optional listener on the UI thread. onPreExecute
 * sets the running flag, doInBackground copies the stream while that flag stays true, and
 * setCancelled clears it so the copy loop stops. The result carries 0 with the saved file path, or
 * a negative code with a message, and onPostExecute turns that into onSuccess or onFailure.
 */
package com.pridarix.util.update;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ApkDownloadTask extends AsyncTask<String, Integer, ApkDownloadTask.DownloadResult> {
    private String fileName;
    private String url;
    private DownloadListener listener;
    /**
     * Set true in onPreExecute and cleared by setCancelled; both the copy loop and the final
     * success check read it.
     */
    private boolean running = false;

    /**
     * code is 0 on success with the file path as message, -1 when cancelled, -2 when external
     * storage is not mounted, and -3 for a rejected URL or any exception during the transfer.
     */
    public class DownloadResult {
        private String message;
        private int code;

        public DownloadResult(int code, String message) {
            this.message = message;
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Passing true stops the download before the next buffer is written and ends with code -1; a
     * call made before execution is overridden because onPreExecute sets running back to true.
     */
    public void setCancelled(boolean cancelled) {
        this.running = !cancelled;
    }


    public ApkDownloadTask(String fileName, String url) {
        this.fileName = fileName;
        this.url = url;
    }

    @Override
    protected DownloadResult doInBackground(String... strings) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return new DownloadResult(-2, "");
        }

        String folder = Environment.getExternalStorageDirectory().toString();
        // The folder is created on first use; if mkdirs fails, opening the output stream throws
        // and the task ends with code -3.
        File dir = new File(folder + "/huixiang/download");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, fileName);
        // An earlier file of the same name is deleted first, so an old or partial APK is not left
        // in place.
        if (file.exists()) {
            file.delete();
        }

        // Only URLs that start with http and end in .apk are fetched; an address with a query
        // string after .apk falls through to the -3 format error below.
        if (!TextUtils.isEmpty(url) && url.startsWith("http") && url.endsWith(".apk")) {
            try {
                URL apkUrl = new URL(url);
                URLConnection conn = apkUrl.openConnection();
                // getContentLength is -1 when the server sends no length, and that value is passed
                // to the listener unchanged as the total.
                int totalSize = conn.getContentLength();
                publishProgress(0, totalSize);

                InputStream is = conn.getInputStream();
                int fileSize = 0;
                byte[] buf = new byte[1024];
                OutputStream os = new FileOutputStream(file);
                int numRead;
                // The read runs before the running check, so after cancellation one more buffer
                // may be read but is not written.
                while ((numRead = is.read(buf)) != -1 && running) {
                    os.write(buf, 0, numRead);
                    // fileSize is the running byte count; after three full 1024-byte reads the
                    // progress is (3072, totalSize).
                    fileSize += numRead;
                    publishProgress(fileSize, totalSize);
                }
                os.close();
                is.close();

                // running still being true means the loop ended at end of stream rather than by
                // cancellation.
                if (running) {
                    return new DownloadResult(0, file.toString());
                } else {
                    return new DownloadResult(-1, "用户取消下载");
                }
            } catch(Exception e) {
                return new DownloadResult(-3, e.getMessage());
            }
        }

        return new DownloadResult(-3, "下载链接格式错误");
    }

    /**
     * Runs on the UI thread; any non-zero code, cancellation included, becomes onFailure without
     * the message, and only code 0 passes the file path to onSuccess.
     */
    @Override
    protected void onPostExecute(DownloadResult result) {
        super.onPostExecute(result);
        if(result.getCode() != 0) {
            if(listener != null){
                listener.onFailure();
            }
        } else {
            if(listener != null){
                listener.onSuccess(result.getMessage());
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Values arrive from publishProgress as (bytes so far, total length); the length check
        // skips calls with fewer than two values.
        if(listener != null && values.length >= 2){
            listener.onProgress(values[0], values[1]);
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        running = true;
    }

    public interface DownloadListener {
        void onProgress(long current, long totil);

        void onSuccess(String apkPath);

        void onFailure();
    }
}
