/*
 * Shows the privilege entries listed under the enterprise key and offers a Next button that only
 * tells the callback listener to move on. After the view exists, it asks SessionManager for the
 * VIP privilege list and fills a PrivilegeCombinationView slot by slot. The fetch callback writes
 * into privilegeView, which is looked up in onCreateView. This works because the fragment
 * lifecycle runs onCreateView before onViewCreated.
 */
package com.pridarix.ui.plan.certification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.R;
import com.pridarix.ui.view.PrivilegeCombinationView;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnterpriseCertFragment extends AuditBaseFragment implements View.OnClickListener {

    private PrivilegeCombinationView privilegeView;

    public EnterpriseCertFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SessionManager.getInstance().getVipPrivileges(new SessionAwareCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject serializer = new JSONObject(json);
                    JSONArray array = serializer.optJSONArray("enterprise");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);

                        // Array element i fills slot i of the combination view; for example, the
                        // second object fills slot 1 with its icon URL, title and subtitle.
                        // Missing keys come back from optString as empty strings.
                        String iconUrl = obj.optString("icon");
                        String title = obj.optString("title");
                        String subtitle = obj.optString("subtitle");

                        privilegeView.setPrivilege(i, iconUrl, title, subtitle);
                    }
                } catch (Exception e) {
                    // A malformed response is logged instead of crashing, and slots filled before
                    // the failure keep their values.
                    CrashLogger.logException(e);
                }
            }

            @Override
            public void onApiError(int code, int subCode, String msg) {

            }

            @Override
            public void onSessionExpired(int i, int q, String s) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Built once per instance; on later calls the cached view, including privilegeView, is
        // reused.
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
