/*
 * Lists the files of one NetdiskFileCache for sharing into a session, with the host implementing
 * ShareCallback. onContextReady builds the cache from the "key_type" argument and loads its stored
 * copy. onCreateView builds the views once, and requestFiles fetches a fresh list, repeating every
 * three seconds while hasWritableFile() holds after a success. Tapping a row opens a preview when
 * the file's state is 1. The adapter's demo button asks SessionManager to share the file in place
 * of the host's current one, then records the new id and finishes the activity.
 */
package com.pridarix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridarix.R;
import com.pridarix.adapter.DemoFileAdapter;
import com.pridarix.callback.ShareCallback;
import com.pridarix.model.CheckableFile;
import com.pridarix.model.NetdiskFileCache;
import com.pridarix.ui.PreviewActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.sharing.NetworkFileInfo;

import app.net.callback.EmptyErrorCallback;

import java.util.ArrayList;

public class SharedFileListFragment extends UploadReceiverFragment implements View.OnClickListener {

    private ListView listView;
    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;

    private DemoFileAdapter adapter;
    /**
     * Created in onContextReady so the cached list is there when onCreateView fills the adapter.
     */
    private NetdiskFileCache fileListModel;
    private ShareCallback listener;

    /**
     * Keeps one fetch in flight; set before fetchFiles and cleared in stopRefreshing.
     */
    private boolean loading = false;

    /**
     * Every row starts unchecked; only the selected flag comes from the host, through isAccepted.
     */
    private void loadFileList() {
        ArrayList<NetworkFileInfo> models = fileListModel.getFiles();
        ArrayList<CheckableFile> files = new ArrayList<>(models.size());
        for (NetworkFileInfo model : models) {
            CheckableFile checkableFile = new CheckableFile(model, false);
            checkableFile.setSelected(listener.isAccepted(checkableFile));
            files.add(checkableFile);
        }

        adapter.replaceItems(files);
        adapter.notifyDataSetChanged();
    }

    /**
     * Must be used to create the fragment, since onContextReady reads "key_type" from these
     * arguments.
     */
    public static Fragment newInstance(int type) {
        Fragment fragment = new SharedFileListFragment();
        Bundle args = new Bundle();
        args.putInt("key_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (0x0100 == msg.what) {
                // Clears any other queued 0x0100, so one delayed message leads to one fetch.
                handler.removeMessages(0x0100);
                requestFiles();
            } else
                super.handleMessage(msg);
        }
    };


    /**
     * Reached from onCreateView, onStart, swipe, retry tap, upload callbacks and the timer. The
     * loading flag drops calls made while a fetch runs.
     */
    private void requestFiles() {
        // Leaves loading false on a network failure so the next trigger can still fetch.
        if (!checkNetwork()) {
            stopRefreshing();
            return;
        }

        if (loading) return;
        loading = true;

        emptyText.setText("正在加载...");
        emptyText.setOnClickListener(null);
        fileListModel.fetchFiles(new NetdiskFileCache.LoadCallback() {
            @Override
            public void onSuccess() {
                stopRefreshing();
                loadFileList();

                // Schedules the next fetch 3000 ms later while the cache still reports a writable
                // file after a success.
                if (fileListModel.hasWritableFile()) {
                    handler.sendEmptyMessageDelayed(0x0100, 3000);
                }

                emptyText.setText("暂无文件");
                emptyText.setOnClickListener(null);
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                stopRefreshing();
                showToast(errMsg + errCode);

                emptyText.setText("加载失败，点击重试");
                // Only the failure state makes the empty text tappable; onClick retries when the
                // tapped view is tv_empty.
                emptyText.setOnClickListener(SharedFileListFragment.this);
            }
        });
    }

    private void stopRefreshing() {
        loading = false;
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onContextReady(Context context) {
        // A missing "key_type" gives cache type 0; loadCache shows the stored list before the
        // first fetch returns.
        fileListModel = new NetdiskFileCache(getArguments().getInt("key_type", 0));
        fileListModel.loadCache();
        if (context instanceof ShareCallback) {
            listener = (ShareCallback)context;
        } else {
            // Fails when the host Context does not implement ShareCallback, which every row and
            // share action uses.
            throw new ClassCastException("activity must be implements interface OnConferenceYunDiskHelper");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        requestFiles();
    }

    @Override
    protected void onOneFileComplete() {
        requestFiles();
    }

    @Override
    protected void onUploadComplete() {
        requestFiles();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view and its listeners are set up once and reused for later view creations.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_shared_file_list, container, false);
            listView = rootView.findViewById(R.id.lv_netdisk);
            emptyText = rootView.findViewById(R.id.tv_empty);
            listView.setEmptyView(emptyText);

            adapter = new DemoFileAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckableFile file = (CheckableFile) adapter.getItem(position);
                    NetworkFileInfo model = file.getFile();
                    // Only state 1 opens the preview; the orientation is landscape when width is
                    // greater than height, so a square file opens in portrait.
                    if (model.getState() == 1) {
                        boolean landscape = model.getWidth() > model.getHeight();
                        PreviewActivity.startWithoutSession(getActivity(), model.getDocId(), model.getName(),
                                model.getFileType(), landscape);
                    } else {
                        showToast("文档未准备好，请刷新重试");
                    }
                }
            });

            adapter.setOnDemoClickListener(new DemoFileAdapter.OnDemoClickListener() {
                @Override
                public void onDemoClick(CheckableFile model) {
                    if (!checkNetwork()) return;
                    // A file already marked selected is not shared again; the toast says it is
                    // already in the shared list.
                    if (model.isSelected()) {
                        showToast("已添加至共享列表");
                        return;
                    }

                    final LoadingDialog dialog = new LoadingDialog(getActivity());
                    dialog.show();
                    String roleId = SessionManager.getInstance().getUser().getUserId();
                    String roleName = SessionManager.getInstance().getUser().getNickname();
                    // The host's current selected id and the chosen file go to manageSharing
                    // together with the user's id and nickname.
                    SessionManager.getInstance().manageSharing(listener.getSelectedId(), model.getFile(),
                            roleId, roleName, new EmptyErrorCallback() {
                                @Override
                                public void onComplete() {
                                    // Host state and the row change only after success; on failure
                                    // the dialog closes and the old selection stays.
                                    listener.setSelectedId(model.getFile().getDocId());
                                    model.setSelected(true);
                                    adapter.notifyDataSetChanged();
                                    dialog.dismiss();

                                    // The activity may be gone when the callback arrives, so
                                    // finish() runs only while it is attached.
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                    }
                                }

                                @Override
                                public void onFailure(int errCode, int subCode, String errMsg) {
                                    dialog.dismiss();
                                }
                            });
                }
            });

            refreshLayout = rootView.findViewById(R.id.swipe_refresh);
            refreshLayout.setColorSchemeResources(
                    android.R.color.holo_red_light, android.R.color.holo_red_light,
                    android.R.color.holo_red_light, android.R.color.holo_red_light
            );
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Ignores a swipe while a fetch runs; that fetch stops the spinner when it
                    // ends.
                    if (loading) return;
                    requestFiles();
                }
            });

            loadFileList();
        }

        // A reused root view may still be attached to its old container; a view can have only one
        // parent, so it is detached first.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        requestFiles();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending refetch message from the main-thread handler.
        handler.removeMessages(0x0100);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_empty) {
            requestFiles();
        }
    }
}
