package com.hp.sw.bto.ast.security.lwcrypto;

/**
 * LWCryptoException is a checked exception which is used by functions of
 * LWCrypto and LWCryptoFactory.
 */
public class LWCryptoException extends Exception{
    /**
     * Constructor
     * @param message message to be added to the exception
     * @param throwable Throwable which caused the exception
     */
    public LWCryptoException(String message, Throwable throwable) {
        super(message, throwable);
    }


    /**
     * Constructor
     * @param message exception message to be added to the exception.
     */
    public LWCryptoException(String message) {
        super(message);
    }

}
