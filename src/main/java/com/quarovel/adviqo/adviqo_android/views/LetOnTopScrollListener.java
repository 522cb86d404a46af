/*
 * Keeps a view at the visible top of a scroll view by setting its Y to the current vertical scroll
 * offset on every scroll change.
 */
package com.quarovel.adviqo.adviqo_android.views;

import android.view.View;

public class LetOnTopScrollListener implements ObservableScrollView.OnScrollChangedListener {
    View toTop;

    public LetOnTopScrollListener(View toTopView) {
        toTop = toTopView;
    }

    @Override
    public void onScrollChanged(ObservableScrollView scroll, int l, int t, int oldl, int oldt) {
        toTop.setY(t);
    }
}
