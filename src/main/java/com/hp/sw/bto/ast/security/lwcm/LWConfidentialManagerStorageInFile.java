package com.hp.sw.bto.ast.security.lwcm;

import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoUtils;
import com.hp.sw.bto.ast.security.lwcrypto.LWKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Properties;

/**
 * Implementation of LWConfidentialManager that is using LWConfidentialManagerStorageInMemory as data-processing
 * engine. It loads encrypted storage from a file and stores encrypted storage into the file any time an alias
 * is added, replaced or deleted. Uses file locks to synchronize with other processes that may want to
 * modify the storage.
 */
public class LWConfidentialManagerStorageInFile implements LWConfidentialManager {
	/**
	 * Each call opens a new channel and lock and closes both before returning. _channel and _lock
	 * only hold a live channel and lock between a get*Lock call and the matching release*Lock
	 * call, so no other code should use them outside that window.
	 */
	private File _file;
	private FileChannel _channel;
	private FileLock _lock;
	private long _lastModifiedTimeStamp;
	private LWConfidentialManagerStorageInMemory _cm;


	/**
	* Specification of constructor for LWConfidentialManager
	* @param filename (String) the name of the storage. The null value is invalid. 
	* If the file does not exist, it will be created. If the filename if not a valid file name,  it will
	* be rejected by the File() constructor.
	*
	* @param lwCryptoProperties (Properties) the lwCrypto properties explicitly defined
	* @param pin (String) explicit password to encrypt the master key
	*/
	public LWConfidentialManagerStorageInFile(String filename, Properties lwCryptoProperties, String pin)
		throws LWConfidentialManagerException {
		//if one of the parameters is invalid, throw LWConfidentialManagerException with explanation
		if(filename == null) {
			throw new LWConfidentialManagerException("The null value for storge filename specified.");
		}
		_file = new File(filename);
		//For shared lock
		String lockStatus;
		// The shared lock is taken before the file is read, so no other process can be in the
		// middle of a write while the file is loaded.
		try {
			getRLock();
			// This message is preset for the error paths below. It is replaced only if releasing
			// the lock in a catch block fails.
			lockStatus = "Read lock was successfully released.";
		} catch(LWConfidentialManagerException e) {
			throw new LWConfidentialManagerException("Unable to acquire read lock to file: " + _file.getName(), e);
		}


		// The in-memory engine must exist before loadStorage, because loadStorage fills it or
		// clears it.
		try {
			_cm = new LWConfidentialManagerStorageInMemory(lwCryptoProperties, pin);
		} catch(LWConfidentialManagerException e){
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to create the LWConfidentialManagerStorageInMemory object "+
					"with the following properties: " + lwCryptoProperties +
					" Read lock release status:" + lockStatus, e);
		}
		try {
			loadStorage();
		} catch(LWConfidentialManagerException e) {
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to load storage from file " + _file.getName() +
					" Read lock release status:" + lockStatus, e);
		}
		// The timestamp is read after the load and while the shared lock is still held, so it
		// matches the content that was loaded.
		try {
			//this timestamp is used when checking whether file content has been changed
			_lastModifiedTimeStamp = _file.lastModified();
		} catch(SecurityException e) {
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to get last modified timestamp from cm file " + _file.getName() +
					" Read lock release status: " + lockStatus, e);
		}
		// The lock is released only after every step succeeded. Each earlier failure path releases
		// it before throwing.
		try{
			releaseRLock();
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to release read lock", e);
		}
	}

	/**
	* Specification of constructor for LWConfidentialManager
	* @param filename (String) the name of the storage. The null value is invalid. 
	* If the file does not exist, it will be created. If the filename if not a valid file name,  it will
	* be rejected by the File() constructor.
	*
	* @param lwCryptoProperties (Properties) the lwCrypto properties explicitly defined
	* @param masterKeyEncryptionKey (byte[]) a new master key master key encryption key
	*/
	public LWConfidentialManagerStorageInFile(String filename, Properties lwCryptoProperties, byte[] masterKeyEncryptionKey)
		throws LWConfidentialManagerException {
		//if one of the parameters is invalid, throw LWConfidentialManagerException with explanation
		if(filename == null) {
			throw new LWConfidentialManagerException("The null value for storge filename specified.");
		}
		_file = new File(filename);
		//For shared lock
		String lockStatus;
		try {
			getRLock();
			lockStatus = "Read lock was successfully released.";
		} catch(LWConfidentialManagerException e) {
			throw new LWConfidentialManagerException("Unable to acquire read lock to file: " + _file.getName(), e);
		}


		// Same steps as the pin constructor. Only the key material passed to the in-memory engine
		// differs.
		try {
			_cm = new LWConfidentialManagerStorageInMemory(lwCryptoProperties, masterKeyEncryptionKey);
		} catch(LWConfidentialManagerException e){
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to create the LWConfidentialManagerStorageInMemory object "+
					"with the following properties: " + lwCryptoProperties +
					" Read lock release status:" + lockStatus, e);
		}
		try {
			loadStorage();
		} catch(LWConfidentialManagerException e) {
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to load storage from file " + _file.getName() +
					" Read lock release status:" + lockStatus, e);
		}
		try {
			//this timestamp is used when checking whether file content has been changed
			_lastModifiedTimeStamp = _file.lastModified();
		} catch(SecurityException e) {
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to get last modified timestamp from cm file " + _file.getName() +
					" Read lock release status: " + lockStatus, e);
		}
		try{
			releaseRLock();
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to release read lock", e);
		}
	}

	/**
	* Specification of constructor for LWConfidentialManager
	* @param filename (String) the name of the storage. The null value is invalid. 
	* If the file does not exist, it will be created. If the filename if not a valid file name,  it will
	* be rejected by the File() constructor.
	*
	* @param lwCryptoProperties (Properties) the lwCrypto properties explicitly defined
	* @param masterKeyEncryptionKey (LWKey) a master key master key encryption key
	*/
	public LWConfidentialManagerStorageInFile(String filename, Properties lwCryptoProperties, LWKey masterKeyEncryptionKey)
		throws LWConfidentialManagerException {
		//if one of the parameters is invalid, throw LWConfidentialManagerException with explanation
		if(filename == null) {
			throw new LWConfidentialManagerException("The null value for storge filename specified.");
		}
		_file = new File(filename);
		//For shared lock
		String lockStatus;
		try {
			getRLock();
			lockStatus = "Read lock was successfully released.";
		} catch(LWConfidentialManagerException e) {
			throw new LWConfidentialManagerException("Unable to acquire read lock to file: " + _file.getName(), e);
		}


		// Same steps as the pin constructor. Only the key material passed to the in-memory engine
		// differs.
		try {
			_cm = new LWConfidentialManagerStorageInMemory(lwCryptoProperties, masterKeyEncryptionKey);
		} catch(LWConfidentialManagerException e){
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to create the LWConfidentialManagerStorageInMemory object "+
					"with the following properties: " + lwCryptoProperties +
					" Read lock release status:" + lockStatus, e);
		}
		try {
			loadStorage();
		} catch(LWConfidentialManagerException e) {
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to load storage from file " + _file.getName() +
					" Read lock release status:" + lockStatus, e);
		}
		try {
			//this timestamp is used when checking whether file content has been changed
			_lastModifiedTimeStamp = _file.lastModified();
		} catch(SecurityException e) {
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to get last modified timestamp from cm file " + _file.getName() +
					" Read lock release status: " + lockStatus, e);
		}
		try{
			releaseRLock();
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to release read lock", e);
		}
	}

	/**
	* Specification of the store method for LWConfidentialManager
	* @param unencryptedAlias (String) non-confidential alias of data object that will be stored
	* @param data (Object) data object that will be stored
	*/
	public synchronized void store(String unencryptedAlias, Object data) throws LWConfidentialManagerException {
		//The default RW lock
		String lockStatus;
		// The methods are synchronized because all calls share _channel and _lock. File locks are
		// held for the whole JVM, so an overlapping lock from the same process fails instead of
		// waiting.
		try{
			// The exclusive lock is held across the reload, the change and the save. Other
			// processes therefore see the read-modify-write as one step and cannot write between
			// the reload and the save.
			getRWLock();
			lockStatus = "ReadWrite lock was successfully released.";
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to get Read/Write lock on the storage", e);
		}
		//Reload the storage if necessary
		try {
			// Reloading before the change keeps edits saved by other processes since the last
			// load. Without it, saveStorage would overwrite them with stale content.
			loadStorageIfChanged();
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to load storage from file " + _file.getName() + 
					" Read lock release status:" + lockStatus);
		}
		try {
			//store the data in the storage
			_cm.store(unencryptedAlias, data);
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to store the given data object of type " +
					data.getClass().getName() + " under the unencrypted alias: " + unencryptedAlias +
					" Read lock release status:" + lockStatus, e);
		}
		try {
			//save updated encrypted storage
			saveStorage();
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to save an updated storage to file " +
					_file.getName() + " Read lock release status:" + lockStatus, e);
		}
		try{
			releaseRWLock();
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to release Read Write lock", e);
		}
	}

	/**
	* Specification of the store method for LWConfidentialManager
	* @param alias (String) alias of data object that will be stored
	* @param data (Object) data object that will be stored
	* @param pin (String) explicit pin that was provided for encryption
	*/
	public synchronized void store(String alias, Object data, String pin) throws LWConfidentialManagerException {
		//The default RW lock
		String lockStatus;
		try{
			getRWLock();
			lockStatus = "ReadWrite lock was successfully released.";
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to get Read/Write lock on the storage", e);
		}
		//Reload the storage if necessary
		try {
			// Reload under the exclusive lock so the change is applied to the latest file content.
			loadStorageIfChanged();
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to load storage from file " + _file.getName() + 
					" Read Write lock release status:" + lockStatus, e);
		}
		try {
			//store the data in the storage
			_cm.store(alias, data, pin);
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to store the given data object of type " +
					data.getClass().getName() + " under the encrypted alias: " + alias +
					" Read Write lock release status:" + lockStatus, e);
		}
		// Saved under the same exclusive lock that covered the reload and the change.
		try {
			//save updated encrypted storage
			saveStorage();
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to save an updated storage to file " +
					_file.getName() + " Read Write lock release status:" + lockStatus, e);
		}
		try{
			releaseRWLock();
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to release Read Write lock", e);
		}
	}

	/**
	* Specification of the retrieve method for LWConfidentialManager
	* @param unencryptedAlias (String) non-confidential alias of data object that will be stored
	* @return Object data object retrieved from storage
	*/
	public synchronized Object retrieve(String unencryptedAlias) throws LWConfidentialManagerException {
		//At this point acquire read lock on the channel
		String lockStatus;
		// The shared lock allows readers in other processes at the same time, but excludes a
		// writer that is in the middle of a save.
		try{
			getRLock();
			lockStatus = "Read lock was successfully released.";
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to get Read lock on the storage", e);
		}
		//Reload the storage if necessary
		try {
			// Reads go to the in-memory copy, so it is refreshed first if another process changed
			// the file.
			loadStorageIfChanged();
		} catch(LWConfidentialManagerException e) {
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to load storage from file " + _file.getName() + 
					" Read lock release status:" + lockStatus, e);
		}
		Object retObj;
		try {
			//retrieve object from the in-memory storage
			retObj = _cm.retrieve(unencryptedAlias);
		} catch(LWConfidentialManagerException e) {
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to retrieve from storage unencrypted alias: " + unencryptedAlias +
						" Read lock release status:" + lockStatus, e);
		}
		try{
			releaseRLock();
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to release read lock", e);
		}
		return retObj;
	}

	/**
	* Specification of the retrieve method for LWConfidentialManager
	* @param alias (String) alias of data object that will be stored
	* @param passCode (String) explicit passCode that was used for encryption
	* @return Object data object retrieved from storage
	*/
	public synchronized Object retrieve(String alias, String passCode) throws LWConfidentialManagerException {
		//At this point acquire read lock on the channel
		String lockStatus;
		try{
			getRLock();
			lockStatus = "Read lock was successfully released.";
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to get Read lock on the storage", e);
		}
	
		//Reload the storage if necessary
		try {
			loadStorageIfChanged();
		} catch(LWConfidentialManagerException e) {
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to load storage from file " + _file.getName() + 
					" Read lock release status:" + lockStatus, e);
		}
		Object retObj;
		try {
			//retrieve object from the in-memory storage
			retObj = _cm.retrieve(alias, passCode);		
		} catch(LWConfidentialManagerException e) {
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to retrieve from storage encrypted alias: " + alias +
						" Read lock release status:" + lockStatus, e);
		}
		try{
			releaseRLock();
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to release read lock", e);
		}
		return retObj;
	}

	/**
	* Specification of the delete method for LWConfidentialManager
	* @param unencryptedAlias (String) non-confidential alias that will be deleted
	*/
	public synchronized void delete(String unencryptedAlias) throws LWConfidentialManagerException {
		//The default RW lock
		String lockStatus;
		try{
			getRWLock();
			lockStatus = "ReadWrite lock was successfully released.";
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to get Read/Write lock on the storage", e);
		}
		//Reload the storage if necessary
		try {
			// Reload first, so the delete and the save below do not discard entries written by
			// other processes.
			loadStorageIfChanged();
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to load storage from file " + _file.getName() + 
					" Read Write lock release status:" + lockStatus, e);
		}
		try {
			//delete data from in-memory storage
			_cm.delete(unencryptedAlias);
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to delete given unencrypted alias: " + unencryptedAlias +
						" Read Write lock release status:" + lockStatus, e);
		}
		// Without this save, the delete would exist only in memory and be lost at the next reload.
		try {
			//save in-memory storage to encrypted file
			saveStorage();
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to save an updated storage to file " +
					_file.getName() + " Read Write lock release status:" + lockStatus, e);
		}
		try{
			releaseRWLock();
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to release Read Write lock", e);
		}
	}

	/**
	* Specification of the delete method for LWConfidentialManager
	* @param alias (String) alias that will be deleted
	* @param passCode (String) passCode that was used for data sealing
	*/
	public synchronized void delete(String alias, String passCode) throws LWConfidentialManagerException {
		//The default RW lock
		String lockStatus;
		try{
			getRWLock();
			lockStatus = "ReadWrite lock was successfully released.";
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to get Read/Write lock on the storage", e);
		}
		//Reload the storage if necessary
		try {
			loadStorageIfChanged();
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to load storage from file " + _file.getName() + 
					" Read Write lock release status:" + lockStatus, e);
		}
		try {
			//delete data from in-memory storage
			_cm.delete(alias, passCode);
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to delete given encrypted alias: " + alias +
						" Read Write lock release status:" + lockStatus, e);
		}
		try {
			saveStorage();
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to save an updated storage to file " +
					_file.getName() + " Read Write lock release status:" + lockStatus, e);
		}
		try{
			releaseRWLock();
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to release Read Write lock", e);
		}
	}

	/**
	* Specification of the clear method for LWConfidentialManager
	* Requires a distinct method from _cm.clear(), as there is a need
	* to save storage.
	*/
	public synchronized void clear() throws LWConfidentialManagerException {
		String lockStatus;
		//The default RW lock
		try {
			getRWLock();
		} catch(LWConfidentialManagerException e) {
			throw new LWConfidentialManagerException("Unable to get Read/Write lock on the storage", e);
		}
		// No reload here, because all content is discarded anyway. The save below overwrites
		// whatever another process wrote.
		_cm.clear();
		// Preset message, replaced only if releasing the lock in the catch block fails.
		lockStatus = "ReadWrite lock was successfully released.";
		try {
			saveStorage();
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to save an updated storage to file " +
					_file.getName() + " Read Write lock release status:" + lockStatus, e);
		}
		try{
			releaseRWLock();
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to release Read Write lock", e);
		}
	}


	/**
	* Switches the password used to encrypt the storage
	* @param oldPassCode (String) the old password
	* @param newPassCode (String) the new password
	*/
	public synchronized void switchStoragePin(String oldPassCode, String newPassCode) throws LWConfidentialManagerException {
		//The default RW lock
		String lockStatus;
		try{
			getRWLock();
			lockStatus = "ReadWrite lock was successfully released.";
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to get Read/Write lock on the storage", e);
		}
		//Reload the storage if necessary
		try {
			loadStorageIfChanged();
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to load storage from file " + _file.getName() + 
					" Read Write lock release status:" + lockStatus, e);
		}
		try {
			// The pin switch changes only the in-memory copy. The save below writes the
			// re-encrypted storage to the file.
			_cm.switchStoragePin(oldPassCode, newPassCode);
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to switch pin for inMemory storage, used for representing the file: " + _file.getName() + 
					" Read Write lock release status:" + lockStatus, e);
		}
		try {
			// Without this save, other processes would keep reading the content encrypted under
			// the old pin.
			saveStorage();
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to save an updated storage to file " +
					_file.getName() + " Read Write lock release status:" + lockStatus, e);
		}
		try{
			releaseRWLock();
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to release Read Write lock", e);
		}
	}

	/**
	* Special method that allows to retrieve serialized LWEncryptedData from in-memory storage
	* @return byte[] byte representation of LWEncryptedData
	*/
	public synchronized byte[] getEncryptedStorageBytes() throws LWConfidentialManagerException {
		//The default Read lock
		String lockStatus;
		try{
			getRLock();
			lockStatus = "Read lock was successfully released.";
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to get Read lock on the storage", e);
		}
		//Reload the storage if necessary
		try {
			loadStorageIfChanged();
		} catch(LWConfidentialManagerException e) {
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to load storage from file " + _file.getName() + 
					" Read lock release status:" + lockStatus, e);
		}
		byte[] byteBlob;
		try {
			// Returns the bytes of the in-memory copy after the reload above, not bytes read
			// directly from the file.
			byteBlob = _cm.getEncryptedStorageBytes();
		} catch(LWConfidentialManagerException e) {
			//Release Read Lock in case of exception
			try{
				releaseRLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release Read Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to get encrypted storage bytes from in memory storage " + 
					"Read lock release status:" + lockStatus, e);
		}
		try{
			releaseRLock();
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to release read lock", e);
		}
		return byteBlob;
	}


	/**
	* Special method that allows to store serialized LWEncryptedData in in-memory storage
	* @param byteBlob byte representation of LWEncryptedData
	*/
	public synchronized void setEncryptedStorage(byte[] byteBlob) throws LWConfidentialManagerException {
		//The default RW lock
		String lockStatus;
		try{
			getRWLock();
			lockStatus = "ReadWrite lock was successfully released.";
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to get Read/Write lock on the storage", e);
		}
		//Reload the storage if necessary
		try {
			loadStorageIfChanged();
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to load storage from file " + _file.getName() + 
					" Read Write lock release status:" + lockStatus, e);
		}
		try {
			// The blob replaces the whole in-memory content. The save below then overwrites the
			// file with it.
			_cm.setEncryptedStorage(byteBlob);
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to store the given storage bytes in memory storage for file: " + _file.getName() + 
					" Read Write lock release status:" + lockStatus, e);
		}
		try {
			saveStorage();
		} catch(LWConfidentialManagerException e) {
			//Release ReadWrite Lock in case of exception
			try{
				releaseRWLock();
			}catch(LWConfidentialManagerException ee){
				lockStatus = "Unable to release ReadWrite Lock: " + LWCryptoUtils.throwableToString(ee);
			}
			throw new LWConfidentialManagerException("Unable to save an updated storage to file " +
					_file.getName() + " Read Write lock release status:" + lockStatus, e);
		}
		try{
			releaseRWLock();
		}catch(LWConfidentialManagerException e){
			throw new LWConfidentialManagerException("Unable to release Read Write lock", e);
		}
	}



	/**
	* Creates LWEncryptedData object from the file, throws LWConfidentialManagerException
	* if unable to do so.
	*/
	private void loadStorage() throws LWConfidentialManagerException {
		// Each pass reads at most 116384 bytes. A 300000-byte file therefore takes at least three
		// passes (116384 + 116384 + 67232).
		byte[] bufferByteArray = new byte[116384];
		ByteBuffer buffer = ByteBuffer.wrap(bufferByteArray);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		try {
			// Each pass appends what was read and clears the buffer, so the file size is not
			// limited by the buffer size. The loop ends only when read reports end of file with
			// nothing left in the buffer. The channel was just opened, so reading starts at
			// position 0.
			while ((_channel.read(buffer) != -1)|| (buffer.position() > 0 )){
			bytes.write(buffer.array(), 0, buffer.position());
			buffer.clear();
			}                             
		}catch(IOException e){
			throw new LWConfidentialManagerException("Unable to read from file: " + _file.getName(), e);	
		}
		//create a byte array containing the information from channel
		byte[] byteStorage = bytes.toByteArray();
		//if byteStorage array size > 0 - set the encrypted storage to _cm, if not - clear storage in the _cm
		if(bytes.size() > 0) {
		try{
			_cm.setEncryptedStorage(byteStorage);
		} catch(LWConfidentialManagerException e) {
			throw new LWConfidentialManagerException("Cannot initialize storage with the following bytes: " + 
					LWCryptoUtils.arrayOfBytesToString(byteStorage) ,e);
		}
		} else {
			// An empty file means empty storage. The in-memory engine is cleared rather than kept,
			// so a file emptied by another process also empties this instance.
			_cm.clear();
		}
	}

	/**
	* If the storage file has been modified, try to load it again
	*/
	private void loadStorageIfChanged() throws LWConfidentialManagerException {
		long lastModifiedTimeStamp;
		//get the last modified timestamp
		try {
			lastModifiedTimeStamp = _file.lastModified();
		} catch(SecurityException e) {
			throw new LWConfidentialManagerException("Unable to get last modified timestamp from cm file " +
					_file.getName(), e);
		}
		//Check whether it differs from what it was when storage file was loaded last time
		if(lastModifiedTimeStamp != _lastModifiedTimeStamp) {
			//if modification timestamp changed since last time, we load the saved file
			try {
				// Any difference triggers a reload, whether the time moved forward or backward.
				// File.lastModified returns 0 when the time cannot be read, and that also counts
				// as a change.
				loadStorage();
			} catch(LWConfidentialManagerException e) {
				throw new LWConfidentialManagerException("Unable to load storage from file " + _file.getName());
			}
			// The stored timestamp moves only after a successful load. If the load fails, it keeps
			// the old value and the next call tries to load again.
			_lastModifiedTimeStamp = lastModifiedTimeStamp;
		}
	}

	/**
	* Gets encrypted storage bytes and saves them in the file.
	*/
	private void saveStorage() throws LWConfidentialManagerException {
		//get the encrypted storage bytes
		byte[] encryptedStorageBytes;
		try {
			encryptedStorageBytes = _cm.getEncryptedStorageBytes();
		} catch(LWConfidentialManagerException e) {
			throw new LWConfidentialManagerException("Unable to retrieve the encrypted storage bytes",e);
		}
		// The channel is moved back to position 0 first, because loadStorageIfChanged may already
		// have read it to the end under this same lock. Without that, the blob would be appended
		// after the old content.
		ByteBuffer buffer = ByteBuffer.wrap(encryptedStorageBytes);
		//writes blob of bytes to the file
		try{
			//store the data in the storage file
			_channel.position(0);
			_channel.write(buffer);
			// Cuts the file at the end of the new blob. For example, an old 500-byte file
			// rewritten with 420 bytes ends at position 420, and the last 80 stale bytes are
			// dropped. Without this the loader would read old bytes after the new ones.
			_channel.truncate(_channel.position());
			// Forces content and metadata to disk before the timestamp is read below. The recorded
			// time is then the time of this write, so this instance's own save does not trigger a
			// reload on the next call.
			_channel.force(true);
		} catch(IOException e) {
			throw new LWConfidentialManagerException("Unable to write the encrypted storage bytes to file: " +
					_file.getName(), e);
		}
		//update the timestamp
		_lastModifiedTimeStamp = _file.lastModified();
	}

	/**
	* Gets shared lock for the file. The lock should be released after
	* reading with releaseRLock method call.
	*/
	private void getRLock() throws LWConfidentialManagerException {
		//Open the file as a read-only random access file to get a channel and lock on it
		if(!_file.exists()) {
			try {
				// A missing file is created empty, and an empty file loads as empty storage. The
				// constructor therefore starts a new storage file when none exists.
				_file.createNewFile();
			} catch(IOException e) {
				throw new LWConfidentialManagerException("File does not exist. Unable to create the new file", e);
			} catch(SecurityException e) {
				throw new LWConfidentialManagerException("SecurityManager exists and SecurityManager.checkWrite(java.lang.String) "+
						"method denies write access to the file",e);
			}
		}
		if(!_file.isFile()) {
			throw new LWConfidentialManagerException("Cannot open the storage " + _file.getName() + " because this is not a file");

		}
		if(!_file.canRead()) {
			throw new LWConfidentialManagerException("Cannot open the storage file " + _file.getName() + " for read");
		}
		try {
			// The read-only channel is enough for loading, and a shared lock needs no more than
			// that.
			_channel = new RandomAccessFile(_file, "r").getChannel();
		} catch(FileNotFoundException e) {
			throw new LWConfidentialManagerException("Given file " + _file.getName() + 
					" cannot be opened for reading for some reason.", e);
		} catch(SecurityException e) {
			throw new LWConfidentialManagerException("security manager exists and its checkRead method denies read access "+
					"to the file: " + _file.getName(),e);
		}
		// A shared lock needs a channel open for reading, which the "r" mode gives. The range from
		// 0 to Long.MAX_VALUE covers the whole file even if it grows. Other shared holders may
		// read at the same time, but a writer must wait.
		try {
			//lock the file channel and remember the lock
			_lock = _channel.lock(0, Long.MAX_VALUE, true);
		} catch (IOException e) {
			closeChannelAfterFailure();
			throw new LWConfidentialManagerException("Cannot acquire shared lock for given file: " + _file.getName(), e);
		} catch (IllegalStateException e) {
			// FileChannel.lock reports a lock already held by this JVM over the same range with an
			// IllegalStateException subtype. The channel is deliberately left open here, as
			// described at closeChannelAfterFailure.
			throw new LWConfidentialManagerException("Cannot acquire shared lock for given file: " + _file.getName(), e);
		}
	}
	private void releaseRLock() throws LWConfidentialManagerException {
		// The lock is released before the channel is closed. If the release fails, the channel is
		// still closed so the file is not left open.
		try {
			//the lock was acquired - we need to release it
			_lock.release();
		} catch (IOException e) {
			closeChannelAfterFailure();
			throw new LWConfidentialManagerException("Unable to release read lock opened for file: " + _file.getName(), e);
		}
		//close the read channel
		try {
			_channel.close();
		} catch (IOException e) {
			throw new LWConfidentialManagerException("Unable to close the read channel opened for file: " + _file.getName(), e);
		}
	}


	/**
	* Gets exclusive lock for reading and writing. The lock should be released 
	* after use with releaseRWLock method call.
	*/
	private void getRWLock() throws LWConfidentialManagerException {
		//Open the file as a read/write random access file to get a channel and lock on it
		if(!_file.exists()) {
			try {
				_file.createNewFile();
			} catch(IOException e) {
				throw new LWConfidentialManagerException("File does not exist. Unable to create the new file", e);
			} catch(SecurityException e) {
				throw new LWConfidentialManagerException("SecurityManager exists and SecurityManager.checkWrite(java.lang.String) " +
						"method denies write access to the file",e);
			}
		}
		if(!_file.isFile()) {
			throw new LWConfidentialManagerException("Cannot open the storage " + _file.getName() + " because this is not a file");
		}
		if(!_file.canRead()) {
			throw new LWConfidentialManagerException("Cannot open the storage file " + _file.getName() + " for read");
		}
		if(!_file.canWrite()) {
			throw new LWConfidentialManagerException("Cannot open the storage file " + _file.getName() + " for write");
		}
		try {
			// An exclusive lock needs a writable channel. The "rws" mode also writes content and
			// metadata to the device synchronously with each update.
			_channel = new RandomAccessFile(_file, "rws").getChannel();
		} catch(FileNotFoundException e) {
			throw new LWConfidentialManagerException("Given file " + _file.getName() + 
					" cannot be opened for reading and writing for some reason.", e);
		} catch(SecurityException e) {
			throw new LWConfidentialManagerException("security manager exists and its checkRead method denies read "+
					"access to the file or the mode is \"rw\" and the security manager's checkWrite method denies "+
					"write access to the file: " + _file.getName(), e);
		}
		// Blocks until no other process holds any lock on the file, and covers the whole file.
		try {
			//lock the file channel exclusively and remember the lock
			_lock = _channel.lock();
		} catch (IOException e) {
			closeChannelAfterFailure();
			throw new LWConfidentialManagerException("Cannot acquire exclusive lock for given file: " + _file.getName(), e);
		} catch (IllegalStateException e) {
			throw new LWConfidentialManagerException("Cannot acquire exclusive lock for given file: " + _file.getName(), e);
		}
	}

	/**
	 * Same order as releaseRLock: release the lock, then close the channel. If the release fails,
	 * the channel is closed anyway.
	 */
	private void releaseRWLock() throws LWConfidentialManagerException {
		try {
			//the lock was acquired - we need to release it
			_lock.release();
		} catch (IOException e) {
			closeChannelAfterFailure();
			throw new LWConfidentialManagerException("Unable to release read/write lock opened for file: " + _file.getName(), e);
		}
		//close the read/write channel
		try {
			_channel.close();
		} catch (IOException e) {
			throw new LWConfidentialManagerException("Unable to close the read/write channel opened for file: " + _file.getName(), e);
		}
	}

	/**
	* Closes the channel after a lock step failed, so that the file is not left open.
	* The failure of the lock step is the one reported. It is not called when another channel
	* of this program holds an overlapping lock: on some systems closing any channel of the file
	* releases that lock too.
	*/
	private void closeChannelAfterFailure() {
		// Close failures are ignored so the caller can report the original lock failure.
		try {
			_channel.close();
		} catch (IOException e) {
			//the failure of the lock step is reported by the caller
		}
	}

}
