/*
 * Adds a selection flag and an avatar URL to a pinyin-sorted contact. The flag starts false and
 * the URL starts empty until a subclass assigns it, as ContactColleague does.
 */
package com.pridarix.model.contact;

public class ContactSelectable extends ContactPinyin {
    private static final long serialVersionUID = -6679752436105937869L;

    private boolean isSelected = false;
    protected String avatarUrl = "";

    public ContactSelectable(Contact contact) {
        super(contact);
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
