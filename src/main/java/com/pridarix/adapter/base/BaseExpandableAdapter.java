package com.pridarix.adapter.base;

import android.widget.BaseExpandableListAdapter;

/**
 * Expandable list adapter whose ids are the positions: subclasses supply the groups, children
 * and their views.
 */
public abstract class BaseExpandableAdapter extends BaseExpandableListAdapter {

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
