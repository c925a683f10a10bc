package com.branozo.onesdk.purchase;

import com.branozo.onesdk.PlatformEnum;

public interface PurchaseListener {
    void initComplete(PlatformEnum platform, PurchaseInitState state);

    /**
     * jsonProducts is a JSON array of the products' details.
     */
    void updateProducts(String jsonProducts);

    void payComplete(PurchaseResult result);

    void certificationCallback(String jsonData);
}
