package com.hp.sw.bto.ast.security.lwcm;

/**
 * LWConfidentialManagerException is a checked exception which is used by functions of
 * LWConfidentialManager.
 */
public class LWConfidentialManagerException extends Exception{
    /**
     * Constructor
     * @param message message to be added to the exception
     * @param throwable Throwable which caused the exception
     */
    public LWConfidentialManagerException(String message, Throwable throwable) {
        super(message, throwable);
    }


    /**
     * Constructor
     * @param message exception message to be added to the exception.
     */
    public LWConfidentialManagerException(String message) {
        super(message);
    }

}
