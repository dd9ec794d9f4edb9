/*
 * Drives the custom-group screens end to end against a logged-in session, seeding groups and
 * members through CustomGroupDao beforehand and checking what the screens show and return. Each
 * test opens a screen from a caller, follows it by request code, and reads its result code and
 * result intent. The group list and member picker are chained: the picker's result is delivered
 * back to the list screen, which then finishes with the chosen members. The members helper builds
 * the seed rows from alternating name and number arguments.
 */
package com.pridarix.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.dao.CustomGroupDao;
import com.pridarix.model.contact.Contact;
import com.pridarix.model.contact.ContactCustomMember;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.ui.AddMembersToGroupActivity;
import com.pridarix.ui.CustomGroupListsActvity;
import com.pridarix.ui.CustomGroupSelectableActivity;
import com.pridarix.ui.EditGroupNameActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerTestRunner;

/**
 * Job 4 (custom groups, kept by CustomGroupDao): naming a group, listing the user's groups and picking
 * members from one (CustomGroupListsActvity -> CustomGroupSelectableActivity), adding members to a group.
 */
@RunWith(ServerTestRunner.class)
public class CustomGroupListTest {
    /**
     * Shared screen helper: every test logs in through it in setUp and closes its screens in
     * tearDown.
     */
    private final ContactScreens screens = new ContactScreens();
    private CustomGroupDao groups;
    private String userId;

    @Before
    public void setUp() {
        // Login must come first, because the user id read from the session below only exists once
        // a user is logged in.
        screens.login();
        // Writes through this DAO use the application context, so the screens opened later read
        // the same stored groups.
        groups = new CustomGroupDao(screens.app);
        userId = SessionManager.getInstance().getUser().getUserId();
    }

    @After
    public void tearDown() {
        // Closing all screens after each test keeps activities and results from one test out of
        // the next.
        screens.closeAll();
    }

