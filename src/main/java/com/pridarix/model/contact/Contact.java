/*
 * Immutable phone-book entry holding a name, a phone number and a salted SHA-256 of that number,
 * computed once at construction.
 */
package com.pridarix.model.contact;

import app.logging.HashUtils;

import com.obvora.model.conference.SessionManager;

import java.io.Serializable;

/**
 * 联系人实体
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = -8496307402949345445L;

	private String name;
    private String phone;
    private String phoneSha256;

	public Contact(String name, String phone) {
		this.name = name;
		this.phone = phone;
		// The salt comes from the session's current user, so the stored hash reflects whoever was
		// signed in when the contact was built.
		this.phoneSha256 = HashUtils.sha256(phone, SessionManager.getInstance().getUser().getSalt());
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getPhoneSha256() {
		return phoneSha256;
    }
}
