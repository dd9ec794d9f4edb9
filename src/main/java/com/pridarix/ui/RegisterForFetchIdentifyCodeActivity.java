/*
 * First sign-up step: the user types a phone number and receives a verification code. Each edit
 * shows a spaced copy of the input in phoneHint and enables the next button only for exactly 11
 * characters that pass the inherited isValidInput. submit checks the network and the trimmed
 * input, then calls sendValidCode with the flag set to false. On success it hands the phone and
 * the returned "identifier" to RegisterForMatchIdentifyCodeActivity and closes itself. onCreate
 * must run initViews before using titleView, because that field is assigned there.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.util.LinkClickSpan;
import com.obvora.model.conference.SessionManager;

import app.net.callback.ResultCallback;
import app.notify.CrashLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册，获取验证码
 *
 */
public class RegisterForFetchIdentifyCodeActivity extends IdentifyCodeBaseActivity {
    private Button nextButton;
    private TextView phoneHint;
    private EditText phoneInput;
    private TextView titleView;
    private String phone = "";

    /**
     * 将文字中指定区间设为可点击的链接
     */
    private void linkify(TextView textView, int startIndex, int endIndex, View.OnClickListener clickListener) {
        // The text is trimmed before the spans are applied, so startIndex and endIndex count from
        // the first non-blank character. An endIndex beyond the text length makes setSpan throw.
        String source = textView.getText().toString().trim();
        SpannableString spannableString = new SpannableString(source);
        // The click span and the colour span cover the same half-open range.
        spannableString.setSpan(new LinkClickSpan(clickListener), startIndex, endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#155cf7")),
                startIndex, endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        // Without LinkMovementMethod, the TextView would not deliver taps to the clickable span.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, RegisterForFetchIdentifyCodeActivity.class);
        context.startActivity(intent);
    }

    protected void submit() {
        if (!checkNetwork()) {
            return;
        }

        if (!validateInput()) {
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
        // 发送验证码
        SessionManager.getInstance().sendValidCode(phone, 0, false, new ResultCallback() {
            @Override
            public void onSuccess(String responses) {
                try {
                    JSONObject jsonObject = new JSONObject(responses);
                    // optString yields an empty string when the key is absent, so the next screen
                    // can receive an empty identifier.
                    String identify = jsonObject.optString("identifier");
                    RegisterForMatchIdentifyCodeActivity.start(activity, phone, identify);
                    loadingDialog.dismiss();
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
        titleView = (TextView) findViewById(R.id.title_view);

        phoneInput = (EditText) findViewById(R.id.phone_input);
        phoneInput.addTextChangedListener(this);

        phoneHint = (TextView) findViewById(R.id.phone_hint);

        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        // 用户版权协议
        TextView protocolText = (TextView) findViewById(R.id.proclotol_view);
        // Characters 11 through 19 of the trimmed protocol text become the link; changing that
        // text means changing these offsets.
        linkify(protocolText, 11, 20, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserProtocolsActivity.start(activity);
            }
        });
    }

    protected boolean validateInput() {
        // validate
        phone = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToastMessage("号码不可为空");
            return false;
        }

        if (!isValidInput(phone)) {
            showToastMessage("号码格式不正确");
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
        int length = s.toString().length();
        if (length > 0) {
            phoneHint.setVisibility(View.VISIBLE);
            // Inserts two spaces after indices 2, 6 and 10. Example: "13812345678" becomes "138
            // 1234  5678  ".
            char[] array = s.toString().toCharArray();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < array.length; i++) {
                if (i % 4 == 2) {
                    builder.append(array[i]);
                    builder.append("  ");
                } else {
                    builder.append(array[i]);
                }
            }
            phoneHint.setText(builder.toString());
        } else {
            // GONE also removes the hint's layout space when the field is empty.
            phoneHint.setVisibility(View.GONE);
        }

        int len = s.length();
        // The exact length check means any extra character, including a space, disables the
        // button.
        boolean enabled = len == 11 && isValidInput(s.toString());
        nextButton.setEnabled(enabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_for_fetch_identify);
        setTitle3(R.string.info_register_fetch_code);
        // Assigns titleView, so it must come before the setText below.
        initViews();
        titleView.setText("请输入您的手机号");
    }
}
