/*
 * Drives the live conference room against the test server and a second participant, then waits
 * until the server's documents, the other phone's websocket frames and the room's views all agree.
 * Every test starts from the room built in setUp. shareAndDisplay feeds the first two tests: it
 * uploads a generated text file, runs the server's conversion until it is done, shares the result
 * into the conference, picks it from the tools' popup and waits for three pages. The AirPlay test
 * runs its own loopback HTTP receiver announced over mDNS and checks that a decodable image is PUT
 * to it. The camera test checks the server's "video" list and the toast shown when screen capture
 * cannot start.
 */
package com.pridarix.live;

import static com.pridarix.ServerTestSupport.app;
import static com.pridarix.ServerTestSupport.clearStarted;
import static com.pridarix.ServerTestSupport.onCloudDisk;
import static com.pridarix.live.LiveTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.airplay.AirPlayDialog;

import com.fenlanix.apl.service.AirPlayManager;
import com.fenlanix.voip.ShadowNativeSipClient;
import com.fenlanix.voip.ShadowSipservice;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.sharing.NetworkFileInfo;
import com.pridarix.R;
import com.pridarix.ui.conference.ConferenceFullSreenActivity;
import com.pridarix.ui.view.ConferenceSmallScreenView;

import app.net.callback.EmptyErrorCallback;
import app.net.callback.ProgressCallback;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import javax.jmdns.JmDNS;

import stubserver.DocumentsApi;
import stubserver.ServerTestRunner;

/**
 * Job 5: a document shared into the running conference shows its pages in the room (DocumentPagerAdapter),
 * the host turns them (the server's current page follows, the other phone hears of it), the full-screen
 * viewer (ConferenceFullSreenActivity) shows and turns them too; camera and screen sharing start and stop
 * through the VoIP layer (the engine is the stand-in).
 */
