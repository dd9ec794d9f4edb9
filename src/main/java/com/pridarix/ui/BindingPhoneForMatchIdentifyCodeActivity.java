/*
 * Final step of phone binding: takes the SMS code and calls SessionManager.bindPhone with the
 * phone number, code and identifier, closing on success. A main-looper Handler drives a resend
 * countdown that starts in onCreate and restarts after each successful resend. Each resend calls
 * sendValidCode with true and replaces the stored identifier, so the next bind uses the latest
 * one. onDestroy removes pending handler messages so that no tick runs after the screen is gone.
 * Back and toolbar home both require confirmation before the screen closes.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.ui.widget.dialog.ConfirmDialog;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.SessionManager;

import app.net.callback.ResultCallback;
import app.net.callback.SessionEndCallback;
import app.notify.CrashLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingPhoneForMatchIdentifyCodeActivity extends IdentifyCodeBaseActivity {

    private EditText codeEditText;
    private Button resendButton;
    private Button confirmButton;

    private String code = "";
    private String phone = "";
    /**
     * Starts as the "KEY_IDENTIFY" extra and is overwritten by each resend that parses
     * successfully; submitBinding sends the current value.
     */
    private String identifier = "";

    /**
     * The counter is decremented on each tick and reset to 60 when a countdown ends, which lets
     * the next resend start a full countdown again.
     */
    private int countdownSeconds = 60;

    public static void startWithIdentifier(Context context, String phone, String identifier) {
        Intent intent = new Intent(context, BindingPhoneForMatchIdentifyCodeActivity.class);
        intent.putExtra("KEY_PHONE", phone);
        intent.putExtra("KEY_IDENTIFY", identifier);
        context.startActivity(intent);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Unlocks confirm at four or more characters, for example "1234"; validateCode still
        // checks for empty input on submit.
        boolean enabled = codeEditText.getText().length() >= 4;
        confirmButton.setEnabled(enabled);
    }

    /**
     * The only guard is the network check; during a countdown the resend button is disabled, which
     * keeps clicks from reaching this method.
     */
    private void sendCode() {
        if (!checkNetwork()) {
            return;
        }

        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();

        SessionManager.getInstance().sendValidCode(phone, 2, true, new ResultCallback() {
            @Override
            public void onSuccess(String body) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(body);
                    identifier = jsonObject.optString("identifier");

                    // Starts a new countdown straight away; the dialog is dismissed after the
                    // message is queued.
                    handler.sendEmptyMessage(256);
                    dialog.dismiss();
                } catch (JSONException e) {
                    CrashLogger.logException(e);

                    dialog.dismiss();
                }
            }

            @Override
            public void onFailure(int httpCode,int code, String message) {
                dialog.dismiss();
                showToastMessage(message);
            }
        });
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and can update views
     * directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 257 must carry a String in obj, or the cast fails; a null obj is ignored.
            if(msg.what == 257) {
                // fill in a code handed over in the message
                if(msg.obj != null) {
                    codeEditText.setText((String) msg.obj);
                }
            }else if(msg.what == 256) {
                // resend countdown, one tick per second
                if(countdownSeconds > 1) {
                    // Trace from 60: the first tick shows "重发(59)" and the last shows "重发(1)"
                    // about 58 seconds later. The tick one second after that finds 1 and enables
                    // the button, so it stays disabled for about 59 seconds.
                    countdownSeconds--;
                    resendButton.setEnabled(false);
                    resendButton.setText("重发" + "(" + countdownSeconds + ")");
                    // Each tick posts the next one; removing message 256 stops the chain.
                    handler.sendEmptyMessageDelayed(256, 1000L);
                } else {
                    // Resetting here means the next countdown again starts from 60.
                    countdownSeconds = 60;
                    resendButton.setEnabled(true);
                    resendButton.setText("重发");
                }
            }else {
                super.handleMessage(msg);
            }
        }
    };

    protected void submitBinding() {
        if (!checkNetwork()) {
            return;
        }

        if (!validateCode()) {
            return;
        }

        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();

        // Inside these callbacks the parameter named code hides the field of the same name; the
        // field has already been sent.
        SessionManager.getInstance().bindPhone(phone, code, identifier, new SessionEndCallback() {
            @Override
            public void onApiError(int httpCode, int code, String message) {
                dialog.dismiss();
                showToastMessage(message);
            }

            @Override
            public void onSessionExpired(int httpCode, int code, String message) {
                dialog.dismiss();
                showToastMessage(message);
            }

            @Override
            public void onComplete() {
                dialog.dismiss();
                showToastMessage("绑定成功");

                // Only success closes the screen, and it skips the back confirmation dialog.
                finish();
            }
        });
    }

    protected void initViews() {
        TextView descView = (TextView) findViewById(R.id.tv_code_hint);
        descView.setText("验证码已通过短信发送到" + phone);

        codeEditText = (EditText) findViewById(R.id.et_code);
        codeEditText.addTextChangedListener(this);

        resendButton = (Button) findViewById(R.id.btn_resend);
        // Resend reuses the stored phone; the number cannot be changed on this screen.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBinding();
            }
        });
    }

    protected boolean validateCode() {
        // Snapshot read by submitBinding through the code field.
        code = codeEditText.getText().toString();
        if (TextUtils.isEmpty(code)) {
            showToastMessage("验证码不可为空");
            return false;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // The back key never calls super, so only onConfirm closes the screen.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCallback(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                BindingPhoneForMatchIdentifyCodeActivity.this.finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_phone_for_match_identifycode);
        setTitle3(R.string.binding_phone_for_match_identifycode_activity_title);

        phone = getIntent().getStringExtra("KEY_PHONE");
        identifier = getIntent().getStringExtra("KEY_IDENTIFY");
        initViews();

        // Sent after initViews because the handler updates resendButton; it starts the first
        // countdown for the code sent on the previous screen.
        handler.sendEmptyMessage(256);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears pending ticks so the delayed message 256 cannot touch the views of a destroyed
        // activity.
        handler.removeMessages(256);
        handler.removeMessages(257);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Gives toolbar home the same confirmation as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
