/*
 * Robolectric tests of the invite entry screen, which a caller activity opens for a result with a
 * limit of 3 and request code 256. Frequent contacts are written straight through
 * FrequentContactDao under the logged-in user's id before launch. The screen lists them between a
 * header row of entries and a footer. Tests select rows, run the manual input screen and feed its
 * result back, check the intents the entries start, and drive the context menu through hand-built
 * ContextMenu and MenuItem proxies. Picks come back under a different extra name than the pickers
 * use.
 */
package com.pridarix.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.dao.FrequentContactDao;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.model.contact.FrequentContact;
import com.pridarix.ui.ContactSelectableActivity;
import com.pridarix.ui.ContactsEntryActivity;
import com.pridarix.ui.ManualInputActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.ServerTestRunner;

/**
 * Job 1: ContactsEntryActivity, as the conference screens open it: frequent contacts (FrequentContactDao),
 * the entries to the phone, colleague and manual pickers, the picked people returned to the caller.
 */
@RunWith(ServerTestRunner.class)
public class ContactsEntryTest {
    private final ContactScreens screens = new ContactScreens();
    /**
     * The DAO that the tests seed frequent contacts through and check them with.
     */
    private FrequentContactDao frequent;
    /**
     * Id of the logged-in user; frequent contacts are stored and read per user id.
     */
    private String userId;

    @Before
    public void setUp() {
        screens.login();
        // Built after login, so the session already has the user whose id is read next.
        frequent = new FrequentContactDao(screens.app);
        userId = SessionManager.getInstance().getUser().getUserId();
    }

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void frequentContactsArePickedAndReturned() {
        frequent.recordContact("王五", "13955556666", userId);
        frequent.recordContact("赵六", "13977778888", userId);
        // Stored under another user id, so it must not appear on this user's screen.
        frequent.recordContact("别人的", "13900001234", "someone-else");
        Activity caller = screens.caller();
        // 3 is the limit that appears as the denominator of the confirm label.
        ContactsEntryActivity.launch(caller, 3, new String[0], 256);
        ContactsEntryActivity entry = screens.follow(caller, ContactsEntryActivity.class, 256);

        assertEquals("邀请参会人", ((android.widget.TextView) entry.findViewById(R.id.title)).getText().toString());
        ListView list = entry.findViewById(R.id.list_view);
        // header (the entries), two frequent contacts of this user, footer
        assertEquals(4, list.getAdapter().getCount());
        // the demo user belongs to an enterprise; no subject or number: no WeChat share
        assertEquals(View.VISIBLE, entry.findViewById(R.id.select_link_layout).getVisibility());
        assertEquals(View.GONE, entry.findViewById(R.id.weixin_share_layout).getVisibility());
        Button confirm = entry.findViewById(R.id.confirm_button);
        // With nothing picked, the confirm button is disabled.
        assertFalse(confirm.isEnabled());

        // Row 1 is picked. Row 2 is picked and then unpicked by the second click, which leaves one
        // of three.
        assertTrue(list.performItemClick(null, 1, 1));
        assertTrue(list.performItemClick(null, 2, 2));
        assertTrue(list.performItemClick(null, 2, 2));
        screens.idle();
        assertEquals("完成(1/3)", confirm.getText().toString());
        assertTrue(confirm.isEnabled());
        screens.click(entry, R.id.confirm_button);

        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<ContactSelectable> picked = (ArrayList<ContactSelectable>) shadowOf(entry).getResultIntent().getSerializableExtra("extra_result_phone_data");
        assertEquals(1, picked.size());
        // The pick is compared with row 1's item, because the test does not fix the order in which
        // the DAO lists contacts.
        assertEquals(((FrequentContact) list.getAdapter().getItem(1)).getPhone(), picked.get(0).getPhone());
    }

