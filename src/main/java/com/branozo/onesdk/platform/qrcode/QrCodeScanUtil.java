package com.branozo.onesdk.platform.qrcode;

import android.app.Activity;
import android.content.Intent;

/**
 * 扫描二维码. The listener is kept here until QrCodeScanActivity reports to it.
 */
public class QrCodeScanUtil {
    static CodeScanListener _listener;

    public static void scan(Activity activity, CodeScanListener listener) {
        _listener = listener;
        activity.startActivity(new Intent(activity, QrCodeScanActivity.class));
    }
}
