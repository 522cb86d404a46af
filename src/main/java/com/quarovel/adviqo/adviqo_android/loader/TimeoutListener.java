/*
 * Callback that TimeoutHandler invokes after it has cancelled a loader that ran too long.
 */
package com.quarovel.adviqo.adviqo_android.loader;

public interface TimeoutListener {
	
	public void onTimeOut();
	
}
