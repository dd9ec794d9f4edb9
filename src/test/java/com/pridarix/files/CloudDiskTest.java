package com.pridarix.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.multi.imageselector.MultiImageSelectorActivity;
import com.obvora.model.sharing.NetworkFileInfo;
import com.pridarix.R;
import com.pridarix.service.UploadService;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.UploadFileQueueActivity;
import com.pridarix.ui.YunNetdiskActivity;
import com.pridarix.ui.conference.room.DocumentPreviewActivity;
import com.pridarix.ui.conference.room.PicturePreviewActivity;

import app.logging.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.DocumentsApi;
import stubserver.ServerTestRunner;

/**
 * Job 1: the cloud disk (YunNetdiskActivity), opened from the "me" tab: lists the user's documents and
 * images with their conversion state (polled while converting), previews one, uploads from the album,
 * deletes, cancels a conversion; and its multi-select mode, which returns the chosen files.
 */
@RunWith(ServerTestRunner.class)
public class CloudDiskTest {
    private final FileScreens screens = new FileScreens();
    private ServiceController<UploadService> service;

    @Before
    public void setUp() {
        screens.disk.setConversionStep(0);   // conversions move on when the test says so
        screens.login();
    }

    @After
    public void tearDown() {
        screens.closeAll();
        if (service != null) service.destroy();
    }

    @Test
    public void listsPollsConversionPreviewsAndUploadsFromAlbum() throws Exception {
        DocumentsApi.Document pdf = screens.upload(screens.localFile("report.pdf", UploadQueueTest.pdf(2)));
        YunNetdiskActivity disk = openFromMeTab();
        ListView list = disk.findViewById(R.id.lv_files);
        screens.waitFor("the list", () -> list.getAdapter().getCount() == 1);
        assertEquals("report.pdf", rowText(list, 0, R.id.selectable_file_name_view));
        assertEquals("等候转换", rowText(list, 0, R.id.selectable_file_size_view));

        // while the file converts the list is fetched again every 3 s
        screens.disk.advance(pdf.docId);
        poll();
        assertEquals("正在转换", rowText(list, 0, R.id.selectable_file_size_view));
        screens.disk.advance(pdf.docId);
        screens.disk.advance(pdf.docId);
        assertEquals(DocumentsApi.STATE_DONE, pdf.state);
        poll();
        assertEquals(FileUtils.formatFileSize(pdf.size()), rowText(list, 0, R.id.selectable_file_size_view));

        // a tap previews the document (DocumentPreviewActivity shows its pages by its id)
        screens.clickItem(list, 0);
        Intent preview = screens.nextStarted(DocumentPreviewActivity.class);
        assertEquals(pdf.docId, preview.getStringExtra("com.pridarix.ui.conference.room.DocumentPreviewActivity.EXTRA_DOC_ID"));
        assertEquals("report.pdf", preview.getStringExtra("com.pridarix.ui.conference.room.DocumentPreviewActivity.EXTRA_FILE_NAME"));

        // upload from the album: the picked photo is queued for the user and goes up re-encoded
        File photo = screens.localFile("DCIM/photo.png", png(40, 30));
        screens.click(disk.findViewById(R.id.tv_upload_action));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        PhotoAlbum.photos = new String[]{photo.getPath()};
        Robolectric.setupContentProvider(PhotoAlbum.class, "media");
        Intent pick = screens.nextStarted(MultiImageSelectorActivity.class);
        MultiImageSelectorActivity selector = screens.start(MultiImageSelectorActivity.class, pick);
        GridView grid = selector.findViewById(R.id.grid);
        screens.waitFor("the album", () -> grid.getAdapter().getCount() == 2);   // the camera tile and the photo
        Button commit = selector.findViewById(R.id.commit);
        assertFalse(commit.isEnabled());   // nothing picked: nothing to return
        screens.clickItem(grid, 1);
        assertEquals("完成(1/9)", FileScreens.text(commit));
        screens.click(commit);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        shadowOf(disk).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        Intent upload = screens.nextStartedService(UploadService.class);
        assertEquals(screens.userId, upload.getStringExtra("EXTRA_UPLOADER"));
        service = Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        screens.waitFor("the photo on the server", () -> screens.disk.documentsOf(screens.userId).size() == 2);
        DocumentsApi.Document image = screens.disk.documentsOf(screens.userId).get(0);
        assertEquals("photo.png", image.name);
        assertEquals(DocumentsApi.STATE_DONE, image.state);   // an image is ready once it is up
        assertEquals(Arrays.asList(40, 30), Arrays.asList(image.width, image.height));

        // the upload queue opens under the same user key; back from it, the list shows the photo,
        // which opens in the picture viewer
        screens.click(disk.findViewById(R.id.tv_upload_queue));
        assertEquals(screens.userId, screens.nextStarted(UploadFileQueueActivity.class).getStringExtra("KEY_UPLOADRE"));
        screens.returnTo(disk);
        screens.waitFor("both files listed", () -> list.getAdapter().getCount() == 2);
        screens.clickItem(list, 0);
        Intent pictures = screens.nextStarted(PicturePreviewActivity.class);
        assertNotNull(pictures.getExtras().get("com.pridarix.ui.conference.room.ConfRoomAttachmentPreviewActivity.EXTRA_URLS"));
    }

