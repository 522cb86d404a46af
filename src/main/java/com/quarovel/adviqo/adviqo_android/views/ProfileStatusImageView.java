/*
 * An ImageView that paints a status badge over its image, filling the padded area. setOnlineStatus
 * turns null into UNKNOWN and picks a drawable for OFFLINE, ONLINE or UNKNOWN. Once
 * setDoNotShowOnlineStatus has been called, the callback circle is used for every status. Views
 * start as UNKNOWN, or OFFLINE in the layout editor preview. Every setPadding call adds one pixel
 * to each side.
 */
package com.quarovel.adviqo.adviqo_android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.model.Reader.Status;

public class ProfileStatusImageView extends ImageView {

    Status status = Status.ONLINE;
    Drawable mStateDrawable;

    public ProfileStatusImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ProfileStatusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileStatusImageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOnlineStatus(Status.UNKNOWN);
        if (isInEditMode()) {
            setOnlineStatus(Status.OFFLINE);
        }
        setAdjustViewBounds(true);
    }

    /**
     * One-way flag. It affects only later setOnlineStatus calls, so the current badge stays until
     * the status is set again.
     */
    private boolean mDoNotShowOnlineStatus = false;

    /**
     * From now on the View always shows the neutral callback image, whatever
     * status is set.
     */
    public void setDoNotShowOnlineStatus() {
        mDoNotShowOnlineStatus = true;
    }

    public void setOnlineStatus(Status status) {
        if (status == null) {
            status = Status.UNKNOWN;
        }
        this.status = status;
        // The value stays −1 only for a status outside the three cases, and then no badge is
        // drawn.
        int image_res = -1;
        if (mDoNotShowOnlineStatus) {
            image_res = R.drawable.ic_callback_circle;
        } else {
            switch (status) {
                case OFFLINE:
                    image_res = R.drawable.ic_readerphoto_offline;
                    break;
                case ONLINE:
                    image_res = R.drawable.ic_readerphoto_online;
                    break;
                case UNKNOWN:
                    image_res = R.drawable.ic_callback_circle;
                    break;
            }
        }
        if (image_res == -1) {
            mStateDrawable = null;
            invalidate();
        } else {
            mStateDrawable = getContext().getResources().getDrawable(image_res);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mStateDrawable != null) {
            int pL = getPaddingLeft();
            int pT = getPaddingTop();
            int pR = getPaddingRight();
            int pB = getPaddingBottom();
            // Bounds are recomputed on each draw, so changes in size or padding are followed
            // automatically.
            mStateDrawable.setBounds(pL, pT, getWidth() - pR, getHeight() - pB);
            mStateDrawable.draw(canvas);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // For example, setPadding(0, 0, 0, 0) results in 1 pixel on every side.
        super.setPadding(left + 1, top + 1, right + 1, bottom + 1);
    }

}
