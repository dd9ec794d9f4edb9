package com.pridarix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import stubserver.Account;
import stubserver.Crypto;
import stubserver.StubServer;

/**
 * Drives the account and settings screens as a user would: logs a fresh account in, starts what the
 * app starts, types, taps and runs the main looper until the stand-in server's replies have arrived.
 */
final class AccountScreens {
    final Application app = RuntimeEnvironment.getApplication();
    final StubServer server = StubServer.shared();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** A new account on the server (a phone no one has), logged in through the app's login call. */
    Account newUserLoggedIn(String password) {
        String phone = "136" + String.format("%08d", new Random().nextInt(100000000));
        String userId = server.state().newUserId();
        Account account = server.state().createAccount(userId, phone, "测试用户", Crypto.hash(userId + password));
        SessionManager.init(app);
        boolean[] done = new boolean[2];
        SessionManager.getInstance().requestLoginNonce(phone, password, new SimpleResultCallback() {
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
        assertEquals(userId, SessionManager.getInstance().getUser().getUserId());
        return account;
    }

    /**
     * A plain screen standing for the one the app opens these screens from (MainTab's fragments call
     * the screens' start methods with their activity).
     */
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
