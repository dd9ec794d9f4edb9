/*
 * Lists a room's upcoming scheduled meetings, with each row counting down live to its start.
 * start() passes the room id; onCreate shows cached items at once, and each resume triggers the
 * refresh layout, which calls loadData(). Tapping a row opens the owner or the visitor result
 * screen, depending on whether the current user owns that meeting. Each row keeps one
 * CancellableRunnable ticker in its view tag; the ticker is replaced when the row is rebound and
 * paused or resumed with the row's window attachment, all on the adapter's Handler.
 */
package com.pridarix.ui.conference.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.WeekdaySummary;
import com.pridarix.model.cache.CachedList;
import com.pridarix.model.cache.ScheduleList;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.widget.EmptyIndicatorView;
import com.obvora.model.conference.SessionManager;

import app.logging.DateUtils;
import app.logging.ViewUtils;

public class ConferenceScheduleListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
  private ScheduleAdapter adapter;
  private TwinklingRefreshLayout refreshLayout;
  private ScheduleList dataLoader;
  private EmptyIndicatorView emptyView;
  /**
   * Rejects overlapping loads; when the load reports done it stays true for the extra 500 ms
   * delay.
   */
  private boolean loading = false;
  private final Handler handler = new Handler();

  public static void start(Context context, String roomId) {
    Intent intent = new Intent(context, ConferenceScheduleListActivity.class);
    intent.putExtra("com.pridarix.ui.conference.room.ConferenceScheduleListActivity.EXTRA_ROOM_ID", roomId);
    context.startActivity(intent);
  }

  /**
   * Shows a blank indicator on an empty success, and an error with tap-to-retry only when no items
   * are listed. When done is set, the layout is reset after a 500 ms delay, otherwise at once;
   * load more is enabled only when noMore is false.
   */
  private void loadData() {
    if (loading) {
      return;
    }
    loading = true;
    dataLoader.load(new CachedList.LoadListener() {
      @Override
      public void onLoaded(boolean sessionExpired, boolean success, String message, boolean noMore, boolean done) {
        if (sessionExpired) {
          MainTabActivity.logout(activity);
        } else if (success) {
          if (dataLoader.items.size() == 0) {
            emptyView.showBlank();
          }
          // Even an empty result replaces the adapter's items, so rows from an earlier load are
          // cleared.
          adapter.replaceItems(dataLoader.items);
        } else {
          showToast(message);
          if (dataLoader.items.size() == 0) {
            emptyView.showMessage(message+"\n点击屏幕重试", new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Retrying goes through the layout's refresh, which calls loadData() through the
                // listener registered in onCreate.
                refreshLayout.startRefresh();
              }
            });
          }
        }
        if(done) {
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              loading = false;
              refreshLayout.finishRefreshing();
              refreshLayout.setEnableLoadmore(!noMore);
            }
          }, 500);
        } else {
          loading = false;
          refreshLayout.finishRefreshing();
          refreshLayout.setEnableLoadmore(!noMore);
        }
      }
    });
  }

  @Override
  public void onRefresh() {
    loadData();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.conference_schedule_list);
    this.setTitle2("我的预告");

    ListView listView = (ListView) findViewById(R.id.listView);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String userId = SessionManager.getInstance().getUser().getUserId();
        // TextUtils.equals allows a null owner or user id and then counts the row as the visitor
        // case.
        if (TextUtils.equals(((WeekdaySummary) adapter.getItem(position)).owner, userId)) {
          ConferenceResultForOwnerActivity.start4(activity, ((WeekdaySummary) adapter.getItem(position)).confId);
        } else {
          ConferenceResultForVisitorActivity.start(activity, ((WeekdaySummary) adapter.getItem(position)).confId);
        }
      }
    });
    
    emptyView = (EmptyIndicatorView) findViewById(R.id.emptyView);
    listView.setEmptyView(emptyView);
    adapter = new ScheduleAdapter(activity);
    listView.setAdapter(adapter);

    refreshLayout = findViewById(R.id.pullRefresh);
    // Load more starts off and is turned on only by loadData when the loader reports more data.
    refreshLayout.setEnableLoadmore(false);
    refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
      @Override
      public void onRefresh(TwinklingRefreshLayout refreshLayout) {
        loadData();
      }
    });

    Intent intent = getIntent();
    if (intent == null) {
      finish();
      return;
    }
    String roomId = intent.getStringExtra("com.pridarix.ui.conference.room.ConferenceScheduleListActivity.EXTRA_ROOM_ID");
    dataLoader = new ScheduleList(roomId);
    // Cached items are shown before the network load that onResume starts.
    dataLoader.loadCache();
    adapter.replaceItems(dataLoader.items);
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshLayout.startRefresh();
  }

  private class ScheduleAdapter extends ListBaseAdapter<WeekdaySummary> {
    /**
     * One Handler drives every row's ticker, so removing a ticker's callbacks here stops its
     * pending tick.
     */
    private final Handler handler = new Handler();

    public ScheduleAdapter(Context context) {
      super(context);
    }

    /**
     * diff is in milliseconds. 1000 or less means "started". More than a full day gives whole
     * days, so 90,000,000 gives 1 day, while exactly 24 hours falls through to "24 hours". At
     * least an hour gives whole hours, so 5,400,000 gives 1 hour. Anything shorter passes seconds
     * to formatDurationClock.
     */
    private String formatCountdown(long diff) {
      if (diff <= 1000) {
        return "已经开始";
      }
      if (diff > 24 * 3600000L) {
        return String.format("%d天后", diff / (24 * 3600000L));
      }
      if (diff >= 3600000L) {
        return String.format("%d小时后", diff / 3600000L);
      }
      return DateUtils.formatDurationClock(diff/1000, true) + "后";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = LayoutInflater.from(activity).inflate(R.layout.conference_schedule_item, parent, false);
        // When the row leaves the window, its ticker is stopped so it no longer updates a detached
        // view. It resumes when the row is attached again.
        convertView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
          @Override
          public void onViewAttachedToWindow(View v) {
            // The R.id.bitmap tag holds the row's current ticker. Callbacks are removed before
            // posting so that a row never has two tick chains queued.
            Object data = v.getTag(R.id.bitmap);
            if (data != null) {
              CancellableRunnable runnable = (CancellableRunnable) data;
              runnable.active = true;
              handler.removeCallbacks(runnable);
              handler.post(runnable);
            }
          }

          @Override
          public void onViewDetachedFromWindow(View v) {
            Object data = v.getTag(R.id.bitmap);
            if (data != null) {
              CancellableRunnable runnable = (CancellableRunnable) data;
              runnable.active = false;
              handler.removeCallbacks((Runnable) data);
            }
          }
        });
      }
      TextView monthText = (TextView) ViewUtils.findViewCached(convertView, R.id.month_text);
      TextView dayText = (TextView) ViewUtils.findViewCached(convertView, R.id.day_text);
      TextView weekText = (TextView) ViewUtils.findViewCached(convertView, R.id.week_text);
      TextView subjectText = (TextView) ViewUtils.findViewCached(convertView, R.id.subject_text);
      TextView statusText = (TextView) ViewUtils.findViewCached(convertView, R.id.status_text);
      TextView ownerText = (TextView) ViewUtils.findViewCached(convertView, R.id.create_text);

      final WeekdaySummary item = (WeekdaySummary) getItem(position);
      monthText.setText(item.monthText);
      dayText.setText(item.dayText);
      weekText.setText(item.dayLabel);
      subjectText.setText(item.subject);
      ownerText.setText(item.ownerName);

      // A recycled row still carries the previous item's ticker; deactivating and removing it
      // stops the old countdown from writing into the reused status text.
      Object data = convertView.getTag(R.id.bitmap);
      if (data != null) {
        CancellableRunnable runnable = (CancellableRunnable) data;
        runnable.active = false;
        handler.removeCallbacks(runnable);
      }
      CancellableRunnable ticker = new CancellableRunnable() {
        @Override
        public void onTick() {
          long diff = item.scheduleTime - System.currentTimeMillis();
          statusText.setText(formatCountdown(diff));
          // Ticks once a second until the start time is more than a second past. A meeting five
          // seconds away counts down, shows "started", and then stops.
          if (diff >= -1000) {
            handler.postDelayed(this, 1000);
          }
        }
      };
      handler.post(ticker);
      convertView.setTag(R.id.bitmap, ticker);
      return convertView;
    }
  }

  /**
   * run() calls onTick only while active is true. Because onTick is what reposts the runnable,
   * clearing the flag also ends a chain whose tick was already queued.
   */
  private abstract class CancellableRunnable implements Runnable {
    boolean active = true;

    @Override
    public void run() {
      if (active) {
        onTick();
      }
    }

    abstract public void onTick();
  }
}
