/*
 * Full-screen popup listing the MusicInfo entries from the call session's getListenMusicInfos,
 * with a header showing the session's current background item and recording status. The session is
 * held only through a weak reference, so each handler reads it again and does nothing once it has
 * been collected. Construction fills the list from the session's current entries, asks the session
 * to reload them with loadSharingList and swaps in the new list on completion. Tapping a row sends
 * that entry through sendConferenceParams, and the video button asks for remote video only while
 * recording is active.
 */
package com.pridarix.ui.widget.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.net.callback.ActionResultCallback;
import app.net.callback.SessionEndCallback;
import app.logging.ViewUtils;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.obvora.model.MusicInfo;
import com.obvora.model.call.VoipCallSession;

import java.lang.ref.WeakReference;

/**
 * 参会人员列表
 */
public class MemberListPopup extends PopupWindow
                             implements View.OnClickListener {

    protected WeakReference<VoipCallSession> presenterRef;
    private View statusView;
    private TextView nameText;
    /**
     * Keeps refreshMembers to one load at a time; each load callback clears it.
     */
    private boolean loading = false;
    private Context context;
    private MemberAdapter adapter;

    public MemberListPopup(Context context, VoipCallSession presenter) {
        super(context);
        this.context = context;
        this.presenterRef = new WeakReference<>(presenter);
        View root = LayoutInflater.from(context).inflate(R.layout.popup_memberlist, null);
        // With clipping off, the window may draw past the screen bounds, for example under the
        // system bars.
        setClippingEnabled(false);
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.popup_anim_alpha);
        setBackgroundDrawable(new ColorDrawable(0x55000000));
        setOutsideTouchable(true);

        root.findViewById(R.id.layout_close).setOnClickListener(this);
        root.findViewById(R.id.image_close).setOnClickListener(this);
        root.findViewById(R.id.button_video).setOnClickListener(this);
        root.findViewById(R.id.tab_need_audit).setOnClickListener(this);

        statusView = root.findViewById(R.id.layout_status);
        nameText = (TextView) root.findViewById(R.id.text_confroom_name);

        ListView listView = (ListView) root.findViewById(R.id.list_member);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VoipCallSession presenter = presenterRef.get();
                if (presenter == null) return;
                // Failures are reported through a toast callback bound to the popup's context.
                presenter.sendConferenceParams((MusicInfo) adapter.getItem(position),
                        new ActionResultCallback.ToastFailureCallback(context));
            }
        });
        adapter = new MemberAdapter(context);
        listView.setAdapter(adapter);
        // Shows the session's current entries at once, so the list has content while
        // refreshMembers reloads them.
        adapter.replaceItems(presenter.getListenMusicInfos());

        refreshMembers();
        updateHeader();
    }

    private void refreshMembers() {
        if (loading) return;
        loading = true;
        VoipCallSession presenter = this.presenterRef.get();
        if (presenter == null) return;
        presenter.loadSharingList(new SessionEndCallback() {
            @Override
            public void onApiError(int code, int message, String extra) {
                loading = false;
            }

            @Override
            public void onSessionExpired(int code, int message, String extra) {
                loading = false;
            }

            @Override
            public void onComplete() {
                loading = false;
                // The session is fetched again because it may have been collected while the
                // request was running.
                VoipCallSession presenter = presenterRef.get();
                if (presenter == null) {
                    return;
                }
                adapter.replaceItems(presenter.getListenMusicInfos());
            }
        });
    }

    private void updateHeader() {
        VoipCallSession presenter = this.presenterRef.get();
        if (presenter == null) return;
        MusicInfo sharing = presenter.getConferenceInfo().getBgm();
        // The status row is visible only when there is a background item and recording is active;
        // the name is set only when an item exists, so otherwise the previous name stays.
        statusView.setVisibility(sharing != null
                && presenter.isRecordingActive() ? View.VISIBLE : View.GONE);
        if (sharing != null) {
            nameText.setText(sharing.name);
        }
    }

    public void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 19) {
            int options = getContentView().getSystemUiVisibility();
            options |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            options |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            options |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            options |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getContentView().setSystemUiVisibility(options);
        }
    }

    /**
     * Redraws the header and rows against the current session state without reloading the list;
     * row highlighting is worked out in getView, so notifyDataSetChanged is enough to move it.
     */
    public void refresh() {
        updateHeader();
        adapter.notifyDataSetChanged();
    }

    /**
     * Showing without focus first keeps the system bars hidden; focus is then restored.
     */
    public void showAt(View parent, int gravity, int x, int y) {
        // Show without focus first so the system bars stay hidden, then restore focus
        setFocusable(false);
        update();
        showAtLocation(parent, gravity, x, y);
        hideSystemUi();
        setFocusable(true);
        update();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_close:
            case R.id.image_close: {
                dismiss();
                break;
            }
            case R.id.button_video: {
                VoipCallSession presenter = this.presenterRef.get();
                if (presenter == null) {
                    return;
                }
                // While recording is not active, a tap on the video button does nothing and shows
                // no message.
                if (presenter.isRecordingActive()) {
                    presenter.requestRemoteVideo(
                            new ActionResultCallback.ToastFailureCallback(context));
                }
                break;
            }
        }
    }

    /**
     * Renders each entry with a 1-based number and highlights the row equal to the session's
     * current background item.
     */
    private class MemberAdapter extends ListBaseAdapter<MusicInfo> {

        public MemberAdapter(Context context) {
            super(context);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View currentView, ViewGroup parent) {
            View v;
            // Recycled rows are reused, so both branches below must set colour and visibility to
            // clear a previous item's state.
            if (currentView  == null) {
                v = LayoutInflater.from(context).inflate(R.layout.item_memberlist, parent, false);
            } else {
                v = currentView;
            }

            TextView numberText = (TextView) ViewUtils.findViewCached(v, R.id.text_number);
            // Position 0 shows "1.", position 4 shows "5.".
            numberText.setText(String.format("%d.", position + 1));

            ImageView statusView = (ImageView) ViewUtils.findViewCached(v, R.id.image_status);
            TextView nameText = (TextView) ViewUtils.findViewCached(v, R.id.text_name);

            MusicInfo network = (MusicInfo) getItem(position);
            nameText.setText(network.name);

            boolean isPresent = false;
            VoipCallSession presenter = presenterRef.get();
            if (presenter != null) {
                MusicInfo sharing = presenter.getConferenceInfo().getBgm();
                // equals is called on the list entry, so a null background item just gives false
                // and no row is highlighted.
                if (network.equals(sharing)) {
                    isPresent = true;
                }
            }
            // The highlighted row hides its number and shows the status icon; INVISIBLE rather
            // than GONE keeps the space both views take, so row layout doesn't shift.
            if (isPresent) {
                nameText.setTextColor(getColorCompat(android.R.color.holo_red_light));
                numberText.setVisibility(View.INVISIBLE);
                statusView.setVisibility(View.VISIBLE);
            } else {
                nameText.setTextColor(Color.parseColor("#606060"));
                numberText.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.INVISIBLE);
            }
            return v;
        }
    }
}
