/*
 * Pairs a response code with a message. Success means code 0, so every non-zero code, including
 * the helper's negative ones, is a failure.
 */
package com.fensavio.plan.a;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success) or one of
 * IabHelper's own negative codes, with a message for it.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is added to the message, e.g. "User canceled." with -1005 becomes "User
        // canceled. (response: -1005)".
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public String toString() { return "IabResult: " + getMessage(); }
}
