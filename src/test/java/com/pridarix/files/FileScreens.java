package com.pridarix.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvora.model.conference.SessionManager;
import com.pridarix.ActivityStack;

import app.net.callback.ProgressCallback;
import app.net.callback.SimpleResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.Crypto;
import stubserver.DocumentsApi;
import stubserver.StubServer;

/**
 * Drives the cloud-disk screens as a user would, against the stand-in server: a fresh account per test
 * (so each test sees only its own documents), files on the device's external storage, taps, and waits
 * (running the main looper) for the server's replies.
 */
final class FileScreens {
    final Application app = RuntimeEnvironment.getApplication();
    final StubServer server = StubServer.shared();
    final DocumentsApi disk = DocumentsApi.of(server);
    final String password = "secret1";
    String phone;
    String userId;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** A new account on the server, logged in through the app's login call. */
    String login() {
        phone = "137" + String.format("%08d", new Random().nextInt(100000000));
        userId = server.state().newUserId();
        server.state().createAccount(userId, phone, "文件测试", Crypto.hash(userId + password));
        SessionManager.init(app);
        final AtomicReference<String> result = new AtomicReference<>();
        SessionManager.getInstance().requestLoginNonce(phone, password, new SimpleResultCallback() {
            @Override
            public void onComplete() {
                result.set("ok");
            }

            @Override
            public void onFailure(int code, int subCode, String message) {
                result.set(message);
            }
        });
        waitFor("login", () -> result.get() != null);
        assertEquals("ok", result.get());
        assertEquals(userId, SessionManager.getInstance().getUser().getUserId());
        return userId;
    }

    /** A file on the device's external storage (what LocalSDCardActivity browses). */
    File localFile(String name, byte[] data) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Uploads a file through the app's upload call and returns the server's document for it. */
    DocumentsApi.Document upload(File file) {
        final AtomicReference<String> result = new AtomicReference<>();
        SessionManager.getInstance().uploadDocument(file, new ProgressCallback() {
            @Override
            public void onSuccess(String response) {
                result.set(response);
            }

            @Override
            public void onFailure(int code, int subCode, String message) {
                result.set("failed: " + message);
            }
        });
        waitFor("upload of " + file.getName(), () -> result.get() != null);
        assertTrue(result.get(), result.get().startsWith("{"));
        return disk.documentsOf(userId).get(0);
    }

    /** Uploads a file and lets the server convert it to the end. */
    DocumentsApi.Document uploadConverted(File file) {
        DocumentsApi.Document d = upload(file);
        while (d.state != DocumentsApi.STATE_DONE && d.state != DocumentsApi.STATE_FAILED) disk.advance(d.docId);
        assertEquals(DocumentsApi.STATE_DONE, d.state);
        return d;
    }

    /** Starts the activity the intent names (created, started, resumed) and lets the main looper run. */
    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    /** The user comes back to a screen from one it opened (paused, then resumed). */
    void returnTo(Activity activity) {
        for (ActivityController<? extends Activity> c : started) {
            if (c.get() == activity) {
                c.pause().resume();
                idle();
                return;
            }
        }
        throw new AssertionError(activity + " was not started here");
    }

    /** Waits until the app starts an activity, checks that it is the expected one and starts it. */
    <T extends Activity> T follow(Class<T> expected) {
        Intent intent = nextStarted(expected);
        return start(expected, intent);
    }

    /** Waits until the app starts an activity and returns its intent (without starting it). */
    Intent nextStarted(Class<? extends Activity> expected) {
        waitFor("start of " + expected.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next start of the given service (other services the screens start are skipped). */
    Intent nextStartedService(Class<?> type) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (type.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** The row view a list shows for a position (its click listeners are the adapter's). */
    View row(AbsListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a list row as the ListView does. */
    void clickItem(AbsListView list, int position) {
        assertTrue(list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position)));
        idle();
    }

    void longClickItem(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        idle();
    }

    void click(View view) {
        assertTrue(view.performClick());
        idle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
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

    /** Closes every screen a test opened, so that no screen stays registered (receivers, ActivityStack). */
    void closeAll() {
        for (ActivityController<? extends Activity> c : started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        ActivityStack.finishAll();
        idle();
        disk.setConversionStep(DocumentsApi.DEFAULT_CONVERSION_STEP);   // the server is shared by every test of the run
    }
}
