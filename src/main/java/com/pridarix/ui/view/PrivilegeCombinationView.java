/*
 * Holds up to nine privilege entries and a confirm button, all hidden at first. setPrivilege
 * reveals and fills the entry at an index, while the host decides whether the confirm button shows
 * and what its click does.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pridarix.R;

public class PrivilegeCombinationView extends FrameLayout{
	public PrivilegeCombinationView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.view_privilege_combination, this, true);

		confirmButton = (Button) findViewById(R.id.btn_confirm);
		
		privileges[0] = (PrivilegeView) findViewById(R.id.privilege_0);
		privileges[1] = (PrivilegeView) findViewById(R.id.privilege_1);
		privileges[2] = (PrivilegeView) findViewById(R.id.privilege_2);
		privileges[3] = (PrivilegeView) findViewById(R.id.privilege_3);
		privileges[4] = (PrivilegeView) findViewById(R.id.privilege_4);
		privileges[5] = (PrivilegeView) findViewById(R.id.privilege_5);
		privileges[6] = (PrivilegeView) findViewById(R.id.privilege_6);
		privileges[7] = (PrivilegeView) findViewById(R.id.privilege_7);
		privileges[8] = (PrivilegeView) findViewById(R.id.privilege_8);
		
		// Unfilled slots stay hidden, so the group shows only the entries that were set.
		for (View v : privileges)
			v.setVisibility(GONE);
		
		confirmButton.setVisibility(GONE);
	}
	
	public void setPrivilege(int index, String iconUrl, String title, String content) {
		// Indices of 9 or more are ignored.
		if (index >= privileges.length)
			return;
		
		privileges[index].setVisibility(VISIBLE);
		privileges[index].setContent(iconUrl, title, content);
	}
	
	/**
	 * true hides the button with GONE, freeing its space; false shows it.
	 */
	public void setConfirmBtnHide(boolean hidden){
		confirmButton.setVisibility(hidden ? GONE : VISIBLE);
	}
	
	private PrivilegeView[] privileges = new PrivilegeView[9];
	private Button confirmButton;
	
	public void setOnConfirmButtonClickListener(OnClickListener l){
		confirmButton.setOnClickListener(l);
	}
}
