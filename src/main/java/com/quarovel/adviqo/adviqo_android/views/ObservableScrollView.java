/*
 * A ScrollView that passes every scroll change to registered listeners and also reports when
 * scrolling comes to rest. An end is reported on finger lift when no fling has started. After a
 * fling, it is reported on the first scroll change that moves under 10 pixels, reaches offset 0,
 * or has an offset at or beyond the measured height. The last offsets are kept so the touch path
 * can report them. Listeners sit in sets, so one added twice is called once, and calling order is
 * unspecified.
 */
package com.quarovel.adviqo.adviqo_android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.util.HashSet;

public class ObservableScrollView extends ScrollView {

    private static final String TAG = ObservableScrollView.class.getSimpleName();

    private HashSet<OnScrollChangedListener> mOnScrollChangedListeners = new HashSet<ObservableScrollView.OnScrollChangedListener>();
    private HashSet<OnScrollEndsListener> mOnScrollEndsListeners = new HashSet<ObservableScrollView.OnScrollEndsListener>();

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static interface OnScrollChangedListener {
        public void onScrollChanged(ObservableScrollView scroll, int l, int t, int oldl, int oldt);
    }

    public static interface OnScrollEndsListener {
        public void onScrollEnds(ObservableScrollView scroll, int l, int t);
    }

    /**
     * Set by fling and cleared only once a fling end has been reported in onScrollChanged.
     */
    private boolean mIsFling;
    private int l, t, oldl, oldt;

    public void addOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        mOnScrollChangedListeners.add(onScrollChangedListener);
    }

    public void addOnScrollEndsListener(OnScrollEndsListener l) {
        mOnScrollEndsListeners.add(l);
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
        mIsFling = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The super call runs first because a fast release may start a fling there. That sets
        // mIsFling and suppresses the immediate end report.
        boolean onTouch = super.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP && !mIsFling) {
            for (OnScrollEndsListener listener : mOnScrollEndsListeners) {
                listener.onScrollEnds(this, l, t);
            }

        }
        return onTouch;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Stored before notifying listeners, so a later ACTION_UP reports the latest position.
        this.l = l;
        this.t = t;
        this.oldl = oldl;
        this.oldt = oldt;

        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollChangedListener onScrollChangedListener : mOnScrollChangedListeners) {
            onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
        // Checks the heuristic for the end of a fling; without mIsFling, ordinary drag movement
        // would fire end callbacks constantly.
        if (mIsFling && (Math.abs(t - oldt) < 10 || t >= getMeasuredHeight() || t == 0)) {
            for (OnScrollEndsListener listener : mOnScrollEndsListeners) {
                listener.onScrollEnds(this, l, t);
            }
            mIsFling = false;

        }

    }
}
