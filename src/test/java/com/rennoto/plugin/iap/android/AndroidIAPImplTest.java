/*
 * Tests AndroidIAPImpl with BillingClient's static product and purchase lists as the store and
 * with real SHA1withRSA signatures, comparing the lines that IAPCallbacks records; each test
 * starts from a store selling coins and gems, and purchases are signed with the app's key or with
 * another.
 */
package com.rennoto.plugin.iap.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.rennoto.plugin.iap.IAPCallbacks;

import org.cocos2dx.cpp.BaseAppActivity;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidIAPImplTest {

    /**
     * Generated once per class; the plug-in gets the public half of appKeys, and purchases signed
     * with otherKeys must fail its check.
     */
    private static KeyPair appKeys;
    private static KeyPair otherKeys;

    private final List<String> calls = new ArrayList<>();
    private AndroidIAPImpl iap;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        appKeys = generator.generateKeyPair();
        otherKeys = generator.generateKeyPair();
    }

    @Before
    public void setUp() throws Exception {
        // BillingClient's lists are static and outlive each test, so they are cleared first; a
        // purchase left owned by one test would otherwise change another test's result.
        BillingClient.products.clear();
        BillingClient.ownedPurchases.clear();
        BillingClient.paidPurchases.clear();
        BillingClient.products.add(new SkuDetails("{\"productId\":\"coins\",\"price\":\"$0.99\"}"));
        BillingClient.products.add(new SkuDetails("{\"productId\":\"gems\",\"price\":\"$4.99\"}"));

        BaseAppActivity activity = Robolectric.buildActivity(BaseAppActivity.class).setup().get();
        String publicKey = Base64.getEncoder().encodeToString(appKeys.getPublic().getEncoded());
        iap = new AndroidIAPImpl(activity, publicKey, new IAPCallbacks(calls::add));
    }

    /**
     * Builds a purchase whose JSON holds the sku and a token and whose signature is SHA1withRSA
     * over those exact bytes; signing with otherKeys gives a well-formed purchase that fails
     * against the app's key.
     */
    private static Purchase purchase(String sku, PrivateKey signedBy) throws Exception {
        String json = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signedBy);
        signature.update(json.getBytes());
        return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    @Test
    public void initConnectsToBilling() {
        iap.init();
        assertEquals(asList("initialized true"), calls);
    }

    @Test
    public void requestProductsAnswersTheListedOnesWithTheirPrices() {
        iap.init();
        // Drops the "initialized true" line, so the assertion sees only the query's answer.
        calls.clear();
        iap.requestProducts(new String[]{"coins", "stars", "gems"});
        // "stars" is not in the store, so it is left out rather than failing the whole query.
        assertEquals(asList("products coins=$0.99 gems=$4.99"), calls);
    }

    @Test
    public void purchaseSucceedsOnlyWhenPaidWithAGoodSignature() throws Exception {
        iap.init();
        calls.clear();

        // Trace: coins is unpaid, so the store answers USER_CANCELED and a cancel is reported;
        // gems is paid and well signed, so it is bought and moves to owned; the second gems finds
        // it owned and still counts as bought; coins signed by otherKeys fails; stars is not
        // listed and fails.
        iap.purchase("coins");
        BillingClient.paidPurchases.add(purchase("gems", appKeys.getPrivate()));
        iap.purchase("gems");
        iap.purchase("gems");
        BillingClient.paidPurchases.add(purchase("coins", otherKeys.getPrivate()));
        iap.purchase("coins");
        iap.purchase("stars");

        assertEquals(asList("purchase canceled coins", "purchased gems", "purchased gems",
                "purchase failed coins", "purchase failed stars"), calls);
    }

    @Test
    public void restoreReportsTheOwnedPurchasesWhoseSignatureChecksOut() throws Exception {
        // The coins purchase signed by otherKeys is dropped, so only gems is reported before the
        // closing line.
        BillingClient.ownedPurchases.add(purchase("coins", otherKeys.getPrivate()));
        BillingClient.ownedPurchases.add(purchase("gems", appKeys.getPrivate()));
        iap.init();
        calls.clear();

        iap.restore();

        assertEquals(asList("restored gems", "restore done"), calls);
    }

    @Test
    public void aRequestBeforeInitConnectsOnTheMainThread() {
        // Without init, nothing answers at once; the connection waits on the main looper, and
        // idling that looper delivers the products with no "initialized" line.
        iap.requestProducts(new String[]{"gems"});
        assertTrue(calls.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(asList("products gems=$4.99"), calls);
    }

    @Test
    public void destroyEndsTheConnection() {
        iap.init();
        iap.destroy();
        assertEquals(asList("initialized true", "destroyed"), calls);
    }
}
