/*
 * Shows a conference's detail page to its host as one expandable list whose groups are always
 * expanded and whose group headers are blank, so each group acts as an optional row. onCreate
 * wires the views and binds any cached JSON for the conference id, and every onResume fetches
 * fresh data through loadDetail. bindResult parses that data into the shared result field, saves
 * network copies to the per-user cache and refreshes the adapter. The adapter decides from
 * result's state which rows appear, and row taps, the cover header, the share popup and the
 * toolbar buttons open other screens or start server calls, some of which end by reloading the
 * detail.
 */
package com.pridarix.ui.conference.room;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pridarix.R;
import com.pridarix.adapter.base.BaseExpandableAdapter;
import com.pridarix.callback.ScrollPositionListener;
import com.pridarix.db.conference.ConferenceInfoDao;
import com.pridarix.glide.ProgressAppGlideModule;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.model.cache.ConferenceInfo;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.AbstractPermissionActivity;
import com.pridarix.ui.conference.ConferenceChatHistoryActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.view.RoomCoverView;
import com.pridarix.ui.widget.EmptyIndicatorView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.ui.widget.popup.OptionPopup;
import com.multi.imageselector.MultiImageSelectorActivity;
import com.obvora.model.Agenda;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.conference.request.MeetingBody;

import app.notify.CrashLogger;
import app.net.callback.SessionAwareCallback;
import app.net.callback.SessionEndCallback;
import f.g.share.WeChatShare;
import app.logging.DensityUtils;
import app.logging.ViewUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主持人看到的活动详情
 */
