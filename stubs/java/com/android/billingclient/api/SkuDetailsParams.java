// Stand-in for the Google Play Billing Library's SkuDetailsParams: the product ids and type to
// query. Not the real library.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    final List<String> _skus;
    final String _type;

    private SkuDetailsParams(List<String> skus, String type) {
        _skus = skus;
        _type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> _skus;
        private String _type;

        public Builder setSkusList(List<String> skus) {
            _skus = skus;
            return this;
        }

        public Builder setType(String type) {
            _type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(_skus, _type);
        }
    }
}
