/*
 * Keeps a per-uploader queue of local files in an UploadDao table and uploads them one at a time
 * through SessionManager, reporting progress and results by broadcast. onStartCommand inserts the
 * paths and calls uploadNext. uploadNext takes the first pending record, compresses images on a
 * worker thread and hands the file to uploadFile. Each finishing callback of that upload clears
 * the uploading flag and calls uploadNext again, so the queue drains file after file until nothing
 * is pending and the service stops itself. Bound clients use the UploadController binder to
 * resume, cancel or list records.
 */
package com.pridarix.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.pridarix.db.upload.UploadDao;
import com.pridarix.config.AppPaths;
import com.pridarix.model.LocalFileBrowser;
import com.pridarix.model.UploadFileInfo;
import com.pridarix.util.ImageUtil;

import app.logging.FileUtils;
import app.logging.LogUtils;
import app.net.callback.ProgressCallback;
import com.obvora.model.conference.SessionManager;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Call;

public class UploadService extends Service {
    private final String tag = UploadService.class.getSimpleName();

    private UploadDao uploadStore;
    private UploadBinder binder;
    /**
     * Request of the upload in flight, kept so cancelCurrentUpload can cancel it; each uploadFile
     * call replaces it.
     */
    private Call currentCall;
    /**
     * Set by uploadNext before an upload starts and cleared by each finishing callback; while it
     * is true, uploadNext only broadcasts a list refresh, so a second call does not start another
     * upload.
     */
    private boolean uploading = false;

