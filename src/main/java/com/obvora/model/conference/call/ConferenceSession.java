/*
 * Keeps a local copy of one conference in sync with the server and tells the UI about changes
 * through EventBus events. The copy covers the conference document, members, sharings, chat items,
 * knock requests and a music list. REST calls go through conferenceApi, and push notifications
 * arrive from a websocket as listener callbacks. startSession creates a background handler thread
 * and only then connects the socket, because each connect callback uses that handler to restart a
 * 30-second subscribe loop and to schedule a refresh. joinConference loads all three versioned
 * documents and sets dataReady; websocket patches are applied only after that, and a patch that
 * fails to apply falls back to a full refresh. stopSession drains the handler, quits its looper,
 * unsubscribes and disconnects.
 */
package com.obvora.model.conference.call;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.obvora.event.SignalEvent;
import com.obvora.event.BaseEvent;
import com.obvora.event.ConferenceEvent;
import com.obvora.event.KnockEvent;
import com.obvora.event.ModelArrayEvent;
import com.obvora.event.NoticeEvent;
import com.obvora.event.PlainEvent;
import com.obvora.event.StatusEvent;
import com.obvora.event.user.MessageEvent;
import com.obvora.event.user.ModelEvent;
import com.obvora.event.user.SilentModelEvent;
import com.obvora.event.user.TextEvent;
import com.obvora.model.Agenda;
import com.obvora.model.Attendee;
import com.obvora.model.CallInfo;
import com.obvora.model.CallInterruptMonitor;
import com.obvora.model.InterferenceListener;
import com.obvora.model.InviteList;
import com.obvora.model.KnockRecord;
import com.obvora.model.MusicInfo;
import com.obvora.model.SampleQueue;
import com.obvora.model.VideoInfo;
import com.obvora.model.VolumeSample;
import com.obvora.model.api.ConferenceApi;
import com.obvora.model.api.Request2;
import com.obvora.model.call.ConferenceDetail;
import com.obvora.model.call.RequestCallbackAdapter;
import com.obvora.model.sharing.NetworkFileInfo;
import com.obvora.model.sharing.SharingFile;
import com.obvora.model.sharing.SharingFilePageInfo;
import com.obvora.model.conference.BaseConferenceSession;
import com.obvora.model.conference2.ConferenceInfo;
import com.obvora.model.conference2.ConferenceMarker;
import com.obvora.model.conference2.SharingCallback;
import com.obvora.model.z.Content;
import com.obvora.model.z.KnockContent;
import com.obvora.model.z.LocalImageContent;
import com.obvora.model.z.Message2;
import com.obvora.model.z.RepealContent;
import com.obvora.websocket.request.ConferenceRequests;
import com.obvora.websocket.conference.ConferenceEventListener;
import com.obvora.websocket.conference.client.ConferenceSocketClient;

import app.net.DelegatingCallback;
import app.net.callback.ActionResultCallback;
import app.net.callback.DefaultFailureCallback;
import app.net.callback.EmptyErrorCallback;
import app.net.callback.PlainResultCallback;
import app.net.callback.ProgressCallback;
import app.net.callback.SessionAwareCallback;
import app.net.callback.SessionEndCallback;
import app.logging.LogUtils;
import app.logging.NetworkUtils;
import app.logging.SystemUtils;
import app.notify.CrashLogger;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session receives three kinds of callbacks. Websocket pushes arrive through the on*Notify and
 * onPushMessage methods. Interference start and stop arrive from the monitor built in the
 * constructor. Batches of volume samples arrive from talkerTracker through onSamples.
 */
