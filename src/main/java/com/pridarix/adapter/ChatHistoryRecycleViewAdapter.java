/*
 * Shows a chat history as a RecyclerView list of ChatMessage items. getItemViewType sorts each
 * message into sent or received by comparing its sender with currentUserId, and into text or image
 * by its content class. createHolder then inflates the matching layout and holder, and any other
 * case gets an empty unsupported row. Every holder's bind shows a time label only when the gap
 * since the previous message exceeds messageGapThreshold. Sent rows use selfAvatarUrl; received
 * rows ask contactProvider for the sender's name and avatar. The image holders pass their picture
 * URL to d_2.a().a with the shared imageOptions and open AvatarActivity with the original URL when
 * the picture is tapped.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.d.a.b.c_2;
import com.d.a.b.d_2;
import com.pridarix.R;
import com.pridarix.adapter.base.BaseRecycleViewHolder;
import com.pridarix.adapter.base.BaseRecyclerViewAdapter;
import com.pridarix.model.ContactProvider;
import com.pridarix.ui.AvatarActivity;
import com.pridarix.util.ImageUtil;
import com.obvora.model.chat.ChatMessage;
import com.obvora.model.chat.ImageContent;
import com.obvora.model.chat.ImageMessageContent;
import com.obvora.model.chat.MessageContent;
import com.obvora.model.chat.TextContent;

import java.util.ArrayList;

public class ChatHistoryRecycleViewAdapter extends BaseRecyclerViewAdapter {

    /**
     * View type codes returned by getItemViewType and matched in createHolder. -1 is the fourth
     * outcome and falls to the unsupported layout.
     */
    private final int TYPE_SEND_TEXT = 0;
    private final int TYPE_RECV_TEXT = 1;
    private final int TYPE_SEND_IMAGE = 2;
    private final int TYPE_RECV_IMAGE = 3;

	/**
	 * Compared with the difference of two getTimestamp values. For timestamps 1000 and 1400 the
	 * gap is 400 > 300, so the label shows; for 1000 and 1200 the gap is 200, so it is hidden.
	 */
	private final int messageGapThreshold = 300; //消息时间间隔超过该值，就显示时间

	private final String currentUserId;	
	private final String selfAvatarUrl;	
	private final ContactProvider contactProvider;
	
	/**
	 * Built once in the constructor and shared by every image holder, so a change here affects
	 * both sent and received pictures.
	 */
	private final c_2 imageOptions;

	public ChatHistoryRecycleViewAdapter(Context context, String currentUserId, String selfAvatarUrl, ContactProvider contactProvider) {
		super(context, new ArrayList<ChatMessage>());
		this.currentUserId = currentUserId;
		this.selfAvatarUrl = selfAvatarUrl;
		this.contactProvider = contactProvider;


		// 图片显示选项
		imageOptions = new c_2.a_2()
						.a(true)
				        .b(R.drawable.default_error)
				        .c(R.drawable.default_error)
				        .a(R.drawable.default_picture)
				        .b(true)
				        .c(true)
				        .a(com.d.a.b.a.d.EXACTLY)
				        .a(Bitmap.Config.RGB_565)
				        .d(true)
						.a(new com.d.a.b.c.b_2(50))
				        .a();
	}
	
	/**
	 * Any viewType other than the four codes, including -1, ends in UnsupportedViewHolder, so a
	 * new view type needs a branch here as well as in getItemViewType.
	 */
	public MsgItemViewHolder createHolder(ViewGroup parent, int viewType) {
		MsgItemViewHolder holder;
		
		if (viewType == TYPE_SEND_TEXT){
			
			View view = inflater.inflate(R.layout.item_chat_send_msgtxt_layout, parent, false);
			
			holder = new SentTextViewHolder(view);
			
		}
		else if(viewType == TYPE_SEND_IMAGE) {
			View view = inflater.inflate(R.layout.item_chat_send_msgimg_layout, parent, false);
			holder = new SentImageViewHolder(view);			
		}
		else if (viewType == TYPE_RECV_TEXT){		

				
			View view = inflater.inflate(R.layout.item_chat_recv_msgtxt_layout, parent, false);
				
			holder = new ReceivedTextViewHolder(view);
		} 
		else if (viewType == TYPE_RECV_IMAGE){
			View view = inflater.inflate(R.layout.item_chat_recv_msgimg_layout, parent, false);
			holder = new ReceivedImageViewHolder(view);
			
		} 
		else {		
				
			View view = inflater.inflate(R.layout.item_chat_unsupport_layout, parent, false);				
			holder = new UnsupportedViewHolder(view);
		}
		
		return holder;
	}
	
	public void bindHolder(MsgItemViewHolder holder, int position) {
		// Delegates to the holder that createHolder chose for this position's view type, so each
		// bind may assume the content class that getItemViewType matched.
		holder.bind(items.get(position), position);
	}
	
	/**
	 * Replaces the items by clearing and appending into the same list object, keeping the order of
	 * messages.
	 */
	public void setMessages(ArrayList<ChatMessage> messages) {
		items.clear();
		items.addAll(messages);
	}


	@Override
	public int getItemViewType(int position) {
		// Returns -1 for a null message, null content, or content that is neither TextContent nor
		// ImageContent. The sender check comes first, so a sent message of another content class
		// also falls through to -1.
		ChatMessage msg = (ChatMessage)items.get(position);		
		if(null == msg) {
			return -1;
		}
		MessageContent content = msg.getContent();
		if(null == content) {
			return -1;
		}

		// TextUtils.equals accepts nulls: a null sender matches only a null currentUserId.
		if(TextUtils.equals(msg.getSenderId(), currentUserId)) {
			if (content instanceof TextContent)
				return TYPE_SEND_TEXT;
			else if(content instanceof ImageContent)
				return TYPE_SEND_IMAGE;
		}
		else {
			if (content instanceof TextContent)
				return TYPE_RECV_TEXT;
			else if(content instanceof ImageContent)
				return TYPE_RECV_IMAGE;
		}

		return -1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MsgItemViewHolder)holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	protected abstract class MsgItemViewHolder extends BaseRecycleViewHolder {
		
		
		public MsgItemViewHolder(View view) {
			super(view);			
		}

		
		public abstract void bind(ChatMessage msg, int position);


        @Override
        public void onClick(View view) {


        }


    }

	private class SentTextViewHolder extends MsgItemViewHolder {
		TextView timestampView;		
		TextView contentView;        
		ImageView avatarView;
		
		View sendingProgress, statusView;

        private ChatMessage message;

		public SentTextViewHolder(View view) {
			super(view);
			
			timestampView = (TextView)view.findViewById(R.id.timestamp_txtview);			
			avatarView = (ImageView)view.findViewById(R.id.avatar_imgview);
			contentView = (TextView)view.findViewById(R.id.chatcontent_txtview);
			sendingProgress = view.findViewById(R.id.sending_progressbar);
			statusView = view.findViewById(R.id.msg_status_view);
		}


		public void bind(ChatMessage message, int position) {
			
			this.message = message;

			// The first row always shows its time. Later rows compare with the previous item, and
			// a null previous item gives Long.MAX_VALUE so the label still shows.
			if(position == 0) {
				timestampView.setVisibility(View.VISIBLE);
			}
			else {
				ChatMessage lastMessage = (ChatMessage)getItem(position -1);
				long timePeriod = lastMessage == null ? Long.MAX_VALUE : message.getTimestamp() - lastMessage.getTimestamp();
				if (timePeriod > messageGapThreshold) {
					timestampView.setVisibility(View.VISIBLE);					
				}
				else {
					timestampView.setVisibility(View.GONE);
				}
			}

			timestampView.setText(message.getTimeLabel());

			
			MessageContent content = message.getContent();				
			// The cast relies on getItemViewType sending only TextContent messages to this holder;
			// null content would yield an empty string.
			String textContent = null != content ? ((TextContent) content).getText() : "";

			contentView.setText(textContent);


            // Status 1 shows the sending spinner and status -1 shows the status marker; any other
            // value hides both.
            if(message.getStatus() == 1) {
                sendingProgress.setVisibility(View.VISIBLE);
            }
            else {
                sendingProgress.setVisibility(View.INVISIBLE);
            }

            if(message.getStatus() == -1) {
                statusView.setVisibility(View.VISIBLE);
            }
            else {
                statusView.setVisibility(View.INVISIBLE);
            }

			// Sent rows always show the current user's avatar, not one looked up by sender.
			ImageUtil.displayImage(selfAvatarUrl, avatarView);			
		}


	}
	
	private class ReceivedTextViewHolder extends MsgItemViewHolder {
		TextView timestampView;
		
		ImageView avatarView;		
		TextView contentView;

		TextView usernameView;
		
		public ReceivedTextViewHolder(View view) {
			super(view);
			
			timestampView = (TextView)view.findViewById(R.id.timestamp_txtview);			
			avatarView = (ImageView)view.findViewById(R.id.avatar_imgview);			
			contentView = (TextView)view.findViewById(R.id.chatcontent_txtview);
			usernameView = (TextView)view.findViewById(R.id.username_textview);
		}
		
		
		public void bind(ChatMessage message, int position) {

			// Same time-label rule as the sent text row: shown on the first row, after a gap above
			// messageGapThreshold, or when the previous item is null.
			if(position == 0) {
				timestampView.setVisibility(View.VISIBLE);
			}
			else {
				ChatMessage lastMessage = (ChatMessage)getItem(position -1);
				long timePeriod = lastMessage == null ? Long.MAX_VALUE : message.getTimestamp() - lastMessage.getTimestamp();
				if (timePeriod > messageGapThreshold) {
					timestampView.setVisibility(View.VISIBLE);
				}
				else {
					timestampView.setVisibility(View.GONE);
				}
			}

			timestampView.setText(message.getTimeLabel());
			
			MessageContent content = message.getContent();		
			String textContent = null != content ? ((TextContent) content).getText() : "";
			
			contentView.setText(textContent);

            String senderId = message.getSenderId();
            // Name and avatar are looked up on each bind. An empty name hides the name view
            // instead of leaving a blank line.
            String senderName = contactProvider.getDisplayName(senderId);
            String senderAvatarUrl = contactProvider.getAvatarUrl(senderId);

            usernameView.setVisibility(TextUtils.isEmpty(senderName) ? View.GONE : View.VISIBLE);
            usernameView.setText(senderName);


            ImageUtil.displayImage(senderAvatarUrl, avatarView);			
		}

		
	}	
	
	
	private class UnsupportedViewHolder extends MsgItemViewHolder {
		

		public UnsupportedViewHolder(View view) {
			super(view);
			
		}
		
		
		/**
		 * Left empty: unsupported rows show only their inflated layout and keep no state.
		 */
		public void bind(ChatMessage msg, int position) {
			
		}

	}
	
	
	private class SentImageViewHolder extends MsgItemViewHolder {		
		TextView timestampView;

		ImageView pictureView;

		ImageView avatarView;

		View statusView;

		View loadingLayout;

		ProgressBar loadingProgress;
		TextView percentageView;

		ChatMessage message;

		String imageUrl;

		public SentImageViewHolder(View view) {
			super(view);
			
			timestampView = (TextView)view.findViewById(R.id.timestamp_txtview);
			
			avatarView = (ImageView)view.findViewById(R.id.avatar_imgview);
			pictureView = (ImageView)view.findViewById(R.id.send_picture_imgview);
			statusView = view.findViewById(R.id.msg_status_view);

			loadingLayout = view.findViewById(R.id.loading_layout);			
			loadingProgress = (ProgressBar)view.findViewById(R.id.loading_progressbar);
			percentageView = (TextView) view.findViewById(R.id.percentage_txtview);
            // The holder is the picture's click listener; onClick below checks the view id and
            // imageUrl.
            pictureView.setOnClickListener(this);
		}


		public void bind(ChatMessage message, int position) {

			this.message = message;

			if(position == 0) {
				timestampView.setVisibility(View.VISIBLE);
			}
			else {
				ChatMessage lastMessage = (ChatMessage)getItem(position -1);
				long timePeriod = lastMessage == null ? Long.MAX_VALUE : message.getTimestamp() - lastMessage.getTimestamp();
				if (timePeriod > messageGapThreshold) {
					timestampView.setVisibility(View.VISIBLE);
				}
				else {
					timestampView.setVisibility(View.GONE);
				}
			}

			timestampView.setText(message.getTimeLabel());

            // Only status -1 shows the marker, matching the text row.
            statusView.setVisibility(  message.getStatus() == -1 ? View.VISIBLE : View.INVISIBLE);

			ImageUtil.displayImage(selfAvatarUrl, avatarView);

			MessageContent content = message.getContent();
			
			// If the content is not an ImageContent, the row shows the error drawable and hides
			// the overlay. imageUrl keeps whatever an earlier bind stored, since it is not reset
			// here.
			if(!(content instanceof ImageContent)) {
                pictureView.setImageResource(R.drawable.default_error);
                loadingLayout.setVisibility(View.INVISIBLE);
                loadingProgress.setVisibility(View.INVISIBLE);

				return;
			}

			if (content instanceof ImageMessageContent) {				
				imageUrl = "file://" +((ImageMessageContent)content).getLocalPath();				
				d_2.a().a(imageUrl, pictureView, imageOptions);
			}
			else {
                imageUrl = ((ImageContent) content).getOriginalUrl();
				String text = ((ImageContent) content).getImageUrl();
				d_2.a().a(text, pictureView, imageOptions);
			}

            // Status 1 shows the overlay with an empty percentage, and any other value hides it.
            int status = message.getStatus();
            if(status != 1) {
                loadingLayout.setVisibility(View.INVISIBLE);
                loadingProgress.setVisibility(View.INVISIBLE);
            }
            else if(status == 1) {
                loadingLayout.setVisibility(View.VISIBLE);
                loadingProgress.setVisibility(View.VISIBLE);
                percentageView.setText("");
            }
		}

        @Override
        public void onClick(View view) {
            super.onClick(view);

            if(view.getId() == R.id.send_picture_imgview && !TextUtils.isEmpty(imageUrl)) {
                AvatarActivity.startWithImageUrl(context, imageUrl);
            }
        }
    }

	private class ReceivedImageViewHolder extends MsgItemViewHolder {		
		TextView timestampView;
		
		TextView usernameView;		
		ImageView pictureView;

		ImageView avatarView;


		View loadingLayout;
		
		ProgressBar loadingProgress;
		TextView percentageView;
		
		String imageUrl;
		
		
		public ReceivedImageViewHolder(View view) {
			super(view);
			
			timestampView = (TextView)view.findViewById(R.id.timestamp_txtview);			
			avatarView = (ImageView)view.findViewById(R.id.avatar_imgview);
			usernameView = (TextView)view.findViewById(R.id.username_textview);
			
			pictureView = (ImageView)view.findViewById(R.id.recv_picture_imgview);
			loadingLayout = view.findViewById(R.id.loading_layout);
			loadingProgress = (ProgressBar)view.findViewById(R.id.loading_progressbar);
			percentageView = (TextView) view.findViewById(R.id.percentage_txtview);

            pictureView.setOnClickListener(this);
		}


		/**
		 * Same time-label rule as the other rows, then the sender's name and avatar from
		 * contactProvider, then the picture.
		 */
		public void bind(ChatMessage message, int position) {

			if(position == 0) {
				timestampView.setVisibility(View.VISIBLE);
			}
			else {
				ChatMessage lastMessage = (ChatMessage)getItem(position -1);
				long timePeriod = lastMessage == null ? Long.MAX_VALUE : message.getTimestamp() - lastMessage.getTimestamp();
				if (timePeriod > messageGapThreshold) {
					timestampView.setVisibility(View.VISIBLE);
				}
				else {
					timestampView.setVisibility(View.GONE);
				}
			}

			timestampView.setText(message.getTimeLabel());

            String senderId = message.getSenderId();
            String senderName = contactProvider.getDisplayName(senderId);
            String senderAvatarUrl = contactProvider.getAvatarUrl(senderId);

            usernameView.setVisibility(TextUtils.isEmpty(senderName) ? View.GONE : View.VISIBLE);
            usernameView.setText(senderName);

            ImageUtil.displayImage(senderAvatarUrl, avatarView);
			
			MessageContent content = message.getContent();		
			
			if(!(content instanceof ImageContent)) {
				pictureView.setImageResource(R.drawable.default_error);				
				loadingLayout.setVisibility(View.INVISIBLE);
				loadingProgress.setVisibility(View.INVISIBLE);
				
				return;
			}
			
			ImageContent imageContent = (ImageContent)content;
			// The original URL is kept for the full-size view on click, while getImageUrl is the
			// one handed over for display.
			imageUrl = imageContent.getOriginalUrl();
			d_2.a().a(imageContent.getImageUrl(), pictureView,  imageOptions, new com.d.a.b.f.a_2(){				

				@Override
				public void a(String uri, View v) {
					// 开始加载
					loadingLayout.setVisibility(View.VISIBLE);
					loadingProgress.setVisibility(View.VISIBLE);										
					
					// Resets the overlay to 0% when this callback runs, so a reused row does not
					// show the last row's percentage.
					percentageView.setText("0%");					
				}

				@Override
				public void a(String uri, View v, Bitmap loadedImage) {
					// 加载完成
					loadingLayout.setVisibility(View.INVISIBLE);
					// The completion, failure and cancel callbacks all hide the overlay, so it
					// stays visible only between the start and one of these.
					loadingProgress.setVisibility(View.INVISIBLE);					
				}

				@Override
				public void a(String uri, View v, com.d.a.b.a.b_2 failReason) {
					// 加载失败
					loadingLayout.setVisibility(View.INVISIBLE);
					loadingProgress.setVisibility(View.INVISIBLE);
				}

				@Override
				public void b(String imageUri, View view) {
					// 取消加载
					loadingLayout.setVisibility(View.INVISIBLE);
					loadingProgress.setVisibility(View.INVISIBLE);
				}
				
			}, new com.d.a.b.f.b_2() {
				
				@Override
				public void a(String uri, View v, int current, int total) {
					// 更新加载百分比
					int percentage = (int) (current * 100.0 / total);
					percentageView.setText(percentage + "%");			
				}
			});
			
		}

        @Override
        public void onClick(View view) {
            super.onClick(view);

            // Opens the viewer only when a non-empty original URL was stored by bind.
            if(view.getId() == R.id.recv_picture_imgview && !TextUtils.isEmpty(imageUrl)) {
                AvatarActivity.startWithImageUrl(context, imageUrl);
            }
        }
    }

}
