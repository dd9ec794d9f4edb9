/*
 * Shows the files of one NetdiskFileCache as a pull-to-refresh list where the user ticks files to
 * hand to the host, which must implement NetworkFileCallback. onContextReady builds the cache from
 * the "key_type" argument and loads its stored copy. onCreateView builds the views once and fills
 * them from that copy, and requestFiles then fetches a fresh list. After each successful fetch the
 * rows are rebuilt, and while hasWritableFile() is true the handler fetches again every three
 * seconds until onDestroy. Upload callbacks from UploadReceiverFragment also trigger a fetch.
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
import com.pridarix.adapter.NetworkFileAdapter;
import com.pridarix.callback.NetworkFileCallback;
import com.pridarix.model.NetdiskFileCache;
import com.pridarix.model.SelectableFile;
import com.obvora.model.sharing.NetworkFileInfo;

import java.util.ArrayList;

/**
 * 会议文库中选择文件
 */
public class FileSelectFragment extends UploadReceiverFragment implements View.OnClickListener {

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView emptyText;

    private NetworkFileAdapter adapter;
    /**
     * Created in onContextReady, so it exists before onCreateView calls loadSelectableList.
     */
    private NetdiskFileCache fileListModel;
    private NetworkFileCallback listener;

    /**
     * Guards requestFiles against overlapping fetches; set before fetchFiles and cleared only in
     * stopRefreshing.
     */
    private boolean loading = false;
    /**
     * Set in onDestroy so a fetch that finishes late does not schedule another delayed message.
     */
    private boolean destroyed = false;

    /**
     * Rebuilds every row from the cache's current files, so ticks survive a refresh only because
     * they are read back from the host by doc id.
     */
    private void loadSelectableList() {
        ArrayList<NetworkFileInfo> models = fileListModel.getFiles();
        ArrayList<SelectableFile> selectableFiles = new ArrayList<>(models.size());
        for (NetworkFileInfo model : models) {
            SelectableFile selectableFile = new SelectableFile(model);
            // The host's answers decide two separate flags: isCached sets "selected" and
            // containsFile sets "checked".
            if (listener.isCached(model.getDocId())) {
                selectableFile.setSelected(true);
            }
            if (listener.containsFile(model.getDocId())) {
                selectableFile.setChecked(true);
            }
            selectableFiles.add(selectableFile);
        }

        // The adapter does not redraw on its own, so notifyDataSetChanged must follow the
        // replacement.
        adapter.replaceItems(selectableFiles);
        adapter.notifyDataSetChanged();
    }

    /**
     * The fragment must be created here, because onContextReady reads "key_type" from this
     * arguments Bundle.
     */
    public static Fragment newInstance(int type) {
        Fragment fragment = new FileSelectFragment();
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
                // Drops any other pending 0x0100 messages, so at most one queued refetch leads to
                // this fetch.
                handler.removeMessages(0x0100);
                requestFiles();
            } else
                super.handleMessage(msg);
        }
    };


    /**
     * Can run several times at once: from onCreateView and onStart, a swipe, a retry tap, upload
     * callbacks and the three-second timer. The loading flag lets only one fetch run at a time.
     */
    private void requestFiles() {
        // The network check fails without setting loading, so the spinner stops and a later call
        // can still fetch.
        if (!checkNetwork()) {
            stopRefreshing();
            return;
        }

        if (loading) return;
        loading = true;

        emptyText.setText("正在加载...");
        // The empty text is tappable only after a failure; each other state clears its listener so
        // a tap cannot start a second fetch.
        emptyText.setOnClickListener(null);
        fileListModel.fetchFiles(new NetdiskFileCache.LoadCallback() {
            @Override
            public void onSuccess() {
                stopRefreshing();
                loadSelectableList();

                // This repeats only while the cache reports a writable file after each success.
                // For example, three successes with such a file give fetches about 3 s apart, and
                // the first success without one stops the cycle.
                if (!destroyed && fileListModel.hasWritableFile()) {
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
                // The fragment's onClick retries only when the tapped view is tv_empty.
                emptyText.setOnClickListener(FileSelectFragment.this);
            }
        });
    }

    private void stopRefreshing() {
        loading = false;
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onContextReady(Context context) {
        // Without "key_type" the cache type is 0; loadCache fills the list before any network
        // result arrives.
        fileListModel = new NetdiskFileCache(getArguments().getInt("key_type", 0));
        fileListModel.loadCache();
        if (context instanceof NetworkFileCallback) {
            listener = (NetworkFileCallback)context;
        } else {
            // Fails fast if the host Context does not implement NetworkFileCallback, since every
            // row and click depends on listener.
            throw new ClassCastException("fragment must be implements interface OnConvenceYunDiskHelper");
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
        // The root view is kept across view recreations, so widgets, adapter and listeners are set
        // up only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_shared_file_select, container, false);
            listView = rootView.findViewById(R.id.lv_netdisk);
            emptyText = rootView.findViewById(R.id.tv_empty);
            listView.setEmptyView(emptyText);

            adapter = new NetworkFileAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap toggles the host's set by doc id and the row's checked flag together,
                    // keeping the two in step until the next rebuild.
                    SelectableFile file = (SelectableFile) adapter.getItem(position);
                    if (file.isChecked()) {
                        listener.removeFile(file.getFile().getDocId());
                        file.setChecked(false);
                    } else {
                        listener.putFile(file.getFile().getDocId(), file.getFile());
                        file.setChecked(true);
                    }
                    adapter.notifyDataSetChanged();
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
                    // Skips a swipe while a fetch is running; the running fetch clears the spinner
                    // when it ends.
                    if (loading) return;
                    requestFiles();
                }
            });

            loadSelectableList();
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
        destroyed = true;
        // Removes the queued refetch so the handler does not call requestFiles after destruction.
        handler.removeMessages(0x0100);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_empty) {
            requestFiles();
        }
    }
}
