/*
 * Shows Product options as a single-choice list in which the selection lives in each Product's
 * checked flag rather than in the adapter. setSelectedPosition writes the flags and refreshes the
 * list, getView draws a tick or an empty mark from them, and getSelectedItem reads them back.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.ViewUtils;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.Product;

public class SingleChoiceAdapter extends ListBaseAdapter<Product> {
    public SingleChoiceAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if(convertView==null){
            convertView=inflater.inflate(R.layout.bottom_layout,viewGroup,false);
        }
        Product pd=getItem(i);
        TextView tvName=(TextView) ViewUtils.findViewCached(convertView, R.id.meeting_item_list_title);
        TextView tvGift=(TextView) ViewUtils.findViewCached(convertView, R.id.gift_hint);
        TextView tvExtra=(TextView) ViewUtils.findViewCached(convertView, R.id.onetime);
        TextView tvPrice=(TextView) ViewUtils.findViewCached(convertView, R.id.price_text);
        ImageView ivCheck = (ImageView) ViewUtils.findViewCached(convertView, R.id.check_logo);

        tvName.setText(pd.getName());
        // The gift hint is wrapped in parentheses only when present. Otherwise it is cleared, so a
        // recycled row shows no stale hint.
        if (TextUtils.isEmpty(pd.getGift()))
            tvGift.setText("");
        else
            tvGift.setText(String.format("(%s)", pd.getGift()));
        tvExtra.setText(pd.getExtra());
        // %d requires getPrice to return an integral type.
        tvPrice.setText(String.format("￥ %d", pd.getPrice()));

        if (pd.isChecked())
            ivCheck.setImageResource(R.drawable.ic_tick);
        else
            ivCheck.setImageResource(R.drawable.ic_untick);

        return convertView;
    }

    /**
     * Returns the first checked product, or null when none is checked.
     */
    public Product getSelectedItem() {
        for (int i = 0; i < getCount(); i++) {
            Product product = getItem(i);
            if (product.isChecked()) {
                return product;
            }
        }
        return null;
    }

    public void setSelectedPosition(int position) {
        // Exactly one item ends up checked, and a position outside the list clears them all.
        for (int i = 0; i < getCount(); i++) {
            if (i == position)
                getItem(i).setChecked(true);
            else
                getItem(i).setChecked(false);
        }
        notifyDataSetChanged();
    }
}
