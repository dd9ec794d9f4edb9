/*
 * Lets the user type phone numbers or pick contact suggestions to build a list, then returns that
 * list as the activity result. The caller passes a capacity limit and the numbers it already has.
 * Typed numbers matching the caller's numbers are refused, and numbers already in the list are
 * refused with a duplicate toast. phoneNumbers mirrors the phones shown by selectedAdapter:
 * addContact adds to both, and the adapter's remove callback removes from phoneNumbers.
 */
package com.pridarix.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter2.ContactAdapter;
import com.pridarix.adapter2.ContactRemovableAdapter;
import com.pridarix.callback.SimpleTextWatcher;
import com.pridarix.model.contact.CellphoneContactManager;
import com.pridarix.model.contact.Contact;
import com.pridarix.model.contact.ContactSelectable;
import com.obvora.model.conference.SessionManager;

import app.logging.Validator;

import java.util.ArrayList;

public class ManualInputActivity extends BaseActivity {
    private AutoCompleteTextView phoneInput;
    private Button addButton;
    private Button confirmButton;
    private ListView selectedList;
    /**
     * Phone strings of the entries currently in selectedAdapter, used only to detect duplicates;
     * addContact and onRemoved keep it in step.
     */
    private final ArrayList<String> phoneNumbers = new ArrayList<>(10);
    private ContactRemovableAdapter selectedAdapter = null;
    private ContactAdapter suggestionAdapter = null;

    /**
     * Numbers the caller already has. onCreate sets it to an empty array when the extra is absent,
     * so isExisting can safely read its length.
     */
    private String[] existingNumbers = null;
    /**
     * Upper bound from the caller; it defaults to 0 when the extra is missing, and then no count
     * can enable the confirm button.
     */
    private int limit;

    /**
     * A linear scan of the caller's numbers. An empty or null phone never matches, so the method
     * returns false for it.
     */
    private boolean isExisting(String phone) {
        if (existingNumbers.length == 0) {
            return false;
        } else {
            boolean flag = false;
            for (String number : existingNumbers) {
                if (TextUtils.isEmpty(phone) ? false : TextUtils.equals(number, phone)) {
                    flag = true;
                    break;
                }
            }
            return flag;
        }
    }

    /**
     * Silently ignores contacts without a phone and rejects a number already in the list with a
     * centered toast. New entries are inserted at position 0, so the newest appears at the top.
     */
    private void addContact(ContactSelectable contact) {
        String phone = contact.getPhone();
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        if (phoneNumbers.contains(phone)) {
            Toast toast = Toast.makeText(activity, "号码已存在", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        phoneNumbers.add(phone);
        selectedAdapter.insertItem(contact, 0);
    }

    /**
     * Launches for a result; the result intent carries the chosen items under extra_result_data.
     */
    public static void start(Activity activity, int limit, String[] existing, int requestCode) {
        Intent intent = new Intent(activity, ManualInputActivity.class);
        intent.putExtra("extra_phone_data", existing);
        intent.putExtra("extra_limit_capacity", limit);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_input);
        setTitle3(R.string.conference_room_title_manual_input);

        Intent args = getIntent();
        if (args == null) {
            finish();
            return;
        }

        limit = args.getIntExtra("extra_limit_capacity", 0);
        existingNumbers = args.getStringArrayExtra("extra_phone_data");
        if (existingNumbers == null) {
            existingNumbers = new String[0];
        }

        confirmButton = (Button) findViewById(R.id.btn_finish);
        // Starts at zero selected; for example, a limit of 5 shows 0/5.
        confirmButton.setText(String.format("完成(%d/%d)", 0, limit));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.putExtra("extra_result_data", selectedAdapter.getItems());
                setResult(RESULT_OK, it);
                finish();
            }
        });

        selectedList = (ListView) findViewById(R.id.list_selected);
        selectedAdapter = new ContactRemovableAdapter(activity);
        selectedAdapter.setRemoveListener(new ContactRemovableAdapter.ContactRemoveListener() {
            @Override
            public void onCountChanged(int count) {
                // With a limit of 5: 0 items disables the button, 3 items enables it and shows
                // 3/5, and 6 items disables it and shows 6/5.
                confirmButton.setEnabled(count > 0 && count <= limit);
                confirmButton.setText(String.format("完成(%d/%d)", count, limit));
            }

            @Override
            public void onRemoved(String num) {
                phoneNumbers.remove(num);
            }
        });
        selectedList.setAdapter(selectedAdapter);

        addButton = (Button) findViewById(R.id.btn_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces are stripped before validation, so "12 34" is checked as "1234". It then
                // checks for digits only and against the caller's numbers; if either check fails,
                // the field keeps its text.
                String phone = phoneInput.getText().toString().replace(" ", "");
                if (!Validator.isNumeric(phone)) {
                    showToastMessage("含有非数字字符");
                    return;
                }

                if (isExisting(phone)) {
                    showToastMessage("会议已存在此号：" + phone);
                    return;
                }

                // Only a non-empty number becomes a contact, with the number used as both name and
                // phone; the field is cleared afterwards either way.
                if (!TextUtils.isEmpty(phone)) {
                    Contact contact = new Contact(phone, phone);
                    addContact(new ContactSelectable(contact));
                }
                phoneInput.setText("");
            }
        });

        phoneInput = (AutoCompleteTextView) findViewById(R.id.txt_phone);
        // Suggestions start from the caller's numbers and onPostCreate extends them with device
        // contacts.
        suggestionAdapter = new ContactAdapter(activity, existingNumbers);
        phoneInput.setAdapter(suggestionAdapter);
        phoneInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A picked suggestion goes through addContact, which rejects it if it is already
                // listed, and the field is then cleared.
                addContact((ContactSelectable) suggestionAdapter.getItem(position));
                phoneInput.setText("");
            }
        });

        phoneInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The add button is enabled only for 7 to 19 characters that also pass the
                // phone-number check; for example, 6 characters keep it disabled whatever they
                // are.
                addButton.setEnabled(s.length() > 6 && s.length() < 20 &&
                        Validator.isPhoneNumber(s.toString()));
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Device contacts are read only below Android M, where permissions are granted at install,
        // or when READ_CONTACTS is already held; no permission is requested here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || pub.devrel.easypermissions.EasyPermissions.hasPermissions(activity, Manifest.permission.READ_CONTACTS)) {
            CellphoneContactManager contactManager = new CellphoneContactManager(activity, SessionManager.getInstance().getUser().getUserId());
            contactManager.loadContacts();
            suggestionAdapter.addAll(contactManager.getContacts());
        }
    }
}
