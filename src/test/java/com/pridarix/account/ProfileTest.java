/*
 * Tests the profile job for a fresh account, opened from the "me" tab. The profile list has three
 * rows whose labels are read as BaseDataItem: row 1 is the nickname and row 2 the description. The
 * save test edits each field, waits for the edit screen to finish, checks the server's account
 * record and then the profile label after a pause and resume. The other test checks the nickname
 * rules: a space shows the warning and disables save, empty text disables it, and a plain name
 * enables it, while the server record stays unchanged.
 */
package com.pridarix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.model.BaseDataItem;
import com.pridarix.ui.ModifyPersonInfoActivity;
import com.pridarix.ui.PersonDescriptionActivity;
import com.pridarix.ui.PersonInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Account;
import stubserver.ServerTestRunner;

/** Job 1, from the launcher through the "me" tab: the profile shows the user; the nickname and the description are changed on the server. */
@RunWith(ServerTestRunner.class)
public class ProfileTest {
    private final AccountScreens screens = new AccountScreens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void nicknameAndDescriptionAreSaved() {
        Account account = screens.newAccount("secret1");
        screens.openFromMe(screens.logIn(account, "secret1"), R.id.info_wrapper);
        PersonInfoActivity info = screens.follow(PersonInfoActivity.class);
        // Three rows: the avatar, the nickname and the description, in that order.
        assertEquals(3, rows(info).getCount());
        // This is the nickname newAccount gives every test account.
        assertEquals("测试用户", label(info, 1));

        screens.clickRow(info, R.id.list_view, 1);
        ModifyPersonInfoActivity edit = screens.follow(ModifyPersonInfoActivity.class);
        assertEquals("测试用户", screens.text(edit, R.id.txt_content));
        screens.type(edit, R.id.txt_content, "新名字");
        screens.click(edit, R.id.btn_save);
        // The edit screen finishes when the save is done, so the server record is checked only
        // after that.
        screens.waitFor("the nickname saved", edit::isFinishing);
        assertEquals("新名字", account.nickname);
        assertEquals("新名字", SessionManager.getInstance().getUser().getNickname());
        // Pausing and resuming the profile makes it rebuild its rows from the updated user.
        screens.controller(info).pause().resume();
        assertEquals("新名字", label(info, 1));

        screens.clickRow(info, R.id.list_view, 2);
        PersonDescriptionActivity description = screens.follow(PersonDescriptionActivity.class);
        // Save stays disabled until something is typed into the description.
        assertFalse(description.findViewById(R.id.save_button).isEnabled());
        screens.type(description, R.id.description_input, "喜欢开会");
        screens.click(description, R.id.save_button);
        screens.waitFor("the description saved", description::isFinishing);
        assertEquals("喜欢开会", account.desc);
        screens.controller(info).pause().resume();
        assertEquals("喜欢开会", label(info, 2));
    }

    @Test
    public void invalidNicknameCannotBeSaved() {
        Account account = screens.newAccount("secret1");
        screens.openFromMe(screens.logIn(account, "secret1"), R.id.info_wrapper);
        PersonInfoActivity info = screens.follow(PersonInfoActivity.class);
        screens.clickRow(info, R.id.list_view, 1);
        ModifyPersonInfoActivity edit = screens.follow(ModifyPersonInfoActivity.class);

        // A name with a space is invalid: the warning shows and save is disabled.
        screens.type(edit, R.id.txt_content, "有 空格");
        assertEquals(View.VISIBLE, edit.findViewById(R.id.txt_warning).getVisibility());
        assertFalse(edit.findViewById(R.id.btn_save).isEnabled());
        screens.type(edit, R.id.txt_content, "");
        assertFalse(edit.findViewById(R.id.btn_save).isEnabled());
        screens.type(edit, R.id.txt_content, "好名字");
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.txt_warning).getVisibility());
        assertTrue(edit.findViewById(R.id.btn_save).isEnabled());
        // Nothing was saved, so the server still holds the nickname the account started with.
        assertEquals("测试用户", account.nickname);
    }

    private static ListAdapter rows(PersonInfoActivity info) {
        return ((ListView) info.findViewById(R.id.list_view)).getAdapter();
    }

    private static String label(PersonInfoActivity info, int position) {
        // Each row's item is a BaseDataItem, and its label is the text the row shows.
        return ((BaseDataItem) rows(info).getItem(position)).getLabel();
    }
}
