package com.hp.sw.bto.ast.security.lwcrypto;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helper functions used to build messages.
 */
public class LWCryptoUtils {
    /**
     * Returns a readable form of an array of bytes.
     * @param bytes array of bytes
     * @return the bytes as hexadecimal digits
     */
    public static String arrayOfBytesToString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }


    /**
     * Returns the stack trace of a throwable as text.
     * @param throwable Throwable to be printed
     * @return the stack trace
     */
    public static String throwableToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }

}
