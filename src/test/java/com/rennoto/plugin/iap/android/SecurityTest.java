/*
 * Checks the failure paths of Security.verifyPurchase: missing or unverifiable data answers false,
 * and a key that cannot be decoded throws.
 */
package com.rennoto.plugin.iap.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPairGenerator;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void missingDataFailsAndAKeyThatCannotBeDecodedThrows() throws Exception {
        // A freshly made RSA key, so no signature in this test was made with it.
        String key = Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        String json = "{\"productId\":\"gems\"}";

        // An empty signature counts as missing data.
        assertFalse(Security.verifyPurchase(key, json, ""));
        // A signature that does not check out gives false, not an exception.
        assertFalse(Security.verifyPurchase(key, json, "bm90IGEgc2lnbmF0dXJl"));
        assertThrows(IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", json, "c2lnbmF0dXJl"));
    }
}
