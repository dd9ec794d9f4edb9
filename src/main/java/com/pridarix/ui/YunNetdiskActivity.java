/*
 * Shows the user's network-disk files from a server-backed cache, lets the user preview items,
 * delete them or cancel their conversion, and starts uploads from the gallery or local storage.
 * onCreate shows the cached list at once, and onResume fetches a fresh one through reloadFiles,
 * whose loading flag blocks overlapping fetches. While a loaded list reports writable files, a
 * delayed handler message reloads it every three seconds. A broadcast receiver registered in
 * onCreate and removed in onDestroy mirrors UploadService progress in a banner. When started
 * through startMultiSelect, taps toggle selections instead, and the done button returns the chosen
 * files to the caller.
 */
package com.pridarix.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.SelectableFileAdapter;
import com.pridarix.model.PictureEntity;
import com.pridarix.model.NetdiskFileCache;
import com.pridarix.model.LocalFileBrowser;
import com.pridarix.service.UploadService;
import com.pridarix.ui.conference.room.DocumentPreviewActivity;
import com.pridarix.ui.conference.room.PicturePreviewActivity;
import com.pridarix.ui.widget.EmptyIndicatorView;
import com.pridarix.util.UriPathResolver;
import com.multi.imageselector.MultiImageSelectorActivity;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.sharing.NetworkFileInfo;

import app.net.callback.SessionEndCallback;
import app.notify.CrashLogger;

import java.util.ArrayList;

/**
 * 云盘的图片以及文档列表。从服务器端获取。
 * 支持上传图片以及文档。
 */

public class YunNetdiskActivity extends BaseActivity implements View.OnClickListener {

    private View uploadProgressView;
    private TextView uploadFileNameText;
    private TextView uploadPercentText;
    private Button selectDoneButton;
    private SwipeRefreshLayout refreshLayout;
    private SelectableFileAdapter adapter;
    /**
     * Ids passed by the caller in multi-select mode and handed to the adapter; null when the extra
     * is absent.
     */
    private String[] existingFiles;
    private EmptyIndicatorView emptyIndicator;
    private NetdiskFileCache fileListLoader;
    /**
     * Drives the status polling. Each UPDATE_FILE_STATE message first removes any other pending
     * copies, so at most one delayed reload is queued when it fires.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (UPDATE_FILE_STATE == msg.what) {
                handler.removeMessages(UPDATE_FILE_STATE);
                reloadFiles();
            } else {
                super.handleMessage(msg);
            }
        }
    };

    /**
     * True when only documents should be listed. It hides the album upload option and picks the
     * loader argument in onCreate.
     */
    private boolean filterDocuments;
    private boolean multiSelectMode = false;
    /**
     * Set when a fetch starts and cleared by stopRefreshing in both fetch callbacks, so
     * reloadFiles runs at most one fetch at a time.
     */
    private boolean loading = false;

