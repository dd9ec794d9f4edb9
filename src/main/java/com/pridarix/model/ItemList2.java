/*
 * Pairs a title with a private list of model items that callers can add to, index, count or
 * replace wholesale.
 */
package com.pridarix.model;

import java.util.ArrayList;

/**
 * Title: ItemList2
 * <p/>
 * Description:
 * <p/>
 * 二级列表容器
 */
public class ItemList2<T extends BaseModel> {
    private final ArrayList<T> items = new ArrayList<>();
    public final String title;

    public ItemList2(String title) {
        this.title = title;
    }

    public void add(T item) {
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public T get(int pos) {
        // Throws IndexOutOfBoundsException for pos outside 0 to size()-1.
        return items.get(pos);
    }

    public void replaceAll(ArrayList<T> items) {
        // Copies the given items into the owned list, so later changes to the argument don't
        // affect this container.
        this.items.clear();
        this.items.addAll(items);
    }
}
