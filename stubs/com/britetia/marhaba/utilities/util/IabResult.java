/*
 * Stand-in for in-app billing (the Google Play billing client behind the premium avatars): no
 * billing service can be had here, so it answers unpaid. Only the members AvatarActivity calls.
 */
package com.britetia.marhaba.utilities.util;

public class IabResult {

    static final int OK = 0;
    static final int BILLING_UNAVAILABLE = 3;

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
        return response == OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