public abstract class ConferenceSession extends BaseConferenceSession
        implements ConferenceEventListener, InterferenceListener, SampleQueue.Listener {
    /**
     * Every REST request in this class goes through this client, always scoped by conferenceId. It
     * is protected, so subclasses share the same client.
     */
    protected final ConferenceApi conferenceApi;

    /**
     * Holds the value returned by SystemUtils.getVersionName(context). It is sent as the third
     * argument of every subscribe request.
     */
    private final String deviceId;
    /**
     * The platform API level as a decimal string, for example "33". It is sent with each subscribe
     * request.
     */
    private final String sdkVersion;
    /**
     * Receives this session as its InterferenceListener. It listens only between startSession and
     * stopSession.
     */
    private final CallInterruptMonitor dataManager;
    /**
     * Created once in the constructor. Its connect listener is what starts the periodic subscribe
     * and the delayed refresh on the handler thread.
     */
    private final ConferenceSocketClient webSocketClient;

    /**
     * Collects VolumeSample objects added in onActiveTalkersNotify and reports them back to this
     * session through onSamples. It runs only between startSession and stopSession.
     */
    private final SampleQueue talkerTracker;
    /**
     * Stays false until fetchAllConferenceData succeeds inside joinConference. Until then the
     * three patch handlers drop incoming patches and the 0x10 refresh does nothing.
     */
    protected boolean dataReady = false;
    /**
     * Null until startSession. The handler below runs on this thread's looper, so every message
     * and delayed retry in this class executes on "conf-data-thread".
     */
    private HandlerThread handlerThread;

    private Handler handler;
    /**
     * Handles three message codes on the data thread. 0x30 reports the network state. 0x20 sends a
     * subscription and re-queues itself every 30 s. 0x10 refreshes all documents once. It returns
     * false, which also lets the Handler's own handleMessage run; that is the default no-op for
     * the plain Handler created in startSession.
     */
    final Handler.Callback messageCallback = new Handler.Callback() {

        // Shared by every 0x30 run. Each failed network-state request schedules another 0x30 three
        // seconds later, so retries repeat until one succeeds or a later run skips sending.
        private RequestCallbackAdapter failureAdapter = new RequestCallbackAdapter() {
            @Override
            protected void handleFailure() {
                LogUtils.logWarning(simpleClassName, "更新网络状态失败, delay 3000ms resend");

                scheduleNetworkStatusUpdate(3000);
            }
        };

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0x30:
                    LogUtils.logDebug(simpleClassName, "更新网络状态数据");

                    // defaultLimit is refreshed even when offline. requestTalkerPermission later
                    // converts it with CallInfo.mapStatusCode.
                    defaultLimit = NetworkUtils.getNetworkType3(context);
                    if (NetworkUtils.isNetworkConnected(context)) {
                        Attendee participant = getSelfMember();
                        // The report is sent only when the local user is a cached member with a
                        // device. Before joinConference fills the member list, the report is
                        // skipped.
                        if (participant != null && participant.hasDevice()) {
                            requestTalkerPermission(context, failureAdapter);
                        } else {
                            LogUtils.logDebug(simpleClassName, "发送不了网络信号1 " + participant);
                        }
                    } else {
                        LogUtils.logDebug(simpleClassName, "网络不可用，发送不了网络信号2");
                    }
                    break;
                case 0x20:
                    LogUtils.logDebug(simpleClassName, "发送订阅");

                    // Each subscription carries conferenceId, deviceId, sdkVersion, extraParam and
                    // userId. The reply holds the server's current version of each of the three
                    // documents.
                    webSocketClient.send(ConferenceRequests.subscribeConference(
                            conferenceId, deviceId, sdkVersion,
                            extraParam, userId,
                            new Request2.Callback() {
                                @Override
                                public void onResult(int errorCode, boolean retry, JSONObject data) {
                                    if (data != null) {
                                        LogUtils.logDebug(simpleClassName, "校验三大文档版本号...");

                                        // Any difference in version, not only a newer one,
                                        // triggers the refresh. The refresh method then decides
                                        // from the server's answer whether to parse, retry or
                                        // ignore. For example, local 4 against server 7 refreshes,
                                        // and local 7 against server 7 does nothing.
                                        if (infoHolder.getVersion() != data.optInt("conference")) {
                                            refreshConferenceDocument();
                                        }

                                        if (participants.getVersion() != data.optInt("members")) {
                                            refreshMembers();
                                        }

                                        if (sharingFiles.getVersion() != data.optInt("sharings")) {
                                            refreshSharings();
                                        }
                                    }
                                }
                            }));

                    // The subscription repeats every 30 s whatever the reply was. The loop ends
                    // only when stopSession removes 0x20 or a reconnect replaces the pending copy.
                    handler.sendEmptyMessageDelayed(0x20, 30000);
                    break;
                case 0x10:
                    LogUtils.logDebug(simpleClassName, "刷新会议数据");

                    // Runs one second after each socket connect. It is ignored before the initial
                    // full load has succeeded.
                    if (dataReady) {
                        refreshConferenceDocument();
                        refreshMembers();
                        refreshSharings();

                        // Knock requests are fetched only when the user is the controller or the
                        // owner, matching the check inside fetchKnockRequests.
                        if (isSelfOrOwner()) {
                            fetchKnockRequests();
                        }
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * The most recent DelayedRequest posted by scheduleDelayedRequest. It is kept so the next call
     * can cancel it before it runs.
     */
    private DelayedRequest pendingRequest = null;

    /**
     * Set by refreshConferenceData from the ConferenceDetail's maximum capture width and height,
     * in that order. Both stay 0 until a ConferenceDetail is parsed.
     */
    protected int pageNumber = 0, pageOffset = 0;

    /**
     * Set by refreshConferenceData from the ConferenceDetail's maximum frame rate.
     */
    protected int roomStatus = 0;

    /**
     * Set by refreshConferenceData from ConferenceDetail.isStereo().
     */
    protected boolean sharingEnabled = false;

    /**
     * Starts at 16000 (1000 × 16). refreshConferenceData overwrites it with the ConferenceDetail's
     * sample rate.
     */
    protected int timeoutMillis = 1000 * 16;

    /**
     * Builds the collaborators but starts none of them. The handler does not exist yet, so the
     * socket must not connect before startSession creates it.
     */
    public ConferenceSession(Context context, ConferenceApi conferenceApi, String conferenceId, String userid, String uuid) {
        super(context, conferenceId, userid, uuid);
        new Handler(Looper.getMainLooper());
        this.conferenceApi = conferenceApi;
        this.deviceId = SystemUtils.getVersionName(context);
        this.sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
        this.dataManager = new CallInterruptMonitor(context, this);
        this.talkerTracker = new SampleQueue(this);
        // On every connect or reconnect, any pending 0x20 and 0x10 are removed before new ones are
        // queued. This keeps one subscribe loop and one refresh pending at a time. The
        // subscription goes out at once and the refresh follows one second later.
        this.webSocketClient = new ConferenceSocketClient(new ConferenceSocketClient.OnConnectedListener() {

            @Override
            public void onConnected() {
                handler.removeMessages(0x20);
                handler.sendEmptyMessage(0x20);

                handler.removeMessages(0x10);
                handler.sendEmptyMessageDelayed(0x10, 1000);

                postEvent(new StatusEvent(ConferenceSession.this.conferenceId));
            }
        });
        // Routes the socket's conference, member, sharing, talker and chat pushes to the handlers
        // in this class.
        this.webSocketClient.setListener(this);
    }

    /**
     * Drives the message status through three values. It is set to 1 before the request, 2 on
     * success and -1 on failure, and each change posts a MessageEvent. On success the server's
     * "msgid" is stored, but status 2 is set even when the reply fails to parse, because the catch
     * only logs.
     */
    private void sendMessageRequest(final Message2 message) {
        message.setStatus(1);
        postEvent(new MessageEvent(conferenceId));

        conferenceApi.sendMessage(conferenceId, message.toJson().toString(), new PlainResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    message.setMsgId(json.optString("msgid"));
                } catch (Exception e) {
                    CrashLogger.logException(e);
                }
                message.setStatus(2);
                postEvent(new MessageEvent(conferenceId));
            }

            @Override
            public void onFailure(int failureCode, int errorCode, String errorDesc) {
                message.setStatus(-1);
                postEvent(new MessageEvent(conferenceId));
            }
        });
    }

    /**
     * Case-insensitive match against five image extensions. For example, "JPG" becomes "jpg" and
     * matches, "webp" does not, and null is treated as "" and returns false.
     */
    private static boolean isImageExtension(String extension) {
        if (extension == null) {
            extension = "";
        } else {
            extension = extension.toLowerCase();
        }
        return TextUtils.equals(extension, "png") || TextUtils.equals(extension, "jpg") ||
                TextUtils.equals(extension, "jpeg") || TextUtils.equals(extension, "gif") ||
                TextUtils.equals(extension, "bmp");
    }

    /**
     * A message already in the store, matched by removeItem's equality, is removed first, so
     * resending does not duplicate it. A local image that is not yet uploaded is handed to
     * sendImageMessage with its path. That method builds a new Message2, so the object passed in
     * is not stored again.
     */
    public void sendMessage(final Message2 message) {
        if (message == null) {
            return;
        }
        //如果已经存在，则先删除
        itemStore.removeItem(message);
        postEvent(new ModelEvent(conferenceId, message));

        //先上传图片
        Content content = message.getContent();
        if (content instanceof LocalImageContent) {
            LocalImageContent localImage = (LocalImageContent) content;
            if (!localImage.isUploaded()) {
                sendImageMessage(localImage.getLocalPath());
                return;
            }
        }

        try {
            //保存到历史消息中，等待发送
            JSONObject json = message.toJson();
            // The message is copied through its JSON form, and the copy is what gets stored and
            // sent. Status and msgid updates therefore land on the copy, not on the object in the
            // SilentModelEvent.
            Message2 message2 = new Message2(json);
            itemStore.addItem(message2);
            postEvent(new SilentModelEvent(conferenceId, true, message));
            sendMessageRequest(message2);
        } catch (JSONException e) {
            // On a JSON error the original stays removed from the store and nothing is sent.
            CrashLogger.logException(e);
        }
    }

    /**
     * Removes any pending 0x30 before posting, so only the latest delay counts. For example, a
     * call with 500 followed by a call with 3000 leaves a single update due in 3000 ms. The
     * handler must already exist.
     */
    protected void scheduleNetworkStatusUpdate(int delayTime) {
        handler.removeMessages(0x30);
        handler.sendEmptyMessageDelayed(0x30, delayTime);
    }

    /**
     * Resets only the three version-tracked documents. Chat items, knock records and the music
     * list are left as they are.
     */
    public void clearCache() {
        infoHolder.reset();
        participants.reset();
        sharingFiles.reset();
    }

    public void sendImageMessage(String imagePath) {
        final File imageFile = new File(imagePath);
        // A missing file only logs. No message is stored and no event is posted.
        if (!imageFile.exists()) {
            LogUtils.logWarning(simpleClassName, "warn: file not found when invoke sendImgMsgToConference() " + imagePath);
            return;
        }
        // Addressed to "/conference/" followed by the id, for example "/conference/abc" for id
        // "abc". The same form is used for text messages.
        final Message2 message = Message2.newImage(userId, "/conference/" + conferenceId, imageFile);
        //保存到本地存储中
        message.setStatus(1);
        // The message is stored with status 1 before the upload, so the UI can show it while the
        // file is in flight.
        itemStore.addItem(message);
        postEvent(new SilentModelEvent(conferenceId, true, message));

        conferenceApi.uploadDocument(imageFile, new ProgressCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // The server's "thumb_url" is used as both URLs given to setUploadResult. If
                    // the field is absent, optString yields an empty string and the message is
                    // still sent.
                    String url = json.optString("thumb_url");
                    LocalImageContent localImage = (LocalImageContent) message.getContent();
                    localImage.setUploadResult(true, url, url);
                    sendMessageRequest(message);
                } catch (Exception e) {
                    CrashLogger.logException(e);
                    message.setStatus(-1);
                    postEvent(new MessageEvent(conferenceId));
                }
            }

            @Override
            public void onFailure(int failureCode, int errorCode, String errorDesc) {
                message.setStatus(-1);
                postEvent(new MessageEvent(conferenceId));
            }

            @Override
            public void onEnd() {

            }
        });
    }

    protected void fetchDocuments(InviteList inviteList, SessionAwareCallback callback) {
        // Sends the invite list using the current user's SIP account, with the boolean argument
        // fixed to false. The outcome reaches the caller only through callback.
        conferenceApi.inviteParticipants(conferenceId, conferenceApi.getUser().getSipAccount(), inviteList, false, callback);
    }

    /**
     * Text needs no upload step. The message is stored and posted, then sendMessageRequest sets
     * status 1 and sends it.
     */
    public void sendTextMessage(final String text) {
        final Message2 message = Message2.newText(userId, "/conference/" + conferenceId, text);

        itemStore.addItem(message);
        postEvent(new SilentModelEvent(conferenceId, true, message));
        sendMessageRequest(message);
    }

    public void requestParticipants(ActionResultCallback callback) {
        // Passes only conferenceId and callback to conferenceApi.muteAll. The method returns
        // nothing itself.
        this.conferenceApi.muteAll(conferenceId, callback);
    }

    public void requestSharings(ActionResultCallback callback) {
        // Passes conferenceId and callback to conferenceApi.muteAllPost.
        this.conferenceApi.muteAllPost(conferenceId, callback);
    }

    public void downloadSharingFile(NetworkFileInfo sharingFile,
                                    EmptyErrorCallback callback) {
        // Sends the sharing file along with the current userId and the API user's nickname to
        // manageSharing.
        this.conferenceApi.manageSharing(conferenceId, sharingFile, userId, conferenceApi.getUser().getNickname(), callback);
    }

    public void getMemberInfo(String userId, ActionResultCallback callback) {
        // The userId parameter shadows the field, so this call targets the given user, not the
        // local one.
        this.conferenceApi.setDisplaying(conferenceId, userId, callback);
    }

    public void loadDocumentPages(String conferenceShareId,
                                  SessionEndCallback callback) {
        // The given share id is forwarded to getInvitation together with this conference's id.
        this.conferenceApi.getInvitation(conferenceId, conferenceShareId, callback);
    }

    public void requestMemberList(ActionResultCallback callback) {
        this.conferenceApi.lockConference(conferenceId, callback);
    }

    public void removeSharing(String sharingId,
                              final ActionResultCallback callback) {
        // Forwards sharingId to getControllerUser, and the result goes to callback unchanged.
        this.conferenceApi.getControllerUser(conferenceId, sharingId, callback);
    }

    public void setRoomStatus(int status) {
        roomStatus = status;
    }

    /**
     * Debounces requests by 500 ms, and a negative offset is ignored. For example, calls at t=0,
     * 200 and 400 ms cancel the earlier runnables, so only the last one runs, at 900 ms, with its
     * own offset, count and callback. The callbacks of the cancelled calls are never invoked.
     */
    public void scheduleDelayedRequest(int offset, int count,
                                       ActionResultCallback callback) {
        if (offset < 0) {
            return;
        }
        if (pendingRequest != null) {
            handler.removeCallbacks(pendingRequest);
        }
        DelayedRequest request = new DelayedRequest(offset, count, callback);

        pendingRequest = request;
        handler.postDelayed(request, 500);
    }

    public void setPagePosition(int pageNumber, int pageOffset) {
        this.pageNumber = pageNumber;
        this.pageOffset = pageOffset;
    }

    /**
     * Sends the local version so the server can answer 304 when nothing changed. If a 304 carries
     * a version different from the local one, the request is retried after one second on the
     * handler thread, and it keeps retrying while they differ. For example, local 5 with a reply
     * of 304/version 6 retries. A full reply is parsed only when its version is strictly newer,
     * and events follow only when parseDocument succeeds.
     */
    public void refreshConferenceDocument() {
        conferenceApi.getConferenceV1(conferenceId, infoHolder.getVersion(), new DefaultFailureCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject data = new JSONObject(result);
                    int status = data.optInt("code");
                    int version = data.optInt("version");
                    //服务端没有变化，不需要处理
                    if (status == 304) {
                        if (infoHolder.getVersion() != version) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshConferenceDocument();
                                }
                            }, 1000);
                        }
                    } else {
                        if (version > infoHolder.getVersion()) {
                            final boolean parsed = parseDocument(data);
                            if (parsed) {
                                // The derived fields are updated before the PlainEvent is posted,
                                // so listeners read the new values.
                                refreshConferenceData();
                                postEvent(new PlainEvent(conferenceId));
                            }
                        } else {
                            LogUtils.logDebug(simpleClassName, "会议文档已是最新");
                        }
                    }
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                }
            }
        });
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setSharingEnabled(boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
    }

    public String getParticipantId() {
        // Reports the conference's controller id. isHostOrSelf and isSelfOrOwner compare it with
        // userId.
        return getConferenceInfo().getController();
    }

    public void requestRoomSettings(ActionResultCallback callback) {
        this.conferenceApi.lockConferencePost(conferenceId, callback);
    }

    public String getCurrentUserId() {
        return userId;
    }

    /**
     * Looks at the first video whose id equals extraParam and returns true only if its type,
     * lowercased, is "camera". For example, "Camera" matches. No matching video returns false, and
     * the matching entry's type must not be null.
     */
    public boolean isCameraActive() {
        ArrayList<VideoInfo> videos = getConferenceInfo().getVideoInfos();
        for (int i = 0; i < videos.size(); i++) {
            VideoInfo info = videos.get(i);
            if (TextUtils.equals(info.id, extraParam)) {
                return TextUtils.equals(info.type.toLowerCase(), "camera");
            }
        }
        return false;
    }

    public String getHostName() {
        return getConferenceInfo().getDisplaying();
    }

    /**
     * Uses the same lookup as isCameraActive but tests for the type "screen".
     */
    public boolean isScreenShareActive() {
        ArrayList<VideoInfo> videos = getConferenceInfo().getVideoInfos();
        for (int i = 0; i < videos.size(); i++) {
            VideoInfo info = videos.get(i);
            if (TextUtils.equals(info.id, extraParam)) {
                return TextUtils.equals(info.type.toLowerCase(), "screen");
            }
        }
        return false;
    }

    public String getOwnerId() {
        return getConferenceInfo().getOwner();
    }

    /**
     * The order matters: the thread and handler are created before connect(), because the connect
     * listener posts to the handler.
     */
    public void startSession() {
        handlerThread = new HandlerThread("conf-data-thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), messageCallback);

        dataManager.startListening();
        talkerTracker.start();

        webSocketClient.connect();
    }

    public Attendee getSelfMember() {
        return findParticipant(userId);
    }

    public void requestDocumentLock(ActionResultCallback callback) {
        this.conferenceApi.startRecord(conferenceId, callback);
    }

    public String getMeetingTitle() {
        return getConferenceInfo().getSubject();
    }

    /**
     * removeMessages only clears the three coded messages. Quitting the looper then discards the
     * remaining queued runnables, such as a DelayedRequest or a one-second retry. The monitor and
     * sample queue stop even if startSession was never called.
     */
    public void stopSession() {
        dataManager.stopListening();
        talkerTracker.stop();

        if (null != handlerThread && handlerThread.isAlive()) {
            handler.removeMessages(0x30);
            handler.removeMessages(0x10);
            handler.removeMessages(0x20);
            handlerThread.getLooper().quit();
        }

        // The unsubscribe request is sent with a null callback and is queued before disconnect.
        webSocketClient.send(ConferenceRequests.unsubscribeConference(conferenceId, null));
        webSocketClient.disconnect();
    }

    public void requestSharingAccess(String sharingId,
                                     ActionResultCallback callback) {
        // Calls inviteUser with sharingId as the id and the flag fixed to true.
        this.conferenceApi.inviteUser(conferenceId, sharingId, true, callback);
    }

    public void requestRecordingStatus(ActionResultCallback callback) {
        this.conferenceApi.getDisplaying(conferenceId, callback);
    }

    /**
     * True when userId equals the controller id or the owner id. The body is the same as
     * isSelfOrOwner.
     */
    public boolean isHostOrSelf() {
        return TextUtils.equals(userId, getParticipantId()) || TextUtils.equals(userId, getOwnerId());
    }

    public void requestVideoStatus(ActionResultCallback callback) {
        this.conferenceApi.stopRecord(conferenceId, callback);
    }

    /**
     * Widens isHostOrSelf to also admit any user listed in the conference agendas.
     */
    public boolean canControl() {
        return isHostOrSelf() || isInAgenda(userId);
    }

    public void requestMemberUpdate(String userId, ActionResultCallback callback) {
        // Forwards the given userId, not the local one, to muteUser.
        this.conferenceApi.muteUser(conferenceId, userId, callback);
    }

    /**
     * Posts ConferenceEvent 257 and reloads the stored chat items before the full fetch. On
     * success it posts 258, and on failure 259 with the error code and description. The marker
     * argument is not read.
     */
    public void joinConference(ConferenceMarker marker) {
        postEvent(new ConferenceEvent(conferenceId, 257));
        itemStore.reloadItems();
        postEvent(new TextEvent(conferenceId));

        fetchAllConferenceData(new ActionResultCallback() {
            @Override
            public void onComplete() {
                // Set first, so patches arriving after this point are applied. The network-state
                // report then goes out 500 ms later on the handler thread.
                dataReady = true;

                scheduleNetworkStatusUpdate(500);

                postEvent(new ConferenceEvent(conferenceId, 258));
                postEvent(new SignalEvent(conferenceId));
                postEvent(new NoticeEvent(conferenceId));
            }

            @Override
            public void onFailure(int failureCode, int errorCode, String errorDesc) {
                postEvent(new ConferenceEvent(conferenceId, 259, errorCode, errorDesc));
            }
        });
        // Started alongside the full fetch and not tied to its outcome. It replaces the chat items
        // with the server's recent messages.
        loadAgenda();
    }

    /**
     * Converts defaultLimit with CallInfo.mapStatusCode and sends one setNetworkState request for
     * each of the user's devices whose uuid equals extraParam. When the member or its devices are
     * missing, it returns without calling callback. The context parameter is not read.
     */
    public void requestTalkerPermission(Context context, ActionResultCallback callback) {
        int status = CallInfo.mapStatusCode(defaultLimit);
        Attendee member = findParticipant(userId);
        if (member == null) {
            return;
        }
        CallInfo[] devices = member.getDevices();
        if (devices == null || devices.length == 0) {
            return;
        }

        for (CallInfo device : devices) {
            if (device != null && TextUtils.equals(device.getUuid(), extraParam)) {
                this.conferenceApi.setNetworkState(conferenceId, status, userId, extraParam, callback);
            }
        }
    }

    public boolean isRecordingActive() {
        // Reports getConferenceInfo().isBgmEnabled() unchanged.
        return getConferenceInfo().isBgmEnabled();
    }

    @Override
    public void onMembersNotify(String confid, int version, String data) {
        if (!TextUtils.equals(confid, conferenceId)) {
            LogUtils.logWarning(simpleClassName, "warn:can not patch, confId not the same!");
            return;
        }
        if (!dataReady) {
            LogUtils.logWarning(simpleClassName, "warn:conference data not ready");
            return;
        }
        // Outcomes of applyPatch: 1 posts a SignalEvent; 2 or 3 do nothing; any other value
        // refetches the whole member document. For example, a result of 0 causes refreshMembers.
        int status = participants.applyPatch(version, data);
        if (status == 1) {
            postEvent(new SignalEvent(conferenceId));
            return;
        }
        if (status == 2 || status == 3) {
            return;
        }
        refreshMembers();
    }

    public boolean isSelfOrOwner() {
        // Same check as isHostOrSelf. fetchKnockRequests and the 0x10 refresh use this one.
        return TextUtils.equals(userId, getParticipantId()) || TextUtils.equals(userId, getOwnerId());
    }

    @Override
    public void onInterferenceStart() {
        Attendee attendee = findParticipant(userId);
        if (attendee == null) {
            return;
        }

        // Sent only when the local user is a cached member. The null callback means the result is
        // not observed.
        this.conferenceApi.clearDeviceInterruption(conferenceId, userId, extraParam, null);
    }

    public boolean isAudioEnabled() {
        // Reports getConferenceInfo().isLocked() unchanged.
        return getConferenceInfo().isLocked();
    }

    @Override
    public void onConferenceNotify(String confid, int version, String data) {
        if (!TextUtils.equals(confid, conferenceId)) {
            LogUtils.logWarning(simpleClassName, "warn:can not patch, confId not the same!");
            return;
        }
        if (!dataReady) {
            LogUtils.logWarning(simpleClassName, "warn:conference data not ready");
            return;
        }

        // Uses the same outcome codes as onMembersNotify. A result of 1 also runs
        // refreshConferenceData before posting, so the derived fields follow the patched document.
        int status = infoHolder.applyPatch(version, data);
        if (status == 1) {
            refreshConferenceData();
            postEvent(new PlainEvent(conferenceId));
            return;
        }
        if (status == 2 || status == 3) {
            return;
        }
        refreshConferenceDocument();
    }

    public boolean isVideoEnabled() {
        // Reports getConferenceInfo().isModerated() unchanged.
        return getConferenceInfo().isModerated();
    }

    @Override
    public void onActiveTalkersNotify(String confid, String talkerJson) {
        if (!TextUtils.equals(confid, conferenceId)) {
            LogUtils.logWarning(simpleClassName, "warn:can not handle talkers, confId " + confid + ", currentConferenceId " + conferenceId);
            return;
        }
        try {
            JSONObject activeJson = new JSONObject(talkerJson);
            // These locals shadow the fields userId and deviceId. Here they hold the talker's id
            // and uuid, not this session's.
            String userId = activeJson.optString("userid");
            String deviceId = activeJson.optString("uuid");
            int strength = activeJson.optInt("level");

            // Samples missing an id or uuid, or coming from a user who is not a cached member, are
            // dropped. This keeps every queued sample paired with a nickname.
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId)) {
                return;
            }
            Attendee attendee = findParticipant(userId);
            if (attendee == null) {
                return;
            }
            VolumeSample volume = new VolumeSample(userId, deviceId, attendee.getNickName(), strength);
            talkerTracker.add(volume);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
    }

    @Override
    public void onSamples(VolumeSample[] samples) {
        // Each batch from talkerTracker becomes one ModelArrayEvent carrying the whole array.
        postEvent(new ModelArrayEvent(conferenceId, samples));
    }

    public boolean isRecordingEnabled() {
        // Reports getConferenceInfo().isRecordingEnabled() unchanged.
        return getConferenceInfo().isRecordingEnabled();
    }

    @Override
    public void onInterferenceStop() {
        Attendee attendee = findParticipant(userId);
        if (attendee == null) {
            return;
        }
        // The counterpart of onInterferenceStart; it calls setDeviceInterruption with the same
        // arguments and a null callback.
        this.conferenceApi.setDeviceInterruption(conferenceId, userId, extraParam, null);
    }

    /**
     * True only when videos are running and at least one video id differs from extraParam. For
     * example, ids [X, Y] with extraParam X give true, and [X] alone gives false.
     */
    public boolean hasOtherVideoSource() {
        if (!hasActiveVideos()) {
            return false;
        }
        ArrayList<VideoInfo> mediaStreams = getConferenceInfo().getVideoInfos();
        for (int i = 0; i < mediaStreams.size(); i++) {
            if (!TextUtils.equals(mediaStreams.get(i).id, extraParam)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSharingsNotify(String confid, int version, String data) {
        if (!TextUtils.equals(confid, conferenceId)) {
            LogUtils.logWarning(simpleClassName, "warn:can not patch, confId not the same!");
            return;
        }
        if (!dataReady) {
            LogUtils.logWarning(simpleClassName, "warn:conference data not ready");
            return;
        }
        LogUtils.logDebug(simpleClassName, "onApplySharingFiles");

        // Uses the same outcome codes as the other patch handlers. 1 posts a NoticeEvent, 2 or 3
        // stop, and anything else refetches the sharings.
        int status = sharingFiles.applyPatch(version, data);
        if (status == 1) {
            postEvent(new NoticeEvent(confid));
            return;
        }
        if (status == 2 || status == 3) {
            LogUtils.logDebug(simpleClassName, "onApplySharingFiles ret ");
            return;
        }
        refreshSharings();
    }

    /**
     * Linear scan over the agendas. TextUtils.equals treats two nulls as equal, so a null userId
     * matches an agenda entry whose userId is null.
     */
    public boolean isInAgenda(String userId) {
        ArrayList<Agenda> agendaList = getConferenceInfo().getAgendas();
        for (int i = 0; i < agendaList.size(); i++) {
            if (TextUtils.equals(userId, agendaList.get(i).userId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPushMessage(String confid, String message) {
        if (!TextUtils.equals(confid, conferenceId)) {
            LogUtils.logWarning(simpleClassName, "warn:can not handle chat message, confId not the same!");
            return;
        }
        try {
            JSONObject json = new JSONObject(message);
            Message2 newMessage = new Message2(json);

            Content content = newMessage.getContent();
            // A repeal removes the target message by its id and posts the removed item as a
            // ModelEvent. Other content, except knocks, is recorded through updateItemRemote with
            // the raw JSON string.
            if (content instanceof RepealContent) {
                RepealContent repealContent = (RepealContent) content;
                itemStore.deleteItemRemote(repealContent.getMsgId());
                Message2 repealedMessage = itemStore.takeItemById(repealContent.getMsgId());
                postEvent(new ModelEvent(conferenceId, repealedMessage));
            } else if (!(newMessage.getContent() instanceof KnockContent)) {
                itemStore.updateItemRemote(newMessage.getMsgId(), message);
            }

            // Messages from other users are stored unless they are knocks and always produce a
            // SilentModelEvent. The user's own echoes only pass through the update step above,
            // since sendMessage already stored them.
            if (!newMessage.getFrom().equals(userId)) {
                if (!(newMessage.getContent() instanceof KnockContent)) {
                    itemStore.addItem(newMessage);
                }
                postEvent(new SilentModelEvent(conferenceId, newMessage));
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    /**
     * States from 3 upward (ended, cancelled) count as ended.
     */
    public boolean isConferenceEnded() {
        return getConferenceInfo().getState() >= 3;
    }

    public boolean hasActiveVideos() {
        // True only while the conference is running and lists at least one video.
        return getConferenceInfo().isRunning() && getConferenceInfo().getVideoInfos().size() > 0;
    }

    public boolean isSocketConnected() {
        // Reflects the socket client's current state; it does not check the network.
        return webSocketClient.isConnected();
    }

    /**
     * Returns false without sending anything when the user is neither the controller nor the
     * owner. A return of true only means the request was sent.
     */
    public boolean fetchKnockRequests() {
        if (!isSelfOrOwner()) {
            return false;
        }
        conferenceApi.getKnocks(conferenceId, new DefaultFailureCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    JSONArray array = data.getJSONArray("data");
                    boolean changed = false;
                    // An empty list clears every stored knock record. A change is reported only if
                    // there was something to clear.
                    if (array.length() == 0) {
                        changed = attendees.size() > 0;
                        attendees.clear();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        KnockRecord record = new KnockRecord(array.optJSONObject(i));
                        KnockRecord oldRecord = findAttendee(record.userId);
                        if (oldRecord != null) {
                            // A record replaces the stored one for the same user only if its
                            // updateTime is strictly greater. For example, 120 over 100 replaces
                            // it, and an equal 100 is skipped. Records left out of a non-empty
                            // reply stay stored.
                            if (record.updateTime - oldRecord.updateTime > 0) {
                                attendees.remove(oldRecord);
                                attendees.add(record);
                            } else {
                                continue;
                            }
                        } else {
                            LogUtils.logInfo("knock", "knock " + record);
                            attendees.add(record);
                        }
                        changed = true;
                    }
                    if (changed) {
                        postEvent(new KnockEvent(conferenceId));
                    }
                } catch (JSONException e) {
                    // A reply without a "data" array throws here and is only printed, so no
                    // KnockEvent is posted.
                    e.printStackTrace();
                }
            }
        });
        return true;
    }

    /**
     * Follows the same 304/retry/newer-version rules as refreshConferenceDocument. The boolean
     * returned by parseParticipants is not checked, so the SignalEvent is posted either way.
     */
    public void refreshMembers() {
        conferenceApi.getMembers(conferenceId, participants.getVersion(), new DefaultFailureCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject data = new JSONObject(result);
                    int status = data.optInt("code");
                    int version = data.optInt("version");
                    if (status == 304) {
                        //服务端没有变化，不需要处理
                        if (participants.getVersion() != version) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshMembers();
                                }
                            }, 1000);
                        }
                    } else {
                        if (version > participants.getVersion()) {
                            parseParticipants(data);
                            postEvent(new SignalEvent(conferenceId));
                        } else {
                            LogUtils.logDebug(simpleClassName, "成员文档已是最新");
                        }
                    }
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                }
            }
        });
    }

    /**
     * Follows the same 304/retry/newer-version rules as the other refreshes, applied to the
     * sharing file document. A NoticeEvent is posted after every newer version is parsed.
     */
    public void refreshSharings() {
        conferenceApi.getSharings(conferenceId, sharingFiles.getVersion(), new DefaultFailureCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject data = new JSONObject(result);

                    int status = data.optInt("code");
                    int version = data.optInt("version");
                    //服务端没有变化，不需要处理
                    if (status == 304) {
                        if (sharingFiles.getVersion() != version) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshSharings();
                                }
                            }, 1000);
                        }
                    } else {
                        if (version > sharingFiles.getVersion()) {
                            parseSharingFiles(data);
                            postEvent(new NoticeEvent(conferenceId));
                        } else {
                            LogUtils.logDebug(simpleClassName, "文件文档已是最新");
                        }
                    }
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                }
            }
        });
    }

    public void queryMemberStatus(String userId, ActionResultCallback callback) {
        // Forwards the given userId to unmuteUser.
        this.conferenceApi.unmuteUser(conferenceId, userId, callback);
    }

    /**
     * The reply must be a JSON array. replaceItems(array, true) returning false only logs, and
     * request failures are ignored.
     */
    public void loadAgenda() {
        conferenceApi.getRecentMessages(conferenceId, new PlainResultCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    String data = result;
                    JSONArray array = new JSONArray(data);
                    if (itemStore.replaceItems(array, true)) {
                        postEvent(new TextEvent(conferenceId));
                    } else {
                        LogUtils.logWarning(simpleClassName, "Malformed Data");
                    }
                } catch (Exception e) {
                    CrashLogger.logException(e);
                }
            }

            @Override
            public void onFailure(int failureCode, int errorCode, String errorDesc) {

            }
        });
    }

    /**
     * The list is cleared before parsing. If the JSON fails partway, it keeps only the entries
     * parsed so far, and onComplete still runs. The callback may be null.
     */
    public void loadSharingList(final SessionEndCallback callback) {
        this.conferenceApi.getConferenceMusic(conferenceId, new SessionAwareCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    listeners.clear();
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        listeners.add(new MusicInfo(array.optJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onApiError(int failureCode, int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onApiError(failureCode, errorCode, errorMsg);
                }
            }

            @Override
            public void onSessionExpired(int failureCode, int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onSessionExpired(failureCode, errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Does nothing unless the conference info is a ConferenceDetail. Otherwise it copies four of
     * its values into the page position, room status, timeout and sharing flag.
     */
    protected void refreshConferenceData() {
        ConferenceInfo info = getConferenceInfo();
        if (!(info instanceof ConferenceDetail)) {
            return;
        }
        ConferenceDetail conferenceDetail = (ConferenceDetail) info;
        setPagePosition(conferenceDetail.getMaxCaptureWidth(), conferenceDetail.getMaxCaptureHeight());
        setRoomStatus(conferenceDetail.getMaxFrameRate());
        setTimeoutMillis(conferenceDetail.getSampleRate());
        setSharingEnabled(conferenceDetail.isStereo());
    }

    public void requestCameraOff(ActionResultCallback callback) {
        conferenceApi.deleteConference(conferenceId, callback);
    }

    /**
     * Every event in this class goes through this one method to the default EventBus.
     */
    protected void postEvent(BaseEvent baseEvent) {
        EventBus.getDefault().post(baseEvent);
    }

    /**
     * Parses the conference document, then the sharings, then the members, stopping at the first
     * failure with code -100, -101 or -102 and failure code 200. A JSON error reports -103.
     * Earlier parts stay applied after a later part fails; a bad member document, for example,
     * leaves the new conference document and sharings in place.
     */
    public void fetchAllConferenceData(final ActionResultCallback callback) {
        conferenceApi.getResources(conferenceId, new DelegatingCallback(callback) {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject data = new JSONObject(response);
                    JSONObject conferenceObject = data.optJSONObject("confdoc");
                    boolean result = parseDocument(conferenceObject);
                    if (!result) {
                        super.onFailure(200, -100, "会议数据不完整");
                        return;
                    }
                    refreshConferenceData();
                    JSONObject sharingObject = data.optJSONObject("sharings");
                    result = parseSharingFiles(sharingObject);
                    if (!result) {
                        super.onFailure(200, -101, "文档数据不完整");
                        return;
                    }
                    JSONObject memberObject = data.optJSONObject("members");
                    result = parseParticipants(memberObject);
                    if (!result) {
                        super.onFailure(200, -102, "成员数据不完整");
                        return;
                    }
                    // The outcome is handed to the DelegatingCallback base, which was given the
                    // caller's callback, with the raw response.
                    super.onSuccess(response);
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                    super.onFailure(200, -103, "返回的数据非规则json格式");
                }
            }
        });
    }

    /**
     * A null callback does nothing. An empty id ends the sharing, and an id that is not found
     * starts it. For an image file, the pages are the URLs of all image sharings in list order.
     * For example, [a.png, b.pdf, c.jpg] with c.jpg selected gives [url(a), url(c)] and index 1.
     */
    public void loadSharingPreview(final String sharingId, final SharingCallback callback) {
        if (callback == null) {
            return;
        }
        if (TextUtils.isEmpty(sharingId)) {
            callback.onSharingEnd();
            return;
        }

        final SharingFile sharingFile = findSharingFile(sharingId);
        if (sharingFile == null) {
            callback.onSharingStart();
            return;
        }

        final ArrayList<String> pages = new ArrayList<String>();
        //回调页码（本地图片预览）
        if (isImageExtension(sharingFile.getFileType())) {
            int pageIndex = -1;
            for (SharingFile shareFile : getSharingFiles()) {
                if (isImageExtension(shareFile.getFileType())) {
                    pages.add(shareFile.getFileUrl());
                    if (TextUtils.equals(shareFile.getDocId(), sharingFile.getDocId())) {
                        pageIndex = pages.size() - 1;
                    }
                }
            }
            if (pageIndex != -1) {
                callback.onPageUpdated(sharingFile, pages, pageIndex);
            } else {
                LogUtils.logWarning(simpleClassName, "Missing share file " + sharingFile);
                callback.onSharingStart();
            }
            return;
        }

        //检查有无缓存
        final ArrayList<SharingFilePageInfo> sharingPages = getSharingPages(sharingId);
        if (sharingPages == null) {
            //从网络中读取文档分页列表
            SessionAwareCallback pageLoadCallback = new SessionAwareCallback() {
                @Override
                public void onSuccess(String result) {
                    //缓存数据
                    cacheSharingPages(sharingId, result);
                    //获取保存的数据
                    ArrayList<SharingFilePageInfo> sharingPageInfos = getSharingPages(sharingId);
                    if (sharingPageInfos == null) {
                        callback.onSharingStart();
                    } else {
                        for (SharingFilePageInfo pageInfo : sharingPageInfos) {
                            pages.add(pageInfo.getImageUrl());
                        }
                        // getCurrentPage is treated as 1-based, so a current page of 3 is passed
                        // as index 2.
                        callback.onPageUpdated(sharingFile, pages, sharingFile.getCurrentPage() - 1);
                    }
                }

                @Override
                public void onApiError(int failureCode, int errorCode, String errorMsg) {
                    LogUtils.logError(simpleClassName, errorCode + "  " + errorMsg);
                    callback.onSharingStart();
                }

                @Override
                public void onSessionExpired(int failureCode, int errorCode, String errorMsg) {
                    LogUtils.logError(simpleClassName, errorCode + "  " + errorMsg);
                    callback.onSharingStart();
                }
            };
            //请求网络数据
            String previewUrl = sharingFile.getSessionId();
            // With no session id, pages are requested by sharingId. Otherwise the session id goes
            // to getConfshareDocumentPages.
            if (TextUtils.isEmpty(previewUrl)) {
                conferenceApi.getDocumentPages(sharingId, pageLoadCallback);
            } else {
                conferenceApi.getConfshareDocumentPages(previewUrl, pageLoadCallback);
            }
        } else {
            for (SharingFilePageInfo pageInfo : sharingPages) {
                pages.add(pageInfo.getImageUrl());
            }
            callback.onPageUpdated(sharingFile, pages, sharingFile.getCurrentPage() - 1);
        }
    }

    public void requestMicOff(ActionResultCallback callback) {
        // Passes only conferenceId and callback to getController.
        conferenceApi.getController(conferenceId, callback);
    }

    public void requestTalkerList(String uuid, ActionResultCallback callback) {
        // Forwards the uuid argument to getSharing.
        conferenceApi.getSharing(conferenceId, uuid, callback);
    }

    public void requestSharingDetail(String memberId, ActionResultCallback callback) {
        // Forwards memberId to getConferenceUser.
        conferenceApi.getConferenceUser(conferenceId, memberId, callback);
    }

    protected void requestParticipantUpdate(ActionResultCallback callback) {
        final Attendee participant = findParticipant(userId);
        // Fails locally with (200, 404, ...) when the local member is not cached or extraParam is
        // empty. No request is made, and a null callback is tolerated.
        if (participant == null || TextUtils.isEmpty(extraParam)) {
            if (callback != null) {
                callback.onFailure(200, 404, "local cache can not find participant");
            }
            return;
        }

        conferenceApi.removeDevice(conferenceId, participant.getUserId(), extraParam, callback);
    }

    public void sendTalkerMessage(String content) {
        // The content and local userId go to getMessage with a null callback, so the reply is
        // discarded.
        conferenceApi.getMessage(conferenceId, content, userId, null);
    }

    //--------------------------------内部类-------------------------------------------------------

    private class DelayedRequest implements Runnable {

        /**
         * The offset, count and callback are fixed when the runnable is created, so a newer call
         * replaces the whole runnable instead of changing these values.
         */
        private int startIndex;

        private int count;

        private ActionResultCallback callback;

        public DelayedRequest(int startIndex, int count,
                              ActionResultCallback callback) {
            this.startIndex = startIndex;
            this.count = count;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Runs on the handler thread once the 500 ms delay from scheduleDelayedRequest passes
            // without being cancelled.
            conferenceApi.locateSharing(conferenceId, startIndex, count, callback);
        }
    }

}
