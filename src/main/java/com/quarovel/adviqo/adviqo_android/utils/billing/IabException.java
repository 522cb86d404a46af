package com.quarovel.adviqo.adviqo_android.utils.billing;

/**
 * Thrown by the blocking IabHelper calls; carries the failed IabResult.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    /**
     * The result's toString becomes the message, so logs show both the code and the text.
     */
    public IabException(IabResult result) {
        super(result.toString());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