    @Test
    public void groupNameIsReturnedAndAnEmptyOneRefused() {
        Activity caller = screens.caller();
        // 256 is the request code; follow is given the same value to reach the started screen.
        EditGroupNameActivity.start(caller, 256);
        EditGroupNameActivity edit = screens.follow(caller, EditGroupNameActivity.class, 256);
        // With an empty name, save starts disabled; the click below is still expected to show the
        // empty-name toast and leave the screen open.
        assertFalse(edit.findViewById(R.id.titile_save).isEnabled());
        screens.click(edit, R.id.titile_save);
        assertEquals("分组名不可为空", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        // Typing a name enables save, and saving returns RESULT_OK with the typed name under
        // EXTRA_GROUP_NAME.
        screens.type(edit, R.id.etname, "项目组");
        assertTrue(edit.findViewById(R.id.titile_save).isEnabled());
        screens.click(edit, R.id.titile_save);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("项目组", shadowOf(edit).getResultIntent().getStringExtra("EXTRA_GROUP_NAME"));
    }

    @Test
    public void membersPickedFromASavedGroupAreReturned() {
        // A group owned by another user id, so the single row listed below shows that the list
        // filters by owner.
        long other = groups.addGroup("别人的组", "someone-else");
        long id = groups.addGroup("项目组", userId);
        // Three members in this order; rows 0 and 2 are picked later.
        groups.addMembers(id, members("张三", "13911112222", "李四", "13933334444", "王五", "13955556666"));

        // extra_limit_capacity 2 caps the confirmable selection, as the "(x/2)" labels show; the
        // phone data array is empty.
        Activity lists = screens.start(new android.content.Intent(screens.app, CustomGroupListsActvity.class)
                .putExtra("extra_limit_capacity", 2).putExtra("extra_phone_data", new String[0]));
        ListView groupList = lists.findViewById(R.id.lv_group_list);
        // only this user's groups are listed
        assertTrue(other > 0);
        assertEquals(1, groupList.getAdapter().getCount());
        // Tapping the only row opens the member picker under request code 256.
        assertTrue(groupList.performItemClick(null, 0, 0));
        CustomGroupSelectableActivity pick = screens.follow(lists, CustomGroupSelectableActivity.class, 256);

        ListView memberList = pick.findViewById(R.id.lv_list);
        Button confirm = pick.findViewById(R.id.freeCallTv);
        assertEquals(3, memberList.getAdapter().getCount());
        // The confirm label reads selected/limit, here 0 of 2, and stays disabled with nothing
        // picked.
        assertEquals("确认(0/2)", confirm.getText().toString());
        assertFalse(confirm.isEnabled());
        // Select-all picks all three members, one over the limit of 2, so confirm stays disabled
        // at 3/2.
        screens.click(pick, R.id.select_all_cb);
        assertEquals("确认(3/2)", confirm.getText().toString());
        assertFalse(confirm.isEnabled());
        // A second select-all click clears the selection before rows 0 and 2 are picked one by
        // one.
        screens.click(pick, R.id.select_all_cb);
        assertTrue(memberList.performItemClick(null, 0, 0));
        assertTrue(memberList.performItemClick(null, 2, 2));
        // Runs pending main-thread work so the label reflects both taps before it is read.
        screens.idle();
        assertEquals("确认(2/2)", confirm.getText().toString());
        assertTrue(confirm.isEnabled());
        screens.click(pick, R.id.freeCallTv);

        // Hands the picker's result back to the list screen under code 256; the list then finishes
        // and passes the members on.
        screens.deliver(pick, lists, 256);
        assertTrue(lists.isFinishing());
        @SuppressWarnings("unchecked")
        ArrayList<ContactCustomMember> result = (ArrayList<ContactCustomMember>) shadowOf(lists).getResultIntent().getSerializableExtra("extra_result_data");
        assertEquals(2, result.size());
        // Order follows the picked rows: row 0's name first, then row 2's number.
        assertEquals("张三", result.get(0).getName());
        assertEquals("13955556666", result.get(1).getPhone());
    }

    @Test
    public void emptyGroupListShowsTheEmptyView() {
        // No groups were added for this user, so the list is empty and the empty view is shown.
        Activity lists = screens.start(new android.content.Intent(screens.app, CustomGroupListsActvity.class));
        assertEquals(0, ((ListView) lists.findViewById(R.id.lv_group_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, lists.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void phoneContactsAreAddedToTheGroup() {
        // The group already holds one member, whose number is also passed to start2 below.
        long id = groups.addGroup("项目组", userId);
        groups.addMembers(id, members("张三", "13911112222"));
        // Permission is granted before the fake phone contacts are added, so the add screen can
        // read them.
        screens.grantContacts();
        screens.phoneContacts("李四", "13933334444", "王五", "13955556666");

        Activity caller = screens.caller();
        AddMembersToGroupActivity.start2(caller, id, new String[]{"13911112222"}, 257);
        AddMembersToGroupActivity add = screens.follow(caller, AddMembersToGroupActivity.class, 257);
        // the demo user belongs to an enterprise: a phone tab and a colleague tab
        assertEquals(View.VISIBLE, add.findViewById(R.id.tabs).getVisibility());
        ListView phones = add.findViewById(R.id.list);
        // The adapter holds one entry beyond the contacts, so one is subtracted before comparing
        // with the two phone contacts.
        assertEquals(2, phones.getAdapter().getCount() - 1);
        assertTrue(phones.performItemClick(null, 0, 0));
        assertTrue(phones.performItemClick(null, 1, 1));
        screens.idle();
        // The confirm label counts the picked contacts: two.
        assertEquals("完成(2)", ((Button) add.findViewById(R.id.btn_confirm)).getText().toString());
        screens.click(add, R.id.btn_confirm);
        // The test does not assert at once after the click; it waits until the screen is
        // finishing.
        screens.waitFor("the members saved", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // One existing member plus two added gives three.
        assertEquals(3, groups.getMembers(id).size());
    }

    @Test
    public void aMissingGroupIdClosesTheScreen() {
        // Started without a group id, the screen finishes at once and shows a parameter-error
        // toast.
        Activity add = screens.start(new android.content.Intent(screens.app, AddMembersToGroupActivity.class));
        assertTrue(add.isFinishing());
        assertEquals("参数错误:gid", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Takes name, number pairs, e.g. ("a","1","b","2") gives two entries; an odd count of
     * arguments throws at nameNumber[i + 1].
     */
    static ArrayList<ContactSelectable> members(String... nameNumber) {
        ArrayList<ContactSelectable> list = new ArrayList<>();
        for (int i = 0; i < nameNumber.length; i += 2) {
            list.add(new ContactSelectable(new Contact(nameNumber[i], nameNumber[i + 1])));
        }
        return list;
    }
}
