/*
 * Starts VOIPService with a SipAccount under Robolectric and checks the results through
 * ShadowSipservice and ShadowNativeSipClient: registration of the user, a registered or
 * unregistered broadcast, and a captured frame written to shared memory reaching the native
 * client. Each test builds the service with a ServiceController, runs create and startCommand,
 * then idles the main looper so that posted work has run before anything is asserted. setUp clears
 * ShadowSipservice's static state, and tearDown destroys whichever service the test built.
 */
package com.fenlanix.voip.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.MemoryFile;

import com.fenlanix.voip.ShadowNativeSipClient;
import com.fenlanix.voip.ShadowSipservice;
import com.fenlanix.voip.model.SipAccount;
import com.fenlanix.voip.util.AccountStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** VOIPService started with a SipAccount registers through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSipservice.class, ShadowNativeSipClient.class})
public class VOIPServiceRegisterTest {
    // Matched exactly against the action of every broadcast the application sent.
    private static final String REGISTERED = "com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_REGISTERED";

    private Application app;
    // Kept in a field so tearDown can destroy the service; it stays null in a test that fails
    // before building one.
    private ServiceController<VOIPService> controller;

    @Before
    public void setUp() {
        // ShadowSipservice is queried through static methods, so its state would otherwise carry
        // over and let isStarted pass on an earlier test's service.
        ShadowSipservice.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void startWithAccountRegistersAndBroadcastsRegistered() {
        // The fifth argument is the user name "1001" that the shadow and AccountStore are later
        // queried with.
        SipAccount account = new SipAccount("Alice", "1001@127.0.0.1", "127.0.0.1", "sip:127.0.0.1:5060;transport=tcp",
                "1001", "secret", "instance-1", "stun:127.0.0.1:3478");
        // Robolectric only records the start request, so the test takes the recorded intent and
        // builds the service from it itself.
        VOIPService.startVoipService(app, account, null, true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VOIPService.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) passes flags 0 and start id 1; the service receives the intent from
        // startVoipService.
        controller = Robolectric.buildService(VOIPService.class, started).create().startCommand(0, 1);
        // Without this idle, the broadcast and registration posted to the main looper may not have
        // run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowSipservice.isStarted());
        assertTrue(ShadowNativeSipClient.isUserRegistered("1001"));
        Intent registered = null;
        // If several matching broadcasts were sent, the last one is kept and checked.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (REGISTERED.equals(i.getAction())) {
                registered = i;
            }
        }
        assertNotNull("no registered broadcast", registered);
        // The broadcast must carry the package name as a category, not only the action.
        assertTrue(registered.hasCategory(app.getPackageName()));
        // Starting the service also stores the account, so reading it back gives the same user
        // name.
        assertEquals("1001", AccountStore.loadAccount(app).getUsername());
    }

    @Test
    public void wrongPasswordBroadcastsUnregistered() {
        // The password argument is empty here, and the test expects registration to fail.
        SipAccount account = new SipAccount("Bob", "1002@127.0.0.1", "127.0.0.1", "", "1002", "", "instance-2", "");
        // Unlike the first test, the intent is made directly, with the account under
        // KEY_SIP_ACCOUNT, bypassing startVoipService.
        Intent intent = new Intent(app, VOIPService.class).putExtra(VOIPService.KEY_SIP_ACCOUNT, account);
        controller = Robolectric.buildService(VOIPService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent unregistered = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.fenlanix.voip.model.intentfilter.ACTION_SIP_EVENT_UNREGISTERED".equals(i.getAction())) {
                unregistered = i;
            }
        }
        assertNotNull("no unregistered broadcast", unregistered);
        // The -1 default means a missing extra fails this check instead of passing silently.
        assertEquals(4, unregistered.getIntExtra("EXTRA_ON_UNREGISTERED_CAUSE", -1));
        assertEquals(false, ShadowNativeSipClient.isUserRegistered("1002"));
    }

    @Test
    public void aFrameWrittenToTheSharedMemoryReachesTheEngine() throws Exception {
        SipAccount account = new SipAccount("Carol", "1003@127.0.0.1", "127.0.0.1", "", "1003", "secret", "instance-3", "");
        Intent intent = new Intent(app, VOIPService.class).putExtra(VOIPService.KEY_SIP_ACCOUNT, account);
        controller = Robolectric.buildService(VOIPService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The binder is used in-process, so its methods are called directly on the stub.
        SipClientRemoteStub stub = (SipClientRemoteStub) controller.get().onBind(intent);

        // Eight bytes, written at offset 100 of the memory file below.
        byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
        // Only the memory file is written to, so the descriptor returned here is closed at once.
        stub.getCaptureDescriptor().close();
        // The host's dup copies the file instead of sharing it, so the frame goes into the memory file itself.
        ((MemoryFile) ReflectionHelpers.getField(stub, "inputMemoryFile")).writeBytes(frame, 0, 100, frame.length);
        // The offset 100 and length 8 must match where writeBytes placed the frame, or the engine
        // would receive other bytes.
        assertTrue(stub.transferCall(100, frame.length, 40000, System.currentTimeMillis(), true));
        // Exactly one frame must reach user 1003, byte-for-byte equal to the one written.
        assertEquals(1, ShadowNativeSipClient.getCapturedFrames("1003").size());
        assertArrayEquals(frame, ShadowNativeSipClient.getCapturedFrames("1003").get(0));
    }
}
