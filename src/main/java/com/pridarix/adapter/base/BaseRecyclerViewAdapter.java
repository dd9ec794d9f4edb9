/*
 * Base adapter holding the context, a LayoutInflater built from it, and the item list; subclasses
 * create and bind the rows.
 */
package com.pridarix.adapter.base;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.ArrayList;

public abstract class BaseRecyclerViewAdapter<T extends RecyclerView.ViewHolder,E> extends RecyclerView.Adapter<T> {
    protected LayoutInflater inflater;
    protected ArrayList<E> items;
    protected String tag = getClass().getSimpleName();
    protected Context context;

    public BaseRecyclerViewAdapter(Context context, ArrayList<E> items) {
        this.inflater = LayoutInflater.from(context);
        // The caller's list is kept, not copied, so a change made through either reference shows
        // up in this adapter.
        this.items = items;
        this.context = context;
    }

    public E getItem(int position){
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
