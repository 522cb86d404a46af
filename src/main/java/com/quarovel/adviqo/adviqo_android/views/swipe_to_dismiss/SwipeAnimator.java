package com.quarovel.adviqo.adviqo_android.views.swipe_to_dismiss;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Touch listener for the foreground view of a list row: a horizontal drag moves the view along
 * with the finger; released past a third of its width (or flung) it slides out of the row and
 * SwipeListener.onSwipedOut is called with it, otherwise it slides back. The view keeps its own
 * click handling as long as no swipe started. While swiping the list may not scroll and the
 * SwipeRefreshLayout (may be null) is disabled.
 */
public class SwipeAnimator implements View.OnTouchListener {

    public static interface SwipeListener {
        public void onSwipedOut(View v);
    }

    private final ListView mList;
    private final SwipeRefreshLayout mRefreshLayout;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final long mDuration;

    private SwipeListener mSwipeListener;
    private VelocityTracker mVelocityTracker;
    private float mDownX, mDownY;
    private boolean mSwiping;

    public SwipeAnimator(Context ctx, ListView list, SwipeRefreshLayout refreshLayout) {
        mList = list;
        mRefreshLayout = refreshLayout;
        ViewConfiguration config = ViewConfiguration.get(ctx);
        mTouchSlop = config.getScaledTouchSlop();
        // Sixteen times the platform minimum, so only a fast flick counts as a fling; slower
        // releases are judged by distance.
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 16;
        // The value is in milliseconds.
        mDuration = ctx.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void setSwipedOutListener(SwipeListener listener) {
        mSwipeListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because the view moves under the finger while swiping,
                // and its local coordinates would shift with it.
                mDownX = e.getRawX();
                mDownY = e.getRawY();
                mSwiping = false;
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(e);
                // Returning false lets the view still receive the down event and handle a click.
                return false;

            case MotionEvent.ACTION_MOVE: {
                // A move without a preceding down on this view is ignored.
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(e);
                float dx = e.getRawX() - mDownX;
                // A swipe starts only past the touch slop and when the drag is more horizontal
                // than vertical; vertical drags stay with the list.
                if (!mSwiping && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(e.getRawY() - mDownY)) {
                    mSwiping = true;
                    // From here on the list cannot take over the gesture for scrolling.
                    mList.requestDisallowInterceptTouchEvent(true);
                    setRefreshEnabled(false);
                    // the row must not take the gesture as a click
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    v.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    // The view follows the finger from the down point, including the slop
                    // distance.
                    v.setTranslationX(dx);
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    return false;
                }
                boolean wasSwiping = mSwiping;
                if (mSwiping) {
                    float dx = e.getRawX() - mDownX;
                    mVelocityTracker.addMovement(e);
                    // Velocity in pixels per second, the same unit as mMinFlingVelocity.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vx = mVelocityTracker.getXVelocity();
                    // A fling only counts in the drag's direction; flicking back toward the start
                    // does not swipe the view out.
                    boolean flung = Math.abs(vx) > mMinFlingVelocity && (vx > 0) == (dx > 0);
                    // A cancelled gesture always slides back. Otherwise the drag must pass a third
                    // of the width, integer-divided: for a 300 px view, more than 100 px.
                    if (e.getActionMasked() == MotionEvent.ACTION_UP
                            && (Math.abs(dx) > v.getWidth() / 3 || flung)) {
                        animateSwipeOut(v, dx > 0);
                    } else {
                        swipeBack(v, -1);
                    }
                    // Refresh is enabled again at once, while the swipe-out or slide-back is still
                    // running.
                    setRefreshEnabled(true);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mSwiping = false;
                // The event is only consumed when it ended a swipe, so a plain tap still reaches
                // the view's click handling.
                return wasSwiping;
            }
        }
        return false;
    }

    /**
     * Slides the view out of the row, to the right or to the left, then calls onSwipedOut.
     */
    public void animateSwipeOut(final View v, boolean toRight) {
        v.animate().translationX(toRight ? v.getWidth() : -v.getWidth()).setDuration(mDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The listener is removed before onSwipedOut, so later animations of a
                        // reused view do not call it again.
                        v.animate().setListener(null);
                        if (mSwipeListener != null) {
                            mSwipeListener.onSwipedOut(v);
                        }
                    }
                });
    }

    /**
     * Moves the view back into the row: 0 = at once (recycled rows), negative = default duration.
     */
    public void swipeBack(View v, long duration) {
        // Cancels a running swipe-out and drops its listener, so onSwipedOut is not called for a
        // view that slides back.
        v.animate().setListener(null).cancel();
        if (duration == 0) {
            v.setTranslationX(0);
        } else {
            // A positive duration is used as given, in milliseconds.
            v.animate().translationX(0).setDuration(duration < 0 ? mDuration : duration);
        }
    }

    private void setRefreshEnabled(boolean enabled) {
        if (mRefreshLayout != null) {
            mRefreshLayout.setEnabled(enabled);
        }
    }
}
