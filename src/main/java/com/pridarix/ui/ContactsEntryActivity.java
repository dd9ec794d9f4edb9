/*
 * Lets the user choose contacts to invite and returns them to the caller under
 * "extra_result_phone_data". Contacts can come from a stored list of frequent contacts shown in a
 * ListView, or from one of several picker screens. Tapping a row toggles that contact in
 * selectedContacts, a list shared with the horizontal RecyclerView strip. After each change,
 * refreshSelectionState brings both adapters, the placeholder strip and the confirm button back in
 * line. A result from a picker screen is recorded as frequent contacts on a background thread and
 * passed straight back, which ends this screen. A local broadcast receiver is registered in
 * onPostCreate and unregistered in onDestroy; it closes the screen after a successful WeChat
 * share.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.logging.DensityUtils;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter2.FrequentContactAdapter;
import com.pridarix.adapter2.SelectableRecyclerAdapter;
import com.pridarix.anim.ViewSlideAnimator;
import com.pridarix.dao.FrequentContactDao;
import com.pridarix.model.contact.ContactPinyin;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.model.contact.FrequentContact;
import com.pridarix.ui.view.FootView;
import com.pridarix.ui.view.InviteTypeView;
import com.pridarix.wxapi.WXEntryActivity;
import com.obvora.model.conference.SessionManager;

import f.g.share.WeChatShare;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactsEntryActivity extends BaseActivity {
    /**
     * Phone strings passed in by the caller. They are replaced by an empty array when the extra is
     * missing, so the adapter and every picker screen receive a non-null array.
     */
    private String[] phoneData;
    private ListView contactListView;
    private ViewSlideAnimator placeholderHelper;
    private View placeholderView;
    private RecyclerView selectedRecyclerView;
    private Button confirmButton;
    /**
     * selectedAdapter is built with this same list, so any add or remove here shows in the strip
     * once notifyDataSetChanged runs. The strip order is the selection order.
     */
    private final ArrayList<ContactSelectable> selectedContacts = new ArrayList<>();
    private FrequentContactAdapter frequentContactAdapter;
    private SelectableRecyclerAdapter selectedAdapter;
    private FootView footerView;
    private FrequentContactDao frequentContactDao = null;
    private String subject;
    private String confNo;
    private String confId;

    // Closes this screen once the WeChat share has succeeded
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This action string must match the IntentFilter built in onPostCreate, or the
            // receiver never fires.
            if (TextUtils.equals(intent.getAction(), "com.pridarix.wxapi.WXEntryActivity.EXTRA_SHARE_SUCCESS")) {
                finish();
            }
        }
    };

    /**
     * Upper bound on how many contacts may be confirmed. The extra defaults to 0, and then the
     * confirm button can never be enabled, because count > 0 && count <= 0 is always false.
     */
    private int limitCapacity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_entry);
        setTitle3(R.string.title_invite_contacts);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        phoneData = intent.getStringArrayExtra("extra_phone_data");
        limitCapacity = intent.getIntExtra("extra_limit_capacity", 0);
        if (phoneData == null) {
            phoneData = new String[0];
        }
        subject = intent.getStringExtra("extra_subject");
        confNo = intent.getStringExtra("extra_conf_no");
        confId = intent.getStringExtra("extra_conf_id");
        placeholderView = findViewById(R.id.placeholder_layout);
        // The placeholder strip starts hidden and slides in once the first contact is selected.
        placeholderHelper = new ViewSlideAnimator(activity, placeholderView, 50);
        placeholderHelper.hide();

        frequentContactDao = new FrequentContactDao(activity);
        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the live selection list itself as the result; ArrayList is Serializable.
                finishWithResult(selectedContacts);
            }
        });
        contactListView = (ListView) findViewById(R.id.list_view);
        final InviteTypeView inviteTypeView = new InviteTypeView(activity);
        inviteTypeView.setEnterpriseVisible(
                SessionManager.getInstance().getUser().hasOrganization());
        // The share entry is offered only when both subject and conference number arrived as
        // extras. launch() sets neither, so screens opened through it hide this entry.
        inviteTypeView.setWeixinShareVisible(!TextUtils.isEmpty(subject) && !TextUtils.isEmpty(confNo));
        bindEntryViews(inviteTypeView);
        // The header is added before setAdapter and is not selectable. It takes list position 0,
        // so adapter index = list position - 1 in the click and context-menu handlers.
        contactListView.addHeaderView(inviteTypeView, null, false);

        footerView = new FootView(activity);
        footerView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(100, activity)));
        // The footer holds the frequent-contact count text and is not selectable. It sits at list
        // position adapter count + 1.
        contactListView.addFooterView(footerView, null, false);

        frequentContactAdapter = new FrequentContactAdapter(activity, phoneData);
        contactListView.setAdapter(frequentContactAdapter);

        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                ContactSelectable selectable = frequentContactAdapter.getItem(position - 1);
                // Toggles the row's selected flag and adds the contact to the shared list or
                // removes it. remove(Object) drops the first element equal to the row's item.
                if (selectable.isSelected()) {
                    selectable.setSelected(false);
                    selectedContacts.remove(selectable);
                } else {
                    selectable.setSelected(true);
                    selectedContacts.add(selectable);
                }
                refreshSelectionState();
            }
        });
        // A long press on a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(contactListView);
        selectedRecyclerView = (RecyclerView) findViewById(R.id.rv_list);
        selectedAdapter = new SelectableRecyclerAdapter(activity, selectedContacts);
        selectedRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedRecyclerView.setLayoutManager(mLayoutManager);
        selectedAdapter.setOnItemClickListener(new SelectableRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The strip's adapter is backed by selectedContacts, so position indexes this list
                // directly. Clearing the flag makes the same row show as unselected in the
                // frequent list after the refresh.
                ContactSelectable contactSelectable = selectedContacts.get(position);
                contactSelectable.setSelected(false);
                selectedContacts.remove(position);
                refreshSelectionState();
            }
        });
        selectedRecyclerView.setAdapter(selectedAdapter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so frequentContactAdapter and footerView already exist when the
        // list is loaded.
        refreshFrequentContacts();
        IntentFilter intentFilter = new IntentFilter("com.pridarix.wxapi.WXEntryActivity.EXTRA_SHARE_SUCCESS");
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onPostCreate, so the receiver does not outlive the
        // activity.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Loads the current user's frequent contacts into the adapter and sets the footer text. With 3
     * contacts the footer reads "3个常用联系人"; with none it is cleared to an empty string.
     */
    private void refreshFrequentContacts() {
        String localAccountId = SessionManager.getInstance().getUser().getUserId();
        ArrayList<FrequentContact> list = frequentContactDao.getFrequentContacts(localAccountId);
        frequentContactAdapter.replaceItems(list);

        if (list.size() == 0) {
            footerView.setFootContent("");
        } else {
            footerView.setFootContent(list.size() + "个常用联系人");
        }
        frequentContactAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing for a null or empty array. Otherwise it records each non-null contact's name
     * and phone under the current user id on a new thread, so the caller can finish right away.
     * Each element is read through the ContactPinyin type.
     */
    private void saveSelectedContacts(final ContactSelectable[] contacts) {
        if (contacts == null || contacts.length == 0) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                for (ContactPinyin contactPinyin : contacts) {
                    if (contactPinyin != null) {
                        frequentContactDao.recordContact(contactPinyin.getName(), contactPinyin.getPhone(),
                                SessionManager.getInstance().getUser().getUserId());
                    }
                }
            }
        }.start();
    }

    private void bindEntryViews(InviteTypeView inviteTypeView) {
        inviteTypeView.setOnCellphoneViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each entry starts a screen for a result, passing phoneData and limitCapacity.
                // The request code given here is matched again in onActivityResult.
                ContactSelectableActivity.startForPhones(activity,
                        phoneData, limitCapacity, 256);
            }
        });
        inviteTypeView.setOnEnterpriseViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactSelectableActivity.startForInvites(activity,
                        phoneData, limitCapacity, 257);
            }
        });
        inviteTypeView.setOnManualInputViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManualInputActivity.start(activity, limitCapacity,
                        phoneData, 259);
            }
        });
        inviteTypeView.setOnWeixinShareViewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("正在启动微信");
                WeChatShare weChatShare = new WeChatShare(
                        "YOUR_WECHAT_APP_ID", activity);
                // The shared page links to the conference URL built from confId. Its description
                // prefixes the conference number with a fixed label.
                String url = SessionManager.getInstance().getMobileConferenceUrl(confId);
                String description =
                        "【编号】" + confNo;
                weChatShare.shareWebpageWithResource(getResources(),
                        R.drawable.ic_app_logo, url, subject, description, 0);
                WXEntryActivity.saveShareCount(activity, 0);
            }
        });
    }

    /**
     * Sets RESULT_OK with the given list under "extra_result_phone_data", then closes this screen.
     */
    private void finishWithResult(Serializable result) {
        Intent intent = new Intent();
        intent.putExtra("extra_result_phone_data", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Re-syncs both adapters, the strip and the confirm button with selectedContacts. With 6
     * selected, the strip scrolls to index 5 so the newest entry is visible. With 3 selected and a
     * limit of 10, the button is enabled and reads "完成(3/10)"; with 11 selected it would be
     * disabled.
     */
    private void refreshSelectionState() {
        frequentContactAdapter.notifyDataSetChanged();
        selectedAdapter.notifyDataSetChanged();
        int count = selectedContacts.size();
        if (count > 5) {
            selectedRecyclerView.smoothScrollToPosition(count - 1);
        }
        if (count > 0) {
            placeholderHelper.show();
        } else {
            placeholderHelper.hide();
        }
        confirmButton.setEnabled(count > 0 && count <= limitCapacity);
        confirmButton.setText(String.format("完成(%d/%d)", count, limitCapacity));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick is ignored and this screen stays open.
        if (resultCode != RESULT_OK) {
            return;
        }
        Serializable dataSet = null;
        // All four accepted request codes read the same extra, including 258, which no entry in
        // bindEntryViews starts. Any other code leaves dataSet null, so the method returns below.
        switch (requestCode) {
            case 256:
                dataSet = data.getSerializableExtra("extra_result_data");
                break;
            case 257:
                dataSet = data.getSerializableExtra("extra_result_data");
                break;
            case 258:
                dataSet = data.getSerializableExtra("extra_result_data");
                break;
            case 259:
                dataSet = data.getSerializableExtra("extra_result_data");
                break;
            default:
                break;
        }
        // Only an ArrayList result goes on. The instanceof test is false for null as well.
        if (dataSet == null || !(dataSet instanceof ArrayList)) {
            return;
        }
        // The elements are taken to be ContactSelectable; they are copied to an array for the
        // background save.
        ContactSelectable[] array = ((ArrayList<ContactSelectable>) dataSet).toArray(new ContactSelectable[0]);
        saveSelectedContacts(array);
        // Returns the picker's list as is, so contacts ticked in the frequent list are not part of
        // this result.
        finishWithResult((Serializable) dataSet);
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Subtracts 1 for the header row. The bounds check leaves out the header (index -1) and
        // the footer (index == count), so neither gets a menu.
        int index = adapterContextMenuInfo.position - 1;
        if (index >= 0 && index < frequentContactAdapter.getCount()) {
            FrequentContact contact = frequentContactAdapter.getItem(index);
            menu.setHeaderTitle(contact.getName());
            // Item id 1 is the id checked in onContextItemSelected.
            menu.add(0, 1, 0, "从常用联系人中删除");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Recomputes the same header-adjusted index from the menu info attached to the chosen
            // item.
            int index = adapterContextMenuInfo.position - 1;
            if (index >= 0 && index < frequentContactAdapter.getCount()) {
                FrequentContact contact = frequentContactAdapter.getItem(index);
                // Deletes the row from storage by id, then from the selection and the adapter, and
                // refreshes the counts. The footer text is not updated here.
                frequentContactDao.deleteFrequentContact(contact.getId());
                selectedContacts.remove(contact);
                frequentContactAdapter.removeItem(contact);
                refreshSelectionState();
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Starts this screen for a result with only phone data and the limit. Subject, conference
     * number and id stay null, so the share entry is hidden.
     */
    public static void launch(Activity activity,
                              int limitCapacity, String[] phoneData, int requestCode) {
        Intent intent = new Intent(activity, ContactsEntryActivity.class);
        intent.putExtra("extra_phone_data", phoneData);
        intent.putExtra("extra_limit_capacity", limitCapacity);
        activity.startActivityForResult(intent, requestCode);
    }
}
