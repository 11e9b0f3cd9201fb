/*
 * Receives Play Billing results and forwards each one to a Unity game object with
 * UnityPlayer.UnitySendMessage, using the object and method names given to the constructor.
 * Purchase updates arrive from GoogleBillingManager's client listener. Items in PURCHASED state
 * are cached through GoogleBillHelper and sent as a JSON receipt, while other states go to the
 * fail method. Product details are sent as one delimited string. When userData is non-empty, the
 * first product's purchase flow is also started and its offer is kept in productDetails, so that
 * onConsumeSus can append currency and amount. Exceptions in the purchase and consume handlers are
 * swallowed, and Unity then gets no message.
 */
package com.bririza.googlepay;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;

public class GoogleBillingListener implements PurchasesUpdatedListener {

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        try {
            LogI("onPurchasesUpdated:" + billingResult.toString());

            // A null or empty list, for instance when the flow ends without a purchase, is
            // reported as a failure carrying the BillingResult text.
            if (purchases == null || purchases.size() == 0) {
                LogI("not purchases objectName=" + objectName + ",payEndMethodName=" + payEndMethodName);
                UnityPlayer.UnitySendMessage(objectName, payFailMethodName, "not purchases;BillingResult:"+ billingResult.toString());
            } else {
                for (Purchase purchase : purchases) {
                    // The fail payload is "accountId,token,state", where the state is the integer
                    // PurchaseState value.
                    String error = purchase.getAccountIdentifiers().getObfuscatedAccountId() + "," + purchase.getPurchaseToken() + "," + purchase.getPurchaseState();
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        onPurchasedSuccess(purchase);
                    } else {
                        UnityPlayer.UnitySendMessage(objectName, payFailMethodName, error);
                    }
                }
            }
        }catch (Exception e)
        {

        }
    }

    /**
     * Caches the purchase before notifying Unity so that tryConsume can find it by product id once
     * Unity asks for consumption. The payload is a JSON object with keys receipt, signature and
     * goodId; the original purchase JSON is embedded as an escaped string.
     */
    public void onPurchasedSuccess(final Purchase purchase)
    {
        try {
            LogI("GoogleBillingListener onPurchasedSuccess productId=" + GoogleBillHelper.getFirstProductId(purchase));

            GoogleBillHelper.onPurchasedSuccess(purchase);

                JSONObject receiptJson = new JSONObject();
                receiptJson.put("receipt", purchase.getOriginalJson());
                receiptJson.put("signature", purchase.getSignature());
                receiptJson.put("goodId", GoogleBillHelper.getFirstProductId(purchase));
                String receipt = receiptJson.toString();

                UnityPlayer.UnitySendMessage(objectName, paySuccessMethodName, receipt);
        }catch (Exception e){

        }
    }

    /**
     * A non-OK code sends "Get Details Fails, code:<n>,msg:<text>" to the details-fail method. An
     * OK code with no products sends a fixed not-found message instead.
     */
    public void onProductDetailsSus(BillingResult billingResult, List<ProductDetails> productinfos, String userData) {
        LogI("onProductDetailsSus responseCode:"+billingResult.getResponseCode()+",msg:"+billingResult.getDebugMessage());
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            LogI("onProductDetailsSus:not ok");
            String error = ("Get Details Fails, code:"+ billingResult.getResponseCode() + ",msg:"+billingResult.getDebugMessage());
            UnityPlayer.UnitySendMessage(objectName, detailsFailMethodName, error);
        } else {
            if (productinfos != null && productinfos.size() > 0) {
                // A non-empty userData marks a purchase request. Only the first product is bought,
                // and the flow is launched before the detail string is sent.
                if (userData != null && userData.length() > 0)
                {
                    ProductDetails goods = productinfos.get(0);
                    GoogleBillHelper.onOpenGooglePlay(this, UnityPlayer.currentActivity,goods,userData);
                    // This offer is kept for onConsumeSus and is overwritten by each later
                    // purchase request.
                    productDetails = goods.getOneTimePurchaseOfferDetails();
                }
                String skuDetails="";
                for (ProductDetails goodsDetails : productinfos)
                {
                    ProductDetails.OneTimePurchaseOfferDetails details = goodsDetails.getOneTimePurchaseOfferDetails();
                    String productId = goodsDetails.getProductId();
                    String textPrice = details.getFormattedPrice();       //$16.25'
                    String priceCurrencyCode = details.getPriceCurrencyCode();    //'USD'
                    long priceAmountMicros=details.getPriceAmountMicros(); //16250000

                    // Worked example: one product gives "gem|-|$16.25|-|USD|-|16250000", and
                    // further products are appended after a ";" separator.
                    String skuInfo = productId + "|-|" + textPrice + "|-|" + priceCurrencyCode+"|-|" + priceAmountMicros;
                    if (skuDetails.isEmpty())
                        skuDetails = skuInfo;
                    else
                        skuDetails = skuDetails + ";" + skuInfo;
                }
                UnityPlayer.UnitySendMessage(objectName, detailsSusMethodName, skuDetails);
            } else {
                LogI("没有查询到相关产品~~~~");
                UnityPlayer.UnitySendMessage(objectName, detailsFailMethodName,"Not Search Product, Please check ProductID!");
            }
        }
    }

    /**
     * Assigned only in onProductDetailsSus. While it is null, onConsumeSus leaves out currency and
     * amount.
     */
    public ProductDetails.OneTimePurchaseOfferDetails productDetails;
    /**
     * Sends "code,message,token,accountId,skuId", with ",currency,amountMicros" appended when an
     * offer is stored. Example: "0,code : 0 message : ,tok,acc,gem,USD,16250000".
     */
    public void onConsumeSus(int responseCode, String message, String token, Purchase purchase) {
        try {
            LogI("onConsumeSus receipt=" + purchase.getOriginalJson() + ",signature=" + purchase.getSignature() + ",token=" + purchase.getPurchaseToken());

            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            String skuId = purchase.getProducts().get(0);

            String payEndMessage = responseCode + "," + message + "," + token + "," + accountIdentifiers.getObfuscatedAccountId() + "," + skuId;
            if (productDetails != null) {
                String currency = productDetails.getPriceCurrencyCode();
                String amount = productDetails.getPriceAmountMicros() + "";
                payEndMessage = payEndMessage + "," + currency + "," + amount;
            }
            UnityPlayer.UnitySendMessage(objectName, payEndMethodName, payEndMessage);
        }catch (Exception e)
        {
        }
    }

    /**
     * Forwards str to Unity unchanged.
     */
    public void onQueryPurchases(String str) {
        UnityPlayer.UnitySendMessage(objectName,queryPurchasesMethodName, str);
    }

    public static final String TAG = "GooglePay";
    /**
     * Name of the Unity game object that receives every message sent by this listener; the
     * method-name fields below pick the receiving method.
     */
    public final String objectName;
    public final String paySuccessMethodName;
    public final String detailsSusMethodName;
    public final String payFailMethodName;
    public final String payEndMethodName;
    public final String queryPurchasesMethodName;
    public final String detailsFailMethodName;

    public GoogleBillingListener(String objectName, String paySuccessMethodName, String detailsSusMethodName, String payFailMethodName, String payEndMethodName, String queryPurchasesMethodName, String detailsFailMethodName) {
        this.objectName = objectName;
        this.paySuccessMethodName = paySuccessMethodName;
        this.detailsSusMethodName = detailsSusMethodName;
        this.payFailMethodName = payFailMethodName;
        this.payEndMethodName = payEndMethodName;
        this.queryPurchasesMethodName = queryPurchasesMethodName;
        this.detailsFailMethodName = detailsFailMethodName;
    }

    /**
     * Delegates so that GoogleBillHelper.LogLevel controls this class's output too.
     */
    public void LogI(final String message)
    {
        GoogleBillHelper.LogI(message);
    }
}
