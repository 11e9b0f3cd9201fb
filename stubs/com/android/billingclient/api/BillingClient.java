// Stand-in for Play Billing's BillingClient and the Play Store behind it. The store lives in static
// fields, so it outlives any one client as the device's store does: its products come from
// catalog.txt beside this file (id=type,currency,micros), and it keeps the purchases it owns.
// It answers unpaid: a purchase flow ends USER_CANCELED unless a test's own call to
// setNextPurchaseState makes the next flow end with a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, ProductDetails> catalog = loadCatalog();
    private static final List<Purchase> owned = new ArrayList<>();
    private static int nextPurchaseState;

    private final PurchasesUpdatedListener listener;
    /**
     * No method checks this flag, so after endConnection queries, flows and consumes still run,
     * where Play Billing answers SERVICE_DISCONNECTED.
     */
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the next purchase flow ends with a purchase in this state, or unpaid with 0. */
    public static void setNextPurchaseState(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Accepts a null listener and a missing enablePendingPurchases call, both of which Play
         * Billing's build rejects.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Connects and calls back at once on the caller's thread and never calls
     * onBillingServiceDisconnected; Play Billing connects asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = catalog.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType))
                found.add(details);
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /**
     * Shows no purchase screen: the listener is called before this returns, and only the first
     * product is bought.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int state = nextPurchaseState;
        nextPurchaseState = 0;
        if (state == 0) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        } else {
            Purchase purchase = newPurchase(params.productDetailsParamsList.get(0).productDetails.getProductId(),
                    params.obfuscatedAccountId, state);
            owned.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned)
            if (catalog.get(purchase.getProducts().get(0)).getProductType().equals(params.productType))
                found.add(purchase);
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed = owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken)
                && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
        responseListener.onConsumeResponse(consumed ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.purchaseToken);
    }

    private static Purchase newPurchase(String productId, String accountId, int state) {
        try {
            String json = new JSONObject().put("productId", productId).put("obfuscatedAccountId", accountId)
                    .put("purchaseToken", UUID.randomUUID().toString()).put("purchaseState", state).toString();
            // The signature is a SHA-256 digest of the JSON, not one made with a Play key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, ProductDetails> loadCatalog() {
        Map<String, ProductDetails> products = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalog.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] idAndRest = line.split("=", 2);
                if (idAndRest.length < 2)
                    continue;
                String[] fields = idAndRest[1].split(",");
                String currency = fields[1].trim();
                long micros = Long.parseLong(fields[2].trim());
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
                format.setCurrency(Currency.getInstance(currency));
                String price = format.format(micros / 1_000_000.0);
                String id = idAndRest[0].trim();
                products.put(id, new ProductDetails(id, fields[0].trim(),
                        new ProductDetails.OneTimePurchaseOfferDetails(price, currency, micros)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("catalog.txt", e);
        }
        return products;
    }
}