    @Test
    public void deletesCancelsAConversionAndReportsARefusedDelete() throws Exception {
        DocumentsApi.Document done = screens.uploadConverted(screens.localFile("done.txt", "ok".getBytes(StandardCharsets.UTF_8)));
        DocumentsApi.Document converting = screens.upload(screens.localFile("slow.pdf", UploadQueueTest.pdf(5)));
        screens.disk.advance(converting.docId);
        DocumentsApi.Document waiting = screens.upload(screens.localFile("late.txt", "late".getBytes(StandardCharsets.UTF_8)));
        YunNetdiskActivity disk = openFromMeTab();
        ListView list = disk.findViewById(R.id.lv_files);
        screens.waitFor("the list", () -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("late.txt", "slow.pdf", "done.txt"), names(list));

        // a file that went on converting after the list was read: the server refuses the delete
        screens.disk.advance(waiting.docId);
        assertEquals(Arrays.asList("删除"), menuFor(list, 0));
        chooseInMenu(0);
        screens.waitFor("the refusal", () -> ("操作失败:文件正在转换，请先取消转换").equals(screens.toast()));
        assertNotNull(screens.disk.document(waiting.docId));

        // cancelling a conversion removes the file
        assertEquals(Arrays.asList("取消转换"), menuFor(list, 1));
        chooseInMenu(0);
        screens.waitFor("the file gone", () -> screens.disk.document(converting.docId) == null);
        // A reload asked for while the 3-second poll is in flight is dropped; the next poll shows it.
        screens.waitFor("the list without it", () -> listWithout(list, "slow.pdf"));

        // deleting a converted file
        int row = names(list).indexOf("done.txt");
        assertEquals(Arrays.asList("删除"), menuFor(list, row));
        chooseInMenu(0);
        screens.waitFor("the file gone", () -> screens.disk.document(done.docId) == null);
        screens.waitFor("the list without it", () -> listWithout(list, "done.txt"));
    }

