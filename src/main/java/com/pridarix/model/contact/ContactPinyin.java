/*
 * Holds a Contact together with pinyin forms of its name, computed once at construction so sorting
 * and grouping can read them without recomputing. Name, phone and hash are read through from the
 * wrapped Contact.
 */
package com.pridarix.model.contact;

import app.util.logging.pinyin.PinyinUtils;

import java.io.Serializable;

/*
 * This class is used to sort contacts according to their name.
 */

public class ContactPinyin implements Serializable {
    private static final long serialVersionUID = -6945880741896132028L;

    private Contact mContact;
    private String pinYinFullName;
    private String firstHeadLetter;
	private String headLetters;

    public ContactPinyin(Contact contact) {
        mContact = contact;

        this.pinYinFullName = PinyinUtils.toPinyin(contact.getName());
        // The first head letter is derived from the full pinyin rather than the raw name, with "#"
        // passed as the fallback. PinyinComparator orders "#" after every other letter.
        this.firstHeadLetter = PinyinUtils.firstLetter(this.pinYinFullName, "#");
        this.headLetters=PinyinUtils.headLetters(contact.getName());
    }

    public String getFirstHeadLetter() {
        return firstHeadLetter;
    }

    public String getPinYinFullName() {
        return pinYinFullName;
    }

    public String getHeadLetters(){
    	return this.headLetters;
    }

    public String getName() {
        return mContact.getName();
    }

    public String getPhone() {
        return mContact.getPhone();
    }

    public String getPhoneSha256() {
        return mContact.getPhoneSha256();
    }
}
