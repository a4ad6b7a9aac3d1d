/*
 * Decrypts RSA data with PKCS#1 v1.5 padding, using a private key set from PKCS#8-encoded bytes.
 */
package com.draroza.base.util;

import androidx.annotation.Nullable;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public final class RsaDecryptor {
    private PrivateKey privateKey;

    /**
     * Returns true for a null key and leaves any existing key in place. Returns false when the
     * bytes are not a valid RSA PKCS#8 key, again keeping the previous key.
     */
    public final boolean setPrivateKey(@Nullable byte[] key) {
        if (key != null) {
            try {
                KeyFactory fact = KeyFactory.getInstance("RSA");
                PrivateKey privateKey = fact.generatePrivate(new PKCS8EncodedKeySpec(key));
                this.privateKey = privateKey;
                return true;
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns null when no key is set or decryption fails. The input must be a single RSA block,
     * no longer than the key's modulus.
     */
    public final byte[] decrypt(byte[] encrypted) {
        try {
            if (privateKey != null) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                return cipher.doFinal(encrypted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
