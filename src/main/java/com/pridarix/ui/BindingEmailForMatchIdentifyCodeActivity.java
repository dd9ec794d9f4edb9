/*
 * Second step of email binding: shows the address the code was mailed to, takes the code, and
 * sends the address and code to SessionManager.updateMail. On success it toasts and closes; on an
 * error it toasts and stays open. The confirm button unlocks after four characters. Both the
 * hardware back key and the toolbar home button go through a confirmation dialog, and only
 * confirming closes the screen.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import app.net.callback.SessionEndCallback;

public class BindingEmailForMatchIdentifyCodeActivity extends IdentifyCodeBaseActivity {

    private EditText codeEditText;
    private Button confirmButton;

    /**
     * Filled by validateCode right before the request; submitCode sends this snapshot.
     */
    private String verifyCode = "";
    /**
     * Taken from the "KEY_EMAIL" extra in onCreate; it is both shown in the hint and sent with the
     * code.
     */
    private String email = "";

    public static void startWithEmail(Context context, String email) {
        Intent intent = new Intent(context, BindingEmailForMatchIdentifyCodeActivity.class);
        intent.putExtra("KEY_EMAIL", email);
        context.startActivity(intent);
    }

    protected void submitCode() {
        if (!checkNetwork()) {
            return;
        }

        if (!validateCode()) {
            return;
        }

        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();

        // The dialog is dismissed on all three callbacks; only onComplete finishes the activity.
        SessionManager.getInstance().updateMail(email, verifyCode, new SessionEndCallback() {
            @Override
            public void onApiError(int httpCode, int code, String message) {
                showToastMessage(message);
                dialog.dismiss();
            }

            @Override
            public void onSessionExpired(int httpCode, int code, String message) {
                showToastMessage(message);
                dialog.dismiss();
            }

            @Override
            public void onComplete() {
                showToastMessage("绑定成功");
                dialog.dismiss();
                finish();
            }
        });
    }

    protected void initViews() {
        TextView descView = (TextView) findViewById(R.id.tv_code_hint);
        // Relies on onCreate having set email before initViews is called.
        descView.setText("验证码已通过邮件发送到" + email + "，请前往该邮箱获取");

        codeEditText = (EditText) findViewById(R.id.et_code);
        codeEditText.addTextChangedListener(this);

        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });
    }

    /**
     * Only rejects empty input; the length rule lives in afterTextChanged, which controls whether
     * the button can be pressed.
     */
    protected boolean validateCode() {
        verifyCode = codeEditText.getText().toString();
        if (TextUtils.isEmpty(verifyCode)) {
            showToastMessage("验证码不可为空");
            return false;
        }

        return true;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // For example, "123" keeps the button disabled and "1234" enables it; no upper limit is
        // applied.
        boolean enabled = codeEditText.getText().length() >= 4;
        confirmButton.setEnabled(enabled);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so dismissing the dialog without confirming keeps the
        // screen open.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCallback(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                BindingEmailForMatchIdentifyCodeActivity.this.finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_email_for_match_identifycode);
        setTitle3(R.string.binding_email_for_match_identifycode_activity_title);

        email = getIntent().getStringExtra("KEY_EMAIL");
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Routes the toolbar home button through the same confirmation as the back key instead
            // of the default up navigation.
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
