/*
 * Runs one scan per launch: onCreate asks for a camera picture, onActivityResult decodes it with
 * ZXing, and report hands the outcome to the listener QrCodeScanUtil stored, then closes the
 * activity. The listener is cleared before it is called, so each listener hears one result and
 * every further scan needs a new QrCodeScanUtil.scan.
 */
package com.branozo.onesdk.platform.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Asks the system camera app for a picture, decodes the QR code in it and reports to
 * QrCodeScanUtil's listener, then finishes.
 */
public class QrCodeScanActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after a recreation such as a rotation, the capture is already
        // under way and its result still arrives.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, a failed capture or missing extras all report state 0.
        if (resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            report(0, "");
            return;
        }
        // The camera app hands back a thumbnail in the "data" extra.
        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // RGBLuminanceSource takes the ARGB pixels row by row, so the stride passed to
            // getPixels equals the width.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            report(1, new QRCodeReader().decode(binaryBitmap).getText());
        } catch (Exception e) {
            report(-1, "No QR code found");
        }
    }

    /**
     * The state values follow CodeScanListener: 1 decoded, -1 no code found, 0 cancelled; the
     * listener's boolean answer is not used.
     */
    private void report(int state, String text) {
        CodeScanListener listener = QrCodeScanUtil._listener;
        // Clearing before the call means that if the listener starts a new scan, the new listener
        // it stores is kept.
        QrCodeScanUtil._listener = null;
        if (listener != null) {
            listener.scanComplete(state, text);
        }
        finish();
    }
}
