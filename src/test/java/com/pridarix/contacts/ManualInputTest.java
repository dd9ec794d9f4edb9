/*
 * Drives ManualInputActivity from a caller with a cap of 3 and one number already present, and
 * checks which typed numbers are accepted or refused and what result comes back. Suggestions come
 * from the phone's contacts only when READ_CONTACTS is granted; each accepted number goes into the
 * selected list, and finishing returns that list as the result.
 */
package com.pridarix.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;

import com.pridarix.R;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.ui.ManualInputActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerTestRunner;

/** Job 3: ManualInputActivity, typed numbers with suggestions from the phone's contacts. */
@RunWith(ServerTestRunner.class)
public class ManualInputTest {
    /**
     * Shared screen helper used for login, starting and following screens, typing, clicking and
     * idling.
     */
    private final ContactScreens screens = new ContactScreens();

    @Before
    public void setUp() {
        screens.login();
    }

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void typedAndSuggestedNumbersAreReturned() {
        // Permission and one phone contact are set up before the screen starts, so it has contacts
        // to suggest from.
        screens.grantContacts();
        screens.phoneContacts("张三", "13911112222");
        Activity caller = screens.caller();
        // 3 is the cap shown as the denominator of the finish label; 13800001111 is the number
        // later refused as already in the conference.
        ManualInputActivity.start(caller, 3, new String[]{"13800001111"}, 259);
        ManualInputActivity input = screens.follow(caller, ManualInputActivity.class, 259);
        AutoCompleteTextView phone = input.findViewById(R.id.txt_phone);
        Button finish = input.findViewById(R.id.btn_finish);
        ListView selected = input.findViewById(R.id.list_selected);
        assertEquals("完成(0/3)", finish.getText().toString());

        // a suggestion from the contacts, picked from the drop-down
        phone.setText("1391");
        // Lets the text change reach the suggestion filter; the wait then polls until the prefix
        // 1391 matches the one contact.
        screens.idle();
        screens.waitFor("the suggestions", () -> phone.getAdapter().getCount() == 1);
        // Calls the drop-down listener directly for position 0, picking the suggestion; the field
        // is cleared and the number added.
        phone.getOnItemClickListener().onItemClick(null, null, 0, 0);
        screens.idle();
        assertEquals("", phone.getText().toString());
        assertEquals(1, selected.getAdapter().getCount());

        // Spaces are accepted: this input is returned as 13922223333.
        screens.type(input, R.id.txt_phone, "139 2222 3333");
        assertTrue(input.findViewById(R.id.btn_add).isEnabled());
        screens.click(input, R.id.btn_add);
        assertEquals(2, selected.getAdapter().getCount());
        // Two of the three allowed numbers are picked, so finishing is enabled.
        assertEquals("完成(2/3)", finish.getText().toString());
        assertTrue(finish.isEnabled());

        screens.click(input, R.id.btn_finish);
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<ContactSelectable> result = (ArrayList<ContactSelectable>) shadowOf(input).getResultIntent().getSerializableExtra("extra_result_data");
        // The typed number comes first in the result although it was added second.
        assertEquals(2, result.size());
        assertEquals("13922223333", result.get(0).getPhone());
        assertEquals("张三", result.get(1).getName());
        assertEquals("13911112222", result.get(1).getPhone());
    }

    @Test
    public void invalidRepeatedAndPresentNumbersAreRefused() {
        Activity caller = screens.caller();
        ManualInputActivity.start(caller, 3, new String[]{"13800001111"}, 259);
        ManualInputActivity input = screens.follow(caller, ManualInputActivity.class, 259);
        ListView selected = input.findViewById(R.id.list_selected);
        // without READ_CONTACTS there are no suggestions
        assertEquals(0, ((AutoCompleteTextView) input.findViewById(R.id.txt_phone)).getAdapter().getCount());

        // Letters in the field keep the add button disabled.
        screens.type(input, R.id.txt_phone, "12ab");
        assertFalse(input.findViewById(R.id.btn_add).isEnabled());

        // Dashes leave add enabled, but the click is refused with the non-digit toast, unlike the
        // spaces accepted in the other test.
        screens.type(input, R.id.txt_phone, "139-2222-4444");
        screens.click(input, R.id.btn_add);
        assertEquals("含有非数字字符", ShadowToast.getTextOfLatestToast());

        // A number passed at start is refused with a toast naming it.
        screens.type(input, R.id.txt_phone, "13800001111");
        screens.click(input, R.id.btn_add);
        assertEquals("会议已存在此号：13800001111", ShadowToast.getTextOfLatestToast());

        // The same number added twice: the first add succeeds, the second is refused, leaving one
        // entry.
        screens.type(input, R.id.txt_phone, "13922224444");
        screens.click(input, R.id.btn_add);
        screens.type(input, R.id.txt_phone, "13922224444");
        screens.click(input, R.id.btn_add);
        assertEquals("号码已存在", ShadowToast.getTextOfLatestToast());
        assertEquals(1, selected.getAdapter().getCount());
    }
}
