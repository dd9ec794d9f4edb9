/*
 * A non-cancelable progress dialog with a message, a bar and a cancel button. The views are looked
 * up in onCreate, and the cancel button runs the optional OnProgressCancelListener before
 * dismissing.
 */
package com.pridarix.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridarix.R;

public class ProgressDialog2 extends Dialog {

    private OnProgressCancelListener cancelListener;

    private ProgressBar progressBar;
    private Button cancelButton;
    private TextView messageText;

    public ProgressDialog2(Context context) {
        this(context, R.style.RequestDialog);
    }

    public ProgressDialog2(Context context, int theme) {
        super(context, theme);
    }

    public void setCancelCallback(OnProgressCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * This setter and the other view setters need onCreate to have run, through show() or
     * create(); before that the view fields are still null and the call throws
     * NullPointerException.
     */
    public void setCancelButtonText(String str) {
        cancelButton.setText(str);
    }

    public void setMaxProgress(int progress) {
        progressBar.setMax(progress);
    }

    public void setProgressValue(int progress) {
        progressBar.setProgress(progress);
    }

    public void setMessageText(String text) {
        messageText.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_dialog);

        // The back key cannot close it, so the cancel button is the user's way out and the path
        // that reaches the listener.
        setCancelable(false);

        messageText = (TextView) findViewById(R.id.messageText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        cancelButton = (Button) findViewById(R.id.cancelButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
                dismiss();
            }
        });

    }

    public interface OnProgressCancelListener {

        void onCancel();

    }

}
