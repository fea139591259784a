/*
 * Stand-in for Google Play services' ConnectionResult. SIGN_IN_REQUIRED and RESOLUTION_REQUIRED
 * have a resolution: a sign-in activity started for result on the given Activity.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int RESOLUTION_REQUIRED = 6;

    /** The action of the sign-in activity that a resolution starts. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.common.SIGN_IN";

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return null;
    }

    public boolean hasResolution() {
        return errorCode == SIGN_IN_REQUIRED || errorCode == RESOLUTION_REQUIRED;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution()) {
            return;
        }
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + errorCode + "}";
    }
}
