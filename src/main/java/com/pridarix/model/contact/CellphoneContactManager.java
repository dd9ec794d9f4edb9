/*
 * Keeps a sorted list of the device's phone contacts and marks which ones belong to registered
 * users. loadContacts must run first: it rebuilds the list from ContactReader and re-applies the
 * last cached server answer. checkSignupStatus then sends the valid mobile numbers to
 * SessionManager and, when the reply parses, re-marks every contact and caches the reply under a
 * key made from userKey. Both paths go through handleSignupResponse, the only place contacts get
 * linked to a RegisteredUser.
 */
package com.pridarix.model.contact;

import android.content.Context;
import android.text.TextUtils;

import app.net.callback.SessionAwareCallback;
import app.prefs.AccountStore;

import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class CellphoneContactManager {

	private final Context context;
	private final String userKey;

	/**
	 * Owned by this manager and handed out directly by getContacts, so callers see it cleared and
	 * refilled by each loadContacts.
	 */
	private final ArrayList<CellphoneContact> contacts = new ArrayList<>();
	private final PinyinComparator comparator = new PinyinComparator();

	public CellphoneContactManager(Context context, String userKey) {
		this.context = context;
		this.userKey = userKey;
	}

	public interface SignupCallback {
		void onFinished();
	}

	/**
	 * Read contacts from system storage and prepare local state.
	 * Does NOT trigger any network call.
	 */
	public void loadContacts() {
		ArrayList<Contact> raw = ContactReader.readContacts(context);
		contacts.clear();

		for (int i = 0; i < raw.size(); i++) {
			contacts.add(new CellphoneContact(raw.get(i)));
		}

		// PinyinComparator looks only at the first head letter, and Collections.sort is stable, so
		// contacts sharing a letter keep the display-name order ContactReader returned.
		Collections.sort(contacts, comparator);

		// Only restore from local cache — no server call
		String json = SessionManager.getInstance().readValue("prefix_signup_user" + userKey);
		// Must follow the rebuild above, since the new CellphoneContact objects start unlinked; an
		// empty or missing cache value leaves them that way.
		handleSignupResponse(json);
	}

	/**
	 * Query the server for each contact's registration status.
	 */
	public void checkSignupStatus(final SignupCallback callback) {
		// Contacts that share a number each add it, so the array can hold duplicates.
		JSONArray array = collectRegisteredPhones();

		// 检查通讯录手机号是否注册时，如果通讯录为空，直接返回
		if (array.length() == 0) {
			if (callback != null) {
				callback.onFinished();
			}

			return;
		}

		String authCode = AccountStore.getPm5(context);
		SessionManager.getInstance().updateContactFlags(authCode, array, new SessionAwareCallback() {
			@Override
			public void onSuccess(String response) {
				// Only a reply that parses as a JSON array is cached, so a malformed reply never
				// overwrites the last good one. The callback runs on each of the three outcomes,
				// as it does on the empty-list return above.
				if (handleSignupResponse(response)) {
					SessionManager.getInstance().writeValue("prefix_signup_user" + userKey, response);
				}

				if (callback != null) {
					callback.onFinished();
				}
			}

			@Override
			public void onApiError(int statusCode, int errorCode, String errorMessage) {
				if (callback != null) {
					callback.onFinished();
				}
			}

			@Override
			public void onSessionExpired(int statusCode, int errorCode, String errorMessage) {
				if (callback != null) {
					callback.onFinished();
				}
			}
		});
	}

	private JSONArray collectRegisteredPhones() {
		JSONArray array = new JSONArray();

		for (CellphoneContact cellphoneContact : contacts) {
			if (cellphoneContact != null && cellphoneContact.hasValidMobile()) {
				array.put(cellphoneContact.getPhone());
			}
		}

		return array;
	}

	/**
	 * Returns true once the response parses as a JSON array. Each contact is first unlinked, then
	 * linked to the first entry whose mobile equals its phone exactly; entries that fail
	 * RegisteredUser.fromJson or lack a mobile are skipped. A reply entry whose mobile matches two
	 * contacts links both. If the array constructor throws, no contact has been touched yet and
	 * false is returned.
	 */
	private boolean handleSignupResponse(String response) {
		if (TextUtils.isEmpty(response)) {
			return false;
		}

		try {
			JSONArray array = new JSONArray(response);

			for (CellphoneContact cellphoneContact : contacts) {
				cellphoneContact.setRegisteredUser(null);

				for (int i = 0; i < array.length(); i++) {
					RegisteredUser registeredUser = RegisteredUser.fromJson(array.optJSONObject(i));

					if (registeredUser != null && !TextUtils.isEmpty(registeredUser.mobile)) {
						if (TextUtils.equals(registeredUser.mobile, cellphoneContact.getPhone())) {
							cellphoneContact.setRegisteredUser(registeredUser);

							break;
						}
					}
				}
			}

			return true;
		} catch (JSONException ignored) {
		}

		return false;
	}

	public ArrayList<CellphoneContact> getContacts() {
		return contacts;
	}
}
