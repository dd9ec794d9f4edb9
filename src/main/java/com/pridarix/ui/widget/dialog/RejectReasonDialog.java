/*
 * Shows a member's stored reason for not attending, with a placeholder when it is empty, and lets
 * the user confirm or cancel. Both buttons dismiss the dialog; only the confirm button, and only
 * once a listener is set, passes the member's reason on unchanged, even when it is empty.
 */
package com.pridarix.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pridarix.R;
import com.obvora.model.Attendee;

/**
 * Shows why a member will not attend and offers to invite them again; confirming passes the
 * member's reason to the listener.
 */
public class RejectReasonDialog extends Dialog implements View.OnClickListener {

    private final Attendee member;
    private OnRejectReasonListener listener = null;

    public RejectReasonDialog(Context context, Attendee member) {
        super(context, R.style.RequestDialog);
        this.member = member;
    }

    /**
     * Returns this, so the call can be chained with show().
     */
    public RejectReasonDialog setOnRejectReasonListener(OnRejectReasonListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Cancel skips the listener and only dismisses.
        if (v.getId() == R.id.reject_confirm_btn && listener != null) {
            listener.onConfirm(member.getRejectReason());
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reject_reason);
        // TextUtils.isEmpty covers both null and "", and in either case 未填写原因 is shown instead of
        // the reason.
        String reason = member.getRejectReason();
        ((TextView) findViewById(R.id.reject_reason_text)).setText(member.getNickName() + " 不参加："
                + (TextUtils.isEmpty(reason) ? "未填写原因" : reason));
        findViewById(R.id.reject_confirm_btn).setOnClickListener(this);
        findViewById(R.id.reject_cancel_btn).setOnClickListener(this);
    }

    public interface OnRejectReasonListener {

        void onConfirm(String reason);

    }

}
