/*
 * Selectable label with a title and subtitle whose text, colors, background and subtitle
 * visibility come from XML attributes. setChecked switches between a blue checked look with white
 * text and an unchecked look, and setContent replaces both texts.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.R;

public class PstnLabelView extends LinearLayout {
    public PstnLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index in the PstnLabelView styleable: 4 title, 2 subtitle, 5 and
        // 3 their colors, 0 background drawable, 1 subtitle hiding; each missing one falls back to
        // the default passed here.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PstnLabelView);
        String title = ta.getString(4);
        String subtitle = ta.getString(2);
        int titleColor = ta.getColor(5, Color.parseColor("#333333"));
        int subtitleColor = ta.getColor(3, Color.parseColor("#888888"));
        int background = ta.getResourceId(0, R.drawable.round_rect_light_grey);
        boolean hideSubtitle = ta.getBoolean(1, false);
        ta.recycle();

        LayoutInflater.from(context).inflate(R.layout.view_pstn_label, this, true);

        titleView = (TextView) findViewById(R.id.tv_title);
        subtitleView = (TextView) findViewById(R.id.tv_subtitle);

        titleView.setText(title);
        titleView.setTextColor(titleColor);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(subtitleColor);
        subtitleView.setVisibility(hideSubtitle ? GONE : VISIBLE);

        // The XML background applies only until the first setChecked call replaces it.
        setBackgroundResource(background);
    }

    public void setContent(String title, Spannable subtitle) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }

    public void setChecked(boolean b) {
        if (b) {
            setBackgroundResource(R.drawable.round_rect_blue);
            titleView.setTextColor(Color.WHITE);
            subtitleView.setTextColor(Color.WHITE);
        } else {
            // Unchecking restores the fixed default background and colors, not those set in XML,
            // so a label styled differently in XML takes the default look after its first
            // setChecked(false).
            setBackgroundResource(R.drawable.round_rect_light_grey);
            titleView.setTextColor(Color.parseColor("#333333"));
            subtitleView.setTextColor(Color.parseColor("#888888"));
        }
    }

    private TextView titleView;
    private TextView subtitleView;

}
