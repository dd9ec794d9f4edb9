/*
 * Plays back a conference's recorded audio next to a pager of photos and keeps the two in step.
 * Audio progress flips the pager to the matching segment, and a user swipe seeks the audio to that
 * segment's offset. PlaybackDataManager supplies the recordings, first from cache and then from
 * the network. PlayerManager drives playback and reports state changes through a listener that
 * switches the play/pause buttons, the seek bar and the auto-hiding controls. User actions such as
 * play, pause, seek, flip and share are recorded in PlaybackStatistics, whose JSON is reported
 * when the activity is destroyed; failed reports are stored through PlaybackDao and resent the
 * next time this activity is created.
 */
package com.pridarix.ui.conference.room;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.adapter.PhotoPagerAdapter;
import com.pridarix.glide.ProgressAppGlideModule;
import com.pridarix.model.PlaybackDataManager;
import com.pridarix.model.SubtitleTrack;
import com.pridarix.statistics.PlaybackDao;
import com.pridarix.statistics.PlaybackStatistics;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.view.PlaybackEmptyView;
import com.pridarix.ui.widget.SafeViewPager;
import com.pridarix.ui.widget.popup.RecordListPopup;
import com.pridarix.util.PlayerManager;
import com.obvora.model.conference.SessionManager;

import f.g.share.WeChatShare;
import app.logging.DateUtils;
import app.logging.DensityUtils;
import app.logging.LogUtils;

public class ConfRoomPlaybackActivity extends BaseActivity {
    private static final String EXTRA_CONFERENCE_ID = "com.pridarix.ui.conference.room.ConfRoomPlaybackActivity.EXTRA_CONFERENCE_ID";

    /**
     * Runs the delayed auto-play and the 5-second auto-hide of the controls on the looper of the
     * thread that created the activity; onDestroy clears all of its pending tasks so none of them
     * fire after the views are gone.
     */
    private Handler handler = new Handler();

    private View headerView;
    private TextView titleView;
    private TextView countView;
    private View shareView;

    private TextView currentTimeView;
    private TextView durationView;
    private SeekBar seekBar;

    private Button playButton;
    private Button pauseButton;

    private ProgressBar loadingBar;
    private PlaybackEmptyView emptyView;

    private View controlsView;

    private SafeViewPager pager;
    private PhotoPagerAdapter pagerAdapter;

    private View sortView;

    private String conferenceId;
    private PlaybackDataManager playlist;
    private PlayerManager player = new PlayerManager();

    /**
     * Package-private, like statistics, because SyncTask reads both from a background thread to
     * store or delete a pending report.
     */
    PlaybackDao dao;

    PlaybackStatistics statistics;

    /**
     * Set only while onProgress moves the pager itself, so onPageSelected can tell that change
     * from a user swipe and does not seek the audio back to the page it just reached.
     */
    private boolean suppressPageChange;