    @Test
    public void numbersFromManualInputAreReturnedAndBecomeFrequent() {
        Activity caller = screens.caller();
        // This launch passes one number in the array, but the result below holds only the typed
        // number.
        ContactsEntryActivity.launch(caller, 3, new String[]{"13800001111"}, 256);
        ContactsEntryActivity entry = screens.follow(caller, ContactsEntryActivity.class, 256);
        screens.click(entry, R.id.manual_input_layout);
        // Manual input opens for code 259, and deliver later hands its result back to the entry
        // screen under that code.
        ManualInputActivity input = screens.follow(entry, ManualInputActivity.class, 259);
        screens.type(input, R.id.txt_phone, "13922223333");
        screens.click(input, R.id.btn_add);
        screens.click(input, R.id.btn_finish);
        screens.deliver(input, entry, 259);

        // Receiving the manual numbers finishes the entry screen at once, with them as its result.
        assertTrue(entry.isFinishing());
        @SuppressWarnings("unchecked")
        ArrayList<ContactSelectable> picked = (ArrayList<ContactSelectable>) shadowOf(entry).getResultIntent().getSerializableExtra("extra_result_phone_data");
        assertEquals(1, picked.size());
        assertEquals("13922223333", picked.get(0).getPhone());
        // The typed number becomes a frequent contact for this user, and that may be saved after
        // the result is set, so the test waits.
        screens.waitFor("the frequent contact saved", () -> frequent.getFrequentContacts(userId).size() == 1);
        assertEquals("13922223333", frequent.getFrequentContacts(userId).get(0).getPhone());
    }

    @Test
    public void pickerEntriesOpenThePhoneAndColleaguePickers() {
        Activity caller = screens.caller();
        ContactsEntryActivity.launch(caller, 3, new String[0], 256);
        ContactsEntryActivity entry = screens.follow(caller, ContactsEntryActivity.class, 256);
        screens.click(entry, R.id.select_phone_layout);
        // Each getNextStartedActivityForResult call takes the next recorded launch, so the two
        // calls read the two launches in order.
        Intent phones = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals(ContactSelectableActivity.class.getName(), phones.getComponent().getClassName());
        // 256 marks the phone picker and 257 the colleague picker, which also receives the limit
        // of 3 from launch.
        assertEquals(256, phones.getIntExtra("extra_contact_type", -1));
        screens.click(entry, R.id.select_link_layout);
        Intent colleagues = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals(257, colleagues.getIntExtra("extra_contact_type", -1));
        assertEquals(3, colleagues.getIntExtra("extra_limit_capacity", -1));
    }

    @Test
    public void contextMenuDeletesAFrequentContactAndIgnoresTheHeader() {
        frequent.recordContact("王五", "13955556666", userId);
        Activity caller = screens.caller();
        ContactsEntryActivity.launch(caller, 3, new String[0], 256);
        ContactsEntryActivity entry = screens.follow(caller, ContactsEntryActivity.class, 256);
        ListView list = entry.findViewById(R.id.list_view);

        // a long press on the header row (position 0) offers nothing
        List<String> header = new ArrayList<>();
        entry.onCreateContextMenu(menu(header), list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertTrue(header.isEmpty());
        // the footer row (after the last contact) neither
        entry.onCreateContextMenu(menu(header), list, new AdapterView.AdapterContextMenuInfo(null, 2, 0));
        assertTrue(header.isEmpty());

        // Position 1 is the only contact, and its name becomes the menu title.
        entry.onCreateContextMenu(menu(header), list, new AdapterView.AdapterContextMenuInfo(null, 1, 1));
        assertEquals("王五", header.get(0));
        // Selecting item 1 on row 1 deletes that contact, leaving header and footer in the list
        // and nothing in the DAO for this user.
        entry.onContextItemSelected(item(1, new AdapterView.AdapterContextMenuInfo(null, 1, 1)));
        screens.idle();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(frequent.getFrequentContacts(userId).isEmpty());
    }

    /** A context menu that records the header title it is given. */
    private static ContextMenu menu(List<String> titles) {
        // Every add overload returns a MenuItem proxy with id 1. Other calls return false, 0, the
        // proxy itself when the return type accepts it (which allows chained calls), or else null.
        return (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setHeaderTitle")) titles.add(String.valueOf(args[0]));
                    if (method.getName().equals("add")) return item(1, null);
                    return method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == int.class ? 0 : method.getReturnType().isInstance(proxy) ? proxy : null;
                });
    }

    /**
     * A MenuItem proxy that answers only its id and its menu info; every other call gets a
     * default.
     */
    private static MenuItem item(int id, ContextMenu.ContextMenuInfo info) {
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getItemId": return id;
                        case "getMenuInfo": return info;
                        default:
                            // Primitive return types need a non-null default, because a proxy
                            // handler returning null for one throws NullPointerException; the char
                            // case covers the shortcut getters.
                            return method.getReturnType() == boolean.class ? false
                                    : method.getReturnType() == int.class ? 0
                                    : method.getReturnType() == char.class ? (char) 0
                                    : method.getReturnType().isInstance(proxy) ? proxy : null;
                    }
                });
    }

}
