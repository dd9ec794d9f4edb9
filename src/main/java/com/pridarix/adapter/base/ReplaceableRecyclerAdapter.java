/*
 * Recycler adapter that owns its list and replaces its contents in place on setItems, keeping the
 * same list object and then redrawing every row.
 */
package com.pridarix.adapter.base;

import android.content.Context;

import java.util.ArrayList;

public abstract class ReplaceableRecyclerAdapter<E> extends RecyclerListAdapter<BaseViewHolder, E> {

    public ReplaceableRecyclerAdapter(Context context) {
        super(context, new ArrayList<E>());
    }

    public void setItems(ArrayList<E> newItems) {
        this.items.clear();
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }
}
