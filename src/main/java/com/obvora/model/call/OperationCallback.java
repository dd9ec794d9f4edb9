/*
 * Reports whether an operation succeeded or failed, carrying no result data.
 */
package com.obvora.model.call;

public interface OperationCallback {

	void onSuccess();

	void onError();
}
