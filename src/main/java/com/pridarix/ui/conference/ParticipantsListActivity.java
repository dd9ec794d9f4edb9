/*
 * Lists a conference's attendees with avatar, nickname, department and mobile number, and opens a
 * person detail screen on tap. start copies the given attendees into a static list before
 * launching, onCreate hands that list to the adapter, and onDestroy clears it once the screen is
 * finishing, so start is the entry point that fills it. Tapping a row turns the Attendee at that
 * position into a Person for CommonPersonDetailActivity.
 */
package com.pridarix.ui.conference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.logging.ViewUtils;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.ui.CommonPersonDetailActivity;
import com.pridarix.util.ImageLoader;
import com.obvora.model.Attendee;
import com.obvora.model.Person;

import java.util.ArrayList;
import java.util.List;

public class ParticipantsListActivity extends BaseActivity {

    /**
     * Static, so the list outlives each instance: start fills it before the screen is created
     * and onDestroy empties it once the screen finishes.
     */
    private static final ArrayList<Attendee> participants = new ArrayList<Attendee>();
    private ListView listView;
    private ParticipantsListActivity.ParticipantsAdapter adapter;

    /**
     * Clearing before addAll means a second launch shows only the new attendees, not the previous
     * list as well.
     */
    public static void start(Context context, List<Attendee> attendees) {
        participants.clear();
        participants.addAll(attendees);
        context.startActivity(new Intent(context, ParticipantsListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participants_list);
        setTitle3(R.string.title_room_member);
        listView = (ListView) findViewById(R.id.lv_participants);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes participants directly; this holds because the adapter was
                // filled from this same list in onCreate.
                Attendee attendee = participants.get(position);
                Person person = new Person(attendee.getUserId(), attendee.getNickName(), attendee.getAvatarUrl(),
                        attendee.getDepartment(), attendee.getTag(), attendee.getMobile());
                CommonPersonDetailActivity.start(activity, person);
            }
        });
        adapter = new ParticipantsAdapter(activity);
        listView.setAdapter(adapter);
        // Fills the adapter only after it is set on the list view, and from the static list that
        // start filled.
        adapter.replaceItems(participants);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when the screen is left for good: a screen recreated after a configuration
        // change shows the same list again.
        if (isFinishing()) {
            participants.clear();
        }
    }

    /**
     * Binds each Attendee row; items and inflater are inherited from ListBaseAdapter.
     */
    private class ParticipantsAdapter extends ListBaseAdapter<Attendee> {
        public ParticipantsAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list passes one in, and inflates a new row only when
            // convertView is null.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_participants_item, parent, false);
            }
            Attendee userInfo = items.get(position);
            ImageView ivAvatar = ViewUtils.findViewCached(convertView, R.id.civ_icon);
            // ImageLoader puts the avatar at the attendee's URL into the row's icon view.
            ImageLoader.loadImage(userInfo.getAvatarUrl(), ivAvatar);
            TextView tvName = ViewUtils.findViewCached(convertView, R.id.tv_name);
            tvName.setText(userInfo.getNickName());
            TextView tvDept = ViewUtils.findViewCached(convertView, R.id.tv_dept);
            tvDept.setText(userInfo.getDepartment());
            TextView tvTel = ViewUtils.findViewCached(convertView, R.id.tv_tel);
            tvTel.setText(userInfo.getMobile());
            return convertView;
        }
    }
}
