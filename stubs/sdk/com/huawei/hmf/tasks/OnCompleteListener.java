// Stand-in for the Huawei HMS push SDK (not served): only the members the app calls. No HMS core runs here, so push is reported unavailable and no token is issued.
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