public class ConferenceResultForOwnerActivity extends AbstractPermissionActivity
        implements View.OnClickListener, OptionPopup.OptionListener {

    /**
     * Group indices of the list, in display order. Their values come from the static block below,
     * so the order of the assignments there, not the order of these declarations, decides where
     * each row appears.
     */
    public static final int GROUP_TITLE;
    public static final int GROUP_ID;
    public static final int GROUP_ADD_REMARK;
    public static final int GROUP_ADD_AGENDA;
    public static final int GROUP_ADD_SUMMARY;
    public static final int GROUP_COUNTDOWN;
    public static final int GROUP_ENTER;
    public static final int GROUP_PLAYBACK;
    public static final int GROUP_APPRAISE;
    public static final int GROUP_RATING;
    public static final int GROUP_STATS;
    public static final int GROUP_SPECIAL_GUEST;
    public static final int GROUP_ATTENDANCE;
    public static final int GROUP_ENROLLMENT;
    public static final int GROUP_CHAT_HISTORY;
    public static final int GROUP_REMARK;
    public static final int GROUP_AGENDA_ADD;
    public static final int GROUP_AGENDA_ITEM;
    public static final int GROUP_SUMMARY;
    public static final int GROUP_COUNT;

    /**
     * Used only while the class initializes, to number the groups; after the static block it holds
     * GROUP_COUNT + 1.
     */
    private static int rowCounter = 0;

    static {
        // Numbers the groups 0 to 18 in the order listed, and GROUP_COUNT becomes 19, one past the
        // last group. The adapter uses each index both as a group position and as a child view
        // type, so inserting a row here shifts every later index and the count together.
        GROUP_TITLE = rowCounter++;
        GROUP_ID = rowCounter++;
        GROUP_ADD_REMARK = rowCounter++;
        GROUP_ADD_AGENDA = rowCounter++;
        GROUP_ADD_SUMMARY = rowCounter++;
        GROUP_COUNTDOWN = rowCounter++;
        GROUP_ENTER = rowCounter++;
        GROUP_PLAYBACK = rowCounter++;
        GROUP_APPRAISE = rowCounter++;
        GROUP_RATING = rowCounter++;
        GROUP_STATS = rowCounter++;
        GROUP_SPECIAL_GUEST = rowCounter++;
        GROUP_ATTENDANCE = rowCounter++;
        GROUP_ENROLLMENT = rowCounter++;
        GROUP_CHAT_HISTORY = rowCounter++;
        GROUP_REMARK = rowCounter++;
        GROUP_AGENDA_ADD = rowCounter++;
        GROUP_AGENDA_ITEM = rowCounter++;
        GROUP_SUMMARY = rowCounter++;
        GROUP_COUNT = rowCounter++;
    }

    private ImageButton backButton;
    private ImageButton settingButton;
    /**
     * Bound to the btn_share view. bindResult sets its visibility from the conference state, and
     * clicking it opens the delete confirmation.
     */
    private ImageButton moreButton;
    /**
     * Toolbar title. It starts fully transparent and fades in as the list scrolls past the cover
     * header.
     */
    private TextView titleView;
    private ExpandableListView listView;
    private DetailAdapter adapter;
    private EmptyIndicatorView emptyView;
    private RoomCoverView coverView;

    /**
     * Per-user store of raw conference JSON. It is read once in onCreate and written after each
     * successful network load.
     */
    private ConferenceInfoDao cache;
    /**
     * Last successfully parsed conference. It is null until a cached or fetched copy binds, and
     * every adapter row and most click handlers read it.
     */
    private ConferenceInfo result;
    /**
     * Conference id from the launch intent. It is the cache key and the id sent with the detail,
     * share and playback requests.
     */
    private String confId;
    /**
     * Guards loadDetail so that a resume, a retry tap and a cover reload do not start overlapping
     * requests. It is cleared when a request ends with an API error or a success.
     */
    private boolean loading = false;
    /**
     * When false, the enter-button row is never shown. It defaults to true if the intent lacks the
     * extra.
     */
    private boolean controlEnabled;

    /**
     * Opens the page with controls enabled, the same as startWithControl(context, code, true).
     */
    public static void start4(Context context, String code) {
        startWithControl(context, code, true);
    }

    /**
     * Packs the conference id and the control flag under the extra keys that onCreate reads back,
     * so both places must use the same strings.
     */
    public static void startWithControl(Context context, String code, boolean controlEnabled) {
        Intent intent = new Intent(context, ConferenceResultForOwnerActivity.class);
        intent.putExtra("com.pridarix.ui.conference.room.ConferenceResultForOwnerActivity.EXTRA_CONF_ID", code);
        intent.putExtra("com.pridarix.ui.conference.room.ConferenceResultForOwnerActivity.EXTRA_CONTROL", controlEnabled);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conference_result_owner);

        Intent intent = getIntent();
        // Without an intent there is no conference id to load, so the screen closes before any
        // view is wired.
        if (null == intent) {
            finish();
            return;
        }

        // The cache is scoped to the signed-in user's id, so cached conference JSON stored for one
        // user is not read for another.
        cache = new ConferenceInfoDao(activity, SessionManager.getInstance().getUser().getUserId());

        String action = intent.getStringExtra("com.pridarix.ui.conference.room.ConferenceResultForOwnerActivity.EXTRA_CONF_ID");
        confId = action;
        controlEnabled = intent.getBooleanExtra("com.pridarix.ui.conference.room.ConferenceResultForOwnerActivity.EXTRA_CONTROL", true);
        titleView = (TextView) findViewById(R.id.title_tv);
        // The title starts invisible and is revealed by the scroll listener below.
        titleView.setAlpha(0.0F);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        settingButton = (ImageButton) findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(this);
        moreButton = (ImageButton) findViewById(R.id.btn_share);
        moreButton.setOnClickListener(this);
        listView = (ExpandableListView) findViewById(R.id.expan_list_view);
        listView.setOnScrollListener(new ScrollPositionListener(listView) {
            // The fade distance is 80% of 240dp, which is 192dp. At a density of 2 that is 384px,
            // so an offset of 192px gives alpha 0.5, and any offset at or beyond 384px keeps the
            // title fully opaque.
            final float threshold = DensityUtils.dpToPx(activity, 240.0F) * 0.8F;

            @Override
            protected void onOffsetChanged(int offset) {
                float f = offset;
                if (f >= threshold) {
                    titleView.setAlpha(1.0F);
                } else {
                    titleView.setAlpha(f / threshold);
                }
            }
        });
        emptyView = (EmptyIndicatorView) findViewById(R.id.icon_loading);
        // While the adapter reports itself empty (no result yet), the list shows this indicator
        // instead. loadDetail switches the indicator between loading, error and hidden.
        listView.setEmptyView(emptyView);
        coverView = new RoomCoverView(activity);
        // Tapping the cover opens the image picker with request code 256, which onActivityResult
        // matches in order to upload the chosen image.
        coverView.setChangeCoverListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiImageSelectorActivity.startForResult(activity, 256);
            }
        });
        // Added as a non-selectable header before setAdapter. It scrolls with the rows and
        // supplies the offset used for the title fade.
        listView.addHeaderView(coverView, null, false);
        adapter = new DetailAdapter();
        listView.setAdapter(adapter);
        // Any collapse is undone immediately, so groups stay open and the blank group headers
        // never hide their rows.
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                listView.expandGroup(groupPosition);
            }
        });

        // Expands all GROUP_COUNT groups once. The count is fixed even while result is null, so
        // rows appear as soon as getChildrenCount starts returning children.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }

        // Handles taps on whole rows. Each branch reads result, which is non-null whenever a child
        // row exists because getChildrenCount returns 0 without it. For agenda items,
        // childPosition is passed as the agenda index, the same index bindAgendaItem reads. Every
        // branch returns false, so the tap is not marked as consumed.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView view, View child, int groupPosition, int childPosition, long id) {
                if (groupPosition == GROUP_ENROLLMENT) {
                    ConferenceResultEnrollmentActivity.start(activity, result.info.getConferenceNumber());
                    return false;
                } else if (groupPosition == GROUP_SPECIAL_GUEST) {
                    ConferenceResultSpecialGuestActivity.start(activity, result.info.getConferenceNumber(), result.info.getOwner());
                    return false;
                } else if (groupPosition == GROUP_CHAT_HISTORY) {
                    ConferenceChatHistoryActivity.start(activity, result.info.getConferenceNumber());
                    return false;
                } else if (groupPosition == GROUP_ATTENDANCE) {
                    ConferenceResultPresentActivity.start(activity, result.info.getConferenceNumber());
                    return false;
                } else if (groupPosition == GROUP_AGENDA_ITEM) {
                    //修改议程
                    ConferenceAgendaEditorActivity.launch(
                            activity,
                            result.info.getConferenceNumber(),
                            result.info.getOwner(),
                            childPosition,
                            result.info.getAgendas());
                    return false;
                } else if (groupPosition == GROUP_ADD_REMARK) {
                    // Both the empty-notice prompt row and the edit button in bindRemark open the
                    // same remark editor with the current notice.
                    ConfResultEditRemarkActivity.start(activity, result.info.getConferenceNumber(), result.info.getNotice());
                } else if (groupPosition == GROUP_ADD_AGENDA) {
                    //添加议程
                    ConferenceAgendaEditorActivity.launchNew(
                            activity,
                            result.info.getConferenceNumber(),
                            result.info.getOwner(),
                            result.info.getAgendas());
                    return false;
                } else if (groupPosition == GROUP_ADD_SUMMARY) {
                    // Opens the summary editor from the empty-summary row; the edit button in
                    // bindSummary does the same.
                    ConfRoomSummaryEditorActivity.start(activity, result.info.getConferenceNumber(), result.info.getSummary());
                }

                return false;
            }
        });

        // Shows the last cached copy at once, so the page is filled before the network request
        // from onResume returns. A cached copy is bound with async false, so it is not written
        // back to the cache. Corrupt JSON is only logged, and the page then waits for the network.
        String jsonContent = cache.getContent(action);
        if (!TextUtils.isEmpty(jsonContent)) {
            try {
                JSONObject json = new JSONObject(jsonContent);
                bindResult(json, false);
            } catch (JSONException e) {
                CrashLogger.logException(e);
            }
        }
    }

    /**
     * Reloads on every resume, so returning from the editors, settings or appraisal screens shows
     * their changes. The loading flag drops calls made while a request is still in flight.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadDetail();
    }

    /**
     * Called with the channel chosen in the share popup opened from the enter row. Behind a
     * loading dialog, it fetches the invitation share data for confId, then hands the channel and
     * the title, subtitle, url and img fields to shareConference. Missing fields become empty
     * strings through optString, and an expired session logs the user out.
     */
    @Override
    public void onOptionSelected(int position) {
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();

        SessionManager.getInstance().getInvitationShare(confId, new SessionAwareCallback() {
            @Override
            public void onApiError(int statusCode, int errorCode, String message) {
                dialog.dismiss();
                showToast(message);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String title = json.optString("title");
                    String intro = json.optString("subtitle");
                    String link = json.optString("url");
                    String image = json.optString("img");
                    shareConference(position, title, intro, link, image);
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                    showToast("数据解析错误");
                }
                // The dialog is dismissed after both the success path and the parse-failure path.
                dialog.dismiss();
            }

            @Override
            public void onSessionExpired(int statusCode, int errorCode, String message) {
                dialog.dismiss();
                showToast(message);
                MainTabActivity.logout(activity);
            }
        });
    }

    // 0：微信，1：邮件，2：短信，3：复制链接
    private void shareConference(int channel, String title, String intro, String link, String image) {
        // A channel outside 0 to 3 falls through every branch and does nothing.
        if (channel == 0) {
            showToast("正在启动微信...");
            WeChatShare share = new WeChatShare("WECHAT_APP_ID", activity);
            // The image is first loaded as a 200x200 bitmap, and the web page is shared from that
            // callback, so the share starts only after the image finishes loading.
            ProgressAppGlideModule.loadBitmap(activity, image, 200, 200,
                    bitmap -> share.shareWebpage(bitmap, link, title, intro, 0));
        } else if (channel == 1) {
            showToast("正在启动邮件应用...");
            // SENDTO with a bare mailto: URI limits the chooser to email apps. The body is the
            // subtitle and the link on two lines.
            Uri uri = Uri.parse("mailto:");
            Intent intent = new Intent("android.intent.action.SENDTO", uri);
            intent.putExtra("android.intent.extra.SUBJECT", title);
            intent.putExtra("android.intent.extra.TEXT", String.format("%s\n%s", intro, link));
            startActivity(Intent.createChooser(intent, "请选择邮件类应用"));
        } else if (channel == 2) {
            showToast("正在启动短信应用...");
            Uri uri = Uri.parse("smsto:");
            Intent intent = new Intent("android.intent.action.SENDTO", uri);
            // For example, title A, subtitle B and link L give the message body "【A】B L".
            intent.putExtra("sms_body", String.format("【%s】%s %s", title, intro, link));
            // A device with no messaging app throws ActivityNotFoundException here, which is
            // ignored after the toast has been shown.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No app on this device can send SMS.
            }
        } else if (channel == 3) {
            ((ClipboardManager) getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("simple text", link));
            showToast("复制链接成功");
        }
    }

    /**
     * Fetches the conference detail for confId and binds it. The empty indicator shows a spinner
     * only while nothing is bound. Once a result exists the indicator stays hidden, and errors
     * then surface as toasts instead of replacing the page.
     */
    private void loadDetail() {
        if (loading) return;
        loading = true;
        if (result == null) {
            emptyView.showLoading();
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        SessionAwareCallback callback = new SessionAwareCallback() {
            @Override
            public void onApiError(int statusCode, int errorCode, String message) {
                loading = false;
                // The indicator is visible only when nothing has been bound yet, so a failed first
                // load becomes a tap-to-retry message that calls loadDetail again.
                if (emptyView.getVisibility() == View.VISIBLE) {
                    emptyView.showMessage(message + "\n轻触屏幕重试", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadDetail();
                        }
                    });
                } else {
                    showToast(message);
                }
            }

            @Override
            public void onSuccess(String json) {
                try {
                    // bindResult gets async true, so the fresh JSON is saved to the cache. Any
                    // exception while parsing or binding is logged, and finally clears loading in
                    // every case.
                    emptyView.setVisibility(View.GONE);
                    bindResult(new JSONObject(json), true);
                } catch (Exception e) {
                    CrashLogger.logException(e);
                } finally {
                    loading = false;
                }
            }

            @Override
            public void onSessionExpired(int statusCode, int errorCode, String message) {
                MainTabActivity.logout(activity);
            }
        };

        SessionManager.getInstance().getConferenceV2(confId, callback);
    }

    /**
     * Parses the JSON into result and refreshes every view that depends on it. If parsing throws,
     * the previous result and views are kept unchanged. The async flag marks a network response,
     * which is the only case written to the cache.
     */
    private void bindResult(JSONObject json, boolean async) {
        try {
            result = new ConferenceInfo(json);
        } catch (Exception e) {
            CrashLogger.logException(e);
            return;
        }

        if (async) {
            cache.saveConference(result.info, result.json);
        }

        // notifyDataSetChanged makes the adapter recompute every group's child count and rebind
        // the visible rows from the new result.
        coverView.setCover(result.info.getCoverUrl());
        adapter.notifyDataSetChanged();

        // The cover mask and the btn_share button appear only in the started or ended states, and
        // the setting button only in the waiting or scheduled states. INVISIBLE keeps their
        // toolbar space reserved.
        coverView.setMaskVisible(result.isStarted() || result.isEnded());
        moreButton.setVisibility(result.isStarted() || result.isEnded() ? View.VISIBLE : View.INVISIBLE);
        titleView.setText(result.info.getSubject());

        if (result.isWaiting()) {
            settingButton.setVisibility(View.VISIBLE);
        } else if (result.isScheduled()) {
            settingButton.setVisibility(View.VISIBLE);
        } else {
            settingButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks for confirmation before calling deleteConference; the negative button only closes the
     * dialog.
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("温馨提示");
        builder.setMessage("删除本次记录，无法恢复，继续删除吗？");
        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteConference();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    /**
     * Uploads the picked image, then stores the returned url as the conference cover through
     * updateConference, and reloads the detail once that call completes. The loading dialog covers
     * only the upload and is closed before the update request starts.
     */
    private void uploadCover(String path) {
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();

        File file = new File(path);
        SessionManager.getInstance().uploadConferenceImage(result.info.getConferenceNumber(), file, new SessionAwareCallback() {
            @Override
            public void onSuccess(String json) {
                dialog.dismiss();
                try {
                    JSONObject data = new JSONObject(json);
                    MeetingBody argument = new MeetingBody();
                    argument.setCoverUrl(data.optString("url"));
                    // Only coverUrl is set on the request body. onComplete reloads the detail, and
                    // update errors are shown as toasts with the status and error codes appended.
                    SessionManager.getInstance().updateConference(result.info.getConferenceNumber(), argument, new SessionEndCallback() {
                        @Override
                        public void onApiError(int statusCode, int errorCode, String message) {
                            showToastMessage(message + "(" + statusCode + "/" + errorCode + ")");
                        }

                        @Override
                        public void onSessionExpired(int statusCode, int errorCode, String message) {
                            showToastMessage(message);
                            MainTabActivity.logout(activity);
                        }

                        @Override
                        public void onComplete() {
                            loadDetail();
                        }
                    });
                } catch (Exception e) {
                    // A malformed upload response is only logged, and no update request is made.
                    CrashLogger.logException(e);
                }
            }

            @Override
            public void onApiError(int statusCode, int errorCode, String message) {
                dialog.dismiss();
                showToastMessage(message + "(" + statusCode + "/" + errorCode + ")");
            }

            @Override
            public void onSessionExpired(int statusCode, int errorCode, String message) {
                showToastMessage(message);
                dialog.dismiss();
                MainTabActivity.logout(activity);
            }
        });
    }

    /**
     * Routes toolbar clicks. The back button behaves like the system back key, the btn_share view
     * opens the delete confirmation, and the setting button opens ConferenceSettingActivity.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_back:
                super.onBackPressed();
                break;
            case R.id.btn_share:
                showDeleteConfirm();
                break;
            case R.id.btn_setting: {
                // Builds the settings snapshot from result, so it relies on a conference having
                // been bound. Changes made in settings show up here through the onResume reload.
                ConferenceSettingActivity.SettingParams params = new ConferenceSettingActivity.SettingParams(
                        result.info.getSubject(),
                        result.info.getConferenceNumber(),
                        result.info.getState(),
                        result.info.isPrivacy(),
                        result.info.isRecordingEnabled(),
                        result.info.isModerated());
                ConferenceSettingActivity.start(activity, params);
                break;
            }
        }
    }

    /**
     * Behind a loading dialog, calls getConferenceInfo for the conference number. On completion it
     * shows a non-cancelable dialog whose only button finishes this screen. Errors show a toast,
     * and an expired session logs the user out.
     */
    private void deleteConference() {
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();

        SessionManager.getInstance().getConferenceInfo(result.info.getConferenceNumber(), new SessionEndCallback() {
            @Override
            public void onApiError(int statusCode, int errorCode, String message) {
                dialog.dismiss();
                showToast(message);
            }

            @Override
            public void onSessionExpired(int statusCode, int errorCode, String message) {
                dialog.dismiss();
                MainTabActivity.logout(activity);
            }

            @Override
            public void onComplete() {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("操作成功");
                builder.setCancelable(false);
                builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Override of the permission base class's hook; the pair button in the enter row starts the
     * flow with requestMicPermission. It joins the conference as the signed-in user, using that
     * user's id and nickname.
     */
    @Override
    protected void onMicPermitted() {
        String accountId = SessionManager.getInstance().getUser().getUserId();
        String accountName = SessionManager.getInstance().getUser().getNickname();
        ConferenceArgument argument = new ConferenceArgument(confId, accountId, accountName);
        ConferenceMainTabActivity.launchConference(activity, argument);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored before the request code is checked.
        if (RESULT_OK != resultCode) {
            return;
        }

        // 256 is the request code used when the cover's change listener opens the picker. Only the
        // first selected path is uploaded, and an empty selection shows an error toast.
        if (256 == requestCode) {
            if (null == data) {
                return;
            }

            ArrayList<String> selectedList = data.getStringArrayListExtra("select_result");
            if (null != selectedList && selectedList.size() > 0) {
                String path = selectedList.get(0);
                uploadCover(path);
            } else {
                showToastMessage("获取照片失败");
            }
        }
    }

    /**
     * Adapter behind the list. Every group has a blank header, getChildrenCount decides each
     * group's row count from result, and getChildView inflates and binds the layout for that
     * group. The group position doubles as the view type, so a recycled convertView always comes
     * from the same group's layout.
     */
    @SuppressWarnings("deprecation")
    private class DetailAdapter extends BaseExpandableAdapter {

        /**
         * API 23 and later resolve the color against the current theme; older versions use the
         * deprecated overload that the SuppressWarnings annotation covers.
         */
        private ColorStateList colorStateList(int id) {
            if (Build.VERSION.SDK_INT >= 23) {
                return activity.getResources().getColorStateList(id, activity.getTheme());
            } else {
                return activity.getResources().getColorStateList(id);
            }
        }

        /**
         * Shows the subject, with a smaller grey "[私密]" tag appended for private conferences, and
         * one time line. The time line is the start time while waiting, otherwise the end time
         * when it is greater than zero, and otherwise the start time.
         */
        private void bindTitle(View view, int groupPosition, int childPosition) {
            TextView text1 = (TextView) ViewUtils.findViewCached(view, R.id.title_tv);
            TextView text2 = (TextView) ViewUtils.findViewCached(view, R.id.text2);
            if (result.info.isPrivacy()) {
                String str = result.info.getSubject() + "[私密]";
                SpannableStringBuilder builder = new SpannableStringBuilder(str);
                int index = str.indexOf("[私密]");
                int end = str.length();
                RelativeSizeSpan span = new RelativeSizeSpan(0.8F);
                // Both spans run from the tag to the end of the string, at 0.8 of the normal size
                // and in grey, so the subject itself stays unstyled.
                builder.setSpan(span, index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan span2 = new ForegroundColorSpan(Color.rgb(0xB4, 0xB4, 0xB4));
                builder.setSpan(span2, index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text1.setText(builder);
            } else {
                text1.setText(result.info.getSubject());
            }
            if (result.isWaiting()) {
                text2.setText(result.startTimeText);
            } else if (result.info.getEndTime() > 0L) {
                text2.setText(result.endTimeText);
            } else {
                text2.setText(result.startTimeText);
            }
        }

        /**
         * Shows the room name on the first line and the value of getRoomIdOrName with an "ID:"
         * prefix on the second.
         */
        private void bindId(View view, int groupPosition, int childPosition) {
            TextView text1 = (TextView) ViewUtils.findViewCached(view, R.id.title_tv);
            TextView text2 = (TextView) ViewUtils.findViewCached(view, R.id.text2);
            text1.setText(result.info.getRoomName());
            text2.setText(String.format("ID:%s", result.info.getRoomIdOrName()));
        }

        /**
         * Shows the invitee count with a trailing space; for example, 5 shows as "5人 ".
         */
        private void bindSpecialInvite(View view, int groupPosition, int childPosition) {
            TextView text1 = (TextView) ViewUtils.findViewCached(view, R.id.title_tv);
            TextView text2 = (TextView) ViewUtils.findViewCached(view, R.id.count_tv);
            text1.setText("特邀参与");
            text2.setText(result.info.getInvitees() + "人 ");
        }

        /**
         * Fills the three counters for members, absence and enrollments. A zero count is drawn
         * light grey and any other count in black, and each counter's container opens the matching
         * list screen.
         */
        private void bindStats(View view, int groupPosition, int childPosition) {
            TextView text1 = (TextView) ViewUtils.findViewCached(view, R.id.text1);
            TextView text2 = (TextView) ViewUtils.findViewCached(view, R.id.absence_tv);
            TextView text3 = (TextView) ViewUtils.findViewCached(view, R.id.text3);

            int int1 = result.info.getMembers();
            text1.setTextColor(int1 == 0 ? Color.rgb(0xC8, 0xC8, 0xC8) : 0xFF000000);
            text1.setText(String.valueOf(int1));

            int int2 = result.info.getAbsence();
            text2.setTextColor(int2 == 0 ? Color.rgb(0xC8, 0xC8, 0xC8) : 0xFF000000);
            text2.setText(String.valueOf(int2));

            int int3 = result.info.getEnrollments();
            text3.setTextColor(int3 == 0 ? Color.rgb(0xC8, 0xC8, 0xC8) : 0xFF000000);
            text3.setText(String.valueOf(int3));

            ViewUtils.findViewCached(view, R.id.item1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConferenceResultPresentActivity.start(activity, result.info.getConferenceNumber());
                }
            });
            ViewUtils.findViewCached(view, R.id.item2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConferenceResultAbsenceActivity.start(activity, result.info.getConferenceNumber());
                }
            });
            ViewUtils.findViewCached(view, R.id.item3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConferenceResultEnrollmentActivity.start(activity, result.info.getConferenceNumber());
                }
            });
        }

        /**
         * Shows attendees as members minus absences, clamped at zero. For example, 10 members with
         * 3 absent shows "7人 ", and 2 members with 5 absent shows "0人 ".
         */
        private void bindAbsence(View view, int groupPosition, int childPosition) {
            TextView text1 = (TextView) ViewUtils.findViewCached(view, R.id.title_tv);
            TextView text2 = (TextView) ViewUtils.findViewCached(view, R.id.count_tv);
            int total = result.info.getMembers();
            int absent = result.info.getAbsence();
            int attended = total - absent;
            if (attended < 0) attended = 0;
            text1.setText("出席名单");
            text2.setText(attended + "人 ");
        }

        /**
         * Shows the enrollment count in the same "N人 " form as the other count rows.
         */
        private void bindEnrollment(View view, int groupPosition, int childPosition) {
            TextView text1 = (TextView) ViewUtils.findViewCached(view, R.id.title_tv);
            TextView text2 = (TextView) ViewUtils.findViewCached(view, R.id.count_tv);
            text1.setText("已报名");
            text2.setText(result.info.getEnrollments() + "人 ");
        }

        /**
         * Binds the enter row. The join button opens the share OptionPopup, whose choice arrives
         * in onOptionSelected, and the pair button checks the network, then requests the
         * microphone before entering.
         */
        private void bindEnterButton(View view, int groupPosition, int childPosition) {
            final Button joinButton = (Button) ViewUtils.findViewCached(view, R.id.btn_join);
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final OptionPopup popup = new OptionPopup(activity);
                    popup.setListener(ConferenceResultForOwnerActivity.this);
                    popup.showAtLocation(listView, Gravity.TOP, 0, 0);
                }
            });

            View seperator = ViewUtils.findViewCached(view, R.id.seperator);
            Button pairButton = (Button) ViewUtils.findViewCached(view, R.id.pair_btn);
            pairButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkNetwork()) {
                        requestMicPermission();
                    }
                }
            });

            // willStart is true when the scheduled time is less than ten minutes (600000 ms) away,
            // including any time already past. For example, a start 15 minutes ahead gives 900000,
            // so entry stays disabled, while a start 5 minutes ahead enables it.
            long soon = 10 * 60 * 1000L;
            boolean willStart = result.info.getScheduleTimeMillis() - System.currentTimeMillis() < soon;

            int state = result.info.getState(); //等待或开始才显示
            // Compares the conference owner with the signed-in user's id. The result only changes
            // the pair button's label in state 1.
            boolean owner = TextUtils.equals(result.info.getOwner(), SessionManager.getInstance().getUser().getUserId());
            boolean visible = true;
            // State 1 keeps entry disabled until willStart is true, and only then restyles the
            // join button. State 2 always allows entry. Every other state disables entry and hides
            // the join button together with its separator.
            if (state == 1) {
                if (willStart) {
                    pairButton.setEnabled(true);
                    if (owner) {
                        pairButton.setText("进场主持");
                    } else {
                        pairButton.setText("提前进场");
                    }
                    joinButton.setBackgroundResource(R.drawable.bg_button_join);
                    joinButton.setTextColor(0xFFFFFFFF);
                } else {
                    pairButton.setEnabled(false);
                    if (owner) {
                        pairButton.setText("进场主持");
                    } else {
                        pairButton.setText("提前进场");
                    }
                }
            } else if (state == 2) {
                pairButton.setEnabled(true);
                joinButton.setBackgroundResource(R.drawable.bg_button_rejoin);
                joinButton.setTextColor(colorStateList(R.color.colorAccent));
                pairButton.setText("进场互动");
            } else if (state == 3) {
                pairButton.setEnabled(false);
                pairButton.setText("停止进场");
                visible = false;
            } else if (state == 4) {
                pairButton.setEnabled(false);
                pairButton.setText("停止进场");
                visible = false;
            } else {
                pairButton.setEnabled(false);
                pairButton.setText("停止进场");
                visible = false;
            }

            if (visible) {
                joinButton.setVisibility(View.VISIBLE);
                seperator.setVisibility(View.VISIBLE);
            } else {
                joinButton.setVisibility(View.GONE);
                seperator.setVisibility(View.GONE);
            }
        }

        /**
         * The playback screen is opened with confId from the intent rather than with result's
         * conference number.
         */
        private void bindPlayback(View view, int groupPosition, int childPosition) {
            Button button = (Button) ViewUtils.findViewCached(view, R.id.playback_btn);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfRoomPlaybackActivity.start(activity, confId);
                }
            });
        }

        /**
         * The rating bar and the score text show the integer appraisal, and 0 reads as not enough
         * ratings. The comment-count label opens the full appraisal list.
         */
        private void bindAppraise(View view, int groupPosition, int childPosition) {
            TextView scoreText = (TextView) ViewUtils.findViewCached(view, R.id.score_tv);
            TextView commentCountText = (TextView) ViewUtils.findViewCached(view, R.id.comment_count_tv);
            RatingBar ratingBar = (RatingBar) ViewUtils.findViewCached(view, R.id.rate_bar);

            ratingBar.setRating(result.info.getAppraise());
            if (result.info.getAppraise() == 0) {
                scoreText.setText("评分不足");
            } else {
                scoreText.setText(String.format("综合评分 %d", result.info.getAppraise()));
            }
            commentCountText.setText(String.format("查看全部评价(%d)", result.info.getAppraiseCount()));

            commentCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppraiseResultActivity.launch(activity, result.info.getConferenceNumber());
                }
            });
        }

        /**
         * Every change to the bar launches AppraiseActivity with the chosen rating. This row is
         * shown only while result.appraise is 0.
         */
        private void bindRating(View view, int groupPosition, int childPosition) {
            RatingBar ratingBar = (RatingBar) ViewUtils.findViewCached(view, R.id.rate_bar);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar bar, float rating, boolean b) {
                    AppraiseActivity.launch(activity, result.info.getConferenceNumber(), rating);
                }
            });
        }

        /**
         * Sets the spacer's height to 1dp when the notice is empty and to 16dp otherwise,
         * converted to pixels for this screen.
         */
        private void bindSpacer(View view, int groupPosition, int childPosition) {
            View spacer = ViewUtils.findViewCached(view, R.id.spacer);
            int padding = TextUtils.isEmpty(result.info.getNotice()) ? 1 : 16;
            spacer.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(activity, padding)));
        }

        /**
         * Always 16dp high, whatever the conference data.
         */
        private void bindSpacerFixed(View view, int groupPosition, int childPosition) {
            View spacer = ViewUtils.findViewCached(view, R.id.spacer);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(activity, 16.0F)));
        }

        private void bindRemark(View view, int groupPosition, int childPosition) {
            TextView rmkText = (TextView) ViewUtils.findViewCached(view, R.id.remark_tv);
            rmkText.setText(result.info.getNotice());

            View label = ViewUtils.findViewCached(view, R.id.edit_btn);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfResultEditRemarkActivity.start(activity, result.info.getConferenceNumber(), result.info.getNotice());
                }
            });
        }

        /**
         * The empty-notice prompt row needs no data; the row tap in onChildClick opens the remark
         * editor.
         */
        private void bindEmpty(View view, int groupPosition, int childPosition) {

        }

        /**
         * The chat history row has no data to bind; its tap is handled in onChildClick.
         */
        private void bindPlaceholder(View view, int groupPosition, int childPosition) {

        }

        /**
         * childPosition indexes the agenda list directly and is shown 1-based, so child 0 with
         * title T reads "1.T". The second line shows the agenda's speaker name.
         */
        private void bindAgendaItem(View view, int groupPosition, int childPosition) {
            TextView text1 = (TextView) ViewUtils.findViewCached(view, R.id.title_tv);
            TextView text2 = (TextView) ViewUtils.findViewCached(view, R.id.text2);
            Agenda agenda = (Agenda) result.info.getAgendas().get(childPosition);
            text1.setText(String.format("%d.%s", childPosition + 1, agenda.title));
            text2.setText(String.format("主讲人：%s", agenda.name));
        }

        /**
         * The add button opens the agenda editor in new-item mode with the current agenda list.
         */
        private void bindAgendaAdd(View view, int groupPosition, int childPosition) {
            View addView = ViewUtils.findViewCached(view, R.id.add_agena_btn);
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //添加议程
                    ConferenceAgendaEditorActivity.launchNew(
                            activity,
                            result.info.getConferenceNumber(),
                            result.info.getOwner(),
                            result.info.getAgendas());
                }
            });
        }

        /**
         * Uses the same ids as the remark layout, remark_tv and edit_btn, but shows and edits the
         * summary.
         */
        private void bindSummary(View view, int groupPosition, int childPosition) {
            TextView rmkText = (TextView) ViewUtils.findViewCached(view, R.id.remark_tv);
            rmkText.setText(result.info.getSummary());

            View label = ViewUtils.findViewCached(view, R.id.edit_btn);
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfRoomSummaryEditorActivity.start(activity, result.info.getConferenceNumber(), result.info.getSummary());
                }
            });
        }

        /**
         * Shows the state headline and, while waiting, runs a one-second CountDownTimer until the
         * scheduled time. The timer is kept as a view tag, so a rebind cancels the old one first;
         * otherwise each notifyDataSetChanged would add another timer writing to the same
         * TextView.
         */
        private void bindCountdown(View view, int groupPosition, int childPosition) {
            final TextView text1 = (TextView) ViewUtils.findViewCached(view, R.id.title_tv);
            TextView text2 = (TextView) ViewUtils.findViewCached(view, R.id.text2);

            Object counter = view.getTag(R.id.desc_tv);
            if (counter != null) {
                ((CountDownTimer) counter).cancel();
                view.setTag(R.id.desc_tv, null);
            }
            // The hint line is hidden by default and shown only in the waiting branch, because a
            // recycled view may still show it from an earlier bind.
            text2.setVisibility(View.GONE);

            if (result.isWaiting()) {
                text1.setText(formatCountdown());
                text2.setVisibility(View.VISIBLE);
                text2.setText("可以提前10分钟进场");
                // Each tick recomputes the text from the clock in formatCountdown instead of using
                // millisUntilFinished, and onFinish switches to the about-to-start text.
                long diff = result.info.getScheduleTimeMillis() - System.currentTimeMillis();
                CountDownTimer timer = new CountDownTimer(diff, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        text1.setText(formatCountdown());
                    }

                    @Override
                    public void onFinish() {
                        text1.setText("即将开始");
                    }
                };
                timer.start();
                view.setTag(R.id.desc_tv, timer);
            } else if (result.isScheduled()) {
                // The remaining states set a fixed headline and start no timer.
                text1.setText("活动正在进行");
            } else if (result.isStarted()) {
                text1.setText("本场活动已结束");
            } else if (result.isEnded()) {
                text1.setText("本场活动已取消");
            }
        }

        /**
         * Splits the seconds left until the scheduled time into days, hours, minutes and seconds.
         * 90061 s gives 1 day, 1 h, 1 min and 1 s and prints "01 天 01 小时 01 分". 3661 s has no day
         * part and prints "01 小时 01 分 01 秒". A start that is already past prints the
         * about-to-start text.
         */
        private String formatCountdown() {
            long diff = (result.info.getScheduleTimeMillis() - System.currentTimeMillis()) / 1000L;
            if (diff < 0) return "即将开始";
            long oneDay = 86400L;
            long day = diff / oneDay;
            long need1 = diff - (day * oneDay);
            long oneHour = 3600L;
            long hour = need1 / oneHour;
            long need2 = need1 - (hour * oneHour);
            long oneMin = 60L;
            long min = need2 / oneMin;
            long sec = need2 % oneMin;
            if (day > 0) {
                return String.format("%02d 天 %02d 小时 %02d 分", day, hour, min);
            }
            return String.format("%02d 小时 %02d 分 %02d 秒", hour, min, sec);
        }

        /**
         * Rows carry no data objects; the binders read result directly.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        /**
         * One view type per group, so the convertView passed to getChildView always matches that
         * group's layout. getChildTypeCount must stay GROUP_COUNT for these types to be valid.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return groupPosition;
        }

        @Override
        public int getChildTypeCount() {
            return GROUP_COUNT;
        }

        /**
         * Decides from result's state which rows exist. Each group has zero or one row, except the
         * agenda item group. With result null every group is empty, which also matches isEmpty
         * returning true.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            if (result == null) return 0;
            if (GROUP_TITLE == groupPosition) return 1;
            if (GROUP_ID == groupPosition) return 1;
            // The empty-notice prompt shows only when the notice is empty and the conference is
            // scheduled or waiting. Once a notice exists, the REMARK group shows it instead.
            if (GROUP_ADD_REMARK == groupPosition) {
                if (TextUtils.isEmpty(result.info.getNotice())) {
                    if (result.isScheduled() || result.isWaiting()) {
                        return 1;
                    }
                }
                return 0;
            }
            // The agenda spacer row appears in the scheduled or waiting states until the first
            // agenda exists; after that, AGENDA_ADD and AGENDA_ITEM take over.
            if (GROUP_ADD_AGENDA == groupPosition) {
                if (result.isScheduled() || result.isWaiting()) {
                    if (result.info.hasAgendas() == false) {
                        return 1;
                    }
                }
                return 0;
            }
            if (GROUP_ADD_SUMMARY == groupPosition) {
                if (result.isStarted()) {
                    if (TextUtils.isEmpty(result.info.getSummary())) {
                        return 1;
                    }
                }
                return 0;
            }
            if (GROUP_COUNTDOWN == groupPosition) return 1;
            // The entry row needs controlEnabled and a state that is neither started nor ended.
            if (GROUP_ENTER == groupPosition) {
                if (!result.isStarted() && !result.isEnded()) {
                    if (controlEnabled) {
                        return 1;
                    }
                }
                return 0;
            }
            // Playback appears only for started conferences with at least one record.
            if (GROUP_PLAYBACK == groupPosition) {
                if (result.isStarted()) {
                    if (result.info.getRecords() > 0) {
                        return 1;
                    }
                }
                return 0;
            }
            if (GROUP_APPRAISE == groupPosition) {
                if (result.isStarted()) {
                    return 1;
                }
                return 0;
            }
            // The rating row appears in the started or scheduled states while result.appraise is
            // 0.
            if (GROUP_RATING == groupPosition) {
                if (result.isStarted() || result.isScheduled()) {
                    if (result.appraise == 0) {
                        return 1;
                    }
                }
                return 0;
            }
            if (GROUP_STATS == groupPosition) {
                if (result.isStarted()) {
                    return 1;
                }
                return 0;
            }
            // For a started conference this check falls through the later group tests, none of
            // which match, to the final return 0.
            if (GROUP_SPECIAL_GUEST == groupPosition) {
                if (!result.isStarted()) {
                    return 1;
                }
            }
            if (GROUP_ATTENDANCE == groupPosition) {
                if (result.isScheduled()) {
                    return 1;
                }
                return 0;
            }
            if (GROUP_ENROLLMENT == groupPosition) {
                if (!result.isStarted()) {
                    return 1;
                }
                return 0;
            }
            if (GROUP_CHAT_HISTORY == groupPosition) {
                if (result.isStarted() || result.isEnded()) {
                    return 1;
                }
                return 0;
            }
            if (GROUP_REMARK == groupPosition) {
                if (!TextUtils.isEmpty(result.info.getNotice())) {
                    return 1;
                }
                return 0;
            }
            if (GROUP_AGENDA_ADD == groupPosition) {
                if (result.info.hasAgendas()) {
                    return 1;
                }
                return 0;
            }
            // One row per agenda, matching the childPosition index that bindAgendaItem reads.
            if (GROUP_AGENDA_ITEM == groupPosition) {
                if (result.info.hasAgendas()) {
                    return result.info.getAgendas().size();
                }
                return 0;
            }
            if (GROUP_SUMMARY == groupPosition) {
                if (result.isStarted()) {
                    if (!TextUtils.isEmpty(result.info.getSummary())) {
                        return 1;
                    }
                }
                return 0;
            }
            return 0;
        }

        /**
         * Inflates the group's layout when nothing is recycled, then binds it. A group outside the
         * known range gets convertView back unchanged.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean lastChild, View convertView, ViewGroup parent) {
            View view;
            if (GROUP_TITLE == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_title, parent, false);
                bindTitle(view, groupPosition, childPosition);
            } else if (GROUP_ID == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_id, parent, false);
                bindId(view, groupPosition, childPosition);
            } else if (GROUP_ADD_REMARK == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_remark, parent, false);
                bindEmpty(view, groupPosition, childPosition);
            } else if (GROUP_ADD_AGENDA == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_spacer, parent, false);
                bindSpacer(view, groupPosition, childPosition);
            } else if (GROUP_ADD_SUMMARY == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_spacer_fixed, parent, false);
                bindSpacerFixed(view, groupPosition, childPosition);
            } else if (GROUP_COUNTDOWN == groupPosition) {
                // The countdown layout gets a detach listener when it is inflated, so a row that
                // is scrolled off or removed cancels its timer and clears the tag; bindCountdown
                // also cancels any timer left from an earlier bind.
                if (convertView == null) {
                    view = LayoutInflater.from(activity).inflate(R.layout.item_group_countdown, parent, false);
                    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View view) {

                        }

                        @Override
                        public void onViewDetachedFromWindow(View view) {
                            Object counter = view.getTag(R.id.desc_tv);
                            if (counter != null) {
                                ((CountDownTimer) counter).cancel();
                                view.setTag(R.id.desc_tv, null);
                            }
                        }
                    });
                } else {
                    view = convertView;
                }
                bindCountdown(view, groupPosition, childPosition);
            } else if (GROUP_ENTER == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_button_control_fast, parent, false);
                bindEnterButton(view, groupPosition, childPosition);
            } else if (GROUP_PLAYBACK == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_playback, parent, false);
                bindPlayback(view, groupPosition, childPosition);
            } else if (GROUP_APPRAISE == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_appraise, parent, false);
                bindAppraise(view, groupPosition, childPosition);
            } else if (GROUP_RATING == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_rating, parent, false);
                bindRating(view, groupPosition, childPosition);
            } else if (GROUP_STATS == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_card_stat, parent, false);
                bindStats(view, groupPosition, childPosition);
            } else if (GROUP_SPECIAL_GUEST == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_special_invite, parent, false);
                bindSpecialInvite(view, groupPosition, childPosition);
            } else if (GROUP_ATTENDANCE == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_absence, parent, false);
                bindAbsence(view, groupPosition, childPosition);
            } else if (GROUP_ENROLLMENT == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_enrollment, parent, false);
                bindEnrollment(view, groupPosition, childPosition);
            } else if (GROUP_CHAT_HISTORY == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_chat_history, parent, false);
                bindPlaceholder(view, groupPosition, childPosition);
            } else if (GROUP_REMARK == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_remark_editable, parent, false);
                bindRemark(view, groupPosition, childPosition);
            } else if (GROUP_AGENDA_ADD == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_agenda_add, parent, false);
                bindAgendaAdd(view, groupPosition, childPosition);
            } else if (GROUP_AGENDA_ITEM == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_agenda_item, parent, false);
                bindAgendaItem(view, groupPosition, childPosition);
            } else if (GROUP_SUMMARY == groupPosition) {
                view = convertView != null ? convertView :
                        LayoutInflater.from(activity).inflate(R.layout.item_group_summary_editable, parent, false);
                bindSummary(view, groupPosition, childPosition);
            } else {
                view = convertView;
            }
            return view;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        /**
         * Always GROUP_COUNT, even before a result exists; absent rows come from zero child counts
         * instead.
         */
        @Override
        public int getGroupCount() {
            return GROUP_COUNT;
        }

        /**
         * Group headers are blank views with no content, so the list shows only the rows.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            return convertView == null ? new View(activity) : convertView;
        }

        /**
         * True until a result is bound, which lets the list show its empty indicator.
         */
        @Override
        public boolean isEmpty() {
            return result == null;
        }
    }
}
