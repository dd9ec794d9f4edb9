/*
 * Shows a chat as a RecyclerView list of Message2 items, each drawn by one of five holder kinds.
 * getItemViewType sorts a message by whether its sender matches currentUserId and by whether its
 * content is TextContent or MediaContent. onCreateViewHolder maps that number to a layout and
 * holder, and onBindViewHolder hands the message and its position to that holder's bind. Every
 * bind compares the message with the one before it to decide whether to show the time. Text
 * holders turn URL spans into LinkSpan taps that open WebViewActivity, and image holders report
 * taps on the picture to the OnFileClickListener.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.pridarix.R;
import com.pridarix.adapter.base.BaseViewHolder;
import com.pridarix.adapter.base.RecyclerListAdapter;
import com.pridarix.glide.ProgressImageLoader;
import com.pridarix.ui.WebViewActivity;
import com.pridarix.util.ImageLoader;
import com.obvora.model.z.Content;
import com.obvora.model.z.MediaContent;
import com.obvora.model.z.Message2;
import com.obvora.model.z.TextContent;

import java.util.ArrayList;

/**
 * 消息适配器
 */

public class MessageAdapter extends RecyclerListAdapter<MessageAdapter.MessageViewHolder, Message2> {

    /**
     * Base for every holder here: clicks on the row itself do nothing, and bind receives the
     * position so a holder can look up the previous message.
     */
    abstract class MessageViewHolder extends BaseViewHolder {

        MessageViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onClick(View v) {
            // Ignore
        }

        public abstract void bind(Message2 message, int position);

    }

    /**
     * Used for view type -1, that is a null message, null content, or content that is neither text
     * nor media; its bind leaves the empty layout as inflated.
     */
    private class EmptyMessageHolder extends MessageViewHolder {

        EmptyMessageHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(Message2 message, int position) {
            // Ignore
        }

    }

    /**
     * Holder for text sent by someone else, showing the nickname and avatar carried by the message
     * itself.
     */
    private class TextMessageHolder extends MessageViewHolder {

        private TextView timeView, contentView, nameView;

        private ImageView avatarView;

        TextMessageHolder(View itemView) {
            super(itemView);

            timeView = itemView.findViewById(R.id.message_item_time_view);
            avatarView = itemView.findViewById(R.id.message_item_avatar_view);
            contentView = itemView.findViewById(R.id.message_item_right_text_view);
            nameView = itemView.findViewById(R.id.message_item_name_view);
        }

        @Override
        public void bind(Message2 message, int position) {
            // 判断是否显示时间
            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                // The first row always shows its time. A later row shows it only when its
                // timestamp is more than 2 * 60 = 120 units after the previous message's: 1000
                // then 1150 gives 150 and shows it, while 1000 then 1100 gives 100 and hides it. A
                // null previous item counts as Long.MAX_VALUE, so the time shows.
                Message2 prevMessage = getItem(position - 1);
                long interval = prevMessage == null ? Long.MAX_VALUE
                        : message.getTimestamp() - prevMessage.getTimestamp();
                timeView.setVisibility(interval > 2 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(message.getTimeText());

            Content content = message.getContent();
            // The cast to TextContent holds because view type 1 is only given to messages whose
            // content is TextContent; null content becomes an empty string.
            contentView.setText(content != null ? ((TextContent)content).getText() : "");
            // Order matters here: links are rewritten on the text just set, then the custom
            // movement method is installed to turn taps on those spans into clicks.
            linkifyUrls(contentView);
            contentView.setMovementMethod(LinkTouchMovementMethod.getInstance());
            // With focus, click and long click off, the TextView itself takes none of those
            // events, and only span taps are handled, by the movement method.
            contentView.setFocusable(false);
            contentView.setClickable(false);
            contentView.setLongClickable(false);

            String name = message.getNickname();
            String avatar = message.getAvatar();
            // A missing nickname hides the name view, but the text is still set so a recycled row
            // does not keep the old name.
            nameView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            nameView.setText(name);
            ImageLoader.display(avatar, avatarView);
        }

    }

    /**
     * Holder for text sent by the current user. The avatar comes from the adapter's avatarUrl,
     * given to the constructor, not from the message, and the message status drives the sending
     * and failed markers.
     */
    private class SelfTextMessageHolder extends MessageViewHolder {

