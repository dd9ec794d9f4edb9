/*
 * Shows a shared document page by page in a swipeable pager, fetching the page list either by
 * conference session ID or by document ID and passing the parsed pages to the page adapter. A
 * popup menu offers delete and download, depending on the intent flags and on whether the page
 * list has loaded. Downloads go through the system DownloadManager with the session's document
 * cookie attached. While the bound AirPlay service reports a connected device, page changes and
 * zoom events start a capture of the pager. The toolbar hides itself through a delayed handler
 * message that taps cancel and rearm, and onDestroy releases the network receiver, the cast device
 * and the service binding.
 */
package com.pridarix.ui;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.PageFragmentAdapter;
import com.pridarix.callback.PageChangeListener;
import com.pridarix.ui.conference.fragment.viewer.BaseViewerFragment;
import com.pridarix.ui.view.OverscrollHackyViewPager;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.sharing.SharingFile;
import com.obvora.model.sharing.SharingFilePageInfo;
import com.fenlanix.apl.service.AirPlayService;

import f.g.a.callback.ServiceStateListener;
import app.net.callback.SessionAwareCallback;
import app.net.callback.SessionEndCallback;
import app.notify.CrashLogger;
import app.logging.LogUtils;
import app.logging.NetworkUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.jmdns.ServiceInfo;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements the viewer fragments' zoom and tap callbacks, so the pages can drive casting and
 * toolbar toggling.
 */
public class PreviewActivity extends BaseActivity implements View.OnClickListener, BaseViewerFragment.OnZoomListener, BaseViewerFragment.OnTapListener {
    /**
     * The only message ActivityHandler acts on; any other what code is passed to the base Handler.
     */
    private static final int MSG_HIDE_TOOLBAR = 0x0100; // 隐藏工具条

    /**
     * Intent extra keys written by startWithIntent and read back in onCreate, so both sides must
     * use these same constants.
     */
    private static final String KEY_DOC_ID = "com.pridarix.ui.KEY_DOC_ID";
    private static final String KEY_FILE_NAME = "com.pridarix.ui.KEY_FILE_NAME";
    private static final String KEY_SESSION_ID = "com.pridarix.ui.KEY_SESSION_ID";
    private static final String KEY_FILE_TYPE = "com.pridarix.ui.KEY_FILE_TYPE";
    private static final String KEY_IS_LANDSCAPE = "com.pridarix.ui.KEY_IS_LANDSCAPE";
    private static final String KEY_ALLOW_DELETE = "com.pridarix.ui.KEY_ALLOW_DELETE";
    private static final String KEY_ALLOW_DOWNLOAD = "com.pridarix.ui.KEY_ALLOW_DOWNLOAD";

    private String fileName; //文件名称
    private String sessionId; //会话ID，为空时按文档ID加载
    private String docId; //文档ID
    private boolean allowDelete; //是否允许删除
    private boolean allowDownload; //是否允许下载

    //视图组件
    private OverscrollHackyViewPager overscrollViewPager;
    private ViewPager viewPager;
    private PageFragmentAdapter pageAdapter; //PageFragment适配器
    private TextView pageIndicator; //页码
    private View moreButton;
    private View airPlayButton;
    private View orientationButton;

    private View toolbarLayout;

