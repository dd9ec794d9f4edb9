/*
 * Spins itself endlessly while started and stays hidden while stopped, using one ObjectAnimator
 * created at construction; the running flag turns repeated start or stop calls into no-ops.
 */
package com.pridarix.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class MusicRotateView extends View {
	private ObjectAnimator animator;
	private boolean running = false;

	public MusicRotateView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setupAnimator();
	}

	public MusicRotateView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setupAnimator();
	}

	/**
	 * Rotates from 0 to 359 degrees every 1500 ms with linear timing and infinite repeat, giving a
	 * steady spin; the view begins hidden and not running.
	 */
	private void setupAnimator() {
		animator = ObjectAnimator.ofFloat(this, "rotation", 0, 359);
		animator.setDuration(1500);
		animator.setInterpolator(new LinearInterpolator());
		animator.setRepeatCount(ObjectAnimator.INFINITE);
		
		this.setVisibility(View.GONE);
		running = false;
	}
	
	public void start(){
		if(running)
			return;
		
		running = true;
		this.setVisibility(View.VISIBLE);
		animator.start();
	}
	
	public void stop(){
		if(!running)
			return;
		
		running = false;
		this.setVisibility(View.GONE);
		animator.cancel();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Cancels a running animation when the view leaves its window so the animator does not
		// keep driving a detached view.
		if(animator.isRunning())
			animator.cancel();
	}
}
