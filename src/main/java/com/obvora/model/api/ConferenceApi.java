/*
 * Android client for a conference service's HTTP API, with account login and a per-conference
 * session cache. Nearly every public method builds a URL from either ServerConfig.baseUrl or
 * ServerConfig.getConfControlUrl(), may build a JSON or form body, and hands the request to the
 * shared ApiClient with the caller's callback wrapped in a DelegatingCallback; progress uploads
 * use a CallbackForwarder instead. Methods that change the signed-in user override onSuccess to
 * update the UserInfo from getUser() and persist it through AccountStore before the caller is
 * told. Login runs either as requestLoginNonce followed by loginByAccount, or as loginByUser, and
 * autoLogin replays whichever credential the subclass stored through the abstract hooks. Many
 * methods check their ids first and report failure through onMissingParam without sending
 * anything.
 */
package com.obvora.model.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.config.ServerConfig;
import app.logging.CryptoUtils;
import app.logging.DeviceUtil;
import app.logging.SystemUtils;
import app.net.CallbackForwarder;
import app.net.DelegatingCallback;
import app.net.QueryBuilder;
import app.net.QueryParam;
import app.net.callback.ActionResultCallback;
import app.net.callback.BaseResultCallback;
import app.net.callback.DefaultFailureCallback;
import app.net.callback.EmptyErrorCallback;
import app.net.callback.PlainResultCallback;
import app.net.callback.ProgressCallback;
import app.net.callback.ProgressEndCallback;
import app.net.callback.ResultCallback;
import app.net.callback.SessionAwareCallback;
import app.net.callback.SessionEndCallback;
import app.net.callback.SimpleResultCallback;
import app.net.callback.StrictResultCallback;
import app.net.callback.SuccessOnlyCallback;
import app.notify.ChannelUtil;
import app.notify.CrashLogger;
import app.prefs.AccountStore;

import com.obvora.http.ok.ApiClient;
import com.obvora.model.TagArray;
import com.obvora.model.AuthRequest;
import com.obvora.model.AuthRequest2;
import com.obvora.model.ConferenceBuilder;
import com.obvora.model.Credential;
import com.obvora.model.ErrorHandler;
import com.obvora.model.InviteList;
import com.obvora.model.ItemArray;
import com.obvora.model.JsonArrayExt;
import com.obvora.model.MusicInfo;
import com.obvora.model.PasswordCredential;
import com.obvora.model.ShareInfo;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.request.MeetingBody;
import com.obvora.model.conference.request.ProfileBody;
import com.obvora.model.conference.request.ScheduleBody;
import com.obvora.model.call.VoipCallSession;
import com.obvora.model.sharing.NetworkFileInfo;
import com.obvora.model.sharing.SharingFile;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses provide account storage through five abstract hooks: saveLoginInfo and saveUserInfo
 * are called on a successful login, getAccount and getAccountName feed autoLogin, and getUser
 * supplies the signed-in user that profile updates, follower requests and getConference read and
 * modify.
 */
public abstract class ConferenceApi {
    /**
     * Receives the "login_message" object from password logins in loginByAccount; loginByUser does
     * not pass anything to it.
     */
    private final ErrorHandler loginMessageHandler = new ErrorHandler();
    /**
     * Refreshed from "share_message" after each successful login of either kind and handed out by
     * getShareMessageHandler; it receives whatever optJSONObject returned, which may be null.
     */
    private final ShareInfo shareMessageHandler = new ShareInfo();

    /**
     * Created in the constructor and shared by every request this instance sends, so cookies it
     * keeps, such as the one getDocumentCookie reads, apply to all of them.
     */
    protected ApiClient httpClient = null;
    protected Context context = null;

    /**
     * Holds SystemUtils.getVersionName(context), not DeviceUtil.getDeviceId(context); both values
     * are passed side by side to AuthRequest, so the two must not be swapped.
     */
    private final String deviceId;
    /**
     * Channel name from ChannelUtil, sent with every login request through AuthRequest.
     */
    private final String channelId;

    /**
     * Maps a conference id to its VoipCallSession; a plain HashMap, so each access is made inside
     * synchronized (conferenceCache), as getConference and releaseConference do, and any new
     * access must do the same.
     */
    private final Map<String, VoipCallSession> conferenceCache =
            new HashMap<>();

    /**
     * Reads the version and channel values once here, so they stay fixed for the life of this
     * object even if they change on the device.
     */
    public ConferenceApi(Context context) {
        this.context = context;
        this.httpClient = new ApiClient(context);

        this.deviceId = SystemUtils.getVersionName(this.context);
        this.channelId = ChannelUtil.getUmengChannel(this.context);
    }

    /**
     * Produces the same URL as fetchConfroomInfo, built by concatenation instead of MessageFormat;
     * both send a GET through httpClient.get.
     */
    public void getConfroomInfo(String confroomId, SessionAwareCallback responseHandler) {
        String url = ServerConfig.baseUrl + "/v1/confrooms/" + confroomId;
        httpClient.get(url, new DelegatingCallback(responseHandler));
    }

