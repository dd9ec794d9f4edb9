/*
 * Checks the search of ExcludableContactAdapter over three fixed contacts, and its exclusion of
 * contacts whose salted phone hash is listed. setUp logs a user into SessionManager with a known
 * salt, and the tests recompute the expected hash on their own from that salt and the phone.
 * Filtering finishes on the main looper, so the filter helper keeps running that looper until the
 * callback fires and then reads the rows the adapter kept. Each test builds a new adapter, so
 * filter state never carries over between tests.
 */
package com.pridarix.model.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.obvora.model.conference.SessionManager;
import com.pridarix.adapter2.ExcludableContactAdapter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contact lists' search (name, phone, pinyin, pinyin initials) and the salted-hash exclusion. */
@RunWith(RobolectricTestRunner.class)
public class ContactFilterTest {
    /**
     * The salt given to the session user; the exclusion keys below are hashed with the same
     * prefix.
     */
    private static final String SALT = "pepper";
    private Context context;

    /**
     * A minimal concrete subclass; getView returns a blank view because the tests only check
     * filtering and enabled states.
     */
    private static class Adapter extends ExcludableContactAdapter<ContactSelectable> {
        Adapter(Context context, String[] excludedKeys) {
            super(context, excludedKeys);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return new View(context);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // init must come before getInstance(); the user then gets a user id and the salt from the
        // JSON.
        SessionManager.init(context);
        SessionManager.getInstance().getUser().updateFromJson(new JSONObject().put("userId", "u1").put("salt", SALT));
    }

    private Adapter adapter(String[] excluded) {
        // Insertion order fixes positions 0, 1 and 2, which the exclusion tests use; a null key
        // array is what the tests pass for no exclusions.
        Adapter adapter = new Adapter(context, excluded);
        adapter.addItem(new ContactSelectable(new Contact("张三", "13800000001")));
        adapter.addItem(new ContactSelectable(new Contact("李四", "13912345678")));
        adapter.addItem(new ContactSelectable(new Contact("Wang Wu", "02088886666")));
        return adapter;
    }

    /** What the server lists: lowercase hex SHA-256 of salt followed by the phone. */
    private static String sha256Hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        // "%02x" writes each byte as two lowercase hex digits (a negative byte such as -1 becomes
        // ff), so the 32-byte digest gives 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Runs the adapter's filter and returns the names it keeps. */
    private static List<String> filter(Adapter adapter, String query) throws InterruptedException {
        // An array so the lambda can set it; the callback runs on the main looper.
        final int[] done = {0};
        adapter.getFilter().filter(query, count -> done[0] = 1);
        // Up to 500 rounds of 5 ms sleep plus a looper run, so that results posted from the
        // filter's worker thread reach the main thread.
        for (int i = 0; i < 500 && done[0] == 0; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with a message if the callback never ran instead of reading a half-filtered list.
        assertEquals("filter finished", 1, done[0]);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    @Test
    public void filtersByNameIgnoringCase() throws Exception {
        // "wang w" matches "Wang Wu" in lower case, space included.
        assertEquals(List.of("Wang Wu"), filter(adapter(null), "wang w"));
    }

    @Test
    public void filtersByPartOfThePhone() throws Exception {
        // "1234" occurs only inside 13912345678.
        assertEquals(List.of("李四"), filter(adapter(null), "1234"));
    }

    @Test
    public void filtersByFullPinyin() throws Exception {
        // The query is the full pinyin of the first contact's name.
        assertEquals(List.of("张三"), filter(adapter(null), "zhangsan"));
    }

    @Test
    public void filtersByPinyinInitials() throws Exception {
        // "ls" is the pair of pinyin initials of the second contact's name.
        assertEquals(List.of("李四"), filter(adapter(null), "ls"));
    }

    @Test
    public void emptyQueryAfterSearchShowsEveryone() throws Exception {
        Adapter adapter = adapter(null);
        filter(adapter, "ls");
        // After narrowing to one row, an empty query brings back all three contacts.
        assertEquals(3, filter(adapter, "").size());
    }

    @Test
    public void contactIsExcludedWhenItsSaltedPhoneHashIsListed() throws Exception {
        // Salt first, then the phone, for the contact at position 1.
        Adapter adapter = adapter(new String[]{sha256Hex(SALT + "13912345678")});
        // The contact's own hash has to equal the listed key.
        assertTrue(adapter.isExcluded(adapter.getItem(1).getPhoneSha256()));
        // The excluded row is disabled while the others stay enabled.
        assertFalse(adapter.isEnabled(1));
        assertTrue(adapter.isEnabled(0));
        assertTrue(adapter.isExcludedPhone("13912345678"));
    }

    @Test
    public void hashWithAnotherSaltDoesNotExclude() throws Exception {
        // The same phone hashed with another salt gives a different key, so nothing matches.
        Adapter adapter = adapter(new String[]{sha256Hex("other" + "13912345678")});
        assertTrue(adapter.isEnabled(1));
        assertFalse(adapter.isExcludedPhone("13912345678"));
    }
}
