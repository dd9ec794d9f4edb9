/*
 * Lets the user pick contacts from a locally stored list, or open one of two sub-pickers, and
 * returns the picks to its caller. onCreate wires the views and loads the contacts saved under the
 * signed-in user's phone through ContactRepository. Picks go into selectedContacts, which backs
 * the horizontal strip of selected items. The tags of the current picks are sent to a sub-picker
 * as its preselection. Confirming, or getting RESULT_OK back from a sub-picker, ends in
 * finishWithResult, which saves every pick to the repository before returning the list under
 * "KEY_DATA".
 */
package com.pridarix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.contact.ContactAdapter;
import com.pridarix.adapter.contact.ContactSelectedAdapter;
import com.pridarix.data.db.ContactRepository;
import com.pridarix.model.contact.ContactItem;
import com.pridarix.model.contact.SelectedItem;
import com.pridarix.ui.view.ClearEditText;
import com.obvora.data.api.impl.NCoreManager;

import java.util.ArrayList;

public class AllContactsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes given to startActivityForResult so onActivityResult can tell which sub-picker
     * answered; both codes get the same handling.
     */
    private final int contactRequestCode = 256;
    private final int enterpriseRequestCode = 257;

    private ListView listView;
    private InputMethodManager inputMethodManager;
    private Button confirmButton;
    private RecyclerView selectedRecycler;
    private ContactSelectedAdapter selectedAdapter;
    /**
     * Holds the current picks; this same list instance is handed to ContactSelectedAdapter, so
     * changes to it show after notifyDataSetChanged.
     */
    final ArrayList<SelectedItem> selectedContacts = new ArrayList<>();
    private final int maxCount = 10;
    ClearEditText searchEdit;
    ContactAdapter contactAdapter;
    private ContactRepository contactRepository = null;

    /**
     * Saves each item's name and tag under the signed-in user's phone, so loadContacts lists it on
     * a later visit, then returns the whole list with RESULT_OK. A null list saves nothing and
     * finishes with RESULT_CANCELED.
     */
    private void finishWithResult(ArrayList<SelectedItem> datas) {
        if (datas != null) {
            for (int i = 0; i < datas.size(); i++) {
                contactRepository.saveContact(datas.get(i).getName(), datas.get(i).getTag(), NCoreManager.getInstance().getUser().getPhone());
            }

            Intent data = new Intent();
            data.putExtra("KEY_DATA", datas);
            setResult(RESULT_OK, data);
            finish();
        } else {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * Hides the soft keyboard only when the window's input mode is not already the hidden state
     * and some view has focus, because the focused view supplies the window token.
     */
    final void hideKeyboard() {
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {

            if (activity.getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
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
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the adapter's data with the contacts stored for the current user's phone; the empty
     * view set in onCreate shows when nothing is stored.
     */
    private void loadContacts() {
        ArrayList<ContactItem> datas = contactRepository.getContacts(NCoreManager.getInstance().getUser().getPhone());
        contactAdapter.setData(datas);
        contactAdapter.notifyDataSetChanged();
    }

    /**
     * Forwards a sub-picker's list straight back to this activity's caller, so the sub-picker's
     * picks replace this screen's picks. If the result lacks "KEY_DATA", finishWithResult gets
     * null and this screen is cancelled; results other than RESULT_OK leave it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == contactRequestCode) {
                finishWithResult((ArrayList<SelectedItem>) data.getSerializableExtra("KEY_DATA"));
            } else if (requestCode == enterpriseRequestCode) {
                finishWithResult((ArrayList<SelectedItem>) data.getSerializableExtra("KEY_DATA"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_button:
                if (canClick()) {
                    finishWithResult(selectedContacts);
                }
                break;

            case R.id.internal_layout:
                // Only tags are sent; ContactActivity matches them against contact tags to
                // pre-check items, so picks tagged "a" and "b" arrive there as preselected names
                // ["a", "b"].
                ArrayList<String> selectedInternalContacts = new ArrayList<>();
                for (int i = 0; i < selectedContacts.size(); i++) {
                    selectedInternalContacts.add(selectedContacts.get(i).getTag());
                }
                ContactActivity.startContactActivity(activity, selectedInternalContacts, contactRequestCode);
                break;

            case R.id.enterprise_layout:
                // Same hand-off as the internal picker, sending the current tags to
                // EnterpriseContactActivity.
                ArrayList<String> selectedEnterpriseContacts = new ArrayList<>();
                for (int i = 0; i < selectedContacts.size(); i++) {
                    selectedEnterpriseContacts.add(selectedContacts.get(i).getTag());
                }
                EnterpriseContactActivity.startContactActivity(activity, selectedEnterpriseContacts, enterpriseRequestCode);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_all_contacts);
        setTitleText(R.string.label15);
        // Created here because loadContacts, run at the end of onCreate, reads from it.
        contactRepository = new ContactRepository(activity);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        final View hintLayout = findViewById(R.id.hint_layout);
        final TextView tipText = (TextView) findViewById(R.id.hint_text);
        final Button nextButton = (Button) findViewById(R.id.next_button);

        nextButton.setOnClickListener(new AllContactsClearListener(this));
        searchEdit = (ClearEditText) findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new AllContactsSearchWatcher(this, hintLayout, tipText, nextButton));

        View internalLayout = findViewById(R.id.internal_layout);
        View enterpriseLayout = findViewById(R.id.enterprise_layout);
        internalLayout.setOnClickListener(this);
        enterpriseLayout.setOnClickListener(this);

        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listview);
        View emptyView = findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);

        contactAdapter = new ContactAdapter(activity);
        listView.setAdapter(contactAdapter);
        listView.setOnItemClickListener(new AllContactsItemClickListener(this));

        selectedRecycler = (RecyclerView) findViewById(R.id.recycler_view);
        // The adapter is built over selectedContacts itself, so later picks appear without setting
        // new data.
        selectedAdapter = new ContactSelectedAdapter(activity, selectedContacts);
        selectedRecycler.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedRecycler.setLayoutManager(layoutManager);

        selectedAdapter.setOnItemClickListener(new AllContactsSelectedListener(this));
        selectedRecycler.setAdapter(selectedAdapter);

        // Runs last, once contactAdapter exists to receive the data.
        loadContacts();
    }
}
