/*
 * Binds QueueItem entries into rows with an avatar, text and two buttons. Button clicks go to an
 * ActionListener along with both buttons and the item id, so the listener can change the buttons'
 * state. Click handlers are set anew on every getView, so a recycled row always reports the item
 * it currently shows.
 */
package com.pridarix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.ViewUtils;
import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;
import com.pridarix.model.QueueItem;
import com.pridarix.util.ImageLoader;

public class ReplyListAdapter extends ListBaseAdapter<QueueItem> {

    private ActionListener listener;

    public ReplyListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_list_item_single_choice_2, parent, false);
        }

        final QueueItem item = getItem(position);

        ImageView imageView = (ImageView) ViewUtils.findViewCached(convertView, R.id.iv_image);
        ImageLoader.loadImage(item.getAvatarUrl(), imageView);

        TextView textView = (TextView) ViewUtils.findViewCached(convertView, R.id.tv_text);
        textView.setText(item.getText());

        final Button firstButton= (Button) ViewUtils.findViewCached(convertView, R.id.button_evaluate);
        final Button secondButton= (Button) ViewUtils.findViewCached(convertView, R.id.button_check);

        // The button_check button triggers onFirstAction, and button_evaluate triggers
        // onSecondAction.
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setListener takes effect even after rows
                // are bound, and clicks do nothing while it is null.
                if (listener != null)
                    listener.onFirstAction(firstButton, secondButton, item.getId());
            }
        });

        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSecondAction(firstButton, secondButton, item.getId());
            }
        });
        return convertView;
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {

        /**
         * Both callbacks get the two buttons in the same order, first then second, plus the item
         * id.
         */
        void onFirstAction(View firstButton, View secondButton, String id);

        void onSecondAction(View view, View secondButton, String id);
    }
}
