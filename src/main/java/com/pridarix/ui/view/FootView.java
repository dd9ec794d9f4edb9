/*
 * Builds a footer entirely in code: a centered grey label, whose text comes from setFootContent,
 * stacked above an empty spacer.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.DensityUtils;

public class FootView extends LinearLayout {
    private TextView footText;

    public FootView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        footText = new TextView(context);
        footText.setGravity(Gravity.CENTER);
        footText.setTextColor(Color.parseColor("#898989"));
        footText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(footText, params);
        // An empty full-width view 50dp tall, converted to pixels, leaves blank space under the
        // label so the text does not sit on the bottom edge.
        addView(new View(context), new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(50, context)));
    }

    public void setFootContent(String content) {
        footText.setText(content);
    }
}
