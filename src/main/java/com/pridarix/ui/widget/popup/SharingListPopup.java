/*
 * Lists the session's non-image shared files. A row whose doc id equals the session's
 * getHostName() value carries a mark, and tapping any other row sends a member-info request with
 * its doc id. A long press opens a one-entry remove dialog like the one in the grid popup. The fab
 * and manage buttons call listener.onClose, while close and background taps dismiss the popup. It
 * uses context, contentView, presenterRef and listener from BasePopupWindow.
 */
package com.pridarix.ui.widget.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.LocalFileBrowser;
import com.pridarix.util.ImageLoader;
import com.obvora.model.conference.BaseConferenceSession;
import com.obvora.model.conference.call.ConferenceSession;
import com.obvora.model.call.VoipCallSession;
import com.obvora.model.sharing.SharingFile;

import app.net.callback.ActionResultCallback;
import app.logging.ViewUtils;

import java.util.ArrayList;

/**
 * 共享列表框
 */
public class SharingListPopup extends BasePopupWindow {

    private FileAdapter adapter;

    public SharingListPopup(Context context, VoipCallSession session) {
        super(context, session);

        contentView.findViewById(R.id.btnClose).setOnClickListener(this);
        contentView.findViewById(R.id.fab).setOnClickListener(this);
        contentView.findViewById(R.id.main_layout).setOnClickListener(this);
        contentView.findViewById(R.id.btnManage).setOnClickListener(this);

        ListView listView = (ListView) contentView.findViewById(R.id.content);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The session is read on every tap; without it the tap does nothing.
                final ConferenceSession call = presenterRef.get();
                if (call == null) {
                    return;
                }

                SharingFile sharingFile = (SharingFile) adapter.getItem(position);
                // Ignores missing items and the marked row, using the same doc-id-to-getHostName
                // comparison the adapter uses for the mark.
                if (sharingFile == null || TextUtils.equals(sharingFile.getDocId(), call.getHostName())) {
                    return;
                }

                call.getMemberInfo(sharingFile.getDocId(), null);
            }
        });
        // The ListView itself switches to the loading layout whenever the adapter is empty, so
        // refreshList has no visibility toggle of its own.
        listView.setEmptyView(contentView.findViewById(R.id.loading_layout));
        adapter = new FileAdapter(context);
        listView.setAdapter(adapter);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                SharingFile sharingFile = (SharingFile) adapter.getItem(position);
                // Returns false for a missing item, leaving the long press unconsumed; true after
                // the menu is shown marks it handled.
                if (sharingFile == null) {
                    return false;
                }
                showRemoveMenu(view, sharingFile);
                return true;
            }
        });

        // Runs after the adapter is attached so the first fill is shown at once.
        refreshList();
    }

    private void showRemoveMenu(View anchor, final SharingFile file) {

        // The doc id is captured now; the session is looked up again only when the user chooses
        // the entry.
        final String fileId = file.getDocId();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Handler handler = new Handler();
        final String[] items = new String[]{"移除"};

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The dialog can outlive the session, so a missing one makes the choice a no-op.
                ConferenceSession session = presenterRef.get();
                if (session == null) {
                    return;
                }

                // Only failure has visible feedback, a toast with the error text; the list is not
                // refreshed on completion.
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
        return LayoutInflater.from(context).inflate(R.layout.popup_file_list, null, false);
    }

    /**
     * Unlike the grid popup, this updates the adapter directly instead of posting, and leaves the
     * old rows when the session is gone.
     */
    public void refreshList() {
        BaseConferenceSession session = presenterRef.get();
        if (session == null) {
            return;
        }

        ArrayList<SharingFile> items = new ArrayList<>();
        for (SharingFile file : session.getSharingFiles()) {
            // Skips image types, the complement of what SharingGridPopup keeps.
            if (LocalFileBrowser.isImageExtension(file.getFileType())) {
                continue;
            }
            items.add(file);
        }

        adapter.replaceItems(items);
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (resId == R.id.btnClose || resId == R.id.main_layout) {
            dismiss();
        } else if (resId == R.id.fab || resId == R.id.btnManage) {
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    private class FileAdapter extends ListBaseAdapter<SharingFile> {

        public FileAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_sharing_grid, parent, false);
            }

            ImageView iconView = (ImageView) ViewUtils.findViewCached(convertView, R.id.icon);
            TextView labelView = (TextView) ViewUtils.findViewCached(convertView, R.id.name);
            View indicatorView = ViewUtils.findViewCached(convertView, R.id.current_mark);

            SharingFile item = (SharingFile) getItem(position);

            // Passes a default file drawable together with the file's thumbnail to ImageLoader.
            ImageLoader.loadImage(getDrawableCompat(R.drawable.default_file_thumb1), item.getFileThumbnail(), iconView);
            labelView.setText(item.getFileName());

            ConferenceSession session = presenterRef.get();
            // With no session the mark's visibility is not set at all, so a recycled row keeps the
            // mark state it had before.
            if (session != null) {
                indicatorView.setVisibility(TextUtils.equals(session.getHostName(), item.getDocId()) ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }
    }
}
