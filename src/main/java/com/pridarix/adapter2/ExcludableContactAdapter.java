/*
 * Adds a fixed set of excluded phone hashes to the searchable contact adapter. Rows whose contact
 * hash is in the set are disabled, and the subclasses draw them as locked.
 */
package com.pridarix.adapter2;

import android.content.Context;
import android.text.TextUtils;

import app.logging.HashUtils;

import com.pridarix.model.contact.ContactSelectable;
import com.obvora.model.conference.SessionManager;

/**
 * Contacts adapter which can exclude certain contacts
 */
public abstract class ExcludableContactAdapter<T extends ContactSelectable> extends FilterableContactAdapter<T> {

    private String[] excludedKeys;

    public ExcludableContactAdapter(Context context, String[] excludedKeys) {
        super(context);
        // A null argument becomes an empty array, so isExcluded can always read the array's
        // length.
        this.excludedKeys = new String[0];
        if (excludedKeys != null) {
            this.excludedKeys = excludedKeys;
        }
    }

    /**
     * Excluded member cannot be checked or unchecked, always disabled.
     */
    @Override
    public boolean isEnabled(int position) {
		if (!isExcluded(items.get(position).getPhoneSha256())) {
			return true;
		}
        return false;
    }

    public boolean isExcludedPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return false;
        // Hashes the phone with the signed-in user's salt so it can be compared with the stored
        // hashes; this needs a current session user.
        String sha256 = HashUtils.sha256(phone, SessionManager.getInstance().getUser().getSalt());
        return isExcluded(sha256);
    }

    public boolean isExcluded(String sha256) {
        boolean exclude = false;
        // An empty or null hash never matches, and the scan stops at the first equal key.
        if (excludedKeys.length == 0) {
            return exclude;
        }

        for (int i = 0; i < excludedKeys.length; i++) {
			if (!TextUtils.isEmpty(sha256) && TextUtils.equals(sha256, excludedKeys[i])) {
                exclude = true;
				break;
            }
        }
        return exclude;
    }
}
