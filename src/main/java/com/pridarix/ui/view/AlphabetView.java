/*
 * Draws a vertical index of A to Z plus "#" and turns touches on it into letter selections. Each
 * touch maps its y position to one of 27 equal slots. When the slot changes, the view tells the
 * listener and an optional hint TextView, and highlights that letter. Lifting or cancelling clears
 * the highlight and hides the hint. onDraw uses the same slot height, so the drawn letters line up
 * with the touch areas.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.logging.DensityUtils;
import com.pridarix.R;

/**
 * 带字母视图控件
 *
 */
public class AlphabetView extends View {

    /**
     * Order matters, because a slot index computed from a touch is used directly as an index into
     * this array.
     */
    public static String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private Paint paint = new Paint();
    private TextView letterHintView;
    private OnLetterChangedListener listener;
    /**
     * -1 means nothing is selected; it never equals a valid slot, so the first touch always
     * reports a letter.
     */
    private int selectedIndex = -1;

    public interface OnLetterChangedListener {
        public void onLetterChanged(String s);
    }


    /**
     * From API 23 the theme-aware getColor overload is used; older versions use the overload
     * without a theme.
     */
    private int getColorCompat(int selector) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return getResources().getColor(selector, getContext().getTheme());
        } else {
            return getResources().getColor(selector);
        }
    }

    public AlphabetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AlphabetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float y = event.getY();
        int oldSelectedIndex = selectedIndex;
        AlphabetView.OnLetterChangedListener listener = this.listener;
        // Maps y to a slot: on a 540 px tall view, y = 100 gives 100 / 540 * 27 = 5, which is "F".
        // The cast truncates toward zero, so y between -20 and 0 still gives slot 0. A y at or
        // past the bottom gives 27, which is ignored below.
        int c = (int) (y / (float) getHeight() * (float) LETTERS.length);
        switch (action) {
            // Only ACTION_UP and ACTION_CANCEL clear the highlight. Every other action takes the default branch.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(getColorCompat(android.R.color.transparent));
                selectedIndex = -1;
                invalidate();
                if (letterHintView != null) {
                    letterHintView.setVisibility(INVISIBLE);
                }
                break;
            default:
                setBackgroundResource(R.drawable.selectable_rounded_bg);
                // The listener fires only when the slot changes, so moving within one letter's
                // slot reports it once.
                if (oldSelectedIndex != c) {
                    if (c >= 0 && c < LETTERS.length) {
                        if (listener != null) {
                            listener.onLetterChanged(LETTERS[c]);
                        }
                        if (letterHintView != null) {
                            letterHintView.setText(LETTERS[c]);
                            letterHintView.setVisibility(VISIBLE);
                        }
                        selectedIndex = c;
                        invalidate();
                    }
                }
                break;
        }
        // Returning true claims every event, so the view keeps receiving the move and up events of
        // a gesture it started.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Integer division: 540 px gives 20 px per letter, and letter i has its baseline at the
        // bottom of its slot, 20 * (i + 1).
        int singleHeight = height / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            // The paint is reset at the end of each pass, so the normal style must be set again
            // for every letter; this also keeps the selected colour and fake bold from leaking
            // into later letters.
            paint.setColor(getColorCompat(R.color.colorPrimary));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(DensityUtils.spToPx(12, getContext()));
            if (i == selectedIndex) {
                paint.setColor(Color.parseColor("#3399ff"));    // 被选中时的颜色
                paint.setFakeBoldText(true);
            }
            float xPos = width / 2 - paint.measureText(LETTERS[i]) / 2;
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(LETTERS[i], xPos, yPos, paint);
            paint.reset();
        }

    }

    /**
     * 向外暴露的的方法
     *
     */
    public void setOnTouchingLetterChangedListener(OnLetterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * 向外暴露的的方法
     *
     */
    public void setTextView(TextView textView) {
        this.letterHintView = textView;
    }

}
