package com.quarovel.adviqo.adviqo_android.utils.billing;

/**
 * Result of an in-app billing operation: a Play response code (0 = OK) or one of the negative
 * IabHelper codes, plus a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    /**
     * Only Play's 0 counts as success; every other Play code and all negative helper codes are
     * failures.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
