/*
 * A view holder that is also its own click listener, with an empty onClick for subclasses to
 * override.
 */
package com.pridarix.adapter.base;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

public abstract class  BaseRecycleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    public BaseRecycleViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onClick(View v) {

    }
}
