/*
 * Cancels a loader if it is still running when a 30-second timer posted on this Handler fires,
 * then notifies the listener and shows a timeout toast. The constructor arms the timer, and
 * stopTimeout disarms it.
 */
package com.quarovel.adviqo.adviqo_android.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.utils.ViewUtils;

public class TimeoutHandler extends Handler {

	Context mContext;

	AsyncTaskLoader mLoader;
	
	Runnable mRun;
	
	public static final int DEFAULT_TIMEOUT = 30000;
	
	
	TimeoutListener mListener = null;

	public TimeoutHandler(Context context, AsyncTaskLoader loader, TimeoutListener listener) {
		mContext = context;
		mLoader = loader;
		mListener = listener;
		init(DEFAULT_TIMEOUT);
	}

	private void init(long duration) {

		mRun = new Runnable() {
			public void run() {
				if (mLoader != null && mLoader.isStarted()) {
					// The listener and toast fire only if cancelLoad reports that it actually
					// cancelled the load.
					if (mLoader.cancelLoad()) {
						if (mListener!=null){
							mListener.onTimeOut();
						}
						ViewUtils.showToast(mContext, R.string.toast_timeout);
					}
				}
			}
		};

		this.postDelayed(mRun, duration);
	}
	
	/**
	 * Removes only the runnable currently held in mRun.
	 */
	public void stopTimeout(){
		this.removeCallbacks(mRun);
	}
	
	/**
	 * Replaces mRun, so stop any pending timeout first, or the older runnable can no longer be
	 * removed.
	 */
	public void startTimeoutCount(){
		init(DEFAULT_TIMEOUT);
	}
}
