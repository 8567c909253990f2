package com.hp.sw.bto.ast.security.lwcrypto;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;

/**
 * LWCrypto of the lw crypto source: a JCE cipher initialized by LWCryptoFactory
 * for encryption or for decryption.
 */
class LWJCECrypto extends LWCrypto {
    private Cipher _cipher;

    LWJCECrypto(Cipher cipher) {
        _cipher = cipher;
    }

    public byte[] encrypt(byte[] data) throws LWCryptoException {
        return process(data);
    }

    public byte[] decrypt(byte[] data) throws LWCryptoException {
        return process(data);
    }

    private synchronized byte[] process(byte[] data) throws LWCryptoException {
        try {
            return _cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new LWCryptoException("Unable to process the data with the cipher " + _cipher.getAlgorithm(), e);
        }
    }

}
