/*
 * Hosts the enterprise certification flow, swapping fragments in one content container.
 * loadAuditInfo fetches the organization record. Success shows the status fragment through
 * onSubmitted. Error messageId 40400 shows the certification start fragment, and other errors show
 * a retry prompt. Hosted fragments call back through CertificationListener: onNext shows the type
 * choice, and onTypeSelected shows the edit form for the chosen type. The showingResult flag makes
 * Back on that form return to the type choice instead of closing the screen.
 */
package com.pridarix.ui.plan.certification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.model.OrgInfo;
import com.pridarix.ui.MainTabActivity;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;
import com.obvora.model.conference.SessionManager;

public class EnterpriseAuditActivity extends BaseActivity implements CertificationListener {

    /**
     * True only while the edit form from onTypeSelected is showing. Every other fragment swap
     * clears it.
     */
    private boolean showingResult = false;
    private TextView statusView;

    private void loadAuditInfo() {
        // The status view is reset and shown before each request, and its retry listener is
        // cleared so taps during loading do nothing.
        statusView.setText("正在加载数据....");
        statusView.setOnClickListener(null);
        statusView.setVisibility(View.VISIBLE);

        SessionManager.getInstance().getOrganizations(new SessionAwareCallback() {

            @Override
            public void onSuccess(String data) {
                statusView.setVisibility(View.GONE);
                onSubmitted(data);
            }

            @Override
            public void onApiError(int code, int messageId, String message) {
                // Only this messageId leads to the certification start fragment. Any other API
                // error keeps the status view visible with a retry listener.
                if (messageId == 40400) {
                    showNotFound();
                    statusView.setVisibility(View.GONE);
                } else {
                    statusView.setText("数据加载失败\n轻触屏幕重试");
                    statusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadAuditInfo();
                        }
                    });
                }
            }

            @Override
            public void onSessionExpired(int code, int messageId, String message) {
                // Only logs out, with no message shown.
                MainTabActivity.logout(activity);
            }
        });
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, EnterpriseAuditActivity.class);
        context.startActivity(intent);
    }

    /**
     * Each AuditBaseFragment calls this on attach, so the title follows whichever fragment is
     * current.
     */
    @Override
    public void onCertificationInfo(String title){
        setTitle2(title);
    }

    /**
     * loadAuditInfo also calls this directly with server data. Data that fails to parse is logged,
     * and a retry prompt is shown.
     */
    @Override
    public void onSubmitted(String data) {
        try {
            FragmentTransaction transition = getSupportFragmentManager().beginTransaction();
            transition.replace(R.id.content_layout, EnterpriseAuditStatusFragment.newInstance(new OrgInfo(data)));
            transition.commit();
            showingResult = false;
        } catch (Exception e) {
            CrashLogger.logException(e);
            statusView.setText("数据加载失败\n轻触屏幕重试");
            statusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAuditInfo();
                }
            });
            // Shown again because onSuccess hid the status view before calling this method.
            statusView.setVisibility(View.VISIBLE);
        }
    }

    public void showNotFound() {
        FragmentTransaction transition = getSupportFragmentManager().beginTransaction();
        transition.replace(R.id.content_layout, new EnterpriseCertFragment());
        // The callback can arrive after the activity saved its state, when a plain commit would
        // throw, so state loss is allowed here.
        transition.commitAllowingStateLoss();
        showingResult = false;
    }

    @Override
    public void onNext() {
        FragmentTransaction transition = getSupportFragmentManager().beginTransaction();
        transition.replace(R.id.content_layout, new CertTypeFragment());
        transition.commit();
        showingResult = false;
    }

    @Override
    public void onTypeSelected(int audittype) {
        FragmentTransaction transition = getSupportFragmentManager().beginTransaction();
        transition.replace(R.id.content_layout, EnterpriseInfoEditFragment.newInstance(audittype));
        transition.commit();
        showingResult = true;
    }

    @Override
    public void onBackPressed() {
        // From the edit form, Back swaps in the type choice rather than leaving the activity.
        if (showingResult) {
            onNext();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_enterprise_cert);
        setTitle2("企业认证");


        // Returning here skips loadAuditInfo, which needs statusView, assigned only below.
        if (getIntent() == null) {
            finish();
            return;
        }

        statusView = (TextView) findViewById(R.id.status_view);

        loadAuditInfo();
    }
}
