/*
 * Row with an icon, a title and a subtitle inflated from one layout; callers fill each part
 * through the setters.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.R;

public class PlanView extends LinearLayout{

	private ImageView icon;
	private TextView titleView;
	private TextView subtitleView;

	public PlanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.view_plan, this);
		
		icon = (ImageView) findViewById(R.id.icon);
		titleView = (TextView) findViewById(R.id.tv_title);
		subtitleView = (TextView) findViewById(R.id.tv_subtitle);
		findViewById(R.id.switch_btn);
	}

	/**
	 * Takes a drawable resource id.
	 */
	public void setIcon(int resId) {
		icon.setImageResource(resId);
	}

	public void setSubtitle(String subtitle) {
		subtitleView.setText(subtitle);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * Takes a resolved color value, not a color resource id.
	 */
	public void setTitleColor(int color) {
		titleView.setTextColor(color);
	}

}
