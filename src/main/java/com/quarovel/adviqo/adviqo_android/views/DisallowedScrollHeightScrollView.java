package com.quarovel.adviqo.adviqo_android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * ScrollView whose content height may not lie inside a range: content taller than "from" but
 * shorter than "to" is stretched to "to". With (viewport height, viewport height + collapse
 * distance) the content can always be scrolled far enough for the scene to collapse completely,
 * so DisallowedScrollPositionListener can snap to the end of its band.
 */
public class DisallowedScrollHeightScrollView extends ObservableScrollView {

    /**
     * Both bounds are 0 until setDisallowedRange is called, so no height falls inside the range.
     */
    private int mDisallowedFrom, mDisallowedTo;

    public DisallowedScrollHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisallowedRange(int fromY, int toY) {
        // The bounds may be passed in either order.
        mDisallowedFrom = Math.min(fromY, toY);
        mDisallowedTo = Math.max(fromY, toY);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            int height = child.getMeasuredHeight();
            // Both bounds are exclusive. With range (800, 1000), a height of 900 becomes 1000,
            // while 800 and 1000 stay as they are.
            if (height > mDisallowedFrom && height < mDisallowedTo) {
                // Measuring again with exact specs makes the child lay out at the stretched
                // height; the scroll view keeps the size that super.onMeasure gave it.
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mDisallowedTo, MeasureSpec.EXACTLY));
            }
        }
    }
}
