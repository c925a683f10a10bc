// Stand-in for the Google Play Billing Library's ConsumeParams: the token of the purchase to
// consume. Not the real library.
package com.android.billingclient.api;

public class ConsumeParams {
    final String _purchaseToken;

    private ConsumeParams(String purchaseToken) {
        _purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String _purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            _purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(_purchaseToken);
        }
    }
}
