package com.pridarix.ui.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Tells the user that the call back to their phone has been requested and to expect the call.
 */
public class DialPromptDialog extends AlertDialog {

    public DialPromptDialog(Context context) {
        super(context);
        setMessage("已请求回拨，请留意来电并接听");
        setButton(BUTTON_POSITIVE, "知道了", (DialogInterface.OnClickListener) null);
    }
}