        private TextView timeView, contentView;

        private ImageView avatarView;

        private View statusIndicator, failedView;

        public SelfTextMessageHolder(View itemView) {
            super(itemView);

            timeView = itemView.findViewById(R.id.message_item_time_view);
            avatarView = itemView.findViewById(R.id.message_item_avatar_view);
            contentView = itemView.findViewById(R.id.message_item_right_text_view);
            statusIndicator = itemView.findViewById(R.id.message_item_right_pending);
            failedView = itemView.findViewById(R.id.message_item_right_failed);
        }

        @Override
        public void bind(Message2 message, int position) {
            // 判断是否显示时间
            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                // Same time rule as for text from others: the time shows only after a gap of more
                // than 120, or on the first row.
                Message2 prevMessage = getItem(position - 1);
                long interval = prevMessage == null ? Long.MAX_VALUE
                        : message.getTimestamp() - prevMessage.getTimestamp();
                timeView.setVisibility(interval > 2 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(message.getTimeText());

            Content content = message.getContent();
            contentView.setText(content != null ? ((TextContent)content).getText() : "");
            linkifyUrls(contentView);
            contentView.setMovementMethod(LinkTouchMovementMethod.getInstance());
            contentView.setFocusable(false);
            contentView.setClickable(false);
            contentView.setLongClickable(false);

            // INVISIBLE rather than GONE keeps the markers' space, so the bubble does not shift
            // when the status changes.
            int status = message.getStatus();

            // 1 表示发送中，-1 表示发送失败
            statusIndicator.setVisibility(status == 1 ? View.VISIBLE : View.INVISIBLE);
            failedView.setVisibility(status == -1 ? View.VISIBLE : View.INVISIBLE);

            ImageLoader.display(avatarUrl, avatarView);
        }

    }

    /**
     * Holder for media sent by others: it loads the thumbnail through ProgressImageLoader and
     * shows a percentage while the load runs.
     */
    private class ImageMessageHolder extends MessageViewHolder {

        private TextView timeView, nameView, progressText;

        private ImageView avatarView, imageView;

        private View progressContainer;

        private ProgressBar progressBar;

        /**
         * One option set per holder, used for each of its loads: crop to fill, the same
         * placeholder while loading and on error, and high request priority.
         */
        private final RequestOptions imageOptions = new RequestOptions().centerCrop()
                .placeholder(R.drawable.message_image_placeholder)
                .error(R.drawable.message_image_placeholder)
                .priority(Priority.HIGH);

        /**
         * Set in bind to the message id, which is what onClick passes to the listener.
         */
        private String messageUrl;

        ImageMessageHolder(View itemView) {
            super(itemView);

            timeView = itemView.findViewById(R.id.message_item_time_view);
            avatarView = itemView.findViewById(R.id.message_item_avatar_view);
            nameView = itemView.findViewById(R.id.message_item_name_view);
            imageView = itemView.findViewById(R.id.message_item_right_image_view);
            progressContainer = itemView.findViewById(R.id.message_item_progress_container);
            progressBar = itemView.findViewById(R.id.message_item_right_progress);
            progressText = itemView.findViewById(R.id.message_item_progress_text_view);

            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            // Only taps on the picture reach the listener, and only if one is set; the base
            // class's row click does nothing.
            if (v.getId() == R.id.message_item_right_image_view) {
                if (fileClickListener != null) {
                    fileClickListener.onFileClick(messageUrl);
                }
            }
        }

