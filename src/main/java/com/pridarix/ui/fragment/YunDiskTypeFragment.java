/*
 * Shows one disk category's files in a pull-to-refresh list and lets the user preview an entry,
 * delete it or cancel its conversion. A DiskLoader holds the items; onAttach builds it from the
 * "key_type" argument that newInstance stores. loadData asks the loader to load and, on success,
 * copies its items into the DiskAdapter. loadData is called from view creation, onStart, swipe
 * refresh, both upload hooks, a tap on the failure text and a delayed Handler message, and the
 * loading flag lets only one load run at a time. While the loader reports more to come, each
 * successful load schedules another three seconds later, until onDestroy stops it.
 */
package com.pridarix.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.adapter.DiskAdapter;
import com.pridarix.model.DiskLoader;
import com.pridarix.ui.PreviewActivity;
import com.obvora.callback.listener.OperationCallback;
import com.obvora.data.manager.session.SessionManager;
import com.obvora.data.model.ShareFile;

public class YunDiskTypeFragment extends BaseNetdiskFragment implements View.OnClickListener {
    private DiskLoader loader;
    private ListView listView;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private DiskAdapter adapter;

    /**
     * Message code for the delayed reload; only handleMessage and onDestroy look for it.
     */
    private final int refreshMessage = 0x100;
    private boolean destroyed = false;
    /**
     * Runs the polling reload. Other queued copies of the message are removed first, so one reload
     * follows, and loadData still returns early if a load is running.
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
     * Stores the disk type under "key_type" so onAttach can build the loader for it; the fragment
     * expects to be created here because onAttach reads that arguments bundle.
     */
    public static Fragment newInstance(int type) {
        Fragment fragment = new YunDiskTypeFragment();

        Bundle args = new Bundle();
        args.putInt("key_type", type);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both upload hooks reload so new files appear; if a load is already running, loadData drops
     * the call at its loading check.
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

        // A missing type falls back to 0. The loader is created and initialised on attach, so it
        // exists before onCreateView hands its items to the adapter.
        int diskType = getArguments().getInt("key_type", 0);
        loader = new DiskLoader(diskType);
        loader.init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view tree, adapter and listeners are built only while contentView is null; later
        // calls reuse them along with their state.
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.fragment_yundisk_type_layout, container, false);
            listView = (ListView) contentView.findViewById(R.id.netdisk_listview);
            emptyView = (TextView) contentView.findViewById(R.id.emptyView);
            listView.setEmptyView(emptyView);

            adapter = new DiskAdapter(getActivity());
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ShareFile file = adapter.getItem(position);

