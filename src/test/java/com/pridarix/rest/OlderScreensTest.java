/*
 * Opens older conference screens in Robolectric, each straight from a hand-built Intent, and
 * checks what they show and the result code or result Intent they set. The open helper builds,
 * sets up and idles each screen, so work posted during creation has run before any assertion.
 * Screens that load data call logIn first, which creates an account on the shared stub server and
 * waits for SessionManager's login callback. Both logIn and the data screens depend on waitFor
 * pumping the main looper until the server's answer reaches the callbacks or the adapters.
 */
package com.pridarix.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obvora.model.Attendee;
import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.TestActivity;
import com.pridarix.TestConferenceActivity;
import com.pridarix.model.AdendaEntity;
import com.pridarix.model.BaseReservationPerson;
import com.pridarix.model.ConfAttachment;
import com.pridarix.model.SharingFileWanted;
import com.pridarix.ui.BrowseActivity;
import com.pridarix.ui.CommonPersonDetailActivity;
import com.pridarix.ui.DeepLinkActivity;
import com.pridarix.ui.SplashActivity;
import com.pridarix.ui.conference.ConfReservationFilesActivity;
import com.pridarix.ui.conference.ConferenceAdendaEditorActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.conference.ConferenceRemarkEditorActivity;
import com.pridarix.ui.conference.ConferenceReservationAddMemberActivity;
import com.pridarix.ui.conference.ConferenceReservationFileActivity;
import com.pridarix.ui.conference.ConferenceSummaryActivity;
import com.pridarix.ui.conference.ContactSingleSelectorActivity;
import com.pridarix.ui.conference.ParticipantsListActivity;
import com.pridarix.ui.conference.room.ConfRoomAttachmentActivity;

import app.net.callback.SimpleResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;
import stubserver.Conferences;
import stubserver.Crypto;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/**
 * The older screens that nothing in the app reaches: each is started with the Intent its
 * own start method (or the caller in the first commit) builds, and shows what it is given.
 */
@RunWith(ServerTestRunner.class)
public class OlderScreensTest {
    /**
     * The StubServer.shared() instance: accounts and conferences the tests create are put into its
     * state, and the app's requests go to it.
     */
    private final StubServer server = StubServer.shared();

    /**
     * setClass makes the Intent target cls whatever it named before. setup() runs the create,
     * start and resume callbacks, and idle() then runs what they posted to the main looper.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs the tasks queued on the main looper, so callbacks and UI updates posted there take
     * effect before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 20000 ms, idling the looper and sleeping 5 ms between checks. The final
     * assert evaluates the condition once more, so a condition that turns true right at the
     * deadline still passes, and one that never does fails with "timed out". An interrupt during
     * the sleep becomes a RuntimeException that ends the test.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Reads the title TextView inside the title_bar_three view; a screen whose layout lacks that
     * bar makes this throw a NullPointerException rather than fail an assert.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title_bar_three).findViewById(R.id.title)).getText().toString();
    }

    /** A new account on the server, logged in through the app's SessionManager. */
    private Account logIn() {
        // "137" plus eight zero-padded random digits gives an 11-digit number: nextInt returning
        // 4521 yields "13700004521". The random part keeps accounts from clashing on the shared
        // server.
        String phone = "137" + String.format("%08d", new Random().nextInt(100000000));
        String userId = server.state().newUserId();
        // The account is stored with Crypto.hash of the user id followed by "secret1", and the
        // login below sends the plain "secret1", so both places must use the same password.
        Account account = server.state().createAccount(userId, phone, "预约人", Crypto.hash(userId + "secret1"));
        // SessionManager is initialised with the application before getInstance is used.
        SessionManager.init(RuntimeEnvironment.getApplication());
        // Stays null until a callback runs: "ok" on success, the server's message on failure.
        // Comparing it with "ok" puts that message into the failure report.
        AtomicReference<String> outcome = new AtomicReference<>();
        SessionManager.getInstance().requestLoginNonce(phone, "secret1", new SimpleResultCallback() {
            @Override public void onComplete() { outcome.set("ok"); }
            @Override public void onFailure(int code, int subCode, String message) { outcome.set(message); }
        });
        waitFor(() -> outcome.get() != null);
        assertEquals("ok", outcome.get());
        return account;
    }

