package com.hp.sw.bto.ast.security.lwcm;

/**
 * LWConfidentialManager keeps confidential entries in a storage created by
 * LWConfidentialManagerFactory.
 * Once the storage is generated,
 * then it is possible to get and set different entries for the storage,
 * optionally protected by a pin.
 *
 */
public interface LWConfidentialManager {
    /**
     * store(String alias, Object data)
     * Saves the data with given alias to the internal storage.
     * @param alias String with unique identifier of the record in the storage
     * @param data data to be saved for given alias
     * @throws LWConfidentialManagerException in case of a problem with accessing storage backend
     */
    void store(String alias, Object data) throws LWConfidentialManagerException;


    /**
     * store(String alias, Object data, String pin)
     * Saves the data with given alias to the internal storage, but the data will be accessible only
     * by using providing same pin.
     * @param alias String with unique identifier of the record in the storage
     * @param data data to be saved for given alias
     * @param pin String used for encryption of the data
     * @throws LWConfidentialManagerException in case of a problem with accessing storage backend
     * or with encryption of the data
     */
    void store(String alias, Object data, String pin) throws LWConfidentialManagerException;


    /**
     * retrieve(String alias)
     * Gets data stored under given alias.
     *
     * @param alias a string which identifies the stored record.
     * @return the data associated with the given alias
     * @throws LWConfidentialManagerException thrown in following cases:
     *      1. data stored under the alias has cryptography involved while only unprotected mode (no pin number) is supported
     *      2. data stored with given alias is invalid
     */
    Object retrieve(String alias) throws LWConfidentialManagerException;


    /**
     * retrieve(String alias, String pin)
     * Gets data stored under given alias.
     *
     * @param alias a string which identifies the stored record.
     * @param pin String used for encryption of the data
     * @return the data associated with the given alias
     * @throws LWConfidentialManagerException thrown in following cases:
     *      1. data stored under the alias is not encrypted, so only unprotected mode (no pin number) is supported
     *      2. data could not be decoded for the given pin number (pin is different)
     *      3. data stored with given alias is invalid
     */
    Object retrieve(String alias, String pin) throws LWConfidentialManagerException;


    /**
     * delete(String alias)
     * Removes data from the storage based on provided unique alias.
     *
     * @param alias a string which identifies the stored record
     * @throws LWConfidentialManagerException in case there is no data stored for given alias.
     */
    void delete(String alias) throws LWConfidentialManagerException;


    /**
     * delete(String alias, String pin)
     * Removes data from the storage based on provided unique alias, but considering pin protection.
     *
     * @param alias a string which identifies the stored record
     * @param pin String used for encryption of the data
     * @throws LWConfidentialManagerException  in follwing cases:
     *      1. there is no data stored for given alias.
     *      2. data could not be decoded for the given pin number (pin is different)
     */
    void delete(String alias, String pin) throws LWConfidentialManagerException;


    /**
     * Removes all the elements from the storage.
     * @throws LWConfidentialManagerException in case of a problem with accessing storage backend
     */
    void clear() throws LWConfidentialManagerException;


    /**
     * Changes pin used to encrypt a storage of an instance.
     * @param oldPin Old pin used for the encryptor
     * @param newPin New pin which needs to be used
     * @throws LWConfidentialManagerException if an encryptor cannot be created or used for one of the pins,
     * or if the old pin does not match the current encryptor
     */
    void switchStoragePin(String oldPin, String newPin) throws LWConfidentialManagerException;


    /**
     * Returns an array of bytes for encrypted storage of given instance.
     * @return An array of encrypted bytes for given instance.
     * @throws LWConfidentialManagerException If it was a problem with encryption of the storage of given instance.
     */
    byte[] getEncryptedStorageBytes() throws LWConfidentialManagerException;


    /**
     * Updates the storage used by current instance to content of storageBytes parameter.
     * @param storageBytes an array of encrypted bytes
     * @throws LWConfidentialManagerException If it was a problem with adding passed storageBytes contents to given instance..
     */
    void setEncryptedStorage(byte[] storageBytes) throws LWConfidentialManagerException;

}
