package com.quarovel.adviqo.adviqo_android.utils;

import com.quarovel.adviqo.adviqo_android.logging.Logg;

/**
 * Helper class for various debug utilities such as timed debug measurements, ...
 */
@SuppressWarnings("unused")
public class DebugUtils {
	
	private static final String mTag = DebugUtils.class.getSimpleName();
	
	// will only hold 200 as the max; change if needed
	private static Long[] startTimes = new Long[200];

	
	/**
	 * This is a helper method to be able to do quick time-measurement
	 * by adding a start time (with an id) for this sign
	 * @param id id to differentiate the different startTimes
	 * 
	 */
	public static void startTimeMeasure(int id) {
		// Valid ids are 0 to 199. Other ids throw ArrayIndexOutOfBoundsException.
		startTimes[id] = System.currentTimeMillis();
	}
	
	/**
	 * This is a helper method to be able to do quick time-measurement
	 * calculates the needed difference to print the measured time
	 * 
	 * @param id 		ID to be able to use multiple IDs at the same time
	 * @param tag 		name of the measured part
	 */
	public static void endTimeMeasure(int id, String tag) {
		endTimeMeasure(id, tag, 0);
	}
	
	/**
	 * This is a helper method to be able to do quick time-measurement
	 * calculates the needed difference to print the measured time
	 * 
	 * @param id 					ID to be able to use multiple IDs at the same time
	 * @param tag 					name of the measured part
	 * @param minTimeToShow the minimum measured time in ms for the result to be logged
	 */
	public static void endTimeMeasure(int id, String tag, int minTimeToShow) {
		try {
			// An id that was never started holds null, and unboxing it throws. The catch below
			// logs it as a wrong id along with out-of-range ids.
			long diff = System.currentTimeMillis() - startTimes[id];
			// A minTimeToShow of 0 logs every measurement.
			if (diff>=minTimeToShow) {
				Logg.i("ID:"+id+" - "+mTag, "TIME: " + tag + ": " + (diff)+"ms");
			}				
		} catch (Exception e) {
			Logg.d(mTag, "TIME MEASUREMENT FAILED, wrong id: "+id);
		}

		
	}
	

}
