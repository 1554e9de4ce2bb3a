// Stand-in for Google Play Billing's BillingClient: it plays the Play Store's part in memory, holding the
// purchases owned on this device. Every listener is answered later on the main looper, as the library does.
// It answers unpaid: only a test's own call to payForTests makes a purchase go through.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private static boolean pays = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Purchase> owned = new ArrayList<>();
    private PurchasesUpdatedListener listener;
    private boolean ready = false;

    public static void payForTests(boolean paid) { pays = paid; }

    /**
     * The context goes unused; Play Billing binds to the store service with it.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    /**
     * Setup always succeeds, and onBillingServiceDisconnected is never called here.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    /**
     * Answers with details for every id asked for, where Play Billing returns only products set up
     * in the store.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        mainHandler.post(() -> detailsListener.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(details)));
    }

    /**
     * Shows no purchase screen, ignores the activity and skips the readiness check, where Play
     * Billing answers SERVICE_DISCONNECTED before connecting.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        mainHandler.post(() -> {
            if (!pays) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was not paid"), null);
                return;
            }
            Purchase purchase = new Purchase(product.getProductId(), product.getProductType(), UUID.randomUUID().toString());
            owned.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase purchase = findOwned(params.purchaseToken);
        owned.remove(purchase);
        mainHandler.post(() -> consumeListener.onConsumeResponse(ownedResult(purchase), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        Purchase purchase = findOwned(params.purchaseToken);
        if (purchase != null) purchase.acknowledged = true;
        mainHandler.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(ownedResult(purchase)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (purchase.productType.equals(params.productType)) purchases.add(purchase);
        }
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    private Purchase findOwned(String purchaseToken) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) return purchase;
        }
        return null;
    }

    private static BillingResult ownedResult(Purchase purchase) {
        return purchase != null ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned");
    }

    public static final class Builder {
        private final BillingClient client = new BillingClient();

        public Builder setListener(PurchasesUpdatedListener listener) {
            client.listener = listener;
            return this;
        }

        /**
         * The params are ignored, as no purchase is ever pending here.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public BillingClient build() { return client; }
    }
}
