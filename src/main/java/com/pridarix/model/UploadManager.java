/*
 * Uploads a queue of local files one at a time. enqueue appends paths, and processNext takes the
 * head, skips files that no longer exist, and on a worker thread tries to re-encode images as JPEG
 * in the cache directory before sending the result through the session manager. The failure and
 * success callbacks clear the current call and call finishCurrent, which resets the busy flag and
 * starts the next path; an empty queue is reported through onQueueEmpty. Listener access is
 * synchronized on the manager, so setListener can swap the listener while callbacks run.
 */
package com.pridarix.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pridarix.config.AppPaths;
import com.pridarix.util.ImageUtil;
import com.obvora.model.conference.SessionManager;

import app.logging.FileUtils;
import app.logging.LogUtils;
import app.net.callback.ProgressCallback;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Call;

public class UploadManager {
    /**
     * Paths waiting to upload, in order; the head is removed when its turn starts.
     */
    private final ArrayList<String> pendingPaths = new ArrayList<>(5);

    private UploadListener listener;

    /**
     * The in-flight request used by cancel; null between uploads.
     */
    private Call call;

    /**
     * True while a path is being taken or uploaded, so only one upload runs at a time.
     */
    private boolean uploading = false;

    public interface UploadListener {
        void onStart(File file);
        void onSuccess(File file);
        void onFailed(File file, String datetime);
        void onError(File file, int errCode, String errMsg);
        void onProgress(File file, long current, long total);
        void onCancel(File file);
        void onQueueEmpty();
    }

    private void processNext() {
        // A call during an upload returns at once; queued paths are picked up later through
        // finishCurrent.
        if (uploading)
            return;

        uploading = true;

        // uploading was set just above and is reset here, so a later enqueue restarts processing.
        if (pendingPaths.size() == 0) {
            synchronized (this) {
                if (listener != null) {
                    listener.onQueueEmpty();
                }
            }
            uploading = false;
            return;
        }

        String path = pendingPaths.remove(0);
        final File pendingFile = new File(path);
        if (!pendingFile.exists()) {
            // A missing file is dropped without any listener call, moving straight to the next
            // path.
            finishCurrent();
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // The compressed copy is written to AppPaths.CACHE_DIR under the source file's
                // name, so two queued files with the same name share one cache path.
                File cacheFile = new File(AppPaths.CACHE_DIR, pendingFile.getName());
                synchronized (UploadManager.this) {
                    if (listener != null) {
                        listener.onStart(pendingFile);
                    }
                }

                // For non-images, GIFs or failed compressions, the original file is uploaded
                // instead.
                if (!compressImage(pendingFile, cacheFile)) {
                    cacheFile = pendingFile;
                }

                final File file = cacheFile;
                call = SessionManager.getInstance().uploadDocument(file, new ProgressCallback() {
                    @Override
                    public void onProgress(long current, long total) {
                        synchronized (UploadManager.this) {
                            if (listener != null) {
                                listener.onProgress(file, current, total);
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFailure(int requestedCode, int responseCode, String errMsg) {
                        // Cleared before continuing, so a cancel() after completion has no request
                        // to act on.
                        call = null;
                        synchronized (UploadManager.this) {
                            if (listener != null)
                                listener.onError(file, responseCode, errMsg);
                        }
                        finishCurrent();
                    }

                    @Override
                    public void onSuccess(String json) {
                        call = null;
                        synchronized (UploadManager.this) {
                            if (listener != null) {
                                listener.onFailed(file, json);
                            }
                        }
                        finishCurrent();
                    }

                    @Override
                    public void onEnd() {
                        synchronized (UploadManager.this) {
                            if (listener != null) {
                                listener.onCancel(file);
                            }
                        }
                    }
                });
            }
        }.start();
    }

    private void finishCurrent() {
        uploading = false;
        processNext();
    }

    public void enqueue(ArrayList<String> paths) {
        pendingPaths.addAll(paths);
        processNext();
    }

    /**
     * Cancels only a request that exists and is not yet cancelled.
     */
    public void cancel() {
        // Read once into a local, so the check and the cancel act on the same request even if the
        // upload thread clears call in between.
        Call current = call;
        if (current != null && !current.isCanceled()) {
            current.cancel();
        }
    }

    public void setListener(UploadListener listener) {
        synchronized (this) {
            this.listener = listener;
        }
    }

    public static boolean compressImage(File file, File cacheFile) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass reads only the header to learn the MIME type, without allocating
            // pixels.
            BitmapFactory.decodeFile(file.getPath(), options);
            String mime = options.outMimeType;
            // Only non-GIF images are re-encoded; anything else returns false, so the caller
            // uploads the original.
            if (!TextUtils.isEmpty(mime) && mime.contains("image") && !mime.contains("gif")) {
                Bitmap bitmap = ImageUtil.decodeFile(file.getPath());
                if (bitmap == null) {
                    return false;
                }
                // Returns whether the JPEG bytes were written into cacheFile's directory under its
                // name.
                return FileUtils.writeBytesToFile(ImageUtil.compressToJpegBytes(bitmap), cacheFile.getParent(), cacheFile.getName());
            }
            return false;
        } catch (OutOfMemoryError | Exception e) {
            LogUtils.logError("UploadFileManager", e.getMessage());
            return false;
        }
    }
}
