package com.hp.sw.bto.ast.security.lwcm;

import com.hp.sw.bto.ast.security.lwcrypto.LWKey;

import java.util.Properties;

/**
 * Responsible method for generation of a LWConfidentialManager instance.
 * <p>
 * The properties passed to the factory method can contain parameters used by lower
 * layers of protocol like for example LWCrypto.
 *
 */

public class LWConfidentialManagerFactory {
    /**
     * getConfidentialManager
     *
     * @param confidentialManagerParameters Parameters used by confidential manager. Possible values are located in
     * LWCMConstants. The storage properties which should be included in the confidentialManagerParameters
     * depend on the type of storage (after them are defined as constants in LWCMConstants).
     * List of possible storage parameters examples:
     *          1. LWCMConstants.STORAGE_TYPE_PROPERTY_NAME -- type of storage which should be used, value from LWCMConstants list
     *          2. LWCMConstants.BINARY_FILE_STORAGE_NAME_PROPERTY_NAME -- name of the bin file which will be used for file based storage
     *
     * @param pin String used for encryption of the data
     * @return It will return back one of implemented Confidential Managers
     * @throws LWConfidentialManagerException if storage type is not one of expected values, or if the pin is empty
     * or null while the LW crypto source is used
     */
    public static LWConfidentialManager getConfidentialManager(Properties confidentialManagerParameters, String pin) throws LWConfidentialManagerException {
        // Picks the storage backend and passes the same properties on to it, so crypto settings
        // travel with storage settings. Checks run in this order: crypto source, secret, storage
        // type. An unsupported type with an empty pin therefore reports the pin error.
        LWConfidentialManager result;

        // A missing storage type means the binary file backend. Values are compared
        // case-sensitively, so "InMemory" is rejected as unsupported.
        String storageType = (confidentialManagerParameters.containsKey(LWCMConstants.STORAGE_TYPE_PROPERTY_NAME)) ?
                confidentialManagerParameters.getProperty(LWCMConstants.STORAGE_TYPE_PROPERTY_NAME) :
                LWCMConstants.BINARY_FILE_STORAGE_TYPE;

        // cryptoSource defaults to "lw". Any other value skips the check below, letting a null or
        // empty pin through.
        String lwCryptoParameter_cryptoSource = "lw";
        if (confidentialManagerParameters.containsKey("cryptoSource")) {
            lwCryptoParameter_cryptoSource = confidentialManagerParameters.getProperty("cryptoSource");
        }

        // Empty means zero length; a pin of only spaces passes.
        if (lwCryptoParameter_cryptoSource.equals("lw") && (pin == null || pin.equals(""))) {
            throw new LWConfidentialManagerException("The empty or null pin is prohibited when using LW_CRYPTO provider with LW Confidential Manager");
        }

        if (storageType.equals(LWCMConstants.BINARY_FILE_STORAGE_TYPE)) {
            // Without a file name property the file is "lwstorage.bin".
            String storageName = confidentialManagerParameters.containsKey(LWCMConstants.BINARY_FILE_STORAGE_NAME_PROPERTY_NAME) ?
                    confidentialManagerParameters.getProperty(LWCMConstants.BINARY_FILE_STORAGE_NAME_PROPERTY_NAME) : "lwstorage.bin";
            result = new LWConfidentialManagerStorageInFile(storageName, confidentialManagerParameters, pin);
        } else if (storageType.equals(LWCMConstants.IN_MEMORY_STORAGE_TYPE)) {
            result = new LWConfidentialManagerStorageInMemory(confidentialManagerParameters, pin);
        } else {
            throw new LWConfidentialManagerException("Unsupported storage type: " + storageType);
        }


        return result;
    }