    /**
     * 取消转换，成功后删除文件
     * @param fileInfo 文件
     */
    private void cancelConversion(final NetworkFileInfo fileInfo) {
        // Calls the session manager with the document id. Only after onComplete is the file
        // removed through deleteFile, so a failed call leaves it in place and shows the error.
        SessionManager.getInstance().getConverting(fileInfo.getDocId(), new SessionEndCallback() {
            @Override
            public void onApiError(int code, int id, String errMsg) {
                showToastMessage("操作失败:" + errMsg);
            }

            @Override
            public void onSessionExpired(int code, int id, String errMsg) {
                showToastMessage(errMsg);
            }

            @Override
            public void onComplete() {
                deleteFile(fileInfo);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 删除文件(图片或者文档)
     * @param fileInfo 要删除的文件
     */
    private void deleteFile(final NetworkFileInfo fileInfo) {
        // On success the item is dropped from the adapter at once, and the list is then fetched
        // again to match the server. Errors only show a toast and leave the list as it was.
        SessionManager.getInstance().getDocument(fileInfo.getDocId(), new SessionEndCallback() {
            @Override
            public void onApiError(int code, int id, String errMsg) {
                showToastMessage("操作失败:" + errMsg);
            }

            @Override
            public void onSessionExpired(int code, int id, String errMsg) {
                showToastMessage(errMsg);
            }

            @Override
            public void onComplete() {
                adapter.removeItem(fileInfo);
                adapter.notifyDataSetChanged();
                reloadFiles();
            }
        });
    }

    /**
     * 选择菜单
     * @param index 索引
     */
    private void showFileMenu(int index) {
        final NetworkFileInfo fileInfo = adapter.getItem(index);
        int state = fileInfo.getState();

        // State values 0, 1, 3 and 4 offer deletion, and 2 and 5 offer cancelling the conversion.
        // Any other value falls through every branch below and shows a dialog with only the title.
        boolean enableDeleteAction = state == 0
                || state == 1
                || state == 3
                || state == 4;
        boolean enableCancelConversionAction = state == 2
                || state == 5;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(fileInfo.getName());
        if (enableDeleteAction && enableCancelConversionAction) {
            builder.setItems(new String[] {"取消转换", "删除"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        cancelConversion(fileInfo);
                    } else {
                        deleteFile(fileInfo);
                    }
                }
            });
        } else if (enableDeleteAction && !enableCancelConversionAction) {
            builder.setItems(new String[] { "删除" }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deleteFile(fileInfo);
                }
            });
        } else if (!enableDeleteAction && enableCancelConversionAction) {
            builder.setItems(new String[] { "取消转换" }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    cancelConversion(fileInfo);
                }
            });
        }
        builder.show();
    }

    /**
     * Opens the plain browsing mode, in which taps preview files and long presses open the file
     * menu.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, YunNetdiskActivity.class);
        intent.putExtra(EXTRA_MUTLI_SELECTED_MODE, false);
        context.startActivity(intent);
    }

    /**
     * Opens the picker mode for a result. existsFiles goes to the adapter, and isDocument limits
     * the list and the upload menu to documents.
     */
    public static void startMultiSelect(Activity context, String[] existsFiles, boolean isDocument, int requestCode) {
        Intent intent = new Intent(context, YunNetdiskActivity.class);
        intent.putExtra(EXTRA_MUTLI_SELECTED_MODE, true);
        intent.putExtra(EXTRA_EXIST_FILE, existsFiles);
        intent.putExtra(EXTRA_FILTER_DOCUMENT, isDocument);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * 从服务器端重新加载文件列表数据
     */
    private void reloadFiles() {
        // Without a network the pull-to-refresh spinner is stopped, the loading flag is cleared
        // and nothing is fetched.
        if (!checkNetwork()) {
            stopRefreshing();
            return;
        }
        // If a fetch is already running, the call returns at once, so swipe, retry, resume and
        // timer reloads do not stack up.
        if (loading)
            return;

        loading = true;
        emptyIndicator.showLoading();
        fileListLoader.fetchFiles(new NetdiskFileCache.LoadCallback() {
            @Override
            public void onSuccess() {
                stopRefreshing();
                adapter.replaceItems(fileListLoader.getFiles());
                // Schedules the next poll three seconds later only while the loader reports
                // writable files, so polling ends by itself once it reports none.
                if (fileListLoader.hasWritableFile())
                    handler.sendEmptyMessageDelayed(UPDATE_FILE_STATE, 3000);
                emptyIndicator.showBlank();
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                stopRefreshing();
                // With items already shown, whether cached or loaded earlier, a failure keeps them
                // on screen. The tappable retry message appears only when the list is empty.
                if (fileListLoader.getFiles().size() == 0) {
                    emptyIndicator.showMessage("加载失败，点击重试", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            reloadFiles();
                        }
                    });
                }
            }
        });
    }

    /**
     * Both fetch callbacks must call this; if loading stayed true, every later reloadFiles call
     * would be ignored.
     */
    private void stopRefreshing() {
        loading = false;
        refreshLayout.setRefreshing(false);
    }

    /**
     * 上传选中的图片或文件
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            // Paths from the gallery picker are queued for upload under the current user's id.
            // Unlike the meeting picker, this screen does not open the queue screen afterwards.
            case 0x100:
                ArrayList<String> mSelectPath = data.getStringArrayListExtra("select_result");
                if (mSelectPath != null && mSelectPath.size() > 0) {
                    String[] fileDescs = mSelectPath.toArray(new String[0]);
                    UploadService.startUpload(activity, fileDescs,
                            SessionManager.getInstance().getUser().getUserId());
                } else {
                    showToastMessage("获取照片失败");
                }
                break;
            case 0x101:
                // Request 0x101 expects a content URI in the result, which UriPathResolver turns
                // into a file path before the upload.
                Uri dataUri = data.getData();
                if (dataUri == null) {
                    showToastMessage("未选择文件");
                    return;
                }
                String path = UriPathResolver.getInstance(activity).getPath(dataUri);
                if (path == null) {
                    showToastMessage("无法打开文件");
                } else {
                    showToastMessage(path);
                    UploadService.startUpload(activity, new String[] {path},
                            SessionManager.getInstance().getUser().getUserId());
                }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_upload_action:
                PopupMenu menu = new PopupMenu(activity, v);
                // In document-only mode the album entry is left out, so only item id 2 can be
                // chosen.
                if (!filterDocuments) {
                    menu.getMenu().add(Menu.NONE, 1, 0, "本地相册");
                }
                menu.getMenu().add(Menu.NONE, 2, 0, "本地文件");
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == 1) {
                            MultiImageSelectorActivity.startForResult(activity,0x100);
                        } else if (menuItem.getItemId() == 2) {
                            LocalSDCardActivity.start(activity);
                        }
                        return false;
                    }
                });
                menu.show();
                break;
            case R.id.tv_upload_queue:
            case R.id.upload_progress_container:
                // The text link and the progress banner both open the same upload queue screen.
                UploadFileQueueActivity.start(activity, SessionManager.getInstance().getUser().getUserId());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yundisk);
        setTitle2("资料库");

        Intent intent = getIntent();
        if (intent != null) {
            // When the activity is opened through start, the defaults give browsing mode with no
            // filter and a null existingFiles.
            multiSelectMode = intent.getBooleanExtra(EXTRA_MUTLI_SELECTED_MODE, false);
            existingFiles = intent.getStringArrayExtra(EXTRA_EXIST_FILE);
            filterDocuments = intent.getBooleanExtra(EXTRA_FILTER_DOCUMENT, false);
        }
        uploadProgressView = findViewById(R.id.upload_progress_container);
        uploadProgressView.setOnClickListener(this);
        uploadFileNameText = (TextView)findViewById(R.id.tv_upload_file_name);
        uploadPercentText = (TextView)findViewById(R.id.tv_upload_percent);

        findViewById(R.id.tv_upload_queue).setOnClickListener(this);
        findViewById(R.id.tv_upload_action).setOnClickListener(this);

        // 注册上传文件监听器。利用广播，定位上传文件的状态
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pridarix.service.UploadService.ACTION_COMPLETE_UPLOAD");
        filter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_UPLOADING");
        filter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_COMPLETE");
        filter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_FAILURE");
        filter.addAction("com.pridarix.service.UploadService.ACTION_ONE_FILE_CANCEL");
        // The receiver is registered before the list is built and stays registered until
        // onDestroy, so upload progress updates the banner even while this screen is in the
        // background.
        registerReceiver(uploadReceiver, filter);

        ListView fileListView = (ListView)findViewById(R.id.lv_files);
        emptyIndicator = (EmptyIndicatorView) findViewById(R.id.empty_indicator);
        fileListView.setEmptyView(emptyIndicator);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Each tap flips one item. The done button shows the count and is enabled only
                // while at least one item is selected; for example, two picks read 完成(2).
                if (multiSelectMode) {
                    adapter.toggleSelection(i);
                    if (adapter.getSelectedCount() > 0) {
                        selectDoneButton.setText(String.format("完成(%s)", adapter.getSelectedCount()));
                        selectDoneButton.setEnabled(true);
                    } else {
                        selectDoneButton.setText("完成");
                        selectDoneButton.setEnabled(false);
                    }
                } else {
                    int count = adapter.getCount();
                    NetworkFileInfo item = adapter.getItem(i);

                    // Builds a gallery of every image in list order and opens it at the tapped
                    // one. For example, with a document, image A, a document and image B, tapping
                    // B gives the list [A, B] and the position 1.
                    if (LocalFileBrowser.isImageExtension(item.getExtension())) {
                        ArrayList<PictureEntity> pictures = new ArrayList<>();
                        int pos = -1;
                        for (int idx = 0; idx < count; ++idx) {
                            NetworkFileInfo fileInfo = adapter.getItem(idx);
                            if (LocalFileBrowser.isImageExtension(fileInfo.getExtension())) {
                                pictures.add(new PictureEntity(fileInfo.getName(), fileInfo.getDisplayUrl(), fileInfo.getDocId()));
                                if (fileInfo.equals(item))
                                    pos = pictures.size() - 1;
                            }
                        }
                        PicturePreviewActivity.start(activity, pictures.toArray(new PictureEntity[pictures.size()]), pos);
                    } else {
                        DocumentPreviewActivity.start(activity, item.getDocId(), "", item.getName());
                    }
                }
            }
        });
        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Returning true consumes the long press, so no item click follows. The file menu
                // appears only in browsing mode.
                if (!multiSelectMode) {
                    showFileMenu(i);
                }
                return true;
            }
        });
        // The adapter must exist before the refresh listener and the cache load below use it.
        adapter = new SelectableFileAdapter(activity, multiSelectMode, existingFiles);
        fileListView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.content_view);
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_red_light,
                android.R.color.holo_red_light, android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFiles();
            }
        });

        View selectBar = findViewById(R.id.select_bar);
        if (multiSelectMode) {
            // selectDoneButton is assigned only in this branch; the item click handler touches it
            // only when multiSelectMode is true.
            selectDoneButton = (Button)findViewById(R.id.bt_select_done);
            selectDoneButton.setEnabled(false);
            selectDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_RESULT_VALUES, adapter.getSelectedFiles());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        } else {
            selectBar.setVisibility(View.GONE);
        }

        if (filterDocuments) {
            // The loader argument follows filterDocuments: 257 for documents only, 256 otherwise.
            fileListLoader = new NetdiskFileCache(257);
        } else {
            fileListLoader = new NetdiskFileCache(256);
        }
        // The cached list is shown immediately, and the server fetch in onResume then replaces it.
        fileListLoader.loadCache();
        adapter.replaceItems(fileListLoader.getFiles());
    }

    @Override
    public void onDestroy() {
        // Drops any pending poll first, so no reload runs against a destroyed activity.
        handler.removeMessages(UPDATE_FILE_STATE);
        super.onDestroy();
        // Any exception from unregistering is logged instead of being thrown during teardown.
        try {
            unregisterReceiver(uploadReceiver);
        } catch (Exception ex) {
            CrashLogger.logException(ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches on every return to the screen, which also picks up uploads that finished while
        // another screen was in front.
        reloadFiles();
    }

    private final static String EXTRA_MUTLI_SELECTED_MODE = "com.pridarix.ui.YunNetdiskActivity.EXTRA_MUTLI_SELECTED_MODE";
    public final static String EXTRA_EXIST_FILE = "com.pridarix.ui.YunNetdiskActivity.EXTRA_EXIST_FILE";
    public final static String EXTRA_FILTER_DOCUMENT = "com.pridarix.ui.YunNetdiskActivity.EXTRA_FILTER_DOCUMENT";
    public final static String EXTRA_RESULT_VALUES = "com.pridarix.ui.YunNetdiskActivity.EXTRA_RESULT_VALUES";

    /**
     * The message code shared by handleMessage, the success callback and onDestroy.
     */
    private final static int UPDATE_FILE_STATE = 256;

    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridarix.service.UploadService.ACTION_COMPLETE_UPLOAD".equals(action)) {
                uploadProgressView.setVisibility(View.GONE);
            } else if ("com.pridarix.service.UploadService.ACTION_ONE_FILE_UPLOADING".equals(action)) {
                long transfer = intent.getLongExtra("EXTRA_TRANSFER", 0);
                // A missing total defaults to 1 to avoid dividing by zero. For example, 512 of
                // 2048 bytes gives 0.25 × 100, shown as 25%.
                long total = intent.getLongExtra("EXTRA_TOTAL", 1);
                String fileName = intent.getStringExtra("EXTRA_FILE_NAME");
                uploadProgressView.setVisibility(View.VISIBLE);
                uploadFileNameText.setText(fileName);
                uploadPercentText.setText((int)(transfer * 1f / total * 100) + "%");
            } else if ("com.pridarix.service.UploadService.ACTION_ONE_FILE_COMPLETE".equals(action)) {

            } else if ("com.pridarix.service.UploadService.ACTION_ONE_FILE_FAILURE".equals(action)) {
                String fileName = intent.getStringExtra("EXTRA_FILE_NAME");
                showToastMessage(fileName + " 上传失败");
            } else if ("com.pridarix.service.UploadService.ACTION_ONE_FILE_CANCEL".equals(action)) {

            }
        }
    };

}