                    // Only type 1 opens the preview. fail is true when the current page is past
                    // the total: page 5 of 4 gives true, page 3 of 4 gives false. Every other type
                    // shows a "document not ready, refresh and retry" toast.
                    if (file.getType() == 1) {
                        boolean fail = file.getCurrentPage() > file.getTotalPage();
                        PreviewActivity.startPreview(getActivity(), file.getId(), file.getName(), file.getPath(), fail);
                    } else {
                        showToast("文档未准备好，请刷新重试");
                    }
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning true consumes the long press, so the item click listener does not
                    // also fire.
                    showItemMenu(position);
                    return true;
                }
            });

            refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swipe_container);
            refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_red_light, android.R.color.holo_red_light, android.R.color.holo_red_light);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Swipe starts a load only when none is running; otherwise the running load's
                    // hideLoading stops the spinner.
                    if (!loading) {
                        loadData();
                    }
                }
            });

            // Fills the list at once with whatever the loader already holds, before the network
            // load below returns.
            adapter.setData(loader.getItems());
            adapter.notifyDataSetChanged();
        }

        // A reused view may still sit in an earlier container, and a view can have only one
        // parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (null != parent) {
            parent.removeView(contentView);
        }
        loadData();

        return contentView;
    }

    private void showItemMenu(int position) {
        ShareFile file = adapter.getItem(position);
        int type = file.getType();

        // Types 0, 1, 3 and 4 offer delete; types 2 and 5 offer cancel conversion. For any other
        // type the dialog shows only the file name as its title.
        boolean showDelete = type == 0 || type == 1 || type == 3 || type == 4;
        boolean showCancel = type == 2 || type == 5;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(file.getName());
        if (showDelete && showCancel) {
            builder.setItems(new String[]{"取消转换", "删除"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        cancelConvert(file);
                    } else {
                        deleteItem(file);
                    }
                }
            });
        } else if (showDelete && !showCancel) {
            builder.setItems(new String[]{"删除"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteItem(file);
                }
            });
        } else if (!showDelete && showCancel) {
            builder.setItems(new String[]{"取消转换"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelConvert(file);
                }
            });

        }

        builder.show();
    }

    //取消转换
    private void cancelConvert(final ShareFile file) {
        // Once the server cancels the conversion, the file is also deleted through deleteItem,
        // whose success path removes the row and reloads. Server errors show the server's message;
        // other failures are prefixed with "operation failed:".
        SessionManager.getInstance().cancelConvert(file.getId(), new OperationCallback() {
            @Override
            public void onSuccess() {
                deleteItem(file);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int serverNativeCode, int serverBizCode, String msg) {
                showToast(msg);
            }

            @Override
            public void onFailure(int localNativeCode, int serverNativeCode, String msg) {
                showToast("操作失败:" + msg);
            }
        });
    }

    private void deleteItem(final ShareFile file) {
        SessionManager.getInstance().deleteFile(file.getId(), new OperationCallback() {
            @Override
            public void onSuccess() {
                // The row is removed locally at once, then loadData fetches the list again so the
                // adapter matches the loader.
                adapter.removeItem(file);
                adapter.notifyDataSetChanged();
                loadData();
            }

            @Override
            public void onError(int serverNativeCode, int serverBizCode, String msg) {
                showToast(msg);
            }

            @Override
            public void onFailure(int localNativeCode, int serverNativeCode, String msg) {
                showToast("操作失败:" + msg);
            }
        });
    }

    private boolean loading = false;

    /**
     * Called on each load path, including the no-network early return, so the loading flag is
     * cleared and the spinner stops.
     */
    private void hideLoading() {
        loading = false;
        refreshLayout.setRefreshing(false);
    }

    /**
     * Without a network the load is skipped and the empty view keeps its previous text.
     */
    private void loadData() {
        if (!isNetworkAvailable()) {
            hideLoading();
            return;
        }

        if (loading) {
            return;
        }

        // While loading, the empty view reads "loading..." and ignores taps.
        loading = true;
        emptyView.setText("正在加载...");
        emptyView.setOnClickListener(null);
        loader.load(new DiskLoader.LoadCallback() {
            @Override
            public void onSuccess() {
                hideLoading();
                adapter.setData(loader.getItems());
                adapter.notifyDataSetChanged();
                // Each successful load that has hasMore true queues the next one 3000 ms later;
                // the first result with hasMore false ends the chain. The destroyed check keeps a
                // load that finishes after onDestroy from queueing another.
                if (loader.hasMore() && !destroyed) {
                    handler.sendEmptyMessageDelayed(refreshMessage, 3000);
                }
                emptyView.setText("暂无文件");
                emptyView.setOnClickListener(null);
            }

            @Override
            public void onError(int code, String msg) {
                // On error the empty view reads "load failed, tap to retry" and this fragment
                // becomes its click listener, so onClick retries.
                hideLoading();
                showToast(msg + code);
                emptyView.setText("加载失败，点击重试");
                emptyView.setOnClickListener(YunDiskTypeFragment.this);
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
        // Reloads each time the fragment starts; if the load begun in onCreateView is still
        // running, this call returns at the loading check.
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyed stops later callbacks from scheduling reloads, and removeMessages cancels a
        // reload already queued.
        destroyed = true;
        handler.removeMessages(refreshMessage);
    }
}
