/*
 * Static helpers drive a Google Play Billing purchase through the client held by
 * GoogleBillingManager. A product query splits a comma-separated id string and asks the client for
 * details. The reply goes to a GoogleBillingListener, which may call onOpenGooglePlay to show the
 * purchase screen. Purchased items are cached in PurchaseMap by their first product id so that
 * tryConsume can later consume them by id alone. onConsumeAsync instead consumes a given purchase
 * directly and reports the result back to the listener. Logging goes through LogI, which stays
 * silent unless LogLevel is above zero.
 */
package com.bririza.googlepay;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GoogleBillHelper {

    public static final String TAG = "MSdkPay";

    /**
     * Zero or below turns LogI off and any positive value turns it on; no other levels are
     * distinguished.
     */
    public static int LogLevel = 0;
    public static void setLogLevel(int level)
    {
        LogLevel = level;
    }

    /**
     * Each comma-separated id becomes one query entry of type skuType. userData is passed
     * untouched to listener.onProductDetailsSus, where a non-empty value starts a purchase of the
     * first product returned. A null productId returns with no callback at all.
     */
    public static void onQuerySkuDetailsAsync(final GoogleBillingListener listener, String skuType, String productId, final String userData) {
        if (productId == null)
            return;

        String[] productList = productId.split(",");
        // String.split drops trailing empty strings, so only an input made entirely of commas,
        // such as ",,", gives length 0. An empty string gives one empty entry instead.
        if (productList.length == 0)
        {
            LogI("productList.length:" + productList.length + ",client:" + GoogleBillingManager.getInstance().isReady());
            return;
        }
        LogI( "onQuerySkuDetailsAsync: " + productId  + "   ----->" + productList[0]);

        // A client that is still connecting or was never built also ends here, and the caller gets
        // no failure callback.
        if (!GoogleBillingManager.getInstance().isReady())
        {
            LogI("productList.length:" + productList.length + ",client:" + GoogleBillingManager.getInstance().isReady());
            return;
        }

        List<QueryProductDetailsParams.Product> productDetailList = new ArrayList<>();
        for (String product:productList){
            QueryProductDetailsParams.Product queryproduct = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product)
                    .setProductType(skuType)
                    .build();
            productDetailList.add(queryproduct);
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productDetailList)
                .build();

        // The reply arrives asynchronously. With a null listener the response is only logged.
        GoogleBillingManager.getInstance().getBillingClient().queryProductDetailsAsync(
                params,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        LogI("receive queryProductDetailsAsync");
                        if (listener != null)
                        {
                            listener.onProductDetailsSus(billingResult,list, userData);
                        }
                    }
                }
        );
    }

    public static void onOpenGooglePlay(final GoogleBillingListener listener, Activity activity, ProductDetails productDetails, String userData)
    {
        if (productDetails == null)
        {
            return;
        }
        LogI("onOpenGooglePlay");
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                .setProductDetails(productDetails)
                .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(userData)
                .build();

        // The listener must be stored before launching, because the manager's
        // PurchasesUpdatedListener forwards each result to whichever listener is stored at that
        // moment. A later call replaces it.
        GoogleBillingManager.getInstance().setBillingListener(listener);
        GoogleBillingManager.getInstance().getBillingClient().launchBillingFlow(activity, billingFlowParams);
    }

    //支持多次补单：设置HashMap，缓存purchase对象
    public static HashMap<String, Purchase> PurchaseMap = new HashMap<>();
    /**
     * Keyed by the first product id, so a newer purchase of the same product replaces the older
     * one. A purchase with no products is stored under "nil".
     */
    public static void onPurchasedSuccess(Purchase purchase) {
        LogI("GoogleBillHelper onPurchasedSuccess");

        String productId = getFirstProductId(purchase);
        LogI("GoogleBillHelper onPurchasedSuccess productId=" + productId);

        if (PurchaseMap.containsKey(productId))
        {
            PurchaseMap.remove(productId);
        }
        PurchaseMap.put(productId,purchase);
    }

    // First product id of the purchase, or "nil" if it has none
    public static String getFirstProductId(Purchase purchase)
    {
        String productId="nil";
        List<String> productIds = purchase.getProducts();
        if (!productIds.isEmpty())
            productId = productIds.get(0);
        return productId;
    }

    //消耗
    public static void tryConsume(String productId) {
        // Only purchases cached by onPurchasedSuccess can be consumed; an unknown id is logged and
        // ignored. The cached entry stays in PurchaseMap whatever the consume result.
        LogI("tryConsume productId=" + productId);
        if (!PurchaseMap.containsKey(productId))
        {
            LogI("tryConsume Return");
            return;
        }

        Purchase purchase = PurchaseMap.get(productId);

        LogI("tryConsume start productId=" + purchase.getProducts() + " token=" + purchase.getPurchaseToken());

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // Success is only logged, and a non-OK result is dropped without a log line.
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    LogI("tryConsume finish productId=" + productId);
                }
            }
        };

        // Unlike onConsumeAsync, this path does not check isReady before calling the client.
        GoogleBillingManager.getInstance().getBillingClient().consumeAsync(consumeParams, listener);
    }

    /**
     * Consumes the purchase by its token. On an OK result the listener receives the response code,
     * a text such as "code : 0 message : " followed by the debug message, the token and the
     * purchase. Results other than OK never reach the listener.
     */
    public static void onConsumeAsync(final GoogleBillingListener listener, final Purchase purchase) {
        if (!GoogleBillingManager.getInstance().isReady())
            return;

        LogI("pay success: productId=" + purchase.getProducts() + " token=" + purchase.getPurchaseToken());

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    String state = "code : " + billingResult.getResponseCode() + " message : " + billingResult.getDebugMessage();
                    // Without a listener the state text is only logged.
                    if (listener == null)
                        LogI(state);
                    else
                        listener.onConsumeSus(billingResult.getResponseCode(), state, purchaseToken, purchase);
                }
            }
        };

        GoogleBillingManager.getInstance().getBillingClient().consumeAsync(consumeParams, consumeListener);
    }

    //查询未消耗的
    public static void queryPurchases(String skuType, final GoogleBillingListener billingListener) {
        // Asks the client for owned purchases of skuType. Each one in PURCHASED state is cached
        // here and then passed to billingListener.onPurchasedSuccess, which caches it again and
        // sends its receipt to Unity. billingListener must be non-null whenever such a purchase
        // exists.
        LogI("queryPurchases");
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // check billingResult
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    if (purchases != null) {
                        for (Purchase purchase :purchases)
                        {
                            // Pending purchases are skipped, so they are neither cached nor
                            // reported.
                            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                LogI("queryPurchases onPurchasedSuccess productId=" + getFirstProductId(purchase));
                                onPurchasedSuccess(purchase);
                                billingListener.onPurchasedSuccess(purchase);
                            }
                        }
                    }
                }
            }
        };
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(skuType).build();
        GoogleBillingManager.getInstance().getBillingClient().queryPurchasesAsync(params, purchasesResponseListener);
    }

    /**
     * Every helper and listener log line passes through here with the "[GooglePay][Android]"
     * prefix under the MSdkPay tag.
     */
    public static void LogI(final String message)
    {
        if (LogLevel <= 0)
            return;

        Log.i(TAG, "[GooglePay][Android]"+ message);
    }
}
