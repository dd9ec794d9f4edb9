/*
 * Runs PushCenter's vivo service against a shared stub push server and polls the server's recorded
 * registration for this device id. A registration appears only once both the vendor token and an
 * alias are set, disappears on resetAlias, and comes back under a new alias. The second test
 * points the push URL at a closed port for the login, restores it, and advances the main looper's
 * clock until the retried registration arrives, failing if any thread crashes on the way.
 */
package com.fenlanix.push_library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fenlanix.push_library.platform.vivo.VivoPushManager;
import com.vivo.push.PushClient;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.logging.DeviceUtil;
import stubserver.ServerTestRunner;
import stubserver.StubServer;

/** The vendor's token and the user's alias reach the push server together, logging out removes the device and logging in again restores it. */
@RunWith(ServerTestRunner.class)
public class PushRegistrationTest {
    private final StubServer server = StubServer.shared();

    private JSONObject awaitRegistration(String devid, boolean present) throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s), until the registration's presence
        // matches present; returns it parsed, or null if absent.
        for (int i = 0; i < 100 && (server.state().pushRegistration(devid) != null) != present; i++) Thread.sleep(50);
        String reg = server.state().pushRegistration(devid);
        return reg == null ? null : new JSONObject(reg);
    }

    /** A vivo phone's push service, started as PushCenter.start does for the selected service. */
    private static PushCenter startVivoPush(Application app, String devid) {
        // Set before selectService so BrandSelector picks the vivo service.
        ShadowBuild.setManufacturer("vivo");
        PushCenter center = PushCenter.getInstance();
        center.addService(new VivoPushManager(app));
        center.setAppSecret(app, devid);
        center.selectService(new PushCenter.BrandSelector());
        center.getCurrentService().start();
        return center;
    }

    @Test
    public void aVivoPhoneRegistersItsTokenUnderTheUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String devid = DeviceUtil.getDeviceId(app);
        PushCenter center = startVivoPush(app, devid);
        // The token alone is not posted: the alias (the user) is still missing.
        Thread.sleep(200);
        assertNull(server.state().pushRegistration(devid));

        center.setAlias(app, "u-push-1");
        JSONObject reg = awaitRegistration(devid, true);
        assertEquals("u-push-1", reg.getString("alias"));
        // The token posted is the one the vivo client holds.
        assertEquals(PushClient.getInstance(app).getRegId(), reg.getString("token"));
        assertTrue(reg.getString("vendor").startsWith("vivo_"));

        center.resetAlias(app);
        assertNull(awaitRegistration(devid, false));

        // Logging in again while the service runs registers the device under the new user.
        center.setAlias(app, "u-push-2");
        reg = awaitRegistration(devid, true);
        assertEquals("u-push-2", reg.getString("alias"));
        assertEquals(PushClient.getInstance(app).getRegId(), reg.getString("token"));
        // Removes the registration so it does not remain on the shared server.
        center.resetAlias(app);
    }

    @Test
    public void aRegistrationThePushServerMissesIsRetried() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String devid = DeviceUtil.getDeviceId(app);
        PushCenter center = startVivoPush(app, devid);

        // The push server is out of reach when the user logs in, and back right after.
        int closedPort;
        // Port 0 lets the system pick a free port; the socket closes at the end of the block,
        // leaving a port that refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Exceptions thrown on background threads are caught here instead of being lost, so the
        // test can fail on them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            // The login runs with the push URL property on the closed port, and the real server is
            // put back right after it.
            System.setProperty("pridarix.push", "http://127.0.0.1:" + closedPort);
            center.setAlias(app, "u-push-3");
            System.setProperty("pridarix.push", server.baseUrl());
            for (int i = 0; i < 100 && crash.get() == null && server.state().pushRegistration(devid) == null; i++) {
                Thread.sleep(50);
                // Each pass advances the main looper's clock by 30 s, so retries scheduled on it
                // with a delay run without waiting in real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            }
            assertNull(crash.get());
            assertEquals("u-push-3", awaitRegistration(devid, true).getString("alias"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        center.resetAlias(app);
    }
}
