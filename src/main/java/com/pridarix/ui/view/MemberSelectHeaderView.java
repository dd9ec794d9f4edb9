/*
 * Header for a member-selection list offering a phone-contact entry and an enterprise-contact
 * entry, both inflated from one layout; the host attaches a click listener to each and can hide
 * the enterprise entry.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pridarix.R;

public class MemberSelectHeaderView extends LinearLayout{

	private View phoneContactView;
	private View enterpriseContactView;

	public MemberSelectHeaderView(Context context) {
		this(context, null);
	}

	public MemberSelectHeaderView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		
	}

	/**
	 * The other constructors chain to this one, so inflation and both lookups happen exactly once
	 * whichever constructor the inflater uses.
	 */
	public MemberSelectHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		LayoutInflater.from(context).inflate(R.layout.view_list_header_members, this);
		
		phoneContactView = findViewById(R.id.layout_phone_contact);
		enterpriseContactView = findViewById(R.id.layout_enterprise_contact);
		
	}

	/**
	 * Uses GONE rather than INVISIBLE, so the hidden entry gives up its space in the header.
	 */
	public void setEnterpriseContactHidden(boolean hidden) {
		enterpriseContactView.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}

	public void setOnEnterpriseContactListener(OnClickListener listener) {
		enterpriseContactView.setOnClickListener(listener);
	}

	public void setOnPhoneContactListener(OnClickListener listener) {
		phoneContactView.setOnClickListener(listener);
	}

}
