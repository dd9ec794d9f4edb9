/*
 * A status bar with a text line and a progress bar, where the progress bar follows the view's own
 * visibility because setVisibility applies the same value to both.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridarix.R;

public class TalkingView extends LinearLayout {

    private TextView talkingInfoView;
    private ProgressBar progressBar;

    public TalkingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.talking_view, this);
        talkingInfoView = (TextView) findViewById(R.id.talking_info);
        progressBar = (ProgressBar) findViewById(R.id.talking_progress);
        // Hidden at construction; any later setVisibility call on this view shows or hides the
        // progress bar together with the view.
        progressBar.setVisibility(GONE);
    }

    public void setTalkingInfo(String info) {
        talkingInfoView.setText(info);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        progressBar.setVisibility(visibility);
    }
}
