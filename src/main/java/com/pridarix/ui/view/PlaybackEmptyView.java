/*
 * Placeholder for the playback screen that, depending on the status code, shows a message with an
 * image, a loading message or a retry control, and hides itself for any other code.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pridarix.R;

public class PlaybackEmptyView extends FrameLayout{
	public PlaybackEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_playback_empty, this);
		messageView = (TextView) findViewById(R.id.tv_message);
		retryView = findViewById(R.id.tv_retry);
	}

	public void setStatus(int status){
		switch (status) {
			// no recordings to play back
			case 256:
				messageView.setText("当前会议无录音文件可回放");
				messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_empty_playback, 0, 0);
				messageView.setVisibility(VISIBLE);
				retryView.setVisibility(GONE);
				setVisibility(VISIBLE);
				break;
			// loading
			case 512:
				messageView.setText("正在获取...");
				// Clears the top image an earlier state may have set, since the same TextView is
				// reused across states.
				messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				messageView.setVisibility(VISIBLE);
				retryView.setVisibility(GONE);
				setVisibility(VISIBLE);
				break;
			// loading failed, offer retry
			case 768:
				// Only the retry control shows; the message keeps its last text but is hidden.
				messageView.setVisibility(GONE);
				retryView.setVisibility(VISIBLE);
				setVisibility(VISIBLE);
				break;
			// Any other status, including zero, hides the whole view.
			default :
				setVisibility(GONE);
		}
	}
	
	/**
	 * The listener goes on the retry control, which is visible only in the failure state.
	 */
	public void setOnClickRetryListener(OnClickListener l){
		retryView.setOnClickListener(l);
	}

	private TextView messageView;
	private View retryView;
}
