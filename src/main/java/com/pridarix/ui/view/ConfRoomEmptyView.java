/*
 * Shows placeholder panels chosen by a bit-flag state and lets callers attach click handlers to
 * its retry, upgrade and switch-account buttons; setViewState is the only place where visibility
 * is decided.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pridarix.R;

public class ConfRoomEmptyView extends LinearLayout {

    private Button retryButton;
    private Button upgradeButton;
    private View switchAccountButton;
    private View loadingView;
    private View noDataView;
    private View serverErrorView;
    private View noNetworkView;
    private View maintenanceView;

    public ConfRoomEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With this as root, the layout's views are attached directly, so the findViewById calls
        // below search the inflated children.
        LayoutInflater.from(context).inflate(R.layout.layout_conference_room_empty, this);
        loadingView = findViewById(R.id.loadingView);
        noNetworkView = findViewById(R.id.noNetworkView);
        retryButton = (Button) findViewById(R.id.retryButton);
        noDataView = findViewById(R.id.noDataView);
        serverErrorView = findViewById(R.id.serverErrorView);
        upgradeButton = (Button) findViewById(R.id.upgradeButton);
        maintenanceView = findViewById(R.id.maintenanceView);
        switchAccountButton = findViewById(R.id.switchAccButton);
        // State 1 starts the view hidden until a caller picks a panel.
        setViewState(1);
    }

    // state is a bit set: each flag shows one sub view, 1 alone hides the whole view
    public void setViewState(int state) {
        // Each panel tests its own bit: state 6 (2|4) shows loading and no-network and hides the
        // rest; state 0 hides every panel yet keeps this view visible, and state 3 keeps it
        // visible because only exactly 1 hides it.
        loadingView.setVisibility(2 == (state & 2) ? View.VISIBLE : View.GONE);
        noNetworkView.setVisibility(4 == (state & 4) ? View.VISIBLE : View.GONE);
        serverErrorView.setVisibility(8 == (state & 8) ? View.VISIBLE : View.GONE);
        noDataView.setVisibility(16 == (state & 16) ? View.VISIBLE : View.GONE);
        maintenanceView.setVisibility(32 == (state & 32) ? View.VISIBLE : View.GONE);
        setVisibility(1 == state ? View.GONE : View.VISIBLE);
    }

    public void setOnRetryClickListener(OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }

    public void setOnSwitchAccountBtnListener(OnClickListener listener) {
        switchAccountButton.setOnClickListener(listener);
    }

    public void setOnUpgradeBtn(OnClickListener listner) {
        upgradeButton.setOnClickListener(listner);
    }

}
