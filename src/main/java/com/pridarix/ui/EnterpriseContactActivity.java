/*
 * Lets the user pick enterprise contacts fetched through NCoreManager and returns them to a caller
 * that starts it through startContactActivity, with preselected tags passed under "KEY_DATA".
 * onCreate reads those tags, and initView builds the list, picks strip and search box before
 * requestContacts starts the fetch, showing a loading dialog that goes to
 * EnterpriseRequestCallback. appendContacts flattens groups of members into enterpriseContacts,
 * marks preselected members, adds them to selectedContacts and refreshes the confirm button.
 * filterContacts narrows enterpriseContacts into the list adapter for a search string.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.contact.ContactSelectedAdapter;
import com.pridarix.adapter.contact.EnterpriseContactListAdapter;
import com.pridarix.model.contact.ContactEntity;
import com.pridarix.model.contact.ContactViewItem;
import com.pridarix.model.contact.EnterpriseContactEntity;
import com.pridarix.model.contact.EnterpriseDataSource;
import com.pridarix.model.contact.EnterpriseGroup;
import com.pridarix.model.contact.SelectedItem;
import com.pridarix.ui.view.ClearEditText;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.data.api.impl.NCoreManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterpriseContactActivity extends BaseActivity {
    private final int maxCount = 10;
    TextView tipText;
    View hintLayout;
    Button nextButton;
    ClearEditText searchEdit;
    EnterpriseContactListAdapter contactListAdapter;
    private ListView contactList;
    private InputMethodManager inputMethodManager;
    private RecyclerView selectedRecycler;
    private ContactSelectedAdapter selectedAdapter;
    private Button confirmButton;
    /**
     * Flat list of members from every group passed to appendContacts, which adds to it without
     * clearing; filterContacts searches it.
     */
    private final ArrayList<EnterpriseContactEntity> enterpriseContacts = new ArrayList<>();
    final ArrayList<SelectedItem> selectedContacts = new ArrayList<>();

    /**
     * Tags already picked by the caller; onCreate turns a missing extra into an empty list so
     * markPreselected can read its size.
     */
    private ArrayList<String> preselectedNames = null;

    /**
     * Parses the JSON array string from EnterpriseDataSource into one EnterpriseGroup per element.
     * A null or empty string gives an empty list. On a JSONException the stack trace is printed
     * and the groups parsed before the bad element are returned, so a bad third element yields two
     * groups.
     */
    final ArrayList<EnterpriseGroup> loadEnterpriseContacts(Context context, String myPhone) {
        ArrayList<EnterpriseGroup> datas = new ArrayList<>();
        String contacts = EnterpriseDataSource.getContactsJson();

        if (!TextUtils.isEmpty(contacts)) {
            try {
                JSONArray jsonArray = new JSONArray(contacts);
                int len = jsonArray.length();

                for (int i = 0; i < len; i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    EnterpriseGroup item = EnterpriseGroup.fromJson(object);
                    datas.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return datas;
    }

    public static void startContactActivity(Activity activity, ArrayList<String> selectedNames, int requestCode) {
        Intent intent = new Intent(activity, EnterpriseContactActivity.class);
        intent.putExtra("KEY_DATA", selectedNames);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Keeps group order, so members appear group by group: groups of 3 and 2 members give five
     * entries, the first group's three first. Marking runs over the whole accumulated list, then
     * the confirm button shows the pick count.
     */
    private void appendContacts(ArrayList<EnterpriseGroup> groups) {

        for (int i = 0; i < groups.size(); i++) {
            ArrayList<EnterpriseContactEntity> data = groups.get(i).getMembers();
            enterpriseContacts.addAll(data);
        }

        markPreselected(enterpriseContacts);
        updateConfirmButton(selectedContacts.size());
    }

    /**
     * The adapters are created before requestContacts, since appendContacts and markPreselected
     * write into them.
     */
    private void initView() {
        initListView();
        initSelectedList();
        initSearch();
        requestContacts();
    }

    /**
     * Zero picks disables confirming; otherwise the count is appended to the label, so 3 picks
     * read "确定(3)". Both adapters are refreshed because picks and check marks change together.
     */
    private void updateConfirmButton(int size) {
        if (size == 0) {
            confirmButton.setText("确定");
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setText("确定" + "(" + size + ")");
            confirmButton.setEnabled(true);
        }
        selectedAdapter.notifyDataSetChanged();
        contactListAdapter.notifyDataSetChanged();
    }

    /**
     * Each enterprise member is used as a ContactViewItem, so it can be checked and added to
     * selectedContacts by tag. A name that matches no member becomes a standalone item built from
     * a ContactEntity that has the name as both arguments, so picks from another picker stay in
     * the strip.
     */
    private void markPreselected(ArrayList<EnterpriseContactEntity> result) {
        int size = result.size();
        int selectedSzie = preselectedNames.size();

        for (int i = 0; i < selectedSzie; i++) {
            String selectedName = preselectedNames.get(i);
            boolean bFind = false;

            for (int j = 0; j < size; j++) {
                ContactViewItem item = result.get(j);

                // The break keeps only the first member whose tag matches.
                if (TextUtils.equals(selectedName, item.getTag())) {
                    item.setChecked(true);
                    selectedContacts.add(item);
                    bFind = true;
                    break;
                }
            }

            // Preselected entries missing from the list are added as standalone items
            if (!bFind) {
                ContactEntity temp = new ContactEntity(selectedName, selectedName);
                selectedContacts.add(new ContactViewItem(temp, true));
            }
        }

        // Data reaches the adapter only after marking, so check marks show on first display.
        contactListAdapter.setData(result);
    }

    /**
     * Sends the user's phone and the owner id from EnterpriseDataSource with the request; the
     * shown dialog and the phone go to the callback.
     */
    private void requestContacts() {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        String myPhone = NCoreManager.getInstance().getUser().getPhone();
        int ownerId = EnterpriseDataSource.getOwnerId();
        NCoreManager.getInstance().requestEnterpriseContacts(myPhone, ownerId, new EnterpriseRequestCallback(this, myPhone, dialog));
    }

    /**
     * An empty query shows enterpriseContacts itself. Otherwise a member is kept when its name is
     * non-empty and its name, phone number or tag contains the query as a case-sensitive
     * substring; for example, "Li" keeps a member named "Li Wei".
     */
    final void filterContacts(String searchData) {
        ArrayList<EnterpriseContactEntity> filterContacts = new ArrayList<>();

        if (TextUtils.isEmpty(searchData)) {
            filterContacts = enterpriseContacts;
        } else {
            for (EnterpriseContactEntity sortModel : enterpriseContacts) {
                String name = sortModel.getName();
                String phoneNumber = sortModel.getPhoneNumber();
                String tag = sortModel.getTag();

                if (!TextUtils.isEmpty(name) && (name.indexOf(searchData) != -1 || phoneNumber.indexOf(searchData) != -1 || tag.indexOf(searchData) != -1)) {
                    filterContacts.add(sortModel);
                }
            }
        }

        contactListAdapter.updateData(filterContacts);
    }

    private void initSelectedList() {
        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new EnterpriseConfirmListener(this));

        selectedRecycler = (RecyclerView) findViewById(R.id.recycler_view);
        selectedAdapter = new ContactSelectedAdapter(activity, selectedContacts);
        selectedRecycler.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedRecycler.setLayoutManager(layoutManager);

        selectedAdapter.setOnItemClickListener(new EnterpriseSelectedListener(this));
        selectedRecycler.setAdapter(selectedAdapter);
    }

    private void initSearch() {
        hintLayout = findViewById(R.id.hint_layout);
        tipText = (TextView) findViewById(R.id.hint_text);
        nextButton = (Button) findViewById(R.id.next_button);

        nextButton.setOnClickListener(new EnterpriseClearListener(this));
        searchEdit = (ClearEditText) findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new EnterpriseSearchWatcher(this));
    }

    private void initListView() {
        contactList = (ListView) findViewById(R.id.country_lvcountry);
        View emptyView = findViewById(R.id.empty_view);
        contactList.setEmptyView(emptyView);

        contactListAdapter = new EnterpriseContactListAdapter(this);
        contactList.setAdapter(contactListAdapter);
        contactList.setOnItemClickListener(new EnterpriseItemClickListener(this));
        contactList.setOnTouchListener(new EnterpriseTouchListener(this));
    }

    final void hideKeyboard() {
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (activity.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise_contact);
        setTitleText(R.string.label04);
        Intent intent = getIntent();

        // Without a launching intent there are no preselected tags, so the screen closes before
        // any request is made.
        if (intent == null) {
            finish();
        } else {
            preselectedNames = (ArrayList<String>) intent.getSerializableExtra("KEY_DATA");

            if (preselectedNames == null) {
                preselectedNames = new ArrayList<>();
            }

            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            initView();
        }
    }
}
