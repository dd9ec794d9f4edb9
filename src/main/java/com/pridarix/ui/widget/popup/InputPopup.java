/*
 * Full-screen popup that collects a typed entry and passes it, along with the target id given at
 * construction, to SessionManager.joinConference. The submit button is enabled only while the
 * field has text. It is disabled while the request runs and re-enabled on each callback outcome.
 * On success, the response's "confid" goes to the ConfirmListener and the popup dismisses itself;
 * API errors and session expiry show the server message as a toast.
 */
package com.pridarix.ui.widget.popup;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.net.callback.SessionAwareCallback;

import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;
import com.obvora.model.conference.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class InputPopup extends PopupWindow implements View.OnClickListener {

    private Context context;
    private EditText inputField;
    private View closeButton;
    private Button submitButton;
    private String targetId;
    private ConfirmListener listener;

    public InputPopup(Context context, String targetId) {
        super(context);
        this.context = context;
        this.targetId = targetId;
        View view = LayoutInflater.from(context).inflate(R.layout.popup_inputconfrom, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.popup_anim_alpha);
        setBackgroundDrawable(null);
        setOutsideTouchable(true);

        closeButton = view.findViewById(R.id.layout_close);
        closeButton.setOnClickListener(this);

        submitButton = (Button) view.findViewById(R.id.btn_submit_confrom_id);
        submitButton.setOnClickListener(this);

        inputField = (EditText) view.findViewById(R.id.editText_conf_id);
        inputField.addTextChangedListener(
                new SimpleTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Runs on each edit, so clearing the field disables submitting again;
                        // nothing here sets the state before the first edit, so the button starts
                        // however the inflated layout leaves it.
                        boolean hasText = !TextUtils.isEmpty(editable.toString());
                        submitButton.setEnabled(hasText);
                    }
                }
        );

        setOnDismissListener(
                new OnDismissListener() {
                    @Override
                    public void onDismiss() {

                    }
                }
        );
    }

    private void submit(String reason) {
        // Disabling the button first stops a second tap from sending a duplicate request while
        // this one is pending; every callback below turns it back on.
        submitButton.setEnabled(false);
        SessionManager.getInstance().joinConference(targetId, reason,
                new SessionAwareCallback() {
                    @Override
                    public void onSuccess(String body) {
                        submitButton.setEnabled(true);
                        // Stays an empty string when the body isn't valid JSON, and optString also
                        // returns an empty string when "confid" is absent, so onConfirmed can
                        // receive "".
                        String conf = "";
                        try {
                            JSONObject decode = new JSONObject(body);
                            conf = decode.optString("confid");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Dismissal happens only inside this check, so without a listener the
                        // popup stays open after a successful join.
                        if (listener != null) {
                            listener.onConfirmed(conf);
                            dismiss();
                        }
                    }

                    @Override
                    public void onApiError(int code, int subCode, String message) {
                        submitButton.setEnabled(true);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSessionExpired(int code, int subCode, String message) {
                        submitButton.setEnabled(true);
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                    }
                }
        );
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.layout_close: {
                dismiss();
                break;
            }
            case R.id.btn_submit_confrom_id: {
                // This repeats the empty check even though the watcher disables the button, which
                // covers taps made before any text event has fired; the typed text is passed as
                // the reason argument.
                String input = inputField.getText().toString();
                if (TextUtils.isEmpty(input)) {
                    return;
                }
                submit(input);
                break;
            }
        }
    }

    public interface ConfirmListener {
        void onConfirmed(String confid);
    }
}
