/*
 * Edits one profile field through a single text input. The mode in the launch intent picks company
 * name (0), department (1) or nickname (2), which sets the title and hint and decides which field
 * a save sends. Each save builds a ProfileBody with only that field set and passes it to
 * updateUserInfo with the shared saveCallback. On success the callback finishes the screen; on
 * failure it toasts the server message.
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;
import com.obvora.model.conference.request.ProfileBody;
import com.obvora.model.conference.SessionManager;

import app.logging.Validator;
import app.net.callback.SessionEndCallback;

public class ModifyPersonInfoActivity extends BaseActivity {
    private EditText contentInput;
    private Button saveButton;
    private TextView warningView;
    private String initialContent;
    /**
     * Mode read from key_flag. A missing extra gives -1, which closes the screen in onCreate, and
     * any value above 2 closes it in initViews.
     */
    private int editMode = 0;

    /**
     * Shared by all three updates; the error paths only show a toast, so the user can retry from
     * the same screen.
     */
    private SessionEndCallback saveCallback = new SessionEndCallback() {
        @Override
        public void onSessionExpired(int statusCode, int errorCode, String errorMessage) {
            showToastMessage(errorMessage);
        }

        @Override
        public void onApiError(int statusCode, int errorCode, String errorMessage) {
            showToastMessage(errorMessage);
        }

        @Override
        public void onComplete() {
            showToastMessage("修改成功");
            finish();
        }
    };

    private void save(String content) {
        // Rejects null, empty and whitespace-only text: for example, "   " trims to length 0 and
        // shows the empty-content toast. The untrimmed text is what gets sent.
        if (!TextUtils.isEmpty(content) && content.trim().length() > 0) {
            switch (editMode) {
                case 0:
                    updateCompanyName(content);
                    break;
                case 1:
                    updateDepartment(content);
                    break;
                case 2:
                    updateNickname(content);
                    break;
            }
        } else {
            showToastMessage("内容不可为空");
        }
    }

    private void initViews() {
        // Places the cursor at the end of the prefilled text.
        contentInput.setText(initialContent);
        contentInput.setSelection(initialContent.length());
        switch (editMode) {
            case 0:
                setTitle2("修改公司名");
                contentInput.setHint("请输入公司名");
                break;

            case 1:
                setTitle2("修改部门");
                contentInput.setHint("请输入部门");
                break;

            case 2:
                setTitle2("修改昵称");
                contentInput.setHint("请输入昵称");
                break;

            default:
                finish();
                break;
        }
    }

    private void updateCompanyName(String company) {
        ProfileBody profileBody = new ProfileBody();
        profileBody.setCompany(company);
        SessionManager.getInstance().updateUserInfo(profileBody, saveCallback);
    }

    private void updateDepartment(String department) {
        ProfileBody profileBody = new ProfileBody();
        profileBody.setDepartment(department);
        SessionManager.getInstance().updateUserInfo(profileBody, saveCallback);
    }

    private void updateNickname(String nickname) {
        ProfileBody profileBody = new ProfileBody();
        profileBody.setNickname(nickname);
        SessionManager.getInstance().updateUserInfo(profileBody, saveCallback);
    }

    /**
     * Private, so callers pick a mode through a named entry point such as startEditNickname.
     */
    private static void start(Context context, int flag, String originContent) {
        Intent intent = new Intent(context, ModifyPersonInfoActivity.class);
        intent.putExtra("key_flag", flag);
        intent.putExtra("key_content", originContent);
        context.startActivity(intent);
    }

    public static void startEditNickname(Context context, String name) {
        start(context, 2, name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_persion_info);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        editMode = intent.getIntExtra("key_flag", -1);
        if (editMode < 0) {
            finish();
            return;
        }

        initialContent = intent.getStringExtra("key_content");
        warningView = (TextView) findViewById(R.id.txt_warning);
        contentInput = (EditText) findViewById(R.id.txt_content);
        contentInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The same name check applies in every mode. Invalid text shows the warning and
                // disables save, and empty text disables save even when the check passes.
                boolean validateNickname = Validator.isValidName(s.toString());
                warningView.setVisibility(validateNickname ? View.INVISIBLE : View.VISIBLE);
                saveButton.setEnabled(s.length() > 0 && validateNickname);
            }
        });

        saveButton = (Button) findViewById(R.id.btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = contentInput.getText().toString();
                save(content);
            }
        });

        // Called last because its setText fires the text watcher, which uses saveButton and
        // warningView found above.
        initViews();
    }
}
