/*
 * Keeps confidential entries in a HashMap that lives only in memory, each entry either a plain
 * record or a pin-encrypted, serialized record. Construction builds one encryptor/decryptor pair
 * from a pin, raw key bytes or an LWKey. That pair is used only to encrypt and decrypt the whole
 * serialized map in getEncryptedStorageBytes and setEncryptedStorage. Per-entry pins get fresh
 * ciphers built on each call from the stored properties. switchStoragePin replaces the instance
 * pair and leaves the map's contents as they are.
 */
package com.hp.sw.bto.ast.security.lwcm;

import com.hp.sw.bto.ast.security.lwcrypto.LWCrypto;
import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoException;
import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoFactory;
import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoUtils;
import com.hp.sw.bto.ast.security.lwcrypto.LWKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Properties;

public class LWConfidentialManagerStorageInMemory implements LWConfidentialManager {
    /**
     * Kept from construction and reused whenever a cipher is built from a pin, in store, retrieve,
     * switchStoragePin, so per-entry ciphers share the instance's crypto settings.
     */
    private Properties _lwCryptoProperties;

    /**
     * Instance-level pair used only for the whole-map byte form; switchStoragePin replaces both
     * together, so they come from the same pin or key.
     */
    private LWCrypto _lwEncryptor, _lwDecryptor;
    /**
     * Maps alias to either a LWConfidentialManagerRecord (stored without pin) or a byte[] holding
     * an encrypted serialized record (stored with pin); the retrieve variants tell the two apart
     * by the value's type.
     */
    private HashMap _storage;

    /**
     * Builds the instance pair by PBE generation from the pin; the encryptor is built first, so
     * its failure is reported before the decryptor is tried, and the map is created empty only
     * after both succeed.
     */
    public LWConfidentialManagerStorageInMemory(Properties lwCryptoProperties, String pin) throws LWConfidentialManagerException{
        _lwCryptoProperties = lwCryptoProperties;
        try {
            this._lwEncryptor = LWCryptoFactory.generatePBECipher(lwCryptoProperties, pin, true);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to generate LWCrypto Encryptor with the following parameters: " +
                    "lwcryptoProperties=" + lwCryptoProperties, e);
        }

