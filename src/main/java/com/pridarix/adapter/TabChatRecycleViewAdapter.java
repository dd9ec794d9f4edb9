/*
 * Renders a conference chat as a RecyclerView list in which each Message2 maps to one of ten row
 * kinds: sent or received text, sent or received images, system notices, four floor-request status
 * notices, and an unsupported fallback. getItemViewType picks the kind from the content class, the
 * status code and whether the sender equals currentUserId. createItemViewHolder inflates the
 * matching layout and holder, and onBindViewHolder hands the message and its position to that
 * holder's bindMessage. Clicks leave through ChatItemListener for opening images and floor
 * requests, and through ConferenceActivityListener's message handler for resending failed sent
 * messages.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.pridarix.R;
import com.pridarix.adapter.base.BaseRecycleViewHolder;
import com.pridarix.adapter.base.BaseRecyclerViewAdapter;
import com.pridarix.listener.ConferenceActivityListener;
import com.pridarix.util.ImageLoader;
import com.obvora.model.z.Content;
import com.obvora.model.z.LocalImageContent;
import com.obvora.model.z.MediaContent;
import com.obvora.model.z.Message2;
import com.obvora.model.z.StatusContent;
import com.obvora.model.z.SystemContent;
import com.obvora.model.z.TextContent;

import java.util.ArrayList;

public class TabChatRecycleViewAdapter extends BaseRecyclerViewAdapter {
    /**
     * Built once in the constructor and shared by both image holders for drawing the picture.
     */
    final private DisplayImageOptions imageOptions;

    // 连续发言之间显示时间戳的间隔
    final private int messageGapMillis = 5 * 60;

    /**
     * Compared with each message's sender to split sent rows from received rows.
     */
    private final String currentUserId;
    /**
     * Sent rows show this avatar rather than one taken from the message.
     */
    private final String userAvatarUrl;
    /**
     * Supplies the message handler that resends a failed sent message when its failure indicator
     * is tapped.
     */
    private ConferenceActivityListener messageActionListener;
    /**
     * Optional; image taps and floor-request taps are dropped while this is null.
     */
    private ChatItemListener chatListener;

    public TabChatRecycleViewAdapter(Context context, String currentUserId, String currentUserAvatarUrl,
                                     ConferenceActivityListener listener) {
        // Starts with an empty list that setMessages fills later.
        super(context, new ArrayList<Message2>());

        // Universal Image Loader options: keep the old bitmap while loading, show default_picture
        // during loading and default_error for an empty URI or a failure, cache in memory and on
        // disk, scale to the exact target size in RGB_565 honoring EXIF orientation, and fade in
        // over 50 ms.
        imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false)
                .showImageForEmptyUri(R.drawable.default_error)
                .showImageOnFail(R.drawable.default_error)
                .showImageOnLoading(R.drawable.default_picture)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(50))
                .build();

        this.currentUserId = currentUserId;
        this.userAvatarUrl = currentUserAvatarUrl;
        this.messageActionListener = listener;
    }

    public void setChatListener(ChatItemListener chatItemListener) {
        chatListener = chatItemListener;
    }

    /**
     * Replaces all items with messageList in the same order; nothing here notifies the
     * RecyclerView of the change.
     */
    public void setMessages(ArrayList<Message2> messageList) {
        items.clear();
        items.addAll(messageList);
    }

    // 发言申请消息类型对应的视图类型
    private int toViewType(StatusContent content) {
        // Status 1 maps to the request row (5), 0 to cancel (6), 2 to reject (7) and 3 to allow
        // (8). Any other status gives -1, which createItemViewHolder turns into the unsupported
        // row.
        int type = content.getStatus();

        if (type == 1) {
            return 5;
        } else if (type == 3) {
            return 8;
        } else if (type == 2) {
            return 7;
        } else if (type == 0) {
            return 6;
        } else {
            return -1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null message or null content gives -1. System and status content are checked before
        // the sender, so those rows look the same whoever sent them.
        Message2 message = (Message2) items.get(position);
        if (message == null) {
            return -1;
        }

        Content content = message.getContent();
        if (content == null) {
            return -1;
        }

        if (content instanceof SystemContent) {
            return 4;
        }

        if (content instanceof StatusContent) {
            return toViewType((StatusContent) content);
        }

        // TextUtils.equals treats two nulls as equal, so a message without a sender counts as sent
        // when currentUserId is also null. Example: TextContent from the current user gives 0 and
        // from anyone else gives 1; a content class that is neither text nor media gives -1.
        if (TextUtils.equals(message.getFrom(), currentUserId)) {
            if (content instanceof TextContent) {
                return 0;
            } else if (content instanceof MediaContent) {
                return 2;
            }
        } else {
            if (content instanceof TextContent) {
                return 1;
            } else if (content instanceof MediaContent) {
                return 3;
            }
        }

        return -1;
    }

    /**
     * The view type alone chooses the layout and holder; -1 and every unlisted number fall to the
     * unsupported layout, so each branch yields a holder.
     */
    public BaseMessageViewHolder createItemViewHolder(ViewGroup viewGroup, int i) {
        View view;
        BaseMessageViewHolder holder;

        if (i == 0) {
            view = inflater.inflate(R.layout.item_chat_send_msgtxt_layout, viewGroup, false);
            holder = new SentTextViewHolder(view);
        } else if (i == 2) {
            view = inflater.inflate(R.layout.item_chat_send_msgimg_layout, viewGroup, false);
            holder = new SentImageViewHolder(view);
        } else if (i == 1) {
            view = inflater.inflate(R.layout.item_chat_recv_msgtxt_layout, viewGroup, false);
            holder = new ReceivedTextViewHolder(view);
        } else if (i == 3) {
            view = inflater.inflate(R.layout.item_chat_recv_msgimg_layout, viewGroup, false);
            holder = new ReceivedImageViewHolder(view);
        } else if (i == 4) {
            view = inflater.inflate(R.layout.item_chat_sys_info_layout, viewGroup, false);
            holder = new SystemInfoViewHolder(view);
        } else if (i == 5) {
            view = inflater.inflate(R.layout.item_chat_floor_request_layout, viewGroup, false);
            holder = new FloorRequestViewHolder(view);
        } else if (i == 8) {
            view = inflater.inflate(R.layout.item_chat_floor_allow_layout, viewGroup, false);
            holder = new FloorAllowViewHolder(view);
        } else if (i == 6) {
            view = inflater.inflate(R.layout.item_chat_floor_cancel_layout, viewGroup, false);
            holder = new FloorCancelViewHolder(view);
        } else if (i == 7) {
            view = inflater.inflate(R.layout.item_chat_floor_reject_layout, viewGroup, false);
            holder = new FloorRejectViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.item_chat_unsupport_layout, viewGroup, false);
            holder = new UnsupportedViewHolder(view);
        }

        return holder;
    }

    public void bindItemViewHolder(BaseMessageViewHolder viewHolder, int i) {
        // The cast assumes items holds only Message2 objects; the position is passed on so the
        // holder can look at the previous message.
        viewHolder.bindMessage((Message2) items.get(i), i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((BaseMessageViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }

    /**
     * Base for every chat row. bindMessage receives the position so a row can compare its time
     * with the previous message, and the empty onClick lets rows with nothing to tap skip an
     * override.
     */
    abstract class BaseMessageViewHolder extends BaseRecycleViewHolder {
        BaseMessageViewHolder(View arg) {
            super(arg);
        }

        public abstract void bindMessage(Message2 message, int position);

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Fallback for view type -1 and unknown types; nothing is bound, so the inflated layout shows
     * unchanged.
     */
    private class UnsupportedViewHolder extends BaseMessageViewHolder {
        UnsupportedViewHolder(View arg) {
            super(arg);
        }

        @Override
        public void bindMessage(Message2 message, int position) {

        }
    }

    private class FloorRejectViewHolder extends BaseMessageViewHolder {
        private TextView timestampView;
        private TextView messageView;

        FloorRejectViewHolder(View arg) {
            super(arg);
            timestampView = (TextView) arg.findViewById(R.id.timestamp_textview);
            messageView = (TextView) arg.findViewById(R.id.msg_textview);
        }

        @Override
        public void bindMessage(Message2 message, int position) {
            // The first row always shows its time. Later rows show it only when more than
            // messageGapMillis (300, in getTimestamp() units) has passed since the previous
            // message. Example: previous 1000 and this 1250 differ by 250, so the time is hidden;
            // 1400 gives 400, so it shows. Each later holder repeats this rule.
            if (position == 0) {
                timestampView.setVisibility(View.VISIBLE);
            } else {
                Message2 preMessage = (Message2) getItem(position - 1);
                long time = message.getTimestamp() - preMessage.getTimestamp();
                timestampView.setVisibility(time > messageGapMillis ? View.VISIBLE : View.GONE);
            }

            timestampView.setText(message.getTimeText());

            String s = message.getNickname() + "的发言申请被拒绝";
            SpannableString spannableString = new SpannableString(s);
            String str = "被拒绝";
            // The suffix is part of s by construction, so indexOf finds it. Example: nickname "AB"
            // gives "AB的发言申请被拒绝", where the suffix starts at index 7 and the red span covers 7 to
            // 10.
            int index = s.indexOf(str);
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), index, index + str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(spannableString);
        }
    }

    private class FloorCancelViewHolder extends BaseMessageViewHolder {
        private TextView timestampView;
        private TextView messageView;

        FloorCancelViewHolder(View arg) {
            super(arg);
            timestampView = (TextView) arg.findViewById(R.id.timestamp_textview);
            messageView = (TextView) arg.findViewById(R.id.msg_textview);
        }

        @Override
        public void bindMessage(Message2 message, int position) {
            if (position == 0) {
                timestampView.setVisibility(View.VISIBLE);
            } else {
                Message2 preMessage = (Message2) getItem(position - 1);
                long time = message.getTimestamp() - preMessage.getTimestamp();
                timestampView.setVisibility(time > messageGapMillis ? View.VISIBLE : View.GONE);
            }

            timestampView.setText(message.getTimeText());
            // Plain text with no coloring, unlike the reject and allow rows.
            String s = message.getNickname() + "撤销发言申请";
            messageView.setText(s);
        }
    }

    private class FloorAllowViewHolder extends BaseMessageViewHolder {
        private TextView timestampView;
        private TextView messageView;

        FloorAllowViewHolder(View arg) {
            super(arg);
            timestampView = (TextView) arg.findViewById(R.id.timestamp_textview);
            messageView = (TextView) arg.findViewById(R.id.msg_textview);
        }

        @Override
        public void bindMessage(Message2 message, int position) {
            if (position == 0) {
                timestampView.setVisibility(View.VISIBLE);
            } else {
                Message2 preMessage = (Message2) getItem(position - 1);
                long time = message.getTimestamp() - preMessage.getTimestamp();
                timestampView.setVisibility(time > messageGapMillis ? View.VISIBLE : View.GONE);
            }

            timestampView.setText(message.getTimeText());

            String s = message.getNickname() + "的发言申请已通过";
            SpannableString spannableString = new SpannableString(s);
            String str = "已通过";
            // Same span logic as the reject row, but in green #009900; for nickname "AB" it covers
            // indices 7 to 10.
            int index = s.indexOf(str);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#009900")), index, index + str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(spannableString);
        }
    }

    private class FloorRequestViewHolder extends BaseMessageViewHolder {
        private TextView timestampView;
        private TextView nameTextView;
        private ImageView avatarImageView;

        FloorRequestViewHolder(View arg) {
            super(arg);
            timestampView = (TextView) arg.findViewById(R.id.timestamp_textview);
            nameTextView = (TextView) arg.findViewById(R.id.name_textview);
            avatarImageView = (ImageView) arg.findViewById(R.id.avatar_imageview);

            // The whole row is clickable and reports through chatListener without passing the
            // message.
            itemView.setOnClickListener(this);
        }

        @Override
        public void bindMessage(Message2 message, int position) {
            if (position == 0) {
                timestampView.setVisibility(View.VISIBLE);
            } else {
                Message2 preMessage = (Message2) getItem(position - 1);
                long time = message.getTimestamp() - preMessage.getTimestamp();
                timestampView.setVisibility(time > messageGapMillis ? View.VISIBLE : View.GONE);
            }

            timestampView.setText(message.getTimeText());
            nameTextView.setText(message.getNickname());
            // Unlike sent rows, this avatar comes from the message itself.
            ImageLoader.display(message.getAvatar(), avatarImageView);
        }

        @Override
        public void onClick(View v) {
            if (chatListener != null) {
                chatListener.onFloorRequestClick();
            }
        }
    }

    private class SentTextViewHolder extends BaseMessageViewHolder {
        /**
         * Kept from the last bind so a tap on the failure indicator resends the message currently
         * shown.
         */
        private Message2 message;
        private TextView timestampView;
        private ImageView avatarImageView;
        private TextView contentTextView;
        private View progressBarView;
        private View statusView;

        SentTextViewHolder(View arg) {
            super(arg);
            timestampView = (TextView) arg.findViewById(R.id.timestamp_txtview);
            avatarImageView = (ImageView) arg.findViewById(R.id.avatar_imgview);
            contentTextView = (TextView) arg.findViewById(R.id.chatcontent_txtview);
            progressBarView = arg.findViewById(R.id.sending_progressbar);
            statusView = arg.findViewById(R.id.msg_status_view);

            // Only the failure indicator is clickable in this row.
            statusView.setOnClickListener(this);
        }

        @Override
        public void bindMessage(Message2 message, int position) {
            this.message = message;

            if (position == 0) {
                timestampView.setVisibility(View.VISIBLE);
            } else {
                Message2 preMessage = (Message2) getItem(position - 1);
                long time = message.getTimestamp() - preMessage.getTimestamp();
                timestampView.setVisibility(time > messageGapMillis ? View.VISIBLE : View.GONE);
            }

            timestampView.setText(message.getTimeText());

            Content messageContent = message.getContent();
            // View type 0 is assigned only to TextContent, so the cast holds.
            String s = messageContent != null ? ((TextContent) messageContent).getText() : "";
            contentTextView.setText(s);

            // 状态 1：发送中，-1：发送失败
            progressBarView.setVisibility(message.getStatus() == 1 ? View.VISIBLE : View.INVISIBLE);
            // INVISIBLE rather than GONE keeps the indicators' space reserved; status 2 or any
            // other value hides both.
            statusView.setVisibility(message.getStatus() == -1 ? View.VISIBLE : View.INVISIBLE);
            // Sent rows use the current user's avatar given to the constructor.
            ImageLoader.display(userAvatarUrl, avatarImageView);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);

            // Resends only when the failure indicator was tapped and a message has been bound.
            if (v.getId() == R.id.msg_status_view && message != null) {
                messageActionListener.getMessageHandler().resend(message);
            }
        }
    }

    private class ReceivedTextViewHolder extends BaseMessageViewHolder {
        private TextView timestampView;
        private ImageView avatarImageView;
        private TextView contentTextView;
        private TextView usernameTextView;

        ReceivedTextViewHolder(View arg) {
            super(arg);
            timestampView = (TextView) arg.findViewById(R.id.timestamp_txtview);
            avatarImageView = (ImageView) arg.findViewById(R.id.avatar_imgview);
            contentTextView = (TextView) arg.findViewById(R.id.chatcontent_txtview);
            usernameTextView = (TextView) arg.findViewById(R.id.username_textview);
        }

        @Override
        public void bindMessage(Message2 message, int position) {
            if (position == 0) {
                timestampView.setVisibility(View.VISIBLE);
            } else {
                Message2 preMessage = (Message2) getItem(position - 1);
                long time = message.getTimestamp() - preMessage.getTimestamp();
                timestampView.setVisibility(time > messageGapMillis ? View.VISIBLE : View.GONE);
            }

            timestampView.setText(message.getTimeText());
            Content messageContent = message.getContent();
            String s = messageContent != null ? ((TextContent) messageContent).getText() : "";
            contentTextView.setText(s);

            String username = message.getNickname();
            String avatarUrl = message.getAvatar();
            // A missing or empty nickname removes the name line entirely.
            usernameTextView.setVisibility(!TextUtils.isEmpty(username) ? View.VISIBLE : View.GONE);
            usernameTextView.setText(username);

            ImageLoader.display(avatarUrl, avatarImageView);
        }
    }

    private class SentImageViewHolder extends BaseMessageViewHolder {
        private String imageUrl;
        private Message2 message;
        private TextView timestampView;
        private ImageView avatarImageView;
        private ImageView pictureImageView;
        private View statusView;
        private View loadingLayout;
        private ProgressBar loadingProgressBar;
        private TextView percentageTextView;

        SentImageViewHolder(View arg) {
            super(arg);
            timestampView = (TextView) arg.findViewById(R.id.timestamp_txtview);
            avatarImageView = (ImageView) arg.findViewById(R.id.avatar_imgview);
            pictureImageView = (ImageView) arg.findViewById(R.id.send_picture_imgview);
            statusView = arg.findViewById(R.id.msg_status_view);

            loadingLayout = arg.findViewById(R.id.loading_layout);
            loadingProgressBar = (ProgressBar) arg.findViewById(R.id.loading_progressbar);
            percentageTextView = (TextView) arg.findViewById(R.id.percentage_txtview);

            pictureImageView.setOnClickListener(this);
            statusView.setOnClickListener(this);
        }

        @Override
        public void bindMessage(Message2 message, int position) {
            this.message = message;
            if (position == 0) {
                timestampView.setVisibility(View.VISIBLE);
            } else {
                Message2 preMessage = (Message2) getItem(position - 1);
                long time = message.getTimestamp() - preMessage.getTimestamp();
                timestampView.setVisibility(time > messageGapMillis ? View.VISIBLE : View.GONE);
            }

            timestampView.setText(message.getTimeText());
            statusView.setVisibility(message.getStatus() == -1 ? View.VISIBLE : View.INVISIBLE);
            ImageLoader.display(userAvatarUrl, avatarImageView);

            Content messageContent = message.getContent();
            if (messageContent instanceof MediaContent) {
                if (messageContent instanceof LocalImageContent) {
                    imageUrl = "file://" + ((LocalImageContent) messageContent).getLocalPath();
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageUrl, pictureImageView, imageOptions);
                } else {
                    MediaContent imageContent = (MediaContent) messageContent;
                    imageUrl = imageContent.getUrl();
                    // Remote images show the thumbnail in the row and keep the full URL for the
                    // tap.
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageContent.getThumb(), pictureImageView, imageOptions);
                }

                // 状态 2：发送成功，-1：发送失败，1：发送中
                int status = message.getStatus();
                // Success or failure hides the upload overlay. While sending it is shown with an
                // empty percentage, since no progress is reported here.
                if (status == 2 || status == -1) {
                    loadingLayout.setVisibility(View.INVISIBLE);
                    loadingProgressBar.setVisibility(View.INVISIBLE);
                } else if (status == 1) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    percentageTextView.setText("");
                }
            } else {
                // Content that is not media shows the error picture and no overlay.
                pictureImageView.setImageResource(R.drawable.default_error);
                loadingLayout.setVisibility(View.INVISIBLE);
                loadingProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);

            // A picture tap opens imageUrl through chatListener when it is set; a tap on the
            // failure indicator resends the bound message.
            if (v.getId() == R.id.send_picture_imgview && !TextUtils.isEmpty(imageUrl)) {
                if (chatListener != null) {
                    chatListener.onImageClick(imageUrl);
                }
            } else if (v.getId() == R.id.msg_status_view && message != null) {
                messageActionListener.getMessageHandler().resend(message);
            }
        }
    }

    private class SystemInfoViewHolder extends BaseMessageViewHolder {
        private TextView timestampView;
        private TextView systemInfoView;

        SystemInfoViewHolder(View arg) {
            super(arg);
            timestampView = (TextView) arg.findViewById(R.id.timestamp_textview);
            systemInfoView = (TextView) arg.findViewById(R.id.sysinfo_textview);
        }

        @Override
        public void bindMessage(Message2 message, int position) {
            if (position == 0) {
                timestampView.setVisibility(View.VISIBLE);
            } else {
                Message2 preMessage = (Message2) getItem(position - 1);
                long time = message.getTimestamp() - preMessage.getTimestamp();
                timestampView.setVisibility(time > messageGapMillis ? View.VISIBLE : View.GONE);
            }

            timestampView.setText(message.getTimeText());
            Content content = message.getContent();
            // View type 4 is assigned only to SystemContent, so the cast holds.
            String s = content != null ? ((SystemContent) content).getMsg() : "";
            systemInfoView.setText(s);
        }
    }

    private class ReceivedImageViewHolder extends BaseMessageViewHolder {
        /**
         * Full-size URL set on each media bind and passed to onImageClick, while the row shows the
         * thumbnail.
         */
        private String imageUrl;
        private TextView timestampView;
        private ImageView avatarImageView;
        private TextView usernameTextView;
        private ImageView pictureImageView;
        private View loadingLayout;
        private ProgressBar loadingProgressBar;
        private TextView percentageTextView;

        ReceivedImageViewHolder(View arg) {
            super(arg);
            timestampView = (TextView) arg.findViewById(R.id.timestamp_txtview);
            avatarImageView = (ImageView) arg.findViewById(R.id.avatar_imgview);
            usernameTextView = (TextView) arg.findViewById(R.id.username_textview);
            pictureImageView = (ImageView) arg.findViewById(R.id.recv_picture_imgview);

            loadingLayout = arg.findViewById(R.id.loading_layout);
            loadingProgressBar = (ProgressBar) arg.findViewById(R.id.loading_progressbar);
            percentageTextView = (TextView) arg.findViewById(R.id.percentage_txtview);

            pictureImageView.setOnClickListener(this);
        }

        @Override
        public void bindMessage(Message2 message, int position) {
            if (position == 0) {
                timestampView.setVisibility(View.VISIBLE);
            } else {
                Message2 preMessage = (Message2) getItem(position - 1);
                long time = message.getTimestamp() - preMessage.getTimestamp();
                timestampView.setVisibility(time > messageGapMillis ? View.VISIBLE : View.GONE);
            }

            timestampView.setText(message.getTimeText());
            String username = message.getNickname();
            String avatarUrl = message.getAvatar();
            usernameTextView.setVisibility(!TextUtils.isEmpty(username) ? View.VISIBLE : View.GONE);
            usernameTextView.setText(username);
            ImageLoader.display(avatarUrl, avatarImageView);

            Content messageContent = message.getContent();
            if (messageContent instanceof MediaContent) {
                MediaContent imageContent = (MediaContent) messageContent;
                imageUrl = imageContent.getUrl();
                // The loading listener drives the overlay: it appears at 0% when loading starts
                // and hides when loading completes, fails or is cancelled.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageContent.getThumb(), pictureImageView, imageOptions,
                        new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                                loadingLayout.setVisibility(View.VISIBLE);
                                loadingProgressBar.setVisibility(View.VISIBLE);
                                percentageTextView.setText("0%");
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                loadingLayout.setVisibility(View.INVISIBLE);
                                loadingProgressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason fail) {
                                loadingLayout.setVisibility(View.INVISIBLE);
                                loadingProgressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                                loadingLayout.setVisibility(View.INVISIBLE);
                                loadingProgressBar.setVisibility(View.INVISIBLE);
                            }
                        }, new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String s, View view, int current, int total) {
                                // The percentage is computed as a double, then truncated; for
                                // example, 512 of 2048 gives 25%.
                                percentageTextView.setText((int) (current * 100.0 / total) + "%");
                            }
                        });
            } else {
                // Content that is not media shows the error picture and hides the overlay.
                pictureImageView.setImageResource(R.drawable.default_error);
                loadingLayout.setVisibility(View.INVISIBLE);
                loadingProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);

            // Only the picture is clickable; a tap does nothing while imageUrl is empty or
            // chatListener is null.
            if (v.getId() == R.id.recv_picture_imgview && !TextUtils.isEmpty(imageUrl)) {
                if (chatListener != null) {
                    chatListener.onImageClick(imageUrl);
                }
            }
        }
    }

    /**
     * Callbacks for row taps the adapter does not handle itself: opening a full image by its URL
     * and reacting to a floor-request row.
     */
    public interface ChatItemListener {
        public void onImageClick(String imageUrl);

        public void onFloorRequestClick();
    }
}
