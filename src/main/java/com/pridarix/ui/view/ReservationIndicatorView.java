/*
 * Overlay bar for reservations, inflated with an indicator area, left and right texts, a progress
 * bar, a reminder text and a dismissible hint image. Taps on the left, right, reminder and
 * hint-close views all come to onClick, which forwards each one to its listener field when that
 * field is non-null. reset returns the bar to a blank state: all four listeners are cleared and
 * every part, including the view itself, is hidden.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.pridarix.R;

public class ReservationIndicatorView extends FrameLayout implements View.OnClickListener {

    private View indicatorView;
    private View leftView;
    private View rightView;
    private View progressView;
    private View hintView;

    private OnClickListener leftListener;
    private OnClickListener rightListener;
    private OnClickListener thirdListener;
    private OnClickListener fourthListener;

    public ReservationIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.reservation_indicator, this, true);
        indicatorView = findViewById(R.id.indicator_layout);
        leftView = findViewById(R.id.leftText);
        leftView.setOnClickListener(this);
        rightView = findViewById(R.id.rightText);
        rightView.setOnClickListener(this);
        progressView = findViewById(R.id.progressBar);
        findViewById(R.id.reminderText).setOnClickListener(this);
        hintView = findViewById(R.id.hintImage);
        findViewById(R.id.close_hint).setOnClickListener(this);
        // Construction ends in the reset state, so the view starts gone and taps do nothing until
        // listeners are assigned.
        reset();
    }

    public void reset() {
        leftListener = null;
        rightListener = null;
        thirdListener = null;
        fourthListener = null;
        // The background is also made transparent, so a colour applied before reset does not
        // remain when the view is shown again.
        setBackgroundColor(Color.TRANSPARENT);
        indicatorView.setVisibility(View.GONE);
        leftView.setVisibility(View.GONE);
        rightView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // reminderText goes to thirdListener and close_hint goes to fourthListener; a null
        // listener swallows the tap.
        switch (v.getId()) {
            case R.id.close_hint:
                if (fourthListener != null) {
                    fourthListener.onClick(v);
                }
                break;
            case R.id.leftText:
                if (leftListener != null) {
                    leftListener.onClick(v);
                }
                break;
            case R.id.reminderText:
                if (thirdListener != null) {
                    thirdListener.onClick(v);
                }
                break;
            case R.id.rightText:
                if (rightListener != null) {
                    rightListener.onClick(v);
                }
                break;
        }
    }

}
