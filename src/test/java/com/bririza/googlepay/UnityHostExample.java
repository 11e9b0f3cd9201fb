package com.bririza.googlepay;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Unity game's part through the real classes. Every UnitySendMessage and log
 * line shows with -Drobolectric.logging=stdout. The store stand-in answers unpaid, and this never
 * makes it pay. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playTheGame() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleBillHelper.setLogLevel(1);
        GoogleBillingManager.getInstance();

        GoogleBillingListener listener = new GoogleBillingListener("Shop", "OnPaySuccess", "OnDetails",
                "OnPayFail", "OnPayEnd", "OnQueryPurchases", "OnDetailsFail");
        GoogleBillHelper.onQuerySkuDetailsAsync(listener, "inapp", "gem,coin", "");
        GoogleBillHelper.onQuerySkuDetailsAsync(listener, "inapp", "gem", "player-42");
        GoogleBillHelper.queryPurchases("inapp", listener);
        GoogleBillHelper.tryConsume("gem");
        GoogleBillingManager.getInstance().endConn();
    }
}
