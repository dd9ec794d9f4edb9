/*
 * Shows one meeting room's detail screen, with a header view inside an expandable list of grouped
 * meetings and a title bar that fades in as the list scrolls. onCreate first binds room info and
 * meeting records from their caches, and the status text appears only if neither cache loaded.
 * Each resume and each pull-to-refresh then fetches both from the network through refresh(). Room
 * info drives the header and the admin-only buttons, while finished record loads rebuild the list
 * groups. Changing the cover chains an image picker (request 256), a cover-change screen (768), an
 * upload and a room update that ends in another refresh, with coverPath shared across those steps.
 */
package com.pridarix.ui.conference.room;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.MeetingListAdapter;
import com.pridarix.callback.ScrollPositionListener;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.model.ConferenceSummary;
import com.pridarix.model.ItemList2;
import com.pridarix.model.MeetingInfo;
import com.pridarix.model.MeetingRoom;
import com.pridarix.model.WeekdaySummary;
import com.pridarix.ui.ConferenceRoomCoverChangeActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.conference.ConferenceReservationCreateActivity;
import com.pridarix.util.ImageLoader;
import com.multi.imageselector.MultiImageSelectorActivity;
import com.obvora.model.ConferenceBuilder;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.net.callback.SessionEndCallback;
import app.notify.CrashLogger;
import f.g.share.BitmapUtils;
import app.logging.DateUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class ConferenceRoomEntityActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
  /**
   * Read from the launching intent; its room id keys both loaders, the adapter and every screen
   * opened from here.
   */
  private MeetingRoom meetingRoom;

  private View backButton;
  private View historyButton;
  private View moreButton;
  private View titleBar;
  private View enterButton;
  private TextView titleText;
  private TextView statusText;
  private ExpandableListView meetingList;
  private RoomItemView2 roomHeader;
  private SwipeRefreshLayout refreshLayout;
  private MeetingListAdapter adapter;
  private RoomInfoCache roomLoader;  // 用于加载会议室信息
  private RoomRecordLoader conferenceCache;  // 用于加载会议记录信息
  /**
   * Set by refresh() and cleared only in the room-info callbacks, so the records load alone never
   * releases it.
   */
  private boolean loading = false;
  /**
   * Path of a fresh image file created when "change cover" is chosen; it is handed to the
   * cover-change screen, then uploaded and deleted after a successful upload.
   */
  private String coverPath;

  /**
   * The name goes to both the fading title bar and the list header, so the two always show the
   * same text.
   */
  private void setRoomInfo(String name, String idText) {
    titleText.setText(name);
    roomHeader.setRoomName(name);
    roomHeader.setRoomId(idText);
  }

  private void openReservation() {
    ConferenceReservationCreateActivity.start(activity, meetingRoom.getRoomId(), meetingRoom.getSubject());
  }

  /**
   * Acts only when the latest room info reports a conference. An empty conference id sends a knock
   * request for the room and ignores every callback outcome; otherwise the conference opens with
   * the current user's id and nickname.
   */
  private void enterConference() {
    if (roomLoader.getRoomInfo().hasConference) {
      String confId   = roomLoader.getRoomInfo().conferenceBrief.confId;
      String userId   = SessionManager.getInstance().getUser().getUserId();
      if (TextUtils.isEmpty(confId)) {
        //开门
        SessionManager.getInstance().knockConfroom(roomLoader.getRoomInfo().roomId, userId, "请求开门", new SessionAwareCallback() {
          @Override
          public void onSessionExpired(int httpCode, int errorCode, String message) {
          }

          @Override
          public void onApiError(int httpCode, int errorCode, String message) {
          }

          @Override
          public void onSuccess(String data) {
          }
        });
      } else {
        String userName = SessionManager.getInstance().getUser().getNickname();
        ConferenceMainTabActivity.launchConference(activity, new ConferenceArgument(confId, userId, userName));
      }
    }
  }

  /**
   * Handles the room-info button; clicking it has no effect.
   */
  private void onNoOpClick() {}

  /**
   * Builds a two-item popup each time it opens; the listener matches the same ids, 273 and 512,
   * that are added here.
   */
  private void showMoreMenu(View anchor) {
    PopupMenu menu = new PopupMenu(activity, anchor);
    menu.getMenu().add(Menu.NONE, 273, Menu.NONE, "更换会议室封面");
    menu.getMenu().add(Menu.NONE, 512, Menu.NONE, "编辑");
    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == 273) {
          // The target file is created before the picker starts so that coverPath is already set
          // when the 256 result returns in onActivityResult.
          File file = com.multi.imageselector.util.ImageFileCreator.createImageFile(activity);
          coverPath = file.getAbsolutePath();
          MultiImageSelectorActivity.startForResult(activity, 256);
        } else if (item.getItemId() == 512) {
          // Name and subject come from the last fetched room info rather than from the intent's
          // MeetingRoom, so the editor sees refreshed values.
          ConferenceRoomEditorActivity.start(activity, meetingRoom.getRoomId(),
                  roomLoader.getRoomInfo().name, roomLoader.getRoomInfo().subject);
        }
        return false;
      }
    });
    menu.show();
  }

  /**
   * Skips the call while a room-info fetch is in flight, and that skip covers the records load
   * too. Both requests start together, and their callbacks may arrive in either order.
   */
  private void refresh() {
    if (loading) return;
    loading = true;
    // The status text is visible only when nothing was bound from cache, so the loading message
    // replaces the empty screen; otherwise the swipe spinner is the only indicator.
    if (statusText.getVisibility() == View.VISIBLE) {
      statusText.setText("正在加载数据......");
    }
    // Drops any retry listener left from an earlier failure so that taps during loading cannot
    // start another refresh.
    statusText.setOnClickListener(null);
    roomLoader.fetchRoomInfo(new RoomInfoCache.RoomInfoCallback() {
      @Override
      public void onSuccess() {
        bindRoomInfo();
        loading = false;
        refreshLayout.setRefreshing(false);
        statusText.setVisibility(View.GONE);
        statusText.setOnClickListener(null);
      }

      @Override
      public void onFailure(boolean session, int httpCode, int errorCode, String message) {
        loading = false;
        refreshLayout.setRefreshing(false);
        // A session failure logs the user out. Other errors become a tap-to-retry message only
        // when the status text is still showing, which keeps already shown cached data on screen.
        if (session) {
          showToastMessage(message);
          MainTabActivity.logout(activity);
        } else if(statusText.getVisibility() == View.VISIBLE) {
          statusText.setText(message+"\n轻触屏幕，重试加载......");
          statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              refresh();
            }
          });
        }
      }
    });

    // Success is ignored here: onDone rebuilds the groups from whatever the loader now holds, even
    // after a failed load.
    conferenceCache.loadAll(new RoomRecordLoader.LoadCallback() {
      @Override
      public void onFinished(boolean success, int httpCode, int errorCode, String message) {

      }

      @Override
      public void onDone() {
        updateConferenceGroups();
      }
    });
  }


  /**
   * Builds up to three groups in a fixed order (playback, upcoming, recently joined) and leaves
   * out any group whose source list is empty. The header's second count is capped: 7 history items
   * show "7", while 10 or more show "10+".
   */
  private void updateConferenceGroups() {
    ArrayList<ItemList2> groups = new ArrayList<>();
    if (conferenceCache.records.size() > 0) {
      ItemList2 group1 = new ItemList2<>("会议回放");
      group1.add(conferenceCache.records);
      groups.add(group1);
    }

    if (conferenceCache.playbackItems.size() > 0) {
      ItemList2 group2 = new ItemList2<>("即将开始的会议");
      group2.replaceAll(conferenceCache.playbackItems);
      groups.add(group2);
    }

    if (conferenceCache.historyItems.size() > 0) {
      ItemList2 group3 = new ItemList2<>("最近参与过的会议");
      group3.replaceAll(conferenceCache.historyItems);
      groups.add(group3);
    }
    int recordCount = conferenceCache.historyItems.size();
    String recordText = recordCount > 9 ? "10+" : String.valueOf(recordCount);
    roomHeader.setHistory(String.valueOf(conferenceCache.playbackItems.size()), recordText);

    adapter.setData(groups);
    adapter.notifyDataSetChanged();
    // Expands every group. Together with the collapse listener set in onCreate, this keeps groups
    // permanently open.
    for (int i = 0; i < adapter.getGroupCount(); i++) {
      meetingList.expandGroup(i);
    }
  }

  /**
   * Needs roomHeader and the buttons from onCreate. Conference details and highlighting appear
   * only when a conference is running.
   */
  private void bindRoomInfo() {
    MeetingInfo info = roomLoader.getRoomInfo();
    this.setRoomInfo(info.name, info.roomId);
    this.setCoverImage(info.logo);
    roomHeader.setStatus(info.isOrganization, info.owner);

    if (info.hasConference) {
      roomHeader.setHighlighted(true);
      roomHeader.setDateInfo(info.conferenceBrief.subject,
                             DateUtils.formatTime(info.conferenceBrief.openTime),
                             info.conferenceBrief.ownerName);
    } else {
      roomHeader.setHighlighted(false);
    }

    if (info.admin) {
      // Admins see the enter button only when no conference is running; non-admins never see it.
      enterButton.setVisibility(info.hasConference ? View.GONE : View.VISIBLE);
      roomHeader.setHintVisible(true);
      roomHeader.setHistoryLabel("历史会议");
      historyButton.setVisibility(View.VISIBLE);
      moreButton.setVisibility(View.VISIBLE);
    } else {
      enterButton.setVisibility(View.GONE);
      roomHeader.setHintVisible(false);
      roomHeader.setHistoryLabel("参与过");
      historyButton.setVisibility(View.GONE);
      moreButton.setVisibility(View.GONE);
    }

    // TextUtils.isEmpty treats both null and "" as no notice, so the notice area is hidden in
    // either case.
    if (TextUtils.isEmpty(info.notifications)) {
      roomHeader.setNoticeVisible(false);
    } else {
      roomHeader.setNoticeVisible(true);
      roomHeader.setNoticeContent(info.notifications);
    }
  }

  @Override
  public void onRefresh() {
    refresh();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // -1 is Activity.RESULT_OK, so any cancelled or failed result is ignored for both request
    // codes.
    if (resultCode != -1) {
      return;
    }

    if (requestCode == 256) {
      if (data == null) {
        return;
      }
      // Only the first selected path is used; the cover-change screen also receives coverPath and
      // reports back under request 768.
      ArrayList<String> pathList = data.getStringArrayListExtra("select_result");
      if (pathList != null && pathList.size() > 0) {
        ConferenceRoomCoverChangeActivity.startForActivity(activity, pathList.get(0), coverPath, 768);
      } else {
        this.showToastMessage("获取照片失败");
      }
    } else if (requestCode == 768) {
      // Uploads the file at coverPath. This only works if coverPath is still the value set by the
      // menu before the picker started.
      this.showToastMessage("正在上传...");
      SessionManager.getInstance().uploadConfroomLogo(meetingRoom.getRoomId(), new File(coverPath), new SessionAwareCallback() {
        @Override
        public void onSessionExpired(int httpCode, int errorCode, String message) {
          ConferenceRoomEntityActivity.this.showToastMessage(message);
          MainTabActivity.logout(activity);
        }

        @Override
        public void onApiError(int httpCode, int errorCode, String message) {
          ConferenceRoomEntityActivity.this.showToastMessage(message+"("+httpCode+"/"+errorCode+")");
        }

        @Override
        public void onSuccess(String data) {
          // The local file is deleted on a background thread once the upload has succeeded, while
          // the room update below runs in parallel.
          new Thread() {
            @Override
            public void run() {
              try {
                File file = new File(coverPath);
                if (file.exists() && file.isFile()) {
                  file.delete();
                }
              } catch (Exception e) {
                CrashLogger.logException(e);
              }
            }
          }.start();

          try {
            JSONObject object = new JSONObject(data);
            // optString yields "" when the response has no "url", and that value is still sent as
            // the new logo.
            String coverUrl = object.optString("url");
            ConferenceBuilder builder = new ConferenceBuilder();
            builder.setLogo(coverUrl);
            SessionManager.getInstance().updateConfroom(meetingRoom.getRoomId(), builder, new SessionEndCallback() {
              @Override
              public void onSessionExpired(int httpCode, int errorCode, String message) {
                ConferenceRoomEntityActivity.this.showToastMessage(message);
                MainTabActivity.logout(activity);
              }

              @Override
              public void onApiError(int httpCode, int errorCode, String message) {
                ConferenceRoomEntityActivity.this.showToastMessage(message+"("+httpCode+"/"+errorCode+")");
              }

              @Override
              public void onComplete() {
                // Refreshing re-runs bindRoomInfo, which calls setCoverImage with the new logo
                // URL.
                refresh();
              }
            });
          } catch (Exception e) {
            CrashLogger.logException(e);
          }
        }
      });
    }
  }

  @Override
  public void onClick(View view) {
    // Both back buttons (the overlay one and the title-bar one) behave the same; the schedule
    // button opens the reservation screen.
    switch (view.getId()) {
      case R.id.btn_back:
      case R.id.btn_title_back:
        onBackPressed();
        break;

      case R.id.btn_room_history:
        ConferenceHistoryListActivity.start(activity, meetingRoom.getRoomId());
        break;
      case R.id.btn_room_more:
        showMoreMenu(view);
        break;
      case R.id.btn_room_schedule:
        openReservation();
        break;
      case R.id.btn_room_info:
        onNoOpClick();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.conference_room_entity);

    Intent data = this.getIntent();
    // Without an intent there is no room to show, so the screen closes before any view is wired.
    if (data == null) {
      finish();
      return;
    }

    meetingRoom = (MeetingRoom)data.getSerializableExtra("com.pridarix.ui.conference.room.ConferenceRoomEntityActivity.EXTRA_MEETING_ROOM");

    backButton = findViewById(R.id.btn_back);
    backButton.setOnClickListener(this);
    historyButton = findViewById(R.id.btn_room_history);
    historyButton.setOnClickListener(this);
    moreButton = findViewById(R.id.btn_room_more);
    moreButton.setOnClickListener(this);
    findViewById(R.id.btn_title_back).setOnClickListener(this);
    enterButton = findViewById(R.id.btn_room_enter);
    enterButton.setVisibility(View.GONE);  //默认不显示
    findViewById(R.id.btn_room_info).setOnClickListener(this);
    findViewById(R.id.btn_room_schedule).setOnClickListener(this);
    titleText = findViewById(R.id.meeting_room_title2);
    titleBar = findViewById(R.id.meeting_room_title_bar);
    // The title bar starts fully transparent; the scroll listener below raises its alpha as the
    // header scrolls away.
    titleBar.setAlpha(0);
    statusText = findViewById(R.id.room_status);
    meetingList = findViewById(R.id.meeting_group_list);
    // Re-expands any group as soon as it collapses, so the user cannot fold groups.
    meetingList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
      @Override
      public void onGroupCollapse(int groupPosition) {
        meetingList.expandGroup(groupPosition);
      }
    });

    meetingList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // For any child that is not a WeekdaySummary, its item_image view is passed to
        // BitmapUtils.viewToJpeg. Returning false leaves the click unconsumed.
        ConferenceSummary summary = (ConferenceSummary) adapter.getChild(groupPosition, childPosition);
        if (!(summary instanceof WeekdaySummary)) {
          BitmapUtils.viewToJpeg(view.findViewById(R.id.item_image));
        }
        return false;
      }
    });
    meetingList.setOnScrollListener(new ScrollPositionListener(meetingList) {
      float coverHeight = 0;

      @Override
      protected void onOffsetChanged(int y) {
        // The cover height is measured lazily and retried while it is still 0, because the view
        // may not be laid out yet.
        if (coverHeight == 0) {
          coverHeight = roomHeader.getCoverImageView().getHeight()*0.5f;
        }
        float fadeHeight = coverHeight;
        if (fadeHeight == 0) { //如果封面高度还是0，则默认100像素
          fadeHeight = 100.0f;
        }
        // With a 400 px cover the fade height is 200: scrolling to y = 50 gives the title bar 0.25
        // alpha and the back and history buttons 0.75; from y = 200 on, the title bar is opaque.
        float alpha = y >= fadeHeight ? 1.0f : (y / (fadeHeight));
        titleBar.setAlpha(alpha);
        backButton.setAlpha(1.0f-alpha);
        historyButton.setAlpha(1.0f-alpha);
      }
    });
    // The header is added before setAdapter, which older ListView versions require. It must also
    // exist before bindRoomInfo runs further down.
    roomHeader = new RoomItemView2(activity);
    meetingList.addHeaderView(roomHeader);

    adapter = new MeetingListAdapter(activity, meetingRoom.getRoomId());
    // Clicking any group header opens the same room history list, whatever the group's position.
    adapter.setListener(new MeetingListAdapter.GroupClickListener() {
      @Override
      public void onGroupClick(int groupPosition) {
        ConferenceHistoryListActivity.start(activity, meetingRoom.getRoomId());
      }
    });
    meetingList.setAdapter(adapter);

    roomHeader.setEnterConfListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ConferenceRoomEntityActivity.this.enterConference();
      }
    });
    roomHeader.setHistoryNumClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ConferenceHistoryListActivity.start(activity, meetingRoom.getRoomId());
      }
    });
    refreshLayout = this.findViewById(R.id.meeting_room_refresher);
    refreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_red_light,android.R.color.holo_red_light,android.R.color.holo_red_light);
    refreshLayout.setOnRefreshListener(this);

    // The loaders are created only after roomHeader and the adapter exist, because binding cached
    // data writes into both.
    roomLoader = new RoomInfoCache(meetingRoom.getRoomId());
    boolean cached  = roomLoader.loadFromCache();
    if (cached) {
      bindRoomInfo();
    }
    conferenceCache = new RoomRecordLoader(meetingRoom.getRoomId());
    boolean success = conferenceCache.loadCache();
    if (success) {
      updateConferenceGroups();
    }
    // The loading or error text is shown only when neither cache had data; otherwise cached
    // content stays visible while refresh runs.
    statusText.setVisibility(cached || success ? View.GONE : View.VISIBLE);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Every return to this screen (from the editor, reservation or cover screens) refetches room
    // info and records.
    refresh();
  }

  public void setCoverImage(String url) {
    // The default drawable is shown directly when there is no URL, and is otherwise passed to
    // ImageLoader as the fallback image.
    Drawable defaultCover = getDrawableCompat(R.drawable.meeting_room_default_logo);
    if (TextUtils.isEmpty(url)) {
      roomHeader.getCoverImageView().setImageDrawable(defaultCover);
    } else {
      ImageLoader.displayImage(url, roomHeader.getCoverImageView(), defaultCover);
    }
  }
}
