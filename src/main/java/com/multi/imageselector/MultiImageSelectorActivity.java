/*
 * Lets the user pick up to MAX_COUNT JPEG or PNG gallery images, or take a photo, and returns
 * their absolute file paths to the caller. onCreate wires the grid, folder popup and buttons, then
 * loadImages queries MediaStore on a worker thread and hands the image and folder lists to the UI
 * thread, where showImages fills the grid for the chosen folder. resultList is the one selection
 * state shared by grid taps, the commit button and the camera result, and finishWithResult hands
 * it back. The camera file's path is kept in saved state so the result can still find it after the
 * activity is recreated.
 */
package com.multi.imageselector;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.multi.imageselector.adapter.FolderAdapter;
import com.multi.imageselector.adapter.ImageGridAdapter;
import com.multi.imageselector.model.Folder;
import com.multi.imageselector.model.Image;
import com.multi.imageselector.util.ImageFileCreator;
import com.pridarix.R;

import app.notify.CrashLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks up to MAX_COUNT images from the device's gallery, by folder, or takes one with the camera.
 * The chosen paths go back to the caller as a String ArrayList under "select_result".
 */
public class MultiImageSelectorActivity extends Activity {

    public static final String EXTRA_RESULT = "select_result";

    /**
     * Caps resultList in selectImage and openCamera and appears in the commit label, as in 3/9.
     */
    private static final int MAX_COUNT = 9;
    /**
     * Lets onActivityResult tell the camera's result apart.
     */
    private static final int REQUEST_CAMERA = 100;
    /**
     * Passed to FileProvider.getUriForFile on API 24 and up; it has to match a provider authority
     * declared in the manifest.
     */
    private static final String FILE_PROVIDER = "com.pridarix.huixiang.fileprovider";

    /**
     * Absolute paths without duplicates, since selectImage removes a path already present instead
     * of adding it again.
     */
    private final ArrayList<String> resultList = new ArrayList<>();
    /**
     * Replaced as a whole on the UI thread each time loadImages finishes.
     */
    private final List<Image> allImages = new ArrayList<>();
    private final List<Folder> folders = new ArrayList<>();

