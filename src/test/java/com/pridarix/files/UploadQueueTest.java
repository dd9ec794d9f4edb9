package com.pridarix.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.pridarix.R;
import com.pridarix.model.UploadFileInfo;
import com.pridarix.service.UploadService;
import com.pridarix.ui.LocalSDCardActivity;
import com.pridarix.ui.UploadFileQueueActivity;
import com.pridarix.ui.YunNetdiskActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.DocumentsApi;
import stubserver.ServerTestRunner;

/**
 * Job 2: files picked on the SD card are queued per user (upload.db) and uploaded one at a time by
 * UploadService; the queue screen shows them and lets the user hold, retry and see them finish.
 */
@RunWith(ServerTestRunner.class)
public class UploadQueueTest {
    private final FileScreens screens = new FileScreens();
    private ServiceController<UploadService> service;

    @Before
    public void setUp() {
        screens.disk.setConversionStep(0);
        screens.login();
    }

    @After
    public void tearDown() {
        screens.closeAll();
        if (service != null) service.destroy();
    }

    @Test
    public void sdCardFilesQueueUploadAndShowInTheQueue() throws Exception {
        screens.localFile("notes.txt", "第一行\n第二行\n".getBytes(StandardCharsets.UTF_8));
        screens.localFile("plan.pdf", pdf(3));
        screens.localFile("music.mp3", new byte[]{1, 2, 3});   // not a document: not listed

        // from the cloud disk (as the "me" tab opens it): upload, "本地文件"
        YunNetdiskActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        YunNetdiskActivity disk = screens.follow(YunNetdiskActivity.class);
        screens.click(disk.findViewById(R.id.tv_upload_action));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(2));
        LocalSDCardActivity sdCard = screens.follow(LocalSDCardActivity.class);
        ListView files = sdCard.findViewById(R.id.lv_files);
        Button upload = sdCard.findViewById(R.id.btn_upload);
        assertEquals(2, files.getAdapter().getCount());
        assertFalse(upload.isEnabled());

        // tick both documents
        for (int i = 0; i < 2; i++) {
            CheckBox check = screens.row(files, i).findViewById(R.id.cb_check);
            check.performClick();
            screens.idle();
        }
        assertEquals("上传(2)", FileScreens.text(upload));
        screens.click(upload);
        screens.waitFor("the screen to close", sdCard::isFinishing);

        // the app hands the paths to UploadService under the logged-in user's key
        Intent start = screens.nextStartedService(UploadService.class);
        assertEquals(screens.userId, start.getStringExtra("EXTRA_UPLOADER"));
        UploadService.UploadController queue = runService(start);

        screens.waitFor("both uploads", () -> states(queue).equals(Arrays.asList(4, 4)));
        List<DocumentsApi.Document> docs = screens.disk.documentsOf(screens.userId);
        assertEquals(2, docs.size());
        assertEquals(Arrays.asList("plan.pdf", "notes.txt"), Arrays.asList(docs.get(0).name, docs.get(1).name));

