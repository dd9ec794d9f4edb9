/*
 * Final step of password recovery: the user enters a new password twice and submits it with the
 * user id and validation code received through the launch extras. The confirm button is enabled
 * only when both fields hold at least six characters. Submitting checks the network, then checks
 * that the fields are non-empty and match, then calls SessionManager.findPassword behind a loading
 * dialog. On success it posts a PasswordResetEvent with the phone and closes; both error callbacks
 * show the error text.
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

import app.net.callback.SessionEndCallback;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.model.PasswordResetEvent;
import com.pridarix.ui.widget.dialog.LoadingDialog;

import com.obvora.model.conference.SessionManager;

import org.greenrobot.eventbus.EventBus;

public class FindPasswordActivity extends BaseActivity implements TextWatcher {
  private EditText newPasswordEdit = null;
  private EditText confirmEdit = null;

  private Button confirmButton = null;

  /**
   * Holds the password read by validateInput; submitNewPassword sends it only after validation
   * passes.
   */
  private String newPassword = "";
  private String userId = "";
  private String phone = "";
  private String validateCode = "";

  private void submitNewPassword() {
    if (!checkNetwork()) {
      return;
    }

    if (!validateInput()) {
      return;
    }

    final LoadingDialog dlg = new LoadingDialog(activity);
    dlg.show();

    // The dialog is dismissed in all three callbacks, so it closes whichever way the request ends.
    SessionManager.getInstance().findPassword(userId, newPassword, validateCode, new SessionEndCallback() {
      @Override
      public void onApiError(int errorCode, int nStatusCode, String errorDesp) {
        dlg.dismiss();
        showToastMessage(errorDesp);
      }

      @Override
      public void onSessionExpired(int errorCodeToQueue, int errorCodeForSessionExpired,
                                   String errorDesp) {
        dlg.dismiss();
        showToastMessage(errorDesp);
      }

      @Override
      public void onComplete() {
        dlg.dismiss();
        showToastMessage("设置新密码成功");

        // Only the phone is passed on; the password field of the event is an empty string.
        EventBus.getDefault().post(new PasswordResetEvent(phone, "", false));
        finish();
      }
    });
  }

  /**
   * These extra keys, including the differently cased "KEY_validate_code", must match those read
   * in onCreate.
   */
  public static void launch(Context activity, String phone, String userId, String validateCode) {
    Intent intent = new Intent(activity, FindPasswordActivity.class);
    intent.putExtra("key_userid", userId);
    intent.putExtra("key_phone", phone);
    intent.putExtra("KEY_validate_code", validateCode);
    activity.startActivity(intent);
  }

  /**
   * Checks run in order, so only the first problem found is shown as a toast. Length is not
   * checked here; the six-character rule applies only through afterTextChanged enabling the
   * button.
   */
  private boolean validateInput() {
    newPassword = newPasswordEdit.getText().toString();
    if (TextUtils.isEmpty(newPassword)) {
      showToastMessage("密码不可为空");
      return false;
    }

    String second = confirmEdit.getText().toString();
    if (TextUtils.isEmpty(second)) {
      showToastMessage("二次密码不可为空");
      return false;
    }

    if (!TextUtils.equals(newPassword, second)) {
      showToastMessage("两次密码不一致");
      return false;
    }

    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.set_password_activity);
    setTitle3(R.string.set_password);

    Intent intent = getIntent();
    // A launch without these extras leaves the fields null, which is then passed on as is.
    userId = intent.getStringExtra("key_userid");
    phone = intent.getStringExtra("key_phone");
    validateCode = intent.getStringExtra("KEY_validate_code");

    newPasswordEdit = findViewById(R.id.et_password);
    newPasswordEdit.addTextChangedListener(this);
    confirmEdit = findViewById(R.id.et_password_confrim);
    confirmEdit.addTextChangedListener(this);

    confirmButton = findViewById(R.id.btn_confrim);
    // Starts disabled because both fields are empty and no watcher has fired yet.
    confirmButton.setEnabled(false);
    confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitNewPassword();
      }
    });

    TextView phoneView = findViewById(R.id.tv_phone);
    phoneView.setText(phone);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable editable) {
    // For example, 6 and 5 characters keep the button disabled; 6 and 6 enable it even if the two
    // values differ, which validateInput then catches.
    boolean status = newPasswordEdit.getText().length() >= 6 && confirmEdit.getText().length() >= 6;
    confirmButton.setEnabled(status);
  }
}
