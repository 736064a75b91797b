package com.elvalio.billing.v3;

/**
 * The outcome of a billing operation: the store's response code, or one of IabHelper's own
 * (negative) codes, and a message that names it.
 */
public class IabResult {

    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        String description = IabHelper.getResponseDesc(response);
        if (message == null || message.trim().length() == 0) {
            mMessage = description;
        } else {
            mMessage = message + " (" + description + ")";
        }
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
