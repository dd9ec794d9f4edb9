/*
 * Pairs a fixed name with a list of items. replaceAll clears the list and adds every element of
 * the given one, so later changes to the argument list do not affect the holder.
 */
package com.pridarix.model;

import java.util.ArrayList;

public class ListHolder<T> {
    private final String name;
    private final ArrayList<T> items;

    public ListHolder(String name) {
        items = new ArrayList<T>();
        this.name = name;
    }

    public int size() {
        return items.size();
    }

    public T get(int idx) {
        return items.get(idx);
    }

    public String getName() {
        return name;
    }

    public void remove(T i) {
        items.remove(i);
    }

    public void replaceAll(ArrayList<T> list) {
        items.clear();
        items.addAll(list);
    }
}
