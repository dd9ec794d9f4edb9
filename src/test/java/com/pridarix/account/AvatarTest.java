/*
 * Tests the avatar job end to end through AccountScreens: each test logs a fresh account in, opens
 * the profile from the "me" tab and works its first list row, the avatar row. The shared upload
 * helper taps that row, answers the image selector with a result that holds the path of a
 * generated PNG, starts the crop screen that follows, saves it, passes the crop result back to the
 * profile and waits for the success toast. The tests then check the server's account record, the
 * session user, the served picture, the avatar viewer and the "me" tab. The last test checks that
 * an empty pick and a cancelled crop leave the avatar empty. Results are handed to the profile
 * with receiveResult, because each screen runs under its own controller.
 */
package com.pridarix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.ListView;

import com.multi.imageselector.MultiImageSelectorActivity;
import com.obvora.model.conference.SessionManager;
import com.pridarix.R;
import com.pridarix.ui.AvatarActivity;
import com.pridarix.ui.CropActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.PersonInfoActivity;

import app.config.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Account;
import stubserver.ServerTestRunner;

/** Job 2, from the launcher through the "me" tab and the profile: the avatar row picks an image, crops it and uploads it; the new avatar shows. */
@RunWith(ServerTestRunner.class)
public class AvatarTest {
    /**
     * JUnit makes a new instance for each test, so the list of started controllers is never shared
     * between tests.
     */
    private final AccountScreens screens = new AccountScreens();

    @After
    public void tearDown() {
        screens.closeAll();
    }

    @Test
    public void pickedImageIsCroppedAndUploaded() throws Exception {
        Account account = screens.newAccount("secret1");
        screens.openFromMe(screens.logIn(account, "secret1"), R.id.info_wrapper);
        PersonInfoActivity info = screens.follow(PersonInfoActivity.class);
        upload(info);

        // The account is the server's own record, so after the upload its avatar field holds the
        // stored URL; it is also the failure message, so a wrong value shows up in the report.
        assertTrue(account.avatar, account.avatar.startsWith(ServerConfig.baseUrl + "/avatars/"));
        // The session user must carry the same URL, which shows the app kept the server's reply.
        assertEquals(account.avatar, SessionManager.getInstance().getUser().getAvatar());
        // the server serves the uploaded picture back
        try (InputStream in = new URL(account.avatar).openStream()) {
            // Reading at least one byte proves the URL points at a stored file and not just a
            // well-formed path.
            assertTrue(in.readAllBytes().length > 0);
        }

        // the avatar in the row opens the picture
        ListView list = info.findViewById(R.id.list_view);
        // getView builds a fresh row outside the list; clicking its avatar view fires the row's
        // own listener, not the row click that starts a new pick.
        assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.iv_avatar).performClick());
        Intent show = screens.next(AvatarActivity.class);
        assertEquals(account.avatar, show.getStringExtra("extra_avatar_url"));
        screens.start(show);
    }

    @Test
    public void theMeTabShowsTheUploadedAvatar() throws Exception {
        Account account = screens.newAccount("secret1");
        MainTabActivity main = screens.logIn(account, "secret1");
        screens.openFromMe(main, R.id.info_wrapper);
        upload(screens.follow(PersonInfoActivity.class));

        // back on the me tab, the avatar loads in place of the placeholder
        screens.controller(main).pause().stop().restart().resume();
        ImageView avatar = main.findViewById(R.id.avatar_imageview);
        // Image loading is asynchronous, so the check polls until the drawable exists and is no
        // longer made from the default_avatar resource.
        screens.waitFor("the avatar", () -> avatar.getDrawable() != null
                && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.default_avatar);
    }

    @Test
    public void cancelledCropOrEmptyPickUploadsNothing() throws Exception {
        Account account = screens.newAccount("secret1");
        screens.openFromMe(screens.logIn(account, "secret1"), R.id.info_wrapper);
        PersonInfoActivity info = screens.follow(PersonInfoActivity.class);

        screens.clickRow(info, R.id.list_view, 0);
        Intent pick = screens.next(MultiImageSelectorActivity.class);
        // picked(null) sends an empty path list, so there is nothing to crop.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, picked(null));
        screens.idle();
        assertEquals("获取照片失败", screens.toast());
        // peek leaves the queue untouched; null means the failed pick started no crop screen.
        assertEquals(null, shadowOf(screens.app).peekNextStartedActivity());

        screens.clickRow(info, R.id.list_view, 0);
        pick = screens.next(MultiImageSelectorActivity.class);
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, picked(photo(screens.app)));
        screens.idle();
        Intent cropRequest = screens.next(CropActivity.class);
        CropActivity crop = (CropActivity) screens.start(cropRequest);
        // Back finishes the crop screen with RESULT_CANCELED, and the test passes that same cancel
        // on to the profile.
        crop.onBackPressed();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        shadowOf(info).receiveResult(cropRequest, Activity.RESULT_CANCELED, null);
        screens.idle();
        assertFalse("上传头像成功".equals(screens.toast()));
        // A new account starts with an empty avatar, so "" proves no upload reached the server.
        assertEquals("", account.avatar);
    }

    /** Picks a photo on the avatar row, crops it and waits for its upload. */
    private void upload(PersonInfoActivity info) throws Exception {
        screens.clickRow(info, R.id.list_view, 0);
        Intent pick = screens.next(MultiImageSelectorActivity.class);
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, picked(photo(screens.app)));
        screens.idle();

        Intent cropRequest = screens.next(CropActivity.class);
        CropActivity crop = (CropActivity) screens.start(cropRequest);
        // The save button must be enabled here, or the click below would not save.
        assertTrue(crop.findViewById(R.id.save_button).isEnabled());
        screens.click(crop, R.id.save_button);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // No data goes back with the result, so the profile does not take the cropped image from
        // the result intent.
        shadowOf(info).receiveResult(cropRequest, Activity.RESULT_OK, null);
        // The success toast is the only sign that the upload finished; waitFor keeps the looper
        // running meanwhile.
        screens.waitFor("the upload", () -> "上传头像成功".equals(screens.toast()));
    }

    /** A photo as the image selector returns it: a file path. */
    static File photo(Context context) throws Exception {
        // A 400 by 300 image in one colour is enough for the crop screen to work on.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        // The name is fixed, so each call overwrites the previous photo in the cache directory.
        File file = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Intent picked(File photo) {
        ArrayList<String> paths = new ArrayList<>();
        if (photo != null) paths.add(photo.getPath());
        // "select_result" is the string-list extra the profile reads; when photo is null the list
        // is sent empty, not left out.
        return new Intent().putStringArrayListExtra("select_result", paths);
    }
}
