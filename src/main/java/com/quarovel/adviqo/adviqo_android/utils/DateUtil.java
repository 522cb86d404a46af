package com.quarovel.adviqo.adviqo_android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;

import com.quarovel.adviqo.adviqo_android.R;
import com.quarovel.adviqo.adviqo_android.administration.AQContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtil {

	
	/**
	 * Shared by every caller. SimpleDateFormat keeps parse state in the instance, so concurrent
	 * calls from several threads can garble output. No locale is given, so the device default
	 * applies.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Prints the time in UTC followed by the literal 'Z', e.g. "2013-10-16T12:05:00Z". The
	 * Locale.US pins the digits.
	 */
	private static SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	static {
		sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	
	/**
	 * 
	 * Format a date to dd.MM.yyyy
	 * @param dt date
	 * @return Formatted date String
	 */
	public static String formatDate(Date dt) {
		return sdf.format(dt);
	}
	
	/**
	 * Formatted date time
	 * @param date date to format
	 * @return Formatted String
	 */
	public static String formatDateTime(Date date) {
		return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault()).format(date);
	}
	
	/**
	 * Format a date for lists as a time span relative to now
	 * @param date date to format
	 * @return formatted text
	 */
	public static CharSequence formatDateLists(Date date) {
        return formatTimeSpan(date);
	}

	/**
	 * Returns 29 for a null birth date instead of failing. The age drops by one until the birthday
	 * month and day are reached in the current year, e.g. born 20.05.1990, today 19.05.2020 gives
	 * 29.
	 */
	public static int getAgeAsInt(Date birth){
		if(birth==null) return 29;
		
		Calendar dob = Calendar.getInstance();  
		Calendar today = Calendar.getInstance();  
		dob.setTime(birth);  
		int year1 = dob.get(Calendar.YEAR);  
		int year2 = today.get(Calendar.YEAR);  
		int age = year2 - year1;  
		int month1 = dob.get(Calendar.MONTH);  
		int month2 = today.get(Calendar.MONTH);  
		if (month2 < month1) {  
		  age--;  
		} else if (month1 == month2) {  
		  int day1 = dob.get(Calendar.DAY_OF_MONTH);  
		  int day2 = today.get(Calendar.DAY_OF_MONTH);  
		  if (day2 < day1) {  
		    age--;  
		  }  
		}
		return age;
	}
	/**
	 * Get age of a date
	 * @param birth
	 * @return age as String
	 */
	public static String getAge(Date birth){
		return Integer.toString(getAgeAsInt(birth));
	}
	
	/**
	 * Format a date to friendly text like "20 min ago", "latest on Monday", or "16.10.2013"
	 * @param date
	 * @return formatted String
	 */
	public static CharSequence formatTimeSpan(Date date) {
		// Resolution is seconds, so anything under a minute old shows in seconds relative to now.
		// A null date throws.
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS); 
	}
	
	/**
	 * 
	 * @param date input date 
	 * @return Date in utc format
	 */
	public static String formatDateUTC(Date date){
		return sdfUtc.format(date);
	}
	
	
	/**
	 * Both dates must be non-null.
	 */
	public static long daysDiff(Date from, Date to){
		return daysDiff(from.getTime(), to.getTime());
	}
	
	/**
	 * Give a String back representing the time difference of these two given dates in the format:
	 * X hours and Y minutes lines
	 * or 
	 * X minutes
	 * or
	 * X seconds
	 * @param d1 First date
	 * @param d2 Second date
	 * @return The given String.
	 */
	public static String getDifferenceString( Date d1, Date d2 ) {

		if( d1 == null || d2 == null )
			return "";
 
		// get the difference in milliseconds
		Long t1 = d1.getTime();
		Long t2 = d2.getTime();
		// Only the absolute value is used below, so the order of d1 and d2 does not matter.
		Long differenceInMilliseconds = t1-t2;
 
 		    // The division is long division and truncates before Math.round, so Math.round changes
 		    // nothing, e.g. 5,399,999 ms gives 1 hour.
 		    long differenceInHours =
		        Math.round(
	        		Math.abs(differenceInMilliseconds)
		        	/	TimeUnit.HOURS.toMillis(1)
		        );

		    long differenceInMinutos =
		        Math.round( 
	        		Math.abs(differenceInMilliseconds)
		        	/	TimeUnit.MINUTES.toMillis(1)
		        );
		    
		    long differenceInSeconds =
			    Math.round( 
		    		Math.abs(differenceInMilliseconds)
			        /	TimeUnit.SECONDS.toMillis(1)
			    );

		    String differenceString = "";
		    
		    // Get the hours
		    if( differenceInHours >= 1){
    		    // Turns total minutes into the remainder after whole hours, e.g. 125 minutes
    		    // becomes 2 hours and 5 minutes.
    		    differenceInMinutos = differenceInMinutos - 60 * differenceInHours;
		    	differenceString = String.format(AQContext.getResString(R.string.C5_0_call_history_duration_hours_and_min_wc_wc), differenceInHours,differenceInMinutos);
		    }else{
			    // Get the minutes
			    if( differenceInMinutos >= 1 ){
			    	differenceString = String.format(AQContext.getResString(R.string.C5_0_call_history_duration_minutes_wc), differenceInMinutos);
				}else{
					// Get the seconds
				    differenceString = String.format(AQContext.getResString(R.string.C5_0_call_history_duration_seconds_wc), differenceInSeconds);
				}
		    }
		    
		    return differenceString;
		}
	
	
	/**
	 * Give a String back representing the duration of a call with a given milliseconds value in format:
	 * X hours and Y minutes lines
	 * or 
	 * X minutes
	 * or
	 * X seconds
	 * @param durationMilliseconds Duration of call in milliseconds.
	 * @return The given String.
	 */
	public static String getCallDurationString( long durationMilliseconds ) {
 
 		    // Same truncating long division as getDifferenceString. A negative duration gives
 		    // negative counts and falls through to the seconds text.
 		    long differenceInHours =
		        Math.round(
	        		durationMilliseconds
		        	/	TimeUnit.HOURS.toMillis(1)
		        );

		    long differenceInMinutos =
		        Math.round( 
	        		durationMilliseconds
		        	/	TimeUnit.MINUTES.toMillis(1)
		        );
		    
		    long differenceInSeconds =
			    Math.round( 
		    		durationMilliseconds
			        /	TimeUnit.SECONDS.toMillis(1)
			    );

		    String differenceString = "";
		    
		    // Get the hours
		    if( differenceInHours >= 1){
    		    differenceInMinutos = differenceInMinutos - 60 * differenceInHours;
		    	differenceString = String.format(AQContext.getResString(R.string.C5_0_call_history_duration_hours_and_min_wc_wc), differenceInHours,differenceInMinutos);
		    }else{
			    // Get the minutes
			    if( differenceInMinutos >= 1 ){
			    	differenceString = String.format(AQContext.getResString(R.string.C5_0_call_history_duration_minutes_wc), differenceInMinutos);
				}else{
					// Get the seconds
				    differenceString = String.format(AQContext.getResString(R.string.C5_0_call_history_duration_seconds_wc), differenceInSeconds);
				}
		    }
		    
		    return differenceString;
		}
	
	/**
	 * Give the difference in days between two time points as long
	 * @param millis1 first time to compare as long
	 * @param millis2 second time to compare as long
	 * @return number of whole days from millis1 to millis2
	 */
	public static long daysDiff(long millis1, long millis2){
		// Truncates toward zero, e.g. 1.9 days gives 1 and -1.9 days gives -1. Day boundaries and
		// DST shifts are not considered.
		return Math.round(( millis2 - millis1)	/	TimeUnit.DAYS.toMillis(1));
	}
	
	/**
	 * Format a date as a time span relative to now with a resolution of days
	 * @param date Input date
	 * @return formatted string
	 */
	public static CharSequence formatDaySpan(Date date) {
		// Day resolution, so the text names days such as "Yesterday" rather than hours.
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS); 
	}
	
	/**
	 * <p>
	 * Generate the Hash values required in Facebook UI.
	 * </p>
	 * <b>(Use it Once)</b>
	 */
	public static void genFacebookHash(Context c){
		PackageInfo info;
		try {
			// Each signing certificate is hashed and logged separately.
			info = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
		      for (Signature signature : info.signatures) {
		            MessageDigest md;
		            md = MessageDigest.getInstance("SHA");
		            md.update(signature.toByteArray());
		            // Base64.DEFAULT appends a newline to the encoded text.
		            String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
		            Log.d("KeyHash:", keyHash);
		        }
			} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
		        // failures are ignored, the hash is only logged
			}
	}
	
	/**
	 * Write a string as a file on the internal filesystem
	 * @param c app context
	 * @param fileContents file content as string
	 * @param fileName name of the file
	 */
	public static void writeStringAsFile(Context c, String fileContents, String fileName) {
		Log.d("WriteFile", "writeStringAsFile: filesDir = "+c.getFilesDir());
	    try {
	        // Relative to getFilesDir(). An existing file is overwritten. If write throws, close
	        // is skipped and the writer stays open.
	        FileWriter out = new FileWriter(new File(c.getFilesDir(), fileName));
	        out.write(fileContents);
	        out.close();
	    } catch (IOException e) {
	        Log.e("WriteFile", "writeStringsAsFile", e); 
	    }
	}
	
	/**
	 * Test if a date is yesterday 
	 * @param when date to test
	 * @return true if date was yesterday.
	 */
	public static boolean isYesterday(long when) {
	    // Uses the device's default time zone for both the given instant and now.
	    Time time = new Time();
	    time.set(when);

	    int thenYear = time.year;
	    int thenMonth = time.month;
	    int thenMonthDay = time.monthDay;

	    time.set(System.currentTimeMillis());
	    // step back one day, rolling over month and year boundaries
	    time.monthDay -= 1;
	    // normalize turns day 0 into the last day of the previous month, e.g. 1 March becomes 28
	    // or 29 February.
	    time.normalize(true);
	    return (thenYear == time.year)
	        && (thenMonth == time.month)
	        && (thenMonthDay == time.monthDay);
	}
	
	
	/**
	 * Format some text in the style used for the credit over view
	 * @param date displayed date
	 * @return String for credit history
	 */
	public static String getCreditHistoryDateStyle(Date date){
		String res = "";
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		
		// Today shows only the time. Yesterday shows a label plus the time. Older dates show the
		// short month, day and year, e.g. "Oct 16, 2013".
		if(DateUtils.isToday(date.getTime())){
			res = getTimeString(cal, true);
        } else if(isYesterday(date.getTime())) {
			res = AQContext.getResString(R.string.C5_0_yesterday) + "\n at " +getTimeString(cal, true);
        } else {
			res = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
            res = res + " " + cal.get(Calendar.DATE);
            res = res + ", " + cal.get(Calendar.YEAR);
        }
		
		return res;
	}
	
	/**
	 * Format a time span with hours and minutes
	 * @param c  context
	 * @param date end date
	 * @return formatted string
	 */
	public static String formatTimeLeft(Context c,Date date){
		 if(date==null){
				return "";
		}
		 long time = date.getTime();
		 
		 long diffMs = time-System.currentTimeMillis();
		 
		 // A time already in the past shows the "soon" text instead of a negative span.
		 if(diffMs<0){ 
			 return c.getString(R.string.C5_0_soon); 
		 }
		 
		 long days = TimeUnit.MILLISECONDS.toDays(diffMs);
		 // All hours left, whole days included. Minutes are the remainder within the hour.
		 // Seconds are computed but not used.
		 long hours = TimeUnit.MILLISECONDS.toHours(diffMs); 
		 long minutes = TimeUnit.MILLISECONDS.toMinutes(diffMs) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diffMs));
		 long seconds = TimeUnit.MILLISECONDS.toSeconds(diffMs) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffMs));
		 
		 // Only more than one whole day shows a date. Up to 47:59 shows as hours and minutes, e.g.
		 // 1 day 3h 5m gives "27:05".
		 if(days>1){
			 SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
			 return df.format(date);
		 }else{
			 return String.format("%02d:%02d", hours, minutes);
		 }
	}

	/**
	 * Format a date to [dd MMMMM  - HH:mm] 
	 * @param d date
	 * @param onlyHourAndMin only format to hour : min
	 * @return formatted string
	 */
	public static String getTimeString(Date d, boolean onlyHourAndMin){
		if(d==null){ return "";}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(d.getTime());
		return getTimeString(c, onlyHourAndMin);
	}
	/**
	 * Format a date to [dd MMMMM  - HH:mm] 
	 * @param c calendar to format
	 * @param onlyHourAndMin only format to hour : min
	 * @return formatted string
	 */
	public static String getTimeString(Calendar c, boolean onlyHourAndMin){
		
		SimpleDateFormat df = new SimpleDateFormat("hh:mma");
		// Follows the device's 12 or 24 hour setting. The 12 hour pattern gives e.g. "02:30PM".
		if(DateFormat.is24HourFormat(AQContext.getContext())){
			df = new SimpleDateFormat("HH:mm");
		}
		
		
		
		String hourAndMin = df.format(new Date(c.getTimeInMillis()));
		if(onlyHourAndMin){
			return hourAndMin;
		}else{
		
			String dateStr = String.format("%02d ",c.get(Calendar.DATE)); 
			// The month name is always English, regardless of the device locale.
			String monthStr = c.getDisplayName(Calendar.MONTH, Calendar.LONG,Locale.US);
			return dateStr+monthStr+" - "+hourAndMin;
		}
	}
	
	//E2_0_chat_cta_average_min_wc
	//E2_0_chat_cta_average_hour_wc
	/**
	 * Get <b>String</b> Minutes or Hour
	* depending on the Time
	* @param timeInMin
	 * @return either Minutes or Hour as String
	*/
	public static String getHourMinTimeAsSting(int timeInMin){
		String text;
		// 120 minutes and above switch to whole hours, truncated, e.g. 179 gives 2 hours. Up to
		// 119 is shown in minutes.
		if(timeInMin > 119)
		{
			int hour = timeInMin / 60;
			text = String.format(AQContext.getResString(R.string.E2_0_chat_cta_average_hour_wc), hour);
		}
		else{
			text = String.format(AQContext.getResString(R.string.E2_0_chat_cta_average_min_wc),timeInMin);
		}
		return text;
	}

	/**
	 * A simple util to format a simple date into a String in the format dd.MM.yyyy
	 * @param time date to format
	 * @return formatted date, or an empty String if time is null
	 */
	public static String getDateString(Date time) {
		if(time==null)
			return "";
		String myFormat = "dd.MM.yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
		String stringDate= sdf.format(time);

		return stringDate;
	}
}
