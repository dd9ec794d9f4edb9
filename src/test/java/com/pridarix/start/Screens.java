package com.pridarix.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pridarix.ActivityStack;
import com.pridarix.R;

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

import stubserver.Crypto;
import stubserver.StubServer;

/**
 * Drives the app's screens the way a user would: starts what the app starts, types, taps and waits
 * (running the main looper) until the stand-in server's replies have arrived.
 */
final class Screens {
    final Application app = RuntimeEnvironment.getApplication();
    final StubServer server = StubServer.shared();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** The manifest's launcher activity, started as the launcher starts it. */
    Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", intent);
        return start(intent);
    }

    /**
     * A start from the launcher as a user makes it: agrees to the privacy dialog if it shows and grants
     * the permissions if they are asked; the caller follows to the screen the app opens next.
     */
    void launchAndAgree() {
        Activity splash = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            assertTrue(dialog.findViewById(R.id.tvAgree).performClick());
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
     * Waits until the app starts an activity other than the system's permission dialog, checks that it is
     * the expected one and starts it.
     */
    <T extends Activity> T follow(Class<T> expected) {
        List<Intent> intents = new ArrayList<>();
        waitFor("start of " + expected.getSimpleName(), () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null) intents.add(i);   // permission requests name no component
            }
            return !intents.isEmpty();
        });
        assertEquals(expected.getName(), intents.get(0).getComponent().getClassName());
        assertEquals("more than one screen started: " + intents, 1, intents.size());
        return expected.cast(start(intents.get(0)));
    }

    /** Checks that the app has started no screen (the system's permission dialog aside). */
    void assertNoScreenStarted() {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertEquals("a screen was started: " + i, null, i.getComponent());
        }
    }

    void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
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

    /** A new account on the server (as a sign-up makes it); returns its user id. */
    String newAccount(String phone, String password) {
        String userId = server.state().newUserId();
        server.state().createAccount(userId, phone, "测试用户", Crypto.hash(userId + password));
        return userId;
    }

    /** A phone number no account has yet. */
    static String newPhone() {
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }
}
