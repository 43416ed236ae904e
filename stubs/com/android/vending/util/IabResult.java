/*
 * Stand-in for Google's in-app billing helper and the Play Store behind it,
 * which can't be had here: the result of one billing operation.
 */
package com.android.vending.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // The real class also describes the response in words.
        return message + " (response: " + response + ")";
    }
}
