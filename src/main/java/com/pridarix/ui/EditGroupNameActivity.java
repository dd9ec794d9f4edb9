/*
 * Edits a group name and returns it to the caller. startWithName puts the current name in
 * "EXTRA_GROUP_NAME", which prefills the field with the cursor at its end. Saving returns the
 * non-empty text under the same key with RESULT_OK, the key CustomGroupDetailActivity reads for
 * request code 256. The save button is enabled only while the field holds text.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.callback.SimpleTextWatcher;

public class EditGroupNameActivity extends BaseActivity {

    private View saveButton;

    private EditText nameEditText;

    public static void start(Activity target, int requestCode) {
        Intent intent = new Intent(target, EditGroupNameActivity.class);

        target.startActivityForResult(intent, requestCode);
    }

    public static void startWithName(Activity target, int requestCode, String name) {
        Intent intent = new Intent(target, EditGroupNameActivity.class);
        intent.putExtra("EXTRA_GROUP_NAME", name);

        target.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group_name);

        // 设置标题
        setTitle3(R.string.custom_group_name);

        saveButton = findViewById(R.id.titile_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String groupName = nameEditText.getText().toString();

                // The empty check on click does not depend on the button's enabled state, which
                // the watcher below updates only when the text changes.
                if (TextUtils.isEmpty(groupName)) {
                    showToastMessage("分组名不可为空");
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("EXTRA_GROUP_NAME", groupName);

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        nameEditText = findViewById(R.id.etname);
        nameEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                saveButton.setEnabled(editable.length() > 0);
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            String name = intent.getStringExtra("EXTRA_GROUP_NAME");

            // setText fires the watcher, so a prefilled name enables the save button straight
            // away.
            nameEditText.setText(name);
            nameEditText.setSelection(nameEditText.getText().length());
        }
    }
}
