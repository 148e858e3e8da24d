/*
 * Offers one decrypt call from an encoded string to bytes. It keeps no state and holds no key, so
 * every call ends in the caller's catch block.
 */
package com.ebay.app.crypto;

import java.security.GeneralSecurityException;

/**
 * Decrypts the entries of the encrypted credentials file. This build carries no key for that
 * file, so every decryption fails and CryptoReader falls back to its own default credentials.
 */
public class CryptoTools {

    public CryptoTools() {
    }

    /**
     * @throws GeneralSecurityException always: no key is available to decrypt the data
     */
    public byte[] decrypt(String data) throws GeneralSecurityException {
        throw new GeneralSecurityException("cannot decrypt: no key available");
    }
}
