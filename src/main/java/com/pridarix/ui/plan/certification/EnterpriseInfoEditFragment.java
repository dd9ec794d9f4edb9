/*
 * A form where the user enters organization details and a license photo, then submits them to
 * create an organization. The category passed to newInstance (2 government, 3 other, anything else
 * enterprise) relabels the fields in onViewCreated and picks which sample images are shown.
 * Picking a photo goes through MultiImageSelectorActivity and returns in onActivityResult, which
 * stores its path. submit then validates the fields, uploads the photo if no license token is held
 * yet, and hands the token to submitInfo, whose outcome reaches the listener through onSubmitted.
 */
package com.pridarix.ui.plan.certification;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.util.ContactHelper;
import com.pridarix.util.ImageLoader;
import com.multi.imageselector.MultiImageSelectorActivity;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterpriseInfoEditFragment extends AuditBaseFragment implements View.OnClickListener {

    /**
     * Argument key for the category code; newInstance writes it and onViewCreated reads it.
     */
    public static final String EXTRA_TYPE = "com.pridarix.ui.plan.certification.EnterpriseInfoEditFragment.EXTRA_TYPE";

    private TextView fullNameLabel;
    private TextView shortNameLabel;
    private TextView regNumberLabel;
    private TextView regNumberHintLabel;

    private EditText fullNameInput;
    private EditText shortNameInput;
    private EditText regNumberInput;
    private EditText contactNameInput;
    private EditText contactPhoneInput;
    private EditText contactEmailInput;

    private ImageButton pickImageButton;
    private Button uploadButton;

    private View sampleButton;
    private View scanSampleButton;

    private View previewLayout;
    private ImageView licensePreview;

    private View submitButton;

    /**
     * Local path of the photo chosen in the selector; it stays empty until a pick succeeds, and
     * the pick button's behaviour depends on it.
     */
    private String licensePath;
    /**
     * Value the upload endpoint returned under the license key; once set, submit skips the upload
     * and sends this value directly.
     */
    private String license;

    private LoadingDialog loadingDialog;

    /**
     * Category after normalising: 2 or 3 as given, with any other argument stored as 1.
     */
    private int enterpriseType;

    /**
     * Offers two contact routes: item index 0 opens QQ through ContactHelper and index 1 dials the
     * hotline, while Cancel just closes the list.
     */
    private void showContactDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("联系我们");
        builder.setItems(new String[]{"QQ客服", "电话客服"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    ContactHelper.openQq(getActivity());
                } else if (which == 1) {
                    ContactHelper.callHotline(getActivity());
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void pickImage() {
        // Request code 256 must match the check in onActivityResult, otherwise the result is
        // passed to the superclass instead.
        MultiImageSelectorActivity.startForResult(getActivity(), this, 256);
    }

    /**
     * Validation runs in order and stops at the first failure with a dialog, so the user sees one
     * problem at a time. No network call is made until all checks pass.
     */
    private void submit() {
        final String fullName = fullNameInput.getText().toString();
        String regNum = regNumberInput.getText().toString();
        final String shortName = shortNameInput.getText().toString();
        final String contactName = contactNameInput.getText().toString();
        final String contactPhone = contactPhoneInput.getText().toString();
        final String contactEmail = contactEmailInput.getText().toString();

        if (TextUtils.isEmpty(fullName)) {
            showMessage("全称不允许为空");
            return;
        }

        // Length is counted in chars, so a four-character name such as ABCD fails here while five
        // Chinese characters pass.
        if (fullName.length() < 5) {
            showMessage("全称至少5个字符");
            return;
        }

        if (TextUtils.isEmpty(regNum)) {
            showMessage("注册号不允许为空");
            return;
        }

        // Only a minimum of 10 characters is enforced: a 15-character registration number and an
        // 18-character credit code both pass, while 9 characters fail.
        if (regNum.length() < 10) {
            showMessage("请填写正确的注册号");
            return;
        }

        // The photo must still exist on disk at submit time, not just have been picked earlier.
        if (TextUtils.isEmpty(licensePath) || !(new File(licensePath)).exists()) {
            showMessage("请提交有效的证件图片");
            return;
        }

        final String finalRegNum = regNum;

        // A new dialog is created for each submit and stored in the field, because the async
        // callbacks here and in submitInfo dismiss it.
        loadingDialog = new LoadingDialog(getActivity());

        // With no token yet, the photo is uploaded first and submitInfo is chained inside the
        // upload's success callback, so creation never runs without a token.
        if (TextUtils.isEmpty(license)) {

            loadingDialog.show();

            File file = new File(licensePath);

            SessionManager.getInstance().uploadLicense(file, new SessionAwareCallback() {
                @Override
                public void onSuccess(String o) {
                    try {
                        JSONObject json = new JSONObject(o);
                        // The token is cached in the field, so a later submit, for example after
                        // createOrganization reports an error, reuses it without uploading again.
                        license = json.optString("license");
                        submitInfo(fullName, shortName, finalRegNum, license, contactName, contactPhone, contactEmail);
                    } catch (JSONException e) {
                        CrashLogger.logException(e);
                    }
                }

                @Override
                public void onApiError(int code, int subCode, String msg) {
                    loadingDialog.dismiss();
                    // Errors show as the message plus codes; for example, msg Invalid, code 400
                    // and subCode 2 give Invalid(400/2).
                    showToast(String.format("%s(%d/%d)", msg, code, subCode));
                }

                @Override
                public void onSessionExpired(int i, int q, String s) {
                    loadingDialog.dismiss();
                    // An expired session dismisses the spinner and logs the user out through
                    // MainTabActivity.
                    MainTabActivity.logout(getActivity());
                }
            });
        } else {
            // A token is already held from an earlier upload, so this goes straight to creating
            // the organization.
            loadingDialog.show();

            submitInfo(fullName, shortName, finalRegNum, license, contactName, contactPhone, contactEmail);
        }
    }

    /**
     * A modal alert with a single confirm button, used for validation failures; network errors use
     * toasts instead.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setPositiveButton("确认", null);
        builder.show();
    }

    public EnterpriseInfoEditFragment() {
    }

    /**
     * The preferred way to create the fragment, since onViewCreated reads the type from the
     * arguments bundle.
     */
    public static EnterpriseInfoEditFragment newInstance(int type) {
        EnterpriseInfoEditFragment fragment = new EnterpriseInfoEditFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sends all fields plus the license token to SessionManager.createOrganization; every outcome
     * dismisses the loading dialog opened in submit.
     */
    private void submitInfo(String name, String shortName, String regNum, String license, String contactName, String contactPhone, String contactEmail) {
        SessionManager.getInstance().createOrganization(name, shortName, regNum, license, contactName, contactPhone, contactEmail, new SessionAwareCallback() {
            @Override
            public void onSuccess(String result) {
                // The raw server result is forwarded unparsed to the listener.
                getCallbackListener().onSubmitted(result);
                loadingDialog.dismiss();
            }

            @Override
            public void onApiError(int code, int subCode, String msg) {
                loadingDialog.dismiss();
                showToast(String.format("%s(%d/%d)", msg, code, subCode));
            }

            @Override
            public void onSessionExpired(int i, int q, String s) {
                loadingDialog.dismiss();
                MainTabActivity.logout(getActivity());
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The labels set here were bound in onCreateView, which the fragment lifecycle calls
        // first.
        Bundle bundle = getArguments();
        int type = bundle.getInt(EXTRA_TYPE);
        enterpriseType = type;
        if (type == 2) {
            fullNameLabel.setText("政府/单位全称");
            shortNameLabel.setText("政府/单位简称");
            regNumberLabel.setText("组织机构代码");
            regNumberHintLabel.setText("组织机构代码 或 统一社会信用代码");
        } else if (type == 3) {
            fullNameLabel.setText("组织全称");
            shortNameLabel.setText("组织简称");
            regNumberLabel.setText("组织机构代码");
            regNumberHintLabel.setText("组织机构代码 或 统一社会信用代码");
        } else {
            // Any other code, including 1 and the default 0 when the key is absent, is normalised
            // to enterprise, so the sample buttons later pick the enterprise images.
            enterpriseType = 1;
            fullNameLabel.setText("企业全称");
            shortNameLabel.setText("企业简称");
            regNumberLabel.setText("营业执照注册号");
            regNumberHintLabel.setText("15位营业执照注册号 或 18位统一社会信用代码");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only selector results for request 256 that carry data are handled here; anything else
        // goes to the superclass.
        if (requestCode == 256 && data != null) {
            ArrayList<String> paths = data.getStringArrayListExtra("select_result");
            if (paths != null && paths.size() > 0) {
                // Only the first selected path is used. The thumbnail replaces the pick button's
                // image, and the upload button, hidden at creation, becomes visible so the user
                // can choose another photo.
                licensePath = paths.get(0);
                ImageLoader.displayImage("file://" + licensePath, pickImageButton, null);
                uploadButton.setVisibility(View.VISIBLE);
            } else {
                showToast("获取照片失败");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        super.onCreateView(inflater, container, savedInstanceState);



        // Views are bound only when the layout is first inflated; on later calls the cached fields
        // and any text already typed stay with the view.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_cert_ent_infoedit, container, false);

            fullNameLabel = (TextView) rootView.findViewById(R.id.label_full_name);
            shortNameLabel = (TextView) rootView.findViewById(R.id.label_short_name);
            regNumberLabel = (TextView) rootView.findViewById(R.id.label_reg_num);
            regNumberHintLabel = (TextView) rootView.findViewById(R.id.hint_reg_num);

            fullNameInput = (EditText) rootView.findViewById(R.id.input_full_name);
            shortNameInput = (EditText) rootView.findViewById(R.id.input_short_name);
            regNumberInput = (EditText) rootView.findViewById(R.id.input_reg_num);
            contactNameInput = (EditText) rootView.findViewById(R.id.input_contact_name);
            contactPhoneInput = (EditText) rootView.findViewById(R.id.input_contact_phone);
            contactEmailInput = (EditText) rootView.findViewById(R.id.input_contact_email);

            pickImageButton = (ImageButton) rootView.findViewById(R.id.button_pick_image);
            pickImageButton.setOnClickListener(this);
            uploadButton = (Button) rootView.findViewById(R.id.button_upload);
            uploadButton.setOnClickListener(this);
            // Set to invisible rather than gone, so it keeps its space until a photo is chosen.
            uploadButton.setVisibility(View.INVISIBLE);

            sampleButton = rootView.findViewById(R.id.button_sample);
            sampleButton.setOnClickListener(this);

            scanSampleButton = rootView.findViewById(R.id.button_sample_scan);
            scanSampleButton.setOnClickListener(this);

            View contactButton = rootView.findViewById(R.id.button_contact);
            contactButton.setOnClickListener(this);

            submitButton = rootView.findViewById(R.id.button_submit);
            submitButton.setOnClickListener(this);

            previewLayout = rootView.findViewById(R.id.layout_preview);
            licensePreview = (ImageView) rootView.findViewById(R.id.image_license);
            licensePreview.setOnClickListener(this);

            // The contact fields are prefilled once from the signed-in user's nickname, mobile and
            // email, and the user can edit them.
            contactNameInput.setText(SessionManager.getInstance().getUser().getNickname());
            contactPhoneInput.setText(SessionManager.getInstance().getUser().getMobile());
            contactEmailInput.setText(SessionManager.getInstance().getUser().getEmail());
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
            case R.id.button_pick_image:
                // The first tap opens the picker; once a photo exists, tapping the thumbnail shows
                // it full size in the preview layer instead.
                if (TextUtils.isEmpty(licensePath)) {
                    pickImage();
                } else {
                    ImageLoader.displayImage("file://" + licensePath, licensePreview, null);
                    previewLayout.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.button_upload:
                pickImage();
                break;

            case R.id.image_license:
                previewLayout.setVisibility(View.GONE);
                break;
            case R.id.button_sample:
                // Sample images are chosen by enterpriseType: 2 and 3 have their own, and anything
                // else gets the enterprise sample. Both sample buttons reuse the preview layer.
                String url;
                if (enterpriseType == 2) {
                    url = "http://www.company.example/upload/license/zf_black.png";
                } else if (enterpriseType == 3) {
                    url = "http://www.company.example/upload/license/other_black.png";
                } else {
                    url = "http://www.company.example/upload/license/yyzz_black.png";
                }
                ImageLoader.displayImage(url, licensePreview, null);
                previewLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.button_sample_scan:
                if (enterpriseType == 2) {
                    url = "http://www.company.example/upload/license/zf_scanning.png";
                } else if (enterpriseType == 3) {
                    url = "http://www.company.example/upload/license/other_scanning.png";
                } else {
                    url = "http://www.company.example/upload/license/yyzz_scanning.png";
                }
                ImageLoader.displayImage(url, licensePreview, null);
                previewLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.button_submit:
                // Submission asks for confirmation first; only the positive button runs submit,
                // and the negative one closes the dialog so the user can check the form.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("确认提交信息？");
                builder.setPositiveButton("提交", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submit();
                    }
                });
                builder.setNegativeButton("检查一下", null);
                builder.show();
                break;

            case R.id.button_contact:
                showContactDialog();
                break;
        }
    }

    @Override
    protected String getTitle() {
        return "填写信息";
    }
}
