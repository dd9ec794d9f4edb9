package com.free.photoview.library;

/**
 * Callers get only the new value, never the previous one.
 */
public interface Callbacks {

	/**
	 * Receives a changed float value.
	 */
	interface FloatCallback {
		void onValueChanged(float value);
	}

}
