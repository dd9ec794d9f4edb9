/*
 * Selectable contact tagged with a numeric mid, readable through the public field or getMid.
 */
package com.pridarix.model.contact;

public class ContactCustomMember extends ContactSelectable {
    private static final long serialVersionUID = -5678588803964724059L;

    public long mid = 0;

    public ContactCustomMember(long mid, Contact contact) {
        super(contact);

        this.mid = mid;
    }

    public long getMid() {
        return mid;
    }
}
