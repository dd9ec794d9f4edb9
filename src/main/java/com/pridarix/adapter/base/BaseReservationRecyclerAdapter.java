/*
 * Adapter base whose list can start with an add-button row before the items. noAddButton turns
 * that row off. While the row is on, getItemCount, getItemViewType and getItemAt all shift
 * positions by one.
 */
package com.pridarix.adapter.base;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public abstract class BaseReservationRecyclerAdapter<T> extends BaseRecyclerViewAdapter<BaseRecycleViewHolder,T> {
    /**
     * View types returned by getItemViewType; TYPE_ADD is used only for position 0 while the add
     * button is shown.
     */
    protected final int TYPE_ADD = 1, TYPE_ITEM = 2;
    protected OnReservationListener listener ;
    protected boolean noAddButton = false;
    public BaseReservationRecyclerAdapter(Context context,ArrayList<T> list){
        super(context,list);
    }

    /**
     * With the add button shown, position 3 reads items index 2.
     */
    public T getItemAt(int position) {
         // position 0 is the add button unless it is hidden
         return this.items.get(noAddButton?position:position - 1);
    }

    public void setListener(OnReservationListener listener) {
        this.listener = listener;
    }

    public void addItem(T item){
        // Appends without notifying the adapter.
        this.items.add(item);
    }

    public void setNoAddButton(boolean noAddButton) {
        this.noAddButton = noAddButton;
    }

    public boolean isNoAddButton() {
        return noAddButton;
    }

    @Override
    public int getItemCount() {
        int size = super.getItemCount();
        if (noAddButton) return size;
        // Both branches add one, so with the button shown an empty list still yields one row: the
        // add button.
        return size > 0 ? size + 1 : size + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 && !noAddButton ?TYPE_ADD: TYPE_ITEM;
    }


    public class ItemAddViewHolder extends BaseRecycleViewHolder {
        public ItemAddViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener!=null){
                listener.onAddClick();
            }
        }
    }

    public abstract class ItemDetailViewHolder extends BaseRecycleViewHolder {
        public ItemDetailViewHolder(View view) {
            super(view);
        }
        protected void removeItem(T info){
            // Removes by equals and redraws every row, then calls onEmpty if a listener is set and
            // the list is now empty.
            items.remove(info);
            notifyDataSetChanged();
            if (listener!=null && items.size()==0) {
                listener.onEmpty();
            }
        }
    }

    public interface OnReservationListener {
        public void onAddClick();
        public void onEmpty();
    }
}
