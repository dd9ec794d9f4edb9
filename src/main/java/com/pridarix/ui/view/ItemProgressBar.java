/*
 * Row view pairing a title and subtitle with a progress bar inflated from its layout.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridarix.R;

public class ItemProgressBar extends LinearLayout {

    private TextView titleView, subtitleView;

    private ProgressBar progressBar;

    public ItemProgressBar(Context context, AttributeSet attr) {
        super(context, attr);
        LayoutInflater.from(context).inflate(R.layout.item_progress_bar, this);

        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        progressBar = findViewById(R.id.progress);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Max is set before progress because ProgressBar clamps progress to the current max: with an
     * old max of 100, setting 150 of 200 in the other order would store 100.
     */
    public void setProgress(int progress, int max) {
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    /**
     * Updates bar and subtitle together in one call.
     */
    public void setProgressWithSubtitle(int progress, int max, String subtitle) {
        setProgress(progress, max);
        setSubtitle(subtitle);
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }
}
