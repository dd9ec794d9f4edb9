/*
 * Shows the document being shared in a conference meeting room as a swipeable page pager, with a
 * file name and page counter, a list of who is talking and a short chat feed. The conference
 * object loads the pages of the current file and calls back into this activity, which fills the
 * inner pager and moves it to the shared page. When the user is the presenter, swiping to another
 * page sends a page turn back to the conference. Member, conference, file, talking and chat events
 * from EventBus keep the mute icon, pages, music animation, speaker line and chat list current.
 * The top and bottom bars hide themselves a few seconds after a tap.
 */
package com.pridarix.ui.conference;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.free.overscroll.OverscrollContainer;
import com.pridarix.R;
import com.pridarix.adapter.FilePageInfoViewerAdapter;
import com.pridarix.listener.OnTabPageChangeListener;
import com.pridarix.model.ConferenceInfo;
import com.pridarix.ui.conference.fragment.viewer.AbsPageInfoFragment;
import com.pridarix.ui.view.AudioDeviceView;
import com.pridarix.ui.view.MusicRotateView;
import com.pridarix.ui.view.OverscrollHackyViewPager;
import com.pridarix.ui.view.SimpleChatListView;
import com.pridarix.ui.widget.popup.FileListPopupWindow;
import com.pridarix.ui.widget.popup.ThumbnailPopupWindow;
import com.obvora.event.BaseEvent;
import com.obvora.event.ConferenceStateEvent;
import com.obvora.event.ImMessageEvent;
import com.obvora.event.MemberStateEvent;
import com.obvora.event.SharingFileEvent;
import com.obvora.event.TalkingEvent;
import com.obvora.model.Member;
import com.obvora.model.conference.manager.ConferenceManager;
import com.obvora.model.file.ConferenceFile;
import com.obvora.model.file.PageInfo;
import com.obvora.model.im.EventBody;
import com.obvora.model.im.TextBody;
import com.obvora.request.callback.RequestCallback;
import com.obvora.util.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 共享观看页面
 */
