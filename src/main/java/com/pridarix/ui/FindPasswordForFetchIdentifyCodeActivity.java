/*
 * First step of password recovery: the user enters a phone number and requests a validation code
 * for it. While typing, the number is shown split into groups, and Next is enabled only for
 * exactly 11 characters that pass isValidInput. Next trims and validates the number, calls
 * SessionManager.sendValidCode behind a loading dialog, and on success passes the phone and the
 * returned identifier to the next screen and closes. On failure the error text is shown and the
 * screen stays open.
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

import app.net.callback.ResultCallback;
import app.notify.CrashLogger;

import com.pridarix.R;
import com.pridarix.ui.widget.dialog.LoadingDialog;

import com.obvora.model.conference.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordForFetchIdentifyCodeActivity extends IdentifyCodeBaseActivity {
  private EditText phoneEdit;

  private Button nextButton;
  private TextView formattedPhoneView;

  private String phone = "";

  public static void launch(Context activity) {
    Intent intent = new Intent(activity, FindPasswordForFetchIdentifyCodeActivity.class);
    activity.startActivity(intent);
  }

  protected void requestIdentifyCode() {
    if (!checkNetwork()) {
      return;
    }

    if (!validatePhone()) {
      return;
    }

    final LoadingDialog dlg = new LoadingDialog(activity);
    dlg.show();

    // The phone used here is the trimmed value stored by validatePhone.
    SessionManager.getInstance().sendValidCode(phone, 1, false, new ResultCallback() {
      @Override
      public void onSuccess(String result) {
        try {
          JSONObject json = new JSONObject(result);
          // A missing "identifier" key gives an empty string rather than an exception, so the next
          // screen still opens.
          String identifier = json.optString("identifier");
          FindPasswordForMatchIdentifyCodeActivity.launch(activity, phone, identifier);

          dlg.dismiss();
          finish();
        } catch (JSONException e) {
          // On malformed JSON the dialog closes but the screen stays open with no message.
          CrashLogger.logException(e);
          dlg.dismiss();
        }
      }

      @Override
      public void onFailure(int errorCode, int errorTipMode, String errorDesp) {
        dlg.dismiss();
        showToastMessage(errorDesp);
      }
    });
  }

  protected void initViews() {
    TextView tipTextView = findViewById(R.id.tip_view);

    phoneEdit = findViewById(R.id.edit_phone);
    // The activity receives the text events; afterTextChanged below handles them.
    phoneEdit.addTextChangedListener(this);

    formattedPhoneView = findViewById(R.id.formatted_phone_view);

    nextButton = findViewById(R.id.btn_next_step);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestIdentifyCode();
      }
    });
  }

  protected boolean validatePhone() {
    // The value is trimmed here, whereas the enablement check in afterTextChanged uses the
    // untrimmed text.
    phone = phoneEdit.getText().toString().trim();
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
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.fetch_identify_code_activity);
    setTitle3(R.string.find_password);

    initViews();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable editable) {
    if (editable.toString().length() > 0) {
      formattedPhoneView.setVisibility(View.VISIBLE);

      // Insert spacing to group the digits for display
      char[] resultBytes = editable.toString().toCharArray();
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < resultBytes.length; i++) {
        // Appends two spaces after positions 2, 6 and 10, e.g. "13812345678" becomes "138  1234
        // 5678  ", including the trailing spaces.
        if (i % 4 == 2) {
          sb.append(resultBytes[i]);
          sb.append("  ");
        } else {
          sb.append(resultBytes[i]);
        }
      }
      formattedPhoneView.setText(sb.toString());
    } else {
      formattedPhoneView.setVisibility(View.GONE);
    }

    // The button requires exactly 11 characters, while validatePhone rejects only empty or invalid
    // input.
    boolean enable = editable.length() == 11 && isValidInput(editable.toString());
    nextButton.setEnabled(enable);
  }
}
