/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: an error dialog for the codes that
 * the user can act on (service missing, update required, disabled), null for the others.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                message = "Get Google Play services";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "Update Google Play services";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "Enable Google Play services";
                break;
            default:
                return null;
        }
        return new AlertDialog.Builder(activity).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).create();
    }
}
