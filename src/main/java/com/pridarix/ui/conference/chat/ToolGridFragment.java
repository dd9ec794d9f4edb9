/*
 * Shows the conference's tool menu as a three-column grid and dispatches each tapped item by its
 * type code. Depending on the type, an item either forwards to the hosting activity's
 * ToolClickListener, opens one of three popups anchored to the grid, or sends a session request
 * while the tapped view stays disabled. Events from the event bus refresh the grid and any open
 * popups to a different depth for each event kind. A progress bar uploads files passed to
 * handleSelectedFiles and starts a session download for each file it reports as shared.
 */
package com.pridarix.ui.conference.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridarix.R;
import com.pridarix.adapter.MenuAdapter;
import com.pridarix.ui.widget.UploadFileProgressBar;
import com.pridarix.ui.widget.popup.BasePopupWindow;
import com.pridarix.ui.widget.popup.MemberListPopup;
import com.pridarix.ui.widget.popup.SharingGridPopup;
import com.pridarix.ui.widget.popup.SharingListPopup;
import com.obvora.event.BaseEvent;
import com.obvora.event.MessageEvent;
import com.obvora.event.NoticeEvent;
import com.obvora.event.PlainEvent;
import com.obvora.model.call.VoipCallSession;
import com.obvora.model.sharing.NetworkFileInfo;

