/*
 * Stages of one purchase; their order fixes the numbers PurchaseResult sends.
 */
package com.branozo.onesdk.purchase;

public enum PurchaseState {
    Start,
    Purchasing,
    Success,
    Fail,
    Cancel
}
