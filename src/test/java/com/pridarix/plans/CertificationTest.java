/*
 * Walks the enterprise certification flow in EnterpriseAuditActivity against the stub server.
 * openAudit waits for the status view to hide; form() steps from the not-certified fragment
 * through the type choice to the enterprise form and fills in the name and registration number;
 * pick() hands the form a temporary image file as a picker result; submit() taps submit and
 * confirms the dialog. Reviews are made on the server with plans.review, and the audit screen is
 * then opened again to read the new state. The tests check both the screens and what the server
 * stores for the application and the account.
 */
package com.pridarix.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pridarix.R;
import com.pridarix.ui.plan.certification.CertTypeFragment;
import com.pridarix.ui.plan.certification.EnterpriseAuditActivity;
import com.pridarix.ui.plan.certification.EnterpriseAuditStatusFragment;
import com.pridarix.ui.plan.certification.EnterpriseCertFragment;
import com.pridarix.ui.plan.certification.EnterpriseInfoEditFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Account;
import stubserver.ServerTestRunner;

/**
 * Job 3: enterprise certification: the licence is uploaded, the organisation submitted, and the
 * audit state shown as the server holds it (pending, approved, rejected).
 */
@RunWith(ServerTestRunner.class)
public class CertificationTest {
    private final PlanScreens screens = new PlanScreens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    private EnterpriseAuditActivity openAudit() {
        EnterpriseAuditActivity.start(screens.host());
        EnterpriseAuditActivity audit = screens.follow(EnterpriseAuditActivity.class);
        // The status view going to GONE marks that the server's answer has arrived.
        screens.waitFor("the audit state", () -> audit.findViewById(R.id.status_view).getVisibility() == View.GONE);
        return audit;
    }

    private Fragment shown(EnterpriseAuditActivity audit) {
        // The looper runs first so that pending fragment changes are applied before the lookup.
        screens.idle();
        // content_layout holds the fragment of the current step.
        return audit.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /** From "not certified" to the filled-in form of an enterprise. */
    private EnterpriseInfoEditFragment form(EnterpriseAuditActivity audit) {
        assertTrue(shown(audit) instanceof EnterpriseCertFragment);
        // Next leads from the not-certified screen to the choice of certification type.
        screens.click(audit, R.id.button_next);
        assertTrue(shown(audit) instanceof CertTypeFragment);
        // Choosing enterprise opens the enterprise form.
        screens.click(audit, R.id.button_enterprise);
        EnterpriseInfoEditFragment form = (EnterpriseInfoEditFragment) shown(audit);
        assertEquals("企业全称", screens.text(audit, R.id.label_full_name));
        screens.type(audit, R.id.input_full_name, "北京演示科技有限公司");
        screens.type(audit, R.id.input_reg_num, "91110000123456789X");
        return form;
    }

    /** What the image picker hands back: the path of a photo of the licence. */
    private void pick(EnterpriseInfoEditFragment form, byte[] image) throws IOException {
        // A unique temporary file; the bytes are written and the stream closed before its path is
        // handed over.
        File file = File.createTempFile("license", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getPath());
        // The form gets request code 256 and a path list under "select_result", as the result of
        // the image picker.
        form.onActivityResult(256, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        // The looper runs so the form takes in the picked image.
        screens.idle();
    }

    private void submit(Activity audit) {
        screens.click(audit, R.id.button_submit);
        // Submit opens a confirmation dialog, and its positive button sends the form.
        screens.press(screens.dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void submittedCertificationIsPendingThenApproved() throws Exception {
        Account account = screens.newUserLoggedIn();
        EnterpriseAuditActivity audit = openAudit();
        EnterpriseInfoEditFragment form = form(audit);
        // The contact phone is filled in with the logged-in account's mobile.
        assertEquals(account.mobile, screens.text(audit, R.id.input_contact_phone));
        // The first four bytes are the start of the PNG signature; the rest is arbitrary.
        pick(form, new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        submit(audit);
        screens.waitFor("the status", () -> shown(audit) instanceof EnterpriseAuditStatusFragment);
        assertEquals(View.VISIBLE, audit.findViewById(R.id.pending_layout).getVisibility());
        assertEquals("北京演示科技有限公司", screens.text(audit, R.id.company_text));

        JSONObject application = new JSONObject(screens.plans.application(account.userId));
        // Status 0 goes with the pending layout shown above.
        assertEquals(0, application.getInt("status"));
        // "license" holds the registration number, while the image is stored under license_url.
        assertEquals("91110000123456789X", application.getString("license"));
        // The uploaded image is served under the stub server's /licenses/ path.
        assertTrue(application.getString("license_url").startsWith(screens.server.baseUrl() + "/licenses/"));
        // No organization exists while the application is pending.
        assertNull(account.organization);

        // Approval with a reason is made on the server; the audit screen is opened again to show
        // it.
        screens.plans.review(account.userId, true, "资料齐全");
        EnterpriseAuditActivity again = openAudit();
        assertTrue(shown(again) instanceof EnterpriseAuditStatusFragment);
        assertEquals(View.VISIBLE, again.findViewById(R.id.result_layout).getVisibility());
        // Reapplying is offered only after a rejection, so it stays hidden here.
        assertEquals(View.GONE, again.findViewById(R.id.reapply_text).getVisibility());
        assertEquals("资料齐全", screens.text(again, R.id.reason_text));
        // After approval the account has an organization with the submitted name.
        assertNotNull(account.organization);
        assertEquals("北京演示科技有限公司", account.organization.name);
    }

    @Test
    public void rejectedCertificationCanBeMadeAgain() throws Exception {
        Account account = screens.newUserLoggedIn();
        EnterpriseAuditActivity audit = openAudit();
        // Any non-empty bytes are enough to get past the upload here.
        pick(form(audit), new byte[]{1, 2, 3, 4});
        submit(audit);
        screens.waitFor("the status", () -> shown(audit) instanceof EnterpriseAuditStatusFragment);

        // Rejection with a reason, made on the server.
        screens.plans.review(account.userId, false, "执照不清晰");
        EnterpriseAuditActivity again = openAudit();
        assertEquals("执照不清晰", screens.text(again, R.id.reason_text));
        assertEquals(View.VISIBLE, again.findViewById(R.id.reapply_text).getVisibility());
        // Reapplying leads back to the choice of certification type.
        screens.click(again, R.id.reapply_text);
        assertTrue(shown(again) instanceof CertTypeFragment);
    }

    @Test
    public void emptyLicenceIsRefused() throws Exception {
        Account account = screens.newUserLoggedIn();
        EnterpriseAuditActivity audit = openAudit();
        EnterpriseInfoEditFragment form = form(audit);

        // No picture at all: the form says so and sends nothing.
        screens.click(audit, R.id.button_submit);
        // After confirming with no picture, the latest dialog is the warning read below.
        screens.press(screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        TextView message = screens.dialog().findViewById(android.R.id.message);
        assertEquals("请提交有效的证件图片", message.getText().toString());

        // An empty picture: the server refuses the upload.
        pick(form, new byte[0]);
        submit(audit);
        // The toast text has to match exactly, status codes included.
        screens.waitFor("the refusal", () -> "证件图片为空(200/400)".equals(screens.toast()));
        // No application is stored after the refused upload.
        assertNull(screens.plans.application(account.userId));
        // The form stays on screen for another try.
        assertTrue(shown(audit) instanceof EnterpriseInfoEditFragment);
    }
}
