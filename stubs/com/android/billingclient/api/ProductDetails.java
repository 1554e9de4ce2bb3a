// Stand-in for Google Play Billing's ProductDetails. The stand-in store has no catalogue of titles:
// a product's name and description are its id.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        // A subscription gets one offer, tokened with its id plus .offer, where Play Billing lists
        // the offers set up in the store.
        subscriptionOfferDetails = productType.equals(BillingClient.ProductType.SUBS)
                ? Collections.singletonList(new SubscriptionOfferDetails(productId + ".offer")) : null;
    }

    public String getProductId() { return productId; }

    public String getProductType() { return productType; }

    public String getName() { return productId; }

    public String getDescription() { return productId; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return subscriptionOfferDetails; }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) { this.offerToken = offerToken; }

        public String getOfferToken() { return offerToken; }
    }
}