        // the cloud disk's queue screen lists them done
        screens.click(disk.findViewById(R.id.tv_upload_queue));
        UploadFileQueueActivity queueScreen = screens.follow(UploadFileQueueActivity.class);
        ListView rows = queueScreen.findViewById(R.id.lv_uploading_list);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("上传完成", FileScreens.text(screens.row(rows, 0).findViewById(R.id.upload_progress_view)));
    }

    @Test
    public void heldUploadWaitsUntilRetried() throws Exception {
        File a = screens.localFile("a.txt", "a".getBytes(StandardCharsets.UTF_8));
        File b = screens.localFile("b.txt", "b".getBytes(StandardCharsets.UTF_8));
        Intent start = new Intent(screens.app, UploadService.class)
                .putExtra("EXTRA_UPLOAD_FILE_ARRAY", new String[]{a.getPath(), b.getPath()})
                .putExtra("EXTRA_UPLOADER", screens.userId);
        UploadService.UploadController queue = createService(start);
        UploadFileQueueActivity queueScreen = screens.start(UploadFileQueueActivity.class,
                new Intent(screens.app, UploadFileQueueActivity.class).putExtra("KEY_UPLOADRE", screens.userId));
        ListView rows = queueScreen.findViewById(R.id.lv_uploading_list);
        assertEquals(0, rows.getAdapter().getCount());

        // both are queued and a.txt goes up; the screen hears the service's refresh before any reply
        service.get().onStartCommand(start, 0, 1);   // (not through the controller, which runs the looper)
        for (int i = 0; i < 100 && rows.getAdapter().getCount() < 2; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        int waiting = positionOf(rows, "b.txt");
        assertEquals("请稍候……", FileScreens.text(screens.row(rows, waiting).findViewById(R.id.upload_progress_view)));

        // hold b.txt while a.txt goes up: it is left out
        screens.click(screens.row(rows, waiting).findViewById(R.id.upload_cancel_view));
        screens.waitFor("a.txt uploaded", () -> screens.disk.documentsOf(screens.userId).size() == 1);
        screens.waitFor("the list refreshed", () -> states(queue).equals(Arrays.asList(3, 4)));
        waiting = positionOf(rows, "b.txt");
        assertEquals("已取消", FileScreens.text(screens.row(rows, waiting).findViewById(R.id.upload_progress_view)));
        assertEquals("重传", FileScreens.text(screens.row(rows, waiting).findViewById(R.id.upload_cancel_view)));

        // retry: it goes up now
        screens.click(screens.row(rows, waiting).findViewById(R.id.upload_cancel_view));
        screens.waitFor("b.txt uploaded", () -> states(queue).equals(Arrays.asList(4, 4)));
        assertEquals(2, screens.disk.documentsOf(screens.userId).size());
        assertEquals("上传完成", FileScreens.text(screens.row(rows, positionOf(rows, "b.txt")).findViewById(R.id.upload_progress_view)));
    }

    /** A file that is gone by its turn is marked missing (5) and the queue goes on with the next. */
    @Test
    public void missingFileDoesNotStallTheQueue() throws Exception {
        File first = screens.localFile("first.txt", "1".getBytes(StandardCharsets.UTF_8));
        File gone = screens.localFile("gone.txt", "2".getBytes(StandardCharsets.UTF_8));
        File last = screens.localFile("last.txt", "3".getBytes(StandardCharsets.UTF_8));
        Intent start = new Intent(screens.app, UploadService.class)
                .putExtra("EXTRA_UPLOAD_FILE_ARRAY", new String[]{first.getPath(), gone.getPath(), last.getPath()})
                .putExtra("EXTRA_UPLOADER", screens.userId);
        UploadService.UploadController queue = runService(start);
        assertTrue(gone.delete());   // removed while first.txt is on its way

        screens.waitFor("the queue to finish", () -> pending(queue) == 0);
        List<String> uploaded = new ArrayList<>();
        for (DocumentsApi.Document d : screens.disk.documentsOf(screens.userId)) uploaded.add(d.name);
        assertEquals(Arrays.asList("last.txt", "first.txt"), uploaded);
        for (UploadFileInfo info : queue.getUploadList(screens.userId)) {
            assertEquals(info.getName(), "gone.txt".equals(info.getName()) ? 5 : 4, info.getState());
        }
    }

    /** Runs UploadService for the intent and lets bound screens get its binder. */
    private UploadService.UploadController runService(Intent start) {
        UploadService.UploadController queue = createService(start);
        service.startCommand(0, 1);
        return queue;
    }

    /** Creates UploadService for the intent (not started yet); bound screens get its binder. */
    private UploadService.UploadController createService(Intent start) {
        service = Robolectric.buildService(UploadService.class, start).create();
        IBinder binder = service.get().onBind(start);
        shadowOf(screens.app).setComponentNameAndServiceForBindService(
                new ComponentName(screens.app, UploadService.class), binder);
        return (UploadService.UploadController) binder;
    }

    /** The states of the user's queue, sorted (the store lists them by state). */
    private List<Integer> states(UploadService.UploadController queue) {
        List<Integer> states = new ArrayList<>();
        for (UploadFileInfo info : queue.getUploadList(screens.userId)) states.add(info.getState());
        return states;
    }

    private int pending(UploadService.UploadController queue) {
        int n = 0;
        for (UploadFileInfo info : queue.getUploadList(screens.userId)) if (info.getState() <= 1) n++;
        return n;
    }

    private static int positionOf(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (name.equals(((UploadFileInfo) rows.getAdapter().getItem(i)).getName())) return i;
        }
        throw new AssertionError(name + " not in the queue");
    }

    /** A PDF with the given number of page objects (what the server counts). */
    static byte[] pdf(int pages) {
        StringBuilder b = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Pages /Count " + pages + " >> endobj\n");
        for (int i = 0; i < pages; i++) b.append(i + 2).append(" 0 obj << /Type /Page /Parent 1 0 R >> endobj\n");
        return b.append("%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
