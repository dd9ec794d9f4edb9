/*
 * Checks UploadDao's stored upload records per uploader: fields kept on insert, listing order by
 * state, a pending list of states 0 and 1, and progress and state updates that only apply under
 * the matching uploader.
 */
package com.pridarix.db.upload;

import static org.junit.Assert.assertEquals;

import com.pridarix.model.UploadFileInfo;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadDaoTest {
    private UploadDao dao;

    @Before
    public void setUp() {
        // The DAO needs only the application context; no session is set up.
        dao = new UploadDao(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a record with a fixed path under /sdcard, size 1234 and extension pdf; only name and
     * state vary.
     */
    private static UploadFileInfo file(String name, int state) {
        UploadFileInfo info = new UploadFileInfo();
        info.setName(name);
        info.setPath("/sdcard/" + name);
        info.setSize(1234);
        info.setState(state);
        info.setExtension("pdf");
        return info;
    }

    @Test
    public void savedUploadIsReturnedWithItsFields() {
        dao.insertUpload(file("a.pdf", 1), "alice");

        ArrayList<UploadFileInfo> list = dao.listByUploader("alice");
        assertEquals(1, list.size());
        UploadFileInfo got = list.get(0);
        assertEquals("a.pdf", got.getName());
        assertEquals("/sdcard/a.pdf", got.getPath());
        assertEquals(1234, got.getSize());
        assertEquals(1, got.getState());
        assertEquals("pdf", got.getExtension());
    }

    @Test
    public void uploadsAreListedPerUploaderByState() {
        // The state-0 file is listed before the state-4 one though inserted after it; bob's row is
        // excluded.
        dao.insertUpload(file("done.pdf", 4), "alice");
        dao.insertUpload(file("new.pdf", 0), "alice");
        dao.insertUpload(file("bob.pdf", 0), "bob");

        ArrayList<UploadFileInfo> list = dao.listByUploader("alice");
        assertEquals(2, list.size());
        assertEquals("new.pdf", list.get(0).getName());
        assertEquals("done.pdf", list.get(1).getName());
    }

    @Test
    public void pendingListHoldsOnlyStatesZeroAndOne() {
        // Of states 0, 1, 2 and 4, only the two rows with 0 or 1 count as pending.
        dao.insertUpload(file("queued.pdf", 0), "alice");
        dao.insertUpload(file("sending.pdf", 1), "alice");
        dao.insertUpload(file("failed.pdf", 2), "alice");
        dao.insertUpload(file("done.pdf", 4), "alice");

        ArrayList<UploadFileInfo> list = dao.listPendingByUploader("alice");
        assertEquals(2, list.size());
        for (UploadFileInfo info : list) {
            assertEquals(true, info.getState() == 0 || info.getState() == 1);
        }
    }

    @Test
    public void stateAndProgressUpdatesAreKept() {
        dao.insertUpload(file("a.pdf", 0), "alice");
        // The id is read back from the listing, since insertUpload's return is not used.
        int id = dao.listByUploader("alice").get(0).getId();

        // Both updates name the uploader along with the id.
        dao.updateProgress(id, 600, "alice");
        dao.updateState(id, 4, "alice");

        UploadFileInfo got = dao.listByUploader("alice").get(0);
        assertEquals(600, got.getProgress());
        assertEquals(4, got.getState());
    }

    @Test
    public void updateForAnotherUploaderChangesNothing() {
        dao.insertUpload(file("a.pdf", 0), "alice");
        int id = dao.listByUploader("alice").get(0).getId();

        // The id matches alice's row, but the update names bob, so the state stays 0.
        dao.updateState(id, 4, "bob");
        assertEquals(0, dao.listByUploader("alice").get(0).getState());
    }
}
