/*
 * Adds search over name, pinyin name, phone and head letters to the list adapter, plus lookups for
 * alphabetical section headers. The first search copies items into filteredItems, which from then
 * on holds the full list. Each search filters a copy of that list and publishes the matches as the
 * new items, so widening or clearing a search brings back rows an earlier search hid.
 */
package com.pridarix.adapter2;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.contact.ContactSelectable;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Contacts adapter which can search contact info
 */
public abstract class FilterableContactAdapter<T extends ContactSelectable> extends ListBaseAdapter<T> implements Filterable {

    public FilterableContactAdapter(Context context) {
        super(context);
    }

    /**
     * Created on the first getFilter call and then reused, so successive searches share one
     * filter.
     */
    private ContactFilter filter;

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    /**
     * Returns the first shown position whose uppercased head letter starts with the given char, or
     * -1. Example: head letters a, B with letter 'B' return 1, because 'A' does not equal 'B'.
     */
    public int positionOfLetter(int letter) {
        for (int pos = 0; pos < getCount(); pos++) {
            T contact = items.get(pos);
            String headLetter = contact.getFirstHeadLetter().toUpperCase(Locale.getDefault());
            if (headLetter.charAt(0) == letter) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * Returns the first char unchanged, with no case change; an empty head letter would throw
     * StringIndexOutOfBoundsException.
     */
    protected int getSectionLetter(int pos) {
        return items.get(pos).getFirstHeadLetter().charAt(0);
    }

    private class ContactFilter extends Filter {

        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // Runs on the Filter's worker thread; the snapshot is taken only on the first search,
            // never on later ones.
            if (filteredItems == null) {
                synchronized (lock) {
                    filteredItems = new ArrayList<>(items);    //shallow copy
                }
            }

            // Copied under the lock, so edits made during the search do not disturb the loop
            // below.
            ArrayList<T> values;
            synchronized (lock) {
                values = new ArrayList<>(filteredItems);
            }

            // A null or empty query yields a copy of the whole snapshot.
            if (prefix == null || prefix.length() == 0) {
                results.values = values;
                results.count = values.size();
            } else {
                // Lowercased with the default locale, like each field below, so matching is a
                // case-insensitive substring test. Example: the query Li matches the name Ali
                // Khan, while a phone made only of digits never matches it.
                String prefixString = prefix.toString().toLowerCase(Locale.getDefault());
                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    final String name = value.getName().toLowerCase(Locale.getDefault());
                    final String phone = value.getPhone().toLowerCase(Locale.getDefault());
                    final String pinyinName = value.getPinYinFullName().toLowerCase(Locale.getDefault());
                    final String headLetter = value.getHeadLetters().toLowerCase(Locale.getDefault());

                    if (name.contains(prefixString) || pinyinName.contains(prefixString)
                            || phone.contains(prefixString) || headLetter.contains(prefixString)) {
                        newValues.add(value);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. From here on, getCount and getView see only the matches. An
            // empty result notifies the change too, so listeners see the zero count.
            items = (ArrayList<T>) results.values;
            notifyDataSetChanged();
        }
    }
}
