/*
 * Selectable contact carrying an integer id that is fixed at construction and read through getId.
 */
package com.pridarix.model.contact;

public class FrequentContact extends ContactSelectable {
    private int id = 0;

    public FrequentContact(int id, Contact contact) {
        super(contact);

        this.id = id;
    }

    public int getId() {
        return id;
    }

}
