/*
 * Shows the core's shared files in a three-column grid. Picked files go to an upload progress bar,
 * whose callback shares each file into the conference. refreshView replaces the adapter's items
 * with the core's current list on resume, on the data-update broadcast and on a
 * SharingRefreshEvent. A FileEvent only redraws the items already held.
 */
package com.pridarix.ui.conference.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.R;
import com.pridarix.adapter.TabSharingFilesRecycleViewAdapter;
import com.pridarix.ui.widget.UploadFileProgressBar;
import com.obvora.data.conference.impl.ConferenceCore;
import com.obvora.data.file.ShareFile;
import com.obvora.data.file.ShareFileInfo;
import com.obvora.event.ConferenceEvent;
import com.obvora.event.FileEvent;
import com.obvora.event.SharingRefreshEvent;
import com.obvora.util.Logger;

import java.util.ArrayList;

public class ConfenenceTabSharingFileFragment extends BaseTabConferenceFragment {

    private RecyclerView recyclerView;
    private TabSharingFilesRecycleViewAdapter adapter;
    private View emptyView;
    private UploadFileProgressBar progressBar;

    public static Fragment newInstance() {
        ConfenenceTabSharingFileFragment fragment = new ConfenenceTabSharingFileFragment();
        return fragment;
    }

    @Override
    public void onFilesSelected(ArrayList<String> selectedFiles) {
        // Selected paths are handed to the progress bar. Sharing into the conference happens
        // later, in the callback set in onCreateView.
        progressBar.addFiles(selectedFiles);
    }

    @Override
    protected void refreshView() {
        final ConferenceCore conferenceCore = activityListener.getConferenceCore();
        if (conferenceCore != null) {
            ArrayList<ShareFileInfo> currentFiles = conferenceCore.getSharedFiles();
            // GONE, not INVISIBLE, so the placeholder takes no space while files are shown.
            emptyView.setVisibility(currentFiles.size() == 0 ? View.VISIBLE : View.GONE);
            adapter.replaceItems(currentFiles);
            adapter.notifyDataSetChanged();
        } else {
            // Without a core the grid keeps its previous items, and the missing core is only
            // logged.
            Logger.e(tag, "mIConferenceCore is null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_conftab_sharingfile_layout, container, false);
            emptyView = (View) contentView.findViewById(R.id.empty_view);
            recyclerView = (RecyclerView) contentView.findViewById(R.id.sharingfile_recyclerview);
            recyclerView.setHasFixedSize(true);

            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new TabSharingFilesRecycleViewAdapter(getActivity(), activityListener);
            recyclerView.setAdapter(adapter);

            progressBar = (UploadFileProgressBar) contentView.findViewById(R.id.upload_progress_bar);
            progressBar.setOnShareIntoListListener(new UploadFileProgressBar.ShareIntoListListener() {
                @Override
                public void onShareIntoList(ShareFile file) {
                    final ConferenceCore conferenceCore = activityListener.getConferenceCore();
                    if (conferenceCore != null) {
                        // Shares the file with a null second argument. If there is no core, the
                        // file is not shared and only a log line is written.
                        conferenceCore.shareFile(file, null);
                    } else {
                        Logger.e(tag, "mIConferenceCore is null");
                    }
                }
            });
        }
        // The view is built once and reused, so it is detached from any earlier container before
        // being returned.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeView(contentView);
        }
        return contentView;
    }

    @Override
    public void onEvent(ConferenceEvent event) {
        if (event instanceof FileEvent) {
            // A FileEvent redraws the current items without asking the core for a new list. Only
            // SharingRefreshEvent reloads the list.
            adapter.notifyDataSetChanged();
        } else if (event instanceof SharingRefreshEvent) {
            refreshView();
        }
    }

}
