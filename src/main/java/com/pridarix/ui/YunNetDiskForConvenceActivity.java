/*
 * Lets the user pick network-disk documents and pictures for a meeting and returns the picks to
 * the caller as a JSON array. The NetworkFileCallback methods putFile, removeFile, containsFile
 * and isCached read and write the selectedFiles map, which is keyed by document id, and every
 * change refreshes the bottom done bar. The caller passes already-added ids through start, and the
 * done button packs the map into JSON, sets it as the result and finishes. The upload button
 * offers the camera, the gallery or local storage; camera and gallery results go to UploadService
 * and then open the upload queue screen.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter2.TabPagerAdapter;
import com.pridarix.callback.NetworkFileCallback;
import com.pridarix.model.TabItem;
import com.pridarix.service.UploadService;
import com.pridarix.fragment.FileSelectFragment;
import com.multi.imageselector.MultiImageSelectorActivity;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.sharing.NetworkFileInfo;
import com.obvora.model.sharing.SharingFile;

import app.logging.FileUtils;
import app.logging.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * 选择会议资料界面。其中的文件列表只需要显示图片以及文档
 */

public class YunNetDiskForConvenceActivity extends BaseActivity implements View.OnClickListener,
        NetworkFileCallback {

    /**
     * Selected files keyed by document id, with NetworkFileInfo values. putFile is the only method
     * that adds entries, so picking the same id twice replaces the entry and the count on the done
     * button does not grow.
     */
    private final HashMap<String,Object> selectedFiles = new HashMap<>();
    private View bottomBar;
    private Button doneButton;
    /**
     * Ids the caller has already added. onCreate swaps a missing extra for an empty array, so this
     * is never null afterwards and isCached can loop without a null check.
     */
    private String[] addedDocIds = new String[0];
    /**
     * Built when the activity object is constructed, one fragment per tab, and handed to the pager
     * adapter in onCreate; the array order is the on-screen tab order.
     */
    private TabItem tabItems[] = new TabItem[]{
            new TabItem("文档", FileSelectFragment.newInstance(257)),
            new TabItem("图片", FileSelectFragment.newInstance(513))
    };
    /**
     * Target of the pending camera shot. It is saved in onSaveInstanceState and restored in
     * onCreate, so the result for request 0x101 can still find the file if the activity was
     * recreated while the camera was open.
     */
    private File cameraFile = null;
    /**
     * 转换成为json字符串
     * @return json字符串
     */
    private String buildSelectedJson() {
        // Element order follows HashMap iteration, not the order in which files were picked. The
        // cast below holds because putFile stores only NetworkFileInfo, and an empty selection
        // yields "[]".
        Collection<Object> netdiskFiles = selectedFiles.values();
        JSONArray arrays = new JSONArray();
        String mtgId = SessionManager.getInstance().getUser().getUserId();
        String userId = SessionManager.getInstance().getUser().getUserId();
        for (Object object : netdiskFiles) {
            NetworkFileInfo file = (NetworkFileInfo) object;
            arrays.put(SharingFile.buildJson("", file, file.getDisplayUrl(),
                    mtgId, userId, "", null));
        }

        return arrays.toString();
    }

    /**
     * 选择文件
     */
    public static void start(Activity activity, String[] addedDocIds, int requestCode) {
        // The ids travel under KEY_ADDED_DOCIDS, and the caller receives the JSON under
        // KEY_RESULT_DATA in its own onActivityResult.
        Intent intent = new Intent(activity, YunNetDiskForConvenceActivity.class);
        intent.putExtra("KEY_ADDED_DOCIDS", addedDocIds);
        activity.startActivityForResult(intent, requestCode);
    }

    private void takePhoto() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        FileUtils.ensureDir(dir.toString());
        // exists() is checked again after ensureDir, so if the directory still cannot be found the
        // camera is not launched and a toast is shown instead.
        if (dir.exists()) {
            // The millisecond-resolution timestamp keeps two shots taken in quick succession from
            // getting the same name.
            String picName = "pic_hx_" + DateUtils.getCurrentTime("yyyyMMddHHmmssSSS") + ".png";
            File targetFile = new File(dir, picName);
            // Stored before the launch so the result handler can test whether the camera actually
            // wrote this file.
            cameraFile = targetFile;
            launchCamera(targetFile, 0x101);
        } else {
            showToastMessage("无法启动系统照相机");
        }
    }

    private void launchCamera(File targetFile, int requestCode) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no installed app handles ACTION_IMAGE_CAPTURE, and
        // that case ends in a toast.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            Uri uri;
            // From Android 7 on, a MediaStore row pointing at the target path supplies a content
            // URI for the camera app, instead of a file URI that the platform rejects for apps
            // targeting that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String fileName = targetFile.getAbsolutePath();
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, fileName);
                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else {
                uri = Uri.fromFile(targetFile);
            }
            // 将拍取的照片保存到指定URI
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, requestCode);
        } else {
            showToastMessage("系统没有拍照功能");
        }
    }


    /**
     * 是否已经添加过该文件
     * @param docId 文件id
     */
    @Override
    public boolean isCached(String docId) {
        // Linear scan over the caller's ids. TextUtils.equals compares by content and also counts
        // two nulls as equal.
        for (String cacheId: addedDocIds) {
            if (TextUtils.equals(docId, cacheId))
                return true;
        }
        return false;
    }

    /**
     * 更新底部显示的选择的文件总数
     */
    public void updateDoneButton() {
        int count = selectedFiles.size();
        // For example, three picks show the bar with the label 完成(3). At zero the bar is hidden
        // and the label keeps its last text.
        if (count > 0) {
            bottomBar.setVisibility(View.VISIBLE);
            doneButton.setText("完成(" + count + ")");
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * 移除指定文件
     * @param docId 文件id
     */
    @Override
    public void removeFile(String docId) {
        selectedFiles.remove(docId);
        updateDoneButton();
    }

    /**
     * 保存选择的图片或者文档
     * @param docId 文件id
     * @param info 图片或者文档
     */
    @Override
    public void putFile(String docId, NetworkFileInfo info) {
        selectedFiles.put(docId, info);
        updateDoneButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, so a cancelled camera shot leaves cameraFile set but
        // unused until the next shot overwrites it.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 0x100:
                ArrayList<String> mSelectPath = data.getStringArrayListExtra("select_result");
                // The gallery picker returns its paths under select_result, and an empty or
                // missing list is treated as a failure.
                if (mSelectPath != null && mSelectPath.size() > 0) {
                   String[] fileDescs = mSelectPath.toArray(new String[0]);
                    UploadService.startUpload(activity, fileDescs,
                            SessionManager.getInstance().getUser().getUserId());
                    UploadFileQueueActivity.start(activity, SessionManager.getInstance().getUser().getUserId());
                } else {
                    showToastMessage("获取照片失败");
                }
                break;
            case 0x101:
                // The result intent is not read here. Success is judged only by whether the target
                // file exists, which also works when cameraFile came back from the saved state.
                if (cameraFile == null || !cameraFile.exists()) {
                    showToastMessage("拍照不成功");
                } else {
                    UploadService.startUpload(activity, new String[] { cameraFile.toString() },
                            SessionManager.getInstance().getUser().getUserId());
                    UploadFileQueueActivity.start(activity, SessionManager.getInstance().getUser().getUserId());
                }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_upload_action:
                // Item ids 1 to 3 are the keys matched in the click listener below.
                PopupMenu menu = new PopupMenu(activity, v);
                menu.getMenu().add(Menu.NONE, 1, 0, "拍照");
                menu.getMenu().add(Menu.NONE, 2, 0, "手机相册");
                menu.getMenu().add(Menu.NONE, 3, 0, "本地SD存储卡");
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        int id = menuItem.getItemId();
                        switch (id) {
                            case 1:
                                takePhoto();
                                break;
                            case 2:
                                MultiImageSelectorActivity.startForResult(activity, 0x100);
                                break;
                            case 3:
                                LocalSDCardActivity.start(activity);
                        }
                        return false;
                    }
                });
                menu.show();
                break;
            case R.id.bt_right:
                Intent data = new Intent();
                // The JSON is built at the moment of the click, so it reflects the selection as it
                // stands when the activity finishes.
                data.putExtra("KEY_RESULT_DATA", buildSelectedJson());
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yun_netdisk_new);
        setTitle3(R.string.network_file_list);
        // Restores the pending camera target written by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.getString("camera_file") != null) {
            cameraFile = new File(savedInstanceState.getString("camera_file"));
        }

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabItems);
        ViewPager vp = (ViewPager) findViewById(R.id.vp_files);
        vp.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(vp);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        String[] docIds = getIntent().getStringArrayExtra("KEY_ADDED_DOCIDS");
        addedDocIds = docIds == null ? new String[0] : docIds;
        findViewById(R.id.tv_upload_action).setOnClickListener(this);
        bottomBar = findViewById(R.id.bottom_bar);
        doneButton = findViewById(R.id.bt_right);
        doneButton.setOnClickListener(this);
        // Runs only after bottomBar and doneButton are assigned, so the bar starts hidden while
        // nothing is selected.
        updateDoneButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            // Only an outstanding camera target is saved; the selection map is not written to the
            // bundle.
            outState.putString("camera_file", cameraFile.getAbsolutePath());
        }
    }

    /**
     * 是否已经被选中了
     * @param docId 文件id
     */
    @Override
    public boolean containsFile(String docId) {
        // Answers from the current selection, while isCached answers from the ids passed in by the
        // caller.
        return selectedFiles.containsKey(docId);
    }
}
