package com.pridarix.ui.plan.certification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.R;
import com.pridarix.ui.view.PrivilegeCombinationView;
import com.obvora.model.conference.SessionManager;

import sdk.core.log.Logger;
import sdk.core.net.callback.RequestCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen listing enterprise privileges fetched from the server. Its next button passes control to
 * the listener.
 */
public class EnterpriseCertFragment extends AuditBaseFragment implements View.OnClickListener {

    private PrivilegeCombinationView privilegeView;

    public EnterpriseCertFragment() {
    }

    @Override
    public void H0(View view, Bundle savedInstanceState) {
        super.H0(view, savedInstanceState);

        // privilegeView is bound in n0, so n0 must run first. Failures and expired sessions are
        // ignored, leaving the view as inflated.
        SessionManager.getInstance().getPrivileges(new RequestCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject serializer = new JSONObject(json);
                    // A missing "enterprise" key makes array null. The resulting exception is
                    // caught and logged, and no privilege is set.
                    JSONArray array = serializer.optJSONArray("enterprise");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);

                        String iconUrl = obj.optString("icon");
                        String title = obj.optString("title");
                        String subtitle = obj.optString("subtitle");

                        // Each entry goes to the slot matching its array index.
                        privilegeView.setPrivilege(i, iconUrl, title, subtitle);
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
            }

            @Override
            public void onFailure(int code, int subCode, String msg) {

            }

            @Override
            public void onSessionExpired(int i, int q, String s) {

            }
        });
    }

    @Override
    public View n0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.n0(inflater, container, savedInstanceState);

        // Inflated once and reused on later calls.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_cert_ent, container, false);

            View nextButton = rootView.findViewById(R.id.button_next);
            nextButton.setOnClickListener(this);

            privilegeView = (PrivilegeCombinationView) rootView.findViewById(R.id.combination_privilege);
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
        switch (view.getId()) {
            case R.id.button_next:
                getCallbackListener().onNext();
                break;
        }
    }

    @Override
    protected String getTitle() {
        return "企业认证";
    }
}
