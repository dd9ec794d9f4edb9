/*
 * Robolectric tests of custom groups. One group is built on the create screen and named on a
 * follow-up screen, and the detail screen is tested for rename, add members, delete and group
 * call. Groups and members are seeded and checked directly through CustomGroupDao under the
 * logged-in user's id, and the detail screen opens with a group id and name. Results pass between
 * screens through ContactScreens.deliver with the request code each screen was opened for. The
 * detail's "more" actions are reached by calling the latest popup menu's listener. The call test
 * gives the demo account a trial on the stub server, and tearDown removes it.
 */
package com.pridarix.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.ServerTestSupport;
import com.pridarix.dao.CustomGroupDao;
import com.pridarix.model.contact.ContactCustomMember;
import com.pridarix.model.contact.IdName;
import com.pridarix.ui.AddMembersToGroupActivity;
import com.pridarix.ui.CreateNewGroupActivity;
import com.pridarix.ui.CustomGroupDetailActivity;
import com.pridarix.ui.CustomGroupListsActvity;
import com.pridarix.ui.EditGroupNameActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubserver.Conferences;
import stubserver.ServerTestRunner;

/**
 * Job 4: a custom group made from picked contacts (CreateNewGroupActivity -> EditGroupNameActivity ->
 * CustomGroupDao), listed for its user, and its detail screen: rename, add members, delete, group call.
 */
@RunWith(ServerTestRunner.class)
public class CustomGroupDetailTest {
    private final ContactScreens screens = new ContactScreens();
    /**
     * The DAO used to seed groups and members and to check what the screens saved.
     */
    private CustomGroupDao groups;
    /**
     * Groups are stored and listed under this user id.
     */
    private String userId;

    @Before
    public void setUp() {
        screens.login();
        groups = new CustomGroupDao(screens.app);
        userId = SessionManager.getInstance().getUser().getUserId();
    }

    @After
    public void tearDown() {
        screens.closeAll();
        // Runs after every test, failing ones too, so the trial granted in the call test never
        // carries into another test.
        screens.server.grant(ServerTestSupport.demo(), 0, 0);   // and back to no trial
    }

