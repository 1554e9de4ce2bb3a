/*
 * Wraps the Play Billing client in a single shared instance whose progress callers read from
 * public status fields rather than from callbacks. Construction registers a fixed list of one-time
 * product IDs and calls init, which builds the client and starts the connection. A successful
 * setup runs queryProductDetails, which caches the returned ProductDetails; purchase later looks
 * products up in that cache by ID. Store results arrive in onPurchasesUpdated, which hands each
 * purchase to handlePurchase to be acknowledged or consumed, and those async replies move
 * purchaseStatus to succeed or fail. connectStatus, purchaseStatus and message are shared by all
 * callbacks, so whichever reply runs last overwrites them.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

public class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener
{
    /**
     * Connection states written by init, onBillingSetupFinished, onBillingServiceDisconnected and
     * retryConnect.
     */
    public enum connectStatusTypes{
        waiting,
        connecting,
        connected,
        fail,
        disconnected,
    }
    /**
     * Purchase progress: purchase sets connecting, onPurchasesUpdated sets verifying, canceled or
     * fail, and the acknowledge or consume reply sets succeed or fail; waiting is only the initial
     * value.
     */
    public enum purchaseStatusTypes{
        waiting,
        connecting,
        verifying,
        succeed,
        canceled,
        fail,
    }

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private volatile static BillingManager INSTANCE;
    String TAG = "BillingManager";
    private final Activity activity;
    BillingClient billingClient;
    List<String> productIds;
    /**
     * Stays null until the first OK, non-empty product-details reply, so until then
     * getProductDetail finds nothing and purchase returns null.
     */
    public List<ProductDetails> productDetails;
    /**
     * Product ID most recently passed to purchase whose details were found; set before the billing
     * flow launches.
     */
    String purchasedId;
    /**
     * Debug message from the latest acknowledge or consume reply.
     */
    String purchasedMessage;
    public connectStatusTypes connectStatus = connectStatusTypes.waiting;
    public purchaseStatusTypes purchaseStatus = purchaseStatusTypes.waiting;
    /**
     * Last debug message from any billing reply, or a fixed text once connection retries run out.
     */
    String message = "None";
    /**
     * retryConnect increments tries before comparing, so with maxTries at 3 the first two calls
     * reconnect and the third gives up and marks the manager disconnected.
     */
    int maxTries = 3;
    int tries = 0;

    /**
     * An ID missing from this list can't be bought, because purchase only finds details for IDs
     * the query returned. The connection starts as soon as the object is built.
     */
    public BillingManager(Activity _activity)
    {
        activity = _activity;
        productIds = new ArrayList<>();
        productIds.add("com.manodio.swatandzombiess2.cristal0");
        productIds.add("com.manodio.swatandzombiess2.cristal1");
        productIds.add("com.manodio.swatandzombiess2.cristal2");
        productIds.add("com.manodio.swatandzombiess2.cristal3");
        productIds.add("com.manodio.swatandzombiess2.cristal4");
        productIds.add("com.manodio.swatandzombiess2.cristal5");
        productIds.add("com.manodio.swatandzombiess2.cristal0.40");
        productIds.add("com.manodio.swatandzombiess2.ad.noad");
        productIds.add("com.manodio.swatandzombiess2.cristal1.noad");
        productIds.add("com.manodio.swatandzombiess2.cristal2.noad");
        productIds.add("com.manodio.swatandzombiess2.cristal3.noad");
        productIds.add("com.manodio.swatandzombiess2.cristal2.sale5");
        productIds.add("com.manodio.swatandzombiess2.cristal2.sale3");
        productIds.add("com.manodio.swatandzombiess2.cristal3.sale5");
        productIds.add("com.manodio.swatandzombiess2.cristal4.sale5");
        productIds.add("com.manodio.swatandzombiess2.cristal5.sale5");
        productIds.add("com.manodio.swatandzombiess2.slot1");
        productIds.add("com.manodio.swatandzombiess2.slot2");
        productIds.add("com.manodio.swatandzombiess2.slotall");
        productIds.add("com.manodio.swatandzombiess2.slotall.sale5");
        productIds.add("com.manodio.swatandzombiess2.slot2.sale5");
        productIds.add("com.manodio.swatandzombiess2.slot2.sale2");
        init();
    }

    /**
     * Creates the manager on the first call only; the Activity passed on later calls is ignored,
     * so billing flows always launch on the first Activity.
     */
    public static BillingManager getInstance(Activity activity)
    {
        if (INSTANCE == null) {
            synchronized (BillingManager.class) {
                if (INSTANCE == null)INSTANCE = new BillingManager(activity);
            }
        }
        return INSTANCE;
    }

    void init(){
        connectStatus = connectStatusTypes.waiting;

        // The client reports purchase results to this object's onPurchasesUpdated, and pending
        // one-time purchases are allowed.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts()
                                .build()
                )
                .build();

        // Starts the connection with this object as the state listener, so setup and disconnect
        // events land in the overrides below.
        if (!billingClient.isReady()) {
            Log.d(TAG, "[IAP] BillingClient: Start connection...");
            connectStatus = connectStatusTypes.waiting;
            billingClient.startConnection(this);
        }
    }

    /**
     * Opens the store purchase screen for a product cached by queryProductDetails. Returns null
     * without launching when the details are absent, otherwise the launch result, which only
     * reports whether the screen opened; the actual outcome arrives later in onPurchasesUpdated.
     */
    public BillingResult purchase(String productID){
        ProductDetails productDetail = getProductDetail(productID);
        if(productDetail == null) return null;

        BillingResult billingResult;
        purchasedId = productID;
        // Every ID is queried as INAPP, so cached details carry the inapp type and normally take
        // the else branch.
        if( productDetail.getProductType().equals("subs") ){
            String offerToken = productDetail.getSubscriptionOfferDetails().get(0).getOfferToken();
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of( BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetail)
                            .build() );
            billingResult = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build());
        }else{
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of( BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetail)
                            .build() );
            billingResult = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build());
        }
        // Set after launchBillingFlow whatever code it returned; only onPurchasesUpdated moves it
        // on.
        purchaseStatus = purchaseStatusTypes.connecting;

        Log.i(TAG, "구매 시작 " + billingResult + " / " +  productDetail.getProductId());

        return  billingResult;
    }

    /**
     * Asks for the details of every ID in productIds as one-time (INAPP) products in a single
     * request; the reply runs on the listener below.
     */
    void queryProductDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        for(String productId : productIds){
            QueryProductDetailsParams.Product newProduct =
                    QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            productList.add(newProduct);
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         QueryProductDetailsResult queryProductDetailsResult) {
                        // check billingResult
                        // process returned productDetailsList
                        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();

                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        Log.i(TAG, "onProductDetailsResponse = " + responseCode);
                        message = debugMessage;
                        // Only an OK reply with at least one product replaces productDetails; an
                        // empty or failed reply keeps the earlier list or null. IDs the store
                        // doesn't know are simply missing from the list.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            if (!productDetailsList.isEmpty()) {

                                Log.i(TAG, "onProductDetailsResponse productDetailsList size =" + productDetailsList.size());
                                for (ProductDetails productDetails : productDetailsList) {
                                    Log.i(TAG, "\n" + productDetails.getProductId());
                                    Log.i(TAG, "\n" + productDetails.getProductType());
                                    Log.i(TAG, "\n" + productDetails.getDescription());
                                    Log.i(TAG, "\n" + productDetails.getName());
                                }

                                productDetails = productDetailsList;
                                Log.i(TAG, "onProductDetailsResponse productDetails =" + productDetails);
                            }
                        } else {
                            Log.wtf(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                        }
                    }
                }
        );
    }

    /**
     * Handles both the first connection and retries: OK marks connected and fetches product
     * details, and any other code marks fail and goes through the bounded retry.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.i(TAG, "[IAP] onBillingSetupFinished: code = " + responseCode + " " + debugMessage);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            connectStatus = connectStatusTypes.connected;
            Log.i(TAG, "[IAP] connected...");
            queryProductDetails();
        }else{
            connectStatus = connectStatusTypes.fail;
            retryConnect();
        }
    }
    /**
     * Called when an established connection drops; reconnects through the same bounded retry as a
     * failed setup.
     */
    @Override
    public void onBillingServiceDisconnected() {
        connectStatus = connectStatusTypes.disconnected;
        Log.i(TAG, "[IAP] onBillingServiceDisconnected...");
        retryConnect();
    }
    /**
     * Reconnects with a new listener that forwards setup to onBillingSetupFinished and calls
     * retryConnect again on disconnect, so setup failures and disconnects share one tries counter.
     * With maxTries 3, tries reaches 1 and 2 with reconnects, and at 3 it stops, leaving
     * connectStatus disconnected and the fixed message.
     */
    void retryConnect(){
        if(++tries >= maxTries){
            connectStatus = connectStatusTypes.disconnected;
            message = "Fail to connect...";
            return;
        }
        connectStatus = connectStatusTypes.waiting;
        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingServiceDisconnected() {
                Log.i(TAG, "[IAP] onBillingServiceDisconnected...");
                retryConnect();
            }
            public void onBillingSetupFinished(BillingResult billingResult) {
                BillingManager.this.onBillingSetupFinished(billingResult);
            }
        });
    }

    /**
     * OK with a non-null list sets verifying and passes each purchase to handlePurchase; a user
     * cancel sets canceled; any other code, or OK with a null list, sets fail. Both non-OK
     * branches copy the debug message to message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            // You need to acknowledgePurchase when the purchase state is PurchaseState.PURCHASED.
            Log.i(TAG, "구매 성공 !! : " + billingResult.getDebugMessage());
            purchaseStatus = purchaseStatusTypes.verifying;
            for (Purchase purchase : purchases)
            {
                handlePurchase(purchase);
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            Log.i(TAG, "<결제 취소>");
            purchaseStatus = purchaseStatusTypes.canceled;
            message = billingResult.getDebugMessage();
        }
        else
        {
            Log.i(TAG, "<오류 코드> = " + billingResult.getResponseCode() + " / " + billingResult.getDebugMessage());
            Log.i(TAG, "<오류 코드> purchases = " + purchases);
            purchaseStatus = purchaseStatusTypes.fail;
            message = billingResult.getDebugMessage();
        }
    }

    /**
     * Purchases in any state other than PURCHASED, such as pending ones, are left untouched, and
     * purchaseStatus stays verifying.
     */
    void handlePurchase(Purchase purchase) {
        Log.i(TAG, "ProductID = " + purchase.getProducts());
        Log.i(TAG, "토큰값 = " + purchase.getPurchaseToken());
        // Purchase retrieved from BillingClient#queryPurchasesAsync or your PurchasesUpdatedListener.
        String productId = purchase.getProducts().toString();
        // Matches substrings in the string form of the purchase's product list. For example, an ID
        // ending in .slot2 contains .slot and is acknowledged, while one ending in .cristal3 or
        // .cristal1.noad matches none of the four patterns and is consumed.
        boolean isNonConsumable = productId.contains(".ad") || productId.contains(".slot") || productId.contains(".nocosume") || productId.contains(".sub");
        if ( isNonConsumable ) {
            Log.i(TAG, "비소비성 아이템");
            // 비소비성 아이템의 구매 정보가 없는 경우에만 결제를 처리
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Log.i(TAG, "비소비성 아이템 구매확인");
                // An already acknowledged purchase is skipped, and no reply then updates
                // purchaseStatus.
                if (!purchase.isAcknowledged()) {
                    acknowledge( purchase.getPurchaseToken() );
                }
            }
        }else{
            Log.i(TAG, "소비성 아이템");
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                consume( purchase.getPurchaseToken() );
            }
        }
    }

    /**
     * Confirms a non-consumable purchase. OK sets succeed; ITEM_NOT_OWNED is only logged, leaving
     * purchaseStatus unchanged; any other code sets fail.
     */
    void acknowledge(String purchaseToken){
        Log.i(TAG, "비소비성 아이템 구매확인 !!");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            public void onAcknowledgePurchaseResponse(BillingResult billingResult)
            {
                message = billingResult.getDebugMessage();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG, "acknowledge 성공 !!");
                    purchaseStatus = purchaseStatusTypes.succeed;
                    purchasedMessage = billingResult.getDebugMessage();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                {
                    Log.d(TAG, "Acknowledgement failed with ITEM_NOT_OWNED");
                }else{
                    Log.i(TAG, "acknowledge 실패 ㅜㅜ");
                    purchaseStatus = purchaseStatusTypes.fail;
                    purchasedMessage = billingResult.getDebugMessage();
                }
            }
        });

    }
    /**
     * Consumes a purchase so the same product can be bought again. The reply sets succeed on OK
     * and fail otherwise, and stores its debug message in both message and purchasedMessage.
     */
    void consume(String purchaseToken){
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                message = billingResult.getDebugMessage();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(TAG,"사용끝 + " + purchaseToken);
                    purchaseStatus = purchaseStatusTypes.succeed;
                    purchasedMessage = billingResult.getDebugMessage();
                }else{
                    Log.i(TAG, "소모에 실패 " + billingResult.getResponseCode() + " 대상 상품 " + purchaseToken);
                    purchaseStatus = purchaseStatusTypes.fail;
                    purchasedMessage = billingResult.getDebugMessage();
                }
            }
        });
    }

    /**
     * Linear search by exact product ID; returns null when the cache is unset or lacks the ID.
     */
    ProductDetails getProductDetail(String productID){
        if(productDetails == null) return null;
        for (ProductDetails detail : productDetails) {
            if( detail.getProductId().equals(productID) ){
                return detail;
            }
        }
        return null;
    }

    /**
     * Holds the last non-empty INAPP purchase list from queryPurchase; an empty reply keeps the
     * earlier list.
     */
    List<Purchase> queryPurchaseList = new ArrayList<>();
    /**
     * Runs two independent queries whose replies may arrive in either order. Owned INAPP purchases
     * are only logged and stored in queryPurchaseList, while owned subscription purchases go
     * through handlePurchase and may be acknowledged or consumed.
     */
    void queryPurchase()
    {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType( BillingClient.ProductType.INAPP ).build(),
                new PurchasesResponseListener(){
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> purchaseList){
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Process the result.
                            Log.i(TAG,"INAPP 쿼리 성공 !! : (" + purchaseList.size() + ") " + purchaseList);
                            if(purchaseList.size() > 0){
                                Log.i(TAG,"purchaseList.size() = " + purchaseList.size());

                                for (Purchase _iap : purchaseList) {
                                    Log.i(TAG,"구매 리스트 : " + _iap);
                                }
                                queryPurchaseList = purchaseList;
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
                        {
                            Log.i(TAG, "<결제 취소>");
                            message = billingResult.getDebugMessage();
                        }
                        else
                        {
                            Log.i(TAG, "<오류 코드> = " + billingResult.getResponseCode() + " / " + billingResult.getDebugMessage());
                            message = billingResult.getDebugMessage();
                        }
                    }
                }
        );
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType( BillingClient.ProductType.SUBS ).build(),
                new PurchasesResponseListener(){
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> purchaseList){
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null)
                        {
                            Log.i(TAG, "SUB QUERY 성공 !! : " + purchaseList);
                            // Each owned subscription passes through the same substring test as a
                            // fresh purchase, so its product ID decides between acknowledge and
                            // consume.
                            if(purchaseList.size() > 0){
                                for(int i=0;i < purchaseList.size(); i++) {
                                    handlePurchase(purchaseList.get(i));
                                }
                            }
                        }
                        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
                        {
                            Log.i(TAG, "<결제 취소>");
                            message = billingResult.getDebugMessage();
                        }
                        else
                        {
                            Log.i(TAG, "<오류 코드> = " + billingResult.getResponseCode() + " / " + billingResult.getDebugMessage());
                            message = billingResult.getDebugMessage();
                        }
                    }
                }
        );
    }
}
