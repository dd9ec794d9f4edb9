/*
 * Loads and holds one record's playback data: subject, like count and a list of SubtitleTrack
 * items built from audio records and key points. getPlayback fetches the data through
 * SessionManager, and loadCachedData reads a copy stored under a per-record key. Both pass the
 * JSON to parseAndLoad, and only server data is written back to the cache. The liked flag lives in
 * SharedPreferences named after the record id; it is read on construction and set after
 * likePlayback succeeds. Callbacks report whether the session expired and whether the step
 * succeeded.
 */
package com.pridarix.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;
import com.obvora.model.OpusRecord;
import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackDataManager {

	private int likeCount;
	private boolean liked;
	private String recordId, subject;
	/**
	 * The list is refilled in place on each successful parse, so callers holding this instance see
	 * the new tracks.
	 */
	public final ArrayList<SubtitleTrack> items;
	private final SharedPreferences preferences;
	
	public PlaybackDataManager(Context context, String recordId) {
		items = new ArrayList<>();
		this.recordId = recordId;
		// Each record gets its own preferences file, e.g. record id "42" uses
		// "playback_42.config".
		preferences = context.getSharedPreferences(prefsName() + ".config", Context.MODE_PRIVATE);
		loadLikeState();
	}

	private boolean parseAndLoad(String json, boolean needCache)
	{
		try {
			JSONObject object1 = new JSONObject(json);

			likeCount = object1.optInt("likes");
			subject = object1.optString("subject");

			ArrayList<OpusRecord> records = new ArrayList<>();
			JSONArray records1 = object1.optJSONArray("records");
			// A missing records or keypoints array throws here, and the catch turns that into a
			// false return while items stays untouched.
			for (int i = 0; i < records1.length(); ++i) {
				JSONObject object2 = records1.optJSONObject(i);
				OpusRecord record = OpusRecord.fromJson(object2);
				// Only records whose url ends with ".mp3" are kept, e.g. an empty url or one
				// ending ".mp4" is dropped.
				if (!TextUtils.isEmpty(record.getUrl()) && record.getUrl().endsWith(".mp3"))
					records.add(record);
			}

			ArrayList<KeyPoint> keyPointArrayList = new ArrayList<>();
			JSONArray keyPoints = object1.optJSONArray("keypoints");
			for (int i = 0; i < keyPoints.length(); ++i) {
				JSONObject object2 = keyPoints.optJSONObject(i);
				keyPointArrayList.add(new KeyPoint(object2));
			}

			// Clearing happens only after both arrays parsed, so a failure earlier in the method
			// leaves the previous items in place.
			items.clear();
			for (int i = 0; i < records.size(); ++i)
				items.add(new SubtitleTrack(i, records.get(i), keyPointArrayList));

			// Cache-loaded data passes false, so reading the cache never rewrites it.
			if (needCache)
				cachePlaybackJson(json);

			return true;
		} catch (Exception e) {
			CrashLogger.logException(e);
			return false;
		}
	}

	private String prefsName()
	{
		return String.format("playback_%s", recordId);
	}

	private void loadLikeState()
	{
		liked = preferences.getBoolean(EXTRA_KEY_LIKE_POST, false);
	}

	private void cachePlaybackJson(String json)
	{
		// The raw JSON goes to SessionManager storage, not to this record's SharedPreferences.
		SessionManager.getInstance().writeValue(prefsName(), json);
	}

	private static final String EXTRA_KEY_LIKE_POST = "com.pridarix.model.PlaybackDataManager.EXTRA_KEY_LIKE_POST";
	private void markLiked()
	{
		// apply() persists the flag asynchronously; the in-memory liked field is set separately by
		// the caller.
		preferences.edit().putBoolean(EXTRA_KEY_LIKE_POST, true).apply();
	}

	public int getLikeCount()
	{
		return likeCount;
	}

	public String getSubject()
	{
		return subject;
	}

	public boolean isLiked()
	{
		return liked;
	}

	public void loadCachedData()
	{
		String json = SessionManager.getInstance().readValue(prefsName());

		// With nothing cached, the current state stays unchanged.
		if (TextUtils.isEmpty(json))
			return;

		// The parse result is ignored; on failure the fields keep their previous values.
		parseAndLoad(json, false);
	}
	public void getPlayback(final ResultCallback callback) {
		SessionManager.getInstance().getPlayback(recordId, new SessionAwareCallback() {
			@Override
			public void onSuccess(String jstring) {
				// expired is false here, and success reflects whether the reply parsed.
				boolean parsed = parseAndLoad(jstring, true);

				if (callback != null)
					callback.onResult(false, parsed);
			}

			@Override
			public void onApiError(int code, int subCode, String msg) {
				if (callback != null)
					callback.onResult(false, false);
			}

			@Override
			public void onSessionExpired(int code, int subCode, String msg) {
				if (callback != null)
					callback.onResult(true, false);
			}
		});
	}

	public void likePlayback(final ResultCallback callback) {
		SessionManager.getInstance().likePlayback(recordId, new SessionAwareCallback() {
			@Override
			public void onSuccess(String jstring) {
				// If the reply is not valid JSON the error is logged and liked stays unchanged,
				// yet the callback below still reports success because the request itself
				// succeeded.
				try {
					JSONObject object = new JSONObject(jstring);
					likeCount = object.optInt("likes");
					liked = true;
					markLiked();
				} catch (JSONException e) {
					CrashLogger.logException(e);
				}

				if (callback != null)
					callback.onResult(false, true);
			}

			@Override
			public void onApiError(int code, int subCode, String msg) {
				if (callback != null)
					callback.onResult(false, false);
			}

			@Override
			public void onSessionExpired(int code, int subCode, String msg) {
				if (callback != null)
					callback.onResult(true, false);
			}
		});
	}

	/**
	 * expired is true only from onSessionExpired; success is true only after a successful request.
	 */
	public interface ResultCallback
	{
		void onResult(boolean expired, boolean success);
	}
}
