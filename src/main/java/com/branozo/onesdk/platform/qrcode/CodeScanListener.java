package com.branozo.onesdk.platform.qrcode;

/**
 * 扫码结果: state 1 with the decoded text, -1 with a message when no code is found, 0 when cancelled.
 */
public interface CodeScanListener {
    boolean scanComplete(int state, String text);
}
