/*
 * Both buttons route to one onClick, which dismisses the dialog whichever was pressed; the reason
 * is read from the input only at confirm time.
 */
package com.pridarix.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pridarix.R;

/**
 * Asks an invitee why they will not attend a scheduled conference. The typed reason, possibly
 * empty, goes to the listener when confirmed.
 */
public class RejectInvitationDialog extends Dialog implements View.OnClickListener {

    private OnRejectInvitationListener listener = null;

    public RejectInvitationDialog(Context context) {
        super(context, R.style.RequestDialog);
    }

    /**
     * Returns this so it can be chained after the constructor; it may be set before or after show.
     */
    public RejectInvitationDialog setOnRejectInvitationListener(OnRejectInvitationListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.reject_confirm_btn && listener != null) {
            // Cancel, or confirm with no listener set, skips the callback; trimming turns a reason
            // of only spaces into an empty string.
            listener.onConfirm(((EditText) findViewById(R.id.reject_reason_input)).getText().toString().trim());
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reject_invitation);
        // The buttons exist only once setContentView has inflated the layout, so click wiring
        // happens here rather than in the constructor.
        findViewById(R.id.reject_confirm_btn).setOnClickListener(this);
        findViewById(R.id.reject_cancel_btn).setOnClickListener(this);
    }

    public interface OnRejectInvitationListener {

        void onConfirm(String reason);

    }

}
