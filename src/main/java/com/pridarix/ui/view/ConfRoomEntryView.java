/*
 * Inflates the room-entry layout and exposes only the company text line, which callers can fill
 * and show or hide.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.R;

public class ConfRoomEntryView extends LinearLayout {

    private TextView companyTextView;

    public ConfRoomEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_conf_room_entry, this);
        companyTextView = (TextView) findViewById(R.id.companyText);
        // The company line starts hidden, so setCompanyText alone shows nothing until
        // setCompanyVisible(true) is called.
        setCompanyVisible(false);
    }

    public void setCompanyVisible(boolean visible) {
        // GONE frees the line's space in the layout.
        companyTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCompanyText(String companyText) {
        companyTextView.setText(companyText);
    }
}
