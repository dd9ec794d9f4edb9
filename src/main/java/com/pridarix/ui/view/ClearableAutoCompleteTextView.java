/*
 * Applies the clear-icon behaviour to an AppCompat auto-complete field. The right compound
 * drawable is visible only while the field is focused and non-empty, and releasing a touch over it
 * sets the text to an empty string. The focus listener, the text watcher and the touch handler all
 * route through setClearIconVisible, which swaps only the right drawable.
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

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.pridarix.R;

public class ClearableAutoCompleteTextView extends AppCompatAutoCompleteTextView implements View.OnFocusChangeListener, TextWatcher {

    private Drawable clearDrawable;

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClearIcon();
    }

    @SuppressLint("NewApi")
    private void initClearIcon() {
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = loadDrawable(R.drawable.icon_label_close);
        }
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    @SuppressLint("NewApi")
    protected Drawable loadDrawable(int resId) {
        // The theme-aware getDrawable overload exists from API 21; older versions fall back to the
        // one-argument form, and the lint suppression covers the newer call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getContext().getResources().getDrawable(resId, getContext().getTheme());
        } else {
            return getContext().getResources().getDrawable(resId);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Regaining focus restores the icon only when text is already present; losing focus
            // always hides it.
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
                // The icon is present only when setClearIconVisible(true) last ran, so a tap on
                // the right side of an empty field does nothing; the event still goes to super so
                // focus and cursor handling keep working.
                if (getCompoundDrawables()[2] != null) {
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
        // Left, top and bottom drawables are carried over unchanged, so only the right slot is
        // toggled.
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
