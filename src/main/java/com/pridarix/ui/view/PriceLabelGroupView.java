/*
 * Holds up to nine price labels that act as a single-choice group. Each label starts hidden,
 * setLabel reveals and fills one by index, and a click checks the clicked label, unchecks the rest
 * and reports its index to the listener.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pridarix.R;

public class PriceLabelGroupView extends FrameLayout implements View.OnClickListener{
	public PriceLabelGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.view_pstn_price_label_group, this, true);

		labels[0] = (PstnLabelView) findViewById(R.id.label_1);
		labels[1] = (PstnLabelView) findViewById(R.id.label_2);
		labels[2] = (PstnLabelView) findViewById(R.id.label_3);
		labels[3] = (PstnLabelView) findViewById(R.id.label_4);
		labels[4] = (PstnLabelView) findViewById(R.id.label_5);
		labels[5] = (PstnLabelView) findViewById(R.id.label_6);
		labels[6] = (PstnLabelView) findViewById(R.id.label_7);
		labels[7] = (PstnLabelView) findViewById(R.id.label_8);
		labels[8] = (PstnLabelView) findViewById(R.id.label_9);

		// All labels start hidden so only indices passed to setLabel appear.
		for (LinearLayout l : labels) {
			l.setOnClickListener(this);
			l.setVisibility(GONE);
		}
	}

	public void setLabel(int index, String title, Spannable content) {
		// Indices of 9 or more are ignored.
		if (index >= labels.length)
			return;

		labels[index].setVisibility(VISIBLE);
		labels[index].setContent(title,content);
	}

	private final PstnLabelView[] labels = new PstnLabelView[9];

	@Override
	public void onClick(View v) {
		// Walks every label so exactly one ends up checked; clicking the third label checks index
		// 2 and reports 2. checked stays -1 only when the view is none of the labels, and then no
		// callback is made.
		int checked = -1;
		for (int i=0; i<labels.length;i++) {
			if (labels[i] == v) {
				labels[i].setChecked(true);
				checked = i;
			} else
				labels[i].setChecked(false);
		}

		if(listener != null && checked >= 0)
			listener.onPriceSelected(checked);
	}

	public void setOnItemPriceClickListener(OnItemPriceClickListener l){
		listener = l;
	}
	
	public interface OnItemPriceClickListener{
		void onPriceSelected(int index);
	}

	private OnItemPriceClickListener listener;
}
