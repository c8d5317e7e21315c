/*
 * Stand-in for the slide side menu layout (com.lemonade.widgets.slidesidemenu), which no registry
 * serves. Its first child is the menu, its second the content: toggle() opens the menu, moving
 * the content aside by half the width so that the menu shows beside it, or closes it again.
 */
package com.lemonade.widgets.slidesidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlideSideMenuTransitionLayout extends FrameLayout {
    private boolean open;

    public SlideSideMenuTransitionLayout(Context context) {
        super(context);
    }

    public SlideSideMenuTransitionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        apply();
    }

    public void toggle() {
        open = !open;
        apply();
    }

    /** Closes the menu: true when it was open, false when there was nothing to close. */
    public boolean closeSideMenu() {
        if (!open) {
            return false;
        }
        toggle();
        return true;
    }

    private void apply() {
        if (getChildCount() < 2) {
            return;
        }
        View menu = getChildAt(0);
        View content = getChildAt(1);
        menu.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        content.setTranslationX(open ? -getWidth() / 2f : 0f);
    }
}
