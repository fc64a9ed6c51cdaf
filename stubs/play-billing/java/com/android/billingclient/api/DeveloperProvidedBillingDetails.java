// Stand-in for com.android.billingclient.api.DeveloperProvidedBillingDetails of the Google Play
// Billing Library (not served by any registry here): what the user chose to buy through the
// developer's billing option, and the link it opens.
package com.android.billingclient.api;

import java.util.List;

public final class DeveloperProvidedBillingDetails {
    private final List<Product> products;
    private final String linkUri;
    private final String originalExternalTransactionId;

    DeveloperProvidedBillingDetails(List<Product> products, String linkUri, String originalExternalTransactionId) {
        this.products = products;
        this.linkUri = linkUri;
        this.originalExternalTransactionId = originalExternalTransactionId;
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getLinkUri() {
        return linkUri;
    }

    public String getOriginalExternalTransactionId() {
        return originalExternalTransactionId;
    }

    public static final class Product {
        private final String id;
        private final String offerToken;
        private final String type;

        Product(String id, String offerToken, String type) {
            this.id = id;
            this.offerToken = offerToken;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public String getType() {
            return type;
        }
    }
}
