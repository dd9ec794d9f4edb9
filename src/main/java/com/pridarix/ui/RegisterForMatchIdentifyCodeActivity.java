/*
 * Second sign-up step: the user enters the SMS code sent to the phone passed in by start(). A
 * main-looper Handler runs a resend countdown by re-posting SEND_NEXT_TIME every second until it
 * resets. submit sends the code together with the current identifier to checkIdentifier, and on
 * success opens RegisterActivity with the returned userId. resendCode requests a new code with the
 * flag set to true, replaces the identifier and restarts the countdown. Both Back and the home
 * button ask for confirmation before leaving.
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
import app.notify.CrashLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册 -- 输入验证码
 *
 */
public class RegisterForMatchIdentifyCodeActivity extends IdentifyCodeBaseActivity {
    /**
     * Message codes for the Handler below.
     */
    private static final int SEND_NEXT_TIME = 256;
    private static final int SET_AUTO_CODE = 257;

    private Button resendButton = null;
    private Button submitButton = null;
    private EditText codeInput = null;
    private TextView messageView = null;

    private String phone = "";
    private String identifier = "";
    private String code = "";
    /**
     * Shared countdown state. It is decremented on each tick and reset to 60 when it reaches 1.
     */
    private int countdown = 60;

    /**
     * Bound to the main looper, so handleMessage touches views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == SET_AUTO_CODE) {
                if (msg.obj != null) {
                    // Puts the code carried in msg.obj into the field and moves the cursor to its
                    // end.
                    codeInput.setText((String) msg.obj);
                    codeInput.setSelection(codeInput.getText().length());
                }
            } else if (what == SEND_NEXT_TIME) {
                // Trace: 60 becomes 59 and the label shows "重发(59)", then each tick lowers it by
                // one down to "重发(1)". On the next tick countdown is 1, so the else branch
                // re-enables the button after about 59 seconds.
                if (countdown > 1) {
                    countdown--;
                    resendButton.setEnabled(false);
                    resendButton.setText("重发(" + countdown + ")");
                    // Each tick schedules the next one; the chain stops only in the else branch or
                    // in onDestroy.
                    handler.sendEmptyMessageDelayed(SEND_NEXT_TIME, 1000);
                } else {
                    countdown = 60;
                    resendButton.setEnabled(true);
                    resendButton.setText("重发");
                }
            } else {
                super.handleMessage(msg);
            }
        }
    };

    private static final String KEY_PHONE = "key_phone";
    private static final String KEY_IDENTIFY = "key_identify";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_for_match_identify);
        setTitle3(R.string.info_register_match_code);
        initViews();

        Intent intent = getIntent();
        phone = intent.getStringExtra(KEY_PHONE);
        identifier = intent.getStringExtra(KEY_IDENTIFY);

        // The message is handled after onCreate returns, so the "重发(60)" label set below is at
        // once replaced by "重发(59)".
        handler.sendEmptyMessage(SEND_NEXT_TIME);
        resendButton.setText("重发(60)");

        messageView.setText("验证码已通过短信发送到 " + phone);
    }

    public static void start(Context context, String phone, String identify) {
        Intent intent = new Intent(context, RegisterForMatchIdentifyCodeActivity.class);
        intent.putExtra(KEY_PHONE, phone);
        intent.putExtra(KEY_IDENTIFY, identify);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued messages so the self-rescheduling countdown does not keep touching the
        // views after the screen is destroyed.
        handler.removeMessages(SEND_NEXT_TIME);
        handler.removeMessages(SET_AUTO_CODE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Four or more raw characters enable submit; validateCode itself rejects only input that
        // is empty after trimming.
        submitButton.setEnabled(s.length() >= 4);
    }

    protected void submit() {
        if (!checkNetwork()) {
            return;
        }

        if (!validateCode()) {
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        // Uses the identifier from the intent, or the one from the latest successful resend.
        SessionManager.getInstance().checkIdentifier(code, identifier, new ResultCallback() {
            @Override
            public void onSuccess(String responses) {
                try {
                    JSONObject jsonObject = new JSONObject(responses);
                    // getString throws when userId is absent; the catch only logs the error and
                    // closes the dialog.
                    String userId = jsonObject.getString("userId");
                    loadingDialog.dismiss();
                    RegisterActivity.start(activity, userId, phone);
                    finish();
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int status, int errno, String message) {
                loadingDialog.dismiss();
                showToastMessage(message);
            }
        });
    }

    protected void initViews() {
        messageView = (TextView) findViewById(R.id.message_view);

        codeInput = (EditText) findViewById(R.id.code_input);
        codeInput.addTextChangedListener(this);

        resendButton = (Button) findViewById(R.id.btn_resend);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode();
            }
        });

        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    protected boolean validateCode() {
        // validate
        code = codeInput.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            showToastMessage("验证码不可为空");
            return false;
        }

        return true;
    }

    private void resendCode() {
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        // 发送验证码
        SessionManager.getInstance().sendValidCode(phone, 0, true, new ResultCallback() {
            @Override
            public void onSuccess(String responses) {
                try {
                    JSONObject jsonObject = new JSONObject(responses);
                    // Replaced, so a later submit pairs the code with the most recent send.
                    identifier = jsonObject.optString("identifier");
                    // Restarts the countdown from 60, which was reset when the resend button
                    // became enabled.
                    handler.sendEmptyMessage(SEND_NEXT_TIME);
                    loadingDialog.dismiss();
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int status, int errno, String message) {
                loadingDialog.dismiss();
                showToastMessage(message);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Routes the toolbar home button through the same confirmation as Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the screen closes only through the dialog's
        // confirm.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCallback(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                finish();
            }
        });
        dialog.show();
    }
}