public class ConferenceSharingViewerActivity extends BaseConferenceRoomActivity implements View.OnClickListener,
		AbsPageInfoFragment.PageInfoCallback, AbsPageInfoFragment.ViewerCallback {

	/**
	 * viewpager
	 */
	private OverscrollHackyViewPager documentPager;
	/**
	 * Inner pager taken from documentPager's overscroll view; it holds one item per document page,
	 * with zero-based positions.
	 */
	private ViewPager pageViewPager;

	private FilePageInfoViewerAdapter pageAdapter;

	/**
	 * 隐藏延迟
	 */
	private final int hideDelayMillis = 5000;

	/**
	 * Guards currentFile and updatingPageInfo, which both the page listener and onPageInfoUpdated
	 * read and write.
	 */
	private final Object lock = new Object();

	/**
	 * 发言消息
	 */
	private final int talkingMessageWhat = 0x100;

	/**
	 * 发言者
	 */
	private TextView talkingText;

	/**
	 * 音频设备view
	 */
	private AudioDeviceView audioDeviceView;

	/**
	 * 静音状态图标
	 */
	private View muteStateView;

	/**
	 * 文件名
	 */
	private TextView fileNameText;

	/**
	 * 文件页码
	 */
	private TextView fileNumText;

	/**
	 * 空白面板
	 */
	private View emptyLayout;

	/**
	 * 头部面板
	 */
	private View toolsBarLayout;

	/**
	 * 底部面板
	 */
	private View bottomBarLayout;

	/**
	 * airplay设备选择按钮
	 */
	private View airplayButton;
	
	/**
	 * 聊天
	 */
	private SimpleChatListView chatListView;

	/**
	 * 声音按钮
	 */
	private ImageButton voiceButton;

	/**
	 * 数据更新
	 */
	private boolean updatingPageInfo = false;

	/**
	 * 当前文件
	 */
	private ConferenceFile currentFile;
	
	/**
	 * 转屏按钮
	 */
	private ImageButton rotateButton;

	/**
	 * 监听网络变化
	 */
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		// Refreshes the AirPlay button on every connectivity change, since it is offered only on a
		// connected Wi-Fi network.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				updateAirplayVisibility();
			}
		}
	};

	private Handler uiHandler = new Handler();

	/**
	 * Swipes are zero-based but the conference counts pages from one, so position 0 is sent as
	 * page 1. A turn is sent only when the user is the presenter and the selection did not come
	 * from onPageInfoUpdated moving the pager itself, because echoing that move would send the
	 * same page back.
	 */
	private OnTabPageChangeListener pageChangeListener = new OnTabPageChangeListener() {
		@Override
		public void onPageSelected(int i) {
			synchronized (lock) {
				if (currentFile != null && !updatingPageInfo && conference.isPresenter()) {
					conference.turnPage(currentFile.shareId(), i + 1, null);
				}
				setDisplayView(documentPager);
			}
		}
	};

	/**
	 * 跳转共享查看页面
	 *
	 * @param context
	 *            context
	 * @param login
	 *            会议信息
	 */
	public static void launch(Activity context, ConferenceInfo login) {
		Intent i = new Intent(context, ConferenceSharingViewerActivity.class);
		i.putExtras(BaseConferenceRoomActivity.buildExtras(login));
		// Started for a result with request code 100, so the calling activity can tell this
		// screen's result apart.
		context.startActivityForResult(i, 100);
	}

	private FileListPopupWindow filePopup = null;

	/**
	 * The popup is built once and then reused until it is dismissed. It gets the fresh file list
	 * and current file id on every show. Picking a file switches the shared file only for the
	 * presenter, and only when the picked id differs from the current one.
	 */
	private void showFileMenu(View anchorView) {
		if (filePopup == null) {
			filePopup = new FileListPopupWindow(context,
					new FileListPopupWindow.OnFileSelectListener() {
						@Override
						public void onFileSelected(ConferenceFile file) {
							if (conference.isPresenter()
									&& !TextUtils.equals(file.id(),
									conference.getCurrentFileId())) {
								conference.switchFile(file.id(),
										(RequestCallback) null);
							}
						}
					});
		}
		filePopup.setFiles(conference.getFiles(), conference.getCurrentFileId());
		filePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Dropping the reference here means the next show builds a new popup, and
				// onPageInfoUpdated skips updating a popup that is closed.
				filePopup = null;
			}
		});
		filePopup.showAsDropDown(anchorView);
	}
	
	private ThumbnailPopupWindow moreMenu = null;
	/**
	 * The portrait flag is read only when the popup is built, so a rotation while the popup is
	 * open does not change its layout. The popup gets the current file each time it is shown.
	 */
	private void showMoreMenu(View anchorView) {
		if (moreMenu == null) {
			moreMenu = new ThumbnailPopupWindow(context, conference,
					getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		moreMenu.setFile(currentFile);
		moreMenu.show(anchorView);
		moreMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				moreMenu = null;
			}
		});
	}

	/**
	 * 根据音乐播放状态切换旋转动画
	 */
	private void updateRotateAnimation() {
		if (conference.isMusicPlaying()) {
			musicRotateView.startRotate();
		} else {
			musicRotateView.stopRotate();
		}
	}

	private boolean controlsVisible = true;

	/**
	 * Hides both bars only if they are showing, then records that they are hidden so the next tap
	 * shows them again.
	 */
	private Runnable hideControlsTask = new Runnable() {
		@Override
		public void run() {
			if (controlsVisible) {
				toolsBarLayout.setVisibility(View.INVISIBLE);
				bottomBarLayout.setVisibility(View.INVISIBLE);
				controlsVisible = false;
			}
		}
	};

	/**
	 * 音乐旋转动画
	 */
	private MusicRotateView musicRotateView;

	/**
	 * 显示隐藏面板
	 */
	private void showControlsTemporarily() {
		// Tapping toggles the bars. Any pending hide is cancelled first. Bars that are showing are
		// hidden at once by posting the task. Hidden bars are shown and then hidden again after
		// hideDelayMillis, which is 5000 ms.
		uiHandler.removeCallbacks(hideControlsTask);

		if (controlsVisible) {
			uiHandler.post(hideControlsTask);
		} else {
			toolsBarLayout.setVisibility(View.VISIBLE);
			bottomBarLayout.setVisibility(View.VISIBLE);
			controlsVisible = true;
			uiHandler.postDelayed(hideControlsTask, hideDelayMillis);
		}
	}

	@Override
	public void onPageInfoUpdated(ConferenceFile file, ArrayList<PageInfo> infos) {
		// updatingPageInfo is true only while the pager is moved here, so onPageSelected does not
		// send a page turn for this move. The lock is reentrant, so a page-selected call on this
		// thread while it is held does not block. The file's page number counts from one: page 3
		// of 10 selects item 2 and shows "3/10".
		synchronized (lock) {
			updatingPageInfo = true;
			currentFile = file;
			pageAdapter.setPages(currentFile.id(), infos);
			int currItemIndex = currentFile.currentPage();
			pageViewPager.setCurrentItem(currItemIndex - 1);
			updatingPageInfo = false;
			
			fileNameText.setText(currentFile.name());
			fileNumText.setText(String.format("%d/%d", currItemIndex, currentFile
					.pageCount()));
			fileNumText.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.INVISIBLE);
			
			// Open popups are refreshed in place so they show the new file without being reopened.
			if (moreMenu != null) {
				moreMenu.setFile(this.currentFile);
			}
			if (filePopup != null) {
				filePopup.setFiles(conference.getFiles(), conference.getCurrentFileId());
			}
		}
	}

	@Override
	public void onTap() {
		showControlsTemporarily();
	}

	@Override
	protected void setSharingSession(String fileId) {
		// Passes this activity as the callback, so loaded pages come back through
		// onPageInfoUpdated.
		conference.loadFilePages(fileId, this);
	}

	@Override
	protected void setupPager() {
		setDisplayView(documentPager);
	}

	@Override
	protected void bindViews() {
		
		chatListView = (SimpleChatListView) findViewById(R.id.chat_message_view);
		
		muteStateView = findViewById(R.id.mute_state_imageview);

		musicRotateView = (MusicRotateView) findViewById(R.id.music_rotate_view);

		talkingText = (TextView) findViewById(R.id.talking_txtview);

		emptyLayout = findViewById(R.id.empty_layout);
		emptyLayout.setVisibility(View.INVISIBLE);
		emptyLayout.setOnClickListener(this);
		
		fileNameText = (TextView) findViewById(R.id.file_name_textView);
		fileNameText.setOnClickListener(this);
		
		fileNumText = (TextView) findViewById(R.id.fileNumTextView);

		audioDeviceView = (AudioDeviceView) findViewById(R.id.audio_device_view);
		toolsBarLayout = findViewById(R.id.toolsBarLayout);
		bottomBarLayout = findViewById(R.id.bottom_bar_layout);

		final View backBtn = findViewById(R.id.backButton);
		backBtn.setOnClickListener(this);

		findViewById(R.id.thumbnailButton).setOnClickListener(this);
		airplayButton = findViewById(R.id.airplayDeviceListButton);
		airplayButton.setOnClickListener(this);
		
		voiceButton = (ImageButton) findViewById(R.id.voiceButton);
		voiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the microphone and sets the icon to match the new state, so the icon shows
				// whether the mic is now enabled.
				if (conference.getAudioController().isMicEnabled()) {
					audioDeviceView.showMicOff();
					conference.getAudioController().setMicEnabled(false);
					voiceButton.setImageResource(R.drawable.ic_menu_mic_unchecked_selector);
				} else {
					audioDeviceView.showMicOn();
					conference.getAudioController().setMicEnabled(true);
					voiceButton.setImageResource(R.drawable.ic_menu_mic_checked_selector);
				}
			}
		});

		documentPager = (OverscrollHackyViewPager) findViewById(R.id.document_viewpager);
		documentPager.setOnHorizontalOverscrollListener(new OverscrollContainer.OnHorizontalOverscrollListener() {
			@Override
			public void onOverscrollStart() {
				// Start overscroll means the first page, end overscroll means the last. The toast
				// is shown only when the inner pager has more than one child view.
				if (pageViewPager.getChildCount() > 1) {
					showToast("当前已是首页");
				}
			}

			@Override
			public void onOverscrollEnd() {
				if (pageViewPager.getChildCount() > 1) {
					showToast("当前已是尾页");
				}
			}
		});
		// The page adapter and page-change listener go on the inner pager, not on the overscroll
		// container around it.
		pageViewPager = (ViewPager) documentPager.getOverscrollView();
		pageAdapter = new FilePageInfoViewerAdapter(
				getFragmentManager(), true);
		pageViewPager.setAdapter(pageAdapter);
		pageViewPager.setPageMargin(8);
		pageViewPager.addOnPageChangeListener(pageChangeListener);

		rotateButton = (ImageButton) findViewById(R.id.rotate_btn);
		rotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any requested orientation other than portrait, including one that was never set,
				// switches to portrait.
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		});

		// The bars start out visible and are hidden once after the first delay unless a tap comes
		// first.
		uiHandler.postDelayed(hideControlsTask, hideDelayMillis);
	}

	@Override
	protected void refreshUi() {
		// Makes the screen match the conference state: the mic icon, the pages of the current
		// file, the music animation and the user's own mute icon.
		if (conference.getAudioController().isMicEnabled()) {
			voiceButton.setImageResource(R.drawable.ic_menu_mic_checked_selector);
		} else {
			voiceButton.setImageResource(R.drawable.ic_menu_mic_unchecked_selector);
		}

		setSharingSession(conference.getCurrentFileId());
		
		updateRotateAnimation();

		Member c = conference.getSelfMember();
		if (c != null) {
			muteStateView.setVisibility(c.isMuted() ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * 更新airplay按钮显示
	 */
	protected void updateAirplayVisibility() {
		// The button is shown only when the Wi-Fi network reports CONNECTED. A missing Wi-Fi
		// network, a null state or any other state hides it.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifiState = null;
		if (wi != null) {
			wifiState = wi.getState();
		}
		if (airplayButton != null) {
			if (wifiState != null
					&& NetworkInfo.State.CONNECTED == wifiState) {
				airplayButton.setVisibility(View.VISIBLE);
			} else {
				airplayButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.empty_layout:
			showControlsTemporarily();
			break;
		case R.id.backButton:
			onBackPressed();
			break;
		case R.id.file_name_textView:
			showFileMenu(v);
			break;
		case R.id.airplayDeviceListButton:
			showAirplayDevices();
			break;
		case R.id.thumbnailButton:
			showMoreMenu(v);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isRoomReady()) {
			return;
		}

		// When onCreate returns early nothing is set up: no layout, no receiver, no EventBus
		// registration. onDestroy must therefore cope with a receiver that was never registered.
			setContentView(R.layout.activity_conference_sharing_viewer);
			bindViews();

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivityReceiver, intentFilter);
			
			EventBus.getDefault().register(this);

			// The room is looked up by the conference id from the launch extras. If no room is
			// found, the activity closes instead of drawing an empty room.
			conference = ConferenceManager.getInstance().getConference(conferenceInfo.getConferenceId());
			if (conference == null) {
				finish();
			} else {
				refreshUi();
			}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseRoom();
		EventBus.getDefault().unregister(this);
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
			LogUtil.printException(e);
		}
	}

	@Override
	public void onEvent(BaseEvent e) {

		// If the user's own member entry is gone, the user is no longer in the conference, so the
		// screen closes.
		if (e instanceof MemberStateEvent) {

			Member cInfo = this.conference.getSelfMember();
			if (cInfo == null) {
				finish();
			} else {
				muteStateView.setVisibility(cInfo.isMuted() ? View.VISIBLE : View.INVISIBLE);
			}
		} else if (e instanceof ConferenceStateEvent) {
			String fileName = this.conference.getCurrentFileId();
			setSharingSession(fileName);
			updateRotateAnimation();
		} else if (e instanceof SharingFileEvent) {
			setSharingSession(this.conference.getCurrentFileId());
		} else if (e instanceof TalkingEvent) {
			// Builds the speaker line and hands it to talkingHandler. Names are joined with "、",
			// and the ending depends on the count. For two speakers A and B this gives "A、B等人在发言".
			// With no speakers the text is empty, which hides the line.
			Message mes = Message.obtain();
			mes.what = talkingMessageWhat;
			TalkingEvent event = (TalkingEvent) e;
			int count = event.getSpeakers().length;
			if (count == 0) {
				mes.obj = "";
			} else {
				String str = event.getSpeakers()[0].getName();
				for (int i = 1; i < count; i++) {
					str += ("、" + event.getSpeakers()[i].getName());
				}
				str += (count == 1 ? "在发言" : "等人在发言");
				mes.obj = str;
			}

			talkingHandler.sendMessage(mes);
		} else if (e instanceof ImMessageEvent) {
		    ImMessageEvent e1 = (ImMessageEvent) e;
			// Text messages show their text, images show a placeholder, and event messages are
			// shown only when their event type is 1. Other types are ignored.
			String type = e1.message.getType();
			//处理IM文本消息
			if (TextUtils.equals(type, "txt")) {
				TextBody v = (TextBody) e1.message.getBody();
				String msg = e1.message.getSenderName() + ": " + v.getText();
				chatListView.addMessage(msg);
			}
			// 处理图片
			else if (TextUtils.equals(type, "img")) {
				String msg = e1.message.getSenderName() + ": " + "[图片]";
				chatListView.addMessage(msg);
			}
			// 处理申请发言指令
			else if (TextUtils.equals(type, "event")) {
				EventBody evt = (EventBody) e1.message.getBody();
				if (evt.getEventType() == 1) {
					String msg = e1.message.getSenderName() + ": " + "[申请发言]";
					chatListView.addMessage(msg);
				}
			}
		}
	}

	/**
	 * Applies the speaker line on the main thread. The line is hidden with GONE when the text is
	 * empty.
	 */
	private Handler talkingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case talkingMessageWhat:
				if (msg.obj != null && talkingText != null) {
					String txt = msg.obj.toString();
					talkingText.setText(txt);
					talkingText.setVisibility(TextUtils.isEmpty(txt) ? View.GONE : View.VISIBLE);
				}
				break;
			}
		}
	};

	@Override
	public void onZoom(View v) {
		setDisplayView(v);
	}

	@Override
	public void showEmptyLayout() {
		// Clears the pages and the counter, and unlike hideFileNumber also shows the empty panel.
		pageAdapter.clear();
		fileNumText.setVisibility(View.INVISIBLE);
		emptyLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void hideFileNumber() {
		pageAdapter.clear();
		fileNumText.setVisibility(View.INVISIBLE);
	}
}
