/*
 * Shows a conference's chat messages in a RecyclerView, loading the full list from the host's
 * session through refreshMessages and appending new ones from sticky main-thread EventBus events.
 * Adapter callbacks lead to image preview, resending, the floor-queue screen, a zoomed text view,
 * and long-press menus that copy text or call sendTalkerMessage with a message id. Picked images
 * are compressed on a worker thread and sent from the main thread. The activity must implement
 * BottomScrollListener to hear the list's bottom state, and touching the list asks
 * ConferenceMainTabActivity to reset its chat input.
 */
package com.pridarix.ui.conference.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridarix.R;
import com.pridarix.adapter.MessageAdapter2;
import com.pridarix.config.AppPaths;
import com.pridarix.model.UploadManager;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.conference.MessageZoomOutActivity;
import com.pridarix.ui.conference.QueueForFloorsActivity;
import com.pridarix.ui.preview.PreviewChatImageActivity;
import com.obvora.event.BaseEvent;
import com.obvora.event.user.MessageEvent;
import com.obvora.event.user.ModelEvent;
import com.obvora.event.user.SilentModelEvent;
import com.obvora.event.user.TextEvent;
import com.obvora.model.call.VoipCallSession;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.z.KnockContent;
import com.obvora.model.z.Message2;

import app.notify.CrashLogger;
import app.logging.LogUtils;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatMessageFragment extends BaseConferenceFragment {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MessageAdapter2 messageAdapter;
    /**
     * The hosting activity, set in onContextReady; it receives the list's bottom state.
     */
    private BottomScrollListener scrollListener;

    public static Fragment newInstance() {
        return new ChatMessageFragment();
    }

    /**
     * Called with true when scrolling reaches the end, and from onEvent with a value built from
     * the item and child counts.
     */
    public interface BottomScrollListener {
        void onBottomStateChanged(boolean atBottom);
    }

    private void previewImage(String url) {
        // 还未加载
        VoipCallSession recordInfo = host.getRecordInfo();
        if (recordInfo == null) {
            return;
        }
        ArrayList<String> previewParts = new ArrayList<>();
        // findImageIndex fills previewParts with the images to page through and returns the tapped
        // one's index; the preview opens only when at least one image was collected.
        int index = messageAdapter.findImageIndex(url, previewParts);
        if (previewParts.size() > 0) {
            PreviewChatImageActivity.launch(getActivity(), index,
                    previewParts.toArray(new String[0]));
        }
    }

    @Override
    protected void onContextReady(Context context) {
        super.onContextReady(context);
        // super runs first and already requires ConferenceInfoProvider, so the activity must
        // implement both interfaces.
        if (!(context instanceof BottomScrollListener)) {
            throw new ClassCastException("error: activity must be implements interface " + BottomScrollListener.class);
        }
        scrollListener = (BottomScrollListener) context;
    }

    @Override
    public void handleSelectedFiles(ArrayList<String> result) {
        final ArrayList<String> paths = result;
        // The activity is captured on the calling thread because the worker needs it to post each
        // send back to the main thread.
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                File outfile;
                File file;
                // Paths are handled one at a time and each send is posted separately, so images go
                // out in the order picked; empty paths are skipped.
                for (String filepath : paths) {
                    if (TextUtils.isEmpty(filepath)) {
                        continue;
                    }
                    outfile = new File(filepath);
                    // The compressed copy keeps the source file name, in its own folder inside the
                    // image cache. For example, a.jpg becomes IMAGE_CACHE_DIR/<n>/a.jpg. If
                    // compression fails, the original file is sent.
                    file = new File(new File(AppPaths.IMAGE_CACHE_DIR, String.valueOf(System.nanoTime())), outfile.getName());
                    if (UploadManager.compressImage(outfile, file)) {
                        outfile = file;
                    }
                    // 回到主线程
                    final File finalFile = outfile;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The session is read when the post runs, and sendImageMessage is
                            // called on the main thread.
                            host.getRecordInfo().sendImageMessage(finalFile.getAbsolutePath());
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected void refreshMessages() {
        VoipCallSession recordInfo = host.getRecordInfo();
        if (recordInfo == null) {
            return;
        }
        // The session's list goes to the adapter, and the view then jumps to its last item.
        ArrayList<Message2> messages = recordInfo.getVideos();
        messageAdapter.setMessages(messages);
        messageAdapter.notifyDataSetChanged();

        try {
            // With no messages the target is -1; any exception from the jump is logged rather than
            // breaking the refresh.
            layoutManager.scrollToPosition(messageAdapter.getItemCount() - 1);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    /**
     * true animates the scroll and false jumps; both target the last adapter position.
     */
    public void scrollToBottom(boolean smooth) {
        if (smooth) {
            recyclerView.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
        } else {
            recyclerView.scrollToPosition(messageAdapter.getItemCount() - 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_chat_message, container, false);
            recyclerView = rootView.findViewById(R.id.rv_chatting_list);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // 到底了
                    if (!recyclerView.canScrollVertically(1)) {
                        scrollListener.onBottomStateChanged(true);
                    }
                }
            });
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            messageAdapter = new MessageAdapter2(getActivity(),
                    SessionManager.getInstance().getUser().getUserId(),
                    SessionManager.getInstance().getUser().getNickname());

            messageAdapter.setActionListener(new MessageAdapter2.MessageActionListener() {

                @Override
                public void onImageClick(String url) {
                    previewImage(url);
                }

                @Override
                public void onStatusClick(Message2 message) {
                    host.getRecordInfo().sendMessage(message);
                }

                @Override
                public void onItemClick() {
                    // 管理员可打开发言排队窗口
                    if (host.getRecordInfo().isHostOrSelf()) {
                        QueueForFloorsActivity.launch(getActivity(), host.getConferenceArgument().getConferenceId());
                    }
                }

                @Override
                public void onTextDoubleTap(String text) {
                    MessageZoomOutActivity.showMessage(getActivity(), text);
                }
            });

            messageAdapter.setLongClickListener(new MessageAdapter2.OnMessageLongClickListener() {
                @Override
                public void onTextLongClick(View anchor, String videoId, String content) {
                    PopupMenu popup = new PopupMenu(getActivity(), anchor);
                    // 复制 (id 257) is added only when there is text to copy; 撤回 (id 256) is always
                    // offered and calls sendTalkerMessage with the message id.
                    if (!TextUtils.isEmpty(content)) {
                        Menu menu = popup.getMenu();
                        menu.add(Menu.NONE, 257, Menu.NONE, "复制");
                    }
                    Menu menu = popup.getMenu();
                    menu.add(Menu.NONE, 256, Menu.NONE, "撤回");
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int menuId = item.getItemId();
                            if (menuId == 256) {
                                host.getRecordInfo().sendTalkerMessage(videoId);
                            } else if (menuId == 257) {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                if (clipboard != null) {
                                    ClipData clip = ClipData.newPlainText("simple text", content);
                                    clipboard.setPrimaryClip(clip);
                                    showToast("已复制");
                                }
                            }
                            // Returning false tells PopupMenu the click wasn't consumed; the
                            // chosen action has already run.
                            return false;
                        }
                    });
                    popup.show();
                }

                @Override
                public void onMediaLongClick(View anchor, String videoId, String content) {
                    // 不是管理员没有权限
                    if (!host.getRecordInfo().isHostOrSelf()) {
                        return;
                    }
                    PopupMenu popup = new PopupMenu(getActivity(), anchor);
                    // Same ids as the text menu: 256, labelled 屏蔽 here, also calls
                    // sendTalkerMessage, and 257 copies content.
                    if (!TextUtils.isEmpty(content)) {
                        Menu menu = popup.getMenu();
                        menu.add(Menu.NONE, 257, Menu.NONE, "复制");
                    }
                    Menu menu = popup.getMenu();
                    menu.add(Menu.NONE, 256, Menu.NONE, "屏蔽");
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int menuId = item.getItemId();
                            if (menuId == 256) {
                                host.getRecordInfo().sendTalkerMessage(videoId);
                            } else if (menuId == 257) {
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                if (clipboard != null) {
                                    ClipData clip = ClipData.newPlainText("simple text", content);
                                    clipboard.setPrimaryClip(clip);
                                    showToast("已复制");
                                }
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
            recyclerView.setAdapter(messageAdapter);
            // Under any other activity the cast throws and is logged; calling performClick keeps
            // normal click and accessibility handling.
            recyclerView.setOnTouchListener((v, event) -> {
                try {
                    ((ConferenceMainTabActivity) getActivity()).resetChatInput();
                } catch (Exception e) {
                    CrashLogger.logException(e);
                }
                return v.performClick();
            });
        }

        // Runs on every view creation, not only the first, so a reused view shows the session's
        // current list.
        refreshMessages();

        // The cached tree is detached from its old container, since a view can have only one
        // parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BaseEvent event) {
        if (event instanceof SilentModelEvent) {
            SilentModelEvent se = (SilentModelEvent) event;
            // Bottom state is taken before the new message is added. With 10 items and the last
            // visible at 9, atBottom is true and the list scrolls to index 10, the new 11th item;
            // with the last visible at 6, the list stays put and the activity is told instead. A
            // silent event always counts as at bottom.
            boolean atBottom = false;
            if (!se.silent) {
                int lastVisiblePos = layoutManager.findLastVisibleItemPosition();
                int itemCount = messageAdapter.getItemCount();
                if (itemCount == 0 || lastVisiblePos == itemCount - 1) {
                    atBottom = true;
                }
            } else {
                atBottom = true;
            }
            Message2 model = se.model;
            // This check comes after atBottom is worked out but before the add, so a skipped
            // message changes neither the list nor the scroll.
            if (model.getContent() instanceof KnockContent) {
                // 不显示 KnockContent 类型的消息
                return;
            }
            messageAdapter.add(model);
            messageAdapter.notifyDataSetChanged();
            try {
                int num = messageAdapter.getItemCount();
                if (se.silent) {
                    recyclerView.smoothScrollToPosition(num - 1);
                } else if (atBottom) {
                    recyclerView.smoothScrollToPosition(num - 1);
                } else {
                    LogUtils.logDebug("jdoe", "child:" + layoutManager.getChildCount() + " count:" + num);
                    // Off the bottom, the activity is passed whether the item count is below the
                    // number of children currently laid out.
                    scrollListener.onBottomStateChanged(num < layoutManager.getChildCount());
                }
            } catch (Exception e) {
                CrashLogger.logException(e);
            }
        } else if (event instanceof ModelEvent) {
            // 消息状态更新
            Message2 newModel = ((ModelEvent) event).model;
            if (newModel != null) {
                // The event's message is removed from the adapter and the list redrawn; a null
                // model is ignored.
                messageAdapter.remove(newModel);
                messageAdapter.notifyDataSetChanged();
            }
        } else if (event instanceof MessageEvent) {
            // A MessageEvent only redraws, while a TextEvent reloads the whole list from the
            // session through refreshMessages.
            messageAdapter.notifyDataSetChanged();
        } else if (event instanceof TextEvent) {
            refreshMessages();
        }
    }
}
