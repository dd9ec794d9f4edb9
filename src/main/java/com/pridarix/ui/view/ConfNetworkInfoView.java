/*
 * Inflates the conference network-info layout into this LinearLayout and offers no methods of its
 * own, so everything it shows comes from that layout resource.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.R;

public class ConfNetworkInfoView extends LinearLayout {

    public ConfNetworkInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConfNetworkInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attachToRoot true makes the inflated views children of this view.
        LayoutInflater.from(context).inflate(R.layout.layout_conference_networkinfo_view, this, true);

        findViewById(R.id.topBar);
        TextView infoText = (TextView) findViewById(R.id.networkInfoText);
    }
}
