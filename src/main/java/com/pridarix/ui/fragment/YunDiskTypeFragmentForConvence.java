/*
 * Lists one disk category's files and lets the user toggle each one in or out of a selection held
 * by the host activity, which must implement OnConvenceYunDiskHelper. refreshList turns each load
 * from the DiskLoader into ConvenceItem rows and reads their shared and selected flags from the
 * helper by file id. Because of that, selections survive reloads that replace the row objects.
 * loadData keeps one load at a time and repeats every three seconds while the loader reports more,
 * until onDestroy.
 */
package com.pridarix.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.ConvenceDiskAdapter;
import com.pridarix.model.DiskLoader;
import com.pridarix.model.ConvenceItem;
import com.pridarix.listener.OnConvenceYunDiskHelper;
import com.obvora.data.model.ShareFile;

import java.util.ArrayList;

public class YunDiskTypeFragmentForConvence extends BaseNetdiskFragment implements View.OnClickListener {
    private DiskLoader loader;
    private ListView listView;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private ConvenceDiskAdapter adapter;

    /**
     * The host activity, cast in onAttach; it keeps the selection and shared state by file id.
     */
    private OnConvenceYunDiskHelper convenceHelper;

    private final int refreshMessage = 0x100;
    private boolean loading = false;
    private boolean destroyed = false;
    /**
     * Runs the polling reload after dropping other queued copies; loadData ignores it if a load is
     * running.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (refreshMessage == msg.what) {
                handler.removeMessages(refreshMessage);
                loadData();
            }
        }
    };

    public static Fragment newInstance(int type) {
        Fragment fragment = new YunDiskTypeFragmentForConvence();

        Bundle args = new Bundle();
        args.putInt("key_type", type);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onUploadComplete() {
        loadData();
    }

    @Override
    protected void onOneFileUploaded() {
        loadData();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        int diskType = getArguments().getInt("key_type", 0);
        loader = new DiskLoader(diskType);
        loader.init();

        // A host without OnConvenceYunDiskHelper throws ClassCastException on attach, before any
        // view needs the helper.
        if (!(activity instanceof OnConvenceYunDiskHelper)) {
            throw new ClassCastException("fragment must be implements interface OnConvenceYunDiskHelper");
        }

        convenceHelper = (OnConvenceYunDiskHelper) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view, adapter and listeners are built once while contentView is null.
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.fragment_yundisk_type_for_convence, container, false);
            listView = (ListView) contentView.findViewById(R.id.net_box_listview);
            emptyView = (TextView) contentView.findViewById(R.id.emptyView);
            listView.setEmptyView(emptyView);

            adapter = new ConvenceDiskAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    ConvenceItem item = (ConvenceItem) adapter.getItem(position);

                    // Toggles both the helper and the row, so the next refreshList rebuilds the
                    // same state. Tapping an unselected row passes its id and file to select; a
                    // second tap calls unselect with the id.
                    if (item.isSelected()) {
                        convenceHelper.unselect(item.getFile().getId());
                        item.setSelected(false);
                    } else {
                        convenceHelper.select(item.getFile().getId(), item.getFile());
                        item.setSelected(true);
                    }

                    adapter.notifyDataSetChanged();
                }
            });

            refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_container);
            refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_red_light, android.R.color.holo_red_light, android.R.color.holo_red_light);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (!loading) {
                        loadData();
                    }
                }
            });
            // Shows the loader's current items before the network load below returns.
            refreshList();
        }

        // Detaches the reused view from any earlier parent, since a view can have only one.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (null != parent) {
            parent.removeView(contentView);
        }
        loadData();

        return contentView;
    }

    /**
     * Rebuilds all rows on each call. A file id the helper reports as selected or shared comes
     * back with that flag set, so a selection made before a reload is still shown after it.
     */
    private void refreshList() {
        ArrayList<ShareFile> files = loader.getItems();

        ArrayList<ConvenceItem> items = new ArrayList<>(files.size());
        for (ShareFile f : files) {
            ConvenceItem item = new ConvenceItem(f);
            if (convenceHelper.isShared(f.getId())) {
                item.setShared(true);
            }
            if (convenceHelper.isSelected(f.getId())) {
                item.setSelected(true);
            }
            items.add(item);
        }

        adapter.setData(items);
        adapter.notifyDataSetChanged();
    }

    private void hideLoading() {
        loading = false;
        refreshLayout.setRefreshing(false);
    }

    /**
     * Skips the load without a network or while one is running; otherwise shows "loading..." and
     * waits for the loader's callback.
     */
    private void loadData() {
        if (!isNetworkAvailable()) {
            hideLoading();
            return;
        }

        if (loading) {
            return;
        }

        loading = true;
        emptyView.setText("正在加载...");
        emptyView.setOnClickListener(null);
        loader.load(new DiskLoader.LoadCallback() {
            @Override
            public void onSuccess() {
                hideLoading();
                refreshList();
                // Each success with hasMore true queues the next load 3000 ms later, unless the
                // fragment is destroyed.
                if (loader.hasMore() && !destroyed) {
                    handler.sendEmptyMessageDelayed(refreshMessage, 3000);
                }

                emptyView.setText("暂无文件");
                emptyView.setOnClickListener(null);
            }

            @Override
            public void onError(int code, String msg) {
                hideLoading();
                showToast(msg + code);
                // After an error, tapping the empty view's retry text calls onClick, which loads
                // again.
                emptyView.setText("加载失败，点击重试");
                emptyView.setOnClickListener(YunDiskTypeFragmentForConvence.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.emptyView) {
            loadData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyed stops late callbacks from polling, and removeMessages cancels a queued reload.
        destroyed = true;
        handler.removeMessages(refreshMessage);
    }
}
