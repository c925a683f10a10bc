package com.branozo.onesdk.platform.permission;

public interface RequestPermissionListener {
    /**
     * @param code 100 all granted, 200 refused (msg: the refused permissions joined by commas),
     *             301 back from the app's settings page (msg: those still not granted)
     */
    void requestComplete(int code, String msg);
}
