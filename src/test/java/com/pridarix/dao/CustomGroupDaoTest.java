/*
 * Checks CustomGroupDao's storage on a Robolectric application context: groups are created per
 * owner id, can be renamed, and hold members per group that can be removed singly or all at once.
 * Every test creates its own groups and reads them back through the same DAO.
 */
package com.pridarix.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvora.model.conference.SessionManager;
import com.pridarix.model.contact.Contact;
import com.pridarix.model.contact.ContactCustomMember;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.model.contact.IdName;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomGroupDaoTest {
    /**
     * Built fresh in setUp after the session holds a user, which member reads depend on.
     */
    private CustomGroupDao dao;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionManager.init(context);   // members are read back as Contacts, hashed with the user's salt
        // The session user is u1 with salt s, but group ownership in these tests comes only from
        // the owner id passed to addGroup.
        SessionManager.getInstance().getUser().updateFromJson(new JSONObject().put("userId", "u1").put("salt", "s"));
        dao = new CustomGroupDao(context);
    }

    /**
     * Pairs of name and phone turn into selectable contacts; an odd count of arguments throws.
     */
    private static ArrayList<ContactSelectable> members(String... namePhone) {
        ArrayList<ContactSelectable> list = new ArrayList<>();
        for (int i = 0; i < namePhone.length; i += 2) {
            list.add(new ContactSelectable(new Contact(namePhone[i], namePhone[i + 1])));
        }
        return list;
    }

    @Test
    public void groupsAreKeptPerUser() {
        // addGroup returns the new group's id, which getGroups reports back for it.
        long id = dao.addGroup("Team", "alice");
        dao.addGroup("Other", "bob");

        ArrayList<IdName> groups = dao.getGroups("alice");
        assertEquals(1, groups.size());
        assertEquals(id, groups.get(0).getId());
        assertEquals("Team", groups.get(0).getName());
    }

    @Test
    public void groupWithoutNameIsNotAdded() {
        // An empty name yields -1 and stores nothing for the owner.
        assertEquals(-1, dao.addGroup("", "alice"));
        assertTrue(dao.getGroups("alice").isEmpty());
    }

    @Test
    public void renamedGroupReturnsNewName() {
        long id = dao.addGroup("Team", "alice");
        // Renaming keeps the group's id, so the only group of the owner now carries the new name.
        dao.renameGroup(id, "Board");
        assertEquals("Board", dao.getGroups("alice").get(0).getName());
    }

    @Test
    public void membersAreKeptPerGroup() {
        long a = dao.addGroup("A", "alice");
        long b = dao.addGroup("B", "alice");
        dao.addMembers(a, members("张三", "13800000001", "李四", "13800000002"));
        dao.addMembers(b, members("王五", "13800000003"));

        // Members come back in the order they were added, with name and phone kept.
        ArrayList<ContactCustomMember> list = dao.getMembers(a);
        assertEquals(2, list.size());
        assertEquals("张三", list.get(0).getName());
        assertEquals("13800000001", list.get(0).getPhone());
        assertEquals("李四", list.get(1).getName());
    }

    @Test
    public void deletingMembersOfAGroupLeavesOtherGroups() {
        long a = dao.addGroup("A", "alice");
        long b = dao.addGroup("B", "alice");
        dao.addMembers(a, members("张三", "13800000001"));
        dao.addMembers(b, members("王五", "13800000003"));

        // Deleting by group removes group a's members only.
        dao.deleteMembersByGroup(a);
        assertTrue(dao.getMembers(a).isEmpty());
        assertEquals(1, dao.getMembers(b).size());
    }

    @Test
    public void deletedMemberIsGone() {
        long a = dao.addGroup("A", "alice");
        dao.addMembers(a, members("张三", "13800000001", "李四", "13800000002"));
        // The first member's mid identifies the single row to delete.
        dao.deleteMember(dao.getMembers(a).get(0).getMid());

        ArrayList<ContactCustomMember> list = dao.getMembers(a);
        assertEquals(1, list.size());
        assertEquals("李四", list.get(0).getName());
    }
}
