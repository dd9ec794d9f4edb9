/*
 * Presents a contact backed either by an Attendee parsed from JSON or by a bare name and phone.
 * Each getter delegates to the Attendee when one is present. Without one, getName and getPhone
 * return the stored name and phone, while getId and getAvatarUrl return null.
 */
package com.pridarix.model;

import com.obvora.model.Attendee;

import org.json.JSONObject;

public class ContactProfile {
    /**
     * Null only for profiles made by fromNameAndPhone, which is what switches every getter to its
     * fallback.
     */
    private Attendee source;
    private String name = "";
    private String phone = "";

    private ContactProfile(Attendee attendee){
        source = attendee;
    }

    public static ContactProfile fromJson(int role,JSONObject jsonObject){
        Attendee attendee = Attendee.fromJson(role, jsonObject);
        return new ContactProfile(attendee);
    }

    public static ContactProfile fromNameAndPhone(String name,String phone) {
        return new ContactProfile(name, phone);
    }

    public String getId(){
        return source != null ? source.getAvatarUrl() : null;
    }

    public String getName(){
        return source != null ? source.getNickName() : name;
    }

    public String getPhone(){
        return source != null ? source.getMobile() : phone;
    }

    public String getAvatarUrl(){
        return source != null ? source.getUserId() : null;
    }

    private ContactProfile(String name,String phone) {
        this.name = name;
        this.phone = phone;
    }
}
