/*
 * Draws text with a drop shadow by stacking two TextViews in a FrameLayout. The shadow copy, in
 * the shadow colour, is added first so it is drawn underneath, and the main text sits on top.
 * setText and setTextSize update both copies so they stay matched.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.logging.DensityUtils;

import com.pridarix.R;

public class ShadowTextView extends FrameLayout {

    private TextView shadowView;
    private TextView textView;

    public ShadowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShadowTextView);
        int textColor = typedArray.getColor(2, Color.BLACK);
        // Attribute indexes are 2 for text colour, 0 for shadow colour, 3 for size and 1 for text;
        // missing values fall back to black, light grey and 16sp.
        int shadowColor = typedArray.getColor(0, Color.parseColor("#A0A0A0"));
        float textSize = typedArray.getDimension(3, DensityUtils.spToPx(16, context));
        String text = typedArray.getString(1);
        typedArray.recycle();

        textView = new TextView(context);
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.BOTTOM);
        textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        shadowView = new TextView(context);
        shadowView.setTextColor(shadowColor);
        // One dp of left and top padding shifts the shadow copy down and to the right of the main
        // text.
        shadowView.setPadding(DensityUtils.dpToPx(1, context), DensityUtils.dpToPx(1, context), 0, 0);
        shadowView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(shadowView);
        addView(textView);
        setText(text);
        // getDimension already returns pixels, so the size is applied in pixel units to avoid
        // scaling it twice.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        shadowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setText(String text) {
        textView.setText(text);
        shadowView.setText(text);
    }

    public void setTextSize(float textSize) {
        // This overload treats the value as sp, unlike the pixel size used in the constructor.
        textView.setTextSize(textSize);
        shadowView.setTextSize(textSize);
    }

}
