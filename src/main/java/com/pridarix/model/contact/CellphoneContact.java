/*
 * Wraps a phone-book Contact and can link it to a server-side RegisteredUser. Linking sets the
 * signed-up flag and exposes the registered avatar, nickname and user id. An unlinked contact
 * reports empty strings and the inherited avatar.
 */
package com.pridarix.model.contact;

import app.logging.Validator;

public class CellphoneContact extends ContactSelectable {
	private boolean isSignup = false;
	private RegisteredUser registeredUser;

	public CellphoneContact(Contact contact) {
		super(contact);
	}
	
    @Override
    public String getAvatarUrl() {
    	if(registeredUser != null) {
    		return registeredUser.avatar;
    	}
    	
		return super.getAvatarUrl();
	}
		
	public String getNickname() {
		return registeredUser != null ? registeredUser.nickname : "";
	}
	
	public String getUserId() {
		return registeredUser != null ? registeredUser.userId : "";
	}

	public boolean hasValidMobile() {
		return Validator.isMobileNumber(getPhone());
	}
	
	public boolean isSignedUp(){
		return isSignup;
	}

	public void setRegisteredUser(RegisteredUser registeredUser) {
        this.registeredUser = registeredUser;

        // The flag is derived from the argument, so it can never disagree with whether a user is
        // linked; passing null unlinks the contact.
        isSignup = registeredUser != null;
    }
}