    private ImageGridAdapter imageAdapter;
    private FolderAdapter folderAdapter;
    private ListPopupWindow folderPopup;
    private Button commitButton;
    private TextView categoryView;
    /**
     * Set just before the camera starts, saved across recreation, and cleared when no photo comes
     * back.
     */
    private File cameraFile;

    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, MultiImageSelectorActivity.class), requestCode);
    }

    /**
     * The result goes to the fragment's onActivityResult.
     */
    public static void startForResult(Activity activity, Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(activity, MultiImageSelectorActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_image_selector);
        // The camera app may run long enough for this activity to be destroyed, so the target file
        // is restored here.
        if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null) {
            cameraFile = new File(savedInstanceState.getString("camera_file"));
        }

        commitButton = (Button) findViewById(R.id.commit);
        categoryView = (TextView) findViewById(R.id.category_btn);
        GridView grid = (GridView) findViewById(R.id.grid);

        imageAdapter = new ImageGridAdapter(this, true);
        int space = getResources().getDimensionPixelSize(R.dimen.image_grid_space);
        // Three columns minus two gaps: a 1080 px screen with a 6 px space gives (1080 - 12) / 3 =
        // 356 px per tile.
        imageAdapter.setItemSize((getResources().getDisplayMetrics().widthPixels - 2 * space) / 3);
        grid.setAdapter(imageAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The camera tile is at position 0 only while the all-images entry is shown; any
                // other tap toggles an image.
                if (imageAdapter.isShowCamera() && position == 0) {
                    openCamera();
                } else {
                    selectImage(imageAdapter.getItem(position));
                }
            }
        });

        folderAdapter = new FolderAdapter(this);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back returns no data.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFolders();
            }
        });
        // Runs after the views and adapters exist, because the load's UI callback and the button
        // update both use them.
        updateCommitButton();
        loadImages();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString("camera_file", cameraFile.getAbsolutePath());
        }
    }

    /**
     * Reads the images off the UI thread, newest first, and groups them by their directory.
     */
    private void loadImages() {
        // The MediaStore query and file checks run off the UI thread; results are applied through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Image> images = new ArrayList<>();
                final List<Folder> found = new ArrayList<>();
                String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_ADDED};
                Cursor cursor = null;
                try {
                    // Only rows with a size above zero and a JPEG or PNG MIME type, newest first
                    // by DATE_ADDED.
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                            MediaStore.Images.Media.SIZE + ">0 AND (" + MediaStore.Images.Media.MIME_TYPE + "=? OR "
                                    + MediaStore.Images.Media.MIME_TYPE + "=?)",
                            new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_ADDED + " DESC");
                    while (cursor != null && cursor.moveToNext()) {
                        String path = cursor.getString(0);
                        // Rows without a path, or whose file no longer exists, are skipped.
                        if (path == null || !new File(path).exists()) {
                            continue;
                        }
                        Image image = new Image(path, cursor.getString(1), cursor.getLong(2));
                        images.add(image);
                        File dir = new File(path).getParentFile();
                        if (dir == null) {
                            continue;
                        }
                        // A probe with only the path set is looked up with indexOf, which goes
                        // through Folder.equals. A new folder takes the current image as its
                        // cover, and since rows come newest first, that is its newest image.
                        Folder folder = new Folder();
                        folder.path = dir.getAbsolutePath();
                        int index = found.indexOf(folder);
                        if (index < 0) {
                            folder.name = dir.getName();
                            folder.cover = image;
                            folder.images = new ArrayList<>();
                            found.add(folder);
                        } else {
                            folder = found.get(index);
                        }
                        folder.images.add(image);
                    }
                } catch (Exception e) {
                    // Any error is logged, and the images gathered before it are still shown.
                    CrashLogger.logException(e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Results that arrive after the activity began finishing are dropped.
                        if (isFinishing()) {
                            return;
                        }
                        allImages.clear();
                        allImages.addAll(images);
                        folders.clear();
                        folders.addAll(found);
                        folderAdapter.setFolders(new ArrayList<>(folders));
                        // Reapplies the folder that was selected, so a reload keeps the user's
                        // view.
                        showImages(folderAdapter.getSelectedPosition());
                    }
                });
            }
        }).start();
    }

    /**
     * Position 0 of the folder list is all images, with the camera tile; others are one folder.
     */
    private void showImages(int folderPosition) {
        Folder folder = folderAdapter.getItem(folderPosition);
        // A null folder from the adapter stands for the all-images entry; only that view gets the
        // camera tile.
        imageAdapter.setShowCamera(folder == null);
        imageAdapter.setImages(new ArrayList<>(folder == null ? allImages : folder.images));
        // Marks the paths already chosen, so switching folders keeps the selection visible.
        imageAdapter.selectImages(resultList);
        categoryView.setText(folder == null ? "所有图片" : folder.name);
    }

    private void showFolders() {
        // Built once on first use, then reused.
        if (folderPopup == null) {
            folderPopup = new ListPopupWindow(this);
            folderPopup.setAdapter(folderAdapter);
            folderPopup.setAnchorView(findViewById(R.id.footer));
            folderPopup.setModal(true);
            // 5/8 of the screen height: 1920 px gives a 1200 px popup.
            folderPopup.setHeight(getResources().getDisplayMetrics().heightPixels * 5 / 8);
            folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    folderAdapter.setSelectedPosition(position);
                    showImages(position);
                    folderPopup.dismiss();
                }
            });
        }
        // The category button toggles the popup.
        if (folderPopup.isShowing()) {
            folderPopup.dismiss();
        } else {
            folderPopup.show();
        }
    }

    private void selectImage(Image image) {
        if (image == null) {
            return;
        }
        // A selected path is removed. A new one is added only below the limit; at the limit a
        // toast is shown and nothing changes.
        if (resultList.contains(image.path)) {
            resultList.remove(image.path);
        } else if (resultList.size() >= MAX_COUNT) {
            Toast.makeText(this, "最多只能选择" + MAX_COUNT + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            resultList.add(image.path);
        }
        // The adapter is toggled only after resultList changed, keeping the two in step.
        imageAdapter.toggleSelection(image);
        updateCommitButton();
    }

    private void updateCommitButton() {
        commitButton.setEnabled(!resultList.isEmpty());
        // Disabled with a plain label when nothing is chosen; otherwise the label shows count and
        // limit.
        commitButton.setText(resultList.isEmpty() ? "完成" : "完成(" + resultList.size() + "/" + MAX_COUNT + ")");
    }

    private void finishWithResult() {
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, resultList);
        setResult(RESULT_OK, data);
        finish();
    }

    private void openCamera() {
        // A taken photo is added to resultList, so the limit is checked before the camera opens.
        if (resultList.size() >= MAX_COUNT) {
            Toast.makeText(this, "最多只能选择" + MAX_COUNT + "张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without an app that handles ACTION_IMAGE_CAPTURE, a toast is shown instead.
        if (intent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
            return;
        }
        cameraFile = ImageFileCreator.createImageFile(this);
        Uri uri = Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(this, FILE_PROVIDER, cameraFile)
                : Uri.fromFile(cameraFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write the photo into that URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * A photo just taken is returned at once, together with what was already selected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, and camera results when no target file is known.
        if (requestCode != REQUEST_CAMERA || cameraFile == null) {
            return;
        }
        if (resultCode == RESULT_OK && cameraFile.exists()) {
            // Asks the media scanner to index the new photo so it appears in the gallery.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(cameraFile)));
            // openCamera's limit check keeps the list at MAX_COUNT or fewer after this add.
            resultList.add(cameraFile.getAbsolutePath());
            finishWithResult();
        } else {
            // A cancelled or failed capture leaves an unused file, which is removed.
            cameraFile.delete();
            cameraFile = null;
        }
    }
}
