// Stand-in for Google Play services' ConnectionResult: a failed connection whose resolution is the
// sign-in screen; not the real library.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;

    private final int _errorCode;
    private final Intent _resolution;

    public ConnectionResult(int errorCode, Intent resolution) {
        _errorCode = errorCode;
        _resolution = resolution;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public boolean hasResolution() {
        return _resolution != null;
    }

    /**
     * Starts the sign-in screen for result and marks a sign-in as pending: the game connects again
     * only when that screen returns RESULT_OK, so GoogleApiClient.connect takes the next connect as
     * signed in.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(_resolution, requestCode);
        activity.getSharedPreferences("com.google.android.gms", Context.MODE_PRIVATE).edit()
                .putBoolean("sign_in_pending", true).apply();
    }
}
