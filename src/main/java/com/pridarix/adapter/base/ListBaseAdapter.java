/*
 * Keeps a list of items for a ListView and edits it under a lock, redrawing after each edit unless
 * notification was turned off. Once a search has created filteredItems, every edit goes to that
 * list instead of items, while getCount, getItem and the subclasses' getView read items.
 * Subclasses use the protected inflater, context and theme-aware resource helpers when they build
 * their rows.
 */
package com.pridarix.adapter.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ListView abstract adapter<p/>
 *
 */
public abstract class ListBaseAdapter<T> extends BaseAdapter {

	protected Context context;

    /**
     * Synchronization lock for accessing items list
     */
    protected final Object lock = new Object();

    /**
	 * items list, inited in constructor
	 */
	protected ArrayList<T> items = null;

    /**
     * items list, used for search
     */
    protected ArrayList<T> filteredItems = null;

	protected LayoutInflater inflater;

	/**
	 * Each edit method reads this flag to decide whether to redraw; notifyDataSetChanged sets it
	 * back to true.
	 */
	private boolean notifyEnabled = true;

	public ListBaseAdapter(Context context) {
		this(context, new ArrayList<T>());
	}

	public ListBaseAdapter(Context context, ArrayList<T> list) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.items = list;
	}

	public void addItem(T e) {
        synchronized (lock) {
            if (filteredItems != null)
                filteredItems.add(e);
            else
                items.add(e);
        }
		if (notifyEnabled)
			notifyDataSetChanged();
	}

    public void addAll(Collection<? extends T> e) {
        synchronized (lock) {
            if (filteredItems != null)
                filteredItems.addAll(e);
            else
                items.addAll(e);
        }
        if (notifyEnabled)
            notifyDataSetChanged();
    }

	public void clear() {
        synchronized (lock){
            if (filteredItems != null)
                filteredItems.clear();
            else
                items.clear();
        }
		if (notifyEnabled)
			notifyDataSetChanged();
	}

    /**
     * Returns the live list, not a copy: filteredItems once a search has begun, and items before
     * that.
     */
    public ArrayList<T> getItems() {
        synchronized (lock) {
            if (filteredItems != null) {
                return filteredItems;
            } else {
                return items;
            }
        }
    }

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	protected int getColorCompat(int id){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    return context.getResources().getColor(id, context.getTheme());
		} else {
		    return context.getResources().getColor(id);
		}
	}

	@SuppressWarnings({ "deprecation", "NewApi" })
	@SuppressLint("NewApi")
	protected Drawable getDrawableCompat(int id){
		// Same split as getColorCompat, but at API 21 for getDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    return context.getResources().getDrawable(id, context.getTheme());
		} else {
		    return context.getResources().getDrawable(id);
		}
	}

	public void insertItem(T e, int position) {
        synchronized (lock) {
            if (filteredItems != null)
                filteredItems.add(position, e);
            else
                items.add(position, e);
        }
		if (notifyEnabled)
			notifyDataSetChanged();
	}

	public int getCount() {
		return items.size();
	}

	public T getItem(int position) {
		return items.get(position);
	}

	/**
	 * Ids are positions, so an item's id changes when a row above it is added or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public void removeAt(int position) {
        synchronized (lock) {
            if (filteredItems != null)
                filteredItems.remove(position);
            else
                items.remove(position);
        }
		if (notifyEnabled)
			notifyDataSetChanged();
	}

    public void removeItem(T item) {
        synchronized (lock) {
            if (filteredItems != null)
                filteredItems.remove(item);
            else
                items.remove(item);
        }
        if (notifyEnabled)
            notifyDataSetChanged();
    }

    /**
     * With notification off, clear and addAll skip their own redraws; the final call draws once
     * and turns notification back on.
     */
    public void replaceItems(ArrayList<T> e) {
        setNotifyEnabled(false);
        clear();
        addAll(e);
        notifyDataSetChanged();
    }

	public void setNotifyEnabled(boolean enabled) {
		this.notifyEnabled = enabled;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		notifyEnabled = true;
	}
}
