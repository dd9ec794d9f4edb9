/*
 * Exercises the two preview screens against a test server through FileScreens. PreviewActivity is
 * opened by document id or by a share session, shows a page counter over its pager, and hides its
 * toolbar after idle time. It renders each page's own image, and, behind two launch extras,
 * downloads the file through DownloadManager and deletes it. PreviewChatImageActivity pages
 * through a list of image URLs starting at the tapped one. setUp logs in a fresh account and wires
 * the AirPlay service the preview binds; tearDown closes the screens before destroying that
 * service.
 */
package com.pridarix.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obvora.model.conference.SessionManager;
import com.obvora.model.sharing.NetworkFileInfo;
import com.fenlanix.apl.service.AirPlayService;
import com.pridarix.R;
import com.pridarix.ServerTestSupport;
import com.pridarix.ui.PreviewActivity;
import com.pridarix.ui.preview.PreviewChatImageActivity;
import com.pridarix.ui.view.OverscrollHackyViewPager;

import app.net.callback.EmptyErrorCallback;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.DocumentsApi;
import stubserver.ServerTestRunner;

/**
 * Job 3: PreviewActivity pages through a document's pages (by its id, or by the share session it runs
 * under in a conference), downloads it through DownloadManager into the FileProvider's storage and deletes
 * it; PreviewChatImageActivity pages through chat images from the one tapped.
 */
@RunWith(ServerTestRunner.class)
public class PreviewTest {
    private final FileScreens screens = new FileScreens();
    private Activity host;
    /**
     * Created in setUp and destroyed only after closeAll, so the preview unbinds before the
     * service goes away.
     */
    private ServiceController<AirPlayService> airPlay;

    @Before
    public void setUp() {
        // Same server setup as the other file tests: documents convert only when advanced by
        // uploadConverted.
        screens.disk.setConversionStep(0);
        screens.login();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // the preview binds the AirPlay (casting) service as it starts
        airPlay = Robolectric.buildService(AirPlayService.class).create();
        // Maps the service's component name to the binder from its own onBind, so the preview's
        // bindService call in Robolectric gets this instance.
        shadowOf(screens.app).setComponentNameAndServiceForBindService(
                new ComponentName(screens.app, AirPlayService.class), airPlay.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        screens.closeAll();
        airPlay.destroy();
    }

    @Test
    public void documentPagesTurnAndTheToolbarHides() throws Exception {
        // Opened by document id only, as the cloud-disk list does.
        PreviewActivity preview = openThreePages("deck.pdf");
        ViewPager pager = pager(preview);
        // Counter reads current page, 1-based, over the total.
        assertEquals("1/3", FileScreens.text(preview.findViewById(R.id.id_pager)));
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.id_more).getVisibility());   // no delete, no download

        // Index 2 is the third page, so the counter should read 3/3.
        pager.setCurrentItem(2);
        screens.idle();
        assertEquals("3/3", FileScreens.text(preview.findViewById(R.id.id_pager)));