import app.logging.LogUtils;
import app.net.callback.ActionResultCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ToolGridFragment extends BaseConferenceFragment implements MenuAdapter.OnMenuClickListener, BasePopupWindow.StateListener{

    private ToolClickListener toolClickListener;

    private RecyclerView toolGrid;
    private MenuAdapter shareAdapter;
    private UploadFileProgressBar uploadProgressBar;

    private MemberListPopup filePopup;
    private SharingListPopup handPopup;
    /**
     * Each popup field holds only the latest instance; refreshMessages and onEvent update it only
     * while it is showing.
     */
    private SharingGridPopup votePopup;

    public static Fragment newInstance(){
        return new ToolGridFragment();
    }

    private void showFilePopup(){
        // This popup is given no state listener, unlike the other two popups.
        filePopup = new MemberListPopup(getActivity(), host.getRecordInfo());

        filePopup.showAt(toolGrid, Gravity.TOP, 0, 0);
    }

    private void showHandPopup(){
        handPopup = new SharingListPopup(getActivity(), host.getRecordInfo());
        handPopup.setListener(this);
        handPopup.showAt(toolGrid, Gravity.TOP, 0, 0);
    }

    private void showVotePopup(){
        votePopup = new SharingGridPopup(getActivity(), host.getRecordInfo());
        votePopup.setListener(this);
        votePopup.showAt(toolGrid, Gravity.TOP, 0, 0);
    }

    @Override
    protected void onContextReady(Context context) {
        super.onContextReady(context);

        // The host must implement ToolClickListener; otherwise fragment setup fails with
        // ClassCastException.
        if(context instanceof ToolClickListener){
            toolClickListener = (ToolClickListener) context;
        }else{
            throw new ClassCastException("error: activity must be implements interface " + ToolClickListener.class);
        }
    }


    @Override
    public void handleSelectedFiles(ArrayList<String> filepaths) {
        uploadProgressBar.uploadFiles(filepaths);
    }

    // Disables the view while the request runs and enables it again when it ends
    private class ShareCallback extends ActionResultCallback{

        private WeakReference<View> viewRef;

        ShareCallback(View view){
            super();

            viewRef = new WeakReference<>(view);

            view.setEnabled(false);
        }

        @Override
        public void onComplete() {
            View view = viewRef.get();
            if(null != view)
                view.setEnabled(true);
        }

        @Override
        public void onFailure(int errorCode, int getAttendeeId, String message) {
            View view = viewRef.get();
            if(null != view){
                view.setEnabled(true);
                // The failure message is shown only while the view still exists.
                showToast(message);
            }
        }
    }

    @Override
    protected void refreshMessages(){
        shareAdapter.notifyDataSetChanged();

        // Each popup is read into a local before the checks. A full refresh also reapplies the
        // immersive flags, because refreshing can bring the system bars back.
        PopupWindow popup = filePopup;

        if(null != popup && popup.isShowing()){
            filePopup.hideSystemUi();
            filePopup.refresh();
        }

        popup = handPopup;
        if(null != popup && popup.isShowing()){
            handPopup.hideSystemUi();
            handPopup.refreshList();
        }

        popup = votePopup;
        if(null != popup && popup.isShowing()){
            votePopup.hideSystemUi();
            votePopup.refreshList();
        }
    }

    @Override
    public void onMenuClick(View view, int type) {
        // When the conference has ended, no tool runs at all; only a toast is shown.
        if(host.getRecordInfo().isConferenceEnded()){
            showToast("会议已经结束");
            return;
        }
        if(type == 0){
            toolClickListener.onTakePhoto();
        }else if(1 == type){
            showVotePopup();
        }else if(2 == type){
            showHandPopup();
        }else if(4 == type){
            // Types 4, 5 and 7 each choose between two session requests based on a session flag,
            // and each request gets a fresh ShareCallback for the tapped view. Type values not
            // handled here do nothing.
            if(host.getRecordInfo().isRecordingEnabled())
                host.getRecordInfo().requestVideoStatus(new ShareCallback(view));
            else
                host.getRecordInfo().requestDocumentLock(new ShareCallback(view));

        }else if(5 == type){
            if(host.getRecordInfo().isVideoEnabled())
                host.getRecordInfo().requestSharings(new ShareCallback(view));
            else
                host.getRecordInfo().requestParticipants(new ShareCallback(view));
        }else if(6 == type){
            showFilePopup();
        }else if(7 == type){
            if(host.getRecordInfo().isAudioEnabled())
                host.getRecordInfo().requestRoomSettings(new ShareCallback(view));
            else
                host.getRecordInfo().requestMemberList(new ShareCallback(view));
        }else if(9 == type){
            toolClickListener.onToggleCamera();
        }else if(10 == type){
            toolClickListener.onRecord();
        }

    }

    /**
     * Popup state callbacks are forwarded to the activity: opening maps to onEndMeeting and
     * closing maps to onSelectFile.
     */
    @Override
    public void onOpen() {
        toolClickListener.onEndMeeting();
    }

    @Override
    public void onClose() {
        toolClickListener.onSelectFile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(null == rootView){
            rootView = inflater.inflate(R.layout.layout_conference_tools, container, false);
            toolGrid = rootView.findViewById(R.id.list_menus);

            toolGrid.setHasFixedSize(true);
            // Three columns, so menu items wrap to a new row after every third.
            toolGrid.setLayoutManager(new GridLayoutManager(getActivity(), 3) );

            shareAdapter = new MenuAdapter(getActivity(), host);
            shareAdapter.setOnMenuClickListener(this);
            toolGrid.setAdapter(shareAdapter);

            uploadProgressBar = rootView.findViewById(R.id.share_progressbar);

            uploadProgressBar.setOnShareIntoListListener(new UploadFileProgressBar.OnShareIntoListListener() {
                @Override
                public void onShared(NetworkFileInfo info) {
                    // Each file the progress bar reports as shared is downloaded through the
                    // session with a null callback. If the session is missing, only a warning is
                    // logged.
                    VoipCallSession core = host.getRecordInfo();
                    if(null != core)
                        core.downloadSharingFile(info, null);
                    else
                        LogUtils.logWarning(tag, "mIConferenceCore is null");
                }
            });
        }
        // The grid view is built once and reused; it is detached from any previous parent before
        // it is returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (null != parent)
            parent.removeView(rootView);
        return rootView;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BaseEvent event) {
        // Plain events get the full refresh. Notice events refresh the grid and the two list
        // popups without reapplying the immersive flags. Message events refresh only the grid.
        if (event instanceof PlainEvent) {
            refreshMessages();
        } else if (event instanceof NoticeEvent) {
            shareAdapter.notifyDataSetChanged();

            PopupWindow popup = handPopup;

            if(null != popup && popup.isShowing()){
                handPopup.refreshList();
            }

            popup = votePopup;
            if(null != popup && popup.isShowing()){
                votePopup.refreshList();
            }
        } else if (event instanceof MessageEvent) {
            shareAdapter.notifyDataSetChanged();
        }
    }

    public interface ToolClickListener {

        void onTakePhoto();

        void onSelectFile();

        void onToggleCamera();

        void onRecord();

        void onEndMeeting();
    }

}
