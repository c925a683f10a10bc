/*
 * Runs one permission round at a time for an activity. requestPermission remembers the list and
 * the alert choice, then asks the system with request code 3001; onRequestPermissionsResult turns
 * the answer into a listener code. A refusal either reports 200 at once or, when alerts are
 * allowed, shows a dialog whose two buttons lead to 200 or to the settings page. The settings page
 * is opened with request code 3002, and onActivityResult reports 301 with what is still missing
 * once the player returns. Both result methods ignore other request codes, so the activity can
 * forward all of its results here.
 */
package com.branozo.onesdk.platform.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.branozo.onesdk.R;
import com.branozo.onesdk.utils.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests runtime permissions for an activity and reports the outcome to its
 * listener. The activity forwards its permission and activity results here.
 */
public class PermissionHelper {
    public static final int CODE_GRANTED = 100;
    public static final int CODE_REFUSED = 200;
    public static final int CODE_BACK_FROM_SETTING = 301;

    /**
     * These request codes pick out this helper's own results among those the activity forwards, so
     * they must not clash with the activity's other codes.
     */
    private static final int PERMISSION_REQUEST_CODE = 3001;
    private static final int SETTING_REQUEST_CODE = 3002;

    private Activity _activity;
    private RequestPermissionListener _listener;
    /**
     * State of the current round: each requestPermission call overwrites the flag and the list, so
     * overlapping rounds share them.
     */
    private boolean _bNoNeedToAlert = false;
    /**
     * The list that is checked again when the player comes back from the settings page.
     */
    private List<String> _settingPermissions = new ArrayList<String>();
    private List<String> _requestPermissions = new ArrayList<String>();

    public PermissionHelper(Activity activity, RequestPermissionListener listener) {
        _activity = activity;
        _listener = listener;
    }

    /**
     * Returns the permissions of the list that are not granted yet.
     */
    public List<String> checkPermission(List<String> permissions) {
        List<String> notGranted = new ArrayList<String>();
        for (String permission : permissions) {
            // Each permission is checked on its own and kept in input order; for example, [CAMERA,
            // RECORD_AUDIO] with only CAMERA granted returns [RECORD_AUDIO].
            if (AndroidUtil.checkSelfPermission4ContextCompat(_activity, permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        return notGranted;
    }

    public void requestPermission(List<String> permissions) {
        requestPermission(permissions, false);
    }

    /**
     * Asks the system for the permissions. With bNoNeedToAlert false, a refusal first asks the
     * player whether to open the app's settings page.
     */
    public void requestPermission(List<String> permissions, boolean bNoNeedToAlert) {
        _bNoNeedToAlert = bNoNeedToAlert;
        _requestPermissions = permissions;
        // An empty list reports granted at once and shows no system dialog, so no
        // onRequestPermissionsResult follows.
        if (permissions.isEmpty()) {
            _listener.requestComplete(CODE_GRANTED, "");
            return;
        }
        // The answer arrives later through onRequestPermissionsResult, which the activity must
        // forward here.
        AndroidUtil.requestPermissions4ActivityCompat(_activity,
                permissions.toArray(new String[permissions.size()]), PERMISSION_REQUEST_CODE);
    }

    /**
     * Opens the app's settings page; coming back from it reports 301.
     */
    public void toSystemSettingView(List<String> permissions) {
        _settingPermissions = permissions;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens this app's own details page rather than the list of apps.
        intent.setData(Uri.parse("package:" + _activity.getPackageName()));
        // The return from the settings page comes back in onActivityResult with code 3002,
        // whatever the player did there.
        _activity.startActivityForResult(intent, SETTING_REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // A cancelled request comes back with empty arrays: it refuses what was asked and is still missing.
        final boolean cancelled = permissions.length == 0;
        // checkPermission returns a new list, so the loop below can add to it; with empty arrays
        // the loop adds nothing.
        final List<String> refused = cancelled ? checkPermission(_requestPermissions) : new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            // A missing grantResults entry counts as refused; for example, [A, B] with results
            // [GRANTED, DENIED] gives refused [B].
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                refused.add(permissions[i]);
            }
        }
        // A cancelled round never reports granted, even when nothing is still missing; it goes on
        // to the refusal path with an empty list.
        if (refused.isEmpty() && !cancelled) {
            _listener.requestComplete(CODE_GRANTED, "");
        } else if (_bNoNeedToAlert) {
            _listener.requestComplete(CODE_REFUSED, TextUtils.join(",", refused));
        } else {
            // The dialog cannot be dismissed, so one of the two buttons decides the outcome;
            // refused is final so the handlers can read it after this method returns.
            new AlertDialog.Builder(_activity)
                    .setTitle(R.string.setting_alert_title)
                    .setMessage(R.string.setting_alert_msg)
                    .setPositiveButton(R.string.setting_alert_yes_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing yes reports nothing now; the return from the settings page
                            // later reports 301.
                            toSystemSettingView(refused);
                        }
                    })
                    .setNegativeButton(R.string.setting_alert_no_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            _listener.requestComplete(CODE_REFUSED, TextUtils.join(",", refused));
                        }
                    })
                    .setCancelable(false).show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTING_REQUEST_CODE) {
            // The missing permissions are checked afresh, because the player may have granted some
            // on the settings page; an empty string means all are granted now.
            _listener.requestComplete(CODE_BACK_FROM_SETTING, TextUtils.join(",", checkPermission(_settingPermissions)));
        }
    }
}
