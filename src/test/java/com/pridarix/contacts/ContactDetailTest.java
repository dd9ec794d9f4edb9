/*
 * Tests the three contact detail screens against the server, using the ContactScreens helper to
 * log in, start screens, tap and wait. For a phone with an account the screens show the server's
 * nickname and offer adding or calling. For an unknown mobile number they offer an SMS invite, and
 * for a landline they offer none. Lookups are cached: the session keeps the answer under a key
 * built from the phone, and a second opening of the enterprise detail shows it with no wait. Each
 * test closes its screens in tearDown, which also resets the demo user's trial set by the calling
 * test.
 */
package com.pridarix.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obvora.model.Person;
import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.ServerTestSupport;
import com.pridarix.model.contact.CellphoneContact;
import com.pridarix.model.contact.Contact;
import com.pridarix.model.contact.ContactColleague;
import com.pridarix.ui.AvatarActivity;
import com.pridarix.ui.CommonPersonDetailActivity;
import com.pridarix.ui.EnterpriseContactDetailActivity;
import com.pridarix.ui.LogcalContactDetailActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Conferences;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/**
 * Job 5: contact details (CommonPersonDetailActivity, EnterpriseContactDetailActivity,
 * LogcalContactDetailActivity): the contact looked up on the server (/contacts/{phone}) and cached,
 * an SMS invite for people without an account, a two-party call (createAudioCall).
 */
@RunWith(ServerTestRunner.class)
public class ContactDetailTest {
    private final ContactScreens screens = new ContactScreens();
    /**
     * The logged-in demo user's id, used to find the call it owns and to open its own entry.
     */
    private String userId;

    @Before
    public void setUp() {
        screens.login();
        userId = SessionManager.getInstance().getUser().getUserId();
    }

    @After
    public void tearDown() {
        screens.closeAll();
        screens.server.grant(ServerTestSupport.demo(), 0, 0);   // and back to no trial
    }