        try {
            this._lwDecryptor = LWCryptoFactory.generatePBECipher(lwCryptoProperties, pin, false);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to generate LWCrypto Decryptor with the following parameters: " +
                    "lwcryptoProperties=" + lwCryptoProperties, e);
        }

        _storage= new HashMap();
    }

    /**
     * Same steps as the pin constructor, but both ciphers come from the raw key bytes through
     * generateCipher instead of PBE generation.
     */
    public LWConfidentialManagerStorageInMemory(Properties lwCryptoProperties, byte[] key) throws LWConfidentialManagerException{
        _lwCryptoProperties = lwCryptoProperties;
        try {
            this._lwEncryptor = LWCryptoFactory.generateCipher(lwCryptoProperties, key, true);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to generate LWCrypto Encryptor with the following parameters: " +
                    "lwcryptoProperties=" + lwCryptoProperties, e);
        }

        try {
            this._lwDecryptor = LWCryptoFactory.generateCipher(lwCryptoProperties, key, false);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to generate LWCrypto Decryptor with the following parameters: " +
                    "lwcryptoProperties=" + lwCryptoProperties, e);
        }

        _storage= new HashMap();
    }

    /**
     * Same steps as the pin constructor, with both ciphers generated from the given LWKey.
     */
    public LWConfidentialManagerStorageInMemory(Properties lwCryptoProperties, LWKey key) throws LWConfidentialManagerException{
        _lwCryptoProperties = lwCryptoProperties;
        try {
            this._lwEncryptor = LWCryptoFactory.generateCipher(lwCryptoProperties, key, true);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to generate LWCrypto Encryptor with the following parameters: " +
                    "lwcryptoProperties=" + lwCryptoProperties, e);
        }

        try {
            this._lwDecryptor = LWCryptoFactory.generateCipher(lwCryptoProperties, key, false);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to generate LWCrypto Decryptor with the following parameters: " +
                    "lwcryptoProperties=" + lwCryptoProperties, e);
        }

        _storage= new HashMap();
    }

    /**
     * Wraps the data in a record with no encryption; an existing entry under the same alias, plain
     * or protected, is replaced, and the instance ciphers are not used.
     */
    public void store(String alias, Object data) throws LWConfidentialManagerException {
        _storage.put(alias, new LWConfidentialManagerRecord(data));
    }

    /**
     * Builds a fresh PBE encryptor from the given pin on each call, independent of the instance
     * pair, then serializes the record, encrypts it and stores the byte[]; since put is the last
     * step, any failure leaves the map unchanged.
     */
    public void store(String alias, Object data, String pin) throws LWConfidentialManagerException{
        //First generate cipher based on pin
        LWCrypto lwEncryptor;
        try {
            lwEncryptor = LWCryptoFactory.generatePBECipher(this._lwCryptoProperties, pin, true);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to generate LWCrypto Encryptor with the following parameters: " +
                    "lwcryptoProperties=" + this._lwCryptoProperties, e);
        }

        //Set Object to byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;

        //serialize to byte array
        try {
            oos = new ObjectOutputStream(baos);
        } catch (IOException e) {
            throw new LWConfidentialManagerException("Unable to create ObjectOutputStream for serialization connected to ByteArrayOutputStream.", e);
        }

        try {
            // writeObject throws NotSerializableException, an IOException, when the record or
            // anything reachable from data is not serializable; that case is reported here.
            oos.writeObject(new LWConfidentialManagerRecord(data));
        } catch (IOException e) {
            throw new LWConfidentialManagerException("Unable to write storage to ObjectOutputStream connected to ByteArrayOutputStream.", e);            
        }
        byte[] dataBytes = baos.toByteArray();

        //encrypt the bytes
        byte[] encryptedDataBytes = null;
        try {
            encryptedDataBytes = lwEncryptor.encrypt(dataBytes);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to encrypt given bytes array for alias " + alias, e);
        }
        //Store it
        _storage.put(alias, encryptedDataBytes);
    }

    /**
     * Serves only entries stored without a pin: a missing alias throws, and a byte[] entry throws
     * with a hint to use the pin variant.
     */
    public Object retrieve(String alias) throws LWConfidentialManagerException{
        if (!_storage.containsKey(alias)) {
            throw new LWConfidentialManagerException("Alias " + alias + " not found in the storage");
        }
        Object storedObject = _storage.get(alias);

        //if it is a record, it is not encrypted, so return back the data
        if (LWConfidentialManagerRecord.class.isInstance(storedObject)) {
            LWConfidentialManagerRecord lwcmRecord = (LWConfidentialManagerRecord)storedObject;
            return lwcmRecord.get_data();
        } else {
            throw new LWConfidentialManagerException("The object stored with alias "+ alias +" is encrypted, " +
                    "please use retrieve function with pin number parameter");
        }
    }

    /**
     * Reverses store with pin: checks presence, rejects plain records, decrypts with a cipher
     * rebuilt from the pin, deserializes and unwraps the record; a wrong pin surfaces as a failure
     * in decryption, deserialization or the cast, each wrapped in LWConfidentialManagerException.
     */
    public Object retrieve(String alias, String pin) throws LWConfidentialManagerException{
        if (!_storage.containsKey(alias)) {
            throw new LWConfidentialManagerException("Alias " + alias + " not found in the storage");            
        }
        Object storedObject = _storage.get(alias);

        //if it is a record, it is not encrypted and cannot be retrieved with a pin
        if (LWConfidentialManagerRecord.class.isInstance(storedObject)) {
            throw new LWConfidentialManagerException("The object stored with alias "+ alias +" is not encrypted, " +
                    "please use retrieve function without pin number parameter");
        }

        // A value that is neither a record nor a byte[] reaches this cast and is rejected with its
        // class in the message.
        byte[] encryptedBytes = null;
        try {
            encryptedBytes = (byte[])storedObject;
        } catch (ClassCastException e) {
            throw new LWConfidentialManagerException("Expected object of type byte[], received " + storedObject.getClass(), e);
        }

        //Now generate decrypter based on pin
        LWCrypto lwDecryptor;
        try {
            // Nothing is cached per alias, so the decryptor is rebuilt from the pin on every call.
            lwDecryptor = LWCryptoFactory.generatePBECipher(this._lwCryptoProperties, pin, false);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to generate LWCrypto Encryptor with the following parameters: " +
                    "lwcryptoProperties=" + this._lwCryptoProperties, e);
        }

        //decrypt the array of bytes
        byte[] decryptedBytes = null;
        try {
            decryptedBytes = lwDecryptor.decrypt(encryptedBytes);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to decrypt encrypted bytes: " + encryptedBytes + " for alias=" + alias, e);
        }

        ByteArrayInputStream decryptedBytesInputStream = new ByteArrayInputStream(decryptedBytes);
        ObjectInputStream decryptedBytesObjectInputStream = null;
        try {
            decryptedBytesObjectInputStream = new ObjectInputStream(decryptedBytesInputStream);
        } catch (IOException e) {
            throw new LWConfidentialManagerException("Unable to read from decryptedBytesObjectInputStream, " +
                    "initialized with the decrypted bytes array for alias=" + alias, e);
        }

        Object decryptedObject;
        try {
            decryptedObject = decryptedBytesObjectInputStream.readObject();
        } catch (ClassNotFoundException e) {
            throw new LWConfidentialManagerException("Cannot creat the decrypted object from decryptedBytesInputStream " +
                    "for alias=" + alias, e);
        } catch (IOException e) {
            throw new LWConfidentialManagerException( "Cannot read the decrypted object from decryptedBytesInputStream " +
                    "for alias=" + alias, e);
        }

        // The decrypted object must be the record wrapper written by store with pin; any other
        // class is rejected here.
        LWConfidentialManagerRecord lwcmRecord = null;
        try {
            lwcmRecord = (LWConfidentialManagerRecord)decryptedObject;
        } catch (ClassCastException e) {
            throw new LWConfidentialManagerException( "Wrong type in storage for alias" + alias + ". Expecting LWConfidentialManagerRecord.", e);
        }

        return lwcmRecord.get_data();
    }

    /**
     * Removes plain and pin-protected entries alike, without any pin check.
     */
    public void delete(String alias) throws LWConfidentialManagerException {
        if (!_storage.containsKey(alias)) {
            throw new LWConfidentialManagerException("Alias " + alias + " not found in the storage");
        }
        _storage.remove(alias);
    }

    /**
     * Deletes only after a full retrieve(alias, pin) succeeds; because that call rejects plain
     * records, an entry stored without a pin cannot be removed this way and needs delete(alias).
     */
    public void delete(String alias, String pin) throws LWConfidentialManagerException {
        //fail if does not exist
        if (!_storage.containsKey(alias)) {
            throw new LWConfidentialManagerException("Alias " + alias + " not found in the storage");
        }
        //retrieve it for verification
        try {
            retrieve(alias, pin);
        } catch (LWConfidentialManagerException e) {
            throw new LWConfidentialManagerException("Cannot decrypt alias " + alias, e);
        }
        //retrieval was successful, so delete it
        _storage.remove(alias);
    }


    /**
     * Serializes the whole map, with plain records and already-encrypted byte arrays, and encrypts
     * the result with the instance encryptor; the output is meant for setEncryptedStorage on an
     * instance built from the same pin or key.
     */
    public byte[] getEncryptedStorageBytes() throws LWConfidentialManagerException {
        // Initial capacity is only a size hint: 3 entries start the buffer at 3000 bytes, it grows
        // as needed, and an empty map starting at 0 still works.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(this._storage.size() * 1000);
        ObjectOutputStream oos = null;
        //serialize to byte array
        try {
            oos = new ObjectOutputStream(baos);
        } catch (IOException e) {
            throw new LWConfidentialManagerException( "Unable to create ObjectOutputStream for serialization of storage.", e);
        }

        try {
            oos.writeObject(_storage);
        } catch (IOException e) {
            throw new LWConfidentialManagerException( "Unable to write storage to ObjectOutputStream connected to ByteArrayOutputStream.", e);
        }
        byte[] storageBytes = baos.toByteArray();
        //encrypt the bytes
        try {
            return this._lwEncryptor.encrypt(storageBytes);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException( "Unable to encrypt the storage", e);
        }        
    }

    /**
     * Inverse of getEncryptedStorageBytes: decrypts with the instance decryptor, deserializes,
     * then replaces the whole map, so earlier entries are discarded, not merged; the field is
     * assigned last, so any failure keeps the current entries.
     */
    public void setEncryptedStorage(byte[] storageBytes) throws LWConfidentialManagerException {
        //decrypt the given storage bytes
        byte[] decryptedBytes = null;
        try {
            decryptedBytes = this._lwDecryptor.decrypt(storageBytes);
        } catch (LWCryptoException e) {
            // Error messages here carry the whole input array as rendered by
            // LWCryptoUtils.arrayOfBytesToString.
            throw new LWConfidentialManagerException( "Unable to decrypt the following bytes arrray: " +
                    LWCryptoUtils.arrayOfBytesToString(storageBytes), e);
        }

        ByteArrayInputStream decryptedBytesInputStream = new ByteArrayInputStream(decryptedBytes);
        ObjectInputStream decryptedBytesObjectInputStream = null;

        try {
            decryptedBytesObjectInputStream = new ObjectInputStream(decryptedBytesInputStream);
        } catch (IOException e) {
            throw new LWConfidentialManagerException( "Unable to read from decryptedBytesObjectInputStream, " +
                    "initialized with the following bytes array: " + LWCryptoUtils.arrayOfBytesToString(storageBytes), e);
        }

        Object decryptedObject = null;
        try {
            decryptedObject = decryptedBytesObjectInputStream.readObject();
        } catch (ClassNotFoundException e) {
            throw new LWConfidentialManagerException( "Cannot creat the decrypted object from decryptedBytesInputStream, " +
                    "based on the following bytes: " + LWCryptoUtils.arrayOfBytesToString(storageBytes), e);
        } catch (IOException e) {
            throw new LWConfidentialManagerException( "Cannot read the decrypted object from decryptedBytesInputStream, " +
                    "based on the following bytes: " + LWCryptoUtils.arrayOfBytesToString(storageBytes), e);
        }


        try {
            // The cast checks only the HashMap type; keys and values are not checked, so an
            // unexpected value type shows up later, in retrieve.
            this._storage = (HashMap)decryptedObject;
        } catch (ClassCastException e) {
            throw new LWConfidentialManagerException( "Cannot cast the decrypted object from decryptedBytesInputStream to HashMap. " +
                    "Object className: " + decryptedObject.getClass(), e);
        }
    }

    /**
     * Empties the map in place; the instance ciphers stay as they are.
     */
    public void clear() {
        _storage.clear();
    }

    
    /**
     * Replaces only the instance pair: entries protected with their own pins are not re-encrypted
     * and the map is untouched, so only later getEncryptedStorageBytes output uses the new pin.
     */
    public void switchStoragePin(String oldPin, String newPin) throws LWConfidentialManagerException {
        // First check whether the old pin is matching the current encoder to prevent switching to totally wrong pin
        LWCrypto oldPinEncryptor;
        // Fixed plaintext encrypted both by a cipher built from oldPin and by the current
        // encryptor; the old pin is accepted only if the two resulting strings are equal.
        String testLine = "This is the test line";
        try {
            oldPinEncryptor = LWCryptoFactory.generatePBECipher(this._lwCryptoProperties, oldPin, true);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to generate LWCrypto Encryptor with the following parameters: " +
                    "lwcryptoProperties=" + this._lwCryptoProperties, e);
        }
        //encrypt the test line with the old pin
        String testLineEncryptedWithOldPin = null;
        try {
            testLineEncryptedWithOldPin = oldPinEncryptor.encrypt(testLine);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to check the encryptor with given oldPin", e);
        }


        //create new encryptor for new pin
        LWCrypto newPinEncryptor;
        try {
            newPinEncryptor = LWCryptoFactory.generatePBECipher(this._lwCryptoProperties, newPin, true);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to generate LWCrypto Encryptor with the following parameters: " +
                    "lwcryptoProperties=" + this._lwCryptoProperties, e);
        }

        //check whether the new pin encoder could be created
        boolean currentEncryptorIsOK = true;
        try {
            // The result is discarded; the call only proves the new-pin cipher can encrypt before
            // any field is changed.
            newPinEncryptor.encrypt(testLine);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to check the encryptor with given newPin", e);
        }

        //check whether the old pin passed matches the current encoder
        String testLineEncryptedWithCurrentEncryptor = "";
        // If the current encryptor throws, the flag turns false and the comparison below is
        // skipped, so the switch goes on without comparing against oldPin.
        try {
            testLineEncryptedWithCurrentEncryptor = this._lwEncryptor.encrypt(testLine);
        } catch (LWCryptoException e) {
            currentEncryptorIsOK = false;
        }


        if (currentEncryptorIsOK) {
            // When the two ciphertext strings differ, the method throws here, before either
            // instance cipher is replaced.
            if (!testLineEncryptedWithCurrentEncryptor.equals(testLineEncryptedWithOldPin)){
                throw new LWConfidentialManagerException("The old pin does not match the current encryptor. " +
                        "Please enter the correct old pin to perform switch");

            }
        }

        LWCrypto newPinDecryptor;
        try {
            newPinDecryptor = LWCryptoFactory.generatePBECipher(this._lwCryptoProperties, newPin, false);
        } catch (LWCryptoException e) {
            throw new LWConfidentialManagerException("Unable to generate LWCrypto Decryptor with the following parameters: " +
                    "lwcryptoProperties=" + this._lwCryptoProperties, e);
        }


        // Both fields are assigned only after every cipher was built and every check passed, so an
        // exception at any earlier step leaves the old pair in place.
        this._lwEncryptor = newPinEncryptor;
        this._lwDecryptor = newPinDecryptor;
    }
}
