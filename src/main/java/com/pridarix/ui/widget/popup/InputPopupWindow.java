/*
 * Shows a full-screen popup with one text field, a submit button and a close area. A text watcher
 * keeps submit enabled only while the field is non-empty; a submit hands the raw text to the
 * listener and closes the popup, and the close area just dismisses it.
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

import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;

/**
 * Asks for one line of text (e.g. the reason for declining an event) and hands it to the listener.
 */
public class InputPopupWindow extends PopupWindow implements View.OnClickListener {

    private EditText inputField;
    private Button submitButton;
    private InputListener listener;

    public InputPopupWindow(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.popup_input_window, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable lets the EditText receive keyboard input, and with outside touches enabled a
        // touch outside the window dismisses it.
        setFocusable(true);
        setAnimationStyle(R.style.popup_anim_alpha);
        setBackgroundDrawable(null);
        setOutsideTouchable(true);

        view.findViewById(R.id.layout_close).setOnClickListener(this);
        submitButton = (Button) view.findViewById(R.id.btn_submit_confrom_id);
        submitButton.setOnClickListener(this);
        // Starts disabled because the field starts empty; the watcher below enables it once text
        // is typed.
        submitButton.setEnabled(false);
        inputField = (EditText) view.findViewById(R.id.editText_conf_id);
        inputField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                submitButton.setEnabled(!TextUtils.isEmpty(editable.toString()));
            }
        });
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_close) {
            dismiss();
        } else if (v.getId() == R.id.btn_submit_confrom_id) {
            // The text is passed untrimmed, so spaces alone count as input.
            String input = inputField.getText().toString();
            // A second guard besides the disabled button: an empty field leaves the popup open and
            // calls no listener.
            if (TextUtils.isEmpty(input)) {
                return;
            }
            if (listener != null) {
                listener.onInput(input);
            }
            dismiss();
        }
    }

    public interface InputListener {
        void onInput(String text);
    }
}
