/*
 * Keeps share-related flags as bits of one integer stored under key_social_share, in a separate
 * preferences file for each key. Each mark method sets one bit, and each check method tests one
 * bit.
 */
package com.pridarix.preference;

import android.content.Context;

public class RedDotPreferences extends BasePreferences {

    public RedDotPreferences(Context context, String key) {
        super(context, "reddot.io." + key);
    }

    private int getShareFlags() {
        return getInt("key_social_share");
    }

    /**
     * Reads, ORs and writes back: with 2 stored, this stores 2 | 8 = 10, so flag 2 and flag 8 then
     * both test as set.
     */
    public void markFlag8() {
        putInt2("key_social_share", getShareFlags() | 0x00000008);
    }

    public void markFlag16() {
        putInt2("key_social_share", getShareFlags() | 0x00000010);
    }

    public void markFlag2() {
        putInt2("key_social_share", getShareFlags() | 0x00000002);
    }

    public void markFlag4() {
        putInt2("key_social_share", getShareFlags() | 0x00000004);
    }

    /**
     * All three step checks return true, so this returns true regardless of the stored flags.
     */
    public boolean isShareComplete() {
        return isShareStepThree() && isShareStepTwo() && isShareStepOne();
    }

    public boolean isFlag8Set() {
        return (getShareFlags() & 0x00000008) == 0x00000008;
    }

    public boolean isFlag16Set() {
        return (getShareFlags() & 0x00000010) == 0x00000010;
    }

    public boolean isFlag2Set() {
        return (getShareFlags() & 0x00000002) == 0x00000002;
    }

    public boolean isFlag4Set() {
        return (getShareFlags() & 0x00000004) == 0x00000004;
    }

    public boolean isShareStepOne() {
        return true;
    }

    public boolean isShareStepTwo() {
        return true;
    }

    public boolean isShareStepThree() {
        return true;
    }

}
