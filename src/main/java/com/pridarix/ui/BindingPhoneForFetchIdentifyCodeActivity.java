/*
 * Collects a new phone number and requests a verification code for it through
 * SessionManager.sendValidCode. It then opens BindingPhoneForMatchIdentifyCodeActivity with the
 * number and the "identifier" read from the JSON reply. afterTextChanged unlocks the next button
 * only when the number has exactly 11 characters and isValidInput accepts it. validatePhone is
 * checked again on submit and rejects only empty input or the current number. The optional current
 * number arrives in "KEY_PHONE" and is read before initViews builds the description.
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

import app.net.callback.ResultCallback;
import app.notify.CrashLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingPhoneForFetchIdentifyCodeActivity extends IdentifyCodeBaseActivity {

    private EditText phoneEditText = null;
    private Button confirmButton;

    /**
     * Snapshot taken by validatePhone; it is both the number sent for the code and the number
     * passed to the next screen.
     */
    private String inputPhone = "";
    private String currentPhone = "";

    public static void start(Context context) {
        startWithPhone(context, null);
    }

    public static void startWithPhone(Context context, String phone) {
        Intent intent = new Intent(context, BindingPhoneForFetchIdentifyCodeActivity.class);
        intent.putExtra("KEY_PHONE", phone);
        context.startActivity(intent);
    }

    protected void submitPhone() {
        if (!checkNetwork()) {
            return;
        }

        if (!validatePhone()) {
            return;
        }

        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();

        // The literal arguments 2 and false are passed unchanged; the resend on the next screen
        // uses the same call with true.
        SessionManager.getInstance().sendValidCode(inputPhone, 2, false, new ResultCallback() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    // optString does not throw when the key is missing, so a valid JSON body
                    // without "identifier" still moves on to the next screen.
                    String identifier = jsonObject.optString("identifier");

                    BindingPhoneForMatchIdentifyCodeActivity.startWithIdentifier(activity, inputPhone, identifier);
                    dialog.dismiss();
                    finish();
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

    protected void initViews() {
        phoneEditText = (EditText) findViewById(R.id.et_phone);
        phoneEditText.addTextChangedListener(this);

        TextView descView = (TextView) findViewById(R.id.tv_description);
        if (TextUtils.isEmpty(currentPhone)) {
            descView.setText("绑定手机号后，下次可使用绑定的手机号登录。");
        } else {
            descView.setText("更换手机号后，下次可使用新的手机号登录。当前手机号:" + currentPhone);
        }

        confirmButton = (Button) findViewById(R.id.btn_next);
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPhone();
            }
        });
    }

    /**
     * No format check is done here; the button gating in afterTextChanged is the only length and
     * pattern check.
     */
    protected boolean validatePhone() {
        inputPhone = phoneEditText.getText().toString();
        if (TextUtils.isEmpty(inputPhone)) {
            showToastMessage("手机号不可为空");
            return false;
        }

        // Same rule as the email flow: TextUtils.equals is false when currentPhone is null, so a
        // first binding never trips it.
        if (TextUtils.equals(inputPhone, currentPhone)) {
            showToastMessage("更换的手机号不能与当前的手机号一致");
            return false;
        }

        return true;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Traced by length: 10 disables silently; 11 accepted by isValidInput enables; 11 rejected
        // toasts and disables; 12 or more toasts and disables.
        int length = phoneEditText.getText().length();
        if (length > 11) {
            showToastMessage("号码长度不正确，请检查号码是否正确");
            confirmButton.setEnabled(false);
        } else if (length == 11) {
            if (!isValidInput(editable.toString())) {
                showToastMessage("暂时不支持此类号码注册，请检查号码是否正确");
            }
            confirmButton.setEnabled(isValidInput(editable.toString()));
        } else {
            confirmButton.setEnabled(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_phone_for_fetch_identifycode);
        setTitle3(R.string.binding_phone_for_fetch_identifycode_activity_title);

        // Must come before initViews, which chooses the description from this value.
        currentPhone = getIntent().getStringExtra("KEY_PHONE");
        initViews();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
