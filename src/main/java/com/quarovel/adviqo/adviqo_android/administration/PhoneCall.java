/*
 * Holds one phone call's start time and duration, both as given to the constructor. getTime
 * formats the start through DateUtil, either in full or as hour and minute only.
 */
package com.quarovel.adviqo.adviqo_android.administration;

import com.quarovel.adviqo.adviqo_android.utils.DateUtil;

import java.util.Calendar;

public class PhoneCall {
	private Calendar mTimeCallStarted;
	private long mCallDuration;
	
	public PhoneCall (Calendar timeCallStarted, long callDuration) {
		mTimeCallStarted = timeCallStarted;
		mCallDuration = callDuration;
	}
	
	public Calendar getTimeCallStarted () {
		return mTimeCallStarted;
	}
	
	public long getCallDuration () {
		return mCallDuration;
	}
	
	public String getTime (boolean onlyHourAndMin) {
		return DateUtil.getTimeString(mTimeCallStarted, onlyHourAndMin);
	}
}
