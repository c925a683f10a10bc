// Stand-in for the Google Play Billing Library's BillingFlowParams: the product a flow sells. Not
// the real library.
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails _skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        _skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails _skuDetails;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            _skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(_skuDetails);
        }
    }
}
