/*
 * Shows the session's shared image files in a four-column grid. It uses context, contentView,
 * presenterRef and listener inherited from BasePopupWindow. A tap on an item or on the manage
 * button calls listener.onOpen. A long press opens a one-entry remove dialog that sends the file's
 * doc id to the session and shows a toast with the error on failure. refreshList filters the
 * session's files and posts the grid update through a Handler.
 */
package com.pridarix.ui.widget.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridarix.R;
import com.pridarix.adapter.SharingFileAdapter;
import com.pridarix.model.LocalFileBrowser;
import com.obvora.model.conference.BaseConferenceSession;
import com.obvora.model.conference.call.ConferenceSession;
import com.obvora.model.call.VoipCallSession;
import com.obvora.model.sharing.SharingFile;

import app.net.callback.ActionResultCallback;

import java.util.ArrayList;

/**
 * 共享文件宫格列表
 */
public class SharingGridPopup extends BasePopupWindow {

    private View emptyView;
    private RecyclerView recyclerView;
    private SharingFileAdapter gridAdapter;

    public SharingGridPopup(Context context, VoipCallSession session) {
        super(context, session);

        contentView.findViewById(R.id.btnClose).setOnClickListener(this);
        contentView.findViewById(R.id.main_layout).setOnClickListener(this);

        // Four columns per row.
        GridLayoutManager manager = new GridLayoutManager(context, 4);

        recyclerView = (RecyclerView) contentView.findViewById(R.id.grid);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(manager);
        gridAdapter = new SharingFileAdapter(context, session);
        gridAdapter.setOnItemClickListener(new SharingFileAdapter.OnItemClickListener() {
            @Override
            public void onItemClick() {
                // The listener can be unset, so every call through it is guarded.
                if (listener != null) {
                    listener.onOpen();
                }
            }
        });

        gridAdapter.setOnItemLongClickListener(new SharingFileAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, SharingFile sharingFile) {
                // A long press on an item with no file does nothing.
                if (sharingFile == null) {
                    return;
                }

                showRemoveMenu(view, sharingFile);
            }
        });

        recyclerView.setAdapter(gridAdapter);
        emptyView = contentView.findViewById(R.id.loading_layout);
        contentView.findViewById(R.id.btnManage).setOnClickListener(this);

        // Called last because its posted runnable uses both gridAdapter and emptyView, which are
        // assigned above.
        refreshList();
    }

    /**
     * Any choice in the dialog sends the request, since it has only the one entry. The file's doc
     * id is captured now, at long-press time.
     */
    private void showRemoveMenu(View view, final SharingFile file) {

        final String fileId = file.getDocId();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Handler handler = new Handler();
        final String[] items = new String[]{"移除"};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The session is read again when the user chooses, because the dialog can outlive
                // it.
                ConferenceSession session = presenterRef.get();
                if (session == null) {
                    return;
                }

                // Success does nothing here and the grid is not refreshed. A failure only shows
                // the error text as a short toast.
                session.requestTalkerList(fileId, new ActionResultCallback() {
                    @Override
                    public void onFailure(int code, int subCode, String err) {
                        Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
            }
        });
        builder.show();
    }

    @Override
    protected View createContentView() {
        // Inflated with a null root, so the layout's own root params are not applied.
        return LayoutInflater.from(context).inflate(R.layout.popup_file_grid_list, null);
    }

    public void refreshList() {
        // When the session is gone, the grid keeps whatever it showed before.
        BaseConferenceSession session = presenterRef.get();
        if (session == null) {
            return;
        }

        final ArrayList<SharingFile> files = new ArrayList<>();
        for (SharingFile file : session.getSharingFiles()) {
            // Keeps only image types. SharingListPopup keeps the opposite set from the same
            // session list, so each shared file appears in exactly one of the two popups.
            if (!LocalFileBrowser.isImageExtension(file.getFileType())) {
                continue;
            }
            files.add(file);
        }

        // new Handler() uses the calling thread's Looper, so this must run on a thread that has
        // one. The view update is deferred to a later message on that thread, using the final
        // local list.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The loading layout acts as the empty state and shows only when no image file is
                // left after filtering.
                emptyView.setVisibility(files.size() > 0 ? View.GONE : View.VISIBLE);
                gridAdapter.updateFiles(files);
            }
        });
    }

    @Override
    public void onClick(View v) {

        final int id = v.getId();
        if (id == R.id.btnClose || id == R.id.main_layout) {
            this.dismiss();
        } else if (id == R.id.btnManage) {
            if (listener != null) {
                listener.onOpen();
            }
        }
    }
}
