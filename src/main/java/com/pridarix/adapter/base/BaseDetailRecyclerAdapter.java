/*
 * Base for adapters that start with their own empty list; replaceItems swaps the whole contents
 * and redraws every row at once.
 */
package com.pridarix.adapter.base;

import android.content.Context;

import java.util.ArrayList;

public abstract class BaseDetailRecyclerAdapter<E> extends BaseRecyclerViewAdapter<BaseRecycleViewHolder,E> {


    public BaseDetailRecyclerAdapter(Context context) {
        super(context,new ArrayList<E>());

    }

    public void replaceItems(ArrayList<E> contactGroups) {
        items.clear();
        items.addAll(contactGroups);
        notifyDataSetChanged();
    }
}
