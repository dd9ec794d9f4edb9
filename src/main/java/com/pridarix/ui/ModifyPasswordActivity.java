/*
 * Changes the signed-in user's password. Three inputs enable the submit button through a shared
 * text watcher. A tap validates the inputs, checks the network and sends the old and new passwords
 * with the user id passed to start. On success it sets RESULT_OK and finishes; server errors are
 * shown as toasts and the screen stays open.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionEndCallback;

public class ModifyPasswordActivity extends BaseActivity implements TextWatcher {
    private EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    private Button submitButton;
    /**
     * Read from the key_user_id extra and sent unchanged to updatePassword.
     */
    private String userId = null;
    /**
     * Filled by validateInputs and read by submit, so validation must run before the request is
     * built.
     */
    private String oldPassword = "";
    private String newPassword = "";

    private void submit() {
        // Stops at the first failed check, and nothing is sent to the server.
        if (!validateInputs()) {
            return;
        }

        // Uses checkNetwork from the base class; when it returns false, no request is made.
        if (!checkNetwork()) {
            return;
        }

        SessionManager.getInstance().updatePassword(userId, oldPassword, newPassword, new SessionEndCallback() {
            @Override
            public void onSessionExpired(int statusCode, int errorCode, String errorMessage) {
                showToastMessage(errorMessage);
            }

            @Override
            public void onApiError(int statusCode, int errorCode, String errorMessage) {
                showToastMessage(errorMessage);
            }

            @Override
            public void onComplete() {
                showToastMessage("修改成功");
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    public static void start(Activity activity, String userId, int requestCode) {
        Intent intent = new Intent(activity, ModifyPasswordActivity.class);
        intent.putExtra("key_user_id", userId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Checks old, new and confirm for emptiness in that order, then checks that new and confirm
     * match, and shows a toast only for the first failure. For example, new "abcdef" with confirm
     * "abcdeg" passes the emptiness checks and fails on the mismatch.
     */
    private boolean validateInputs() {
        oldPassword = oldPasswordInput.getText().toString();
        if (TextUtils.isEmpty(oldPassword)) {
            showToastMessage("旧密码不可为空");
            return false;
        }

        newPassword = newPasswordInput.getText().toString();
        if (TextUtils.isEmpty(newPassword)) {
            showToastMessage("新密码不可为空");
            return false;
        }

        String confirmPassword = confirmPasswordInput.getText().toString();
        if (TextUtils.isEmpty(confirmPassword)) {
            showToastMessage("二次密码不可为空");
            return false;
        }

        if (!TextUtils.equals(newPassword, confirmPassword)) {
            showToastMessage("两次新密码不一致");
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
        // Enabled only when the old password has at least 1 character and both new fields have at
        // least 6. Lengths 1, 6, 6 enable the button; lengths 1, 6, 5 disable it. Whether the two
        // new passwords match is checked later in validateInputs.
        boolean enabled = oldPasswordInput.getText().length() > 0
                && newPasswordInput.getText().length() >= 6
                && confirmPasswordInput.getText().length() >= 6;
        submitButton.setEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        setTitle3(R.string.modify_password_title);

        Intent intent = getIntent();
        userId = intent.getStringExtra("key_user_id");

        oldPasswordInput = (EditText) findViewById(R.id.old_password_input);
        // The activity watches all three inputs, so any edit re-evaluates the button.
        oldPasswordInput.addTextChangedListener(this);

        newPasswordInput = (EditText) findViewById(R.id.new_password_input);
        newPasswordInput.addTextChangedListener(this);

        confirmPasswordInput = (EditText) findViewById(R.id.confirm_password_input);
        confirmPasswordInput.addTextChangedListener(this);

        submitButton = (Button) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }
}
