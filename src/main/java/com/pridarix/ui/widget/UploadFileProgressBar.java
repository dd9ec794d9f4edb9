/*
 * A bar that tracks an upload queue: uploadFiles hands paths to its own UploadManager, and the
 * manager reports back through the UploadListener methods here, which update the file name, a
 * percentage and the button. The bar starts out GONE and returns to GONE when the queue empties.
 * It becomes visible only in onCancel, which also enables the button, and pressing the button asks
 * the manager to cancel. onFailed parses the reported JSON into a NetworkFileInfo and hands it to
 * the registered OnShareIntoListListener.
 */
package com.pridarix.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.model.UploadManager;
import com.obvora.model.sharing.NetworkFileInfo;

import app.logging.LogUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.notify.CrashLogger;

public class UploadFileProgressBar extends LinearLayout implements View.OnClickListener, UploadManager.UploadListener {

    public interface OnShareIntoListListener {
        void onShared(NetworkFileInfo info);
    }

    private TextView nameText;
    private TextView progressText;
    private Button shareButton;

    private final String tag = UploadFileProgressBar.class.getSimpleName();

    private final UploadManager presenter = new UploadManager();

    /**
     * Bound to the thread that builds the view; onStart posts its text changes through it, while
     * the other callbacks touch the views directly.
     */
    private Handler handler = new Handler();

    private OnShareIntoListListener shareIntoListener;

    public UploadFileProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.control_upload_progress_bar, this);
        nameText = (TextView) findViewById(R.id.nameText);
        progressText = (TextView) findViewById(R.id.progressText);
        shareButton = (Button) findViewById(R.id.shareIntoButton);
        shareButton.setOnClickListener(this);

        presenter.setListener(this);

        // Puts the bar into its empty, hidden state until the manager reports otherwise.
        onQueueEmpty();
    }

    @Override
    public void onProgress(File file, long current, long total) {
        // Computed in doubles and then truncated, so 512 of 2048 bytes gives 25, and fractional
        // percentages round down.
        int progress = (int)((double)(current) * 1. / (double) total * 100);
        progressText.setText(progress + "%");
    }

    @Override
    public void onSuccess(File file) {
        shareButton.setEnabled(false);
    }

    @Override
    public void onStart(final File file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                nameText.setText(file.getName());
                progressText.setText("正在压缩...");
            }
        });
    }

    @Override
    public void onFailed(File file, String json) {
        shareButton.setEnabled(false);
        // A JSON parse failure is logged and the listener is not called; the button is disabled
        // either way.
        try {
            NetworkFileInfo info = new NetworkFileInfo(new JSONObject(json));
            if (shareIntoListener != null) {
                shareIntoListener.onShared(info);
            }
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }

    }

    @Override
    public void onError(File file, int code, String message) {
        LogUtils.logWarning(tag, code + message);
        shareButton.setEnabled(false);
    }

    @Override
    public void onQueueEmpty() {
        shareButton.setEnabled(false);
        nameText.setText("");
        progressText.setText("");
        setVisibility(GONE);
    }

    @Override
    public void onCancel(File file) {
        nameText.setText(file.getName());
        shareButton.setEnabled(true);
        setVisibility(VISIBLE);
    }

    public void uploadFiles(ArrayList<String> files) {
        presenter.enqueue(files);
    }

    @Override
    public void onClick(View v) {
        presenter.cancel();
    }

    public void setOnShareIntoListListener(OnShareIntoListListener listener) {
        shareIntoListener = listener;
    }

}
