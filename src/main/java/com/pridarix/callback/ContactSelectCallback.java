/*
 * Contract for tracking a contact selection: querying selected ids and receiving select and
 * deselect events.
 */
package com.pridarix.callback;

import com.pridarix.model.contact.ContactSelectable;

public interface ContactSelectCallback {

    String[] getSelectedIds();

    boolean isContactSelected(String contactId);

    void onContactSelected(ContactSelectable contact);

    void onContactDeselected(ContactSelectable contact);

}
