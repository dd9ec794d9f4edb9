/*
 * Base for certification step fragments. When attached, it requires the host context to implement
 * CertificationListener, keeps it, and immediately reports the subclass title so the host can
 * update its title bar.
 */
package com.pridarix.ui.plan.certification;

import android.content.Context;

import com.pridarix.BaseFragment;

public abstract class AuditBaseFragment extends BaseFragment {

    private CertificationListener callbackListener;

    protected abstract String getTitle();

    @Override
    protected void onContextReady(Context context) {
        if (!(context instanceof CertificationListener)) {
            throw new RuntimeException("context must be implements OnCallFromFragmentListener");
        } else {
            this.callbackListener = (CertificationListener) context;
            callbackListener.onCertificationInfo(getTitle());
        }
    }

    /**
     * Null until onContextReady has run.
     */
    protected CertificationListener getCallbackListener(){
        return callbackListener;
    }
}
