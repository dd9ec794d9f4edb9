/*
 * Edits the list of people to invite to a conference reservation. start passes in the current
 * list, and the adapter holds the working copy. The add button opens ContactsEntryActivity with
 * the number of free slots out of 10 and the phones already listed. The chosen contacts come back
 * through onActivityResult under request 256 and are added to the list. Each row's delete button
 * removes it, and the title-right button returns the adapter's items under the same extra key.
 */
package com.pridarix.ui.conference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.BaseReservationPerson;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.ui.ContactsEntryActivity;
import com.pridarix.util.ImageLoader;

import app.logging.ViewUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class ConferenceReservationAddMemberActivity extends BaseActivity {

    private static final String EXTRA_MEMBERS_ARRAY = "com.pridarix.ui.conference.ConferenceReservationAddMemberActivity.EXTRA_MEMBERS_ARRAY";

    /**
     * Read from the intent in onCreate and used only to fill the adapter.
     */
    private ArrayList<BaseReservationPerson> members;

    private MemberListAdapter memberListAdapter;

    public static void start(Activity activity, ArrayList<BaseReservationPerson> members, int requestCode) {
        Intent intent = new Intent(activity, ConferenceReservationAddMemberActivity.class);
        intent.putExtra(EXTRA_MEMBERS_ARRAY, members);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 256 matches the request code that the add button passes to ContactsEntryActivity.
        if (requestCode == 256
                && resultCode == Activity.RESULT_OK) {
            if (null == data) {
                return;
            }

            Serializable serial = data.getSerializableExtra("extra_result_phone_data");
            if (serial != null && serial instanceof ArrayList) {
                // Contacts are read from "extra_result_phone_data"; a missing or non-list value
                // adds nothing.
                ArrayList<ContactSelectable> guestList = (ArrayList<ContactSelectable>) serial;

                for (ContactSelectable guest : guestList) {
                    // Each contact becomes a person built from its name, phone and avatar URL,
                    // appended in order; this method does not check for duplicates.
                    memberListAdapter.addItem(new BaseReservationPerson(guest.getName(), guest.getPhone(), guest.getAvatarUrl()));
                }

                memberListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conference_reservation_add_member);
        setTitle2("待邀列表");

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        findViewById(R.id.title_right_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The result uses the input key, so the caller reads the edited list back the same
                // way it passed it in.
                intent.putExtra(EXTRA_MEMBERS_ARRAY,
                        memberListAdapter.getItems());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.conference_reservation_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remaining slots are 10 minus the phones already listed. For example, 3 members
                // gives max 7, and those 3 phones are passed along. A list that started with more
                // than 10 members would give a negative count.
                int max = 10;
                String[] phones = memberListAdapter.getPhoneNumbers();
                max = max - phones.length;
                ContactsEntryActivity.launch(activity, max, phones,
                        256);
            }
        });

        ListView memberList = (ListView) findViewById(R.id.member_add_list);
        // The empty prompt shows whenever the adapter has no items.
        memberList.setEmptyView(findViewById(R.id.empty_prompt));

        memberListAdapter = new MemberListAdapter(activity);
        memberList.setAdapter(memberListAdapter);

        // A missing extra leaves the list empty.
        members = intent.getParcelableArrayListExtra(EXTRA_MEMBERS_ARRAY);
        if (members != null) {
            memberListAdapter.replaceItems(members);
        }
    }

    private class MemberListAdapter extends ListBaseAdapter<BaseReservationPerson> {

        public MemberListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_reservation_add, parent, false);
            }

            // A final copy of the position lets the delete listener use it. The listener is set
            // again on every bind, so a recycled row always refers to its current position.
            final int fPosition = position;
            final ImageView avatar = (ImageView) ViewUtils.findViewCached(view, R.id.conference_reservation_member_avatar);
            TextView name = (TextView) ViewUtils.findViewCached(view, R.id.conference_reservation_member_name);
            TextView phone = (TextView) ViewUtils.findViewCached(view, R.id.conference_reservation_member_phone);
            View delete = ViewUtils.findViewCached(view, R.id.conference_member_delete);

            BaseReservationPerson user = (BaseReservationPerson) getItem(fPosition);
            ImageLoader.loadAvatar(user.email, avatar);

            name.setText(user.name);
            phone.setText(user.phone);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removes the entry from the adapter's own list and redraws, so the returned
                    // list and getPhoneNumbers reflect the deletion.
                    items.remove(fPosition);
                    notifyDataSetChanged();
                }
            });

            return view;
        }

        /**
         * Returns one phone per row in list order; its length sets the remaining-slot count used
         * by the add button.
         */
        public String[] getPhoneNumbers() {
            int count = getCount();
            String[] members = new String[count];

            for (int i = 0; i < count; i++) {
                BaseReservationPerson person = (BaseReservationPerson) getItem(i);
                members[i] = person.phone;
            }

            return members;
        }

    }
}
