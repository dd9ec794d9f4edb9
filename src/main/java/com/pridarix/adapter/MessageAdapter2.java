/*
 * Renders a chat conversation as a RecyclerView list and turns user gestures on its rows into
 * listener callbacks. getItemViewType picks a row kind from each message's content class, its type
 * and status fields, and whether the sender equals selfId; onCreateViewHolder maps that kind to a
 * layout and holder, and the holder's bind fills it. Every holder shows its time label only when
 * the gap from the previous message exceeds 300 timestamp units. The message list, the two
 * listeners and the self id and avatar are shared by all holders. Add, remove and replace only
 * change the list, so the caller must refresh the adapter afterwards.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.GestureDetector;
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
import com.pridarix.model.LocalFileBrowser;
import com.pridarix.ui.WebViewActivity;
import com.pridarix.util.ImageLoader;
import com.obvora.model.z.BaseContent;
import com.obvora.model.z.Content;
import com.obvora.model.z.LocalImageContent;
import com.obvora.model.z.MediaContent;
import com.obvora.model.z.Message2;
import com.obvora.model.z.StatusContent;
import com.obvora.model.z.SystemContent;
import com.obvora.model.z.TextContent;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import pl.droidsonroids.gif.GifImageView;

public class MessageAdapter2 extends RecyclerListAdapter<MessageAdapter2.MessageHolder, Message2> {
    /**
     * Row kinds returned by getItemViewType. Any other value, including the -1 that
     * getItemViewType returns for unmatched messages, falls through to the empty holder in
     * onCreateViewHolder. TYPE_KNOCK has no branch there either.
     */
    private static final int TYPE_SELF_TEXT = 0;
    private static final int TYPE_OTHER_TEXT = 1;
    private static final int TYPE_SELF_IMAGE = 2;
    private static final int TYPE_OTHER_IMAGE = 3;
    private static final int TYPE_SYSTEM = 4;
    private static final int TYPE_APPLY_REQUEST = 5;
    private static final int TYPE_APPLY_CANCEL = 6;
    private static final int TYPE_APPLY_REJECT = 7;
    private static final int TYPE_APPLY_APPROVED = 8;
    private static final int TYPE_REVOKE = 9;
    private static final int TYPE_KNOCK = 10;

    /**
     * Receives taps, double taps and retry clicks from the holders. It may be null, and every
     * holder checks for null before calling it.
     */
    private MessageActionListener actionListener;
    /**
     * Receives long presses from the text and picture holders. It may be null.
     */
    private OnMessageLongClickListener longClickListener;

    /**
     * Glide options used only for the GifHolder thumbnail loads. The same placeholder is shown
     * while loading and on error, and the request is given high priority.
     */
    private final RequestOptions imageOptions = new RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.chat_image_place_holder)
            .error(R.drawable.chat_image_place_holder)
            .priority(Priority.HIGH);

    /**
     * Compared with each message's sender to choose between the self and other layouts, and to
     * word the revoke notice.
     */
    private final String selfId;
    /**
     * Avatar shown on the current user's own rows, which do not read the avatar from the message.
     */
    private final String avatarUrl;

    /**
     * Starts with an empty list that add, remove and setMessages later change in place.
     */
    public MessageAdapter2(Context context, String selfId, String avatarUrl) {
        super(context, new ArrayList<Message2>());

        this.selfId = selfId;
        this.avatarUrl = avatarUrl;
    }

    /**
     * Appends to the end without notifying the RecyclerView.
     */
    public void add(Message2 message) {
        items.add(message);
    }

    /**
     * Walks the messages in order and collects the address of each "img" message into areas. It
     * returns the position of url among those image entries only, not its position in the adapter.
     * Example: messages [text, img A, img B, img C] with url B gives areas [A, B, C] and a result
     * of 1. When no entry matches it returns -1. When several match, the last one wins, because
     * result is overwritten on each match. areas is appended to and never cleared.
     */
    public int findImageIndex(String url, ArrayList<String> areas) {
        int index = 0;
        int result = -1;

        for (Message2 message : items) {
            if (TextUtils.equals(message.getType(), "img")) {
                // Assumes every "img" message carries MediaContent; any other content makes this
                // cast throw a ClassCastException.
                MediaContent content = (MediaContent) message.getContent();
                String area;

                if (content instanceof LocalImageContent) {
                    LocalImageContent local = (LocalImageContent) content;

                    area = "file://" + local.getLocalPath();
                } else {
                    area = content.getUrl();
                }

                if (TextUtils.equals(area, url)) {
                    result = index;
                }

                areas.add(area);

                index++;
            }
        }

        return result;
    }

    /**
     * Binds through the holder's own bind, which needs the position so it can compare timestamps
     * with the previous item.
     */
    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_SELF_TEXT) {
            view = inflater.inflate(R.layout.text_you, parent, false);
            return new SelectableTextHolder(view);
        }

        if (viewType == TYPE_SELF_IMAGE) {
            view = inflater.inflate(R.layout.picture_you, parent, false);
            return new PictureHolder(view);
        }

        if (viewType == TYPE_OTHER_TEXT) {
            view = inflater.inflate(R.layout.rich_text_other, parent, false);
            return new RichTextHolder(view);
        }

        if (viewType == TYPE_OTHER_IMAGE) {
            view = inflater.inflate(R.layout.gif_other, parent, false);
            return new GifHolder(view);
        }

        if (viewType == TYPE_SYSTEM) {
            view = inflater.inflate(R.layout.system_message, parent, false);
            return new TextHolder(view);
        }

        if (viewType == TYPE_APPLY_REQUEST) {
            view = inflater.inflate(R.layout.forum_info, parent, false);
            return new ImageHolder(view);
        }

        if (viewType == TYPE_APPLY_APPROVED) {
            view = inflater.inflate(R.layout.apply_pass, parent, false);
            return new ApprovedHolder(view);
        }

        if (viewType == TYPE_APPLY_CANCEL) {
            view = inflater.inflate(R.layout.apply_cancel, parent, false);
            return new CancelHolder(view);
        }

        if (viewType == TYPE_APPLY_REJECT) {
            view = inflater.inflate(R.layout.apply_reject, parent, false);
            return new RejectHolder(view);
        }

        if (viewType == TYPE_REVOKE) {
            view = inflater.inflate(R.layout.revoke, parent, false);
            return new RevokeHolder(view);
        }

        view = inflater.inflate(R.layout.empty_holder, parent, false);
        return new EmptyHolder(view);
    }


    /**
     * Matches on message id rather than object identity, so a different Message2 instance with the
     * same id removes the stored one. Only the first match is removed. A null argument, or no
     * match, returns false. No change notification is sent.
     */
    public boolean remove(Message2 message) {
        if (message == null) {
            return false;
        }

        Iterator<Message2> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(iterator.next().getMsgId(), message.getMsgId())) {
                iterator.remove();
                return true;
            }
        }

        return false;
    }

    /**
     * Replaces the contents of the existing list instead of swapping the reference, so later add
     * and remove calls change this same list.
     */
    public void setMessages(ArrayList<Message2> messages) {
        items.clear();
        items.addAll(messages);
    }

    public void setActionListener(MessageActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setLongClickListener(OnMessageLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        Message2 message = items.get(position);
        if (message == null) return -1;

        Content content = message.getContent();
        if (content == null) return -1;

        if (content instanceof SystemContent) return TYPE_SYSTEM;

        if (content instanceof BaseContent) {
            return typeOf((BaseContent) content);
        }

        if (TextUtils.equals(message.getFrom(), selfId)) {
            if (content instanceof TextContent) return TYPE_SELF_TEXT;
            if (content instanceof MediaContent) return TYPE_SELF_IMAGE;
        } else {
            if (content instanceof TextContent) return TYPE_OTHER_TEXT;
            if (content instanceof MediaContent) return TYPE_OTHER_IMAGE;
        }

        return -1;
    }

    /**
     * Maps an "applyfloor" status to the request-flow kinds: 0 is cancel, 1 is request, 2 is
     * reject and 3 is approved. Any other status, or an unknown type string, returns -1 and gets
     * the empty layout.
     */
    private int typeOf(BaseContent content) {
        String type = content.getType();
        if (TextUtils.equals(type, "applyfloor")) {
            // "applyfloor" content is assumed to be a StatusContent, and other content makes this
            // cast throw.
            int status = ((StatusContent) content).getStatus();

            if (status == 0) return TYPE_APPLY_CANCEL;
            if (status == 2) return TYPE_APPLY_REJECT;
            if (status == 1) return TYPE_APPLY_REQUEST;
            if (status == 3) return TYPE_APPLY_APPROVED;
        } else if (TextUtils.equals(type, "repeal")) {
            return TYPE_REVOKE;
        } else if (TextUtils.equals(type, "knock")) {
            return TYPE_KNOCK;
        }

        return -1;
    }

    /**
     * 当链接被单击时
     */
    private class UrlClickSpan extends ClickableSpan {
        /**
         * Replaces a plain URLSpan so that a tap opens the link inside the app's WebViewActivity.
         * The link is also drawn in the primary color.
         */
        private Context context;
        private String url;

        public UrlClickSpan(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            WebViewActivity.start(context, url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(context.getResources().getColor(R.color.colorPrimary));
            ds.setUnderlineText(false); // 去掉下划线
        }
    }

    /**
     * Only acts when the view already holds Spannable text; plain text is left untouched. It
     * copies the text, strips all of the copy's spans and adds a UrlClickSpan over the range of
     * each original URLSpan. Any non-URL spans are therefore lost. Positions are read from the
     * original spannable, which is still intact after the copy is cleared.
     */
    private void linkifyUrls(TextView view) {
        CharSequence text = view.getText();

        if (text instanceof Spannable) {
            int end = text.length();
            Spannable spannable = (Spannable) text;
            URLSpan[] urlSpans = spannable.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);

            // Clears the copy rather than the original, because the loop below still reads span
            // starts and ends from the original.
            ssb.clearSpans();
            for (URLSpan urlSpan : urlSpans) {
                UrlClickSpan span = new UrlClickSpan(context, urlSpan.getURL());
                ssb.setSpan(span,
                        spannable.getSpanStart(urlSpan),
                        spannable.getSpanEnd(urlSpan),
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            view.setText(ssb);
        }
    }

    /**
     * Common base type whose bind fills a recycled row for one message and its position.
     */
    abstract class MessageHolder extends BaseViewHolder {

        MessageHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(Message2 message, int position);

        /**
         * A no-op, so subclasses can call super.onClick and then handle their own view ids.
         */
        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Row for an image sent by the current user. It tracks the bound message and the address to
     * open on tap, and shows retry and progress views that depend on the send status.
     */
    private class PictureHolder extends MessageHolder implements View.OnLongClickListener {
        private TextView timeView;
        private ImageView avatarView;
        private GifImageView imageView;
        private View retryView;
        private View progressContainer;
        private ProgressBar progressBar;
        private TextView progressText;

        /**
         * Kept from the last bind so that the retry and long-press handlers act on the message
         * currently shown in this recycled row.
         */
        private Message2 message;
        private String imageUrl;

        PictureHolder(View itemView) {
            super(itemView);

            timeView = (TextView) itemView.findViewById(R.id.time);

            avatarView = (ImageView) itemView.findViewById(R.id.avatar);
            imageView = (GifImageView) itemView.findViewById(R.id.image);

            retryView = itemView.findViewById(R.id.repush);
            progressContainer = itemView.findViewById(R.id.progress_container);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            progressText = (TextView) itemView.findViewById(R.id.progress_text);

            imageView.setOnClickListener(this);
            imageView.setOnLongClickListener(this);
            retryView.setOnClickListener(this);
        }

        @Override
        public void bind(Message2 current, int position) {
            this.message = current;

            // The first row always shows its time. Later rows show it only when the gap exceeds 5
            // * 60. Example: previous 1000 and current 1301 gives 301, so the time is shown;
            // current 1300 gives 300, so it is hidden. A null previous item counts as
            // Long.MAX_VALUE and shows the time.
            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                Message2 previous = getItem(position - 1);

                long delta = previous == null ? Long.MAX_VALUE : current.getTimestamp() - previous.getTimestamp();

                timeView.setVisibility(delta > 5 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(current.getTimeText());

            // status -1: sending failed, show the retry button
            retryView.setVisibility(current.getStatus() == -1 ? View.VISIBLE : View.INVISIBLE);

            // Uses the adapter's own avatar, because this layout is only created for messages from
            // selfId.
            ImageLoader.load(avatarUrl, avatarView);

            Content content = current.getContent();
            // Content that is not media shows the failure image, hides progress and returns before
            // the status check. imageUrl keeps whatever value the last bind set.
            if (!(content instanceof MediaContent)) {
                imageView.setImageResource(R.drawable.chat_bbs_image_failed_background);
                progressContainer.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                return;
            }

            if (content instanceof LocalImageContent) {
                LocalImageContent localImageContent = (LocalImageContent) content;
                String path = localImageContent.getLocalPath();

                // A local GIF is set straight from its file so that the GifImageView can animate
                // it. Glide is cleared first, so a load still pending from an earlier bind of this
                // recycled view cannot overwrite the image.
                if (LocalFileBrowser.isGifFile(path)) {
                    this.imageUrl = "file://" + path;
                    Glide.with(imageView).clear(imageView);
                    imageView.setImageURI(Uri.fromFile(new File(path)));
                    imageView.setScaleType(ImageView.ScaleType.FIT_START);
                } else {
                    this.imageUrl = "file://" + path;
                    Glide.with(imageView)
                            .load(imageUrl)
                            .placeholder(R.drawable.bomb)
                            .error(R.drawable.chat_bbs_image_failed_background)
                            .fallback(R.drawable.bomb)
                            .into(imageView);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } else {
                // A remote image loads from the content URL. For this self layout, tapping opens
                // the same URL that is displayed.
                this.imageUrl = ((MediaContent) content).getUrl();

                Glide.with(imageView)
                        .load(imageUrl)
                        .placeholder(R.drawable.bomb)
                        .error(R.drawable.chat_bbs_image_failed_background)
                        .fallback(R.drawable.bomb)
                        .into(imageView);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // Status 1 shows the progress views with empty text, and any other value hides them.
            int status = current.getStatus();
            // The else-if repeats the opposite of the first condition, so exactly one of the two
            // branches runs.
            if (status != 1) {
                progressContainer.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            } else if (status == 1) {
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);

            // The image tap is ignored until a bind has stored a non-empty address.
            if (v.getId() == R.id.image && !TextUtils.isEmpty(imageUrl)) {
                if (actionListener != null) {
                    actionListener.onImageClick(imageUrl);
                }
            } else if (v.getId() == R.id.repush) {
                // The retry view reports the whole message, so the listener can resend it.
                if (actionListener != null && message != null) {
                    actionListener.onStatusClick(message);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Only messages with status 2 report a long press, and they report null text because
            // there is none. Returning false leaves the press unconsumed in every case.
            if (message.getStatus() == 2) {
                if (longClickListener != null) {
                    longClickListener.onTextLongClick(v, message.getMsgId(), null);
                }
            }

            return false;
        }
    }

    /**
     * Row for a text message from another user. Links in it can be tapped, a double tap reports
     * the text, and a long press reports the message id and text.
     */
    private class RichTextHolder extends MessageHolder implements View.OnLongClickListener {
        private TextView timeView;
        private ImageView avatarView;
        private TextView contentView;
        private TextView nameView;

        private String messageId;

        RichTextHolder(View itemView) {
            super(itemView);

            timeView = (TextView) itemView.findViewById(R.id.time);

            avatarView = (ImageView) itemView.findViewById(R.id.avatar);
            contentView = (TextView) itemView.findViewById(R.id.content);
            // Feeds every touch to the gesture detector and returns false, so the TextView's
            // movement method and long-click handling still receive the event.
            contentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });

            nameView = (TextView) itemView.findViewById(R.id.nickname);
        }

        /**
         * A field initializer runs before the constructor body, so this detector already exists
         * when the touch listener above first fires.
         */
        private GestureDetector gestureDetector = new GestureDetector(MessageAdapter2.this.context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (actionListener != null) {
                    // Reads the text from the view at tap time, so the text reported is whatever
                    // the last bind set.
                    actionListener.onTextDoubleTap(contentView.getText().toString());
                }
                return super.onDoubleTap(e);
            }
        });

        @Override
        public void bind(Message2 message, int position) {
            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                Message2 previous = getItem(position - 1);

                long delta = previous == null ? Long.MAX_VALUE : message.getTimestamp() - previous.getTimestamp();
                timeView.setVisibility(delta > 5 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(message.getTimeText());

            Content content = message.getContent();
            // Assumes non-null content here is a TextContent; null content shows an empty string.
            contentView.setText(content != null ? ((TextContent) content).getText() : "");
            contentView.setOnLongClickListener(this);

            // Links are converted before the movement method is set. LinkOnlyMovementMethod only
            // reacts to ClickableSpan, which UrlClickSpan is and which the span-wrapping step
            // produces.
            linkifyUrls(contentView);
            contentView.setMovementMethod(LinkOnlyMovementMethod.getInstance());

            String nickname = message.getNickname();
            String avatar = message.getAvatar();

            // An empty or null nickname hides the name line instead of showing a blank label.
            nameView.setVisibility(TextUtils.isEmpty(nickname) ? View.GONE : View.VISIBLE);
            nameView.setText(nickname);

            ImageLoader.load(avatar, avatarView);

            messageId = message.getMsgId();
        }

        /**
         * Reports the text through onMediaLongClick. It consumes the press only when a listener is
         * set.
         */
        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                longClickListener.onMediaLongClick(v, messageId, contentView.getText().toString());
                return true;
            }

            return false;
        }
    }

    /**
     * Row for an image from another user. It loads the thumbnail with download progress, and a tap
     * opens the full URL.
     */
    private class GifHolder extends MessageHolder implements View.OnLongClickListener {
        private TextView timeView;
        private ImageView avatarView;
        private TextView nameView;
        private GifImageView gifView;
        private View progressContainer;
        private ProgressBar progressBar;
        private TextView progressText;

        private String messageId;
        private String imageUrl;

        GifHolder(View itemView) {
            super(itemView);

            timeView = (TextView) itemView.findViewById(R.id.time);

            avatarView = (ImageView) itemView.findViewById(R.id.avatar);
            nameView = (TextView) itemView.findViewById(R.id.nickname);

            gifView = (GifImageView) itemView.findViewById(R.id.gif);
            progressContainer = itemView.findViewById(R.id.progress_container);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            progressText = (TextView) itemView.findViewById(R.id.progress_text);

            gifView.setOnClickListener(this);

            gifView.setOnLongClickListener(this);
        }

        @Override
        public void bind(Message2 message, int position) {
            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                Message2 previous = getItem(position - 1);

                long delta = previous == null ? Long.MAX_VALUE : message.getTimestamp() - previous.getTimestamp();
                timeView.setVisibility(delta > 5 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(message.getTimeText());

            messageId = message.getMsgId();

            String nickname = message.getNickname();
            String avatar = message.getAvatar();

            nameView.setVisibility(TextUtils.isEmpty(nickname) ? View.GONE : View.VISIBLE);
            nameView.setText(nickname);

            ImageLoader.load(avatar, avatarView);

            Content content = message.getContent();
            if (!(content instanceof MediaContent)) {
                gifView.setImageResource(R.drawable.chat_bbs_image_failed_background);
                progressContainer.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                return;
            }

            MediaContent media = (MediaContent) content;

            this.imageUrl = media.getUrl();
            // A new loader is created on every bind. Its callbacks update this holder's progress
            // views for the current load.
            ProgressImageLoader loader = new ProgressImageLoader(gifView, progressBar);
            loader.setListener(new ProgressImageLoader.LoadCallback() {
                @Override
                public void onProgress(long downloaded, long total) {
                    // An unknown or zero total shows 100%. Otherwise the fraction is computed in
                    // doubles and truncated. Example: 512 of 2048 bytes gives (512 * 100.0) / 2048
                    // = 25.0, which shows as 25%; 1023 of 1024 gives 99.9, which shows as 99%.
                    String s = "100%";
                    if (total > 0) {
                        double current = downloaded;
                        double max = total;
                        int percent = (int) ((current * 100.0) / max);
                        s = percent + "%";
                    }
                    progressText.setText(s);
                }

                @Override
                public void onLoaded() {
                    progressContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onFailed() {
                    progressContainer.setVisibility(View.INVISIBLE);
                }
            });
            // The thumbnail is what gets displayed, while imageUrl above holds the full URL that a
            // tap passes to onImageClick.
            loader.load(media.getThumb(), imageOptions);

            // Runs after load() has been started. If a callback fired during load(), these lines
            // set the progress views back to visible and 0%.
            progressContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressText.setText("0%");
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);

            if (v.getId() == R.id.gif && !TextUtils.isEmpty(imageUrl)) {
                if (actionListener != null) {
                    actionListener.onImageClick(imageUrl);
                }
            }
        }

        /**
         * Reports the message id with null text. It always returns false, so the long press is
         * never consumed.
         */
        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null) {
                longClickListener.onMediaLongClick(v, messageId, null);
            }

            return false;
        }
    }

    /**
     * Row for a system notice. It shows the time rule and the notice text, and handles no clicks.
     */
    private class TextHolder extends MessageHolder {
        private TextView timeView;
        private TextView contentView;

        TextHolder(View itemView) {
            super(itemView);

            timeView = (TextView) itemView.findViewById(R.id.notice_time);

            contentView = (TextView) itemView.findViewById(R.id.system_text);
        }

        @Override
        public void bind(Message2 message, int position) {
            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                Message2 previous = getItem(position - 1);

                long delta = previous == null ? Long.MAX_VALUE : message.getTimestamp() - previous.getTimestamp();
                timeView.setVisibility(delta > 5 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(message.getTimeText());

            Content content = message.getContent();
            // Assumes non-null content is a SystemContent, which getItemViewType guarantees for
            // TYPE_SYSTEM rows.
            contentView.setText(content != null ? ((SystemContent) content).getMsg() : "");
        }
    }

    /**
     * Row for a new "applyfloor" request with status 1. It shows the applicant's name and avatar,
     * and the whole row is clickable.
     */
    private class ImageHolder extends MessageHolder {
        private TextView timeView;
        private TextView nameView;
        private ImageView avatarView;

        ImageHolder(View itemView) {
            super(itemView);

            timeView = (TextView) itemView.findViewById(R.id.notice_time);

            nameView = (TextView) itemView.findViewById(R.id.user_name);
            avatarView = (ImageView) itemView.findViewById(R.id.im_user);

            itemView.setOnClickListener(this);
        }

        /**
         * Does not call super and passes no message, so the listener is only told that a request
         * row was tapped.
         */
        @Override
        public void onClick(View v) {
            if (actionListener != null) {
                actionListener.onItemClick();
            }
        }

        @Override
        public void bind(Message2 message, int position) {
            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                Message2 previous = getItem(position - 1);

                long delta = previous == null ? Long.MAX_VALUE : message.getTimestamp() - previous.getTimestamp();
                timeView.setVisibility(delta > 5 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(message.getTimeText());

            nameView.setText(message.getNickname());

            ImageLoader.load(message.getAvatar(), avatarView);
        }
    }

    /**
     * Row for an approved "applyfloor" request with status 3. It shows the nickname followed by a
     * fixed suffix, with the last three characters colored.
     */
    private class ApprovedHolder extends MessageHolder {
        private TextView timeView;
        private TextView contentView;

        ApprovedHolder(View itemView) {
            super(itemView);

            timeView = (TextView) itemView.findViewById(R.id.notice_time);

            contentView = (TextView) itemView.findViewById(R.id.apply_text);
        }

        @Override
        public void bind(Message2 message, int position) {
            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                Message2 previous = getItem(position - 1);

                long delta = previous == null ? Long.MAX_VALUE : message.getTimestamp() - previous.getTimestamp();
                timeView.setVisibility(delta > 5 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(message.getTimeText());

            String value = message.getNickname() + "的发言申请已通过";
            SpannableString ss = new SpannableString(value);
            // The span starts at the suffix's own position and covers its three characters.
            // Example: the nickname "Ann" puts the suffix at index 3 + 5 = 8, so the span is [8,
            // 11), the end of the string. A null nickname is concatenated as "null".
            int index = value.indexOf("已通过");

            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#009900"));
            ss.setSpan(foregroundColorSpan, index, index + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            contentView.setText(ss);
        }
    }

    /**
     * Row for a cancelled request with status 0. It shows the nickname with a fixed suffix and no
     * coloring.
     */
    private class CancelHolder extends MessageHolder {
        private TextView timeView;
        private TextView contentView;

        CancelHolder(View itemView) {
            super(itemView);

            timeView = (TextView) itemView.findViewById(R.id.notice_time);

            contentView = (TextView) itemView.findViewById(R.id.apply_text);
        }

        @Override
        public void bind(Message2 message, int position) {
            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                Message2 previous = getItem(position - 1);

                long delta = previous == null ? Long.MAX_VALUE : message.getTimestamp() - previous.getTimestamp();
                timeView.setVisibility(delta > 5 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(message.getTimeText());

            String value = message.getNickname() + "撤销发言申请";
            contentView.setText(value);
        }
    }

    /**
     * Row for a rejected request with status 2. It works like ApprovedHolder, but colors the last
     * three characters red.
     */
    private class RejectHolder extends MessageHolder {
        private TextView timeView;
        private TextView contentView;

        RejectHolder(View itemView) {
            super(itemView);

            timeView = (TextView) itemView.findViewById(R.id.notice_time);

            contentView = (TextView) itemView.findViewById(R.id.apply_text);
        }

        @Override
        public void bind(Message2 message, int position) {
            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                Message2 previous = getItem(position - 1);

                long delta = previous == null ? Long.MAX_VALUE : message.getTimestamp() - previous.getTimestamp();
                timeView.setVisibility(delta > 5 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(message.getTimeText());

            String value = message.getNickname() + "的发言申请被拒绝";
            SpannableString ss = new SpannableString(value);

            // Works as in ApprovedHolder: the three characters starting at the suffix's index are
            // colored, and they end the string.
            int index = value.indexOf("被拒绝");
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
            ss.setSpan(foregroundColorSpan, index, index + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            contentView.setText(ss);
        }
    }

    /**
     * Fallback row for view types that have no layout of their own. Binding leaves it as inflated.
     */
    private class EmptyHolder extends MessageHolder {

        EmptyHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(Message2 message, int position) {

        }
    }

    /**
     * Row for a recalled message. Its wording depends on whether the content is missing and on who
     * sent the message.
     */
    private class RevokeHolder extends MessageHolder {
        private TextView timeView;
        private TextView contentView;

        RevokeHolder(View itemView) {
            super(itemView);

            timeView = (TextView) itemView.findViewById(R.id.notice_time);

            contentView = (TextView) itemView.findViewById(R.id.revoke_text);
        }

        @Override
        public void bind(Message2 message, int position) {
            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                Message2 previous = getItem(position - 1);

                long delta = previous == null ? Long.MAX_VALUE : message.getTimestamp() - previous.getTimestamp();
                timeView.setVisibility(delta > 5 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(message.getTimeText());

            // Missing content is checked first, so a recalled message without content shows the
            // fixed error text whoever sent it.
            if (message.getContent() == null) {
                contentView.setText("未知错误，请更新至最新版本，或向我们报告此问题");
            } else if (TextUtils.equals(message.getFrom(), selfId)) {
                contentView.setText("你撤回了一条消息");
            } else {
                // Puts the sender's nickname in quotes; a null nickname is formatted as "null".
                contentView.setText(String.format("\"%s\"撤回了一条消息", message.getNickname()));
            }
        }
    }

    /**
     * Row for text sent by the current user. It shows sending and retry state, handles link taps
     * and double taps, and lets a long press report the text once the message has status 2.
     */
    private class SelectableTextHolder extends MessageHolder implements View.OnLongClickListener {
        private TextView timeView;
        private ImageView avatarView;
        private TextView contentView;
        private View sendingView;
        private View retryView;

        private Message2 message;

        SelectableTextHolder(View itemView) {
            super(itemView);

            timeView = (TextView) itemView.findViewById(R.id.time);

            avatarView = (ImageView) itemView.findViewById(R.id.avatar);
            contentView = (TextView) itemView.findViewById(R.id.content);
            // As in RichTextHolder, the touch is passed on to the detector and not consumed, so
            // link taps and long presses still reach the TextView.
            contentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
            // Set once here rather than on every bind as RichTextHolder does, because this holder
            // reads the bound message from its field.
            contentView.setOnLongClickListener(this);

            sendingView = itemView.findViewById(R.id.sending);
            retryView = itemView.findViewById(R.id.repush);
            retryView.setOnClickListener(this);
        }

        /**
         * Created by a field initializer, so it exists before the constructor installs the touch
         * listener that uses it.
         */
        private GestureDetector gestureDetector = new GestureDetector(MessageAdapter2.this.context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (actionListener != null) {
                    actionListener.onTextDoubleTap(contentView.getText().toString());
                }
                return super.onDoubleTap(e);
            }
        });

        @Override
        public void bind(Message2 message, int position) {
            this.message = message;

            if (position == 0) {
                timeView.setVisibility(View.VISIBLE);
            } else {
                Message2 previous = getItem(position - 1);

                long delta = previous == null ? Long.MAX_VALUE : message.getTimestamp() - previous.getTimestamp();
                timeView.setVisibility(delta > 5 * 60 ? View.VISIBLE : View.GONE);
            }

            timeView.setText(message.getTimeText());

            Content content = message.getContent();
            // Assumes non-null content is a TextContent, as getItemViewType ensures for this row
            // kind.
            contentView.setText(content != null ? ((TextContent) content).getText() : "");

            linkifyUrls(contentView);
            contentView.setMovementMethod(LinkOnlyMovementMethod.getInstance());

            // status 1: sending, -1: sending failed
            sendingView.setVisibility(message.getStatus() == 1 ? View.VISIBLE : View.INVISIBLE);
            retryView.setVisibility(message.getStatus() == -1 ? View.VISIBLE : View.INVISIBLE);

            // Uses the adapter's own avatar, as every row of this kind comes from selfId.
            ImageLoader.load(avatarUrl, avatarView);
        }

        @Override
        public void onClick(View v) {
            super.onClick(v);

            // Ignores the tap until a message has been bound.
            if (v.getId() == R.id.repush && message != null) {
                if (actionListener != null) {
                    actionListener.onStatusClick(message);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Reports the message id and displayed text only for status 2, and consumes the press
            // only when a listener received it.
            if (message.getStatus() == 2) {
                if (longClickListener != null) {
                    longClickListener.onTextLongClick(v, message.getMsgId(), contentView.getText().toString());
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Movement method that reacts only to touches on ClickableSpan ranges. Touches elsewhere fall
     * through, so the row's own gesture and long-click handling keep working. A single instance,
     * created lazily, is shared by every TextView that uses it.
     */
    private static class LinkOnlyMovementMethod extends BaseMovementMethod {
        private static LinkOnlyMovementMethod instance;

        public static LinkOnlyMovementMethod getInstance() {
            if (instance == null) {
                instance = new LinkOnlyMovementMethod();
            }

            return instance;
        }

        /**
         * Clears any selection when the method is attached, so no text starts out highlighted.
         */
        @Override
        public void initialize(TextView widget, Spannable text) {
            Selection.removeSelection(text);
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Only DOWN and UP are examined. MOVE, CANCEL and every other action return false and
            // change nothing.
            int action = event.getActionMasked();

            // 判断动作
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                // 获取点击的坐标相对于TextView的坐标
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts view coordinates to layout coordinates by removing padding and adding
                // scroll. Example: a touch at x = 50 with left padding 10 and no scroll lands at
                // layout x = 40.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                // Finds the line for y, then the character offset nearest x on that line. The span
                // lookup below uses that offset as an empty range.
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);

                // 根据找到的偏移量，判断当前是否命中一个可点击的部分
                ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
                // When spans overlap, only the first one returned is used. DOWN selects the span's
                // range as visual feedback, and UP runs its click. Either way the event is
                // consumed.
                if (spans.length > 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        spans[0].onClick(widget);
                    } else {
                        Selection.setSelection(buffer, buffer.getSpanStart(spans[0]), buffer.getSpanEnd(spans[0]));
                    }

                    return true;
                } else {
                    // A touch outside every link drops any highlight left by an earlier DOWN and
                    // returns false, so the press can still become a long click.
                    Selection.removeSelection(buffer);
                }
            }

            return false;
        }
    }

    /**
     * Callbacks for row taps. onImageClick comes from PictureHolder and GifHolder, onStatusClick
     * from the retry views, onItemClick from the request row, and onTextDoubleTap from both text
     * rows.
     */
    public interface MessageActionListener {
        void onImageClick(String url);

        void onStatusClick(Message2 message);

        void onItemClick();

        void onTextDoubleTap(String text);
    }

    /**
     * Callbacks for long presses. onTextLongClick comes from the self text row with its text and
     * from the self picture row with null. onMediaLongClick comes from the other-user text row
     * with its text and from the GIF row with null.
     */
    public interface OnMessageLongClickListener {
        void onTextLongClick(View view, String messageId, String text);

        void onMediaLongClick(View view, String messageId, String text);
    }
}
