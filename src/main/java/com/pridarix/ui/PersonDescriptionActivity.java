/*
 * Edits the current user's description. The field is prefilled from the session user. The save
 * button is enabled only when the text is non-empty and differs from the stored value. Saving
 * sends a ProfileBody through SessionManager.updateUserInfo while a loading dialog is shown. The
 * screen closes only on success; an API error or expired session shows the message and leaves the
 * edit in place.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.request.ProfileBody;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionEndCallback;

/**
 * 修改个人简介
 * 
 *
 */
public class PersonDescriptionActivity extends BaseActivity {
	
	private EditText descriptionInput;
	
	private View saveButton;
	
	/**
	 * Snapshot taken in onCreate and compared with the input on every change to decide whether
	 * there is anything to save.
	 */
	private String originalDescription;
	
	public static void start(Context context) {
		Intent intent = new Intent(context, PersonDescriptionActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_description);
		setTitle2("个人简介");
		
		originalDescription = SessionManager.getInstance().getUser().getDesc();
		
		descriptionInput = (EditText) findViewById(R.id.description_input);
		
		descriptionInput.setText(originalDescription);
		
		// Places the cursor after the prefilled text.
		descriptionInput.setSelection(originalDescription.length());
		
		// Added after setText, so the prefill itself does not reach the watcher; by the time the
		// user edits, saveButton has been assigned below.
		descriptionInput.addTextChangedListener(new SimpleTextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				// Example: stored "abc", typed "abc" gives disabled; empty input gives disabled;
				// "abcd" gives enabled.
				saveButton.setEnabled(!TextUtils.equals(originalDescription, s.toString()) && !TextUtils.isEmpty(s.toString()));
			}
		});
		
		saveButton = findViewById(R.id.save_button);
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				final LoadingDialog dialog = new LoadingDialog(activity);
				
				dialog.show();
				
				// Only the description is set on the body sent to updateUserInfo.
				ProfileBody profile = new ProfileBody();
				profile.setDesc(descriptionInput.getText().toString());
				
				// Each callback branch dismisses the dialog; only onComplete finishes the
				// activity.
				SessionManager.getInstance().updateUserInfo(profile, new SessionEndCallback() {
					
					@Override
					public void onComplete() {
						showToastMessage("修改成功");
						dialog.dismiss();
						finish();
					}
					
					@Override
					public void onApiError(int requestCode, int errorCode, String message) {
						showToastMessage(message);
						dialog.dismiss();
					}
					
					@Override
					public void onSessionExpired(int requestCode, int type, String message) {
						showToastMessage(message);
						dialog.dismiss();
					}
				});
				
			}
		});
		
	}
}
