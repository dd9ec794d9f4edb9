/*
 * Final step of phone sign-up: collects a name and password for the user id and phone passed in by
 * start(), and submits them through SessionManager.signupByPhone. Both inputs report to
 * afterTextChanged, which enables the submit button and toggles the tip view on every edit.
 * register runs a network check, then validateInputs (which also captures name and password), then
 * the request. On success it posts a PasswordResetEvent carrying the phone and password to
 * EventBus and closes the screen.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.model.PasswordResetEvent;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SuccessOnlyCallback;
import app.logging.Validator;

import org.greenrobot.eventbus.EventBus;

/**
 * 用户注册
 */
public class RegisterActivity extends BaseActivity implements TextWatcher {
    private EditText passwordInput;
    private Button submitButton;
    private TextView tipView;
    private EditText nameInput;

    /**
     * Filled by validateInputs just before the request, and read again inside the success
     * callback.
     */
    private String name = "";
    private String password = "";
    /**
     * Overwritten in onCreate from the intent extras, so they become null if the caller left an
     * extra out.
     */
    private String userId = "";
    private String phone = "";

    /**
     * Keys shared by start() and onCreate; both sides must use the same strings.
     */
    private static final String KEY_USER_ID = "key_user_id";
    private static final String KEY_PHONE = "key_phone";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitle3(R.string.info_register);

        Intent intent = getIntent();
        userId = intent.getStringExtra(KEY_USER_ID);
        phone = intent.getStringExtra(KEY_PHONE);

        tipView = (TextView) findViewById(R.id.tip_view);
        nameInput = (EditText) findViewById(R.id.name_input);
        // Both fields share this activity as watcher, so an edit in either one re-evaluates the
        // button state.
        nameInput.addTextChangedListener(this);

        passwordInput = (EditText) findViewById(R.id.password_input);
        passwordInput.addTextChangedListener(this);

        submitButton = (Button) findViewById(R.id.submit_button);
        // Stays disabled until afterTextChanged sees acceptable input.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    /**
     * 启动该界面时需设置userId和phone字段
     *
     * @param context Context
     * @param userId 用户id
     * @param phone  用户手机号码
     */
    public static void start(Context context, String userId, String phone) {
        Intent intent = new Intent(context, RegisterActivity.class);
        intent.putExtra(KEY_USER_ID, userId);
        intent.putExtra(KEY_PHONE, phone);
        context.startActivity(intent);
    }

    private void register() {
        if (!checkNetwork()) {
            return;
        }

        if (!validateInputs()) {
            return;
        }

        // Dismissed in both the success and failure callbacks.
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        SessionManager.getInstance().signupByPhone(userId, name, password, new SuccessOnlyCallback() {
            @Override
            public void onComplete() {
                loadingDialog.dismiss();
                showToastMessage("注册成功");
                EventBus.getDefault().post(new PasswordResetEvent(phone, password, true));
                finish();
            }

            @Override
            public void onFailure(int status, int errno, String message) {
                loadingDialog.dismiss();
                showToastMessage(message);
            }
        });
    }

    private boolean validateInputs() {
        // validate
        name = nameInput.getText().toString().trim();
        if (!Validator.isValidName(name)) {
            showToastMessage("名字不符合规则");
            return false;
        }

        if (TextUtils.isEmpty(name)) {
            showToastMessage("名字不可为空");
            return false;
        }

        // The password is not trimmed, so spaces count toward its length. Only emptiness is
        // checked here; the six-character minimum is enforced only through the button state.
        password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showToastMessage("注册密码不可为空");
            return false;
        }

        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Uses the untrimmed name, unlike validateInputs.
        boolean inputsValid = Validator.isValidName(nameInput.getText().toString());
        // Example: name "Li" and password "12345" gives length 5, so the button stays disabled;
        // typing a sixth character enables it.
        boolean enabled = inputsValid && nameInput.getText().length() > 0 && passwordInput.getText().length() >= 6;
        submitButton.setEnabled(enabled);
        // INVISIBLE keeps the tip's layout space, so the form does not shift as the tip toggles.
        tipView.setVisibility(inputsValid ? View.INVISIBLE : View.VISIBLE);
    }
}
