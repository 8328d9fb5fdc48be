package com.rennoto.plugin.iap.android;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of a purchase against the app's public key.
 */
public class Security {

    private static final String TAG = "Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * @param base64PublicKey the app's base64 X.509 RSA public key
     * @param signedData the purchase's JSON
     * @param signature its base64 SHA1withRSA signature
     * @throws IOException if the key can't be decoded
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws IOException {
        // An empty key, data or signature is a plain false, not an exception.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        PublicKey publicKey;
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // A key that can't be decoded throws IOException instead of giving false, so callers
            // can tell it from a bad signature.
            publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("Invalid public key: " + e);
        }

        try {
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // getBytes uses the platform charset, UTF-8 on Android; the bytes must match the
            // signed JSON exactly.
            verifier.update(signedData.getBytes());
            // A signature that is not valid base64 lands in the catch and gives false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
