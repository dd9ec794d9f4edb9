package com.pridarix.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obvora.model.conference.SessionManager;
import com.pridarix.ActivityStack;

import app.net.callback.SimpleResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;
import stubserver.Crypto;
import stubserver.PlansApi;
import stubserver.StubServer;

/**
 * Drives the plan, purchase, record, certification and share screens as a user would: logs a fresh
 * account in, starts what the app starts, taps and runs the main looper until the stand-in server's
 * replies have arrived.
 */
final class PlanScreens {
    final Application app = RuntimeEnvironment.getApplication();
    final StubServer server = StubServer.shared();
    final PlansApi plans = PlansApi.of(server);
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** A new account on the server, changed by the caller before login if needed, logged in through the app. */
    Account newAccount() {
        String phone = "137" + String.format("%08d", new Random().nextInt(100000000));
        String userId = server.state().newUserId();
        return server.state().createAccount(userId, phone, "套餐用户", Crypto.hash(userId + "secret1"));
    }

    Account login(Account account) {
        SessionManager.init(app);
        boolean[] done = new boolean[2];
        SessionManager.getInstance().requestLoginNonce(account.mobile, "secret1", new SimpleResultCallback() {
            @Override
            public void onComplete() {
                done[0] = done[1] = true;
            }

            @Override
            public void onFailure(int statusCode, int errorCode, String message) {
                done[0] = true;
            }
        });
        waitFor("login", () -> done[0]);
        assertTrue("login failed", done[1]);
        assertEquals(account.userId, SessionManager.getInstance().getUser().getUserId());
        return account;
    }

    Account newUserLoggedIn() {
        return login(newAccount());
    }

    /** A plain screen standing for the one the app opens a screen from. */
    Activity host() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        started.add(controller);
        controller.setup();
        return controller.get();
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

    /** Starts a screen by its class, as it opens when started (no extras). */
    <T extends Activity> T open(Class<T> type) {
        return type.cast(start(new Intent(app, type)));
    }

    /** The intent of the next activity the app starts, checked to name the expected class. */
    Intent next(Class<? extends Activity> expected) {
        waitFor("start of " + expected.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits until the app starts an activity, checks that it is the expected one and starts it. */
    <T extends Activity> T follow(Class<T> expected) {
        return expected.cast(start(next(expected)));
    }

    /** Forgets activities the app started so far, so that next() sees only what comes after. */
    void clearStarted() {
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    void click(View view) {
        assertNotNull(view);
        assertTrue(view.performClick());
        idle();
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The showing AlertDialog (androidx), checked to be showing. */
    AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        assertTrue("dialog not showing", d.isShowing());
        return (AlertDialog) d;
    }

    /** Taps a button of the dialog, e.g. DialogInterface.BUTTON_POSITIVE. */
    void press(AlertDialog dialog, int button) {
        assertTrue(dialog.getButton(button).performClick());
        idle();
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

    /** Closes every screen a test opened, so that no screen stays registered (ActivityStack). */
    void closeAll() {
        for (ActivityController<? extends Activity> c : started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        ActivityStack.finishAll();
        idle();
    }
}
