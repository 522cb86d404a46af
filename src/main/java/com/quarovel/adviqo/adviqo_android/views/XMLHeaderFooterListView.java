/*
 * Forwards every size change of the list, after ListView's own handling, to one optional listener;
 * a new listener replaces the old and null stops forwarding.
 */
package com.quarovel.adviqo.adviqo_android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that reports its size changes (e.g. the soft keyboard opening) to a listener.
 */
public class XMLHeaderFooterListView extends ListView {

    public static interface OnSizeChangedListener {
        public void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private OnSizeChangedListener mOnSizeChangedListener;

    public XMLHeaderFooterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListerner(OnSizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Super runs first, so the listener sees the list after its own size handling.
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
