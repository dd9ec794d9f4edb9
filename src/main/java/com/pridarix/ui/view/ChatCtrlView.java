/*
 * Bottom bar of a chat screen. It holds a text input, speaker and microphone toggles, a send
 * button that replaces the more button while text is present, and a more panel with album and
 * camera choices. Clicks from the more button, send button, panel and both choosers all route
 * through onClick. onClick either swaps the panel against the soft keyboard or forwards to the
 * send and picture listeners. The toggles' checked states and click listeners are exposed through
 * setters and getters.
 */
package com.pridarix.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import app.logging.SystemUtils;
import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;

public class ChatCtrlView extends LinearLayout implements View.OnClickListener {
    private OnMsgSendListener msgSendListener;
    private Button moreButton;
    private EditText inputEdit;
    private Button sendButton;
    private ToggleButton speakerToggle;
    private ToggleButton micToggle;
    private View morePanel;
    private View.OnClickListener addMoreClickListener;
    private View cameraButton;
    private View pictureButton;
    private OnPictureChoiceListener pictureChoiceListener;

    public interface OnMsgSendListener {
        void onSend(String content);
    }

    public ChatCtrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_chat_control, this);
        this.setBackgroundColor(getColorCompat(android.R.color.transparent));
        speakerToggle = findViewById(R.id.speaker_imgbtn);
        micToggle = findViewById(R.id.mic_imgbtn);
        inputEdit = findViewById(R.id.msg_edit);
        inputEdit.requestFocus(); // 固定焦点框到聊天界面
        moreButton = findViewById(R.id.more_btn);
        sendButton = findViewById(R.id.send_btn);
        morePanel = findViewById(R.id.more_panel);

        pictureButton = findViewById(R.id.images_chooser);
        cameraButton = findViewById(R.id.camera_chooser);

        inputEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the panel when the user taps into the input; returning false leaves the
                // touch to the EditText, so it still gets focus and the cursor.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    morePanel.setVisibility(View.GONE);
                }
                return false;
            }
        });

        moreButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        // Registering the panel makes it clickable, so taps on its empty area are consumed; its id
        // matches no branch in onClick.
        morePanel.setOnClickListener(this);
        pictureButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);

        // This starting state matches an empty input: send hidden and disabled, more shown, panel
        // closed.
        sendButton.setEnabled(false);
        sendButton.setVisibility(GONE);
        morePanel.setVisibility(GONE);
        inputEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any character counts as text, even a space, so "  " already shows the send
                // button.
                if (s.length() > 0) {
                    sendButton.setEnabled(true);
                    sendButton.setVisibility(VISIBLE);
                    moreButton.setVisibility(GONE);
                } else {
                    sendButton.setEnabled(false);
                    sendButton.setVisibility(GONE);
                    moreButton.setVisibility(VISIBLE);
                }
            }
        });
    }

    private int getColorCompat(int selector) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return getContext().getResources().getColor(selector, getContext().getTheme());
        } else {
            return getContext().getResources().getColor(selector);
        }
    }

    /**
     * Closes both the keyboard and the more panel; unlike the more button, it never brings the
     * keyboard back.
     */
    public void hideKeyboardAndPanel(Activity activity) {
        SystemUtils.hideKeyboard(activity);
        morePanel.setVisibility(View.GONE);
    }

    public boolean isMicChecked() {
        return micToggle.isChecked();
    }

    public boolean isSpeakerChecked() {
        return speakerToggle.isChecked();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.more_btn) {
            // Closing the panel brings the keyboard back on the input, and opening it hides the
            // keyboard first, so only one of them shows at a time.
            if (morePanel.getVisibility() == View.VISIBLE) {
                morePanel.setVisibility(View.GONE);
                inputEdit.requestFocus();   // 固定焦点框到聊天界面
                // getContext() is cast to Activity here and in the else branch, so this view must
                // be inflated with an Activity context.
                SystemUtils.showKeyboard((Activity) getContext(), inputEdit);
            } else {
                SystemUtils.hideKeyboard((Activity) getContext());
                morePanel.setVisibility(View.VISIBLE);
            }
            // The host's listener runs after the toggle, on both opening and closing.
            if (addMoreClickListener != null) {
                addMoreClickListener.onClick(v);
            }
        } else if (id == R.id.send_btn) {
            // Without a listener the text stays in the input. With one, the text is handed over as
            // typed and the input is cleared, which the text watcher turns back into the more
            // button.
            if (msgSendListener != null) {
                String msg = inputEdit.getText().toString();
                msgSendListener.onSend(msg);
                inputEdit.setText("");
            }
        } else if (id == R.id.images_chooser) {
            if (pictureChoiceListener != null) {
                pictureChoiceListener.onPickFromAlbum();
                // The panel closes only when a listener took the choice; otherwise the tap leaves
                // it open.
                morePanel.setVisibility(View.GONE);
            }
        } else if (id == R.id.camera_chooser) {
            if (pictureChoiceListener != null) {
                pictureChoiceListener.onTakePhoto();
                morePanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * setChecked does not trigger the click listener set through setMicImgBtnOnClickListener, so a
     * state set in code is not reported back.
     */
    public void setMicImgBtnChecked(boolean checked) {
        micToggle.setChecked(checked);
    }

    public void setMicImgBtnOnClickListener(OnClickListener listener) {
        micToggle.setOnClickListener(listener);
    }

    public void setOnAddMoreClick(OnClickListener listener) {
        addMoreClickListener = listener;
    }

    public void setOnMsgSendListener(OnMsgSendListener listener) {
        msgSendListener = listener;
    }

    public void setOnPictrueChoiceListener(OnPictureChoiceListener listener) {
        pictureChoiceListener = listener;
    }

    public void setSpeakerImgBtnChecked(boolean checked) {
        speakerToggle.setChecked(checked);
    }

    public void setSpeakerImgBtnOnClickListener(OnClickListener listener) {
        speakerToggle.setOnClickListener(listener);
    }

    /**
     * Callbacks for the two choosers in the more panel; onClick calls one per tap and then closes
     * the panel.
     */
    public interface OnPictureChoiceListener {
        void onPickFromAlbum();

        void onTakePhoto();
    }
}
