/*
 * Exception that carries a numeric reason code, unknown (0) by default or network (1), and logs
 * its message at error level as soon as it is constructed.
 */
package com.quarovel.adviqo.adviqo_android.model;

import com.quarovel.adviqo.adviqo_android.logging.Logg;

/**
 * Application specific exception class.
 */
public class AQParseException extends Exception {

    private static final String TAG=AQParseException.class.getSimpleName();
    private int mReason=0;

    public static int EXCEPTION_REASON_UNKNOWN=0;
    public static int EXCEPTION_REASON_NETWORK=1;


    public AQParseException(String detailMessage, int reason) {
        super(detailMessage);
        mReason=reason;

        Logg.e(TAG, detailMessage);
    }
    
    
    public int getExceptionReason(){
    	return mReason;
    }
}
