/*
 * Lists one disk category's files for a conference room and lets the user preview a file or share
 * it with the conference. The host activity must implement OnConferenceYunDiskHelper, which
 * supplies the conference id and records which files are shared. refreshList turns each load from
 * the DiskLoader into ConferenceItem rows whose shared flag comes from the helper. loadData keeps
 * one load at a time and reloads every three seconds while the loader reports more. A successful
 * share marks the file in the helper and on its row, then finishes the host activity.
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
import com.pridarix.adapter.ConferenceDiskAdapter;
import com.pridarix.model.DiskLoader;
import com.pridarix.model.ConferenceItem;
import com.pridarix.listener.OnConferenceYunDiskHelper;
import com.pridarix.ui.PreviewActivity;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.obvora.callback.listener.ShareCallback;
import com.obvora.data.manager.session.SessionManager;
import com.obvora.data.model.ShareFile;

import java.util.ArrayList;

public class YunDiskTypeFragmentForConferenceRoom extends BaseNetdiskFragment implements View.OnClickListener {
    private DiskLoader loader;
    private ListView listView;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private ConferenceDiskAdapter adapter;

    /**
     * The host activity, cast in onAttach; it provides the conference id and the record of shared
     * files.
     */
    private OnConferenceYunDiskHelper conferenceHelper;

    private final int refreshMessage = 0x100;
    private boolean loading = false;
    private boolean destroyed = false;
    /**
     * Runs the polling reload after dropping other queued copies of the message; loadData still
     * skips it if a load is running.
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

    /**
     * Stores the disk type under "key_type" for onAttach, which reads the arguments bundle set
     * here.
     */
    public static Fragment newInstance(int type) {
        Fragment fragment = new YunDiskTypeFragmentForConferenceRoom();

        Bundle args = new Bundle();
        args.putInt("key_type", type);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both upload hooks reload so new files appear, unless a load is already running.
     */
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

        // A host without OnConferenceYunDiskHelper throws ClassCastException here, before any view
        // is built, since refreshList and the share listener both need the helper.
        if (!(activity instanceof OnConferenceYunDiskHelper)) {
            throw new ClassCastException("activity must be implements interface OnConferenceYunDiskHelper");
        }

        conferenceHelper = (OnConferenceYunDiskHelper) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view, adapter and listeners are built only while contentView is null and are reused
        // afterwards.
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.fragment_yundisk_type_for_conference, container, false);
            listView = (ListView) contentView.findViewById(R.id.net_box_listview);
            emptyView = (TextView) contentView.findViewById(R.id.emptyView);
            listView.setEmptyView(emptyView);

            adapter = new ConferenceDiskAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ConferenceItem item = (ConferenceItem) adapter.getItem(position);
                    ShareFile file = item.getFile();

                    // Only type 1 opens the conference preview. fail is true when the current page
                    // passes the total, e.g. 5 of 4; any other type shows a "document not ready"
                    // toast.
                    if (file.getType() == 1) {
                        boolean fail = file.getCurrentPage() > file.getTotalPage();
                        PreviewActivity.startConferencePreview(getActivity(), file.getId(), file.getName(), file.getPath(), fail);
                    } else {
                        showToast("文档未准备好，请刷新重试");
                    }
                }
            });
            adapter.setOnShareClickListener(new ConferenceDiskAdapter.OnShareClickListener() {
                @Override
                public void onShareClick(final ConferenceItem item) {
                    // Without a network a share tap does nothing and shows no message. A row
                    // already shared only shows an "already added to the share list" toast.
                    if (isNetworkAvailable()) {
                        if (item.isShared()) {
                            showToast("已添加至共享列表");
                        } else {
                            final LoadingDialog loadingDialog = new LoadingDialog(getActivity());
                            loadingDialog.show();

                            // Token and user id come from the current session and are sent with
                            // the conference id from the host.
                            String token = SessionManager.getInstance().getSession().getToken();
                            String userId = SessionManager.getInstance().getSession().getUserId();
                            SessionManager.getInstance().shareFile(conferenceHelper.getConferenceId(), item.getFile(), token, userId, new ShareCallback() {
                                @Override
                                public void onSuccess() {
                                    // The helper is updated first, so later refreshList calls
                                    // rebuild the row as shared; the row flag and adapter refresh
                                    // cover the view until the host activity finishes.
                                    conferenceHelper.markShared(item.getFile().getId());
                                    item.setShared(true);
                                    adapter.notifyDataSetChanged();
                                    loadingDialog.dismiss();
                                    getActivity().finish();
                                }

                                @Override
                                public void onError(int serverNativeCode, int serverBizCode, String msg) {
                                    // A failed share closes the dialog and shows the server
                                    // message. The item stays unshared.
                                    loadingDialog.dismiss();
                                    showToast(msg);
                                }
                            });
                        }
                    }
                }
            });

            refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_container);
            refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_red_light, android.R.color.holo_red_light, android.R.color.holo_red_light);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Swipe starts a load only when none is running.
                    if (!loading) {
                        loadData();
                    }
                }
            });
            // Shows the loader's current items right away, before the network load below returns.
            refreshList();
        }

        // A reused view can have only one parent, so it is detached from any earlier container
        // before being returned.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (null != parent) {
            parent.removeView(contentView);
        }
        loadData();

        return contentView;
    }

    /**
     * Builds every row again from the loader's items, so the row objects are new each time and the
     * shared flag must be read back from the helper; a file marked shared before a reload still
     * shows as shared after it. An empty loader list gives an empty adapter, and the list shows
     * emptyView.
     */
    private void refreshList() {
        ArrayList<ShareFile> files = loader.getItems();

        ArrayList<ConferenceItem> items = new ArrayList<>(files.size());
        for (ShareFile f : files) {
            ConferenceItem item = new ConferenceItem(f, false);
            item.setShared(conferenceHelper.isShared(item));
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
     * Skips the load without a network or while one is running; otherwise shows "loading...",
     * blocks taps on the empty view and waits for the loader's callback.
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
                // While hasMore stays true, each success queues another load 3000 ms later, unless
                // the fragment is destroyed.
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
                // On error a tap on the "load failed, tap to retry" text calls onClick, which
                // loads again.
                emptyView.setText("加载失败，点击重试");
                emptyView.setOnClickListener(YunDiskTypeFragmentForConferenceRoom.this);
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
        // Reloads on each start; if an earlier load is still running, the loading check returns at
        // once.
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyed blocks new polling from late callbacks, and removeMessages cancels a reload
        // already queued.
        destroyed = true;
        handler.removeMessages(refreshMessage);
    }
}
