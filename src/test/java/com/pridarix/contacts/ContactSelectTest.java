/*
 * Robolectric tests of the two contact pickers: the multi-select picker opened for phones or for
 * directory invites, and the single-choice speaker picker. Each test logs in through the shared
 * ContactScreens helper and seeds phone contacts, accounts or permission state. It then opens a
 * picker for a result from a caller activity and drives its ListView, keyword field and buttons.
 * The tests treat the last adapter row as a footer, so contact counts are the adapter count minus
 * one, and the helpers at the bottom skip or read that row. Picks are read back from the picker's
 * shadow as a serialized list under one extra.
 */
package com.pridarix.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.model.contact.CellphoneContact;
import com.pridarix.model.contact.CellphoneContactManager;
import com.pridarix.model.contact.ContactColleague;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.ui.ContactSelectableActivity;
import com.pridarix.ui.conference.ContactSingleSelectorActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerTestRunner;
import stubserver.StubServer;

/**
 * Job 2: the invite pickers ContactSelectableActivity opens, phone contacts (SelectContactsFragment, after
 * READ_CONTACTS) and the enterprise directory (ColleagueContactsFragment, /enterprise_contact): multi-select,
 * a typed number added, the picks returned to the caller.
 */
@RunWith(ServerTestRunner.class)
public class ContactSelectTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own helper.
     */
    private final ContactScreens screens = new ContactScreens();

    @Before
    public void setUp() {
        // Every test starts from a logged-in session, and later lines read the user id from it
        // through SessionManager.
        screens.login();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the screens a test opened are handled before the next
        // one.
        screens.closeAll();
    }

    /** The phone contacts picker, opened by a screen for its result. */
    private ContactSelectableActivity phonePicker() {
        // The caller is the activity the result goes back to, and follow returns the picker it
        // started.
        Activity caller = screens.caller();
        // An empty number array and code 256, the same code passed to follow below.
        ContactSelectableActivity.startForPhones(caller, new String[0], 5, 256);
        return screens.follow(caller, ContactSelectableActivity.class, 256);
    }

    @Test
    public void phoneContactsPickedAndTypedNumberAddedAreReturned() {
        screens.grantContacts();
        // Three name/phone pairs: the first number has spaces and the second a country prefix.
        screens.phoneContacts("张三", "139 1111 2222", "Alice", "+8613933334444", "会享专线", "13900009999");
        ContactSelectableActivity picker = phonePicker();

        ListView list = picker.findViewById(R.id.list);
        // the excluded name is dropped, numbers are normalized; the footer row follows the contacts
        assertEquals(2, list.getAdapter().getCount() - 1);
        assertEquals("2个联系人", footerText(list));
        // positionOf compares stored numbers, so the spaced input is found under its digits-only
        // form.
        int zhang = positionOf(list, "13911112222");
        // performItemClick returns true only when an item click listener is set, so this also
        // checks that rows react to clicks.
        assertTrue(list.performItemClick(null, zhang, zhang));
        // Lets posted UI work run before the button label is read.
        screens.idle();
        // The done label counts selected contacts, so one picked row gives 1.
        assertEquals("完成(1)", ((Button) picker.findViewById(R.id.done_button)).getText().toString());

        // A number that matches no contact makes the add panel offer it as a new entry.
        screens.type(picker, R.id.keyword, "13955556666");
        View addPanel = picker.findViewById(R.id.add_panel);
        // Filtering completes after the typing, so the panel is polled for rather than checked at
        // once.
        screens.waitFor("the filter", () -> addPanel.getVisibility() == View.VISIBLE);
        assertTrue(picker.findViewById(R.id.add_button).isEnabled());
        screens.click(picker, R.id.add_button);
        // Adding clears the keyword and counts the typed number as the second pick.
        assertEquals("", ((TextView) picker.findViewById(R.id.keyword)).getText().toString());
        assertEquals("完成(2)", ((Button) picker.findViewById(R.id.done_button)).getText().toString());

        screens.click(picker, R.id.done_button);
        ShadowActivity result = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<ContactSelectable> picked = (ArrayList<ContactSelectable>) result.getResultIntent().getSerializableExtra("extra_result_data");
        assertEquals(2, picked.size());
        assertEquals("张三", picked.get(0).getName());
        assertEquals("13911112222", picked.get(0).getPhone());
        assertEquals("13955556666", picked.get(1).getPhone());
    }

    @Test
    public void contactsWithAnAccountAreMarkedFromTheFlagsCheck() {
        // newPhone supplies the number that newAccount registers, so only this seeded contact has
        // an account.
        String phone = ContactScreens.newPhone();
        screens.newAccount(phone, "韩梅梅");
        screens.grantContacts();
        // The registered number is seeded under a name other than the account nickname, so the
        // nickname asserted later must come from the server.
        screens.phoneContacts("梅梅", phone, "张三", "13911112222");
        // the check the phone-contacts tab runs (POST /contacts/flags); its answer is kept for the pickers
        CellphoneContactManager check = new CellphoneContactManager(screens.app, SessionManager.getInstance().getUser().getUserId());
        check.loadContacts();
        // A one-element array lets the callback lambda set a flag that the wait reads, because
        // locals captured by a lambda must be effectively final.
        boolean[] done = new boolean[1];
        check.checkSignupStatus(() -> done[0] = true);
        screens.waitFor("the flags check", () -> done[0]);
        // The stub server's log shows that the check went over the network and got 200.
        assertTrue(screens.server.state().log().stream().anyMatch(l -> l.contains("POST /contacts/flags -> 200")));

        // The picker opens only after the check has finished, so its rows show the stored answer.
        ContactSelectableActivity picker = phonePicker();
        ListView list = picker.findViewById(R.id.list);
        CellphoneContact mei = (CellphoneContact) list.getAdapter().getItem(positionOf(list, phone));
        CellphoneContact zhang = (CellphoneContact) list.getAdapter().getItem(positionOf(list, "13911112222"));
        assertTrue(mei.isSignedUp());
        assertEquals("韩梅梅", mei.getNickname());
        assertFalse(zhang.isSignedUp());
        // getView with a null convertView inflates a fresh row for that position.
        View row = list.getAdapter().getView(positionOf(list, phone), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.cloud_icon).getVisibility());
        row = list.getAdapter().getView(positionOf(list, "13911112222"), null, list);
        // INVISIBLE rather than GONE: the icon is hidden but still takes up its space in the row.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.cloud_icon).getVisibility());
    }

    @Test
    public void typedTextThatIsNoNumberCannotBeAdded() {
        screens.grantContacts();
        screens.phoneContacts("张三", "13911112222");
        ContactSelectableActivity picker = phonePicker();
        ListView list = picker.findViewById(R.id.list);

        // Letters match no contact, and the panel stays GONE with the add button disabled.
        screens.type(picker, R.id.keyword, "zzz");
        // The footer reaching zero shows that the filter has run.
        screens.waitFor("the filter", () -> "0个联系人".equals(footerText(list)));
        assertEquals(View.GONE, picker.findViewById(R.id.add_panel).getVisibility());
        assertFalse(picker.findViewById(R.id.add_button).isEnabled());
        // six digits are no phone number either
        screens.type(picker, R.id.keyword, "123456");
        screens.waitFor("the filter", () -> "0个联系人".equals(footerText(list)));
        assertEquals(View.GONE, picker.findViewById(R.id.add_panel).getVisibility());

        // a number already picked is marked and cannot be added twice
        screens.type(picker, R.id.keyword, "13955556666");
        screens.waitFor("the filter", () -> picker.findViewById(R.id.add_panel).getVisibility() == View.VISIBLE);
        // The first add succeeds and takes the count to 1.
        screens.click(picker, R.id.add_button);
        // Typing the same number again shows it marked in the add text, with the button disabled
        // and the count unchanged.
        screens.type(picker, R.id.keyword, "13955556666");
        TextView addText = picker.findViewById(R.id.add_text);
        screens.waitFor("the filter", () -> picker.findViewById(R.id.add_panel).getVisibility() == View.VISIBLE);
        assertEquals("13955556666 (已添加)", addText.getText().toString());
        assertFalse(picker.findViewById(R.id.add_button).isEnabled());
        assertEquals("完成(1)", ((Button) picker.findViewById(R.id.done_button)).getText().toString());
    }

    @Test
    public void clearingTheSearchCountsAllContactsInTheFooter() {
        screens.grantContacts();
        screens.phoneContacts("Alice", "13911112222", "Bob", "13933334444", "张三", "13955556666");
        ContactSelectableActivity picker = phonePicker();
        ListView list = picker.findViewById(R.id.list);

        // Filtering on one name leaves a single row.
        screens.type(picker, R.id.keyword, "Bob");
        screens.waitFor("the filter", () -> "1个联系人".equals(footerText(list)));
        // An empty keyword brings back all three rows, and the footer count follows.
        screens.type(picker, R.id.keyword, "");
        screens.waitFor("the cleared filter", () -> list.getAdapter().getCount() - 1 == 3);
        assertEquals("3个联系人", footerText(list));
    }

    @Test
    public void withoutPermissionNothingIsReadUntilGranted() {
        // Contacts are seeded but no grant is given, so the picker asks for READ_CONTACTS when it
        // opens.
        screens.phoneContacts("张三", "13911112222");
        ContactSelectableActivity picker = phonePicker();
        ListView list = picker.findViewById(R.id.list);
        // Before any answer the list holds only the footer, and the empty text shows.
        assertEquals(0, list.getAdapter().getCount() - 1);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.empty_text).getVisibility());

        // Robolectric records the request instead of showing a system prompt, and its code and
        // permissions are replayed below.
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        assertNotNull("READ_CONTACTS was not asked for", request);
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // The answer is fed straight to the activity, in the form the system delivers it.
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        screens.idle();
        assertEquals(0, list.getAdapter().getCount() - 1);
        // denied for good (no rationale to show): the dialog that leads to the settings
        assertNotNull(ShadowDialog.getLatestDialog());

        // The shadow app is granted first and then the granted answer is delivered, so the one
        // seeded contact loads.
        screens.grantContacts();
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        screens.idle();
        assertEquals(1, list.getAdapter().getCount() - 1);
    }

    /** The speaker picker (选择主讲人) hands its own permission results (code 100) to its phone tab. */
    @Test
    public void speakerPickerListsRegisteredContactsOnceGranted() {
        String phone = ContactScreens.newPhone();
        screens.newAccount(phone, "韩梅梅");
        // Two contacts are seeded, but only the one with an account is expected to be listed.
        screens.phoneContacts("梅梅", phone, "张三", "13911112222");
        Activity caller = screens.caller();
        ContactSingleSelectorActivity.start(caller, 256);
        ContactSingleSelectorActivity picker = screens.follow(caller, ContactSingleSelectorActivity.class, 256);
        ListView list = picker.findViewById(R.id.lv_contact);
        // Nothing is listed before permission is answered.
        assertEquals(0, list.getAdapter().getCount() - 1);
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        // Code 100 is the code the activity asked with, and both answers below reuse it.
        assertEquals(100, request.requestCode);

        // Clearing Robolectric's dialog record means any dialog found next can only come from the
        // denial.
        ShadowDialog.reset();
        picker.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        screens.idle();
        assertNotNull("no dialog leading to the settings", ShadowDialog.getLatestDialog());

        screens.grantContacts();
        picker.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Loading finishes asynchronously, and only the registered contact appears, at row 0.
        screens.waitFor("the registered contact", () -> list.getAdapter().getCount() - 1 == 1);
        assertEquals(phone, ((CellphoneContact) list.getAdapter().getItem(0)).getPhone());
    }

    @Test
    public void colleaguesComeFromTheEnterpriseDirectory() {
        Activity caller = screens.caller();
        // The demo phone is passed in the number array, and 257 serves as both the launch code and
        // the follow code.
        ContactSelectableActivity.startForInvites(caller, new String[]{StubServer.DEMO_PHONE}, 5, 257);
        ContactSelectableActivity picker = screens.follow(caller, ContactSelectableActivity.class, 257);
        ListView list = picker.findViewById(R.id.list);
        // The directory comes from the stub server, so the two rows are waited for.
        screens.waitFor("the directory", () -> list.getAdapter().getCount() - 1 == 2);
        assertEquals("2个联系人", footerText(list));

        // The row is found by its number instead of by a fixed position.
        int lilei = positionOf(list, "13900000001");
        ContactColleague colleague = (ContactColleague) list.getAdapter().getItem(lilei);
        assertEquals("李雷", colleague.getName());
        assertEquals("研发部", colleague.getDepartment());
        assertEquals("产品经理", colleague.getJob());
        // both rows are in one department: its header shows on the first row only
        TextView header = list.getAdapter().getView(0, null, list).findViewById(R.id.title);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("研发部", header.getText().toString());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.title).getVisibility());
        assertTrue(list.performItemClick(null, lilei, lilei));
        screens.idle();
        screens.click(picker, R.id.done_button);
        @SuppressWarnings("unchecked")
        ArrayList<ContactSelectable> picked = (ArrayList<ContactSelectable>) shadowOf(picker).getResultIntent().getSerializableExtra("extra_result_data");
        assertEquals(1, picked.size());
        assertEquals("13900000001", picked.get(0).getPhone());
    }

    /**
     * Returns the position of the row whose phone equals the given number. It scans every row but
     * the last, the footer, and fails the test when none matches.
     */
    private static int positionOf(ListView list, String phone) {
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            if (phone.equals(((ContactSelectable) list.getAdapter().getItem(i)).getPhone())) return i;
        }
        // The message names the number that had no row.
        throw new AssertionError("no row for " + phone);
    }

    /**
     * Inflates the last adapter row, the footer, and returns the first text found in it, such as
     * the contact count label.
     */
    private static String footerText(ListView list) {
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        return findText(footer);
    }

    /**
     * Depth-first search. A TextView returns its own text, even when that text is empty, and that
     * ends the search. A ViewGroup returns the first text any child yields. Anything else gives
     * null.
     */
    private static String findText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = findText(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }
}
