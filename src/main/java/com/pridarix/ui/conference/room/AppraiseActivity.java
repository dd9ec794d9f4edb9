/*
 * Lets the user rate a conference and leave a comment. launch passes the conference id and an
 * initial star rating as extras, and onCreate fills the rating bar and wires up the submit button.
 * submitAppraise shows a loading dialog and sends the scaled rating and the comment through
 * SessionManager. On success it opens the appraisal list and closes; on an API error it shows a
 * toast; on an expired session it logs out. Each outcome dismisses the dialog.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;

public class AppraiseActivity extends BaseActivity {
	
	private String conferenceId;
	
	private RatingBar ratingBar;
	private EditText commentInput;
	
	public static void launch(Context context, String conferenceId, float rate) {
		Intent intent = new Intent(context, AppraiseActivity.class);
		intent.putExtra("com.pridarix.ui.conference.room.AppraiseActivity.EXTRA_CONFERENCE_ID", conferenceId);
		intent.putExtra("com.pridarix.ui.conference.room.AppraiseActivity.EXTRA_RATE", rate);
		context.startActivity(intent);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conference_appraise);
		setTitle2("评价");
		
		Intent intent = getIntent();
		if (null == intent) {
			finish();
			return;
		}
		
		conferenceId = intent.getStringExtra("com.pridarix.ui.conference.room.AppraiseActivity.EXTRA_CONFERENCE_ID");
		// Falls back to 3 stars when the extra is missing.
		float rate = intent.getFloatExtra("com.pridarix.ui.conference.room.AppraiseActivity.EXTRA_RATE", 3);
		
		ratingBar = (RatingBar) findViewById(R.id.ratingbar_conference_rate);
		ratingBar.setRating(rate);
		commentInput = (EditText) findViewById(R.id.et_conference_rate_message);
		
		findViewById(R.id.button_conference_rate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitAppraise();
			}
		});
	}
	
	private void submitAppraise() {
		final LoadingDialog dialog = new LoadingDialog(activity);
		dialog.show();
		SessionManager.getInstance()
				.appraiseConference(conferenceId, (int)(ratingBar.getRating() * 20), commentInput.getText().toString(), new SessionAwareCallback() {
					@Override
					public void onSuccess(String result) {
						dialog.dismiss();
						AppraiseResultActivity.launch(activity, conferenceId);
						// Finishing removes the form, so going back from the result screen does
						// not return here.
						finish();
					}
					
					@Override
					public void onApiError(int errorCode, int domainCode, String errorMessage) {
						dialog.dismiss();
						showToast(errorMessage);
					}
					
					@Override
					public void onSessionExpired(int errorCode, int domainCode, String errorMessage) {
						dialog.dismiss();
						// The dialog is dismissed before logging out so it does not outlive the
						// session.
						MainTabActivity.logout(activity);
					}
				});
	}
}