    public void fetchConfroomInfo(String confroomId, SessionAwareCallback responseHandler) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}", ServerConfig.baseUrl, confroomId);

        httpClient.get(url, new DelegatingCallback(responseHandler));
    }

    /**
     * Posts the whole conference.toJson() text to the room URL; the server receives exactly what
     * ConferenceBuilder serializes, with no fields added here.
     */
    public void updateConfroom(String confroomId, ConferenceBuilder conference, SessionEndCallback callback) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}", ServerConfig.baseUrl, confroomId);
        httpClient.postJson(url, conference.toJson(), new DelegatingCallback(callback));
    }

    /**
     * The state=3 filter is fixed. offset and limit are passed as Integer, so MessageFormat
     * formats them with the default locale's grouping: under an English locale an offset of 1500
     * becomes "1,500" in the query.
     */
    public void getConfroomConferences(String confroomId, int offset, int limit, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}/conferences?offset={2}&limit={3}&state=3", ServerConfig.baseUrl, confroomId, offset, limit);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Paged like getConfroomConferences, with the same Integer formatting of offset and limit and
     * without a state filter.
     */
    public void getConfroomFollowers(String confroomId, int offset, int limit, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}/followers?offset={2}&limit={3}", ServerConfig.baseUrl, confroomId, offset, limit);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    public void getConfroomKnock(String confroomId, String userId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}/knock/{2}", ServerConfig.baseUrl, confroomId, userId);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Despite the get prefix this goes through httpClient.delete2 on the follower's own path,
     * confrooms/{room}/followers/{userId}.
     */
    public void getConfroomFollower(String confroomId, String userId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}/followers/{2}", ServerConfig.baseUrl, confroomId, userId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * Reads getUser().getUserId(), so a user must be signed in; if the put fails the body posted
     * is the empty object "{}".
     */
    public void addConfroomFollower(String confroomId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}/followers", ServerConfig.baseUrl, confroomId);
        JSONObject json = new JSONObject();
        try {
            // 自己将自己加为关注者
            json.put("followerId", getUser().getUserId());
        } catch (JSONException e) {
            // The failure is only printed; the request below is still sent.
            e.printStackTrace();
        }
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * Fixed state=1 filter and no paging parameters, so the server decides how many conferences
     * come back.
     */
    public void getConfroomLiveConferences(String confroomId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}/conferences?state=1", ServerConfig.baseUrl, confroomId);

        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Page size is fixed at 20; only the offset varies, again formatted with locale grouping at
     * 1000 and above.
     */
    public void getPlaybacks(String confroomId, int offset, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}/playbacks?limit=20&offset={2}", ServerConfig.baseUrl, confroomId, offset);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * The body is ScheduleBody.toJson() as produced, posted to the room's conferences collection.
     */
    public void createConfroomConference(String confroomId, ScheduleBody conference, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}/conferences", ServerConfig.baseUrl, confroomId);
        httpClient.postJson(url, conference.toJson(), new DelegatingCallback(callback));
    }

    /**
     * The userName argument is stored under the "userId" key and reason under "msg"; an exception
     * while filling the body is logged and an incomplete body is still posted.
     */
    public void knockConfroom(String confroomId, String userName, String reason, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}/knock", ServerConfig.baseUrl, confroomId);
        JSONObject json = new JSONObject();
        try {
            json.put("userId", userName);
            json.put("msg", reason);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * post2 sends the request with no body; the playback id travels only in the path.
     */
    public void likePlayback(String conferenceId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/playbacks/{1}/love", ServerConfig.baseUrl, conferenceId);

        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * Uploads the file in a form field named "image"; the null argument is the file name parameter
     * that the uploadLog overload with a name fills in.
     */
    public void uploadConfroomLogo(String confroomId, File upload, SessionAwareCallback responseHandler) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}/logo", ServerConfig.baseUrl, confroomId);
        httpClient.upload(url, upload, "image", null, new DelegatingCallback(responseHandler));
    }

    /**
     * On success the signed-in user's cached profile is patched from profileBody before the
     * caller's own onSuccess runs.
     */
    public void updateUserInfo(ProfileBody profileBody, SessionEndCallback responseHandler) {
        final String url = ServerConfig.baseUrl + "/users/self";
        httpClient.postJson(url, profileBody.toJson(), new DelegatingCallback(responseHandler) {
            @Override
            public void onSuccess(String data) {
                // Only non-empty fields are copied, so sending an empty nickname leaves the cached
                // nickname unchanged even though the server received the empty value.
                if (!TextUtils.isEmpty(profileBody.getAvatar()))
                    getUser().setAvatar(profileBody.getAvatar());
                if (!TextUtils.isEmpty(profileBody.getNickname()))
                    getUser().setNickname(profileBody.getNickname());
                if (!TextUtils.isEmpty(profileBody.getCompany()))
                    getUser().setCompany(profileBody.getCompany());
                if (!TextUtils.isEmpty(profileBody.getDepartment()))
                    getUser().setDepartment(profileBody.getDepartment());
                if (!TextUtils.isEmpty(profileBody.getDesc()))
                    getUser().setDesc(profileBody.getDesc());
                // Persisting before super.onSuccess means a caller reading AccountStore or
                // getUser() in its success handler already sees the new values.
                AccountStore.saveKui(context, getUser().getRawJson());
                super.onSuccess(data);
            }
        });
    }

    /**
     * Uses post2 with no body; the user name is inserted into the path as given, without URL
     * encoding.
     */
    public void getContact(String userName, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/contacts/{1}", ServerConfig.baseUrl, userName);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    public void updateContactFlags(String key, JSONArray flags, SessionAwareCallback callback) {
        String url = ServerConfig.baseUrl + "/contacts/flags";
        // A key must be at least 17 characters long; a key of exactly 16 characters, an empty key
        // or null takes the onMissingParam branch and nothing is sent.
        if (!TextUtils.isEmpty(key) && key.length() > 16) {
            // the body is encoded with the first 16 characters of the key
            String body = CryptoUtils.encrypt(key.substring(0, 16), flags.toString());
            // postText sends the encrypted string as the raw body rather than as JSON.
            httpClient.postText(url, body, new DelegatingCallback(callback));
        } else {
            onMissingParam(callback);
        }
    }

    /**
     * The base URL is concatenated into the pattern and userName is the only argument, placed into
     * the path without encoding.
     */
    public void getAccountRecharge(String userName, SessionAwareCallback callback) {
        String url = MessageFormat.format(ServerConfig.baseUrl + "/users/{0}/account/recharge", userName);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * year and month are turned into Strings before formatting, so a four-digit year is not
     * grouped the way an Integer argument would be.
     */
    public void getAccountCost(String userName, int year, int month, SessionAwareCallback callback) {
        String url = MessageFormat.format(ServerConfig.baseUrl + "/users/{0}/account/cost?year={1}&month=" +
                "{2}", userName, String.valueOf(year), String.valueOf(month));
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * A fixed GET with no parameters; the server works out whose record to return.
     */
    public void getAmountRecord(SessionAwareCallback callback) {
        String url = ServerConfig.baseUrl + "/amount/record";
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Targets the "self" account, so no user id is needed from the caller.
     */
    public void getAccountInfo(SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/users/self/account", ServerConfig.baseUrl);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * post2 with no body; the target user id is carried only in the path.
     */
    public void switchAccount(String userId, SessionEndCallback callback) {
        String url = MessageFormat.format("{0}/users/{1}/account/switch", ServerConfig.baseUrl, userId);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * Talks to the conference control service; the id check runs before any JSON is built.
     */
    public void setConferenceVideo(String conferenceId, String region, String videoUrl, ActionResultCallback callback) {
        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(ServerConfig.getConfControlUrl() + "/conferences/{0}/video", conferenceId);

        JSONObject params = new JSONObject();

        try {
            // url and type are included only when non-empty, so a call with neither sends just
            // region and id.
            if (!TextUtils.isEmpty(videoUrl))
                params.put("url", videoUrl);
            if (!TextUtils.isEmpty(region))
                params.put("type", region);
            // The "region" key always carries "main"; the caller's region argument goes into
            // "type" instead.
            params.put("region", "main");
            // This id is the same DeviceUtil value that closeVideo puts in its path, which is how
            // the two calls refer to the same video.
            params.put("id", DeviceUtil.getDeviceId(context));
        } catch (Exception e) {
            CrashLogger.logException(e);
        }

        httpClient.postJson(url, params.toString(), new DelegatingCallback(callback));
    }

    public void closeVideo(String conferenceId, ActionResultCallback callback) {
        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        // The path ends in this device's id, so only the video started from this device is
        // addressed.
        String url = MessageFormat.format(ServerConfig.getConfControlUrl() + "/conferences/{0}/video/{1}", conferenceId, DeviceUtil.getDeviceId(context));
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * The pattern is built before the check, but no request is made unless both ids are non-empty.
     */
    public void setDisplaying(String conferenceId, String userId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/displaying/{1}";

        if (TextUtils.isEmpty(conferenceId) || TextUtils.isEmpty(userId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId, userId);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * Shares the displaying path with setDisplaying but without a user segment, and goes through
     * delete2 instead of post2.
     */
    public void getDisplaying(String conferenceId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/displaying";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * Same path as startRecord; the two differ only in using delete2 here and post2 there.
     */
    public void stopRecord(String conferenceId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/Record";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * post2 with no body on the Record path; stopRecord undoes it through delete2.
     */
    public void startRecord(String conferenceId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/Record";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * post2 on the MuteAll path; muteAllPost uses the same path through delete2.
     */
    public void muteAll(String conferenceId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/MuteAll";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * Despite its name this goes through httpClient.delete2, the opposite verb to muteAll.
     */
    public void muteAllPost(String conferenceId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/MuteAll";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * No empty check: an empty or null id still produces a request, with an empty segment or the
     * text "null" in the path.
     */
    public void lockConference(String conferenceId, ActionResultCallback callback) {
        String url = MessageFormat.format("{0}/conferences/{1}/Lock", ServerConfig.getConfControlUrl(), conferenceId);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * Same Lock path as lockConference, sent through delete2.
     */
    public void lockConferencePost(String conferenceId, ActionResultCallback callback) {
        String url = MessageFormat.format("{0}/conferences/{1}/Lock", ServerConfig.getConfControlUrl(), conferenceId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * Only conferenceId is checked; controlUserId is not, and MessageFormat writes a null argument
     * as the text "null".
     */
    public void grantFloor(String conferenceId, String controlUserId, ActionResultCallback callback) {
        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }
        String url = MessageFormat.format(ServerConfig.getConfControlUrl() + "/conferences/{0}/users/{1}/floor/grant",
                conferenceId, controlUserId);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * Uses the same floor path as getFloor but through post2; grantFloor and rejectFloor add
     * /grant and /reject segments.
     */
    public void releaseFloor(String conferenceId, String controlUserId, ActionResultCallback callback) {
        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }
        String url = MessageFormat.format(ServerConfig.getConfControlUrl() + "/conferences/{0}/users/{1}/floor",
                conferenceId, controlUserId);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * The reject variant of the floor calls, sent through post2 with no body.
     */
    public void rejectFloor(String conferenceId, String controlUserId, ActionResultCallback callback) {
        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(ServerConfig.getConfControlUrl() + "/conferences/{0}/users/{1}/floor/reject",
                conferenceId, controlUserId);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * delete2 on the bare floor path that releaseFloor posts to.
     */
    public void getFloor(String conferenceId, String controlUserId, ActionResultCallback callback) {
        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(ServerConfig.getConfControlUrl() + "/conferences/{0}/users/{1}/floor",
                conferenceId, controlUserId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * delete2 on the controller path with no user segment.
     */
    public void getController(String conferenceId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/controller";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * post2 on controller/{userId}; both ids must be non-empty before anything is sent.
     */
    public void getControllerUser(String conferenceId, String userId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/controller/{1}";

        if (TextUtils.isEmpty(conferenceId) || TextUtils.isEmpty(userId)) {
            onMissingParam(callback);
            return;
        }


        String url = MessageFormat.format(formatter, conferenceId, userId);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * Checks conferenceId and deviceId but not userId, which is inserted into the path as given.
     */
    public void removeDevice(String conferenceId, String userId, String deviceId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/users/{1}/devices/{2}";

        if (TextUtils.isEmpty(conferenceId) || TextUtils.isEmpty(deviceId)) {
            onMissingParam(callback);
            return;
        }


        String url = MessageFormat.format(formatter, conferenceId, userId, deviceId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * Unlike the other device calls, the user and device ids pass through encodeUrl here, so a
     * user id of "a b" becomes "a+b" in the path.
     */
    public void setNetworkState(String conferenceId, int lastValue, String userId, String deviceId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/users/{1}/devices/{2}/network/{3}";

        if (TextUtils.isEmpty(conferenceId) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId)) {
            onMissingParam(callback);
            return;
        }


        // lastValue goes through String.valueOf, so 1500 stays "1500" instead of MessageFormat's
        // grouped "1,500".
        String url = MessageFormat.format(formatter, conferenceId, encodeUrl(userId), encodeUrl(deviceId), String.valueOf(lastValue));
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * delete2 on the interruption path; clearDeviceInterruption sends post2 to the same path.
     */
    public void setDeviceInterruption(String conferenceId, String userId, String deviceId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/users/{1}/devices/{2}/interruption";

        if (TextUtils.isEmpty(conferenceId) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId, encodeUrl(userId), encodeUrl(deviceId));
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * Same checks and encoding as setDeviceInterruption; only the verb method differs.
     */
    public void clearDeviceInterruption(String conferenceId, String userId, String deviceId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/users/{1}/devices/{2}/interruption";

        if (TextUtils.isEmpty(conferenceId) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId, encodeUrl(userId), encodeUrl(deviceId));
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * delete2 on the per-user Mute path; unmuteUser sends post2 to the same path.
     */
    public void muteUser(String conferenceId, String controlUserId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/users/{1}/Mute";

        if (TextUtils.isEmpty(conferenceId) || TextUtils.isEmpty(controlUserId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId, controlUserId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * post2 on the same Mute path that muteUser uses with delete2.
     */
    public void unmuteUser(String conferenceId, String controlUserId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/users/{1}/Mute";

        if (TextUtils.isEmpty(conferenceId) || TextUtils.isEmpty(controlUserId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId, controlUserId);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * Despite the get prefix this goes through delete2 on the conference's user path.
     */
    public void getConferenceUser(String conferenceId, String controlUserId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/users/{1}";

        if (TextUtils.isEmpty(conferenceId) || TextUtils.isEmpty(controlUserId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId, controlUserId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * delete2 on the conference's own control path, requiring a non-empty id.
     */
    public void deleteConference(String conferenceId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * Uses the uppercase "V1" path segment and getWithVersion, which passes majorVersion along
     * with the request.
     */
    public void getSharings(String conferenceId, int majorVersion, DefaultFailureCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/V1/conferences/{0}/sharings";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId);
        httpClient.getWithVersion(url, majorVersion, new DelegatingCallback(callback));
    }

    /**
     * body is sent as body.toString() without changes, so it must not be null; manageSharing fills
     * it from SharingFile.buildJson.
     */
    public void createSharings(String conferenceId, JSONObject body, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/sharings";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId);
        httpClient.postJson(url, body.toString(), new DelegatingCallback(callback));
    }

    /**
     * Two chained requests: the document is first registered for sharing on the document service,
     * then the reply is turned into a sharing entry on the conference through createSharings.
     */
    public void manageSharing(String conferenceId, NetworkFileInfo networkFile, String user, String nickname,
                              EmptyErrorCallback callback) {
        String formatter = ((ServerConfig) null).getServerUrl() + "/documents/sharing/{0}";

        // The check is on the document's id, not on conferenceId; the conference id is only
        // checked later inside createSharings.
        if (TextUtils.isEmpty(networkFile.getDocId())) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, networkFile.getDocId());
        // The caller's own onSuccess is never invoked for this first step; the caller hears
        // onComplete or onFailure from the second request.
        httpClient.post2(url, new DelegatingCallback(callback) {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject object = new JSONObject(data);
                    // optString yields empty strings for missing keys, so a reply without these
                    // fields still proceeds to createSharings with empty values.
                    String outUrl = object.optString("baseuri");
                    String sessionId = object.optString("doc_session_id");
                    // The reply's "fileUrl" value is what gets passed in the docId slot of
                    // SharingFile.buildJson.
                    String docId = object.optString("fileUrl");

                    JSONObject info = SharingFile.buildJson(conferenceId, networkFile, docId, user, nickname, outUrl, sessionId);
                    // Failures of the second request are relayed to the caller as they arrive, and
                    // its completion to the caller's onComplete.
                    createSharings(conferenceId, info, new ActionResultCallback() {
                        @Override
                        public void onFailure(int statusCode, int code, String desc) {
                            if (callback != null)
                                callback.onFailure(statusCode, code, desc);
                        }

                        @Override
                        public void onComplete() {
                            if (callback != null)
                                ((EmptyErrorCallback) callback).onComplete();
                        }
                    });
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                    // A reply that is not valid JSON is reported through the outer callback as
                    // status 200 with code -1.
                    super.onFailure(200, -1, "无法分享");
                }
            }
        });
    }

    /**
     * delete2 on the V1 sharing path, with both the conference and sharing ids required.
     */
    public void getSharing(String conferenceId, String sharingId, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/V1/conferences/{0}/sharings/{1}";

        if (TextUtils.isEmpty(conferenceId) || TextUtils.isEmpty(sharingId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId, sharingId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * sharingId is turned into a String, but pageno is passed as an Integer, so a page number of
     * 1000 or more would be written with locale grouping.
     */
    public void locateSharing(String conferenceId, int sharingId, int pageno, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/sharings/{1}/locate/{2}";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId, String.valueOf(sharingId), pageno);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * The random query suffix is a number from 0 to 99, for example "expansion_members.json?37",
     * so repeated fetches usually use different URLs; two calls can still draw the same number.
     */
    public void getExpansionMembers(SessionAwareCallback callback) {
        String url = ServerConfig.baseUrl + "/plans/v1/expansion_members.json?" + ((int) (Math.random() * 100));
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Same random 0 to 99 suffix as getExpansionMembers.
     */
    public void getVipPrivileges(SessionAwareCallback callback) {
        String url = ServerConfig.baseUrl + "/plans/v1/vip_enterprise_privileges.json?"
                + ((int) (Math.random() * 100));
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Same random 0 to 99 suffix on the audio and video plan file.
     */
    public void getAudioVideoPlan(SessionAwareCallback callback) {
        String url = ServerConfig.baseUrl + "/plans/v1/audio_video_plan.json?" + ((int) (Math.random() * 100));
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * This file and the plan charge file sit directly under /plans, without the v1 folder the
     * three methods above use.
     */
    public void getPlanCompare(SessionAwareCallback callback) {
        String url = ServerConfig.baseUrl + "/plans/plan_compare.json?" + ((int) (Math.random() * 100));
        httpClient.get(url, new DelegatingCallback(callback));
    }

    public void getPlanCharge(SessionAwareCallback callback) {
        String url = ServerConfig.baseUrl + "/plans/plan_charge.json?" + ((int) (Math.random() * 100));
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Always filters with status=1; no paging parameters.
     */
    public void getWxRechargeOrders(SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/recharge/wx/orders?status=1", ServerConfig.baseUrl);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    public void getOrganizations(SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/organizations", ServerConfig.baseUrl);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * All fields go into one JSON body; the short name and the three contact fields are added only
     * when non-empty.
     */
    public void createOrganization(String name, String shortName, String license, String licenseUrl, String linkMan,
                                   String linkManPhone, String linkManEmail, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/organizations", ServerConfig.baseUrl);
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            if (!TextUtils.isEmpty(shortName)) {
                json.put("short_name", shortName);
            }
            // Android's org.json removes a key when put is given null, so a null license or
            // license URL simply leaves that key out.
            json.put("license", license);
            json.put("license_url", licenseUrl);
            if (!TextUtils.isEmpty(linkMan)) {
                json.put("contact_name", linkMan);
            }
            if (!TextUtils.isEmpty(linkManPhone)) {
                json.put("contact_phone", linkManPhone);
            }
            if (!TextUtils.isEmpty(linkManEmail)) {
                json.put("contact_email", linkManEmail);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        }

        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * Form field "license" and no file name, otherwise like the other single-file uploads.
     */
    public void uploadLicense(File file, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/users/self/uploadlicense", ServerConfig.baseUrl);
        httpClient.upload(url, file, "license", null, new DelegatingCallback(callback));
    }

    /**
     * Builds the order as a GET query; phone and desc are URL-encoded first, the numbers become
     * plain decimal strings.
     */
    public void createAppOrder(String desc, String phone, int fee, int pstn, int max, int timeType,
                               SessionAwareCallback callback) {
        String str4 = String.valueOf(timeType);
        String str5 = String.valueOf(fee); // 费用
        String encodedPhone = null;
        try {
            // UTF-8 is always available, so the fallback below, which uses the platform default
            // charset, is only a guard.
            encodedPhone = URLEncoder.encode(phone, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CrashLogger.logException(e);
            encodedPhone = URLEncoder.encode(phone);
        }
        String str6 = String.valueOf(pstn);
        String str7 = String.valueOf(max);
        try {
            desc = URLEncoder.encode(desc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CrashLogger.logException(e);
            desc = URLEncoder.encode(desc);
        }
        // The finished query string is passed as the {1} argument rather than placed in the
        // pattern, so its characters are not read as MessageFormat syntax.
        String url = MessageFormat.format("{0}/recharge/wx/apporder2?{1}", ServerConfig.baseUrl, "timeType=" + str4
                + "&fee=" + str5 + "&phone=" + encodedPhone + "&pstn=" + str6 + "&capacity=" + str7 + "&desc=" + desc);

        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Creates an immediate conference of type "call"; the two -1 values keep schedtime and sched
     * out of the body in createConference.
     */
    public void createAudioCall(String name, boolean record, ItemArray members,
                                SessionAwareCallback callback) {
        createConference(name, "call", -1, -1, null, record, members, null,
                callback);
    }

    /**
     * Same as createAudioCall but with type "groupcall".
     */
    public void createGroupCall(String name, boolean record, ItemArray members,
                                SessionAwareCallback callback) {
        createConference(name, "groupcall", -1, -1, null, record, members,
                null, callback);
    }

    /**
     * Same as createAudioCall but with type "conference".
     */
    public void createConferenceCall(String name, boolean record, ItemArray members,
                                     SessionAwareCallback callback) {
        createConference(name, "conference", -1, -1, null, record, members,
                null, callback);
    }

    /**
     * Differs from createConference: it sends both name and subject, fixes the type to "schedule",
     * adds the notice only when non-empty, sends duration instead of sched, and can carry an
     * agenda.
     */
    public void createScheduledConference(String name, String subject, long schedtime, long duration, String notice,
                                          boolean record, ItemArray members, JsonArrayExt sharings, TagArray agenda,
                                          SessionAwareCallback callback) {
        String url = ServerConfig.baseUrl + "/uswitch/V2/conferences";
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("subject", subject);
            json.put("type", "schedule");
            json.put("autorecord", record);
            if (!TextUtils.isEmpty(notice))
                json.put("notice", notice);
            // Zero or negative times are left out of the body rather than sent.
            if (schedtime > 0)
                json.put("schedtime", schedtime);
            if (duration > 0)
                json.put("duration", duration);
            if (members != null)
                json.put("members", members);
            if (sharings != null)
                json.put("sharings", sharings);
            if (agenda != null)
                json.put("agenda", agenda);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * Built on ServerConfig.getWebUrl() rather than baseUrl; phone and goods are placed into the
     * URL as the caller gives them.
     */
    public void createWxAppOrder(int fee, String phone, String goods, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/recharge/wx/apporder?fee={1}&phone={2}&goods={3}",
                ServerConfig.getWebUrl(), String.valueOf(fee), phone, goods);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * desc is URL-encoded and the query is passed as an argument, as in createAppOrder; fee and
     * max become plain decimal strings.
     */
    public void createExpansionOrder(String desc, int fee, int max,
                                     SessionAwareCallback callback) {
        String str2 = String.valueOf(fee);
        String str3 = String.valueOf(max);
        String encodedDesc = null;
        try {
            encodedDesc = URLEncoder.encode(desc, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CrashLogger.logException(e);
            encodedDesc = URLEncoder.encode(desc);
        }
        String url = MessageFormat.format("{0}/recharge/wx/expansion?{1}", ServerConfig.baseUrl, "fee=" + str2
                + "&capacity=" + str3 + "&desc=" + encodedDesc);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    public void getPlayback(String conferenceId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/conferences/{1}/playback", ServerConfig.baseUrl, conferenceId);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * body is posted as given, so the caller must supply JSON text.
     */
    public void reportPlaybackStat(String conferenceId, String body, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/stat/playback/conferences/{1}", ServerConfig.baseUrl, conferenceId);
        httpClient.postJson(url, body, new DelegatingCallback(callback));
    }

    /**
     * The reason is URL-encoded into the query, so "too late" becomes "too+late"; schedstate/3 is
     * sent through post2, while getScheduleState sends schedstate/2.
     */
    public void stopScheduling(String confId, String reason, SessionEndCallback callback) {
        String encodedReason = encodeUrl(reason);
        String url = MessageFormat.format("{0}/v1/conferences/{1}/schedstate/3?reason={2}", ServerConfig.baseUrl,
                confId, encodedReason);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * delete2 on the control service's sched path; conferenceId is not checked for emptiness.
     */
    public void cancelSchedule(String conferenceId, PlainResultCallback callback) {
        String url = MessageFormat.format(ServerConfig.getConfControlUrl() + "/conferences/{0}/sched", conferenceId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * The JSONArray is posted as its string form, one request for all members.
     */
    public void addMembers(String conferenceId, JSONArray members,
                           SessionAwareCallback callback) {
        String url = MessageFormat.format(ServerConfig.baseUrl + "/v1/conferences/{0}/members", conferenceId);
        httpClient.postJson(url, members.toString(), new DelegatingCallback(callback));
    }

    /**
     * Returns the request handle from httpClient.upload, so the caller can cancel the upload;
     * progress reaches the caller through CallbackForwarder.
     */
    public Call uploadDocument(File file, ProgressCallback progressCallback) {
        String url = ServerConfig.baseUrl + "/documents";
        return httpClient.upload(url, file, "file", null, new CallbackForwarder(progressCallback));
    }

    public void getDocuments(SessionAwareCallback callback) {
        String url = ServerConfig.baseUrl + "/documents";
        httpClient.get(url, new DelegatingCallback(callback));
    }

    public void getImageDocuments(SessionAwareCallback callback) {
        // Same endpoint as getDocuments, narrowed to images by the type filter.
        String url = ServerConfig.baseUrl + "/documents?type=image";
        httpClient.get(url, new DelegatingCallback(callback));
    }

    public void getDocumentList(SessionAwareCallback callback) {
        // Same endpoint as getDocuments, narrowed by type=document.
        String url = ServerConfig.baseUrl + "/documents?type=document";
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * delete2 on the document's path after the id check.
     */
    public void getDocument(String docId, SessionEndCallback responseHandler) {
        String url = ServerConfig.baseUrl + "/documents/{0}";
        if (TextUtils.isEmpty(docId)) {
            onMissingParam(responseHandler);
            return;
        }
        url = MessageFormat.format(url, docId);

        httpClient.delete2(url, new DelegatingCallback(responseHandler));
    }

    /**
     * delete2 on the document's converting path after the id check.
     */
    public void getConverting(String docId, SessionEndCallback responseHandler) {
        String url = ServerConfig.baseUrl + "/documents/{0}/converting";
        if (TextUtils.isEmpty(docId)) {
            onMissingParam(responseHandler);
            return;
        }
        url = MessageFormat.format(url, docId);

        httpClient.delete2(url, new DelegatingCallback(responseHandler));
    }

    /**
     * GET of the page list; the id is checked first and formatted into the path.
     */
    public void getDocumentPages(String docId, SessionAwareCallback responseHandler) {
        String url = ServerConfig.baseUrl + "/documents/{0}/pages";
        if (TextUtils.isEmpty(docId)) {
            onMissingParam(responseHandler);
            return;
        }
        url = MessageFormat.format(url, docId);
        httpClient.get(url, new DelegatingCallback(responseHandler));
    }

    public String getDocumentUrl(String id) {
        // The link carries no session: a download sends getDocumentCookie() as its Cookie header.
        String url = ServerConfig.baseUrl + "/documents/" + id;
        return url;
    }

    /**
     * Looks up the cookie stored for the host part of baseUrl only; the scheme, port and path are
     * dropped by Uri.getHost().
     */
    public String getDocumentCookie() {
        return httpClient.getCookieValue(android.net.Uri.parse(ServerConfig.baseUrl).getHost());
    }

    /**
     * Same shape as getDocumentPages but under the confshare path.
     */
    public void getConfshareDocumentPages(String confshareDocId, SessionAwareCallback callback) {
        String url = ServerConfig.baseUrl + "/confshare/{0}/pages";
        if (TextUtils.isEmpty(confshareDocId)) {
            onMissingParam(callback);
            return;
        }
        url = MessageFormat.format(url, confshareDocId);

        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * pwd is sent under "identifier" and code under "rand_code"; on success the new number is
     * cached on the user and persisted before the caller is told.
     */
    public void bindPhone(String phone, String code, String pwd, SessionEndCallback callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("rand_code", code);
            object.put("identifier", pwd);
            object.put("mobile", phone);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        String url = ServerConfig.baseUrl + "/account/bind_phone";
        httpClient.postJson(url, object.toString(), new DelegatingCallback(callback) {
            @Override
            public void onSuccess(String data) {
                getUser().setMobile(phone);
                AccountStore.saveKui(context, getUser().getRawJson());
                super.onSuccess(data);
            }
        });
    }

    /**
     * Unlike updateMail, success does not change the cached user; only the server is updated here.
     */
    public void bindMail(String mail, String identity, SessionEndCallback callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("user_mail", mail);
            object.put("userId", identity);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        String url = ServerConfig.baseUrl + "/account/bind_mail";
        httpClient.postJson(url, object.toString(), new DelegatingCallback(callback));
    }

    /**
     * On success the new address replaces the cached email and the user is persisted before the
     * caller's onSuccess runs.
     */
    public void updateMail(String mail, String code, SessionEndCallback callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("user_mail", mail);
            object.put("rand_code", code);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        String url = ServerConfig.baseUrl + "/account/update_mail";
        httpClient.postJson(url, object.toString(), new DelegatingCallback(callback) {
            @Override
            public void onSuccess(String data) {
                getUser().setEmail(mail);
                AccountStore.saveKui(context, getUser().getRawJson());
                super.onSuccess(data);
            }
        });
    }

    /**
     * The conferenceId argument is used as a room id in the /v1/confrooms path.
     */
    public void getBlacklist(String conferenceId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}/blacklist", ServerConfig.baseUrl, conferenceId);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Posts {"userId": ...} to the room's blacklist; a put failure is printed and "{}" is sent
     * instead.
     */
    public void addToBlacklist(String conferenceId, String userId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}/blacklist", ServerConfig.baseUrl, conferenceId);

        JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * Removal targets the user's own path under the room's blacklist and goes through delete2.
     */
    public void removeFromBlacklist(String conferenceId, String userId, SessionAwareCallback responseHandler) {
        String url = MessageFormat.format("{0}/v1/confrooms/{1}/blacklist/{2}", ServerConfig.baseUrl, conferenceId, userId);
        httpClient.delete2(url, new DelegatingCallback(responseHandler));
    }

    /**
     * music must be non-null; its name and url fields fill the body, posted to the control
     * service's "Music" path.
     */
    public void addMusic(String conferenceId, MusicInfo music, ActionResultCallback responseHandler) {
        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(responseHandler);
            return;
        }
        String url = MessageFormat.format(ServerConfig.getConfControlUrl() + "/conferences/{0}/Music", conferenceId);
        JSONObject json = new JSONObject();
        try {
            json.put("name", music.name);
            json.put("url", music.url);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        httpClient.postJson(url, json.toString(), new DelegatingCallback(responseHandler));
    }

    /**
     * Reads from the base service's lowercase "music" path, not the control service used by
     * addMusic and startMusic.
     */
    public void getConferenceMusic(String conferenceId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/conferences/{1}/music", ServerConfig.baseUrl, conferenceId);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * delete2 on the control service's lowercase "music" path.
     */
    public void startMusic(String conferenceId, ActionResultCallback callback) {
        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }
        String url = MessageFormat.format(ServerConfig.getConfControlUrl() + "/conferences/{0}/music", conferenceId);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * Fixed limit of 20 with no offset, so only one page can be fetched.
     */
    public void getKnocks(String conferenceId, DefaultFailureCallback callback) {
        String url = MessageFormat.format("{0}/conferences/{1}/knocks?limit=20", ServerConfig.baseUrl, conferenceId);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Posts a fixed "reject" action with a fixed message text; acceptKnock uses the same path with
     * "accept".
     */
    public void rejectKnock(String confId, String userId, SessionEndCallback callback) {
        String url = MessageFormat.format("{0}/conferences/{1}/knock/{2}", ServerConfig.baseUrl, confId, userId);
        JSONObject json = new JSONObject();
        try {
            json.put("action", "reject");
            json.put("msg", "不方便");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * Same path and body shape as rejectKnock, with action "accept" and its own fixed message.
     */
    public void acceptKnock(String confId, String userId, final SessionEndCallback callback) {
        String url = MessageFormat.format("{0}/conferences/{1}/knock/{2}", ServerConfig.baseUrl, confId, userId);
        JSONObject json = new JSONObject();
        try {
            json.put("action", "accept");
            json.put("msg", "请进");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * Posts MeetingBody.toJson() unchanged to the conference's base-service path.
     */
    public void updateConference(String conferenceId, MeetingBody meeting, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/conferences/{1}", ServerConfig.baseUrl, conferenceId);
        httpClient.postJson(url, meeting.toJson(), new DelegatingCallback(callback));
    }

    /**
     * The summary is the only field; a put failure is logged and "{}" is posted.
     */
    public void updateSummary(String conferenceId, String summary, SessionEndCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("summary", summary);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        String url = MessageFormat.format("{0}/conferences/{1}/summary", ServerConfig.baseUrl, conferenceId);
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * The pwd parameter is added only for a non-empty password, and only then is the password
     * URL-encoded; when empty the pattern has no {1}, so the second argument is ignored. The
     * conference key is not encoded.
     */
    public void joinConference(String conferenceKey, String password, final SessionAwareCallback callback) {
        String url = MessageFormat.format(ServerConfig.baseUrl + "/conferences/join?conf={0}"
                + (TextUtils.isEmpty(password) ? "" : "&pwd={1}"), conferenceKey,
                TextUtils.isEmpty(password) ? password : encodeUrl(password));
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Builds a URL for the player page without sending any request.
     */
    public String getPlayerUrl(String conferenceId) {
        return MessageFormat.format("{0}/player/conferences/{1}", ServerConfig.baseUrl, conferenceId);
    }

    /**
     * Builds a URL for the mobile conference page without sending any request.
     */
    public String getMobileConferenceUrl(String conferenceId) {
        return MessageFormat.format("{0}/mobile/conferences/{1}", ServerConfig.baseUrl, conferenceId);
    }

    public void getConfrooms(SessionAwareCallback callback) {
        String url = ServerConfig.baseUrl + "/v1/confrooms";
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * The version string becomes part of the file name, so "3.2" requests
     * ".../update-android/version_3.2.json".
     */
    public void checkUpdate(String version, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/update-android/version_{1}.json", ServerConfig.baseUrl, version);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Empty and null keys are skipped, so an array of only empty keys posts "[]".
     */
    public void searchUsers(String[] keys, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/users/search", ServerConfig.baseUrl);
        JSONArray array = new JSONArray();
        for (String key : keys) {
            if (!TextUtils.isEmpty(key)) {
                array.put(key);
            }
        }
        httpClient.postJson(url, array.toString(), new DelegatingCallback(callback));
    }

    /**
     * extra is joined with the device brand, model and OS release by " & "; "from" is always 1.
     */
    public void reportSocialShare(int to, int state, String extra, SessionAwareCallback callback) {
        String url = ServerConfig.baseUrl + "/user/socialshare";
        JSONObject json = new JSONObject();
        try {
            json.put("extra", extra + " & " + Build.BRAND + " & " + Build.MODEL + " & " + Build.VERSION.RELEASE);
            json.put("from", 1);
            json.put("state", state);
            json.put("to", to);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * Shared failure path for missing ids: status 200 with code -100 and a fixed message,
     * delivered synchronously on the calling thread; a null callback means nothing is reported.
     */
    private void onMissingParam(ResultCallback callback) {
        if (callback != null)
            callback.onFailure(200, -100, "参数缺失");
    }

    /**
     * UTF-8 is always present, so the fallback to the deprecated default-charset encoder is only a
     * guard; spaces become "+".
     */
    private static String encodeUrl(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CrashLogger.logException(e);
            return URLEncoder.encode(value);
        }
    }

    /**
     * First step of a password login: asks the server for a nonce for this account, then calls
     * loginByAccount with a credential built from the nonce, the returned userId and the plain
     * password.
     */
    public void requestLoginNonce(final String account, final String password, final SimpleResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("account", account);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }

        String url = ServerConfig.baseUrl + "/login/nonce";
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback) {

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject _json = new JSONObject(data);
                    String nonce = _json.optString("nonce");
                    String userId = _json.optString("userId");
                    // The separate hash of the bare password is passed as pm, which loginByAccount
                    // sends and, on success, stores with savePm5.
                    loginByAccount(account, PasswordCredential.create(nonce, userId, password),
                            CryptoUtils.hash(password), (SimpleResultCallback) callback);
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                    // A reply that is not JSON is reported as status 200 with code -1 and the
                    // parser's message, and no login request is sent.
                    super.onFailure(200, -1, e.getMessage());
                }
            }
        });
    }

    /**
     * pm may be null, as autoLogin passes it; then nothing is stored through savePm5.
     */
    private void loginByAccount(final String account, final PasswordCredential password, final String pm,
                                final SimpleResultCallback callback) {
        // Sends both the DeviceUtil device id and the version name held in this.deviceId, plus the
        // channel.
        JSONObject json = new AuthRequest(password, DeviceUtil.getDeviceId(context), this.deviceId, this.channelId, pm);

        String url = ServerConfig.baseUrl + "/login";
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback) {

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject _json = new JSONObject(data);
                    JSONObject result = _json.optJSONObject("result");
                    JSONObject kui = _json.optJSONObject("account");

                    // Login data and user data are saved before the caller's onSuccess, so
                    // getUser() and getAccount() reflect the new login in the caller's handler.
                    saveLoginInfo(account, password);
                    saveUserInfo(result, kui);
                    JSONObject login_message = result.optJSONObject("login_message");

                    if (login_message != null)
                        loginMessageHandler.handle(login_message);

                    JSONObject share_message = result.optJSONObject("share_message");
                    shareMessageHandler.updateFromJson(share_message);
                    JSONObject serverUrlObj = _json.optJSONObject("hosts");
                    // The "hosts" object from the reply updates ServerConfig, which the URL
                    // builders here read on their next call.
                    ServerConfig.updateFromJson(context, serverUrlObj);

                    if (!TextUtils.isEmpty(pm)) {
                        AccountStore.savePm5(context, pm);
                    }

                    // The caller is notified only after every save above has run.
                    super.onSuccess(data);
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                    super.onFailure(200, -1, e.getMessage());
                }
            }
        });
    }

    /**
     * Logs in with a stored AuthRequest2 credential instead of a nonce; no login message is
     * handled and no pm is saved.
     */
    public void loginByUser(final String account, final AuthRequest2 credentials,
                             final SimpleResultCallback callback) {
        JSONObject json = new AuthRequest(credentials, DeviceUtil.getDeviceId(context), this.deviceId, this.channelId);

        String url = ServerConfig.baseUrl + "/login";
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback) {

            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject _json = new JSONObject(data);
                    JSONObject result = _json.optJSONObject("result");
                    JSONObject kui = _json.optJSONObject("account");

                    // Saves the credential object itself, so autoLogin can later find it as an
                    // AuthRequest2 and take this path again.
                    saveLoginInfo(account, credentials);
                    saveUserInfo(result, kui);

                    JSONObject share_message = result.optJSONObject("share_message");
                    shareMessageHandler.updateFromJson(share_message);

                    JSONObject serverUrlObj = _json.optJSONObject("hosts");
                    ServerConfig.updateFromJson(context, serverUrlObj);

                    super.onSuccess(data);
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                    super.onFailure(200, -1, e.getMessage());
                }
            }
        });

    }

    /**
     * Replays the last saved login: an empty account name or missing credential fails at once with
     * status -1 and code 0.
     */
    public void autoLogin(SimpleResultCallback callback) {
        String userId = getAccountName();
        Credential password = getAccount();

        if (TextUtils.isEmpty(userId) || password == null) {
            if (callback != null)
                callback.onFailure(-1, 0, "error:auto login failure!");
            return;
        }

        try {
            // The stored credential's type picks the path: a PasswordCredential is resent without
            // a pm, an AuthRequest2 goes through loginByUser.
            if (password instanceof PasswordCredential)
                loginByAccount(userId, (PasswordCredential) password, null, callback);
            else if (password instanceof AuthRequest2)
                loginByUser(userId, (AuthRequest2) password, callback);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    /**
     * The trade number is placed in the msgid query parameter as given.
     */
    public void getNotifications(String tradeNo, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/notifications?msgid={1}", ServerConfig.baseUrl, tradeNo);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * "password" carries a hash of userId followed by the password, while "mp" carries a hash of
     * the password alone, the same pair of forms the login and password update use.
     */
    public void findPassword(String userId, String password, String code, SessionEndCallback callback) {
        String token = CryptoUtils.hash(password);
        JSONObject object = new JSONObject();
        try {
            object.put("userId", userId);
            object.put("password", CryptoUtils.hash(userId + password));
            object.put("code", code);
            object.put("mp", token);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        String url = ServerConfig.baseUrl + "/signup/find_password_phone";
        httpClient.postJson(url, object.toString(), new DelegatingCallback(callback));
    }

    /**
     * post2 on schedstate/2, a sibling of stopScheduling's schedstate/3.
     */
    public void getScheduleState(String confId, SessionEndCallback callback) {
        String url = MessageFormat.format("{0}/v1/conferences/{1}/schedstate/2", ServerConfig.baseUrl, confId);
        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * Uses ServerConfig.getBaseUrl() rather than the baseUrl field; version is turned into a
     * String so it is not grouped, and userId is inserted without encoding.
     */
    public void getEnterpriseContact(String userId, int version, BaseResultCallback callback) {
        String template = ServerConfig.getBaseUrl() + "/enterprise_contact?version={0}&userId={1}";

        if (TextUtils.isEmpty(userId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(template, String.valueOf(version), userId);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * device_type is fixed at 1; the server decides which session this ends.
     */
    public void logoutPhone(StrictResultCallback callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("device_type", 1);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }

        String url = ServerConfig.baseUrl + "/phone_logout";
        httpClient.postJson(url, object.toString(), new DelegatingCallback(callback));

    }

    /**
     * Public entry point that fixes the feedback type to 1.
     */
    public void sendFeedback(String userId, String feedback, int star, SessionEndCallback callback) {
        sendFeedback(userId, 1, feedback, star, callback);
    }

    /**
     * Builds the feedback body with userId, content, star and type and posts it to the uswitch
     * feedback path.
     */
    private void sendFeedback(String identify, int type, String content, int star,
                              SessionEndCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("userId", identify);
            body.put("content", content);
            body.put("star", star);
            body.put("type", type);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        String url = ServerConfig.baseUrl + "/uswitch/conferences/feedback";
        httpClient.postJson(url, body.toString(), new DelegatingCallback(callback));
    }

    public void getInvitees(String conferenceId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/conferences/{1}/invitees", ServerConfig.baseUrl, conferenceId);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Same endpoint as getInvitees, filtered with joined=false.
     */
    public void getUninvitedInvitees(String confId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/conferences/{1}/invitees?joined=false", ServerConfig.baseUrl, confId);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Posts sipno, phones and the pstn flag in one body to the uppercase V1 invitees path, after
     * checking the conference id.
     */
    public void inviteParticipants(String conferenceId, String sipNo, InviteList phones, boolean pstn,
                                   SessionAwareCallback callback) {
        String formatter = ServerConfig.baseUrl + "/V1/conferences/{0}/invitees";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId);
        JSONObject json = new JSONObject();
        try {
            json.put("sipno", sipNo);
            json.put("phones", phones);
            json.put("pstn", pstn);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * Same member list as getMembers but filtered by joined=true and sent through a plain GET.
     */
    public void getJoinedMembers(String conferenceId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/conferences/{1}/members?joined=true", ServerConfig.baseUrl, conferenceId);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Versioned fetch of the full member list; the id is checked first.
     */
    public void getMembers(String conferenceId, int majorVersion, DefaultFailureCallback callback) {
        String formatter = ServerConfig.baseUrl + "/v1/conferences/{0}/members";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId);
        httpClient.getWithVersion(url, majorVersion, new DelegatingCallback(callback));
    }

    /**
     * The star value goes into the path; the optional message is URL-encoded and appended as the
     * only query parameter.
     */
    public void appraiseConference(String conferenceId, int star, String appraise, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/conferences/{1}/appraise/{2}", ServerConfig.baseUrl, conferenceId, star);
        if (!TextUtils.isEmpty(appraise)) {
            try {
                url += "?message=" + URLEncoder.encode(appraise, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                CrashLogger.logException(e);
                url += "?message=" + URLEncoder.encode(appraise);
            }
        }

        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * start and length map to offset and limit, and as Integers get locale grouping at 1000 and
     * above.
     */
    public void getAppraises(String conferenceId, int start, int length, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/conferences/{1}/appraise?offset={2}&limit={3}", ServerConfig.baseUrl,
                conferenceId, start, length);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * The inviter is checked, then URL-encoded before being formatted into the query.
     */
    public void getInviterInfo(String inviter, SessionAwareCallback callback) {
        String url = ServerConfig.baseUrl + "/inviterinfo?inviter={0}";
        if (TextUtils.isEmpty(inviter)) {
            onMissingParam(callback);
            return;
        }
        try {
            inviter = URLEncoder.encode(inviter, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CrashLogger.logException(e);
            inviter = URLEncoder.encode(inviter);
        }
        url = MessageFormat.format(url, inviter);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    public ShareInfo getShareMessageHandler() {
        return shareMessageHandler;
    }

    /**
     * The boolean is formatted as "true" or "false" into the kick parameter; sent through delete2.
     */
    public void inviteUser(String conferenceId, String controlUserId, boolean b, ActionResultCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/conferences/{0}/users/{1}/invitation?kick={2}";

        if (TextUtils.isEmpty(conferenceId) || TextUtils.isEmpty(controlUserId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId, controlUserId, b);
        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * Returns one shared session per conference id, creating it on first use with the signed-in
     * user's id and this device's id; an empty id gives null and nothing is cached.
     */
    public VoipCallSession getConference(String conferenceId) {
        if (TextUtils.isEmpty(conferenceId)) return null;

        synchronized (conferenceCache) {
            VoipCallSession session = conferenceCache.get(conferenceId);
            if (session == null) {
                // Needs a signed-in user, since getUser().getUserId() is read while the lock is
                // held.
                session = new VoipCallSession(context, this, conferenceId, getUser().getUserId(), DeviceUtil.getDeviceId(context));
                conferenceCache.put(conferenceId, session);
            }

            return session;
        }
    }

    /**
     * Removes the session so the next getConference builds a fresh one, and clears the removed
     * session's cache inside the same lock.
     */
    public void releaseConference(String conferenceId) {
        if (TextUtils.isEmpty(conferenceId)) return;
        synchronized (conferenceCache) {
            VoipCallSession session = conferenceCache.remove(conferenceId);
            if (session != null) {
                session.clearCache();
            }
        }
    }

    /**
     * Old and new passwords are each hashed with the account name in front, and mp is a hash of
     * the new password alone, matching the forms used by findPassword and login.
     */
    public void updatePassword(String account, String password, String newPassword, SessionEndCallback callback) {
        final String CONCATED_OLD = CryptoUtils.hash(account + password);
        final String CONCATED_NEW = CryptoUtils.hash(account + newPassword);
        String mp = CryptoUtils.hash(newPassword);
        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", account);
            obj.put("password", CONCATED_OLD);
            obj.put("newPassword", CONCATED_NEW);
            obj.put("mp", mp);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }

        String url = ServerConfig.baseUrl + "/account/update_password";
        httpClient.postJson(url, obj.toString(), new DelegatingCallback(callback));
    }

    /**
     * userId is inserted into the path without encoding.
     */
    public void getUserFeedback(String userId, SessionAwareCallback callback) {
        String url = MessageFormat.format(ServerConfig.baseUrl + "/users/{0}/feedback", userId);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Passes -1 for both limits so getMessages adds no query parameters and the server picks the
     * range.
     */
    public void getRecentMessages(String conferenceId, PlainResultCallback responseHandler) {
        getMessages(conferenceId, -1, -1, responseHandler);
    }

    /**
     * delete2 on one message, with userId appended as a query parameter without encoding.
     */
    public void getMessage(String conferenceId, String messageId, String userId, SessionEndCallback responseHandler) {
        String url = MessageFormat.format("{0}/conferences/{1}/messages/{2}?userId={3}",
                ServerConfig.getConfControlUrl(), conferenceId, messageId, userId);
        httpClient.delete2(url, new DelegatingCallback(responseHandler));
    }

    /**
     * The message string is posted as the JSON body as given, so it must already be JSON text.
     */
    public void sendMessage(String conferenceId, String message, PlainResultCallback responseHandler) {
        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(responseHandler);
            return;
        }

        String url = MessageFormat.format(ServerConfig.getConfControlUrl() + "/conferences/{0}/messages", conferenceId);
        httpClient.postJson(url, message, new DelegatingCallback(responseHandler));
    }

    /**
     * since is added only when excluded is positive and limit only when maxCount is positive; with
     * both, the query holds since first, then limit.
     */
    public void getMessages(String conferenceId, long excluded, int maxCount, PlainResultCallback responseHandler) {
        String url = ServerConfig.getConfControlUrl() + "/conferences/{0}/messages";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(responseHandler);
            return;
        }

        List<QueryParam> params = new ArrayList<>();
        if (excluded > 0) {
            params.add(new QueryParam("since", "" + excluded));
        }
        if (maxCount > 0) {
            params.add(new QueryParam("limit", "" + maxCount));
        }

        // The query is appended before MessageFormat.format runs, so the {0} placeholder in the
        // path is filled after the query is in place.
        if (params.size() > 0)
            url += "?" + QueryBuilder.buildQuery(params);

        url = MessageFormat.format(url, conferenceId);

        httpClient.get(url, new DelegatingCallback(responseHandler));
    }

    /**
     * Takes a DelegatingCallback and passes it straight to httpClient without wrapping; a missing
     * id is reported as status -100 and code 0, the reverse of onMissingParam's 200 and -100.
     */
    public void getResources(String conferenceId, DelegatingCallback responseHandler) {
        String url = ServerConfig.getConfControlUrl() + "/conferences/{0}/resources";

        if (TextUtils.isEmpty(conferenceId)) {
            if (responseHandler != null)
                responseHandler.onFailure(-100, 0, "参数缺失");
            return;
        }

        url = MessageFormat.format(url, conferenceId);

        httpClient.get(url, responseHandler);
    }

    /**
     * deviceType goes into "type" and revert into "resend"; the device id from DeviceUtil is added
     * so the code request is tied to this device.
     */
    public void sendValidCode(String mobile, int deviceType, boolean revert, ResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("phone", mobile);
            json.put("type", deviceType);
            json.put("resend", revert);
            json.put("deviceid", DeviceUtil.getDeviceId(context));
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        String url = ServerConfig.baseUrl + "/signup/message_validcode";
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * Posts the code and identifier as given, with no hashing.
     */
    public void checkIdentifier(String code, String identifier, ResultCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("rand_code", code);
            json.put("identifier", identifier);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        String url = ServerConfig.baseUrl + "/signup/check_identifier";
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * The email argument is sent as "userId" and phone as "nickname"; the password is hashed with
     * the email in front, the same form used when logging in with that id.
     */
    public void signupByPhone(String email, String phone, String password, SuccessOnlyCallback callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("userId", email);
            object.put("nickname", phone);
            object.put("password", CryptoUtils.hash(email + password));
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        String url = ServerConfig.baseUrl + "/signup/phone_signup";
        httpClient.postJson(url, object.toString(), new DelegatingCallback(callback));
    }

    /**
     * On success the "avatar" value from the reply becomes the cached avatar and the user is
     * persisted; a reply without it is logged, and the caller's onSuccess still runs.
     */
    public void uploadAvatar(File image, ProgressEndCallback callback) {
        String url = ServerConfig.baseUrl + "/account/avatar";
        httpClient.upload(url, image, "avatar", null, new DelegatingCallback(callback) {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject object = new JSONObject(data);
                    getUser().setAvatar(object.getString("avatar"));
                    AccountStore.saveKui(context, getUser().getRawJson());
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                }
                super.onSuccess(data);
            }
        });
    }

    /**
     * Uploads under form field "file" with no file name.
     */
    public void uploadLog(File file, ProgressCallback callback) {
        String url = ServerConfig.baseUrl + "/logs";
        httpClient.upload(url, file, "file", null, new CallbackForwarder(callback));
    }

    /**
     * Same as the other uploadLog but passes a file name to the upload.
     */
    public void uploadLog(File file, String name, ProgressCallback progressCallback) {
        String url = ServerConfig.baseUrl + "/logs";
        httpClient.upload(url, file, "file", name, new CallbackForwarder(progressCallback));
    }

    /**
     * post2 with no body on the enrollment path; getEnrollmentPage reads it with GET and paging.
     */
    public void getEnrollment(String conferenceId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/conferences/{1}/enrollment", ServerConfig.baseUrl, conferenceId);

        httpClient.post2(url, new DelegatingCallback(callback));
    }

    /**
     * Integer offset and limit, formatted with locale grouping at 1000 and above.
     */
    public void getEnrollmentPage(String conferenceId, int offset, int limit, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/conferences/{1}/enrollment?offset={2}&limit={3}", ServerConfig.baseUrl, conferenceId, offset, limit);

        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Form field "image", no file name, on the conference's upload path.
     */
    public void uploadConferenceImage(String conferenceId, File image, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/conferences/{1}/upload", ServerConfig.baseUrl, conferenceId);

        httpClient.upload(url, image, "image", null, new DelegatingCallback(callback));
    }

    /**
     * The name argument is sent as "subject", and no "name" key is written; schedtime and sched
     * are included only when positive, notice only when non-null.
     */
    private void createConference(String name, String type, long schedtime, long sched, String notice,
                                  boolean record, ItemArray members, JsonArrayExt sharings, final SessionAwareCallback responseHandler) {
        String url = ServerConfig.baseUrl + "/uswitch/V2/conferences";
        JSONObject json = new JSONObject();
        try {
            json.put("subject", name);
            json.put("type", type);
            json.put("autorecord", record);
            if (schedtime > 0)
                json.put("schedtime", schedtime);
            if (sched > 0)
                json.put("sched", sched);
            if (notice != null)
                json.put("notice", notice);
            if (members != null)
                json.put("members", members);
            if (sharings != null)
                json.put("sharings", sharings);
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
        httpClient.postJson(url, json.toString(), new DelegatingCallback(responseHandler));
    }

    /**
     * Caller picks the type string; scheduling values are passed as -1 so they stay out of the
     * body.
     */
    public void createTypedConference(String topic, String type, boolean record,
                                      ItemArray members, JsonArrayExt sharings, SessionAwareCallback responseHandler) {
        createConference(topic, type, -1, -1, null, record,
                members, sharings, responseHandler);
    }

    public void getLiveShare(String conferenceId, SessionAwareCallback responseHandler) {
        getSocialShareInfo(conferenceId, "live", responseHandler);
    }

    public void getInvitationShare(String conferenceId, SessionAwareCallback responseHandler) {
        getSocialShareInfo(conferenceId, "invitation", responseHandler);
    }

    /**
     * scene is put into the type parameter as given; the live and invitation wrappers pass fixed
     * values.
     */
    public void getSocialShareInfo(String conferenceId, String scene, final SessionAwareCallback responseHandler) {
        String url = MessageFormat.format("{0}/conferences/{1}/getsocialshareinfo?type={2}", ServerConfig.baseUrl,
                conferenceId, scene);
        httpClient.get(url, new DelegatingCallback(responseHandler));
    }

    /**
     * delete2 on the base-service conference path after the id check.
     */
    public void getConferenceInfo(String conferenceId, SessionEndCallback callback) {
        String url = ServerConfig.baseUrl + "/conferences/{0}";
        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }
        url = MessageFormat.format(url, conferenceId);

        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * Versioned GET on the control service's uppercase V1 path; the id is checked first.
     */
    public void getConferenceV1(String conferenceId, int versionCode, DefaultFailureCallback callback) {
        String formatter = ServerConfig.getConfControlUrl() + "/V1/conferences/{0}";

        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }

        String url = MessageFormat.format(formatter, conferenceId);
        httpClient.getWithVersion(url, versionCode, new DelegatingCallback(callback));
    }

    /**
     * Despite the V2 name this reads the /v1/ path on the base service with a plain GET.
     */
    public void getConferenceV2(String conferenceId, SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/v1/conferences/{1}", ServerConfig.baseUrl, conferenceId);
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Both the conference id and the code must be non-empty; sent through delete2.
     */
    public void getInvitation(String conferenceId, String code, SessionEndCallback callback) {
        String url = ServerConfig.baseUrl + "/conferences/{0}/invitation/{1}";
        if (TextUtils.isEmpty(conferenceId) || TextUtils.isEmpty(code)) {
            onMissingParam(callback);
            return;
        }
        url = MessageFormat.format(url, conferenceId, code);

        httpClient.delete2(url, new DelegatingCallback(callback));
    }

    /**
     * Posts invitee and inviter ids to the V1 accept path; only the conference id is checked.
     */
    public void acceptInvitation(String conferenceId, String inviteeId, String inviterId, SessionEndCallback callback) {
        String url = ServerConfig.baseUrl + "/conferences/{0}/invitation_accept/V1";
        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }
        url = MessageFormat.format(url, conferenceId);

        JSONObject json = new JSONObject();
        try {
            json.put("invitee_id", inviteeId);
            json.put("inviter_id", inviterId);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * Same body as acceptInvitation, sent to the reject path without a version segment.
     */
    public void rejectInvitation(String conferenceId, String inviteeId, String inviterId, SessionEndCallback callback) {
        String url = ServerConfig.baseUrl + "/conferences/{0}/invitation_reject";
        if (TextUtils.isEmpty(conferenceId)) {
            onMissingParam(callback);
            return;
        }
        url = MessageFormat.format(url, conferenceId);

        JSONObject json = new JSONObject();
        try {
            json.put("invitee_id", inviteeId);
            json.put("inviter_id", inviterId);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        httpClient.postJson(url, json.toString(), new DelegatingCallback(callback));
    }

    /**
     * Called on a successful login, before saveUserInfo; the credential saved here is what
     * getAccount must return for autoLogin to retry.
     */
    protected abstract void saveLoginInfo(String account, Credential credential);

    /**
     * Receives the reply's "result" and "account" objects, either of which may be null.
     */
    protected abstract void saveUserInfo(JSONObject result, JSONObject account);

    /**
     * Must return a PasswordCredential or an AuthRequest2 for autoLogin to send a request.
     */
    protected abstract Credential getAccount();

    /**
     * Read by profile updates, follower requests and getConference, so it must return a user
     * whenever those are called.
     */
    public abstract UserInfo getUser();

    /**
     * An empty value makes autoLogin fail without sending anything.
     */
    public abstract String getAccountName();

    /**
     * A plan file under /plans, e.g. main_plan.json; the random suffix works as in the plan
     * methods above.
     */
    public void getPlanFile(String name, SessionAwareCallback callback) {
        // The name is appended without encoding, so it may include a subfolder, as in
        // "v1/audio_video_plan.json".
        String url = ServerConfig.baseUrl + "/plans/" + name + "?" + ((int) (Math.random() * 100));
        httpClient.get(url, new DelegatingCallback(callback));
    }

    /**
     * Every text value passes through encodeUrl and the fee becomes a plain decimal string; the
     * query goes in as an argument so MessageFormat does not read it as pattern syntax.
     */
    public void createEnterpriseOrder(String name, String license, String userId, String goods, int fee,
                                      SessionAwareCallback callback) {
        String url = MessageFormat.format("{0}/recharge/wx/enterprise?{1}", ServerConfig.baseUrl, "name=" + encodeUrl(name)
                + "&license=" + encodeUrl(license) + "&userId=" + encodeUrl(userId) + "&goods=" + encodeUrl(goods)
                + "&fee=" + String.valueOf(fee));
        httpClient.get(url, new DelegatingCallback(callback));
    }
}