    @Test
    public void summaryShowsTheSummaryOrItsPlaceholder() {
        // The extra key is the full string, not a constant from the screen, so it has to match the
        // key name the screen reads.
        String key = "com.pridarix.ui.conference.ConferenceSummaryActivity.EXTRA_SUMMARY";
        ConferenceSummaryActivity shown = open(ConferenceSummaryActivity.class, new Intent().putExtra(key, "确定了三项分工"));
        assertEquals("会议纪要", title(shown));
        assertEquals("确定了三项分工", ((TextView) shown.findViewById(R.id.et_content)).getText().toString());
        // The text "null", not a Java null, is what makes the screen show its placeholder instead
        // of the summary.
        ConferenceSummaryActivity none = open(ConferenceSummaryActivity.class, new Intent().putExtra(key, "null"));
        assertEquals("当前无会议纪要", ((TextView) none.findViewById(R.id.et_content)).getText().toString());
    }

    @Test
    public void remarkEditorReturnsTheEditedRemark() {
        ConferenceRemarkEditorActivity editor = open(ConferenceRemarkEditorActivity.class,
                new Intent().putExtra(ConferenceRemarkEditorActivity.EXTRA_REMARK_CONTENT, "带上周报"));
        EditText input = editor.findViewById(R.id.remark_editor_input);
        assertEquals("带上周报", input.getText().toString());
        input.setText("带上周报和预算");
        // performClick returns true only when a click listener is attached, so these assertTrue
        // calls also show that each control is wired up.
        assertTrue(editor.findViewById(R.id.remark_editor_confirm).performClick());
        // The screen sets RESULT_OK with the edited text under the same extra key it was given,
        // then finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("带上周报和预算", shadowOf(editor).getResultIntent()
                .getStringExtra(ConferenceRemarkEditorActivity.EXTRA_REMARK_CONTENT));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void agendaEditorShowsTheItemAndReturnsTheNewDuration() {
        // Every extra key is this prefix plus a name, matching the keys the editor reads.
        String p = "com.pridarix.ui.conference.ConferenceAdendaEditorActivity.";
        // The duration is in seconds: 600 is ten minutes, which is why rb_duration_ten starts
        // checked. The remaining time of 1800 becomes 1800 / 60 = 30 in the hint text.
        Intent intent = new Intent()
                .putExtra(p + "EXTRA_ADENDA_ENTITY", new AdendaEntity("开场", "张三", "13800000001", "", 600))
                .putExtra(p + "EXTRA_ADENDA_POSITION", 2)
                .putExtra(p + "EXTRA_TIME_REMAINING", 1800L)
                .putExtra(p + "EXTRA_ADENDA_TYPE", 1);
        ConferenceAdendaEditorActivity editor = open(ConferenceAdendaEditorActivity.class, intent);
        assertEquals("编辑议程", title(editor));
        assertEquals("开场", ((EditText) editor.findViewById(R.id.et_title)).getText().toString());
        assertEquals("张三", ((TextView) editor.findViewById(R.id.tv_name)).getText().toString());
        assertTrue(((RadioButton) editor.findViewById(R.id.rb_duration_ten)).isChecked());
        assertEquals("提示：可安排时长剩余30分钟", ((TextView) editor.findViewById(R.id.tv_duration_hint)).getText().toString());

        // Picking the half-hour option and confirming returns the entity with duration 30 * 60 =
        // 1800, keeps the speaker's name, and echoes position 2 back so the caller can replace the
        // right row.
        assertTrue(editor.findViewById(R.id.rb_duration_half).performClick());
        assertTrue(editor.findViewById(R.id.btn_ok).performClick());
        Intent result = shadowOf(editor).getResultIntent();
        AdendaEntity edited = result.getParcelableExtra(p + "EXTRA_ADENDA_ENTITY");
        assertEquals(30 * 60, edited.duration);
        assertEquals("张三", edited.name);
        assertEquals(2, result.getIntExtra(p + "EXTRA_ADENDA_POSITION", -1));
    }

    @Test
    public void memberListDropsARowAndReturnsTheRest() {
        String key = "com.pridarix.ui.conference.ConferenceReservationAddMemberActivity.EXTRA_MEMBERS_ARRAY";
        ArrayList<BaseReservationPerson> members = new ArrayList<>();
        members.add(new BaseReservationPerson("王五", "13900000005", ""));
        members.add(new BaseReservationPerson("赵六", "13900000006", ""));
        // Two members are passed in. Deleting the first row must leave only the second, whose
        // phone is checked in the returned list.
        ConferenceReservationAddMemberActivity screen = open(ConferenceReservationAddMemberActivity.class,
                new Intent().putParcelableArrayListExtra(key, members));
        ListView list = screen.findViewById(R.id.member_add_list);
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView builds a new row view, so its children can be read
        // without laying out the ListView.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("王五", ((TextView) first.findViewById(R.id.conference_reservation_member_name)).getText().toString());
        assertTrue(first.findViewById(R.id.conference_member_delete).performClick());
        assertEquals(1, list.getAdapter().getCount());

        // The right title button returns the list as it stands after the deletion, under the key
        // it came in with.
        assertTrue(screen.findViewById(R.id.title_right_right).performClick());
        ArrayList<BaseReservationPerson> back = shadowOf(screen).getResultIntent().getParcelableArrayListExtra(key);
        assertEquals(1, back.size());
        assertEquals("13900000006", back.get(0).phone);
    }

