/*
 * Snaps a scroll view out of a forbidden vertical band once scrolling ends. If the final top
 * offset lies strictly between the two positions, the view smooth-scrolls to whichever edge is
 * nearer.
 */
package com.quarovel.adviqo.adviqo_android.views;

public class DisallowedScrollPositionListener implements ObservableScrollView.OnScrollEndsListener {

    private static final String TAG = DisallowedScrollPositionListener.class.getSimpleName();

    int mTop, mBottom, mCenter;

    public DisallowedScrollPositionListener(int pos1, int pos2) {
        mTop = Math.min(pos1, pos2);
        mBottom = Math.max(pos1, pos2);

        // For positions 100 and 300 the centre is 200. An end at 201 goes to 300, while 200 goes
        // to 100, so ties favour the top edge.
        mCenter = (mTop + ((mBottom - mTop) / 2));
    }

    @Override
    public void onScrollEnds(ObservableScrollView scrollView, int l, int t) {
        if (t > mTop && t < mBottom) {
            if (t > mCenter) {
                scrollView.smoothScrollTo(0, mBottom);
            } else {
                scrollView.smoothScrollTo(0, mTop);
            }
        }
    }
}
