/*
 * Hosts a contact-picking fragment chosen by a type code, collects the picked contacts and returns
 * them to the caller as the activity result. The fragment reports picks through the
 * ContactSelectCallback methods, which add to or remove from selectedContacts. refreshSelection
 * then keeps the horizontal strip, the fragment list, the strip's visibility and the done button
 * in step. Permission results are forwarded to the fragment.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.anim.ViewSlideAnimator;
import com.pridarix.adapter2.SelectableRecyclerAdapter;
import com.pridarix.callback.ContactSelectCallback;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.fragment.ColleagueContactsFragment;
import com.pridarix.fragment.SelectContactsFragment;
import com.pridarix.fragment.SelectableListFragment;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectableActivity extends BaseActivity implements ContactSelectCallback {
	
    private SelectableListFragment contactFragment;
    private Button doneButton;
	private RecyclerView recyclerView;
    private SelectableRecyclerAdapter selectAdapter;
    
    /**
     * Numbers supplied by the caller, returned unchanged by getSelectedIds; onCreate makes sure
     * this is never null.
     */
    private String[] phoneData = new String[0];
    /**
     * Kept in the order contacts were picked; passed to selectAdapter in onCreate and indexed by
     * position in the strip's click handler.
     */
    private final ArrayList<ContactSelectable> selectedContacts = new ArrayList<>();
    private ViewSlideAnimator loadMoreHelper;

    /**
     * Type 256 opens SelectContactsFragment and 257 opens ColleagueContactsFragment; onCreate
     * finishes for any other value.
     */
    private static void startInternal(Activity activity, int type, String[] data, int capacity, int requestCode) {
        Intent intent = new Intent(activity, ContactSelectableActivity.class);
        intent.putExtra("extra_phone_data", data);
        intent.putExtra("extra_contact_type", type);
        intent.putExtra("extra_limit_capacity", capacity);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForPhones(Activity activity, String[] data, int capacity, int requestCode) {
        startInternal(activity, 256, data, capacity, requestCode);
    }

    public static void startForInvites(Activity activity, String[] data, int capacity, int requestCode) {
        startInternal(activity, 257, data, capacity, requestCode);
    }

    private void refreshSelection() {
        // Notifies both the strip and the fragment list so their checked states agree. Once the
        // strip holds more than five items it scrolls to the last one, so the sixth pick scrolls
        // to position 5.
        selectAdapter.notifyDataSetChanged();
        contactFragment.refreshList();
    	int count = selectAdapter.getItemCount();
        if (count > 5) {
        	recyclerView.smoothScrollToPosition(count - 1);
        }

        // The strip slides in with the first selection and out when the last one is removed; the
        // done button shows the count in parentheses and is disabled at zero.
        count = selectedContacts.size();
        if (count > 0) {
            loadMoreHelper.show();
        } else {
            loadMoreHelper.hide();
        }

        if (count > 0) {
            doneButton.setEnabled(true);
            doneButton.setText(String.format("完成(%d)", count));
        } else {
            doneButton.setEnabled(false);
            doneButton.setText("完成");
        }
    }

    @Override
    public void onContactSelected(ContactSelectable contact) {
    	selectedContacts.add(contact);
        refreshSelection();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        super.onPermissionsDenied(requestCode, permissions);
        contactFragment.onPermissionsDenied(requestCode, permissions);
    }

    @Override
    public void onContactDeselected(ContactSelectable contact) {
    	// Removes the first element that equals contact under ContactSelectable's equals.
    	selectedContacts.remove(contact);
        refreshSelection();
    }

    @Override
    public boolean isContactSelected(String phone) {
        if (selectedContacts.size() == 0) return false;
        for (ContactSelectable contact : selectedContacts) {
            if (TextUtils.equals(phone, contact.getPhone())) return true;
        }
    	return false;
    }

    @Override
    public String[] getSelectedIds() {
        return phoneData;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {
        super.onPermissionsGranted(requestCode, permissions);
        contactFragment.onPermissionsGranted(requestCode, permissions);
    }

    @Override
    protected void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(R.layout.activity_select_contacts);

        Intent intent = getIntent();
        // Each early finish returns before doneButton and the strip are set up, so the rest of
        // onCreate never runs with them null.
        if (intent == null) {
            finish();
            return;
        }
        phoneData = intent.getStringArrayExtra("extra_phone_data");
        // An absent extra becomes an empty array, so getSelectedIds never returns null.
        if (phoneData == null)phoneData = new String[0];
        int type = intent.getIntExtra("extra_contact_type", -1);
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();

        if (type == 256) {
            setTitle3(R.string.title_contact_select_for_line);
            contactFragment = SelectContactsFragment.newInstance();
            fm.replace(R.id.contact_fragment_container, contactFragment);
        } else if (type == 257) {
            setTitle3(R.string.title_contact_select_for_invite);
            contactFragment = ColleagueContactsFragment.newInstance();
            fm.replace(R.id.contact_fragment_container, contactFragment);
        } else {
            finish();
            return;
        }
        // Runs only for a known type, because the unknown-type branch returns before any fragment
        // is added.
        fm.commit();
    	
    	doneButton = (Button) findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // ArrayList is Serializable, so the list travels as a serializable extra, and its
                // elements must be serializable too.
                intent.putExtra("extra_result_data", selectedContacts);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.contact_select_recycler_view);
        selectAdapter = new SelectableRecyclerAdapter(activity, selectedContacts);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        selectAdapter.setOnItemClickListener(new SelectableRecyclerAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
                // Tapping a chip deselects it: setSelected(false) clears its checked state,
                // removal by position drops exactly that entry, and refreshSelection updates the
                // fragment list.
                ContactSelectable contact = selectedContacts.get(position);
                contact.setSelected(false);
                selectedContacts.remove(position);
                refreshSelection();
			}
        });
        recyclerView.setAdapter(selectAdapter);

        loadMoreHelper = new ViewSlideAnimator(activity, recyclerView, 50);
        // Starts hidden because nothing is selected yet; refreshSelection shows it on the first
        // pick.
        loadMoreHelper.hide();
        // Sets the zero-count label; only refreshSelection switches it to the counted form.
        doneButton.setText("完成");
    }
}
