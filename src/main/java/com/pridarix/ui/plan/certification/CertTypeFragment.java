/*
 * Lets the user pick a certification category and reports it to the callback listener as a code: 1
 * for enterprise, 2 for government and 3 for other. The layout is inflated once and cached in
 * rootView, so returning to this step reuses the same view with its click listeners still
 * attached.
 */
package com.pridarix.ui.plan.certification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.R;

public class CertTypeFragment extends AuditBaseFragment implements View.OnClickListener {

    public CertTypeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        super.onCreateView(inflater, container, savedInstanceState);



        // Inflating only when rootView is null keeps one view per fragment instance. The detach
        // below is needed because a view that still has a parent cannot be added to a new
        // container.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_cert_type, container, false);

            View enterpriseButton = rootView.findViewById(R.id.button_enterprise);
            enterpriseButton.setOnClickListener(this);

            View governmentButton = rootView.findViewById(R.id.button_gov);
            governmentButton.setOnClickListener(this);

            View otherButton = rootView.findViewById(R.id.button_other);
            otherButton.setOnClickListener(this);
        }


        // Detach the cached view from its previous parent before returning it.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Only the three category buttons register this listener, so each click maps to exactly
        // one code.
        switch (view.getId()) {
            case R.id.button_enterprise:
                getCallbackListener().onTypeSelected(1);
                break;

            case R.id.button_gov:
                getCallbackListener().onTypeSelected(2);
                break;

            case R.id.button_other:
                getCallbackListener().onTypeSelected(3);
                break;
        }
    }

    @Override
    protected String getTitle() {
        return "选择认证类型";
    }
}
