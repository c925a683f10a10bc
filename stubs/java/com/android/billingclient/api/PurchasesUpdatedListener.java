// Stand-in for the Google Play Billing Library's listener for billing flow results. Not the real
// library.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
