/*
 * Collects a new email address, checks it, asks SessionManager to bind it to the signed-in user,
 * and on success opens BindingEmailForMatchIdentifyCodeActivity with that address. onCreate reads
 * the optional current address from the "KEY_EMAIL" extra before initViews runs, because both the
 * description text and the duplicate check in validateEmail depend on it. While the user types,
 * afterTextChanged keeps the next button disabled until Validator.isEmail accepts the text. On a
 * click, submitEmail checks the network and the input, then holds a loading dialog until the bind
 * callback arrives.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionEndCallback;
import app.logging.Validator;

public class BindingEmailForFetchIdentifyCodeActivity extends IdentifyCodeBaseActivity {

    private EditText emailEditText = null;
    private Button confirmButton;

    /**
     * Snapshot of the field taken by validateEmail; submitEmail sends and forwards this value, not
     * the live text.
     */
    private String inputEmail = "";
    /**
     * Replaced in onCreate by the intent extra, so it is null when the screen was opened through
     * start().
     */
    private String currentEmail = "";

    /**
     * With no current address the screen shows the first-time binding wording, and the duplicate
     * check cannot match.
     */
    public static void start(Context context) {
        startWithEmail(context, null);
    }

    public static void startWithEmail(Context context, String email) {
        Intent intent = new Intent(context, BindingEmailForFetchIdentifyCodeActivity.class);
        intent.putExtra("KEY_EMAIL", email);
        context.startActivity(intent);
    }

    protected void submitEmail() {
        if (!checkNetwork()) {
            return;
        }

        if (!validateEmail()) {
            return;
        }

        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();

        // Every callback path dismisses the dialog; errors only toast, so the user stays here to
        // correct the address.
        SessionManager.getInstance().bindMail(inputEmail, SessionManager.getInstance().getUser().getUserId(), new SessionEndCallback() {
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
                // Passes the validated snapshot, so edits made while the request was pending do
                // not reach the next screen.
                BindingEmailForMatchIdentifyCodeActivity.startWithEmail(activity, inputEmail);
                dialog.dismiss();
                // Finishing removes this step from the back stack, so backing out of the code
                // screen skips the address form.
                finish();
            }
        });
    }

    protected void initViews() {
        emailEditText = (EditText) findViewById(R.id.et_email);
        emailEditText.addTextChangedListener(BindingEmailForFetchIdentifyCodeActivity.this);

        TextView descView = (TextView) findViewById(R.id.tv_description);
        if (TextUtils.isEmpty(currentEmail)) {
            descView.setText("绑定邮箱地址后，下次可使用绑定的邮箱地址登录。");
        } else {
            descView.setText("更换邮箱地址后，下次可使用新的邮箱地址登录。当前邮箱地址:" + currentEmail);
        }

        confirmButton = (Button) findViewById(R.id.btn_next);
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });
    }

    /**
     * Checks run in order and the first failure toasts and returns false: empty, bad format, then
     * same as current.
     */
    protected boolean validateEmail() {
        inputEmail = emailEditText.getText().toString();
        if (TextUtils.isEmpty(inputEmail)) {
            showToastMessage("邮箱地址不可为空");
            return false;
        }

        if (!Validator.isEmail(inputEmail)) {
            showToastMessage("填写的邮箱地址格式不正确");
            return false;
        }

        if (TextUtils.equals(inputEmail, currentEmail)) {
            showToastMessage("更换的邮箱地址不能与当前的邮箱地址一致");
            return false;
        }

        return true;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // An empty field disables the button without calling Validator.isEmail; any other text is
        // enabled only if the validator accepts it.
        boolean enabled = editable.length() > 0 && Validator.isEmail(editable.toString());
        confirmButton.setEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_email_for_fetch_identifycode);
        setTitle3(R.string.binding_email_for_fetch_identifycode_activity_title);

        currentEmail = getIntent().getStringExtra("KEY_EMAIL");
        initViews();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
