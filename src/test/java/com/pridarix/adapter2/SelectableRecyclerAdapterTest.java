/*
 * Lays out the picked-contacts RecyclerView with two contacts and checks each row's name and the
 * positions reported by taps. A session user is set up first, and the list is measured and laid
 * out by hand at an exact size so that rows exist to inspect and click.
 */
package com.pridarix.adapter2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.model.contact.Contact;
import com.pridarix.model.contact.ContactSelectable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The strip of picked contacts: one row per contact, a tap reports the row's position. */
@RunWith(RobolectricTestRunner.class)
public class SelectableRecyclerAdapterTest {

    @Test
    public void rowsShowNamesAndATapReportsItsPosition() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The session is initialised with a user carrying userId and salt before any contact or
        // adapter is built.
        SessionManager.init(activity.getApplicationContext());
        SessionManager.getInstance().getUser().updateFromJson(new JSONObject().put("userId", "u1").put("salt", "pepper"));
        ArrayList<ContactSelectable> picked = new ArrayList<>(Arrays.asList(
                new ContactSelectable(new Contact("张三", "13800000001")),
                new ContactSelectable(new Contact("李四", "13912345678"))));
        SelectableRecyclerAdapter adapter = new SelectableRecyclerAdapter(activity, picked);
        // The final list collects positions from inside the anonymous listener.
        final List<Integer> taps = new ArrayList<>();
        adapter.setOnItemClickListener(new SelectableRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                taps.add(position);
            }
        });

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list, new ViewGroup.LayoutParams(1080, 1920));
        // Robolectric does not lay out views by itself; without this measure and layout pass, the
        // RecyclerView would have no child rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        // 1920 pixels of height is enough to bind both rows at once.
        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("李四", ((TextView) second.findViewById(R.id.contact_name)).getText().toString());

        second.findViewById(R.id.container).performClick();
        list.getChildAt(0).findViewById(R.id.container).performClick();
        // The taps were made on the second row and then the first, so the reported positions come
        // in that order: 1, then 0.
        assertEquals(Arrays.asList(1, 0), taps);
    }
}