        @Override
        public void bind(Message2 message, int position) {
            // 判断是否显示时间
            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                Message2 prevMessage = getItem(position - 1);
                long interval = prevMessage == null ? Long.MAX_VALUE
                        : message.getTimestamp() - prevMessage.getTimestamp();
                timeView.setVisibility(interval > 2 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(message.getTimeText());

            messageUrl = message.getMsgId();
            String name = message.getNickname();
            String avatar = message.getAvatar();

            nameView.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            nameView.setText(name);
            ImageLoader.display(avatar, avatarView);

            Content content = message.getContent();
            // Anything other than MediaContent, null included, gets the error icon and hidden
            // progress, and no load is started.
            if (!(content instanceof MediaContent)) {
                imageView.setImageResource(R.drawable.message_image_error_icon);
                progressContainer.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                return;
            }

            MediaContent mediaContent = (MediaContent) content;

            // A new loader and callback are made on every bind, tied to this holder's image and
            // progress views.
            ProgressImageLoader loader = new ProgressImageLoader(this.imageView, this.progressBar);
            loader.setListener(new ProgressImageLoader.LoadCallback() {
                @Override
                public void onProgress(long finished, long total) {
                    String progressValue;
                    // Example: 512 finished of 2048 total gives 25%. When total is 0 or less the
                    // text shows 100% and no division happens.
                    if (total > 0) {
                        progressValue = (int) (finished * 100.0 / total) + "%";
                    } else {
                        progressValue = "100%";
                    }
                    progressText.setText(progressValue);
                }

                @Override
                public void onLoaded() {
                    // Both success and failure hide the progress overlay; on failure the error
                    // drawable in imageOptions is what remains.
                    progressContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onFailed() {
                    progressContainer.setVisibility(View.INVISIBLE);
                }
            });

            // The overlay is reset to visible at 0% before each load because a recycled holder may
            // have hidden it.
            progressContainer.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setText("0%");

            loader.load(mediaContent.getThumb(), imageOptions);
        }

    }

    /**
     * Holder for media sent by the current user: it loads the thumbnail with Glide, without
     * progress, and uses the adapter's avatarUrl.
     */
    private class PictureMessageHolder extends MessageViewHolder {

        private TextView timeView, progressText;

        private ImageView avatarView, imageView;

        private View placeholderView, progressView;

        private ProgressBar progressBar;

        private Message2 message;

        PictureMessageHolder(View itemView) {
            super(itemView);

            timeView = itemView.findViewById(R.id.message_item_time_view);
            avatarView = itemView.findViewById(R.id.message_item_avatar_view);
            imageView = itemView.findViewById(R.id.message_item_picture_view);
            placeholderView = itemView.findViewById(R.id.message_item_right_failed);
            progressView = itemView.findViewById(R.id.message_item_progress_container);
            progressBar = itemView.findViewById(R.id.message_item_right_progress);
            progressText = itemView.findViewById(R.id.message_item_progress_text_view);
            progressText.setText("");

            imageView.setOnClickListener(this);
        }

        @Override
        public void bind(Message2 message, int position) {
            // Kept so that onClick can report this message's id.
            this.message = message;

            // 判断是否显示时间
            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                Message2 prevMessage = getItem(position - 1);
                long interval = prevMessage == null ? Long.MAX_VALUE
                        : message.getTimestamp() - prevMessage.getTimestamp();
                timeView.setVisibility(interval > 2 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(message.getTimeText());
            // The failed marker shows only for status -1, the same value the own-text holder
            // treats as failed.
            placeholderView.setVisibility(message.getStatus() == -1 ? View.VISIBLE : View.INVISIBLE);
            ImageLoader.display(avatarUrl, avatarView);

            Content content = message.getContent();

            // This layout's progress views stay hidden; Glide's placeholder stands in while the
            // image loads.
            progressView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);

            // The cast holds because view type 2 is only given to messages whose content is
            // MediaContent.
            MediaContent mediaContent = (MediaContent) content;

            Glide.with(imageView.getContext())
                    .load(mediaContent.getThumb())
                    .placeholder(R.drawable.message_large_default_icon)
                    .error(R.drawable.message_image_error_icon)
                    .centerInside()
                    .into(imageView);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);
            if (v.getId() == R.id.message_item_picture_view) {
                if (fileClickListener != null) {
                    fileClickListener.onFileClick(message.getMsgId());
                }
            }
        }
    }

    /**
     * Null until setOnFileClickListener is called; both image holders check it before use.
     */
    private OnFileClickListener fileClickListener;

    /**
     * currentUserId decides which side a message is drawn on, and avatarUrl is the avatar shown on
     * the current user's messages.
     */
    private final String currentUserId, avatarUrl;

    public MessageAdapter(Context context, String currentUserId, String senderAvatar) {
        super(context, new ArrayList<>());

        this.currentUserId = currentUserId;
        avatarUrl = senderAvatar;
    }

