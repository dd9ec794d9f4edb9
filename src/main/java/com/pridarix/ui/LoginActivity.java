/*
 * Login screen with an account field and a password field. One shared text watcher enables the
 * login button only when the account is non-empty and the password has at least six characters.
 * attemptLogin checks both fields and the network, disables the button and calls
 * SessionManager.requestLoginNonce. Completion opens the main tabs and closes this screen; failure
 * shows a message chosen from the error codes and re-enables the button. The activity is
 * registered on the default EventBus from onCreate to onDestroy, so a PasswordResetEvent can
 * refill the fields and, when it asks to, log in automatically.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.model.PasswordResetEvent;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.event.EventBase;
import com.obvora.event.IEventBus;

import app.error.ErrorCodes;
import app.net.callback.SimpleResultCallback;
import com.obvora.model.conference.SessionManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity implements View.OnClickListener, IEventBus {
    private View loginButton;
    private EditText phoneInput;
    private EditText passwordInput;
    /**
     * Shared by both inputs, so typing in either one recomputes the state from both fields. For
     * example, account "a" with password "12345" stays disabled, while "123456" enables the
     * button.
     */
    private SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            boolean enabled = LoginActivity.this.phoneInput.getText().length() > 0
                    && LoginActivity.this.passwordInput.getText().length() >= 6;
            LoginActivity.this.loginButton.setEnabled(enabled);
        }
    };

    private void attemptLogin() {
        String username = this.phoneInput.getText().toString();
        String password = this.passwordInput.getText().toString();
        // These checks matter because onEvent calls attemptLogin directly, bypassing the button
        // state. An event with an empty password stops here with a toast, while a short non-empty
        // password is still sent.
        if (TextUtils.isEmpty(username)) {
            showToastMessage("用户名不可为空");
        } else if (TextUtils.isEmpty(password)) {
            showToastMessage("密码不可为空");
        } else {
            if (!checkNetwork()) {
                return;
            }
            // Disabled for the whole request to block repeat taps. Only onFailure turns it back
            // on, since success closes the screen.
            this.loginButton.setEnabled(false);
            final LoadingDialog loadingDialog = new LoadingDialog(this.activity);
            loadingDialog.show();
            SessionManager.getInstance().requestLoginNonce(username, password, new SimpleResultCallback() {

                @Override
                public void onComplete() {
                    loadingDialog.dismiss();
                    MainTabActivity.start(LoginActivity.this.activity);
                    LoginActivity.this.finish();
                }

                @Override
                public void onFailure(int code, int subCode, String message) {
                    loadingDialog.dismiss();
                    // An auth error code is turned into text from code, and code 200 uses subCode
                    // instead. Anything else shows the raw message with both codes: if code 7 is
                    // not an auth error, message "x" with subCode 2 shows "x (7, 2)".
                    boolean isUserError = ErrorCodes.isAuthError(code);
                    if (isUserError) {
                        LoginActivity.this.showToastMessage(ErrorCodes.getErrorMessage(code, message));
                    }
                    else if (code == 200) {
                        LoginActivity.this.showToastMessage(ErrorCodes.getErrorMessage(subCode, message));
                    }
                    else {
                        LoginActivity.this.showToastMessage(message + " (" + code + ", " + subCode + ")");
                    }
                    LoginActivity.this.loginButton.setEnabled(true);
                }
            });
        }
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    public static void startNewTask(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(268435456);
        context.startActivity(intent);
    }

    private void openFindPassword() {
        FindPasswordForFetchIdentifyCodeActivity.launch(this.activity);
    }

    private void openRegister() {
        RegisterForFetchIdentifyCodeActivity.start(this.activity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                attemptLogin();
                return;
            case R.id.txt_find_pwd:
                openFindPassword();
                return;
            case R.id.txt_register:
                openRegister();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Paired with the unregister in onDestroy, so events arrive only while this screen exists.
        EventBus.getDefault().register(this);
        TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setVisibility(8);
        this.phoneInput = (EditText) findViewById(R.id.et_username);
        // The watchers are attached before the setText calls below, so the button state is
        // computed from the prefilled text.
        this.phoneInput.addTextChangedListener(this.textWatcher);
        this.passwordInput = (EditText) findViewById(R.id.et_password);
        this.passwordInput.addTextChangedListener(this.textWatcher);
        this.loginButton = findViewById(R.id.btn_login);
        this.loginButton.setOnClickListener(this);
        findViewById(R.id.txt_find_pwd).setOnClickListener(this);
        findViewById(R.id.txt_register).setOnClickListener(this);
        // The password starts empty, so after the prefill the button stays disabled until six
        // characters are typed.
        this.passwordInput.setText("");
        String username = SessionManager.getInstance().getAccountName();
        this.phoneInput.setText(username);
        this.phoneInput.setSelection(this.phoneInput.getText().length());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so the handler can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(EventBase event) {
        if (event instanceof PasswordResetEvent) {
            PasswordResetEvent eventt = (PasswordResetEvent) event;
            // Setting each field triggers the watcher, so the button state follows the new values
            // before any auto login.
            this.phoneInput.setText(eventt.getAccount());
            this.phoneInput.setSelection(this.phoneInput.getText().length());
            this.passwordInput.setText(eventt.getPassword());
            if (eventt.isAutoLogin()) {
                attemptLogin();
            }
        }
    }
}
