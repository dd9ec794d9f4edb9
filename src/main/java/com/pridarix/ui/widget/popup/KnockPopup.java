/*
 * Full-screen popup that asks to join a conference room. The user types a reason, requestJoin
 * sends it with the conference and user ids through knockConfroom, and the "state" in the response
 * picks the next step. State 1 or 2 hands the returned confid to the KnockListener, and state 3
 * shows a refusal message. Any other state locks the inputs and starts a handler-driven countdown,
 * whose 256 messages relabel the button and call pollKnockState with the saved knockId until state
 * 1 accepts and dismisses or state 3 refuses. Message 257 restores the inputs, and dismissal
 * cancels pending ticks and releases the sound player.
 */
package com.pridarix.ui.widget.popup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.notify.CrashLogger;
import app.net.callback.SessionAwareCallback;

import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.util.SoundPlayer;
import com.obvora.model.conference.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class KnockPopup extends PopupWindow implements View.OnClickListener {

    private Context context;
    private EditText reasonField;
    private Button submitButton;
    private View closeButton;
    private String confId;
    private String userId;
    private KnockListener listener;
    /**
     * Seconds left in the polling window: set to 10 when a knock is pending and lowered once per
     * 256 message.
     */
    private int countdown = 0;

    /**
     * Bound to the looper of the thread that builds the popup, so that thread must have one, and
     * the view updates below run on it.
     */
    private final Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 256) {
                // The post-decrement shows the current value and then lowers it. Starting at 10,
                // the labels read 10 down to 0 over 11 ticks about a second apart. Ticks 10 to 1
                // also poll. After the 0 label, countdown is -1, so the 257 message ends the wait
                // without a poll.
                submitButton.setText(String.format("再敲一次(%d)", countdown--));
                if (countdown >= 0) {
                    handler.sendEmptyMessageDelayed(256, 1000);
                    pollKnockState();
                } else {
                    // Restoring the inputs lets the user knock again once the window runs out with
                    // no decision.
                    handler.sendEmptyMessage(257);
                }
            } else if (msg.what == 257) {
                submitButton.setText("敲门");
                closeButton.setEnabled(true);
                submitButton.setEnabled(true);
                reasonField.setEnabled(true);
            }
        }
    };

    /**
     * Set while a poll is in flight so a slow response can't overlap the next tick's poll; every
     * callback path clears it.
     */
    private boolean requesting = false;
    /**
     * Returned by the knock request and reused by every poll; only requestJoin's success path sets
     * it.
     */
    private String knockId;
    private TextView messageText;
    SoundPlayer progress;

    public KnockPopup(Context context, String confId, String userId) {
        super(context);

        this.context = context;
        this.confId = confId;
        this.userId = userId;
        View view = LayoutInflater.from(context).inflate(R.layout.popup_knockdoor, null);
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

        reasonField = (EditText) view.findViewById(R.id.editText_knock_reason);
        reasonField.addTextChangedListener(
                new SimpleTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        boolean hasText = !TextUtils.isEmpty(editable.toString());
                        submitButton.setEnabled(hasText);
                    }
                }
        );

        messageText = (TextView) view.findViewById(R.id.text_conf_msg);
        progress = new SoundPlayer(context);
        setOnDismissListener(
                new OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Removing queued ticks stops polling once the popup closes; the 257
                        // message then re-enables the inputs so the popup is usable if shown
                        // again.
                        handler.removeMessages(256);
                        handler.removeMessages(257);
                        handler.sendEmptyMessage(257);
                        progress.release();
                    }
                }
        );
    }

    private void requestJoin(String reason) {
        final LoadingDialog loading = new LoadingDialog(context);
        loading.show();
        SessionManager.getInstance().knockConfroom(confId, userId, reason,
                new SessionAwareCallback() {
                    @Override
                    public void onSuccess(String body) {
                        loading.dismiss();
                        // The sound plays before parsing, so it plays even when the body turns out
                        // not to be JSON.
                        progress.playKnockSound();
                        try {
                            JSONObject json = new JSONObject(body);
                            knockId = json.optString("knockId");
                            int acceptState = json.optInt("state");
                            // States 1 and 2 go straight to the listener without dismissing here.
                            // Any value other than 1, 2 or 3, including the 0 that optInt returns
                            // when "state" is missing, falls to the countdown branch.
                            if (acceptState == 1 || acceptState == 2) {
                                if (listener != null) {
                                    listener.onKnockAccepted(json.optString("confid"));
                                }
                            } else if (acceptState == 3) {
                                String msg = json.optString("msg");
                                if (TextUtils.isEmpty(msg)) {
                                    msg = "拒绝申请加入会议";
                                }
                                messageText.setText(msg);
                            } else {
                                closeButton.setEnabled(false);
                                submitButton.setEnabled(false);
                                reasonField.setEnabled(false);
                                // The first tick is sent with no delay, so the label and the first
                                // poll happen at once and later ticks follow every second.
                                countdown = 10;
                                handler.sendEmptyMessage(256);
                            }
                        } catch (JSONException e) {
                            CrashLogger.logException(e);
                        }
                    }

                    @Override
                    public void onApiError(int code, int subCode, String message) {
                        loading.dismiss();
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSessionExpired(int code, int subCode, String message) {
                        loading.dismiss();
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    private void pollKnockState() {
        if (requesting) {
            return;
        }
        requesting = true;
        SessionManager.getInstance().getConfroomKnock(confId, knockId,
                new SessionAwareCallback() {
                    @Override
                    public void onSuccess(String body) {
                        try {
                            JSONObject json = new JSONObject(body);
                            int state = json.optInt("state");
                            if (state == 1) {
                                // The remaining ticks are cancelled before dismissing, and the 257
                                // message re-enables the inputs.
                                handler.removeMessages(256);
                                handler.sendEmptyMessage(257);
                                if (listener != null) {
                                    listener.onKnockAccepted(json.optString("confid"));
                                }
                                dismiss();
                            } else if (state == 3) {
                                String msg = json.optString("msg");
                                if (TextUtils.isEmpty(msg)) {
                                    msg = "您的申请未通过";
                                }
                                messageText.setText(msg);
                                handler.removeMessages(256);
                                handler.sendEmptyMessage(257);
                            }
                        } catch (JSONException e) {
                            CrashLogger.logException(e);
                        }
                        // Cleared after parsing, so a body that fails to parse still lets the next
                        // tick poll again.
                        requesting = false;
                    }

                    @Override
                    public void onApiError(int code, int subCode, String message) {
                        requesting = false;
                    }

                    @Override
                    public void onSessionExpired(int code, int subCode, String message) {
                        requesting = false;
                    }
                }
        );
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
                String reason = reasonField.getText().toString();
                if(TextUtils.isEmpty(reason)){
                    Toast.makeText(context,  "敲门理由不可为空", Toast.LENGTH_SHORT).show();
                } else {
                    requestJoin(reasonField.getText().toString());
                    // Clearing the message removes any earlier refusal text once a new knock is
                    // sent.
                    messageText.setText("");
                }
                break;
            }
        }
    }

    public void setListener(KnockListener listener) {
        this.listener = listener;
    }

    public void setReasonText(String reason) {
        reasonField.setText(reason);
        // Moves the cursor to the end of the text; the check also covers null, where length()
        // can't be called.
        if (!TextUtils.isEmpty(reason)) {
            reasonField.setSelection(reason.length());
        }
    }

    public interface KnockListener {
        void onKnockAccepted(String confid);
    }
}
