/*
 * Callbacks the certification screens use to report progress and results.
 */
package com.pridarix.ui.plan.certification;

public interface CertificationListener {

    void onTypeSelected(int type);

    void onNext();

    void onCertificationInfo(String info);

    void onSubmitted(String result);
}
