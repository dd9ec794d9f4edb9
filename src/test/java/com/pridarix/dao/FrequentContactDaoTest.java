/*
 * Checks FrequentContactDao: contacts are recorded per user, listed newest first, merged when the
 * same phone is recorded again, deleted by id, and skipped without a phone. Every record goes
 * through a helper that sleeps between writes so recording times differ.
 */
package com.pridarix.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import com.obvora.model.conference.SessionManager;
import com.pridarix.model.contact.FrequentContact;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FrequentContactDaoTest {
    private FrequentContactDao dao;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager.init(context);
        // The session is set up before the DAO is built, although the owner used by each test is
        // the user argument.
        SessionManager.getInstance().getUser().updateFromJson(new JSONObject().put("userId", "u1").put("salt", "s"));
        dao = new FrequentContactDao(context);
    }

    /** The list is ordered by the time of recording; the wall clock must move between records. */
    private void record(String name, String phone, String user) throws InterruptedException {
        dao.recordContact(name, phone, user);
        // Five real milliseconds pass so two records never share a timestamp.
        Thread.sleep(5);
        SystemClock.sleep(5);   // also moves Robolectric's clock where it stands in for the wall clock
    }

    @Test
    public void latestRecordedContactComesFirst() throws Exception {
        record("张三", "13800000001", "alice");
        record("李四", "13800000002", "alice");

        ArrayList<FrequentContact> list = dao.getFrequentContacts("alice");
        assertEquals(2, list.size());
        assertEquals("李四", list.get(0).getName());
        assertEquals("13800000002", list.get(0).getPhone());
        assertEquals("张三", list.get(1).getName());
    }

    @Test
    public void samePhoneAgainUpdatesNameAndMovesToTop() throws Exception {
        record("张三", "13800000001", "alice");
        record("李四", "13800000002", "alice");
        // The same phone again keeps two rows: that row takes the new name and moves to the top.
        record("张老三", "13800000001", "alice");

        ArrayList<FrequentContact> list = dao.getFrequentContacts("alice");
        assertEquals(2, list.size());
        assertEquals("张老三", list.get(0).getName());
        assertEquals("13800000001", list.get(0).getPhone());
    }

    @Test
    public void contactsAreKeptPerUser() throws Exception {
        record("张三", "13800000001", "alice");
        // Recorded for bob, so bob's list holds only this one.
        record("李四", "13800000002", "bob");

        ArrayList<FrequentContact> list = dao.getFrequentContacts("bob");
        assertEquals(1, list.size());
        assertEquals("李四", list.get(0).getName());
    }

    @Test
    public void deletedContactIsGone() throws Exception {
        record("张三", "13800000001", "alice");
        record("李四", "13800000002", "alice");
        // The newest record, row 0, is deleted by its id, leaving the older one.
        dao.deleteFrequentContact(dao.getFrequentContacts("alice").get(0).getId());

        ArrayList<FrequentContact> list = dao.getFrequentContacts("alice");
        assertEquals(1, list.size());
        assertEquals("张三", list.get(0).getName());
    }

    @Test
    public void contactWithoutPhoneIsNotRecorded() {
        // An empty phone makes recordContact store nothing.
        dao.recordContact("张三", "", "alice");
        assertTrue(dao.getFrequentContacts("alice").isEmpty());
    }
}
