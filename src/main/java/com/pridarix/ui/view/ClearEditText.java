/*
 * Adds a clear button to an EditText. The right compound drawable shows only while the field has
 * focus and holds text, and a touch released over it empties the field. Focus changes and text
 * edits both feed setClearIconVisible. Emptying the text through the tap re-enters onTextChanged,
 * which then hides the icon again.
 */
package com.pridarix.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.pridarix.R;

/**
 * 清空输入框的EditText
 */
public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {

    private Drawable clearDrawable;

    public ClearEditText(Context context, AttributeSet attrs) {
        // Delegates with editTextStyle as the default style attribute, so both constructors end in
        // initClearIcon.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClearIcon();
    }

    @SuppressLint("NewApi")
    private void initClearIcon() {
        // Index 2 is the right drawable in left, top, right, bottom order; a drawableRight given
        // in XML is kept as the icon, otherwise the bundled close icon is loaded.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = loadDrawable(R.drawable.icon_label_close);
        }
        // Bounds must be set here because setCompoundDrawables draws with the drawable's own
        // bounds rather than its intrinsic size.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        setClearIconVisible(false);
        // The view listens to itself; a later outside call to setOnFocusChangeListener replaces
        // this listener, and the icon then stops following focus.
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @SuppressLint("NewApi")
    protected Drawable loadDrawable(int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getContext().getResources().getDrawable(resId, getContext().getTheme());
        } else {
            return getContext().getResources().getDrawable(resId);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // If not focused, do nothing
        if (!isFocused()) {
            return;
        }
        setClearIconVisible(s.length() > 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (getCompoundDrawables()[2] != null) {
                    // The hit area is the strip between the drawable's left edge and the right
                    // padding: with width 300, paddingRight 10 and totalPaddingRight 50, a release
                    // at any x between 250 and 290 clears the text.
                    boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
                            && (event.getX() < (getWidth() - getPaddingRight()));
                    if (touchable) {
                        this.setText("");
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                right, getCompoundDrawables()[3]);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