    /**
     * getConfidentialManager
     *
     * @param confidentialManagerParameters Parameters used by confidential manager. Possible values are located in
     * LWCMConstants. The storage properties which should be included in the confidentialManagerParameters
     * depend on the type of storage (after them are defined as constants in LWCMConstants).
     * List of possible storage parameters examples:
     *          1. LWCMConstants.STORAGE_TYPE_PROPERTY_NAME -- type of storage which should be used, value from LWCMConstants list
     *          2. LWCMConstants.BINARY_FILE_STORAGE_NAME_PROPERTY_NAME -- name of the bin file which will be used for file based storage
     *
     * @param key Byte array used for encryption of the data
     * @return It will return back one of implemented Confidential Managers
     * @throws LWConfidentialManagerException if storage type is not one of expected values, or if the key is empty
     * or null while the LW crypto source is used
     */
    public static LWConfidentialManager getConfidentialManager(Properties confidentialManagerParameters, byte[] key) throws LWConfidentialManagerException {
        // Same selection as the pin overload, but with a raw key. Under the "lw" source a
        // zero-length array is rejected just like null.
        LWConfidentialManager result;

        String storageType = (confidentialManagerParameters.containsKey(LWCMConstants.STORAGE_TYPE_PROPERTY_NAME)) ?
                confidentialManagerParameters.getProperty(LWCMConstants.STORAGE_TYPE_PROPERTY_NAME) :
                LWCMConstants.BINARY_FILE_STORAGE_TYPE;

        String lwCryptoParameter_cryptoSource = "lw";
        if (confidentialManagerParameters.containsKey("cryptoSource")) {
            lwCryptoParameter_cryptoSource = confidentialManagerParameters.getProperty("cryptoSource");
        }

        if (lwCryptoParameter_cryptoSource.equals("lw") && (key == null || key.length == 0)) {
            throw new LWConfidentialManagerException("The empty or null pin is prohibited when using LW_CRYPTO provider with LW Confidential Manager");
        }

        if (storageType.equals(LWCMConstants.BINARY_FILE_STORAGE_TYPE)) {
            String storageName = confidentialManagerParameters.containsKey(LWCMConstants.BINARY_FILE_STORAGE_NAME_PROPERTY_NAME) ?
                    confidentialManagerParameters.getProperty(LWCMConstants.BINARY_FILE_STORAGE_NAME_PROPERTY_NAME) : "lwstorage.bin";
            result = new LWConfidentialManagerStorageInFile(storageName, confidentialManagerParameters, key);
        } else if (storageType.equals(LWCMConstants.IN_MEMORY_STORAGE_TYPE)) {
            result = new LWConfidentialManagerStorageInMemory(confidentialManagerParameters, key);
        } else {
            throw new LWConfidentialManagerException("Unsupported storage type: " + storageType);
        }

        return result;
    }


    /**
     * getConfidentialManager
     *
     * @param confidentialManagerParameters Parameters used by confidential manager. Possible values are located in
     * LWCMConstants. The storage properties which should be included in the confidentialManagerParameters
     * depend on the type of storage (after them are defined as constants in LWCMConstants).
     * List of possible storage parameters examples:
     *          1. LWCMConstants.STORAGE_TYPE_PROPERTY_NAME -- type of storage which should be used, value from LWCMConstants list
     *          2. LWCMConstants.BINARY_FILE_STORAGE_NAME_PROPERTY_NAME -- name of the bin file which will be used for file based storage
     *
     * @param lwKey  LWKey used for encryption of the data
     * @return It will return back one of implemented Confidential Managers
     * @throws LWConfidentialManagerException if storage type is not one of expected values, or if the key is null
     * while the LW crypto source is used
     */
    public static LWConfidentialManager getConfidentialManager(Properties confidentialManagerParameters, LWKey lwKey) throws LWConfidentialManagerException {
        // Same selection with an LWKey. Only a null reference is rejected; the key's contents are
        // not inspected here.
        LWConfidentialManager result;

        String storageType = (confidentialManagerParameters.containsKey(LWCMConstants.STORAGE_TYPE_PROPERTY_NAME)) ?
                confidentialManagerParameters.getProperty(LWCMConstants.STORAGE_TYPE_PROPERTY_NAME) :
                LWCMConstants.BINARY_FILE_STORAGE_TYPE;

        String lwCryptoParameter_cryptoSource = "lw";
        if (confidentialManagerParameters.containsKey("cryptoSource")) {
            lwCryptoParameter_cryptoSource = confidentialManagerParameters.getProperty("cryptoSource");
        }

        if (lwCryptoParameter_cryptoSource.equals("lw") && lwKey == null) {
            throw new LWConfidentialManagerException("The empty or null pin is prohibited when using LW_CRYPTO provider with LW Confidential Manager");
        }

        if (storageType.equals(LWCMConstants.BINARY_FILE_STORAGE_TYPE)) {
            String storageName = confidentialManagerParameters.containsKey(LWCMConstants.BINARY_FILE_STORAGE_NAME_PROPERTY_NAME) ?
                    confidentialManagerParameters.getProperty(LWCMConstants.BINARY_FILE_STORAGE_NAME_PROPERTY_NAME) : "lwstorage.bin";
            result = new LWConfidentialManagerStorageInFile(storageName, confidentialManagerParameters, lwKey);
        } else if (storageType.equals(LWCMConstants.IN_MEMORY_STORAGE_TYPE)) {
            result = new LWConfidentialManagerStorageInMemory(confidentialManagerParameters, lwKey);
        } else {
            throw new LWConfidentialManagerException("Unsupported storage type: " + storageType);
        }

        return result;
    }
}