@RunWith(ServerTestRunner.class)
@Config(shadows = {ShadowSipservice.class, ShadowNativeSipClient.class, RealSleepSystemClock.class, CameraParametersShadow.class})
public class SharingTest extends LiveRoomTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test begins in the same room with the same guest and has
        // no state left over from other tests.
        hostInRoomWithGuest("嘉宾丁", "方案宣讲");
    }

    private JSONObject conference() throws Exception {
        // Fetches the document again on each call, so a waitFor lambda that uses it sees changes
        // as the server applies them.
        return new JSONObject(live.document(conf.id, "conference"));
    }

    private JSONObject sharing(String docId) throws Exception {
        JSONArray sharings = new JSONArray(live.document(conf.id, "sharings"));
        for (int i = 0; i < sharings.length(); i++) {
            if (docId.equals(sharings.getJSONObject(i).optString("docId"))) return sharings.getJSONObject(i);
        }
        return null;
    }

    /** A three-page document of the host's cloud disk, uploaded by the app and converted by the server. */
    private NetworkFileInfo uploadedDocument() throws Exception {
        StringBuilder text = new StringBuilder();
        // Ninety numbered lines; the waits that follow expect the server to convert this text into
        // exactly three pages.
        for (int i = 1; i <= 90; i++) text.append("第").append(i).append("行\n");
        File file = new File(app().getCacheDir(), "plan.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        AtomicReference<String> uploaded = new AtomicReference<>();
        SessionManager.getInstance().uploadDocument(file, new ProgressCallback() {
            @Override
            public void onSuccess(String response) {
                uploaded.set(response);
            }

            @Override
            public void onFailure(int code, int subCode, String message) {
                uploaded.set("failed: " + message);
            }
        });
        waitFor("the upload", () -> uploaded.get() != null);
        String docId = new JSONObject(uploaded.get()).getString("doc_id");
        // The server's conversion only moves forward when advance is called, so the loop steps it
        // until the state is STATE_DONE. The document must be fully converted before the room asks
        // for its pages.
        DocumentsApi disk = DocumentsApi.of(server);
        while (disk.document(docId).state != DocumentsApi.STATE_DONE) disk.advance(docId);
        return onCloudDisk(docId);
    }

    /** Uploads a document, shares it into the conference and puts it on display (the "资料" tool). */
    private NetworkFileInfo shareAndDisplay() throws Exception {
        NetworkFileInfo file = uploadedDocument();
        // Shared into the conference as the tools' upload bar does once a file is uploaded.
        AtomicBoolean shared = new AtomicBoolean();
        // A failure throws inside the callback instead of setting the flag, so the test cannot go
        // on with a document that was never shared.
        activity.getRecordInfo().downloadSharingFile(file, new EmptyErrorCallback() {
            @Override
            public void onComplete() {
                shared.set(true);
            }

            @Override
            public void onFailure(int code, int subCode, String message) {
                throw new AssertionError(message);
            }
        });
        // Requires both the local callback and the server's sharings list, so the app and the
        // server agree before the guest's notification is checked.
        waitFor("the sharing", () -> shared.get() && sharing(file.getDocId()) != null);
        // The guest hears of the sharing as a "notify" frame on a channel ending in "/sharings"
        // whose data carries the new docId.
        waitFor("the guest's sharings patch", () -> other.frames.stream().anyMatch(f -> "notify".equals(f.optString("action"))
                && f.optString("channel").endsWith("/sharings") && f.optString("data").contains(file.getDocId())));
        waitFor("the sharing in the room", () -> activity.getRecordInfo().getSharingFiles().size() == 1);

        // The "资料" tool lists it; choosing it puts it on display.
        ((ViewPager) activity.findViewById(R.id.view_content_pager)).setCurrentItem(2);
        // Lets the pager settle on tab 2 before the tool is looked up by its label.
        idleFor(100);
        tap("资料(1)");
        waitFor("the documents' popup", () -> inPopup(R.id.content) != null
                && ((ListView) inPopup(R.id.content)).getAdapter().getCount() == 1);
        ListView list = (ListView) inPopup(R.id.content);
        // A ListView has no child views until it is laid out, so getChildAt(0) on the next line
        // would be null without this step.
        layOut(list);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // Showing the document is confirmed on the server: its "displaying" field must hold this
        // docId.
        waitFor("the document on display", () -> file.getDocId().equals(conference().getString("displaying")));
        inPopup(R.id.btnClose).performClick();
        waitFor("the popup to close", () -> inPopup(R.id.content) == null);

        // Its pages show in the room.
        ConferenceSmallScreenView screen = activity.findViewById(R.id.view_small_screen);
        // The ViewPager that holds the pages sits inside the screen's overscroll wrapper and is
        // reached through it.
        ViewPager pages = screen.getViewPagerScreen().getOverscrollView();
        TextView pageNumber = screen.findViewById(R.id.pagesNumText);
        // Three pages with the label at "1/3" means the room opened the document on its first
        // page.
        waitFor("the pages", () -> screen.getVisibility() == View.VISIBLE && pages.getAdapter() != null
                && pages.getAdapter().getCount() == 3 && "1/3".equals(pageNumber.getText().toString()));
        return file;
    }

    @Test
    public void aSharedDocumentsPagesShowAndTurn() throws Exception {
        NetworkFileInfo file = shareAndDisplay();
        ConferenceSmallScreenView screen = activity.findViewById(R.id.view_small_screen);
        ViewPager pages = screen.getViewPagerScreen().getOverscrollView();
        TextView pageNumber = screen.findViewById(R.id.pagesNumText);

        // The host turns the page; the server follows and the other phone hears of it.
        pages.setCurrentItem(1);
        // The page label follows setCurrentItem straight away, so this needs no wait. Pager index
        // 1 reads as "2/3".
        assertEquals("2/3", pageNumber.getText().toString());
        // The server's currentPage counts from 1: pager index 1 becomes currentPage 2.
        waitFor("the page on the server", () -> sharing(file.getDocId()).getInt("currentPage") == 2);
        waitFor("the guest's page patch", () -> other.frames.stream().anyMatch(f -> "notify".equals(f.optString("action"))
                && f.optString("channel").endsWith("/sharings") && f.optString("data").contains("currentPage")));

        // Full screen: the same document and page, turned from there too.
        clearStarted();
        activity.findViewById(R.id.buttonFullscreen).performClick();
        // The started activity is taken from the shadow and built by hand below, since Robolectric
        // does not launch started activities on its own. clearStarted just before the click makes
        // sure this is the intent from the fullscreen button.
        Intent full = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ConferenceFullSreenActivity.class.getName(), full.getComponent().getClassName());
        // setup drives the new activity through create, start and resume, so its views are ready
        // to inspect.
        ActivityController<ConferenceFullSreenActivity> fullController = Robolectric.buildActivity(ConferenceFullSreenActivity.class, full).setup();
        ConferenceFullSreenActivity fullScreen = fullController.get();
        TextView fullPage = fullScreen.findViewById(R.id.text_filepage);
        // The full-screen viewer opens on the page the room was already on (index 1, "2/3"), not
        // on the first page.
        waitFor("the full-screen pages", () -> "2/3".equals(fullPage.getText().toString()));
        assertEquals("plan.txt", ((TextView) fullScreen.findViewById(R.id.text_viewer_filename)).getText().toString());
        // The viewer's pager has no id of its own, so it is found by searching the layout_viewer
        // tree.
        ViewPager fullPages = viewPagerIn(fullScreen.findViewById(R.id.layout_viewer));
        assertNotNull(fullPages);
        // Index 2 is the last of three pages, so the server should report currentPage 3.
        fullPages.setCurrentItem(2);
        waitFor("the last page on the server", () -> sharing(file.getDocId()).getInt("currentPage") == 3);
        fullScreen.findViewById(R.id.button_back).performClick();
        waitFor("the full screen to close", fullScreen::isFinishing);
        // The controller was built by hand, so its lifecycle is also ended by hand.
        fullController.pause().stop().destroy();
        // Back in the room the page follows the server.
        waitFor("the room on the last page", () -> pages.getCurrentItem() == 2);
    }

    /**
     * Job 6: Wi-Fi comes up, the AirPlay service looks for receivers over mDNS (JmDNS) and finds the one on this
     * machine; the room's AirPlay button offers it (AirPlayDialog); choosing it mirrors the document on display:
     * frames are PUT to the receiver.
     */
    @Test
    public void theRoomMirrorsToAnAirPlayReceiverFoundOverMdns() throws Exception {
        shareAndDisplay();
        // The receiver is closed when the try block ends, and the finally block stops the AirPlay
        // singleton as well, so neither a running search nor mirroring carries over into other
        // tests.
        try (AirPlayReceiver receiver = new AirPlayReceiver("会议室电视")) {
            ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Robolectric has no real network, so the shadows report a connected Wi-Fi connection.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID("office");
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(wifi).setConnectionInfo(info);
            // The connectivity broadcast is what makes the app react to the Wi-Fi just configured
            // above.
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor("the mDNS search", () -> AirPlayManager.getInstance().isJmdnsRunning());

            activity.findViewById(R.id.buttonMinimize).performClick();
            // In this test the minimize button brings up the AirPlay dialog, which is read back as
            // the latest dialog shown.
            AirPlayDialog dialog = (AirPlayDialog) latestDialog();
            ((CheckBox) dialog.findViewById(R.id.device_switch_cb)).setChecked(true);
            ListView devices = dialog.findViewById(R.id.airplay_listview);
            // Devices are found asynchronously, so the list is laid out again on every poll until
            // one enabled row exists.
            waitFor("the receiver in the list", () -> {
                layOut(devices);
                return devices.getAdapter().getCount() == 1 && devices.getAdapter().isEnabled(0);
            });
            devices.performItemClick(devices.getChildAt(0), 0, devices.getAdapter().getItemId(0));
            // Choosing a device also closes the dialog.
            assertTrue(!dialog.isShowing());
            waitFor("a mirrored frame", () -> receiver.photos.size() > 0);
            byte[] frame = receiver.photos.get(0);
            // The bytes must decode as a bitmap, which proves a real image frame was PUT and not
            // an empty body.
            assertNotNull(android.graphics.BitmapFactory.decodeByteArray(frame, 0, frame.length));
            assertEquals("MediaControl/1.0", receiver.userAgent);
        } finally {
            // As the AirPlay service does when it goes: mirroring and the mDNS search stop.
            AirPlayManager.getInstance().disconnect();
            AirPlayManager.getInstance().release();
        }
    }

    /** A plain AirPlay receiver on 127.0.0.1: announced over mDNS, it takes the photos PUT to it. */
    static class AirPlayReceiver implements AutoCloseable {
        /**
         * HttpServer handlers run on the server's own threads while the test thread reads these
         * fields, so the list is synchronized and the header value is volatile.
         */
        final java.util.List<byte[]> photos = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        volatile String userAgent;
        private final HttpServer http;
        private final JmDNS mdns;

        AirPlayReceiver(String name) throws Exception {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            http.createContext("/", exchange -> {
                // Only a PUT to "/photo" is recorded; every other request gets a 404. A length of
                // -1 sends the headers with no response body.
                if ("PUT".equals(exchange.getRequestMethod()) && "/photo".equals(exchange.getRequestURI().getPath())) {
                    userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                    photos.add(exchange.getRequestBody().readAllBytes());
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            });
            http.start();
            // JmDNS is bound to loopback under the host name "receiver", so the announcement does
            // not leave this machine.
            mdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "receiver");
            // The record uses the "_airplay._tcp.local." service type and the free port chosen
            // above, plus one TXT entry.
            mdns.registerService(javax.jmdns.ServiceInfo.create("_airplay._tcp.local.", name, http.getAddress().getPort(),
                    "model=AppleTV3,2"));
        }

        @Override
        public void close() throws Exception {
            mdns.close();
            // stop(0) shuts the server down without waiting for exchanges still in progress.
            http.stop(0);
        }
    }

    // Depth-first search that returns the first ViewPager in child order, the view itself
    // included, or null when the tree has none.
    private static ViewPager viewPagerIn(View v) {
        if (v instanceof ViewPager) return (ViewPager) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ViewPager p = viewPagerIn(g.getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    private boolean hasVideo(String type) throws Exception {
        // True as soon as any entry of the server's "video" array has the given type; an empty
        // array gives false.
        JSONArray videos = conference().getJSONArray("video");
        for (int i = 0; i < videos.length(); i++) {
            if (type.equals(videos.getJSONObject(i).optString("type"))) return true;
        }
        return false;
    }

    @Test
    public void cameraAndScreenShareStartAndStop() throws Exception {
        // The phone's two cameras (the device under the VoIP layer).
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ((ViewPager) activity.findViewById(R.id.view_content_pager)).setCurrentItem(2);
        idleFor(100);

        tap("视频");
        // Both the server's video list and the room's own flag must show the camera, so the UI and
        // the server agree.
        waitFor("the camera shared", () -> hasVideo("camera") && activity.getRecordInfo().isCameraOn());
        waitFor("the guest's video patch", () -> other.frames.stream().anyMatch(f -> "notify".equals(f.optString("action"))
                && f.optString("data").contains("camera")));
        // The same tool label turns the camera off again.
        tap("视频");
        waitFor("the camera stopped", () -> !hasVideo("camera") && !activity.getRecordInfo().isCameraOn());

        // Screen sharing asks the system for a capture grant first; granted, the room asks the server to share the
        // screen and the VoIP layer to capture it. (The capture itself needs the system's MediaProjection, which
        // Robolectric does not provide: the layer reports it cannot start, as on a phone that refuses.)
        tap("共享屏幕");
        // Tapping screen sharing first starts an activity for result, the system's capture grant.
        // Feeding RESULT_OK back below stands for the user granting it.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(ask);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent());
        // The server learns of the screen share once the grant is given, before the capture itself
        // fails with the toast below.
        waitFor("the screen share on the server", () -> hasVideo("screen"));
        waitFor("the capture refused", () -> "无法开启屏幕共享".equals(ShadowToast.getTextOfLatestToast()));
    }
}
