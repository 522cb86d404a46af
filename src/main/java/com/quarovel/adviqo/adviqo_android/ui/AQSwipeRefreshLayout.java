package com.quarovel.adviqo.adviqo_android.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A SwipeRefreshLayout that swallows IllegalArgumentExceptions thrown while handling touch events
 */
public class AQSwipeRefreshLayout extends SwipeRefreshLayout {
	public AQSwipeRefreshLayout( Context context ) {
		super( context );
	}

	public AQSwipeRefreshLayout( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	/**
	 * An IllegalArgumentException from the superclass counts as a handled event, so the touch
	 * stream keeps going to this view.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		boolean handled;
		try {
			handled = super.onTouchEvent( ev );
		}
		catch ( IllegalArgumentException e ) {
			handled = true; // treat the event as consumed
		}
		return handled;
	}
}
