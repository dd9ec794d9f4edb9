package com.pridarix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvora.model.conference.SessionManager;
import com.pridarix.ActivityStack;
import com.pridarix.R;
import com.pridarix.service.ForceOfflineService;
import com.pridarix.ui.AboutUsActivity;
import com.pridarix.ui.ConfigurationActivity;
import com.pridarix.ui.FeedbackFAQActivity;
import com.pridarix.ui.LoginActivity;
import com.pridarix.ui.MainTabActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;
import stubserver.Crypto;
import stubserver.StubServer;

/**
 * Drives the account and settings screens as a user would: starts the app from the launcher, logs a
 * fresh account in, follows what the app starts, types, taps and runs the main looper until the
 * stand-in server's replies have arrived.
 */
final class AccountScreens {
    final Application app = RuntimeEnvironment.getApplication();
    final StubServer server = StubServer.shared();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** A new account on the server, with a phone no one has. */
    Account newAccount(String password) {
        String phone = "136" + String.format("%08d", new Random().nextInt(100000000));
        String userId = server.state().newUserId();
        return server.state().createAccount(userId, phone, "测试用户", Crypto.hash(userId + password));
    }

    /**
     * Starts the app from the launcher as a user does (agrees to the privacy dialog, grants the
     * permissions), logs the account in on the login screen and returns the main screen.
     */
    MainTabActivity logIn(Account account, String password) {
        long checks = updateChecks();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        Activity splash = start(launch);
        Dialog privacy = ShadowDialog.getLatestDialog();
        if (privacy != null && privacy.isShowing()) {
            assertTrue(privacy.findViewById(R.id.tvAgree).performClick());
            idle();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            idle();
        }
        ShadowDialog.reset();
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.et_username, account.mobile);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_login);
        MainTabActivity main = follow(MainTabActivity.class);
        assertEquals(account.userId, SessionManager.getInstance().getUser().getUserId());
        // what the main screen starts by itself (services, its update check) is not what the tests follow
        waitFor("the update check", () -> updateChecks() > checks);
        while (shadowOf(app).getNextStartedActivity() != null) { }
        while (shadowOf(app).getNextStartedService() != null) { }
        return main;
    }

    /** How many update checks the server has answered. */
    long updateChecks() {
        return server.state().log().stream().filter(line -> line.contains("GET /update-android/version_")).count();
    }

    /** Opens a row of the "me" tab (PersonalFragment): R.id.info_wrapper the profile, R.id.setting the settings. */
    void openFromMe(MainTabActivity main, int row) {
        click(main, R.id.tab_third);
        click(main, row);
    }

    /** The settings screen, opened from the "me" tab. */
    ConfigurationActivity openSettings(MainTabActivity main) {
        openFromMe(main, R.id.setting);
        return follow(ConfigurationActivity.class);
    }

    /** The about screen, opened from the settings. */
    AboutUsActivity openAbout(MainTabActivity main) {
        click(openSettings(main), R.id.about_us_layout);
        return follow(AboutUsActivity.class);
    }

    /** The help and feedback menu, opened from the about screen. */
    FeedbackFAQActivity openHelp(MainTabActivity main) {
        click(openAbout(main), R.id.btn_feedback);
        return follow(FeedbackFAQActivity.class);
    }

    /** Runs the ForceOfflineService command that a logout started (Robolectric records service starts). */
    void runForceOffline() {
        waitFor("the start of ForceOfflineService", () -> {
            Intent service = shadowOf(app).getNextStartedService();
            if (service == null || !ForceOfflineService.class.getName().equals(service.getComponent().getClassName())) {
                return false;
            }
            Robolectric.buildService(ForceOfflineService.class, service).create().startCommand(0, 1);
            return true;
        });
        idle();
    }

    /** Starts the activity the intent names (created, started, resumed) and lets the main looper run. */
    Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            started.add(controller);
            controller.setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The intent of the next screen the app starts (the system's permission dialog aside), checked to
     * name the expected class.
     */
    Intent next(Class<? extends Activity> expected) {
        Intent[] next = {null};
        waitFor("start of " + expected.getSimpleName(), () -> {
            for (Intent i; next[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null) next[0] = i;   // permission requests name no component
            }
            return next[0] != null;
        });
        Intent intent = next[0];
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits until the app starts an activity, checks that it is the expected one and starts it. */
    <T extends Activity> T follow(Class<T> expected) {
        return expected.cast(start(next(expected)));
    }

    /** The controller of a started activity, to stop or restart it. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<? extends Activity> c : started) {
            if (c.get() == activity) return (ActivityController<T>) c;
        }
        throw new AssertionError("not started here: " + activity);
    }

    void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /** Taps the row at the position of a ListView. */
    void clickRow(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getAdapter().getView(position, null, list);
        assertTrue(list.performItemClick(row, position, list.getAdapter().getItemId(position)));
        idle();
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes every screen a test opened, so that no screen stays registered (EventBus, ActivityStack). */
    void closeAll() {
        for (ActivityController<? extends Activity> c : started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        ActivityStack.finishAll();
        idle();
    }
}
