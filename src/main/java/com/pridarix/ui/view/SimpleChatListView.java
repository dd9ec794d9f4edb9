/*
 * Shows up to three recent chat lines as a non-interactive overlay that fades away. addMessage is
 * the only way in: it trims the list by count and age, refreshes the adapter, and restarts a
 * 30-second fade of the whole list that hides it when finished. The adapter also fades each row on
 * its own, faster for older rows, so older lines disappear before newer ones.
 */
package com.pridarix.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.logging.ViewUtils;

import com.pridarix.R;
import com.pridarix.adapter.base.ListBaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class SimpleChatListView extends ListView {

    /**
     * Holds at most three messages, with the oldest at index 0; addMessage keeps that order.
     */
    private final ArrayList<ChatMessage> messages = new ArrayList<>(3);
    private ChatAdapter adapter;
    private ObjectAnimator fadeAnimator;

    public SimpleChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SimpleChatListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch without passing it to ListView, so the list cannot be scrolled or
        // tapped.
        return true;
    }

    private void init(Context context) {
        // Starts invisible and appears only once a message arrives.
        setVisibility(INVISIBLE);
        adapter = new ChatAdapter(context, messages);
        setAdapter(adapter);
    }

    /**
     * Animates alpha from opaque to transparent over the given milliseconds and starts at once;
     * the caller keeps the returned animator so it can end it later.
     */
    private ObjectAnimator fadeOut(View view, long time) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.0f);
        animator.setDuration(time);
        animator.start();
        return animator;
    }

    public void addMessage(String text) {
        long timeMillis = System.currentTimeMillis();
        // Removing the oldest message first keeps the list at three after the add.
        if (messages.size() == 3) {
            messages.remove(0);
        }
        messages.add(new ChatMessage(timeMillis, text));
        // drop messages older than 20 seconds
        for (Iterator<ChatMessage> iterator = messages.iterator(); iterator.hasNext(); ) {
            ChatMessage message = iterator.next();
            if ((timeMillis - message.timestamp) > 20000) {
                iterator.remove();
            }
        }
        adapter.notifyDataSetChanged();
        if (fadeAnimator != null) {
            // end jumps the old fade to its final alpha and runs its end listener, which hides the
            // view; the next lines show the view again and start a new fade from full alpha.
            fadeAnimator.end();
        }
        clearAnimation();
        setVisibility(VISIBLE);
        fadeAnimator = fadeOut(this, 30000);
        fadeAnimator.addListener(new AnimatorListenerStub() {

            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(INVISIBLE);
            }
        });
    }

    /**
     * Empty implementations of the other callbacks, so the fade listener only needs to override
     * onAnimationEnd.
     */
    private abstract class AnimatorListenerStub implements Animator.AnimatorListener {

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

    }

    private class ChatMessage {

        final String text;
        final long timestamp;

        ChatMessage(long timestamp, String text) {
            this.timestamp = timestamp;
            this.text = text;
        }

    }

    private class ChatAdapter extends ListBaseAdapter<ChatMessage> {

        ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
            super(context, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.chat_list_item, parent, false);
            }
            TextView textView = (TextView) ViewUtils.findViewCached(convertView, R.id.text_view);
            int size = getCount();
            long delay;
            int bgRes;
            // background and fade duration depend on the item's place in the list
            if (size == 1) {
                delay = 30000;
                bgRes = R.drawable.bg_speaker;
            } else if (size == 2) {
                if (position % 2 != 0) {
                    delay = 30000;
                    bgRes = R.drawable.bg_speaker;
                } else {
                    delay = 20000;
                    bgRes = R.drawable.bg_speaker_img;
                }
            } else {
                int remainder = position % 3;
                if (remainder == 0) {
                    delay = 10000;
                    bgRes = R.drawable.bg_speaker_deep;
                } else if (remainder == 1) {
                    delay = 20000;
                    bgRes = R.drawable.bg_speaker_img;
                } else {
                    delay = 30000;
                    bgRes = R.drawable.bg_speaker;
                }
            }
            textView.setBackgroundResource(bgRes);
            textView.setText(((ChatMessage) getItem(position)).text);
            // Each row view keeps its running fade in a tag; ending that fade before starting a
            // new one stops two animators from driving one reused row's alpha.
            ObjectAnimator oldAnimator = (ObjectAnimator) convertView.getTag(R.id.chat_text_animator_id);
            if (oldAnimator != null) {
                oldAnimator.end();
            }
            textView.clearAnimation();
            convertView.setTag(R.id.chat_text_animator_id, fadeOut(convertView, delay));
            return convertView;
        }
    }
}
