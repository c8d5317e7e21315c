/*
 * Stand-in for SwipeRevealLayout (com.chauthai.swipereveallayout), which no registry serves. Its
 * first child lies behind, its second in front: a horizontal swipe slides the front child aside
 * (to the left) by the width of the one behind, revealing it; a swipe back, or close(), hides it.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
    /** Told when the row ends up open or closed; ViewBinderHelper listens. */
    interface StateListener {
        void onStateChanged(SwipeRevealLayout layout, boolean open);
    }

    private final int touchSlop;
    private boolean open;
    private boolean dragging;
    private float downX;
    private float downY;
    private float downTranslation;
    private StateListener stateListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // the width behind is known only now: an open row shows it
        if (open && !dragging) {
            front().setTranslationX(-revealWidth());
        }
    }

    void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    private View front() {
        return getChildAt(getChildCount() - 1);
    }

    private float revealWidth() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0f;
    }

    /**
     * Package-private here, whereas in the library's layout open(boolean) is public, like close.
     */
    void open(boolean animation) {
        moveTo(true, animation);
    }

    public void close(boolean animation) {
        moveTo(false, animation);
    }

    private void moveTo(boolean open, boolean animation) {
        float target = open ? -revealWidth() : 0f;
        front().animate().cancel();
        if (animation) {
            front().animate().translationX(target).setDuration(200).start();
        } else {
            front().setTranslationX(target);
        }
        boolean changed = this.open != open;
        this.open = open;
        if (changed && stateListener != null) {
            stateListener.onStateChanged(this, open);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return isHorizontalDrag(event);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isHorizontalDrag(event)) {
                    float translation = downTranslation + event.getX() - downX;
                    front().setTranslationX(Math.max(-revealWidth(), Math.min(0f, translation)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Only the resting position decides here: past half the width behind, it
                    // opens, otherwise it closes. The library's layout also opens or closes on a
                    // fast fling, whatever the position.
                    moveTo(front().getTranslationX() < -revealWidth() / 2, true);
                }
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        downTranslation = front().getTranslationX();
        dragging = false;
    }

    private boolean isHorizontalDrag(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        if (!dragging && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
            dragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }
}