        View toolbar = preview.findViewById(R.id.toolbar_view);
        // Advances the looper clock 5 s so the toolbar's delayed hide runs without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, toolbar.getVisibility());
        // A tap shows the toolbar again and schedules a new hide, which the next 3 s of looper
        // time must reach.
        preview.onTap();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, toolbar.getVisibility());
    }

    @Test
    public void sharedSessionPagesShow() throws Exception {
        // Ninety text lines convert into three pages, asserted next.
        DocumentsApi.Document doc = screens.uploadConverted(screens.localFile("share.txt", lines(90)));
        assertEquals(3, doc.pages);
        // the document shared into a conference (the app's share call; the conference side is the live room's)
        final AtomicBoolean answered = new AtomicBoolean();
        // The app's share call for conference c-preview; both outcomes set answered, so the wait
        // ends either way and the last recorded share is then checked against this document.
        SessionManager.getInstance().manageSharing("c-preview", sharedFile(doc), screens.userId, "文件测试",
                new EmptyErrorCallback() {
                    @Override
                    public void onComplete() {
                        answered.set(true);
                    }

                    @Override
                    public void onFailure(int code, int subCode, String message) {
                        answered.set(true);
                    }
                });
        screens.waitFor("the share", () -> answered.get());
        // Shares are appended, so the newest is last.
        DocumentsApi.Share share = screens.disk.shares().get(screens.disk.shares().size() - 1);
        assertEquals(doc.docId, share.document.docId);

        // as a conference's sharing list opens it: by the share session
        PreviewActivity.start(host, doc.docId, share.sessionId, doc.name, doc.type, false);
        PreviewActivity preview = screens.follow(PreviewActivity.class);
        // The app's view wraps the real ViewPager, reached through getOverscrollView.
        ViewPager pager = ((OverscrollHackyViewPager) preview.findViewById(R.id.id_view_pager)).getOverscrollView();
        // The pages come from the share session, so the count is polled until three arrive.
        screens.waitFor("the session's pages", () -> pager.getAdapter().getCount() == 3);
        assertEquals("1/3", FileScreens.text(preview.findViewById(R.id.id_pager)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // decoded pages keep their pixels
    public void eachPageShowsItsOwnImage() throws Exception {
        ViewPager pager = pager(openThreePages("slides.pdf"));
        int[] marks = new int[3];   // the stand-in marks page n with n dark bars
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            screens.idle();
            // For a position the pager already set up, instantiateItem hands back that page's
            // fragment, whose view holds the image.
            View view = ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
            ImageView image = view.findViewById(R.id.pv_sharing_file);
            // Waits for both the drawable and the hidden spinner, so a placeholder drawable is not
            // measured.
            screens.waitFor("page " + (page + 1), () -> image.getDrawable() != null
                    && view.findViewById(R.id.pb_sharing_file_loading).getVisibility() == View.GONE);
            marks[page] = darkPixels(image.getDrawable());
        }
        // Strictly rising dark counts show each page got its own image rather than one image
        // repeated; all three counted in NATIVE graphics mode.
        assertTrue(Arrays.toString(marks), 0 < marks[0] && marks[0] < marks[1] && marks[1] < marks[2]);
    }

    /** Opens a converted 3-page PDF as the cloud-disk list of a conference does: by the document's id. */
    private PreviewActivity openThreePages(String fileName) throws Exception {
        DocumentsApi.Document doc = screens.uploadConverted(screens.localFile(fileName, UploadQueueTest.pdf(3)));
        // Without a session the preview loads pages by document id.
        PreviewActivity.startWithoutSession(host, doc.docId, doc.name, doc.type, false);
        PreviewActivity preview = screens.follow(PreviewActivity.class);
        // Polls until the server's three converted pages reach the adapter.
        screens.waitFor("the pages", () -> pager(preview).getAdapter().getCount() == 3);
        return preview;
    }

    private static ViewPager pager(PreviewActivity preview) {
        return ((OverscrollHackyViewPager) preview.findViewById(R.id.id_view_pager)).getOverscrollView();
    }

    private static int darkPixels(Drawable drawable) {
        if (drawable instanceof TransitionDrawable) {   // Glide's cross-fade from the empty view
            TransitionDrawable fade = (TransitionDrawable) drawable;
            // The last layer is the loaded image the fade ends on.
            drawable = fade.getDrawable(fade.getNumberOfLayers() - 1);
        }
        // Any drawable other than a bitmap, or a fade over one, would throw here.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // Counts single pixels whose red channel is below 100, so the result grows with
                // the area of the dark marks.
                if (Color.red(bitmap.getPixel(x, y)) < 100) dark++;
            }
        }
        return dark;
    }

    /**
     * Download and delete sit behind two launch flags that no screen of the app sets today (both start
     * helpers pass false); the intent here sets them as startWithIntent would.
     */
    @Test
    public void downloadsIntoTheDocumentsFolderAndDeletes() throws Exception {
        DocumentsApi.Document doc = screens.uploadConverted(screens.localFile("minutes.pdf", UploadQueueTest.pdf(1)));
        // Sets the download and delete flags the start helpers leave false, plus id, name and type
        // as they pass them.
        Intent intent = new Intent(screens.app, PreviewActivity.class)
                .putExtra("com.pridarix.ui.KEY_DOC_ID", doc.docId)
                .putExtra("com.pridarix.ui.KEY_FILE_NAME", doc.name)
                .putExtra("com.pridarix.ui.KEY_FILE_TYPE", doc.type)
                .putExtra("com.pridarix.ui.KEY_ALLOW_DOWNLOAD", true)
                .putExtra("com.pridarix.ui.KEY_ALLOW_DELETE", true);
        // Started straight through screens because no app call fires this intent.
        PreviewActivity preview = screens.start(PreviewActivity.class, intent);
        ViewPager pager = ((OverscrollHackyViewPager) preview.findViewById(R.id.id_view_pager)).getOverscrollView();
        screens.waitFor("the pages", () -> pager.getAdapter().getCount() == 1);
        View more = preview.findViewById(R.id.id_more);
        // With both flags the menu button shows; without them it stays INVISIBLE.
        assertEquals(View.VISIBLE, more.getVisibility());

        choose(more, "下载");
        assertEquals("开始下载...", screens.toast());
        DownloadManager dm = (DownloadManager) screens.app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // Exactly one request is enqueued for the one download.
        assertEquals(1, shadowDm.getRequestCount());
        DownloadManager.Request request = shadowDm.getRequest(0);   // the first id it hands out
        // The request points at the app's document URL for this id.
        assertEquals(SessionManager.getInstance().getDocumentUrl(doc.docId), shadowOf(request).getUri().toString());
        // the session goes in the request's Cookie header, not in the link
        assertNull(shadowOf(request).getUri().getQuery());
        // Replays the request with its own headers against the server; getting the uploaded bytes
        // back shows the headers alone carry the session.
        assertArrayEquals(UploadQueueTest.pdf(1), fetch(shadowOf(request).getUri().toString(), shadowOf(request).getRequestHeaders()));
        Uri destination = shadowOf(request).getDestination();
        // DownloadManager only takes a file:// destination
        assertEquals("file", destination.getScheme());
        // Saved under the external storage's documents folder with the document's own name.
        assertEquals(Environment.getExternalStorageDirectory() + "/huixiang/documents/minutes.pdf", destination.getPath());
        // The MIME type follows the PDF type.
        assertEquals("application/pdf", shadowOf(request).getMimeType().toString());

        choose(more, "删除");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Deletion waits for the confirm dialog's positive button.
        assertTrue(confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        screens.waitFor("the preview to close", preview::isFinishing);
        // The server no longer holds the document once the preview has closed.
        assertNull(screens.disk.document(doc.docId));
    }

    @Test
    public void chatImagesPageFromTheTappedOne() throws Exception {
        String[] urls = new String[3];
        for (int i = 0; i < 3; i++) {
            // Heights 10, 11 and 12 make each image a distinct converted document.
            DocumentsApi.Document image = screens.uploadConverted(screens.localFile("chat" + i + ".png", CloudDiskTest.png(20, 10 + i)));
            // Each URL points at the document's first page image on the server.
            urls[i] = screens.server.baseUrl() + "/documents/" + image.docId + "/pages/1.png";
        }
        // as the chat opens it: the tapped image's position and all the chat's images
        PreviewChatImageActivity.launch(host, 1, urls);
        PreviewChatImageActivity preview = screens.follow(PreviewChatImageActivity.class);
        ViewPager pager = ((OverscrollHackyViewPager) preview.findViewById(R.id.preview_scroll)).getOverscrollView();
        assertEquals(3, pager.getAdapter().getCount());
        // Opening at position 1 shows the second image first.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        screens.idle();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void closingAChatImageStillDownloadingDropsItsProgressListener() throws Exception {
        // Port 0 lets the system choose a free port.
        try (ServerSocket server = new ServerSocket(0)) {   // takes the image request and never answers
            CountDownLatch asked = new CountDownLatch(1);
            // Accepts one connection, signals it, then blocks in read so the image download never
            // completes.
            new Thread(() -> {
                try (Socket request = server.accept()) {
                    asked.countDown();
                    request.getInputStream().read();   // held until the app drops the connection
                } catch (Exception ignored) {
                }
            }).start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/held.png";
            PreviewChatImageActivity.launch(host, 0, new String[] {url});
            screens.follow(PreviewChatImageActivity.class);
            screens.waitFor("the image request", () -> asked.getCount() == 0);
            // Reads the static map of progress listeners keyed by URL by reflection.
            Field field = Class.forName("com.pridarix.glide.ProgressAppGlideModule$ProgressDispatcher").getDeclaredField("listeners");
            field.setAccessible(true);
            Map<?, ?> listeners = (Map<?, ?>) field.get(null);
            // A listener is registered while the image is still loading.
            assertTrue(listeners.containsKey(url));

            // Destroying the screen must remove the URL's listener.
            screens.closeAll();
            assertFalse(listeners.containsKey(url));   // it holds the closed screen's views
        }
    }

    private void choose(View more, String title) {
        screens.click(more);
        // The shadow gives the last popup shown, opened by the click above.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = null;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            // Scans every item; if two share a title the last one wins.
            if (title.equals(menu.getMenu().getItem(i).getTitle().toString())) item = menu.getMenu().getItem(i);
        }
        assertNotNull(title + " not in the menu", item);
        // Calls the menu's listener directly, as a tap on the item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        screens.idle();
    }

    private static byte[] fetch(String url, List<Pair<String, String>> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Copies each request header, the session cookie among them, onto a plain connection.
        for (Pair<String, String> header : headers) connection.setRequestProperty(header.first, header.second);
        // Anything other than 200 fails before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** The document as the app's cloud-disk list holds it. */
    private NetworkFileInfo sharedFile(DocumentsApi.Document doc) {
        return ServerTestSupport.onCloudDisk(doc.docId);
    }

    private static byte[] lines(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= n; i++) b.append("第").append(i).append("行\n");
        // Drops the final newline; n must be at least 1, since with 0 the length would be set to
        // -1 and throw.
        b.setLength(b.length() - 1);
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }
}
