/*
 * Floating menu with a toggle button that rotates while two item rows, new file and new member,
 * slide up with an overshoot and fade in over a container view, then reverse on collapse. The
 * expanded flag is the only state. Both expand and collapse return early when the flag already
 * matches, and the toggle, a container tap and the item buttons decide which one to call. An item
 * tap collapses the menu first, then calls the listener stored by setNewFileOnClickListener or
 * setNewMemberButton, if one is set.
 */
package com.pridarix.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pridarix.R;

import app.logging.DensityUtils;

/**
 * 新建菜单项（文件、成员）
 */
public class OvershootMenu extends FrameLayout implements View.OnClickListener {
    /**
     * The order sets each row's animation: index i moves 64dp*(i+1) after i*50ms. The first ID
     * rises 64dp with no delay, and the second rises 128dp after 50ms.
     */
    private int[] itemIds = {R.id.btnNewFileLayout, R.id.btnNewMemberLayout};

    private Button newFileButton, newMemberButton;
    private Button toggleButton;
    /**
     * Sized from itemIds so both arrays stay index-aligned. It is filled in the constructor.
     */
    private View[] itemViews = new View[itemIds.length];
    private View menuContainer;
    private OnClickListener newFileListener = null, newMemberListener = null;
    /**
     * Only expand and collapse change this flag, and each sets it as soon as its animations are
     * started.
     */
    private boolean expanded = false;

    public OvershootMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.overshoot_menu, this);
        menuContainer = findViewById(R.id.layoutMenu);
        // A tap on the container collapses an open menu. While the menu is collapsed, such taps do
        // nothing.
        menuContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    collapse();
                }
            }
        });
        // Each row is looked up once here and reused by every expand and collapse.
        for (int i = 0; i < itemViews.length; i++) {
            itemViews[i] = findViewById(itemIds[i]);
        }
        newFileButton = findViewById(R.id.btnNewFile);
        // Both item buttons go to this view's onClick, which chooses the action by view ID.
        newFileButton.setOnClickListener(this);
        newMemberButton = findViewById(R.id.btnNewMember);
        newMemberButton.setOnClickListener(this);
        toggleButton = findViewById(R.id.btnNewItem);
        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!expanded) {
                    expand();
                } else {
                    collapse();
                }
            }
        });
    }

    private void expand() {
        if (expanded) return; // 显示中，不做任何处理
        // Rotates from 0 to 315 degrees in 200ms. Collapse animates from 315 back to 0.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(toggleButton, View.ROTATION, 0f, 315f);
        animator1.setDuration(200);
        animator1.start();

        for (int i = 0; i < itemViews.length; i++) {
            ObjectAnimator animator2 =
                    ObjectAnimator.ofFloat(itemViews[i],
                            View.TRANSLATION_Y,
                            0.f,
                            DensityUtils.dpToPx(-64 * (i + 1), getContext()));
            // The overshoot interpolator carries the row slightly past its target before it
            // settles back.
            animator2.setInterpolator(new OvershootInterpolator());
            animator2.setDuration(200);
            // Staggered start: row 0 begins at 0ms and row 1 at 50ms, so the slide ends by 250ms.
            animator2.setStartDelay(i * 50);
            animator2.start();

            ObjectAnimator animator3 =
                    ObjectAnimator.ofFloat(itemViews[i],
                            View.ALPHA,
                            0.f,
                            1.f);
            animator3.setDuration(200);
            animator3.setStartDelay(i * 50);
            animator3.start();
        }

        // Made visible before its fade-in starts, so the alpha animation is drawn.
        menuContainer.setVisibility(VISIBLE);
        ObjectAnimator animator4 =
                ObjectAnimator.ofFloat(menuContainer, View.ALPHA, 0.f, 1.f);
        animator4.setDuration(200);
        animator4.start();
        // Set as soon as the animations are started rather than when they end, so a toggle tap
        // within the 200ms collapses at once.
        expanded = true;
    }

    protected void collapse() {
        // The early return stops the reverse animations from running twice, for example on an item
        // tap after the menu has already closed.
        if (!expanded) return; //关闭状态，不处理
        ObjectAnimator animator1 =
                ObjectAnimator.ofFloat(toggleButton, View.ROTATION, 315f, 0f);
        animator1.setDuration(200);
        animator1.start();

        for (int i = 0; i < itemViews.length; i++) {
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator animator2 =
                    ObjectAnimator.ofFloat(itemViews[i], View.TRANSLATION_Y,
                            DensityUtils.dpToPx(-64 * (i + 1), getContext()), 0.0f);
            animator2.setDuration(200);
            animator2.setStartDelay(i * 50);
            animator2.start();

            ObjectAnimator animator3 =
                    ObjectAnimator.ofFloat(itemViews[i], View.ALPHA, 1.f, 0.f);
            animator3.setDuration(200);
            animator3.setStartDelay(i * 50);

            animatorSet.play(animator2);
            animatorSet.play(animator3);
            animatorSet.start();

        }
        menuContainer.setVisibility(INVISIBLE);
        ObjectAnimator animator4 =
                ObjectAnimator.ofFloat(menuContainer, View.ALPHA, 1.f, 0.f);
        animator4.setDuration(200);
        animator4.start();
        // Cleared at once, as in expand, so the next toggle tap expands again.
        expanded = false;
    }

    @Override
    public void onClick(View v) {
        // Only the two item buttons are registered with this listener. Any other ID falls through
        // and does nothing.
        switch (v.getId()) {
            case R.id.btnNewFile:
                // The menu starts closing before the caller's listener runs, and a missing
                // listener still collapses it.
                collapse();
                if (newFileListener != null) {
                    newFileListener.onClick(v);
                }
                break;
            case R.id.btnNewMember:
                collapse();
                if (newMemberListener != null) {
                    newMemberListener.onClick(v);
                }
                break;
        }
    }

    /**
     * The listener is only stored, and onClick calls it after collapsing. Null leaves only the
     * collapse.
     */
    public void setNewFileOnClickListener(OnClickListener l) {
        newFileListener = l;
    }

    /**
     * Stores the listener that onClick calls for the new-member button after collapsing. Null
     * leaves only the collapse.
     */
    public void setNewMemberButton(OnClickListener l) {
        newMemberListener = l;
    }
}
