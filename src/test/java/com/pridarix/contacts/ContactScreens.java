package com.pridarix.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.obvora.model.conference.SessionManager;

import app.net.callback.SimpleResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.Crypto;
import stubserver.StubServer;

/**
 * Drives the contact screens as the app opens them: a caller screen starts them for a result, the test
 * types and taps, runs the main looper until the stand-in server has answered, and hands the result back.
 */
final class ContactScreens {
    final Application app = RuntimeEnvironment.getApplication();
    final StubServer server = StubServer.shared();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Logs in as the demo user through the app's own call (as LoginActivity does). */
    void login() {
        SessionManager.init(app);
        final boolean[] done = new boolean[2];
        SessionManager.getInstance().requestLoginNonce(StubServer.DEMO_PHONE, StubServer.DEMO_PASSWORD,
                new SimpleResultCallback() {
                    @Override
                    public void onComplete() {
                        done[0] = done[1] = true;
                    }

                    @Override
                    public void onFailure(int status, int code, String message) {
                        done[0] = true;
                    }
                });
        waitFor("the login", () -> done[0]);
        assertTrue("login failed", done[1]);
    }

    /** A plain screen of the app's host that starts the contact screens for a result. */
    Activity caller() {
        return start(new Intent(app, Activity.class));
    }

    /** Starts the activity the intent names (created, started, resumed, visible) and runs the looper. */
    <T extends Activity> T start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            started.add(controller);
            controller.setup();
            idle();
            @SuppressWarnings("unchecked") T activity = (T) controller.get();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen that {@code from} started for a result: checks its class and request code and starts it. */
    <T extends Activity> T follow(Activity from, Class<T> expected, int requestCode) {
        ShadowActivity.IntentForResult sent = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result", sent);
        assertEquals(expected.getName(), sent.intent.getComponent().getClassName());
        assertEquals(requestCode, sent.requestCode);
        return expected.cast(start(sent.intent));
    }

    /** The screen that {@code from} started (not for a result). */
    <T extends Activity> T followPlain(Activity from, Class<T> expected) {
        Intent sent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", sent);
        assertEquals(expected.getName(), sent.getComponent().getClassName());
        return expected.cast(start(sent));
    }

    /** Hands what {@code finished} set as its result back to the screen that started it. */
    void deliver(Activity finished, Activity to, int requestCode) {
        assertTrue("the screen did not finish", finished.isFinishing());
        ShadowActivity s = shadowOf(finished);
        shadowOf(to).receiveResult(new Intent(app, finished.getClass()), s.getResultCode(), s.getResultIntent());
        idle();
    }

    void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    void grantContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** Fills Android's contacts provider (as Robolectric hosts it) with phone rows: name, number, ... */
    void phoneContacts(String... nameNumber) {
        if (ContactsProviderStandIn.instance == null) {
            Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        }
        for (int i = 0; i < nameNumber.length; i += 2) {
            ContentValues v = new ContentValues();
            v.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, nameNumber[i]);
            v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, nameNumber[i + 1]);
            app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
        }
    }

    /** A new account on the server (as a sign-up makes it); returns its user id. */
    String newAccount(String phone, String nickname) {
        String userId = server.state().newUserId();
        server.state().createAccount(userId, phone, nickname, Crypto.hash(userId + "123456"));
        return userId;
    }

    static String newPhone() {
        return "139" + String.format("%08d", new Random().nextInt(100000000));
    }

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

    void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = started.get(i);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        idle();
        ContactsProviderStandIn.instance = null;
    }

    /**
     * The phone rows of the system contacts provider, kept in SQLite: the provider answers the query
     * ContactReader makes (projection, selection, sort order) as the platform's provider would.
     */
    public static class ContactsProviderStandIn extends ContentProvider {
        static ContactsProviderStandIn instance;
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
            instance = this;
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("data", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("data", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("data", values, selection, args);
        }
    }
}
