// Stand-in for Google's IAB v3 helper IabResult (response code and message).
package com.utils.iab;

public class IabResult {
    private final int response;
    private final String message;

    IabResult(int response, String message) {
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
        // Shows the raw code; the sample shows its description instead.
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