    @Test
    public void groupMadeFromPickedContactsIsSavedAndListed() {
        screens.grantContacts();
        screens.phoneContacts("张三", "13911112222", "李四", "13933334444");
        // Started directly, not for a result, after contacts are granted and seeded so that the
        // phone list fills.
        CreateNewGroupActivity create = screens.start(new Intent(screens.app, CreateNewGroupActivity.class));
        assertEquals("新建分组", ((TextView) create.findViewById(R.id.title)).getText().toString());
        Button next = create.findViewById(R.id.next_button);
        ListView phones = create.findViewById(R.id.list);
        // The last row is the footer, so an adapter count of 3 means 2 contacts.
        assertEquals(2, phones.getAdapter().getCount() - 1);
        assertTrue(phones.performItemClick(null, 0, 0));
        assertTrue(phones.performItemClick(null, 1, 1));
        screens.idle();
        // The next label counts the selected rows, so two picks give 2.
        assertEquals("下一步(2)", next.getText().toString());

        screens.click(create, R.id.next_button);
        // Next opens the name screen for code 256, and deliver returns its result to the create
        // screen, which then saves the group.
        EditGroupNameActivity name = screens.follow(create, EditGroupNameActivity.class, 256);
        screens.type(name, R.id.etname, "项目组");
        screens.click(name, R.id.titile_save);
        screens.deliver(name, create, 256);
        // Saving ends with the create screen finishing, which is polled for because it does not
        // happen at once.
        screens.waitFor("the group saved", create::isFinishing);

        ArrayList<IdName> saved = groups.getGroups(userId);
        assertEquals(1, saved.size());
        assertEquals("项目组", saved.get(0).getName());
        // Both picked contacts are stored as members.
        assertEquals(2, groups.getMembers(saved.get(0).getId()).size());
        // The create screen then starts the detail screen with a plain start, not for a result.
        CustomGroupDetailActivity detail = screens.followPlain(create, CustomGroupDetailActivity.class);
        assertEquals("项目组", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // The detail list has no footer row, so its count equals the member count.
        assertEquals(2, ((ListView) detail.findViewById(R.id.lv_list)).getAdapter().getCount());

        // the list of groups reads them under the same user key
        Activity lists = screens.start(new Intent(screens.app, CustomGroupListsActvity.class).putExtra("extra_limit_capacity", 5));
        assertEquals(1, ((ListView) lists.findViewById(R.id.lv_group_list)).getAdapter().getCount());
    }

    @Test
    public void renameAddMembersAndDelete() {
        // addGroup returns the new group's id, which is used for the members and for opening the
        // detail screen.
        long id = groups.addGroup("项目组", userId);
        groups.addMembers(id, CustomGroupListTest.members("张三", "13911112222"));
        CustomGroupDetailActivity detail = open(id, "项目组");

        // Item 1 renames: the name screen opens for code 256 with the current name filled in.
        menu(detail, 1);
        EditGroupNameActivity name = screens.follow(detail, EditGroupNameActivity.class, 256);
        assertEquals("项目组", ((TextView) name.findViewById(R.id.etname)).getText().toString());
        screens.type(name, R.id.etname, "新项目组");
        screens.click(name, R.id.titile_save);
        // After the result is delivered, the shown title and the stored name have both changed.
        screens.deliver(name, detail, 256);
        assertEquals("新项目组", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("新项目组", groups.getGroups(userId).get(0).getName());

        // Granting and seeding before item 2 lets the add screen list phone contacts.
        screens.grantContacts();
        screens.phoneContacts("李四", "13933334444");
        menu(detail, 2);
        AddMembersToGroupActivity add = screens.follow(detail, AddMembersToGroupActivity.class, 257);
        // The existing member's number is handed to the add screen as already selected.
        assertEquals("13911112222", add.getSelectedIds()[0]);
        ListView phones = add.findViewById(R.id.list);
        // Row 0 is the one seeded phone contact.
        assertTrue(phones.performItemClick(null, 0, 0));
        screens.click(add, R.id.btn_confirm);
        screens.waitFor("the members saved", add::isFinishing);
        // The add screen saves and finishes first, and then its result reaches the detail screen,
        // which shows two members.
        screens.deliver(add, detail, 257);
        assertEquals(2, ((ListView) detail.findViewById(R.id.lv_list)).getAdapter().getCount());

        // Item 3 asks for confirmation, and the positive button deletes the group and its members
        // and closes the detail screen.
        menu(detail, 3);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        screens.idle();
        assertTrue(detail.isFinishing());
        assertTrue(groups.getGroups(userId).isEmpty());
        assertTrue(groups.getMembers(id).isEmpty());
    }

    @Test
    public void groupCallCreatesTheConferenceWithTheSelectedMembers() {
        screens.server.grant(ServerTestSupport.demo(), 0, 30);   // a trial for the demo user: calling convenes, which is behind it
        String phone = ContactScreens.newPhone();
        // newAccount returns the account's id, which is the key later looked for among the
        // conference members.
        String friend = screens.newAccount(phone, "韩梅梅");
        long id = groups.addGroup("项目组", userId);
        groups.addMembers(id, CustomGroupListTest.members("梅梅", phone, "张三", "13911112222", "李四", "13933334444"));
        CustomGroupDetailActivity detail = open(id, "项目组");
        ListView members = detail.findViewById(R.id.lv_list);
        // all members start selected; deselect the last one
        int li = -1;
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            if ("李四".equals(((ContactCustomMember) members.getAdapter().getItem(i)).getName())) li = i;
        }
        assertTrue(members.performItemClick(null, li, li));
        screens.click(detail, R.id.freeCallTv);

        Intent live = null;
        // Polls for up to 20 seconds, idling each round, until the detail screen has started
        // another activity.
        long end = System.currentTimeMillis() + 20000;
        while (live == null && System.currentTimeMillis() < end) {
            screens.idle();
            live = shadowOf(detail).getNextStartedActivity();
        }
        assertEquals(ConferenceMainTabActivity.class.getName(), live.getComponent().getClassName());
        assertTrue(detail.isFinishing());
        Conferences.Conference c = null;
        // The conference is found among all of them on the stub server by owner id and by subject,
        // which is the group name with a fixed suffix.
        for (Conferences.Conference x : Conferences.of(screens.server).all()) {
            if (x.owner.userId.equals(userId) && "项目组的会议".equals(x.subject)) c = x;
        }
        assertEquals("groupcall", c.type);
        // The member map is keyed by account id, so the registered member is found under the id
        // newAccount returned.
        assertTrue(c.members.containsKey(friend));
        assertEquals(3, c.members.size());
    }

    @Test
    public void emptyGroupOrNoSelectionStartsNoCall() {
        long id = groups.addGroup("空组", userId);
        CustomGroupDetailActivity detail = open(id, "空组");
        screens.click(detail, R.id.freeCallTv);
        // A group without members is refused with a toast.
        assertEquals("该分组还没有成员，请添加再召开", ShadowToast.getTextOfLatestToast());

        groups.addMembers(id, CustomGroupListTest.members("张三", "13911112222"));
        // Reopened so that the detail screen reads the member just added.
        detail = open(id, "空组");
        // All members start selected, so the select-all box deselects them.
        screens.click(detail, R.id.cb_all);
        screens.click(detail, R.id.freeCallTv);
        assertEquals("请选择参会成员", ShadowToast.getTextOfLatestToast());
        // Refusing the call leaves the screen open.
        assertFalse(detail.isFinishing());
    }

    /**
     * Opens the detail screen from a fresh caller; followPlain is used because the screen is
     * started without a request code.
     */
    private CustomGroupDetailActivity open(long id, String name) {
        Activity caller = screens.caller();
        CustomGroupDetailActivity.start(caller, id, name);
        return screens.followPlain(caller, CustomGroupDetailActivity.class);
    }

    /** Opens the "more" menu and picks the item with this id. */
    private void menu(CustomGroupDetailActivity detail, int itemId) {
        screens.click(detail, R.id.more_btn);
        // Robolectric keeps the last shown popup, and its listener is called directly with the
        // menu item of that id.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        // Lets the work posted by the menu action run before the test checks its effects.
        screens.idle();
    }

}
