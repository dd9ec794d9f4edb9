/*
 * Shows the device contacts as a pinyin-sorted, searchable list with an alphabet index bar and a
 * strip of current picks, for a caller that starts it through startContactActivity. The caller's
 * already-picked tags arrive under "KEY_DATA"; onCreate reads them into preselectedNames, then
 * initView builds the list, picks strip, alphabet bar and search box before starting
 * LoadContactsTask. loadContacts fills allContacts, checks items whose tag matches a preselected
 * name and adds them to selectedContacts. filterContacts narrows allContacts into the list adapter
 * for a search string.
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
import com.pridarix.adapter.contact.ContactListAdapter;
import com.pridarix.adapter.contact.ContactSelectedAdapter;
import com.pridarix.model.contact.ContactDataSource;
import com.pridarix.model.contact.ContactEntity;
import com.pridarix.model.contact.ContactViewItem;
import com.pridarix.model.contact.PinyinComparator;
import com.pridarix.model.contact.SelectedItem;
import com.pridarix.ui.view.AlphabetView;
import com.pridarix.ui.view.ClearEditText;

import java.util.ArrayList;
import java.util.Collections;

public class ContactActivity extends BaseActivity {
    private final int maxCount = 10;
    ListView contactList;
    TextView tipText;
    View hintLayout;
    Button nextButton;
    ClearEditText searchEdit;
    private TextView letterHint;
    private AlphabetView alphabetView;
    ContactListAdapter contactListAdapter;
    private InputMethodManager inputMethodManager;
    private RecyclerView selectedRecycler;
    private ContactSelectedAdapter selectedAdapter;
    private Button confirmButton;
    /**
     * Full sorted list, kept apart from what the adapter shows, so each search filters from the
     * complete set.
     */
    private final ArrayList<ContactViewItem> allContacts = new ArrayList<>();
    private final PinyinComparator pinyinComparator = new PinyinComparator();
    /**
     * Shared with ContactSelectedAdapter; loadContacts adds the preselected entries here.
     */
    final ArrayList<SelectedItem> selectedContacts = new ArrayList<>();

    /**
     * Tags the caller had already picked; onCreate turns a missing extra into an empty list so
     * loadContacts can read its size.
     */
    private ArrayList<String> preselectedNames = null;

    /**
     * Sends the current picks' tags under "KEY_DATA", the same key onCreate reads back into
     * preselectedNames.
     */
    public static void startContactActivity(Activity activity, ArrayList<String> selectedNames, int requestCode) {
        Intent intent = new Intent(activity, ContactActivity.class);
        intent.putExtra("KEY_DATA", selectedNames);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The list and picks adapters are created before the task starts, since loadContacts writes
     * into contactListAdapter.
     */
    private void initView() {
        initListView();
        initSelectedList();
        initAlphabet();
        initSearch();
        new LoadContactsTask(ContactActivity.this).execute();
    }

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

    private void initSelectedList() {
        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new ContactConfirmListener(this));

        selectedRecycler = (RecyclerView) findViewById(R.id.recycler_view);
        selectedAdapter = new ContactSelectedAdapter(activity, selectedContacts);
        selectedRecycler.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedRecycler.setLayoutManager(layoutManager);

        selectedAdapter.setOnItemClickListener(new ContactSelectedListener(this));
        selectedRecycler.setAdapter(selectedAdapter);
    }

    /**
     * An empty query shows allContacts itself. Otherwise an item is kept when its name is
     * non-empty and its name, phone number or tag contains the query as a case-sensitive
     * substring. For example, query "138" keeps an item with phone "13800001111" even if its name
     * lacks those digits, while an item with an empty name is never kept.
     */
    final void filterContacts(String searchData) {
        ArrayList<ContactViewItem> filterContacts = new ArrayList<>();

        if (TextUtils.isEmpty(searchData)) {
            filterContacts = allContacts;
        } else {
            for (ContactViewItem sortModel : allContacts) {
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

    private void initSearch() {
        hintLayout = findViewById(R.id.hint_layout);
        tipText = (TextView) findViewById(R.id.hint_text);
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new ContactClearListener(this));
        searchEdit = (ClearEditText) findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new ContactSearchWatcher(this));
    }

    /**
     * Wraps each device contact in a ContactViewItem and sorts with PinyinComparator before
     * matching, so the adapter gets sorted data. Each preselected name is then looked up by tag:
     * with preselected ["a", "x"] and only a contact tagged "a", that item is checked and added,
     * then a standalone item for "x" is added, leaving two picks.
     */
    final void loadContacts() {
        ArrayList<ContactEntity> contacts = ContactDataSource.getContacts(activity);
        int size = contacts.size();

        for (int i = 0; i < size; i++) {
            ContactEntity item = contacts.get(i);
            allContacts.add(new ContactViewItem(item));
        }

        Collections.sort(allContacts, pinyinComparator);

        int selectedSzie = preselectedNames.size();

        for (int i = 0; i < selectedSzie; i++) {
            String selectedName = preselectedNames.get(i);
            boolean bFind = false;

            for (int j = 0; j < size; j++) {
                ContactViewItem item = allContacts.get(j);

                // The break stops at the first item whose tag equals the name, so a later item
                // with the same tag is not checked.
                if (TextUtils.equals(selectedName, item.getTag())) {
                    item.setChecked(true);
                    selectedContacts.add(item);
                    bFind = true;
                    break;
                }
            }

            // Preselected entries missing from the list are added as standalone items
            if (!bFind) {
                // Uses the name for both constructor arguments and passes the true flag, so a pick
                // made in another picker stays in the strip even though this list lacks it.
                ContactEntity temp = new ContactEntity(selectedName, selectedName);
                selectedContacts.add(new ContactViewItem(temp, true));
            }
        }

        // The list reaches the adapter only after marking, so checked states show on first
        // display.
        contactListAdapter.setData(allContacts);
    }

    private void initListView() {
        contactList = (ListView) findViewById(R.id.country_lvcountry);
        View emptyView = findViewById(R.id.empty_view);
        contactList.setEmptyView(emptyView);
        contactListAdapter = new ContactListAdapter(this);
        contactList.setAdapter(contactListAdapter);
        contactList.setOnItemClickListener(new ContactItemClickListener(this));
        contactList.setOnTouchListener(new ContactTouchListener(this));
    }

    final void hideKeyboard() {
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (activity.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void initAlphabet() {
        alphabetView = (AlphabetView) findViewById(R.id.quickAlphabeticBar);
        letterHint = (TextView) findViewById(R.id.position);
        alphabetView.setTextView(letterHint);
        alphabetView.setOnTouchingLetterChangedListener(new ContactLetterChangeListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        setTitleText(R.string.label01);
        Intent intent = getIntent();

        // Without a launching intent there are no preselected names, so the screen closes instead
        // of building its views.
        if (intent == null) {
            finish();
        } else {
            // Reads the same "KEY_DATA" key that startContactActivity writes.
            preselectedNames = (ArrayList<String>) intent.getSerializableExtra("KEY_DATA");

            if (preselectedNames == null) {
                preselectedNames = new ArrayList<>();
            }

            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            initView();
        }
    }
}
