/*
 * Base for RecyclerView adapters backed by the caller's own list, which it keeps without copying,
 * so changes the caller makes to that list show after a notify call. It also offers a theme-aware
 * drawable lookup for subclasses.
 */
package com.pridarix.adapter.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public abstract class RecyclerListAdapter<T extends RecyclerView.ViewHolder, E> extends RecyclerView.Adapter<T> {
    /**
     * Simple name of the runtime subclass, not of this base class.
     */
    protected String tag = this.getClass().getSimpleName();

    protected ArrayList<E> items;
    protected LayoutInflater inflater;
    protected Context context;

    public RecyclerListAdapter(Context context, ArrayList<E> list) {
        this.inflater = LayoutInflater.from(context);
        this.items = list;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public E getItem(int pos) {
        return items.get(pos);
    }

    protected Drawable getDrawableCompat(int res) {
        // Theme-aware getDrawable from API 21, with the older overload below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(res, context.getTheme());
        } else {
            return context.getResources().getDrawable(res);
        }
    }
}