    /**
     * The store is updated by the record id, not by the file, so an image sent as a compressed
     * cache copy still updates its original record.
     */
    private void uploadFile(final UploadFileInfo fileInfo, File file, final String uploader) {
        currentCall = SessionManager.getInstance()
                .uploadDocument(file, new ProgressCallback() {

                    // Starts at 0, so the first progress report always passes the one-second
                    // check.
                    private long lastProgressTime = 0;

                    @Override
                    public void onProgress(long transfer, long total) {
                        // Example: with reports at 10.0 s, 10.4 s and 11.1 s, only the first and
                        // third are stored and broadcast, because 0.4 s is under the 1000 ms gap.
                        long currTime = System.currentTimeMillis();
                        // 最多每秒更新一次
                        if (currTime - lastProgressTime >= 1000) {
                            lastProgressTime = currTime;
                            uploadStore.updateProgress(fileInfo.getId(), transfer, uploader);
                            Intent intent = new Intent();
                            intent.setAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_UPLOADING");
                            intent.putExtra("EXTRA_TRANSFER", transfer);
                            intent.putExtra("EXTRA_TOTAL", total);
                            intent.putExtra("EXTRA_FILE_NAME", fileInfo.getName());
                            sendBroadcast(intent);
                            // uploading is still true here, so this call only broadcasts a list
                            // refresh and returns.
                            uploadNext(uploader);
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        LogUtils.logInfo(tag, "上传完成 " + response);
                        // Clearing uploading before uploadNext lets the next pending record start;
                        // onFailure and onEnd keep the same order and store other state values.
                        uploadStore.updateState(fileInfo.getId(), 4, uploader);
                        uploading = false;
                        Intent intent = new Intent();
                        intent.setAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_COMPLETE");
                        sendBroadcast(intent);
                        uploadNext(uploader);
                    }

                    @Override
                    public void onFailure(int code, int subCode, String message) {
                        uploadStore.updateState(fileInfo.getId(), 2, uploader);
                        uploading = false;
                        Intent intent = new Intent();
                        intent.setAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_FAILURE");
                        intent.putExtra("EXTRA_FILE_NAME", fileInfo.getName());
                        sendBroadcast(intent);
                        uploadNext(uploader);
                    }

                    @Override
                    public void onEnd() {
                        uploadStore.updateState(fileInfo.getId(), 3, uploader);
                        uploading = false;
                        Intent intent = new Intent();
                        intent.setAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_CANCEL");
                        sendBroadcast(intent);
                        uploadNext(uploader);
                    }

                    @Override
                    public void onStart() {
                        // uploading was already set by uploadNext, so the following uploadNext
                        // only asks for a list refresh.
                        uploadStore.updateState(fileInfo.getId(), 0, uploader);
                        uploadNext(uploader);
                    }
                });
    }

    /**
     * Synchronized because it runs from upload callbacks, the image thread, binder calls and
     * onStartCommand. An empty pending list broadcasts completion and stops the service; otherwise
     * it broadcasts a refresh and, when no upload runs, starts the first pending record.
     */
    private synchronized void uploadNext(String uploader) {
        ArrayList<UploadFileInfo> infoArrayList = uploadStore.listPendingByUploader(uploader);
        if (infoArrayList.size() == 0) {
            LogUtils.logDebug(tag, "上传完成");
            Intent in = new Intent();
            in.setAction("com.pridarix.service.UploadService.ACTION_COMPLETE_UPLOAD");
            sendBroadcast(in);
            stopSelf();
        } else {
            LogUtils.logDebug(tag, "请求刷新列表");
            Intent in = new Intent();
            in.setAction("com.pridarix.service.UploadService.ACTION_REFRESH_UPLOAD_LIST");
            sendBroadcast(in);
            if (uploading) {
                return;
            }

            // Takes the head of the list, in whatever order listPendingByUploader returns.
            final UploadFileInfo fileInfo = infoArrayList.get(0);
            final File file = new File(fileInfo.getPath());
            // A missing file gets state 5 and the method recurses for the following record without
            // setting uploading.
            if (!file.exists()) {
                uploadStore.updateState(fileInfo.getId(), 5, uploader);
                uploadNext(uploader);
                return;
            }
            // Set before the image thread starts, so uploadNext calls that arrive during decoding
            // return early.
            uploading = true;

            if (LocalFileBrowser.isImageExtension(fileInfo.getExtension())) {
                // Decoding and compression run off the calling thread, and uploadFile is then
                // called from this worker thread.
                new Thread() {

                    @Override
                    public void run() {
                        Bitmap bitmap = ImageUtil.decodeFile(fileInfo.getPath());
                        // An image that cannot be decoded is sent as the original file.
                        if (bitmap == null) {
                            uploadFile(fileInfo, file, uploader);
                            return;
                        }

                        // 上传压缩后的图片，写入失败时上传原文件
                        byte[] imageBytes = ImageUtil.compressToJpegBytes(bitmap);
                        boolean written = FileUtils.writeBytesToFile(imageBytes, AppPaths.IMAGE_CACHE_DIR, fileInfo.getName());
                        if (!written) {
                            uploadFile(fileInfo, file, uploader);
                        } else {
                            // Sends the compressed copy written to IMAGE_CACHE_DIR under the
                            // record's name.
                            uploadFile(fileInfo, new File(AppPaths.IMAGE_CACHE_DIR, fileInfo.getName()), uploader);
                        }
                    }
                }.start();
            } else {
                uploadFile(fileInfo, file, uploader);
            }

        }
    }

    /**
     * Packs the paths and the uploader into the start intent that onStartCommand reads; if either
     * is missing, nothing is queued.
     */
    public static final void startUpload(Context context, String[] paths, String uploader) {
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra("EXTRA_UPLOAD_FILE_ARRAY", paths);
        intent.putExtra("EXTRA_UPLOADER", uploader);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Opened here and closed in onDestroy, so the store is usable for the whole service
        // lifetime.
        uploadStore = new UploadDao(this);
        binder = new UploadBinder();
    }

    @Override
    public void onDestroy() {
        uploadStore.closeDatabase();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service; nothing is queued
        // then.
        if (intent != null) {
            String uploader = intent.getStringExtra("EXTRA_UPLOADER");
            String[] files = intent.getStringArrayExtra("EXTRA_UPLOAD_FILE_ARRAY");
            if (files == null || TextUtils.isEmpty(uploader)) {
                LogUtils.logError(tag, "error: upload parameter is not complete, can't upload");
                // Stops only when no upload is in flight, so a bad request does not end a running
                // one.
                if (!uploading) {
                    stopSelf();
                }
            } else {
                // Every path becomes a new record for this uploader before uploadNext runs, so all
                // of them join the queue together.
                for (int i = 0; i < files.length; ++i) {
                    uploadStore.insertUpload(new UploadFileInfo(files[i]), uploader);
                }
                uploadNext(uploader);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    /**
     * Operations that a bound client receives through onBind; each call names the uploader whose
     * records it touches.
     */
    public interface UploadController {
        void resumeUpload(int id, String uploader);
        void cancelUpload(int id, String uploader);
        void cancelCurrentUpload(int id, String uploader);
        ArrayList<UploadFileInfo> getUploadList(String uploader);
    }

    private class UploadBinder extends Binder implements UploadController{


        @Override
        public void resumeUpload(int id, String uploader) {
            // Writes state 1, then uploadNext starts a record only if no upload is running.
            uploadStore.updateState(id, 1, uploader);
            uploadNext(uploader);
        }

        @Override
        public void cancelUpload(int id, String uploader) {
            // Only the stored state changes here; a running request is stopped through
            // cancelCurrentUpload.
            uploadStore.updateState(id, 3, uploader);
            uploadNext(uploader);
        }

        @Override
        public void cancelCurrentUpload(int id, String uploader) {
            // Cancels whichever request is in flight, whatever id and uploader are passed.
            if (currentCall != null) {
                currentCall.cancel();
            }
        }

        @Override
        public ArrayList<UploadFileInfo> getUploadList(String uploader) {
            // Reads the records through listByUploader on the same store that uploadNext draws its
            // queue from.
            return uploadStore.listByUploader(uploader);
        }
    }


}
