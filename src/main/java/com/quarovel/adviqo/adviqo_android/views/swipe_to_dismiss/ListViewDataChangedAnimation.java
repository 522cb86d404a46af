package com.quarovel.adviqo.adviqo_android.views.swipe_to_dismiss;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashMap;

/**
 * Lets the rows of a ListView slide from their old to their new place after a data change.
 * Needs an adapter with stable ids (StableIdsBaseAdapter). takePositions() records the rows by
 * item id and from then on keeps the record current before every frame (until the list gets
 * another adapter); animate(), called right after notifyDataSetChanged(), animates the rows of the
 * next frame from the recorded places.
 */
public class ListViewDataChangedAnimation {

    private final ListView mList;
    /**
     * Row top by item id as last recorded; it holds only the rows that were visible at that time.
     */
    private final HashMap<Long, Integer> mTops = new HashMap<Long, Integer>();
    private boolean mTracking;
    private boolean mAnimatePending;

    public ListViewDataChangedAnimation(ListView list) {
        mList = list;
    }

    public void takePositions() {
        recordPositions();
        // The pre-draw listener is added only once; later calls just refresh the record.
        if (!mTracking) {
            mTracking = true;
            // The adapter at the first call marks this tracking session.
            final ListAdapter adapter = mList.getAdapter();
            mList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // a new adapter comes with its own animation; this one stops tracking
                    if (mList.getAdapter() != adapter) {
                        mList.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                    // rows and ids are only in step again once the list has laid out the change
                    if (mList.isLayoutRequested()) {
                        return true;
                    }
                    // Checked before recordPositions, so the animation compares the new layout
                    // with the record from the frame before the change.
                    if (mAnimatePending) {
                        mAnimatePending = false;
                        animateFromRecordedPositions();
                    }
                    // Recording every frame keeps the record current while scrolling, so a later
                    // change starts from where the rows really are.
                    recordPositions();
                    return true;
                }
            });
        }
    }

    public void animate() {
        // Only sets a flag. The animation runs in the next pre-draw after layout, and only once
        // takePositions has been called.
        mAnimatePending = true;
    }

    private void recordPositions() {
        mTops.clear();
        int first = mList.getFirstVisiblePosition();
        for (int i = 0; i < mList.getChildCount(); i++) {
            // Rows with equal ids overwrite each other, so they share one recorded top.
            mTops.put(mList.getItemIdAtPosition(first + i), mList.getChildAt(i).getTop());
        }
    }

    private void animateFromRecordedPositions() {
        int first = mList.getFirstVisiblePosition();
        int delta = 0;
        for (int i = 0; i < mList.getChildCount(); i++) {
            View child = mList.getChildAt(i);
            Integer oldTop = mTops.get(mList.getItemIdAtPosition(first + i));
            // rows that were not visible before move along with the row above them
            if (oldTop != null) {
                // A row whose top was 300 and is now 200 starts 100 px lower and slides up into
                // place.
                delta = oldTop - child.getTop();
            }
            // Rows that kept their place get no animation.
            if (delta != 0) {
                child.setTranslationY(delta);
                child.animate().translationY(0);
            }
        }
    }
}