    @Test
    public void personWithAnAccountIsShownAndCalled() {
        screens.server.grant(ServerTestSupport.demo(), 0, 30);   // a trial for the demo user: calling convenes, which is behind it
        String phone = ContactScreens.newPhone();
        String friend = screens.newAccount(phone, "韩梅梅");
        Activity caller = screens.caller();
        CommonPersonDetailActivity.start(caller, new Person(friend, "梅梅", "", "研发部", "演示企业", phone));
        CommonPersonDetailActivity detail = screens.followPlain(caller, CommonPersonDetailActivity.class);
        assertEquals("梅梅", text(detail, R.id.common_name_view));
        // The number is masked in the middle: "13912345678" shows as "139****5678", the first
        // three digits and everything from index 7 on.
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(detail, R.id.common_phone_view));
        // The nickname line appears only after the server lookup has answered.
        screens.waitFor("the contact", () -> "昵称:韩梅梅".equals(text(detail, R.id.common_nickname_view)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.contact_info_layout).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.contact_add_button).getVisibility());
        // With an account found, the add button shows and the SMS button stays hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.contact_chat_button).getVisibility());
        // The cached answer is stored under the phone-based key and contains the account's user
        // id.
        assertTrue(SessionManager.getInstance().readValue("prefix_contact_detail_" + phone).contains(friend));

        screens.click(detail, R.id.contact_add_button);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // performClick returns true only when the button had a listener to run.
        assertTrue(confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // Polls for the start because the call is created through the server before the main
        // screen opens.
        Intent live = waitForStart(detail);
        assertEquals(ConferenceMainTabActivity.class.getName(), live.getComponent().getClassName());
        Conferences.Conference call = null;
        // Scans every conference on the server for a "call" owned by the demo user; if there are
        // several, the last one wins.
        for (Conferences.Conference c : Conferences.of(screens.server).all()) {
            if (c.owner.userId.equals(userId) && "call".equals(c.type)) call = c;
        }
        assertNotNull(call);
        assertEquals("演示用户与梅梅的对话", call.subject);
        assertTrue(call.members.containsKey(friend));

        screens.click(detail, R.id.avatar_view);
        // waitForStart has already taken the main screen's intent, so the next started intent is
        // the avatar screen.
        assertEquals(AvatarActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void personWithoutAnAccountIsInvitedBySms() {
        String phone = ContactScreens.newPhone();
        Activity caller = screens.caller();
        // An empty user id with an unregistered number, so the lookup finds no account.
        CommonPersonDetailActivity.start(caller, new Person("", "路人", "", "", "", phone));
        CommonPersonDetailActivity detail = screens.followPlain(caller, CommonPersonDetailActivity.class);
        screens.waitFor("the answer", () -> detail.findViewById(R.id.contact_chat_button).getVisibility() == View.VISIBLE);
        // No account means no nickname text at all, not even the label.
        assertEquals("", text(detail, R.id.common_nickname_view));
        screens.click(detail, R.id.contact_chat_button);
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The invite opens the SMS app addressed to the contact's number.
        assertEquals("smsto:" + phone, sms.getData().toString());
    }

    @Test
    public void ownEntryHidesTheActions() {
        Activity caller = screens.caller();
        // The demo user's own id and phone, so the screen recognizes its own entry.
        CommonPersonDetailActivity.start(caller, new Person(userId, "演示用户", "", "", "", StubServer.DEMO_PHONE));
        CommonPersonDetailActivity detail = screens.followPlain(caller, CommonPersonDetailActivity.class);
        screens.waitFor("the contact", () -> "昵称:演示用户".equals(text(detail, R.id.common_nickname_view)));
        assertEquals(View.GONE, detail.findViewById(R.id.contact_info_layout).getVisibility());
    }

    @Test
    public void colleagueDetailIsLookedUpAndCached() throws Exception {
        JSONObject member = new JSONObject().put("id", 2).put("name", "李雷").put("mobile", "13900000001")
                .put("job", "产品经理").put("mail", "lilei@example.com").put("avatar", "").put("flag", 0);
        // Builds the colleague as the enterprise directory would, from member JSON plus a
        // department id and name.
        ContactColleague colleague = ContactColleague.fromJson(member, 1, "研发部");
        EnterpriseContactDetailActivity detail = screens.start(
                new Intent(screens.app, EnterpriseContactDetailActivity.class).putExtra("extra_contact", colleague));
        assertEquals("李雷", text(detail, R.id.tv_name));
        assertEquals("研发部", text(detail, R.id.tv_department));
        assertEquals("产品经理", text(detail, R.id.tv_post));
        // no account has this phone: the not-found state (only the call button)
        screens.waitFor("the answer", () -> detail.findViewById(R.id.layout_info_fields).getVisibility() == View.VISIBLE);
        // When no account is found, only the video call button is offered and the SMS layout stays
        // hidden.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_start_video_call).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.layout_send_sms).getVisibility());

        String phone = ContactScreens.newPhone();
        screens.newAccount(phone, "韩梅梅");
        // Reuses the same member JSON with a phone that now has an account.
        member.put("mobile", phone);
        EnterpriseContactDetailActivity registered = screens.start(new Intent(screens.app, EnterpriseContactDetailActivity.class)
                .putExtra("extra_contact", ContactColleague.fromJson(member, 1, "研发部")));
        screens.waitFor("the contact", () -> "昵称:韩梅梅".equals(text(registered, R.id.tv_nickname)));
        // a second opening shows the cached answer at once
        EnterpriseContactDetailActivity again = screens.start(new Intent(screens.app, EnterpriseContactDetailActivity.class)
                .putExtra("extra_contact", ContactColleague.fromJson(member, 1, "研发部")));
        // Read with no wait; only the cached answer from the previous opening can have filled it
        // this soon.
        assertEquals("昵称:韩梅梅", text(again, R.id.tv_nickname));
    }

    @Test
    public void phoneContactDetailOffersAnInviteOrShowsTheAccount() {
        String phone = ContactScreens.newPhone();
        Activity caller = screens.caller();
        LogcalContactDetailActivity.start(caller, new CellphoneContact(new Contact("路人", phone)));
        LogcalContactDetailActivity detail = screens.followPlain(caller, LogcalContactDetailActivity.class);
        assertEquals(phone, text(detail, R.id.txt_phone_number));
        // Waits for both the add button and the status line, so the lookup's answer has been
        // applied.
        screens.waitFor("the answer", () -> detail.findViewById(R.id.btn_add).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.txt_status).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_invite).getVisibility());
        screens.click(detail, R.id.btn_invite);
        assertEquals("smsto:" + phone, shadowOf(detail).getNextStartedActivity().getData().toString());

        // a landline cannot get an SMS invite
        LogcalContactDetailActivity.start(caller, new CellphoneContact(new Contact("座机", "01088886666")));
        // Its number is not a mobile number, so after the lookup the invite button stays hidden.
        LogcalContactDetailActivity landline = screens.followPlain(caller, LogcalContactDetailActivity.class);
        screens.waitFor("the answer", () -> landline.findViewById(R.id.txt_status).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, landline.findViewById(R.id.btn_invite).getVisibility());

        String other = ContactScreens.newPhone();
        screens.newAccount(other, "韩梅梅");
        LogcalContactDetailActivity.start(caller, new CellphoneContact(new Contact("梅梅", other)));
        LogcalContactDetailActivity known = screens.followPlain(caller, LogcalContactDetailActivity.class);
        screens.waitFor("the contact", () -> "昵称:韩梅梅".equals(text(known, R.id.txt_nickname)));
        // A number with an account gets no invite button.
        assertEquals(View.GONE, known.findViewById(R.id.btn_invite).getVisibility());
    }

    /**
     * Runs the main looper and polls for a started intent for up to 20 seconds without sleeping.
     * getNextStartedActivity consumes the intent it returns, so one start is seen only once. If
     * nothing starts in time it throws AssertionError.
     */
    private Intent waitForStart(Activity from) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            screens.idle();
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null) return i;
        }
        throw new AssertionError("nothing started");
    }

    /**
     * Casts the view to TextView, so an id of another kind of view throws ClassCastException
     * instead of returning text.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
