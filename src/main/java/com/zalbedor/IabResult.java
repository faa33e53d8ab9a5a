package com.zalbedor;

/*
 * Part of the in-app billing stand-in (IabHelper, IabResult, Inventory, SkuDetails): the store's
 * billing service can't be had here, and the stand-in never reports anything bought.
 */

/** The outcome of a billing operation: a response code (0 = OK) and a message. */
public class IabResult {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
