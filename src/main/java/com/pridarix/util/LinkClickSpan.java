package com.pridarix.util;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span that hands the click to a View.OnClickListener.
 */
public class LinkClickSpan extends ClickableSpan {
    private final View.OnClickListener listener;

    public LinkClickSpan(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onClick(widget);
        }
    }
}