    /** Whether the list no longer shows the file; the clock runs on meanwhile, as it does on a phone. */
    private boolean listWithout(ListView list, String name) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return !names(list).contains(name);
    }

    /** Multi-select mode (the conference screens pick documents with it): only ready, new files count. */
    @Test
    public void multiSelectReturnsTheChosenFiles() throws Exception {
        DocumentsApi.Document added = screens.uploadConverted(screens.localFile("added.txt", "a".getBytes(StandardCharsets.UTF_8)));
        DocumentsApi.Document ready = screens.uploadConverted(screens.localFile("ready.txt", "r".getBytes(StandardCharsets.UTF_8)));
        screens.upload(screens.localFile("busy.txt", "b".getBytes(StandardCharsets.UTF_8)));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        YunNetdiskActivity.startMultiSelect(host, new String[]{added.docId}, true, 7);
        YunNetdiskActivity disk = screens.follow(YunNetdiskActivity.class);
        ListView list = disk.findViewById(R.id.lv_files);
        screens.waitFor("the list", () -> list.getAdapter().getCount() == 3);
        Button done = disk.findViewById(R.id.bt_select_done);
        assertFalse(done.isEnabled());   // nothing chosen: nothing can be returned

        screens.clickItem(list, names(list).indexOf("busy.txt"));   // still converting
        screens.clickItem(list, names(list).indexOf("added.txt"));  // already in the conference
        assertFalse(done.isEnabled());
        screens.clickItem(list, names(list).indexOf("ready.txt"));
        assertTrue(done.isEnabled());
        assertEquals("完成(1)", FileScreens.text(done));

        screens.click(done);
        assertEquals(Activity.RESULT_OK, shadowOf(disk).getResultCode());
        @SuppressWarnings("unchecked")
        List<NetworkFileInfo> chosen = (List<NetworkFileInfo>) shadowOf(disk).getResultIntent()
                .getSerializableExtra(YunNetdiskActivity.EXTRA_RESULT_VALUES);
        assertEquals(1, chosen.size());
        assertEquals(ready.docId, chosen.get(0).getDocId());
        assertTrue(disk.isFinishing());
    }

    /** A page opened from the list fills the screen, as the pages opened from a conference's disk do. */
    @Test
    public void aPreviewFromTheListFillsTheScreen() throws Exception {
        screens.uploadConverted(screens.localFile("plan.pdf", UploadQueueTest.pdf(3)));
        YunNetdiskActivity disk = openFromMeTab();
        ListView list = disk.findViewById(R.id.lv_files);
        screens.waitFor("the list", () -> list.getAdapter().getCount() == 1);
        screens.clickItem(list, 0);
        DocumentPreviewActivity preview = screens.start(DocumentPreviewActivity.class, screens.nextStarted(DocumentPreviewActivity.class));
        ViewPager pager = preview.findViewById(R.id.doc_preview_pager);
        screens.waitFor("the first page", () -> pager.getChildCount() > 0);
        View page = pager.getChildAt(0).findViewById(R.id.photo_view);
        int window = preview.getWindow().getDecorView().getHeight();
        assertTrue(page.getHeight() + " of " + window, page.getHeight() > window / 2);
    }

    /** Logged in, the main screen's "me" tab opens the cloud disk. */
    private YunNetdiskActivity openFromMeTab() {
        MainTabActivity main = screens.start(MainTabActivity.class, new Intent(screens.app, MainTabActivity.class));
        screens.click(main.findViewById(R.id.tab_third));
        screens.click(main.findViewById(R.id.wrapper_yunpan));
        return screens.follow(YunNetdiskActivity.class);
    }

    /** Lets the list's 3 s poll run and its reply arrive. */
    private void poll() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            screens.idle();
        }
    }

    private String rowText(ListView list, int position, int id) {
        return FileScreens.text(screens.row(list, position).findViewById(id));
    }

    private List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((NetworkFileInfo) list.getAdapter().getItem(i)).getName());
        return names;
    }

    /** Long-presses a row and returns the items of the menu it shows. */
    private List<String> menuFor(ListView list, int position) {
        ShadowDialog.reset();
        screens.longClickItem(list, position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no menu", dialog);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
        }
        return items;
    }

    private void chooseInMenu(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) dialog).getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        screens.idle();
        assertNull(dialog.isShowing() ? "menu still open" : null);
    }

    /** The device's media store as the image selector queries it: the photos of the album. */
    public static class PhotoAlbum extends ContentProvider {
        public static String[] photos = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String path : photos) cursor.addRow(new Object[]{path, new File(path).getName(), new File(path).lastModified() / 1000});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    public static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
