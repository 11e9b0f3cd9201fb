/*
 * Holds one process-wide BillingClient, built from Unity's current activity when getInstance is
 * first called and connected straight away. Its purchase listener forwards every update to the
 * GoogleBillingListener set most recently, which is why the helpers set one before launching a
 * flow. isReady reports the client's own connection state, while isConnection follows the setup
 * and disconnect callbacks.
 */
package com.bririza.googlepay;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GoogleBillingManager{
    /**
     * All state is static, so it is shared by every caller in the process.
     */
    private static GoogleBillingListener billingListener;
    private static GoogleBillingManager instance = null;
    private static BillingClient billingClient;

    private GoogleBillingManager() {
        instance = this;
        createClient(UnityPlayer.currentActivity);
    }
    /**
     * The instance is created lazily, and the lock keeps two threads from both constructing it.
     */
    public static GoogleBillingManager getInstance(){
        if (instance == null) {
            synchronized (GoogleBillingManager.class) {
                if (instance == null) {
                    instance = new GoogleBillingManager();
                }
            }
        }
        return instance;
    }

    public static void createClient(final Activity activity)
    {
        // A client that is already ready is kept. Otherwise a new client replaces any existing
        // one. With a null activity no client is built, so isReady stays false and the helpers
        // return early.
        if (isReady())
            return;

        if (activity == null)
        {
            LogI("GoogleBillingManager CreateClient, activity = null");
            return;
        }

        // The library will not build the client unless pending purchases are enabled.
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        // Updates that arrive before any listener is set are dropped.
                        if (billingListener != null)
                            billingListener.onPurchasesUpdated(billingResult, purchases);
                    }
                }).build();
        startConn();
    }

    public BillingClient getBillingClient()
    {
        return billingClient;
    }

    public void setBillingListener(GoogleBillingListener listener)
    {
        billingListener = listener;
    }

    public static boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Set true on a successful setup and false on disconnect or endConn.
     */
    public static boolean isConnection = false;
    private static void startConn() {
        if (isReady())
            return;

        // Connecting is asynchronous, and isReady stays false until setup finishes. A query made
        // right after creation therefore returns without a result.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    isConnection = true;
                    LogI("GoogleBillingManager connect success~~~");
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag; no reconnection is attempted here.
                isConnection = false;
                LogI("GoogleBillingManager connect fail");
            }
        });
    }

    /**
     * After this, isReady is false, so the next createClient call builds a fresh client.
     */
    public void endConn() {
        if (billingClient != null) {
            billingClient.endConnection();
            isConnection = false;
        }
    }

    public static void LogI(final String message)
    {
        GoogleBillHelper.LogI(message);
    }
}
