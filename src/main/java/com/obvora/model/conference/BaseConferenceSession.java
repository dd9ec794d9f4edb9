/*
 * Shared state of one conference session, used by subclasses: three versioned documents for
 * conference info, participants and sharing files, a chat item store, attendee and music lists,
 * and a per-file cache of sharing page info. Subclasses pass server replies, each an object with a
 * version and a data field, to the parse methods. These hand the JSON text of data to the matching
 * document's replace, and the getters then read the documents. The lists and the item store's
 * messages are returned live.
 */
package com.obvora.model.conference;

import com.obvora.model.conference2.ConferenceInfo;

import android.content.Context;
import android.text.TextUtils;

import com.obvora.model.Attendee;
import com.obvora.model.KnockRecord;
import com.obvora.model.MusicInfo;
import com.obvora.model.call.ConferenceItemStore;
import com.obvora.model.y.f.ItemListDocument;
import com.obvora.model.y.f.ObjectDocument;
import com.obvora.model.y.f.SharingFileListDocument;
import com.obvora.model.z.Message2;
import com.obvora.model.sharing.SharingFile;
import com.obvora.model.sharing.SharingFilePageInfo;

import app.logging.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议的一些公共属性
 */
public abstract class BaseConferenceSession {

	protected final Context context;
	protected final String userId;
	protected final String conferenceId;
	protected final String extraParam;
	final protected String simpleClassName = getClass().getSimpleName();

	/**
	 * Page lists keyed by file id; access is guarded by synchronizing on the map itself.
	 */
	protected final HashMap<String, ArrayList<SharingFilePageInfo>> sharingPages = new HashMap<String, ArrayList<SharingFilePageInfo>>();
	final protected ArrayList<MusicInfo> listeners = new ArrayList<>();
	final protected ArrayList<KnockRecord> attendees = new ArrayList<KnockRecord>();
	protected final ConferenceItemStore itemStore;
	protected int defaultLimit = 0;

	final protected ObjectDocument infoHolder;
	final protected ItemListDocument participants;
	final protected SharingFileListDocument sharingFiles;

	/**
	 * Both conferenceId and userId must be non-empty, or a RuntimeException is thrown. Context and extraParam
	 * are stored unchecked.
	 */
	public BaseConferenceSession(Context context, String conferenceId, String userId, String extraParam) {

		if (TextUtils.isEmpty(conferenceId)) {
			throw new RuntimeException("error: conferenceId can not be null");
		}
		if (TextUtils.isEmpty(userId)) {
			throw new RuntimeException("error: userId can not be null");
		}

		this.context = context;
		this.conferenceId = conferenceId;
		this.userId = userId;
		this.extraParam = extraParam;
		this.infoHolder = new ObjectDocument();
		this.participants = new ItemListDocument();
		this.sharingFiles = new SharingFileListDocument();
		this.itemStore = new ConferenceItemStore(context, userId, conferenceId);
		// Computed once at construction from the context's network state.
		this.defaultLimit = NetworkUtils.getNetworkType3(context);
	}

	public ArrayList<MusicInfo> getListenMusicInfos() {
		return listeners;
	}

	public ConferenceInfo getConferenceInfo() {
		return infoHolder.getDocument();
	}

	public ArrayList<Message2> getVideos() {
		return itemStore.items;
	}

	public KnockRecord findAttendee(String userId) {

		// Linear scan that returns the first record whose userId matches, or null.
		for (KnockRecord record : attendees) {
			if (record.userId.equals(userId)) {
				return record;
			}
		}

		return null;
	}

	public ArrayList<KnockRecord> getAttendees() {
		return attendees;
	}

	/**
	 * 统计有设备的与会者数量
	 */
	public int countActive(){
		int size = 0;

		ArrayList<Attendee> items = participants.getItems();
		for (Attendee attendee : items) {
			// Only participants with a device are counted, so the result can be less than
			// getParticipantCount.
			if(attendee.hasDevice()){
				size++;
			}
		}

		return size;
	}

	public Attendee findParticipant(String userId) {
		return participants.getItem(userId);
	}

	public int getParticipantCount() {
		return participants.getItems().size();
	}

	public ArrayList<Attendee> getParticipants() {
		return participants.getItems();
	}

	public SharingFile findSharingFile(String fileId) {
		return sharingFiles.getFile(fileId);
	}

	public ArrayList<SharingFilePageInfo> getSharingPages(String fileId) {

		synchronized (sharingPages) {

			// An empty or null id returns null, as does an id with no cached pages.
			if (TextUtils.isEmpty(fileId)) {
				return null;
			}

			return sharingPages.get(fileId);
		}

	}

	public ArrayList<SharingFile> getSharingFiles() {
		return sharingFiles.getFiles();
	}

	/**
	 * 解析会议版本&数据
	 */
	protected boolean parseDocument(JSONObject json) {

		if(json == null){
			return false;
		}

		boolean ret = false;

		// A missing version reads as -1 and is rejected, while version 0 is accepted; the result
		// is true only when infoHolder.replace accepts the new version and the data text.
		int version = json.optInt("version", -1);
		JSONObject data = json.optJSONObject("data");

		if(version >= 0 && data != null){
			if(infoHolder.replace(version, data.toString())){
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * 解析会议与会者
	 */
	protected boolean parseParticipants(JSONObject json) {

		if(json == null){
			return false;
		}

		boolean ret = false;

		// Same rules as parseDocument, except that data must be a JSON array.
		int version = json.optInt("version", -1);
		JSONArray data = json.optJSONArray("data");

		if(version >= 0 && data != null){
			if(participants.replace(version, data.toString())){
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * 解析共享文件
	 */
	protected boolean parseSharingFiles(JSONObject json) {

		if(json == null){
			return false;
		}

		boolean ret = false;

		// Same version check, feeding the sharing file list.
		int version = json.optInt("version", -1);
		JSONArray data = json.optJSONArray("data");

		if(version >= 0 && data != null){
			if(sharingFiles.replace(version, data.toString())){
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * 缓存共享文件的PageInfo
	 */
	public void cacheSharingPages(String fileId, String dataString) {

		synchronized (sharingPages) {

			try {
				// Invalid JSON or a non-object element throws before put, so the pages previously
				// cached for this file stay in place.
				JSONArray data = new JSONArray(dataString);
				ArrayList<SharingFilePageInfo> pages = new ArrayList<SharingFilePageInfo>();

				int length = data.length();
				// An empty array also leaves any earlier entry in place instead of clearing it.
				if (length != 0) {

					for (int i = 0; i < length; i++) {
						pages.add(new SharingFilePageInfo(data.getJSONObject(i)));
					}

					sharingPages.put(fileId, pages);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
