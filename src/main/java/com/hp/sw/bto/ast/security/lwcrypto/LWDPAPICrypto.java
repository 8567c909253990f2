package com.hp.sw.bto.ast.security.lwcrypto;

import com.sun.jna.platform.win32.Crypt32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinCrypt;

import java.util.Properties;

/**
 * LWCrypto of the windowsDPAPICryptoSource: protects data with the Windows Data Protection API
 * of the current user, or of the local machine when the localMachine property is true. Runs on Windows only.
 */
class LWDPAPICrypto extends LWCrypto {
    private byte[] _entropy;
    private int _flags;

    LWDPAPICrypto(Properties lwCryptoProperties, byte[] entropy) {
        _entropy = entropy;
        _flags = Boolean.parseBoolean(lwCryptoProperties.getProperty("localMachine")) ? WinCrypt.CRYPTPROTECT_LOCAL_MACHINE : 0;
    }

    public byte[] encrypt(byte[] data) throws LWCryptoException {
        try {
            return Crypt32Util.cryptProtectData(data, _entropy, _flags, "", null);
        } catch (Win32Exception | LinkageError e) {
            throw new LWCryptoException("Unable to protect the data with Windows DPAPI", e);
        }
    }

    public byte[] decrypt(byte[] data) throws LWCryptoException {
        try {
            return Crypt32Util.cryptUnprotectData(data, _entropy, 0, null);
        } catch (Win32Exception | LinkageError e) {
            throw new LWCryptoException("Unable to unprotect the data with Windows DPAPI", e);
        }
    }

}