    /**
     * Acts only on Spannable text. It copies the text, drops every span, and sets a LinkSpan over
     * the exact range of each former URLSpan, so spans of any other kind are lost. Text that is
     * not Spannable is left as it is.
     */
    private void linkifyUrls(TextView textView) {
        CharSequence text = textView.getText();
        if (text instanceof Spannable) {
            URLSpan[] spans = ((Spannable) text)
                    .getSpans(0, text.length(), URLSpan.class);

            SpannableStringBuilder spannableText = new SpannableStringBuilder(text);
            spannableText.clearSpans();

            for (URLSpan span : spans) {
                spannableText.setSpan(new LinkSpan(context, span.getURL()),
                        ((Spannable) text).getSpanStart(span),
                        ((Spannable) text).getSpanEnd(span),
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            textView.setText(spannableText);
        }
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // The holder's type was picked from this same item by getItemViewType, which is what makes
        // each holder's content cast hold.
        holder.bind(items.get(position), position);
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types: 0 is own text, 2 own media, 1 others' text, 3 others' media; any other
        // value, including -1, gets the empty holder.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.message_item_right_text_layout, parent, false);
            return new SelfTextMessageHolder(view);
        }

        if (viewType == 2) {
            View view = inflater.inflate(R.layout.message_item_right_picture_layout, parent, false);
            return new PictureMessageHolder(view);
        }

        if (viewType == 1) {
            View view = inflater.inflate(R.layout.message_item_left_text_layout, parent, false);
            return new TextMessageHolder(view);
        }

        if (viewType == 3) {
            View view = inflater.inflate(R.layout.message_item_left_image_layout, parent, false);
            return new ImageMessageHolder(view);
        }

        View view = inflater.inflate(R.layout.message_item_empty_layout, parent, false);
        return new EmptyMessageHolder(view);
    }

    /**
     * Replaces the list contents with the given messages; the passed list itself is not kept.
     */
    public void setMessages(ArrayList<Message2> messages) {
        items.clear();
        items.addAll(messages);
    }

    public void setOnFileClickListener(OnFileClickListener listener) {
        fileClickListener = listener;
    }

    // 0/2：自己的文字/图片消息，1/3：他人的文字/图片消息
    @Override
    public int getItemViewType(int position) {
        // Returns -1 for a null message, null content, or content that is neither TextContent nor
        // MediaContent. TextUtils.equals treats two nulls as equal, so a null sender matches a
        // null currentUserId.
        Message2 message = items.get(position);

        if (message == null) {
            return -1;
        }

        Content content = message.getContent();
        if (content == null) {
            return -1;
        }

        String senderId = message.getFrom();
        if (TextUtils.equals(senderId, currentUserId)) {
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
     * Turns touches on a TextView into taps on its ClickableSpans while the TextView itself stays
     * unclickable.
     */
    private static class LinkTouchMovementMethod extends BaseMovementMethod {

        private static LinkTouchMovementMethod instance;

        /**
         * One shared instance, created on the first call and reused by every text holder.
         */
        public static LinkTouchMovementMethod getInstance() {
            if (instance == null) {
                instance = new LinkTouchMovementMethod();
            }

            return instance;
        }

        @Override
        public void initialize(TextView widget, Spannable text) {
            Selection.removeSelection(text);
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {
            int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x, y;

                // Moves the touch point into text coordinates by subtracting padding and adding
                // scroll, then maps it to a line and a character offset.
                x = (int) event.getX();
                y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] spans = buffer.getSpans(off, off, ClickableSpan.class);

                // On DOWN the span's range is selected as visual feedback; on UP the first span at
                // the offset is clicked. Returning true consumes the event, while a touch off
                // every span clears the selection and returns false so the event passes on.
                if (spans.length > 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        spans[0].onClick(widget);
                    } else {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(spans[0]),
                                buffer.getSpanEnd(spans[0]));
                    }

                    return true;
                } else {
                    Selection.removeSelection(buffer);
                }
            }

            return false;
        }

    }

    /**
     * Opens its url in WebViewActivity when tapped, and is drawn in the link color without an
     * underline.
     */
    private class LinkSpan extends ClickableSpan {

        private Context context;

        private String url;

        public LinkSpan(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            WebViewActivity.start(context, url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(context.getResources()
                    .getColor(R.color.color_linkTextColor));
            ds.setUnderlineText(false);
        }

    }

    public interface OnFileClickListener {

        void onFileClick(String url);

    }

}
