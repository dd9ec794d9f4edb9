/*
 * A row with a title and a secondary text, both taken from RoomItemView XML attributes with
 * default grey colours; only the secondary text can be changed afterwards, through setMoreText.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.R;

public class RoomItemView extends LinearLayout {

    private final TextView moreText;
    private final TextView titleText;

    public RoomItemView(Context context, AttributeSet attrs) {
        // The two-argument constructor, used for XML inflation, delegates here with no default
        // style attribute.
        this(context, attrs, 0);
    }

    public void setMoreText(String text) {
        moreText.setText(text);
    }

    public RoomItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoomItemView);
        // Attributes are read by index: 2 is the title, 0 the secondary text, and 3 and 1 their
        // colours. A string attribute that is not given comes back null.
        String title = typedArray.getString(2);
        String moreContent = typedArray.getString(0);
        int titleColor = typedArray.getColor(3, Color.parseColor("#646464"));
        int moreColor = typedArray.getColor(1, Color.parseColor("#787878"));
        // The array is recycled once its values are copied out, before inflation, because it must
        // not be used after recycle.
        typedArray.recycle();

        LayoutInflater.from(context).inflate(R.layout.room_item, this);
        titleText = (TextView) findViewById(R.id.titleText);
        moreText = (TextView) findViewById(R.id.moreTextView);

        titleText.setText(title);
        titleText.setTextColor(titleColor);
        moreText.setText(moreContent);
        moreText.setTextColor(moreColor);
    }
}
