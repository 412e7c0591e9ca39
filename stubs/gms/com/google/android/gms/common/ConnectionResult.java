// Stand-in for Google Play services, a host program that cannot run here: the result of a failed
// connection. The stand-in client never fails, so nothing makes one.
package com.google.android.gms.common;

public class ConnectionResult {
    private final String errorMessage;

    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
