/*
 * Orders contacts only by their first pinyin head letter: "@" first, "#" last, and all other
 * letters by plain string comparison.
 */
package com.pridarix.model.contact;

import java.util.Comparator;

/**
 * 通过比较汉字拼音排列顺序
 */
public class PinyinComparator implements Comparator<ContactPinyin> {
	
	@Override
	public int compare(ContactPinyin lhs, ContactPinyin rhs) {
		if (lhs.getFirstHeadLetter().equals(rhs.getFirstHeadLetter())) {
            return 0;
        }

		// These tests are checked after equality. For lhs "#" and rhs "A", neither test on this
		// line matches and the next returns 1, putting "#" after "A".
		if (lhs.getFirstHeadLetter().equals("@") || rhs.getFirstHeadLetter().equals("#")) {
            return -1;
        } else if (lhs.getFirstHeadLetter().equals("#") || rhs.getFirstHeadLetter().equals("@")) {
            return 1;
        }

        return lhs.getFirstHeadLetter().compareTo(rhs.getFirstHeadLetter());
	}
}