    /**
     * Asks before leaving only while audio is playing. Both paths go through onBackPressed so that
     * statistics.recordLeft() is recorded.
     */
    private void confirmExit() {
        if (player.isPlaying()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("停止回放，并离开？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    player.stop();
                    onBackPressed();
                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        } else {
            onBackPressed();
        }
    }

    /**
     * The recording currently loaded in the player; playNext looks up its position in
     * playlist.items, so it must be an element of that list.
     */
    private SubtitleTrack currentItem;

    private SubtitleTrack getCurrentItem() {
        return currentItem;
    }

    /**
     * Requires a non-empty conference id; onCreate finishes at once without one.
     */
    public static void start(Context context, String conferenceId) {
        Intent intent = new Intent(context, ConfRoomPlaybackActivity.class);
        intent.putExtra(EXTRA_CONFERENCE_ID, conferenceId);
        context.startActivity(intent);
    }

    /**
     * Shows the loading state, then fetches the playlist from the network; success rebuilds the UI
     * from the fresh data, which restarts at the first recording. An expired login ends in a
     * logout rather than an error state, and a plain failure switches the empty view to another
     * status, whose retry listener calls this method again.
     */
    private void loadPlaylist() {
        statistics.recordLoadingData();
        emptyView.setStatus(512);
        playlist.getPlayback(new PlaybackDataManager.ResultCallback() {
            @Override
            public void onResult(boolean expired, boolean result) {
                if (expired) {
                    showToastMessage("登录信息已过期");
                    statistics.recordLoadFailure();
                    MainTabActivity.logout(activity);
                } else if (result) {
                    statistics.recordLoadSuccess();
                    refreshUi();
                    emptyView.setStatus(1024);
                } else {
                    statistics.recordLoadFailure();
                    emptyView.setStatus(768);
                }
            }
        });
    }

    /**
     * Needs player, pagerAdapter and all views already set up, since playItem touches them. It
     * loads the first recording without starting it, so the user has to press play; the list
     * button stays INVISIBLE, keeping its layout space, unless there are at least two recordings
     * to choose from.
     */
    private void refreshUi() {
        updateCountView();
        titleView.setText(playlist.getSubject());
        shareView.setVisibility(View.VISIBLE);
        if (playlist.items.size() > 0) {
            playItem(0, false);
        } else {
            emptyView.setStatus(256);
        }
        sortView.setVisibility(playlist.items.size() > 1
                ? View.VISIBLE
                : View.INVISIBLE);
    }

    /**
     * Called when a recording finishes; it advances and loops, e.g. with 3 items, finishing index
     * 2 gives nextIndex 3, which is not below 3, so item 0 plays. If the current item is no longer
     * in the list, nothing plays, though the auto-next event has already been recorded.
     */
    private void playNext() {
        statistics.recordAutoPlayNext();
        int index = playlist.items.indexOf(getCurrentItem());
        if (index == -1) {
            return;
        }
        int nextIndex = index + 1;
        if (nextIndex < playlist.items.size()) {
            playItem(nextIndex, true);
        } else {
            playItem(0, true);
        }
    }

    /**
     * Switches the player's source and the pager's photos to the chosen recording. With delayed
     * set, playback starts 800 ms later by clicking the play button, so the same listener picks
     * resume or play and records the statistic; without it the user has to press play.
     */
    private void playItem(final int index, boolean delayed) {
        currentItem = playlist.items.get(index);
        player.setDataSource(getCurrentItem().fileName);

        pagerAdapter.setAlbum(getCurrentItem());
        pagerAdapter.notifyDataSetChanged();

        if (delayed) {
            // 延迟后自动开始播放
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playButton.performClick();
                }
            }, 800);
        }
    }

    /**
     * Disables the view once the playback is liked, so the like request can only be sent from the
     * unliked state.
     */
    private void updateCountView() {
        countView.setVisibility(View.VISIBLE);
        countView.setText(String.valueOf(playlist.getLikeCount()));
        if (playlist.isLiked()) {
            countView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_playback_liked, 0, 0);
            countView.setEnabled(false);
        } else {
            countView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_playback_like, 0, 0);
            countView.setEnabled(true);
        }
    }

    /**
     * allowedInsert makes SyncCallback store the activity's current statistics when the report
     * fails, and allowedDelete makes it delete the stored record recordId when the report
     * succeeds.
     */
    private void syncProgress(String conferenceId, String content,
                              boolean allowedInsert, boolean allowedDelete,
                              int recordId) {
        SessionManager.getInstance().reportPlaybackStat(conferenceId, content,
                new SyncCallback(this, allowedInsert,
                        conferenceId, allowedDelete, recordId));
    }

    @Override
    public void onBackPressed() {
        // Both the close button and the back key reach here through confirmExit, so leaving is
        // recorded before the activity finishes.
        statistics.recordLeft();

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conf_room_playback);

        statistics = new PlaybackStatistics(activity);
        dao = new PlaybackDao(activity);

        Intent intent = getIntent();
        // A missing intent yields a null id, which the check below treats the same as an empty
        // one.
        conferenceId = intent == null ? null : intent.getStringExtra(EXTRA_CONFERENCE_ID);

        // 参数为空的时候，无法显示界面
        if (intent == null || TextUtils.isEmpty(conferenceId)) {
            finish();
            return;
        }

        // Cached recordings are loaded here so that, if the cache already holds some, refreshUi
        // can show them below before loadPlaylist's network result arrives.
        playlist = new PlaybackDataManager(activity, conferenceId);
        playlist.loadCachedData();

        // 头部区域
        headerView = findViewById(R.id.conf_room_playback_header);

        titleView = (TextView) findViewById(R.id.conf_room_playback_title);

        // 点赞
        countView = (TextView) findViewById(R.id.conf_room_playback_count);
        // A tap sends a like; only on success are the count and icon refreshed, and
        // updateCountView then disables the view.
        countView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlist.likePlayback(new PlaybackDataManager.ResultCallback() {
                    @Override
                    public void onResult(boolean expired, boolean success) {
                        if (success) {
                            updateCountView();
                        }
                    }
                });
            }
        });

        // 退出和分享
        View closeView = findViewById(R.id.img_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });

        shareView = findViewById(R.id.conf_room_playback_share);
        // Builds the share text from the current user's nickname, then loads the user's avatar as
        // a 200×200 bitmap. The conference's player URL is shared only inside that load's
        // callback, so nothing is shared until the image arrives.
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statistics.recordWeixinShare();

                /// 分享给朋友
                StringBuilder sb = new StringBuilder()
                        .append(SessionManager.getInstance().getUser().getNickname())
                        .append("分享给你一段会议内容");
                final WeChatShare weChatShare = new WeChatShare("YOUR_WECHAT_APP_ID", activity);
                String imageUrl = SessionManager.getInstance().getUser().getAvatar();
                ProgressAppGlideModule.loadBitmap(activity, imageUrl, 200, 200, bitmap -> {
                    weChatShare.shareWebpage(bitmap,
                            SessionManager.getInstance().getPlayerUrl(conferenceId),
                            "会议回放",
                            sb.toString(), 0);
                });
            }
        });

        // 底部控制条
        currentTimeView = (TextView) findViewById(R.id.curr_time);
        durationView = (TextView) findViewById(R.id.duration);

        // 空视图
        emptyView = (PlaybackEmptyView) findViewById(R.id.conf_room_playback_placeholder);

        // 加载进度
        loadingBar = (ProgressBar) findViewById(R.id.loading_bar);
        loadingBar.setVisibility(View.GONE);

        controlsView = findViewById(R.id.layout_controls);
        pager = (SafeViewPager) findViewById(R.id.pager);
        // The page margin is 8 dp, converted to pixels for the current screen density.
        pager.setPageMargin(DensityUtils.dpToPx(activity, 8));

        pagerAdapter = new PhotoPagerAdapter(activity);
        // While audio plays, a tap toggles the controls. Showing them slides the header back to 0
        // and schedules the 5-second auto-hide; hiding them slides the header up 48 dp and cancels
        // any pending hide. When not playing, a tap only shows them, with no auto-hide.
        pagerAdapter.setOnPhotoTapListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    if (controlsView.getVisibility() == View.VISIBLE) {
                        controlsView.setVisibility(View.GONE);
                        ObjectAnimator.ofFloat(headerView, "translationY",
                                DensityUtils.dpToPx(activity, -48))
                                .start();
                        handler.removeCallbacks(hideControlsTask);
                    } else {
                        controlsView.setVisibility(View.VISIBLE);
                        ObjectAnimator.ofFloat(headerView, "translationY",
                                DensityUtils.dpToPx(activity, 0))
                                .start();
                        handler.postDelayed(hideControlsTask, 5000);
                    }
                } else {
                    controlsView.setVisibility(View.VISIBLE);
                    ObjectAnimator.ofFloat(headerView, "translationY",
                            DensityUtils.dpToPx(activity, 0))
                            .start();
                }
            }
        });
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Skips flips made by onProgress; only user-driven page changes are recorded and
                // seek the audio.
                if (suppressPageChange) {
                    return;
                }

                statistics.recordFlipTo(position);

                SubtitleTrack.Segment segment = pagerAdapter.getPhotoItem(position);
                if (segment != null) {
                    // The segment offset is multiplied by 1000 for seekTo, which takes
                    // milliseconds as in the seek bar handler; an offset of 75 seeks to 75000.
                    player.seekTo(segment.offset * 1000);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // 播放/暂停
        playButton = (Button) findViewById(R.id.play_control);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A paused player resumes from its position; otherwise play() is used, which
                // covers the first start of a newly loaded recording.
                if (player.isPaused()) {
                    player.resume();
                    statistics.recordResume();
                } else {
                    player.play();
                    statistics.recordPlay();
                }
            }
        });

        pauseButton = (Button) findViewById(R.id.pause_control);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                player.pause();
                statistics.recordPause();
            }
        });

        // 进度条
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // lastProgress keeps the last position the user dragged to; programmatic updates from
            // onProgress are ignored so they cannot overwrite it mid-drag.
            int lastProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    lastProgress = progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancelling the auto-hide keeps the controls on screen while the thumb is being
                // dragged.
                handler.removeCallbacks(hideControlsTask);
                lastProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 不超过已缓冲的进度
                int secondaryProgress = ConfRoomPlaybackActivity.this.seekBar.getSecondaryProgress();
                int millis;
                // Clamps the seek to the buffered range; e.g. a drag to 120 with 90 buffered seeks
                // to 90 × 1000 = 90000 ms instead of 120000.
                if (lastProgress > secondaryProgress) {
                    millis = secondaryProgress * 1000;
                } else {
                    millis = lastProgress * 1000;
                }
                player.seekTo(millis);
                statistics.recordMoveTo(millis);
                // The auto-hide is only rescheduled while playing, matching the photo tap
                // behaviour where paused controls stay visible.
                if (player.isPlaying()) {
                    handler.postDelayed(hideControlsTask, 5000);
                }
            }
        });

        // 选择录音
        sortView = findViewById(R.id.conf_room_playback_sort);
        sortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statistics.recordOpenList();

                // The popup marks the current recording through getSelectedIndex and reports a
                // choice by list position; the chosen recording starts after the usual 800 ms
                // delay.
                RecordListPopup popup = new RecordListPopup(activity,
                        new RecordListPopup.SelectListener() {
                            @Override
                            public void onSelect(int index) {
                                playItem(index, true);
                                statistics.recordSelectOtherRecord();
                            }

                            @Override
                            public int getSelectedIndex() {
                                return getCurrentItem().index;
                            }
                        });
                popup.setRecords(playlist.items);
                popup.showAtLocation(pager, Gravity.TOP, 0, 0);
            }
        });

        // MediaPlayer
        // 设置监听回调
        player = new PlayerManager();
        // The player and its listener are set up before refreshUi below, since playItem hands the
        // player its data source.
        player.setListener(new PlayerManager.PlayerListener() {
            // Holds the text of the last segment the pager was moved to, so onProgress flips pages
            // only when the segment text changes.
            String lastText = toString();

            @Override
            public void onStart() {
                LogUtils.logDebug("MediaPlayerManager", "ui .. onStart");

                playButton.setVisibility(View.GONE);
                playButton.setEnabled(false);

                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setEnabled(true);

                // Removing first keeps at most one pending hide, so the controls disappear 5 s
                // after the latest start.
                handler.removeCallbacks(hideControlsTask);
                handler.postDelayed(hideControlsTask, 5000);
            }

            @Override
            public void onBufferingUpdate(int percent) {
                // 缓冲进度
                double buffered = player.getDuration() * percent;
                // Converts the buffered percentage to the seek bar's scale: with a duration of 300
                // and 40 percent, 300 × 40 = 12000, and dividing by 100 gives a secondary progress
                // of 120.
                seekBar.setSecondaryProgress((int) (buffered * 1.0 / 100.0));
            }

            @Override
            public void onResume() {
                // 播放
                LogUtils.logDebug("MediaPlayerManager", "ui .. onResume");

                playButton.setVisibility(View.GONE);
                playButton.setEnabled(false);

                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setEnabled(true);

                // Same single-pending-hide rule as onStart, here after resuming from pause.
                handler.removeCallbacks(hideControlsTask);
                handler.postDelayed(hideControlsTask, 5000);
            }

            @Override
            public void onCompletion() {
                // 播放完成
                LogUtils.logDebug("MediaPlayerManager", "ui .. onCompletion");

                playButton.setVisibility(View.VISIBLE);
                playButton.setEnabled(true);

                pauseButton.setVisibility(View.GONE);
                pauseButton.setEnabled(false);

                // The controls are forced visible and left without auto-hide before moving on;
                // playNext then loads the next recording, looping to the first, and starts it
                // after 800 ms.
                handler.removeCallbacks(hideControlsTask);

                controlsView.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(headerView, "translationY",
                        DensityUtils.dpToPx(activity, 0))
                        .start();

                playNext();
            }

            // position is in milliseconds while the seek bar and clock work in whole seconds, so
            // 65400 ms shows as second 65.
            @Override
            public void onProgress(int position) {
                // 进度更新
                seekBar.setProgress(position / 1000);
                currentTimeView.setText(DateUtils.formatDurationClock(position / 1000, false));

                // 根据进度更新PhotoView
                SubtitleTrack.Segment segment = getCurrentItem().segmentAt(position / 1000);
                // Looks up the segment covering the current second; a changed text means a new
                // segment, and the pager jumps without animation to its page.
                if (!TextUtils.equals(lastText, segment.text)) {
                    lastText = segment.text;
                    // 切换页面时会触发onPageSelected，这里暂时屏蔽
                    suppressPageChange = true;
                    // setCurrentItem without smooth scrolling calls onPageSelected synchronously,
                    // so the flag is raised around it to stop that callback seeking the audio
                    // back.
                    pager.setCurrentItem(segment.index, false);
                    suppressPageChange = false;
                }
            }

            @Override
            public void onError(int what, int extra) {
                LogUtils.logDebug("MediaPlayerManager", "ui .. onError");
                loadingBar.setVisibility(View.GONE);
                showToastMessage(String.format("无法播放(%d, %d)", what, extra));
            }

            @Override
            public void onLoading() {
                // 加载中
                LogUtils.logDebug("MediaPlayerManager", "ui .. onLoading");

                // While loading, play is shown but disabled and pause is hidden, so neither
                // control works until onPrepare re-enables play.
                loadingBar.setVisibility(View.VISIBLE);

                playButton.setVisibility(View.VISIBLE);
                playButton.setEnabled(false);

                pauseButton.setVisibility(View.GONE);
                pauseButton.setEnabled(false);
            }

            @Override
            public void onPause() {
                // 暂停
                LogUtils.logDebug("MediaPlayerManager", "ui .. onPause");

                playButton.setVisibility(View.VISIBLE);
                playButton.setEnabled(true);

                pauseButton.setVisibility(View.GONE);
                pauseButton.setEnabled(false);

                // On pause the pending auto-hide is cancelled and the controls are shown and kept
                // on screen.
                handler.removeCallbacks(hideControlsTask);

                controlsView.setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(headerView, "translationY",
                        DensityUtils.dpToPx(activity, 0))
                        .start();
            }

            @Override
            public void onPrepare() {
                LogUtils.logDebug("MediaPlayerManager", "ui .. onPrepare");

                playButton.setVisibility(View.VISIBLE);
                playButton.setEnabled(true);

                pauseButton.setVisibility(View.GONE);
                pauseButton.setEnabled(false);

                durationView.setText(DateUtils.formatDurationClock(player.getDuration(), false));
                seekBar.setMax(player.getDuration());

                loadingBar.setVisibility(View.GONE);
            }
        });

        // Cached recordings are shown at once; loadPlaylist then refreshes them from the network.
        if (playlist.items.size() > 0) {
            refreshUi();
        }

        loadPlaylist();

        emptyView.setOnClickRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPlaylist();
            }
        });

        // 上传未上传的记录
        dao.loadUnsentAsync(new PlaybackDao.PlaybackListener() {
            @Override
            public void onRecordsLoaded(PlaybackDao.PlaybackRecord[] records) {
                // Reports that failed to send earlier are resent here. allowedInsert is false so
                // that a second failure does not store a duplicate, and allowedDelete with the
                // record's evtId removes each stored record once its resend succeeds.
                for (PlaybackDao.PlaybackRecord record : records) {
                    syncProgress(record.conferenceId, record.content, false, true,
                            record.evtId);
                }
            }
        });
    }

    /**
     * Hides the bottom controls and slides the header up by 48 dp. It is posted 5 s after playback
     * starts or resumes, after the controls are re-shown by a tap while playing, or after a seek
     * ends while playing.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            controlsView.setVisibility(View.GONE);
            ObjectAnimator.ofFloat(headerView, "translationY",
                    DensityUtils.dpToPx(activity, -48))
                    .start();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing all callbacks stops a pending auto-play or auto-hide from touching the player
        // or views after destruction.
        handler.removeCallbacksAndMessages(null);
        player.release();

        // An empty id means onCreate finished early, so there is no session to report.
        if (TextUtils.isEmpty(conferenceId)) {
            return;
        }
        // Reports this session's statistics with insert allowed, so a failed report is stored
        // through the DAO and resent next time; recordId -1 goes unused because delete is false.
        syncProgress(conferenceId, statistics.toJsonString(), true, false, -1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed through confirmExit so playback cannot be left
        // without confirming; returning true stops the default handling from also finishing the
        // activity.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                confirmExit();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
