/*
 * Keeps a growable list of OpusEntity items. getItems returns the live backing list, so changes
 * made through it show up in size and later reads.
 */
package com.pridarix.model;

import java.util.ArrayList;

public class ItemList extends BaseModel {
    private final ArrayList<OpusEntity> items;

    public ItemList() {
        items = new ArrayList<OpusEntity>();
    }

    public void add(OpusEntity item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    public ArrayList<OpusEntity> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }
}
