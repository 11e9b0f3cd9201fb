/*
 * Drives the plug-in's static entry points as the Unity game would, under Robolectric against the
 * stub store, and checks the exact text each job sends through UnitySendMessage, which the
 * UnityPlayer stub logs under the tag "Unity". setUp clears the manager's static state by
 * reflection, gives UnityPlayer an activity, silences plug-in logging, empties the purchase cache,
 * disarms the store and then clears the log. Helpers read the Unity messages back, start a
 * purchase by asking for details with an account, and list what the store still owns, so the
 * consume and restore tests can check purchase tokens as well as messages.
 */
package com.bririza.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job of the plug-in as the Unity game starts it, read back from what reaches Unity. The
 * singleton, PurchaseMap and the store are static: each test starts with a fresh singleton, an
 * empty cache and an unpaid store, and looks only at its own purchases.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    /**
     * Expected detailsSus text for gem: id, formatted price, currency code and price in micros,
     * joined by |-|; 16250000 micros is 16.25 dollars, which the stub formats as $16.25.
     */
    private static final String GEM = "gem|-|$16.25|-|USD|-|16250000";

    private Activity activity;
    private GoogleBillingListener listener;

    @Before
    public void setUp() throws Exception {
        // Field.set(null, null) works only on static fields, so renaming any of these three fails
        // every test with NoSuchFieldException.
        for (String name : new String[] {"instance", "billingClient", "billingListener"}) {
            Field field = GoogleBillingManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getInstance is expected to connect through this activity;
        // withoutActivityNoClientUntilCreateClient sets it back to null.
        UnityPlayer.currentActivity = activity;
        GoogleBillHelper.setLogLevel(0);
        GoogleBillHelper.PurchaseMap.clear();
        // 0 is the stub's unpaid answer, so a purchase state armed by a test whose flow never ran
        // cannot leak into the next test.
        BillingClient.setNextPurchaseState(0);
        listener = new GoogleBillingListener("Shop", "paySuccess", "detailsSus", "payFail", "payEnd",
                "queryPurchases", "detailsFail");
        // Cleared last so nothing logged during setup is read back as a Unity message.
        ShadowLog.clear();
    }

    /**
     * Every UnitySendMessage text, oldest first, in the stub's form object.method: message.
     */
    private static List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }

    private static String last() {
        List<String> messages = unity();
        // The newest Unity message, or null when none was sent.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Starts the purchase flow of productId for account, with the store set to end in state. */
    private Purchase buy(String productId, String account, int state) {
        // Makes sure the manager and its client exist before the store is armed.
        GoogleBillingManager.getInstance();
        // launchBillingFlow reads this state and resets it to 0, so it covers exactly one flow.
        BillingClient.setNextPurchaseState(state);
        GoogleBillHelper.onQuerySkuDetailsAsync(listener, "inapp", productId, account);
        // Null unless the plug-in cached a purchase for productId; unpaid and pending flows are
        // expected to leave null.
        return GoogleBillHelper.PurchaseMap.get(productId);
    }

    private List<Purchase> owned() {
        List<Purchase> owned = new ArrayList<>();
        // The stub answers queryPurchasesAsync before returning, so owned is already filled when
        // it is returned.
        GoogleBillingManager.getInstance().getBillingClient().queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("inapp").build(), (result, list) -> owned.addAll(list));
        return owned;
    }

    private static boolean owns(Collection<Purchase> purchases, String token) {
        return purchases.stream().anyMatch(p -> p.getPurchaseToken().equals(token));
    }

    @Test
    public void connectsWithUnityActivity() {
        assertTrue(GoogleBillingManager.getInstance().isReady());
    }

    @Test
    public void withoutActivityNoClientUntilCreateClient() {
        // With no activity, getInstance is expected to build no client; createClient then builds
        // and connects one from the activity it is given.
        UnityPlayer.currentActivity = null;
        assertNull(GoogleBillingManager.getInstance().getBillingClient());
        GoogleBillingManager.createClient(activity);
        assertTrue(GoogleBillingManager.isReady());
    }

    @Test
    public void reportsPrices() {
        GoogleBillingManager.getInstance();
        // Two ids give one message, expected joined by ";" in the order asked.
        GoogleBillHelper.onQuerySkuDetailsAsync(listener, "inapp", "gem,coin", "");
        assertEquals(List.of("Shop.detailsSus: " + GEM + ";coin|-|$0.99|-|USD|-|990000"), unity());
    }

    @Test
    public void detailsFailuresAndQuietCalls() {
        GoogleBillingManager.getInstance();
        // An id the store does not list comes back as an OK answer with an empty list, which the
        // plug-in is expected to report as detailsFail.
        GoogleBillHelper.onQuerySkuDetailsAsync(listener, "inapp", "nothing", "");
        assertEquals("Shop.detailsFail: Not Search Product, Please check ProductID!", last());
        // Called directly with code 6, because the stub's details query answers OK in every case.
        listener.onProductDetailsSus(new BillingResult(6, "error"), null, "");
        assertEquals("Shop.detailsFail: Get Details Fails, code:6,msg:error", last());

        // A null id list, a list holding only a comma and any query after endConn must each send
        // nothing to Unity.
        ShadowLog.clear();
        GoogleBillHelper.onQuerySkuDetailsAsync(listener, "inapp", null, "");
        GoogleBillHelper.onQuerySkuDetailsAsync(listener, "inapp", ",", "");
        GoogleBillingManager.getInstance().endConn();
        GoogleBillHelper.onQuerySkuDetailsAsync(listener, "inapp", "gem", "");
        assertTrue(unity().isEmpty());
    }

    @Test
    public void paidPurchaseIsCachedAndReported() throws Exception {
        // acct-7 passes from the details query through the billing flow into the purchase's JSON.
        Purchase purchase = buy("gem", "acct-7", Purchase.PurchaseState.PURCHASED);
        assertEquals("acct-7", purchase.getAccountIdentifiers().getObfuscatedAccountId());
        List<String> messages = unity();
        // Index 1: the stub reports the purchase before launchBillingFlow returns, so paySuccess
        // is expected to be logged ahead of detailsSus.
        assertEquals("Shop.detailsSus: " + GEM, messages.get(1));
        String prefix = "Shop.paySuccess: ";
        // The paySuccess body is JSON holding the product id, the purchase's original JSON as
        // receipt, and its signature.
        JSONObject json = new JSONObject(messages.get(0).substring(prefix.length()));
        assertEquals("gem", json.getString("goodId"));
        assertEquals(purchase.getOriginalJson(), json.getString("receipt"));
        assertEquals(purchase.getSignature(), json.getString("signature"));
    }

    @Test
    public void unpaidAndPendingPurchasesFail() {
        // State 0 makes the stub end the flow USER_CANCELED with no purchases; the text ends with
        // that BillingResult's toString.
        assertNull(buy("gem", "acct-7", 0));
        assertEquals("Shop.payFail: not purchases;BillingResult:Response Code: 1, Debug Message: User canceled",
                unity().get(0));

        ShadowLog.clear();
        assertNull(buy("coin", "acct-7", Purchase.PurchaseState.PENDING));
        String fail = unity().get(0);
        // Pending payFail is account, token, state: the token is a random UUID, so only its
        // comma-free shape is matched, and 2 is PENDING.
        assertTrue(fail, fail.matches("Shop\\.payFail: acct-7,[^,]+,2"));
    }

    @Test
    public void tryConsumeConsumesCachedPurchase() {
        String token = buy("gem", "acct-7", Purchase.PurchaseState.PURCHASED).getPurchaseToken();
        // A product id with nothing cached must leave gem's purchase owned.
        GoogleBillHelper.tryConsume("coin");
        assertTrue(owns(owned(), token));
        GoogleBillHelper.tryConsume("gem");
        assertFalse(owns(owned(), token));
    }

    @Test
    public void consumeReportsToPayEnd() {
        Purchase purchase = buy("gem", "acct-7", Purchase.PurchaseState.PURCHASED);
        String token = purchase.getPurchaseToken();
        GoogleBillHelper.onConsumeAsync(listener, purchase);
        // Response code, a text with the code and the empty debug message, then token, account,
        // product id, currency and micros.
        assertEquals("Shop.payEnd: 0,code : 0 message : ," + token + ",acct-7,gem,USD,16250000", last());
        assertFalse(owns(owned(), token));

        ShadowLog.clear();
        // A second consume of the same token gets ITEM_NOT_OWNED from the stub, and the plug-in is
        // expected to send nothing.
        GoogleBillHelper.onConsumeAsync(listener, purchase);
        assertTrue(unity().isEmpty());
    }

    @Test
    public void restoreReportsPurchasedAndSkipsPending() {
        String paid = buy("gem", "acct-7", Purchase.PurchaseState.PURCHASED).getPurchaseToken();
        ShadowLog.clear();
        buy("coin", "acct-7", Purchase.PurchaseState.PENDING);
        // The token is the second comma field of payFail's account,token,state.
        String pending = unity().get(0).split(",")[1];
        // Empties the cache but not the store, so queryPurchases must rebuild the cache from what
        // the store owns.
        GoogleBillHelper.PurchaseMap.clear();
        ShadowLog.clear();

        GoogleBillHelper.queryPurchases("inapp", listener);
        assertEquals(paid, GoogleBillHelper.PurchaseMap.get("gem").getPurchaseToken());
        // The stub's query returns pending purchases too, so skipping them is left to the plug-in.
        assertFalse(owns(GoogleBillHelper.PurchaseMap.values(), pending));
        assertTrue(unity().stream().anyMatch(m -> m.startsWith("Shop.paySuccess: ") && m.contains(paid)));
        assertTrue(unity().stream().noneMatch(m -> m.contains(pending)));
    }

    @Test
    public void endConnThenCreateClientReconnects() {
        GoogleBillingManager manager = GoogleBillingManager.getInstance();
        BillingClient first = manager.getBillingClient();
        manager.endConn();
        assertFalse(GoogleBillingManager.isReady());
        GoogleBillingManager.createClient(activity);
        assertTrue(GoogleBillingManager.isReady());
        // A new client object, not the old one reconnected.
        assertNotSame(first, manager.getBillingClient());
    }

    @Test
    public void logsOnlyAboveLevelZero() {
        // The call is used only for the log line it writes under GoogleBillHelper.TAG.
        GoogleBillHelper.queryPurchases("subs", listener);
        assertTrue(ShadowLog.getLogsForTag(GoogleBillHelper.TAG).isEmpty());
        GoogleBillHelper.setLogLevel(1);
        GoogleBillHelper.queryPurchases("subs", listener);
        assertEquals("[GooglePay][Android]queryPurchases", ShadowLog.getLogsForTag(GoogleBillHelper.TAG).get(0).msg);
    }

    @Test
    public void passesTextToUnity() {
        listener.onQueryPurchases("hello");
        assertEquals(List.of("Shop.queryPurchases: hello"), unity());
    }
}
