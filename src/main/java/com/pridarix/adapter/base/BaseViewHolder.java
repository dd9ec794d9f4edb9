/*
 * Base holder for RecyclerView rows that is also the click listener for its own views; the default
 * onClick does nothing, so subclasses override it.
 */
package com.pridarix.adapter.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public BaseViewHolder(View view) {
        super(view);
    }

    @Override
    public void onClick(View v) {
    }
}
