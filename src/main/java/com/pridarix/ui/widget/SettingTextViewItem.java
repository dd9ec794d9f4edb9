/*
 * Builds a white settings row from XML attributes: the constructor reads the title, summary, mark
 * text, arrow flag, icon and divider flag, inflates the row layout, then pushes those values
 * through the same public setters that callers use later. The title carries the icon as its left
 * drawable, and the mark text can carry a right arrow drawable. The summary and the divider
 * collapse with GONE when they are not wanted.
 */
package com.pridarix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pridarix.R;

public class SettingTextViewItem extends AbsSettingItem {

    private TextView summaryView;
    private TextView titleView;
    private TextView markView;
    private View dividerView;

    public SettingTextViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);

        // Every value is read before recycle(); missing attributes fall back to null strings,
        // false flags and icon id 0, and an id of 0 leaves the title without a drawable.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.setting_item);

        String title = typedArray.getString(R.styleable.setting_item_item_title);
        String summary = typedArray.getString(R.styleable.setting_item_item_summary);
        String mark = typedArray.getString(R.styleable.setting_item_item_mark);

        boolean hasMark = typedArray.getBoolean(R.styleable.setting_item_item_hasmark, false);
        int resourceId = typedArray.getResourceId(R.styleable.setting_item_item_icon, 0);

        boolean hasDivider = typedArray.getBoolean(R.styleable.setting_item_item_divider, false);

        typedArray.recycle();

        LayoutInflater.from(context).inflate(R.layout.setting_item_textview, this);
        titleView = (TextView) findViewById(R.id.item_title_view);
        summaryView = (TextView) findViewById(R.id.item_summary_view);
        markView = (TextView) findViewById(R.id.item_mark_text_view);

        dividerView = findViewById(R.id.btversion_line);

        titleView.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
        titleView.setText(title);
        markView.setText(mark);

        setSummary(summary);
        setArrowVisible(hasMark);
        setDividerVisible(hasDivider);
    }

    public void setDividerVisible(boolean yes) {
        dividerView.setVisibility(yes ? VISIBLE : GONE);
    }

    /**
     * The arrow is the right compound drawable of the mark text, so turning it off clears all four
     * drawables of that view.
     */
    public void setArrowVisible(boolean yes) {
        if (yes) {
            markView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.view_arrow_right, 0);
        } else {
            markView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public void setIcon(int resourceId) {
        titleView.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
    }

    public void setMarkText(String mark) {
        markView.setText(mark);
    }

    public void setMarkText(int res) {
        markView.setText(res);
    }

    public void setMarkTextColor(int color) {
        markView.setTextColor(color);
    }

    @Override
    public void setSummary(String summary) {
        summaryView.setText(summary);
        summaryView.setVisibility(TextUtils.isEmpty(summary) ? GONE : VISIBLE);
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

}
