package com.pridarix.util;

import android.content.Context;

import com.pridarix.model.contact.Contact;
import com.pridarix.model.contact.ContactReader;

import java.util.HashMap;

/**
 * The phone's contacts keyed by phone number, so lists can tell whether a number is in them.
 */
public class ContactBook {
    public static final HashMap<String, Contact> contacts = new HashMap<>();

    /**
     * Re-reads the phone's contacts; a number listed twice keeps its last entry.
     */
    public static void load(Context context) {
        contacts.clear();
        for (Contact contact : ContactReader.readContacts(context)) {
            contacts.put(contact.getPhone(), contact);
        }
    }
}
