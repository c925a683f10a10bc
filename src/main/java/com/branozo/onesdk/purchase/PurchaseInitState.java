/*
 * Setup stages of a purchase platform: not started, running, succeeded, failed.
 */
package com.branozo.onesdk.purchase;

public enum PurchaseInitState {
    UnInited,
    Initing,
    InitedSuccess,
    InitedFail
}
