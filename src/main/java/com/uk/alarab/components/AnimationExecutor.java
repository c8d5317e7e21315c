/*
 * Animates a sticky-list row's height between zero and its natural height over 200 ms by rewriting
 * its layout height on every frame, then gives the row back its original height parameter. For a
 * collapse from 120 px, the height runs from 120 to 0, the row is hidden, and its parameter
 * returns to what it was, so a later expand measures the row afresh.
 */
package com.uk.alarab.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;

/**
 * Collapses and expands an issue section's rows in the sticky list: a collapsing row shrinks to
 * nothing and is then hidden; an expanding row is shown and grows back to its own height.
 */
public class AnimationExecutor implements ExpandableStickyListHeadersListView.IAnimationExecutor {
    private static final long DURATION = 200;

    @Override
    public void executeAnim(final View target, final int animType) {
        final boolean expand = animType == ExpandableStickyListHeadersListView.ANIMATION_EXPAND;
        int fullHeight = target.getHeight();
        if (expand) {
            target.setVisibility(View.VISIBLE);
            // A hidden row reports width 0, so the parent's width is used instead; the unspecified
            // height spec lets the content choose its height.
            int width = target.getWidth() > 0 ? target.getWidth() : ((View) target.getParent()).getWidth();
            target.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            fullHeight = target.getMeasuredHeight();
        }
        final ViewGroup.LayoutParams params = target.getLayoutParams();
        // Saved so the end listener restores, for instance, wrap_content rather than leaving a
        // fixed pixel height.
        final int restoredHeight = params.height;
        ValueAnimator animator = expand ? ValueAnimator.ofInt(0, fullHeight) : ValueAnimator.ofInt(fullHeight, 0);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                target.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!expand) {
                    target.setVisibility(View.GONE);
                }
                // The original height is restored after both directions; a collapsed row stays
                // hidden through GONE, not through a zero height.
                params.height = restoredHeight;
                target.setLayoutParams(params);
            }
        });
        animator.start();
    }
}
