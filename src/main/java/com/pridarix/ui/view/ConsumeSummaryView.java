package com.pridarix.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.R;

/**
 * Header of the consumption list: the total of the listed records, inflated from
 * view_consume_summary.
 */
public class ConsumeSummaryView extends LinearLayout {

    private TextView totalView;

    public ConsumeSummaryView(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_consume_summary, this);
        totalView = (TextView) findViewById(R.id.total_consume_text);
    }

    /**
     * total is in yuan, shown with two decimals, e.g. 12.5 as "￥12.50".
     */
    public void setTotalConsume(double total) {
        totalView.setText(String.format("￥%.2f", total));
    }
}
