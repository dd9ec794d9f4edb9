/*
 * Raise-hand control made of an image button and a label that act as one. Both share a touch
 * listener that greys the whole view while pressed and a click listener that calls this view's
 * performClick, so a click listener set on HandsupView receives taps on either child. setHandsupOn
 * swaps the icon and label between the raised and lowered states.
 */
package com.pridarix.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Scroller;
import android.widget.TextView;

import com.pridarix.R;

import app.logging.LogUtils;

public class HandsupView extends FrameLayout {

    private static String TAG = HandsupView.class.getSimpleName();

    private ImageButton handsupButton;
    private TextView handsupLabel;

    public HandsupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.meeting_handsup, this);
        new Scroller(context);
        // Starts transparent. The touch listener then switches the background between grey and
        // transparent.
        setBackgroundColor(getColorCompat(android.R.color.transparent));
        handsupButton = findViewById(R.id.btnHandUp);
        handsupLabel = findViewById(R.id.tvHandUp);
        handsupButton.setOnTouchListener(touchListener);
        handsupLabel.setOnTouchListener(touchListener);
        handsupButton.setOnClickListener(clickListener);
        handsupLabel.setOnClickListener(clickListener);
    }

    /**
     * On API 23 and later, getColor resolves the color against the current theme. Older releases
     * only have the single-argument overload.
     */
    @SuppressWarnings("deprecation")
    private int getColorCompat(int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getContext().getResources().getColor(resId, getContext().getTheme());
        } else {
            return getContext().getResources().getColor(resId);
        }
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logs, at warning level, each child click before forwarding it.
            LogUtils.logWarning(TAG, "onViewClient " + v);
            // Turns a click on either child into a click on the container, which runs the
            // container's own OnClickListener.
            HandsupView.this.performClick();
        }
    };

    private OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    setBackgroundColor(Color.GRAY);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    setBackgroundColor(Color.TRANSPARENT);
                    break;
                // When a second finger lifts, a copy of the event marked ACTION_UP is dispatched
                // through this view. obtain returns a new event owned by the caller, so it is
                // recycled after dispatch.
                case MotionEvent.ACTION_POINTER_UP:
                    MotionEvent evt = MotionEvent.obtain(event);
                    evt.setAction(MotionEvent.ACTION_UP);
                    HandsupView.this.dispatchTouchEvent(evt);
                    evt.recycle();
                    break;
            }
            // Returning false leaves the event to the child's default handling, so its press state
            // and click listener still work.
            return false;
        }
    };

    /**
     * true shows the grey hand with the cancel label. false restores the default hand with the
     * raise-hand label.
     */
    public void setHandsupOn(boolean on) {
        if (on) {
            handsupButton.setImageResource(R.drawable.hand_gray);
            handsupLabel.setText("取消举手");
        } else {
            handsupButton.setImageResource(R.drawable.img_meeting_room_hand);
            handsupLabel.setText("举手发言");
        }
    }
}
