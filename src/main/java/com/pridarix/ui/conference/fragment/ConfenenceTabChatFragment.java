/*
 * Lists the conference core's chat messages, opens tapped images in a preview, starts a floor
 * queue request, and sends picked images. refreshView rebuilds the adapter from the core's message
 * list. If the view already showed the last message, it stays at the bottom. refreshView runs on
 * view creation, resume, the data-update broadcast and each ChatEvent. The content view is
 * inflated once and reused.
 */
package com.pridarix.ui.conference.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pridarix.R;
import com.pridarix.adapter.TabChatRecycleViewAdapter;
import com.pridarix.common.FileUtils;
import com.pridarix.config.StoragePaths;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.conference.QueueForFloorsActivity;
import com.pridarix.ui.preview.PreviewChatImageActivity;
import com.obvora.data.chat.ChatMessage;
import com.obvora.data.chat.ImageContent;
import com.obvora.data.chat.ImageMessageContent;
import com.obvora.data.conference.impl.ConferenceCore;
import com.obvora.data.session.impl.SessionManager;
import com.obvora.event.ChatEvent;
import com.obvora.event.ConferenceEvent;
import com.obvora.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class ConfenenceTabChatFragment extends BaseTabConferenceFragment {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TabChatRecycleViewAdapter adapter;
    private View emptyView;

    private void previewImage(String previewImgUrl) {
        final ConferenceCore conferenceCore = activityListener.getConferenceCore();
        if (conferenceCore != null) {
            ArrayList<ChatMessage> messages = conferenceCore.getChatMessages();
            int index = 0, position = -1;
            String source;
            ArrayList<String> images = new ArrayList<String>();
            for (ChatMessage msg : messages) {
                if (TextUtils.equals(msg.getType(), "img")) {
                    ImageContent content = (ImageContent) msg.getContent();
                    if (content instanceof ImageMessageContent) {
                        source = "file://" + ((ImageMessageContent)content).getLocalPath();
                    } else {
                        source = content.getUrl();
                    }
                    if (TextUtils.equals(source, previewImgUrl)) {
                        position = index;
                    }
                    images.add(source);
                    index++;
                }
            }
            // No preview opens when the conference has no image messages.
            if (images.size() > 0) {
                PreviewChatImageActivity.start(getActivity(), position,
                        images.toArray(new String[images.size()]));
            }
        }
    }

    public static Fragment newInstance() {
        ConfenenceTabChatFragment fragment = new ConfenenceTabChatFragment();
        return fragment;
    }

    @Override
    public void onFilesSelected(final ArrayList<String> selectedFiles) {
        new Thread() {
            @Override
            public void run() {
                for (String path : selectedFiles) {
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        File destFile = new File(StoragePaths.IMAGE_DIR, file.getName());
                        if (!FileUtils.copyFile(file, destFile)) {
                            destFile = file;
                        }
                        activityListener.getConferenceCore().sendImage(destFile.getAbsolutePath());
                    }
                }
            }
        }.start();
    }

    @Override
    protected void refreshView() {
        final ConferenceCore conferenceCore = activityListener.getConferenceCore();
        if (conferenceCore != null) {
            // Read before the adapter changes. If the last item was fully visible, for example
            // position 9 of 10 items, the list moves to the new last message. If the user had
            // scrolled up, it stays where it is.
            int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
            int prevItemCount = adapter.getItemCount();
            ArrayList<ChatMessage> messageList = conferenceCore.getChatMessages();
            emptyView.setVisibility(messageList.size() == 0 ? View.VISIBLE : View.INVISIBLE);
            adapter.setMessages(messageList);
            adapter.notifyDataSetChanged();
            if (lastVisiblePosition == prevItemCount - 1) {
                try {
                    // Any exception from scrolling is only logged, so the refresh still completes.
                    layoutManager.scrollToPosition(messageList.size() - 1);
                } catch (Exception e) {
                    Logger.printException(e);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its adapter and listeners are built only on the first call, then kept in
        // contentView and reused later.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_conftab_chat_layout, container, false);
            recyclerView = (RecyclerView) contentView.findViewById(R.id.chat_recyclerview);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new TabChatRecycleViewAdapter(getActivity(), SessionManager.getInstance().getCurrentUser().getUserId(), SessionManager.getInstance().getCurrentUser().getDisplayName(), activityListener);
            adapter.setChatListener(new TabChatRecycleViewAdapter.ChatItemListener() {
                @Override
                public void onFloorRequestClick() {
                    // The queue screen opens only when the core allows queueing for the floor.
                    if (activityListener.getConferenceCore().canQueueForFloor()) {
                        QueueForFloorsActivity.start(getActivity(), activityListener.getConferenceInfo().getId());
                    }
                }

                @Override
                public void onImageClick(String previewImgUrl) {
                    previewImage(previewImgUrl);
                }
            });
            recyclerView.setAdapter(adapter);
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the list hides the input panel, which assumes
                    // ConferenceMainTabActivity is the host; any failure is logged. Returning
                    // false leaves the touch to the list so it still scrolls.
                    try {
                        ((ConferenceMainTabActivity) getActivity()).hideInputPanel();
                    } catch (Exception e) {
                        Logger.printException(e);
                    }
                    return false;
                }
            });
            emptyView = (View) contentView.findViewById(R.id.empty_view);
        }
        refreshView();

        // A reused view may still be attached to an old container. It is detached first because a
        // view cannot have two parents.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeView(contentView);
        }
        return contentView;
    }

    @Override
    public void onEvent(ConferenceEvent event) {
        if (event instanceof ChatEvent) {
            refreshView();
            // Events flagged scrollToBottom animate to the last message even if the user had
            // scrolled up.
            if (((ChatEvent) event).scrollToBottom) {
                recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
            }
        }
    }

}
