/*
 * Places each page by its position, where 0 is the current page and -1 or 1 is a whole page away,
 * and turns only the leaving page.
 */
package com.uk.alarab.utils;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Turns the article pager's pages like a book's: the pages lie stacked, and the leaving page
 * turns about its spine (its left edge) until it stands edge-on, uncovering the next one. Used
 * with reverse drawing order, so the leaving page is drawn on top.
 */
public class BookFlipPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            // Pages a whole page or more away are hidden, and alpha goes back to 1 below when they
            // return within range.
            page.setAlpha(0f);
            return;
        }
        page.setAlpha(1f);
        // cancel the pager's own sliding, so the pages lie on top of each other
        page.setTranslationX(-position * page.getWidth());
        page.setPivotX(0f);
        page.setPivotY(page.getHeight() / 2f);
        // A leaving page at -0.5 is turned -45 degrees about its left edge and reaches -90 at -1.
        // Pages at 0 or beyond lie flat, which also undoes any earlier rotation of a reused page.
        page.setRotationY(position < 0 ? 90f * position : 0f);
    }
}
