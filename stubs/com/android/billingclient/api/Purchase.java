// Stand-in for Google Play Billing's Purchase: one product bought on this device.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    final String productType;
    private final String productId;
    private final String purchaseToken;
    boolean acknowledged = false;

    Purchase(String productId, String productType, String purchaseToken) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() { return Collections.singletonList(productId); }

    public String getPurchaseToken() { return purchaseToken; }

    /**
     * Always PURCHASED here; Play Billing can also report a pending purchase.
     */
    public int getPurchaseState() { return PurchaseState.PURCHASED; }

    public boolean isAcknowledged() { return acknowledged; }
}
