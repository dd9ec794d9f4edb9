/*
 * Single message view that switches between three states: a loading text with no icon, a blank
 * icon-only state, and a message with an icon and an optional click action on the whole view. Each
 * state sets the text, the top drawable and the click listener, so every switch fully replaces the
 * previous state.
 */
package com.pridarix.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridarix.R;

/**
 * 不同状态的空视图
 */
public class EmptyIndicatorView extends FrameLayout {
    private TextView messageView;

    public EmptyIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.empty_indicator, this);
        messageView = findViewById(R.id.tvMessage);
        messageView.setText("");
    }

    public void showLoading() {
        messageView.setText("正在加载...");
        // Zeros remove any icon left over from showBlank or showMessage.
        messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Clearing the listener stops a tap during loading from running the action set by an
        // earlier showMessage call.
        setOnClickListener(null);
    }

    public void showBlank() {
        messageView.setText("");
        messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_net_null, 0, 0);
        setOnClickListener(null);
    }

    /**
     * A null listener leaves the view with no click action, as in the other two states.
     */
    public void showMessage(String message, OnClickListener onClickListener) {
        messageView.setText(message);
        messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_noinfo, 0, 0);
        setOnClickListener(onClickListener);
    }
}
