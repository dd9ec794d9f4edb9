/*
 * Shows a title next to a small unread counter, both inflated from a layout into this
 * RelativeLayout; the counter starts hidden and is changed only through setUnreadCount.
 */
package com.pridarix.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.R;

public class BadgeItemView extends RelativeLayout {

    private TextView titleText;
    private TextView unreadText;

    public BadgeItemView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.control_badge_item, this);
        titleText = (TextView) findViewById(R.id.control_badge_item_text);
        unreadText = (TextView) findViewById(R.id.control_badge_item_unread);

        setUnreadCount(0);
    }

    public void setTextColor(int color) {
        titleText.setTextColor(color);
    }

    public void setTitle(String text) {
        titleText.setText(text);
    }

    /**
     * Counts above nine collapse to "9+" (12 shows as 9+), and zero hides the counter with
     * INVISIBLE so it keeps its space in the layout; negative values are shown as given.
     */
    public void setUnreadCount(int count) {
        unreadText.setText(count > 9 ? "9+" : count + "");
        unreadText.setVisibility(count == 0 ? INVISIBLE : VISIBLE);
    }

}