    @Test
    public void wantedFilesAreListedAndGoBackOnBack() throws Exception {
        String key = "com.pridarix.ui.conference.ConfReservationFilesActivity.EXTRA_SHARE_FILE_WANTED";
        ArrayList<SharingFileWanted> files = new ArrayList<>();
        // A file parsed from JSON with three pages; the row is expected to show its name and "3页".
        files.add(SharingFileWanted.fromJsonType1(new JSONObject().put("fileName", "预算.xlsx").put("filePages", 3)));
        // putExtra with the ArrayList stores it as a Serializable, which is why the result is read
        // back with getSerializableExtra.
        ConfReservationFilesActivity screen = open(ConfReservationFilesActivity.class, new Intent().putExtra(key, files));
        assertEquals("会前资料", title(screen));
        ListView list = screen.findViewById(R.id.lst_files);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("预算.xlsx", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("3页", ((TextView) row.findViewById(R.id.page_count)).getText().toString());

        // Pressing back, not a confirm button, is what sets RESULT_OK and returns the list.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1, ((List<?>) shadowOf(screen).getResultIntent().getSerializableExtra(key)).size());
    }

    @Test
    public void reservationFilesAreLoadedFromTheConference() {
        // The screen loads its files from the server with the logged-in session, so an owner and a
        // conference with one shared file are set up first.
        Account owner = logIn();
        Conferences conferences = Conferences.of(server);
        Conferences.Conference conference = conferences.create(owner, "周会", "conference");
        conferences.share(conference, owner, null, server.baseUrl() + "/files/议程.pdf");

        ConferenceReservationFileActivity screen = open(ConferenceReservationFileActivity.class, new Intent()
                .putExtra("com.pridarix.ui.conference.ConferenceReservationFileActivity.EXTRA_CONFERENCE_ID", conference.id));
        ListView list = screen.findViewById(R.id.lv_reservation_files);
        // The list fills only after the server answers, so the test waits for one row before
        // building it.
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("议程.pdf", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The row is expected to show the file name from the shared URL's path and "1页".
        assertEquals("1页", ((TextView) row.findViewById(R.id.tv_page_count)).getText().toString());
    }

    @Test
    public void speakerPickerShowsThePhoneContactsTab() {
        // Only the session matters here; the picker is opened while a user is logged in.
        logIn();
        ContactSingleSelectorActivity picker = open(ContactSingleSelectorActivity.class, new Intent());
        assertEquals("选择主讲人", title(picker));
        ViewPager pager = picker.findViewById(R.id.view_pager);
        // With a single page, phone contacts, the tab layout is expected to be hidden.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("手机通讯录", pager.getAdapter().getPageTitle(0).toString());
        assertEquals(View.GONE, picker.findViewById(R.id.tab_layout).getVisibility());
    }

    @Test
    public void attachmentsShowTheirPages() {
        ArrayList<ConfAttachment> attachments = new ArrayList<>();
        // The constructor takes id, name, two URLs, an empty string, a type and a page count; the
        // pdf with 12 pages is expected to show "PDF(12页)".
        attachments.add(new ConfAttachment("d1", "方案.pdf", "http://127.0.0.1/d1", "http://127.0.0.1/d1", "", "pdf", 12));
        attachments.add(new ConfAttachment("d2", "现场.jpg", "http://127.0.0.1/d2", "http://127.0.0.1/d2o", "", "jpg", 1));
        ConfRoomAttachmentActivity screen = open(ConfRoomAttachmentActivity.class, new Intent().putParcelableArrayListExtra(
                "com.pridarix.ui.conference.room.ConfRoomAttachmentActivity.EXTRA_ATTACHMENT", attachments));
        assertEquals("附件", title(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.empty_view).getVisibility());
        RecyclerView grid = screen.findViewById(R.id.rv_attachments);
        assertEquals(2, grid.getAdapter().getItemCount());
        // The holder is created with view type 0 and bound to position 0 by hand, so the row is
        // read without laying out the RecyclerView.
        RecyclerView.ViewHolder pdf = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(pdf, 0);
        assertEquals("PDF(12页)", ((TextView) pdf.itemView.findViewById(R.id.tv_page_count)).getText().toString());
    }

    @Test
    public void participantsListOpensWithItsTitle() {
        // Started with an empty Intent, the screen shows no rows.
        ParticipantsListActivity screen = open(ParticipantsListActivity.class, new Intent());
        assertEquals("参会人员", title(screen));
        assertEquals(0, ((ListView) screen.findViewById(R.id.lv_participants)).getAdapter().getCount());
    }

    /** The participants screen, started through its start method with one attendee. */
    private static ActivityController<ParticipantsListActivity> participantsOfOne() throws Exception {
        // A plain Activity serves as the caller. start() launches from it, and the shadow records
        // the Intent, so the screen gets exactly the extras start puts in.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        ParticipantsListActivity.start(launcher, Collections.singletonList(
                Attendee.fromJson(0, new JSONObject().put("userId", "u1").put("nickname", "参会者甲"))));
        // The controller is returned before setup so callers can choose to set it up plainly or to
        // recreate it.
        return Robolectric.buildActivity(ParticipantsListActivity.class, shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void participantsListShowsTheAttendeesItIsStartedWithAndOpensOne() throws Exception {
        ActivityController<ParticipantsListActivity> screen = participantsOfOne().setup();
        ListView list = screen.get().findViewById(R.id.lv_participants);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking row 0 is expected to start the person detail screen. finish and destroy then
        // end the controller's activity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(CommonPersonDetailActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.get().finish();
        screen.destroy();
    }

    @Test
    public void participantsListKeepsItsAttendeesWhenTheScreenIsRecreated() throws Exception {
        // recreate() destroys the activity and builds it again; one row must still be shown
        // afterwards.
        ActivityController<ParticipantsListActivity> screen = participantsOfOne().setup().recreate();
        assertEquals(1, ((ListView) screen.get().findViewById(R.id.lv_participants)).getAdapter().getCount());
        screen.get().finish();
        screen.destroy();
    }

    @Test
    public void playerTestScreenLogsWhatTheButtonsDo() {
        // Before anything is loaded, pressing play must log that the player is not ready, and stop
        // must log that it stopped.
        TestActivity screen = open(TestActivity.class, new Intent());
        EditText log = screen.findViewById(R.id.log_area);
        assertTrue(screen.findViewById(R.id.play).performClick());
        assertTrue(log.getText().toString().contains("Player not initialized or not ready to play"));
        assertTrue(screen.findViewById(R.id.stop).performClick());
        assertTrue(log.getText().toString().contains("--> Stopped"));
    }

    @Test
    public void conferenceTestScreenCreatesAConferenceAndOpensIt() {
        Account owner = logIn();
        server.grant(owner, 0, 30);   // a trial: convening is behind it
        TestConferenceActivity screen = open(TestConferenceActivity.class, new Intent());
        // The screen's preference file is emptied before the click, so nothing another run stored
        // there is read when start is pressed.
        screen.getSharedPreferences("TestConferenceActivity", 0).edit().clear().commit();
        assertTrue(screen.findViewById(R.id.startButton).performClick());
        // The start button is expected to disable itself while the conference is being created.
        assertFalse(screen.findViewById(R.id.startButton).isEnabled());
        AtomicReference<Intent> next = new AtomicReference<>();
        // getNextStartedActivity consumes the recorded Intent, so the first non-null one is kept
        // in next and is not lost to later polls.
        waitFor(() -> {
            if (next.get() == null) next.set(shadowOf(screen).getNextStartedActivity());
            return next.get() != null;
        });
        assertEquals(ConferenceMainTabActivity.class.getName(), next.get().getComponent().getClassName());
        // Owners are compared with ==, so the conference's owner must be this very Account object,
        // with the subject the screen uses.
        boolean created = false;
        for (Conferences.Conference c : Conferences.of(server).all()) {
            created |= c.owner == owner && "自动测试的会议".equals(c.subject);
        }
        assertTrue(created);
        // Pressing stop ends what the start button began.
        screen.findViewById(R.id.stopButton).performClick();
    }

    @Test
    public void browseLinkThatIsNotJsonGoesToTheSplashAndDeepLinksStayWithDeepLinkActivity() {
        // A view Intent with the app's scheme whose data the screen cannot parse: it must toast
        // the parse error, send the user to the splash screen and finish.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("pridarix://bm90IGpzb24="));
        BrowseActivity screen = open(BrowseActivity.class, view);
        assertEquals("数据解析错误！", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Every activity resolved for a conference deep link must be DeepLinkActivity, so
        // BrowseActivity must not also claim such links.
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("pridarix://conferences/abc")), 0);
        assertNotNull(handlers);
        for (ResolveInfo info : handlers) {
            assertEquals(DeepLinkActivity.class.getName(), info.activityInfo.name);
        }
    }
}
