/*
 * A list row for a conference room, inflated from item_room2 into itself, with its child views
 * looked up once at construction. Setters push text, status icons and visibility onto those
 * children. The enter button reads its listener at click time, so setEnterConfListener may be
 * called at any point. The history-count listener is copied onto its view only inside setHistory,
 * so setHistoryNumClickListener must come before setHistory to take effect.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.R;

public class RoomItemView2 extends LinearLayout {

  private OnClickListener enterConfListener;
  private OnClickListener historyNumListener;

  private ImageView coverView;
  private TextView roomNameView;
  private TextView roomIdView;
  private View overlayView;
  private View badgeView;
  private TextView dateView;
  private TextView timeView;
  private TextView durationView;
  private View enterView;
  private View hintView;
  private TextView historyTitleView;
  private TextView historyNumView;
  private TextView historyLabelView;
  private TextView statusView;
  private View noticeContainerView;
  private TextView noticeView;

  public RoomItemView2(Context context) {
    super(context);
    initViews(context);
  }

  private void initViews(Context context) {

    // attachToRoot is true, so the layout's views become children of this LinearLayout and
    // findViewById below can reach them.
    LayoutInflater.from(context).inflate(R.layout.item_room2, this, true);

    coverView = findViewById(R.id.room_cover_view);
    roomNameView = findViewById(R.id.room_name_view);
    roomIdView = findViewById(R.id.room_id_view);
    overlayView = findViewById(R.id.room_overlay);
    badgeView = findViewById(R.id.cover_badge);
    // The badge starts hidden and is shown only by setHighlighted(true).
    badgeView.setVisibility(GONE);

    dateView = findViewById(R.id.room_date_view);
    timeView = findViewById(R.id.room_time_view);
    durationView = findViewById(R.id.room_duration_view);

    enterView = findViewById(R.id.room_enter_conf);
    // This wrapper reads enterConfListener on each click, so a listener set later still works, and
    // a null listener makes the click do nothing.
    enterView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (null != enterConfListener) {
          enterConfListener.onClick(v);
        }
      }
    });

    hintView = findViewById(R.id.room_hint_view);
    hintView.setVisibility(GONE);

    historyTitleView = findViewById(R.id.history_title_view);
    historyNumView = findViewById(R.id.history_num_view);
    historyLabelView = findViewById(R.id.history_conf_view);
    statusView = findViewById(R.id.status_view);
    noticeContainerView = findViewById(R.id.room_notice);
    noticeView = findViewById(R.id.notice_view);
  }

  /**
   * The status icon goes in the left compound-drawable slot, with the available and busy drawables
   * chosen by the flag.
   */
  public void setStatus(boolean available, String info) {
    if (available) {
      statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.conf_status_avl, 0, 0, 0);
    } else {
      statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.conf_status_busy, 0, 0, 0);
    }
    statusView.setText(info);
  }

  public void setDateInfo(String date, String startTime, String duration) {
    dateView.setText(date);
    timeView.setText(startTime);
    durationView.setText(duration);
  }

  public void setHistory(String label, String value) {
    historyTitleView.setText(label);
    historyNumView.setText(value);
    // This is a string comparison, not a numeric one: "3" and "12" sort after "0" and enable the
    // click, while "0", "" and "-1" disable it. A null value throws NullPointerException.
    if ("0".compareTo(value) < 0) {
      historyNumView.setOnClickListener(historyNumListener);
    } else {
      historyNumView.setOnClickListener(null);
    }
  }

  public void setNoticeVisible(boolean visible){
    noticeContainerView.setVisibility(visible ? VISIBLE : GONE);
  }

  /**
   * When highlighted, the dimming overlay is made transparent and the badge is shown. Otherwise
   * the cover is dimmed with semi-transparent black and the badge is hidden.
   */
  public void setHighlighted(boolean hl){
    if (hl){
      overlayView.setBackgroundColor(Color.TRANSPARENT);
      badgeView.setVisibility(VISIBLE);
    } else {
      overlayView.setBackgroundColor(Color.parseColor("#55000000"));
      badgeView.setVisibility(GONE);
    }
  }

  /**
   * Exposes the cover image view so the caller can load an image into it.
   */
  public ImageView getCoverImageView() {
    return coverView;
  }

  public void setHintVisible(boolean visible) {
    hintView.setVisibility(visible ? VISIBLE : GONE);
  }

  public void setEnterConfListener(OnClickListener clickListener) {
    enterConfListener = clickListener;
  }

  public void setHistoryLabel(String label) {
    historyLabelView.setText(label);
  }

  /**
   * Only stored here, so it affects the history count after the next setHistory call.
   */
  public void setHistoryNumClickListener(OnClickListener clickListener) {
    historyNumListener = clickListener;
  }

  public void setNoticeContent(String content) {
    noticeView.setText(content);
  }

  public void setRoomId(String s) {
    roomIdView.setText(s);
  }

  public void setRoomName(String s) {
    roomNameView.setText(s);
  }
}
