/*
 * Lets the user build a list of special guests and hand it back to the caller. The list starts
 * from the EXTRA_LIST given to start, grows through the member selector and shrinks through a
 * long-press menu. guests is the master copy, and the adapter is refreshed from it after each
 * addition. When the selector asks for a check, new guests first go through a phone search, whose
 * PhoneVerifyCallback fills in account details and appends them. Pressing back always returns the
 * current list with RESULT_OK, so the caller gets the edits without a separate save step.
 */
package com.pridarix.ui.conference.room;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.Guest;
import com.pridarix.ui.conference.ConferenceMemberSelectActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.util.ContactBook;
import com.pridarix.util.ImageLoader;
import com.obvora.model.conference.SessionManager;

import app.logging.ViewUtils;

import java.util.ArrayList;

public class ConferenceCreateSpecialGuestActivity extends BaseActivity {
    public static final String EXTRA_LIST = "com.pridarix.ui.conference.room.ConferenceCreateSpecialGuestActivity.EXTRA_LIST";

    /**
     * Master list returned on back. It is package-visible and PhoneVerifyCallback appends to it
     * directly.
     */
    final ArrayList<Guest> guests = new ArrayList<>();

    /**
     * Refreshed from guests with replaceItems after additions; PhoneVerifyCallback uses it too.
     */
    GuestAdapter guestAdapter;

    class GuestAdapter extends ListBaseAdapter<Guest> {
        public GuestAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_guest_layout, parent, false);
            }

            ImageView imageView = (ImageView) ViewUtils.findViewCached(convertView, R.id.avatar_image);
            TextView nameText = (TextView) ViewUtils.findViewCached(convertView, R.id.nickname_text);
            TextView stateText = (TextView) ViewUtils.findViewCached(convertView, R.id.state_text);
            ImageButton dialButton = (ImageButton) ViewUtils.findViewCached(convertView, R.id.dial_btn);
            // Hidden first because rows are recycled; it is shown again only when the guest's
            // mobile is a key in ContactBook.contacts.
            dialButton.setVisibility(View.GONE);

            final Guest guest = (Guest) getItem(position);

            ImageLoader.loadAvatar(guest.avatar, imageView);
            nameText.setText(guest.nickname);
            // Registered guests get an empty string, so a recycled row does not keep an earlier
            // guest's label.
            if (guest.signup) {
                stateText.setText("");
            } else {
                stateText.setText("未注册");
            }
            // Offer a dial button only for guests found in the local contacts
            if (ContactBook.contacts.containsKey(guest.mobile)) {
                dialButton.setVisibility(View.VISIBLE);
                dialButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dials the phone stored in the contact entry, not the guest's own mobile
                        // field.
                        dialPhone(ContactBook.contacts.get(guest.mobile).getPhone());
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Opens the member selector with REQUEST_SELECT_USERS; its result comes back through
     * onActivityResult.
     */
    private void selectMembers() {
        // Pass the mobiles and user ids already in the list to the selector
        ArrayList<String> selectUsers = new ArrayList<>();
        // Empty values are skipped, and a guest with both a mobile and a user id adds two entries,
        // so two guests give at most four.
        for (int i = 0; i < guests.size(); i++) {
            if (!TextUtils.isEmpty(guests.get(i).mobile)) {
                selectUsers.add(guests.get(i).mobile);
            }
            if (!TextUtils.isEmpty(guests.get(i).userId)) {
                selectUsers.add(guests.get(i).userId);
            }
        }

        ConferenceMemberSelectActivity.start(activity, selectUsers, REQUEST_SELECT_USERS);
    }

    private void dialPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        activity.startActivity(intent);
    }

    /**
     * Shows a loading dialog for the callback to dismiss, then searches users by each guest's
     * phone field (not mobile). The callback adds the whole addList to guests once the search
     * succeeds.
     */
    final void verifyGuests(ArrayList<Guest> addList) {
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();

        ArrayList<String> phones = new ArrayList<>();
        for (Guest guest : addList) {
            phones.add(guest.phone);
        }

        SessionManager.getInstance().searchUsers(phones.toArray(new String[0]), new PhoneVerifyCallback(this, loadingDialog, addList));
    }

    /**
     * The caller receives the edited list back under the same EXTRA_LIST key when this screen is
     * closed with back.
     */
    public static void start(Activity activity, ArrayList<Guest> list, int requestCode) {
        Intent intent = new Intent(activity, ConferenceCreateSpecialGuestActivity.class);
        intent.putExtra(EXTRA_LIST, list);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 0x101 (257) marks the member selector's result.
     */
    static final int REQUEST_SELECT_USERS = 0x101;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
       if (REQUEST_SELECT_USERS == requestCode) {
           if (resultCode == Activity.RESULT_OK && intent != null) {
               Object data = intent.getSerializableExtra("com.pridarix.ui.conference.ConferenceMemberSelectActivity.EXTRA_RESUT_DATA");
               // Results without a list are ignored.
               if (data == null || !(data instanceof  ArrayList)) {
                   return;
               }

               ArrayList<Guest> addList = (ArrayList<Guest>) data;

               // With the check flag set, guests are added only after the phone search succeeds;
               // without it they are added at once.
               boolean needCheck = intent.getBooleanExtra("com.pridarix.ui.conference.ConferenceMemberSelectActivity.EXTRA_RESULT_NEED_CHECK", false);
               if (needCheck) {
                   verifyGuests(addList);
               } else {
                   guests.addAll(addList);
                   guestAdapter.replaceItems(guests);
               }
           }
       }

       super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Every back press, even one with no changes, returns RESULT_OK with the current list.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_LIST, guests);
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conference_create_special_guest_layout);

        setTitle2("特邀名单");

        findViewById(R.id.action_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMembers();
            }
        });

        ListView listView = (ListView) findViewById(R.id.listview);
        // The empty view and the second empty view both open the selector, so an empty list still
        // offers a way to add guests.
        listView.setEmptyView(findViewById(R.id.empty_view1));
        findViewById(R.id.empty_view2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMembers();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Long press offers a single remove item, which drops this same Guest object from
                // both guests and the adapter.
                final Guest guest = (Guest) guestAdapter.getItem(index);
                PopupMenu popupMenu = new PopupMenu(activity, view);
                popupMenu.getMenu().add(0, 0, 0, "移除");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        guests.remove(guest);
                        guestAdapter.removeItem(guest);
                        return false;
                    }
                });
                popupMenu.show();
                return true;
            }
        });
        guestAdapter = new GuestAdapter(activity);
        listView.setAdapter(guestAdapter);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // Guests passed in at launch seed the list; a missing extra, or one of the wrong type,
        // leaves it empty.
        Object list = intent.getSerializableExtra(EXTRA_LIST);
        if (list != null && list instanceof ArrayList) {
            guests.addAll((ArrayList<Guest>)list);
            guestAdapter.replaceItems(guests);
        }

        // Loads the local contacts that getView checks when deciding whether to show the dial
        // button.
        ContactBook.load(activity);
    }
}
