/*
 * Second step of password recovery: the screen shows which phone the SMS code went to, takes the
 * typed code, and sends it with the stored identifier to SessionManager.checkIdentifier. On
 * success the server's userId, the phone and the typed code go to FindPasswordActivity, and this
 * screen closes. A main-looper Handler drives a resend countdown that starts in onCreate. When the
 * countdown ends, the resend button calls sendValidCode again; its reply replaces the stored
 * identifier and restarts the countdown. The back key and one menu item both go through a
 * confirmation dialog before the screen finishes.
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

import app.notify.CrashLogger;
import app.net.callback.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordForMatchIdentifyCodeActivity extends IdentifyCodeBaseActivity {
    /**
     * Extra keys are written by launch and read back in onCreate.
     */
    public static final String KEY_IDENTIFY = "key_identify";
    public static final String KEY_PHONE = "key_phone";
    private TextView hintView = null;
    private EditText codeInput = null;
    private Button resendButton = null;
    private Button submitButton = null;
    private String phone = "";
    /**
     * Starts from the launching intent and is overwritten by each successful resend, so submit
     * checks against the latest identifier received.
     */
    private String identifier = "";
    /**
     * Filled by validateCode just before the request. onSuccess in submit reads this field; the
     * onFailure parameter named code only shadows it inside that method.
     */
    private String code = "";
    /**
     * Seconds left before a resend is allowed. It is restored to 60 when the countdown ends.
     */
    private int countdown = 60;
    // 257 pastes a received code into the input, 256 ticks the resend countdown
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 257) {
                if (msg.obj != null) {
                    FindPasswordForMatchIdentifyCodeActivity.this.codeInput.setText((String) msg.obj);
                    FindPasswordForMatchIdentifyCodeActivity.this.codeInput.setSelection(codeInput.getText().length());
                    return;
                }
                return;
            } else if (msg.what == 256) {
                // Each tick decrements the counter and reschedules itself one second later. From
                // 60 the labels run 59 down to 1, and the tick that finds 1 restores 60 and
                // re-enables the button, about 59 seconds after the first tick.
                if (countdown > 1) {
                    countdown--;
                    resendButton.setEnabled(false);
                    resendButton.setText("重发(" + countdown + ")");
                    handler.sendEmptyMessageDelayed(256, 1000L);
                }
                else {
                    countdown = 60;
                    resendButton.setEnabled(true);
                    resendButton.setText("重发");
                    return;
                }
            } else {
                super.handleMessage(msg);
                return;
            }
        }
    };

    public static void launch(Context context, String phone, String identifier) {
        Intent intent = new Intent(context, FindPasswordForMatchIdentifyCodeActivity.class);
        intent.putExtra(KEY_PHONE, phone);
        intent.putExtra(KEY_IDENTIFY, identifier);
        context.startActivity(intent);
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable s) {
        // Four or more characters enable submit, and spaces count toward that length. validateCode
        // trims the text, so a code of four spaces enables the button and is then rejected as
        // empty.
        submitButton.setEnabled(s.length() >= 4);
    }

    protected void submit() {
        // The network check runs first, then validation, so no dialog is shown and no request is
        // sent when either fails.
        if (!checkNetwork()) {
            return;
        }
        if (!validateCode()) {
            return;
        }
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        SessionManager.getInstance().checkIdentifier(code, identifier,
                new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // getString throws JSONException when userId is missing. The catch
                            // below then closes the dialog and leaves the user on this screen
                            // without a message.
                            String userId = new JSONObject(result).getString("userId");
                            loadingDialog.dismiss();
                            FindPasswordActivity.launch(activity, phone, userId, code);
                            finish();

                        } catch (JSONException e) {
                            CrashLogger.logException(e);
                            loadingDialog.dismiss();
                        }
                    }

                @Override
                public void onFailure(int code, int subCode, String message) {
                    loadingDialog.dismiss();
                    // The server's message is shown as is, and the user can edit the code and
                    // submit again.
                    showToastMessage(message);
                }
            });
    }

    protected void bindViews() {
        this.hintView = (TextView) findViewById(R.id.txt_hint_mobile);
        EditText editText = (EditText) findViewById(R.id.et_code);
        this.codeInput = editText;
        editText.addTextChangedListener(this);
        this.resendButton = (Button) findViewById(R.id.btn_resend);
        // Initial label only; the tick posted in onCreate replaces it with the 59-second label
        // straight away.
        this.resendButton.setText("重发(60)");
        this.resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FindPasswordForMatchIdentifyCodeActivity.this.requestIdentifyCode();
            }
        });
        Button button = (Button) findViewById(R.id.btn_submit);
        this.submitButton = button;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FindPasswordForMatchIdentifyCodeActivity.this.submit();
            }
        });
    }

    private void requestIdentifyCode() {
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        SessionManager.getInstance().sendValidCode(phone, 1, true,
                new ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // optString returns an empty string rather than throwing when
                            // identifier is absent, so only a reply that is not JSON reaches the
                            // catch.
                            identifier = new JSONObject(result).optString("identifier");

                            // Restarts the countdown, which disables the resend button again.
                            handler.sendEmptyMessage(256);
                            loadingDialog.dismiss();

                        } catch (JSONException e) {
                            CrashLogger.logException(e);
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int code, int subCode, String message) {
                        loadingDialog.dismiss();
                        showToastMessage(message);
                    }
                });
    }

    protected boolean validateCode() {
        // The trimmed text is kept in the code field for submit and its success callback.
        String trim = this.codeInput.getText().toString().trim();
        this.code = trim;
        if (TextUtils.isEmpty(trim)) {
            showToastMessage("验证码不可为空");
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; the screen finishes only when this dialog is confirmed.
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setCallback(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                FindPasswordForMatchIdentifyCodeActivity.this.finish();
            }
        });
        confirmDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd_match_code);
        setTitle3(R.string.key_takeback_password);
        bindViews();
        Intent intent = getIntent();
        // Both extras are read after bindViews, so the views exist before the hint text uses
        // phone.
        this.phone = intent.getStringExtra(KEY_PHONE);
        this.identifier = intent.getStringExtra(KEY_IDENTIFY);
        // Starts the countdown at once, matching the hint below that a code was already sent, so
        // resend begins disabled.
        this.handler.sendEmptyMessage(256);
        this.hintView.setText("验证码已通过短信发送到 " + this.phone);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This item id is handled like the back key and goes through the same confirmation.
        if (item.getItemId() == 16908332) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending ticks and pasted codes so that nothing updates the views of a destroyed
        // screen.
        this.handler.removeMessages(256);
        this.handler.removeMessages(257);
    }
}
