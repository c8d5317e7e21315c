/*
 * Turns off padding clipping so pages beside the current one show within the pager's padding, and
 * scales and fades each page by its distance from the centre, capped at one page. With the
 * defaults, a page half a page away is drawn at 0.925 scale and full alpha. With fade on and
 * factor 0.5, a page one page away is drawn at 0.85 scale and 50 % alpha.
 */
package com.uk.alarab.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that lets its side pages peek in beside the current one: with the animation on,
 * pages away from the centre are drawn smaller; with the fade on, they are drawn fainter by the
 * fade factor (0.6: a whole page away shows at 40 % alpha).
 */
public class KKViewPager extends ViewPager {
    private static final float SIDE_PAGE_SCALE = 0.85f;

    private boolean animationEnabled = true;
    private boolean fadeEnabled;
    private float fadeFactor = 0.5f;

    public KKViewPager(Context context) {
        this(context, null);
    }

    public KKViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
        // false keeps the pages in their normal drawing order.
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float distance = Math.min(1f, Math.abs(position));
                float scale = animationEnabled ? 1f - (1f - SIDE_PAGE_SCALE) * distance : 1f;
                page.setScaleX(scale);
                page.setScaleY(scale);
                page.setAlpha(fadeEnabled ? 1f - fadeFactor * distance : 1f);
            }
        });
    }

    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
        // requestLayout only asks for a new pass; the new setting shows when the transformer next
        // runs.
        requestLayout();
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
        requestLayout();
    }

    public void setFadeFactor(float factor) {
        fadeFactor = factor;
        requestLayout();
    }
}