    /**
     * Runs on each connectivity broadcast and shows the cast button only while a Wi-Fi SSID can be
     * read; INVISIBLE keeps the button's layout space, so the toolbar does not shift.
     */
    private final BroadcastReceiver networkReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String ssid = NetworkUtils.getWifiSsid(context);
            if (!TextUtils.isEmpty(ssid)) {
                airPlayButton.setVisibility(View.VISIBLE);
            } else {
                airPlayButton.setVisibility(View.INVISIBLE);
            }
        }
    };



    /**
     * Carries the toolbar auto-hide timer: onCreate posts the first hide message and onTap resets
     * it.
     */
    private ActivityHandler handler = new ActivityHandler(this);
    /**
     * Set right after registerReceiver, so onDestroy unregisters only when onCreate got that far;
     * onCreate returns on a null intent before registering.
     */
    private boolean receiverRegistered = false;
    /**
     * Gates the Download menu item. It is set by a successful load and cleared by load errors and
     * again when a download starts, so one successful load allows one download.
     */
    private boolean pageListReady = false;
    /**
     * Gates the Delete menu item; it is true only after the page list has loaded successfully.
     */
    private boolean docLoaded = false;
    /**
     * Kept so that onDestroy can unbind; it stays null if onCreate returned before binding.
     */
    private ServiceConnection serviceConnection;

    /**
     * Shared by both load paths in onCreate; the success and failure branches keep the two menu
     * flags in step.
     */
    private final SessionAwareCallback loadCallback = new SessionAwareCallback() {
        @Override
        public void onSuccess(String result) {
            pageListReady = true;
            docLoaded = true;
            ArrayList<SharingFilePageInfo> pageInfos = parsePageInfos(result);
            pageAdapter.updatePages(docId, pageInfos);
            // The indicator resets to the first page; 12 parsed pages give "1/12".
            pageIndicator.setText("1/" + pageAdapter.getCount());
        }

        @Override
        public void onApiError(int errorCode, int apiErrorCode, String errorMessage) {
            pageListReady = false;
            docLoaded = false;
            showToastMessage(errorMessage);
        }

        @Override
        public void onSessionExpired(int errorCode, int apiErrorCode, String errorMessage) {
            pageListReady = false;
            docLoaded = false;
            showToastMessage(errorMessage);
        }
    };

    @Override
    public void onClick(View view) {
        // A new popup is built on each click, holding only the items the flags currently allow.
        if (view.getId() == R.id.id_more) {
            PopupMenu popupMenu = new PopupMenu(activity, view);
            final int DELETE_ID = 2;
            final int DOWNLOAD_ID = 3;
            // Each item needs both its intent flag and the load state. If neither item qualifies,
            // the popup is still shown, with no entries.
            if (docLoaded && allowDelete) {
                popupMenu.getMenu().add(Menu.NONE, DELETE_ID, Menu.NONE, "删除");
            }
            if (pageListReady && allowDownload) {
                popupMenu.getMenu().add(Menu.NONE, DOWNLOAD_ID, Menu.NONE, "下载");
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (menuItem.getItemId() == DELETE_ID) {
                        showDeleteConfirm();
                    } else if (menuItem.getItemId() == DOWNLOAD_ID) {
                        downloadDocument();
                    }
                    return false;
                }
            });
            popupMenu.show();
        } else if (view.getId() == R.id.id_airplay) {
            // The binding may not have connected yet, in which case the tap does nothing.
            if (airPlayService != null) {
                airPlayService.showDevicePicker(activity, castListener);
            }
        } else if (view.getId() == R.id.id_orientation) {
            // Any requested orientation other than portrait, including landscape, switches to
            // portrait; only portrait switches to landscape.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    private AirPlayService airPlayService;
    private boolean castConnected = false;

    private final ServiceStateListener castListener = new ServiceStateListener() {
        @Override
        public void onServiceResolved(ServiceInfo serviceInfo) {
            // When the picker resolves a device, capture of the pager starts at once, subject to
            // the checks in onZoom.
            onZoom(viewPager);
        }

        @Override
        public void onStateChanged(boolean state) {
            // Records the connection state; onZoom captures only while this is true.
            castConnected = state;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        setTitle3(R.string.title_activity_preview);

        // Without an intent there is no document to load, so the screen closes before any view or
        // receiver is set up.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        toolbarLayout = findViewById(R.id.toolbar_view);

        moreButton = findViewById(R.id.id_more);
        moreButton.setOnClickListener(this);

        airPlayButton = findViewById(R.id.id_airplay);
        airPlayButton.setOnClickListener(this);

        orientationButton = findViewById(R.id.id_orientation);
        orientationButton.setOnClickListener(this);

        pageIndicator = (TextView) findViewById(R.id.id_pager);
        overscrollViewPager = (OverscrollHackyViewPager) findViewById(R.id.id_view_pager);
        // The adapter and the page listener attach to the inner ViewPager returned by the
        // overscroll wrapper.
        viewPager = overscrollViewPager.getOverscrollView();

        pageAdapter = new PageFragmentAdapter(getSupportFragmentManager(), true);
        viewPager.setAdapter(pageAdapter);
        viewPager.setPageMargin(8);
        viewPager.addOnPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // The indicator is one-based: selecting index 0 of 5 pages shows "1/5". Each page
                // change also restarts the capture for casting.
                pageIndicator.setText((i + 1) + "/" + pageAdapter.getCount());
                onZoom(viewPager);
            }
        });
        IntentFilter filter = new IntentFilter();
        // Connectivity changes refresh the cast button; this registration is paired with
        // unregisterReceiver in onDestroy.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver2, filter);
        receiverRegistered = true;

        fileName = intent.getStringExtra(KEY_FILE_NAME);
        setTitle(fileName);

        sessionId = intent.getStringExtra(KEY_SESSION_ID);
        docId = intent.getStringExtra(KEY_DOC_ID);

        String fileType = intent.getStringExtra(KEY_FILE_TYPE);
        boolean isLandscape = intent.getBooleanExtra(KEY_IS_LANDSCAPE, false);
        // The comparison ignores case. "PDF", "doc" and "docx" are always shown in portrait; any
        // other type, such as "ppt" with isLandscape true, follows the flag.
        if ("pdf".equalsIgnoreCase(fileType) || "doc".equalsIgnoreCase(fileType)
                || "docx".equalsIgnoreCase(fileType)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(isLandscape ?
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        allowDelete = intent.getBooleanExtra(KEY_ALLOW_DELETE, false);
        allowDownload = intent.getBooleanExtra(KEY_ALLOW_DOWNLOAD, false);
        // The more button appears only when at least one action is allowed and docId is not an
        // empty UUID by SharingFile's test.
        if (!allowDelete && !allowDownload) {
            moreButton.setVisibility(View.INVISIBLE);
        } else if (SharingFile.isEmptyUuid(docId)) {
            moreButton.setVisibility(View.INVISIBLE);
        } else {
            moreButton.setVisibility(View.VISIBLE);
        }

        // An empty or missing session ID loads the pages by document ID; otherwise it loads the
        // conference-shared pages for that session.
        if (TextUtils.isEmpty(sessionId)) {
            SessionManager.getInstance().getDocumentPages(docId, loadCallback);
        } else {
            SessionManager.getInstance().getConfshareDocumentPages(sessionId, loadCallback);
        }

        // The bound service is stored on connect and cleared on disconnect, so every use checks it
        // for null first.
        AirPlayService.warmUp(activity);
        Intent itService = new Intent(activity, AirPlayService.class);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                AirPlayService.LocalBinder binder = (AirPlayService.LocalBinder) iBinder;
                airPlayService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                airPlayService = null;
            }
        };
        bindService(itService, serviceConnection, Context.BIND_AUTO_CREATE);

        // The toolbar hides 5 seconds after opening unless a tap comes first; taps that show it
        // again use a 3-second delay.
        handler.sendEmptyMessageDelayed(MSG_HIDE_TOOLBAR, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Guarded by the flag and wrapped in try, so a failed unregister is logged instead of
            // stopping the rest of teardown.
            if (receiverRegistered) unregisterReceiver(networkReceiver2);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        // The device is disconnected before unbinding, while the service reference is still held.
        if (airPlayService != null) {
            airPlayService.disconnectDevice();
        }

        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }
    @Override
    public void onZoom(View view) {
        // Capture runs only when the service is bound and a device is connected; a null view is
        // ignored.
        if (airPlayService != null && castConnected) {
            if (view != null) {
                airPlayService.startCapture(view);
            }
        }
    }

    @Override
    public void onTap() {
        // Any pending auto-hide is removed first, so an old timer cannot hide a toolbar the user
        // has just reopened.
        handler.removeMessages(MSG_HIDE_TOOLBAR);
        if (toolbarLayout.getVisibility() == View.VISIBLE) {
            toolbarLayout.setVisibility(View.GONE);
        } else {
            toolbarLayout.setVisibility(View.VISIBLE);
            handler.sendEmptyMessageDelayed(MSG_HIDE_TOOLBAR, 3000);
        }

    }

    /**
     * 隐藏toolbar消息处理器
     */
    private static class ActivityHandler extends Handler {
        /**
         * The weak reference keeps a delayed message from holding a finished activity; if it has
         * been collected, the message is dropped.
         */
        private final WeakReference<PreviewActivity> activityRef;

        public ActivityHandler(PreviewActivity activity) {
            activityRef = new WeakReference<PreviewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PreviewActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == MSG_HIDE_TOOLBAR) {
                activity.toolbarLayout.setVisibility(View.GONE);
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * 获取文件存储Uri
     */
    protected Uri getFileUri(File dir, String fileName) {
        // Creates the folder if it is missing and deletes any file of the same name, so the
        // download starts with a free destination.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        if (file.exists()) {
            file.delete();
        }
        // DownloadManager only takes a file:// destination.
        return Uri.fromFile(file);
    }

    private void downloadFile(String url, String fileName) {
        LogUtils.logInfo(tag, "download " + fileName + "  url: " + url);
        try {
            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The request carries the current session's document cookie, because DownloadManager
            // runs the transfer itself.
            request.addRequestHeader("Cookie", SessionManager.getInstance().getDocumentCookie());
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

            // 外部存储目录
            File destDir = new File(Environment.getExternalStorageDirectory().toString() + "/huixiang/documents");
            // The file is stored in a fixed folder under external storage, under the name passed
            // in.
            Uri destUri = getFileUri(destDir, fileName);
            request.setDestinationUri(destUri);

            // The MIME type is chosen by suffix. Matching is case-sensitive, so "Report.PDF" gets
            // no type set. Testing ".ppt" before ".pptx" still works, because "a.pptx" does not
            // end with ".ppt".
            if (fileName.endsWith(".pdf")) {
                request.setMimeType("application/pdf");
            } else if (fileName.endsWith(".ppt")) {
                request.setMimeType("application/vnd.ms-powerpoint");
            } else if (fileName.endsWith(".pptx")) {
                request.setMimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation");
            } else if (fileName.endsWith(".doc")) {
                request.setMimeType("application/msword");
            } else if (fileName.endsWith(".docx")) {
                request.setMimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            } else if (fileName.endsWith(".xls")) {
                request.setMimeType("application/vnd.ms-excel");
            } else if (fileName.endsWith(".xlsx")) {
                request.setMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
                request.setMimeType("image/jpeg");
            } else if (fileName.endsWith(".gif")) {
                request.setMimeType("image/gif");
            } else if (fileName.endsWith(".png")) {
                request.setMimeType("image/png");
            } else if (fileName.endsWith(".bmp")) {
                request.setMimeType("image/bmp");
            } else if (fileName.endsWith(".webp")) {
                request.setMimeType("image/webp");
            }

            // The system notification is visible while the download runs and stays after it
            // completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadManager.enqueue(request);

            showToastMessage("开始下载...");
        } catch (Exception e) {
            // Any failure here, such as missing external storage or a bad URL, is logged and
            // reported as a storage problem.
            CrashLogger.logException(e);
            showToastMessage("手机存储器无法存储");
        }
    }

    /**
     * Only the positive button acts. It shows a loading dialog, calls SessionManager.getDocument
     * for docId, and on completion dismisses the dialog and finishes this screen; on an API error
     * or session expiry it dismisses the dialog and toasts the server's message.
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("删除");
        alertDialogBuilder.setMessage("确定从网盘删除该文件吗？");
        alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final LoadingDialog loadingDialog = new LoadingDialog(activity);
                loadingDialog.show();
                SessionManager.getInstance().getDocument(docId, new SessionEndCallback() {
                    @Override
                    public void onApiError(int i, int i1, String s) {
                        loadingDialog.dismiss();
                        showToastMessage(s);
                    }

                    @Override
                    public void onSessionExpired(int i, int i1, String s) {
                        loadingDialog.dismiss();
                        showToastMessage(s);
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                        finish();
                    }
                });

            }
        });
        alertDialogBuilder.setNegativeButton("取消", null);
        alertDialogBuilder.show();
    }

    private void downloadDocument() {
        // Clearing the flag removes Download from later popups, so repeated taps cannot queue the
        // same file twice.
        pageListReady = false;
        String url = SessionManager.getInstance().getDocumentUrl(docId);
        downloadFile(url, this.fileName);
    }

    /**
     * 启动活动
     */
    private static void startWithIntent(Context context, String docId, String sessionId, String fileName,
                                         String fileType,
                                         boolean allowDownload,
                                         boolean allowDelete,
                                         boolean isLandscape) {
        // Packs every launch parameter into extras under the KEY_ constants that onCreate reads.
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putExtra(KEY_DOC_ID, docId);
        intent.putExtra(KEY_FILE_NAME, fileName);
        intent.putExtra(KEY_SESSION_ID, sessionId);
        intent.putExtra(KEY_ALLOW_DOWNLOAD, allowDownload);
        intent.putExtra(KEY_ALLOW_DELETE, allowDelete);
        intent.putExtra(KEY_FILE_TYPE, fileType);
        intent.putExtra(KEY_IS_LANDSCAPE, isLandscape);
        context.startActivity(intent);
    }

    /**
     * 启动命令
     */
    public static void start(Context context, String docId, String sessionId, String fileName,
                             String fileType,
                             boolean isLandscape) {
        // Passes false for both permissions, so screens opened this way never show the more
        // button.
        startWithIntent(context, docId, sessionId, fileName, fileType, false, false, isLandscape);
    }

    public static void startWithoutSession(Context context, String docId, String fileName,
                             String fileType,
                             boolean isLandscape) {
        // The null session ID makes onCreate load the pages by document ID.
        startWithIntent(context, docId, null, fileName, fileType, false, false, isLandscape);
    }

    /**
     * Each array element must be a JSON object. Parsing stops at the first failure, which is
     * logged, and the pages parsed so far are kept: [obj, obj, 5] yields two pages, and malformed
     * JSON yields an empty list.
     */
    private ArrayList<SharingFilePageInfo> parsePageInfos(String json) {
        ArrayList<SharingFilePageInfo> pageInfos = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            int size = array.length();
            for (int i = 0; i < size; i++) {
                SharingFilePageInfo pageInfo = new SharingFilePageInfo(array.getJSONObject(i));
                pageInfos.add(pageInfo);
            }
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        return pageInfos;
    }

}
