/*
 * Parameterized JUnit tests that open a confidential manager through the factory with a storage
 * pin, store plain and pin-sealed entries, and check retrieval, deletion, clearing, storage pin
 * switching and import of the encrypted storage. Each test runs once per storage type returned by
 * storageTypes, and open builds the properties from that type and a file path under the test's
 * temporary folder. reopen reads the encrypted bytes of a manager and opens a second manager on
 * the same file name; for inMemory it also imports those bytes, so both storage types are checked
 * after a round trip. Missing aliases, wrong pins and a pin that does not match the kind of entry
 * are all expected to raise LWConfidentialManagerException.
 */
package com.hp.sw.bto.ast.security.lwcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Entries of a manager opened by pin through the factory, for both storage types.
 */
@RunWith(Parameterized.class)
public class LWConfidentialManagerEntriesTest {
    private static final String PIN = "storagePin";
    private static final String NEW_PIN = "newStoragePin";

    /**
     * A new folder is made for each test, so storage.bin never carries entries from one test or
     * parameter into another.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private String _storageType;

    public LWConfidentialManagerEntriesTest(String storageType) {
        _storageType = storageType;
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> storageTypes() {
        // Each row is the single constructor argument, and the name pattern labels every run with
        // its storage type.
        return Arrays.asList(new Object[][] {{LWCMConstants.IN_MEMORY_STORAGE_TYPE}, {LWCMConstants.BINARY_FILE_STORAGE_TYPE}});
    }

    private LWConfidentialManager open(String pin, String fileName) throws LWConfidentialManagerException {
        Properties properties = new Properties();
        properties.setProperty(LWCMConstants.STORAGE_TYPE_PROPERTY_NAME, _storageType);
        properties.setProperty(LWCMConstants.BINARY_FILE_STORAGE_NAME_PROPERTY_NAME, new File(_folder.getRoot(), fileName).getPath());
        return LWConfidentialManagerFactory.getConfidentialManager(properties, pin);
    }

    /** Opens the storage of the manager again: its file, or for inMemory its exported bytes. */
    private LWConfidentialManager reopen(LWConfidentialManager manager, String pin) throws LWConfidentialManagerException {
        // The bytes come from the first manager because the inMemory manager opened next shares no
        // file with it and gets its entries only through the import below.
        byte[] storageBytes = manager.getEncryptedStorageBytes();
        // For the binary file type the same file name lets the new manager read what the first one
        // wrote.
        LWConfidentialManager reopened = open(pin, "storage.bin");
        if (_storageType.equals(LWCMConstants.IN_MEMORY_STORAGE_TYPE)) {
            reopened.setEncryptedStorage(storageBytes);
        }
        return reopened;
    }

    @Test
    public void plainEntriesComeBackEqualAndMissingOrSealedOnesAreRefused() throws Exception {
        LWConfidentialManager manager = open(PIN, "storage.bin");
        Properties data = new Properties();
        data.setProperty("password", "secret");
        manager.store("plain", data);
        manager.store("sealed", "secret", "entryPin");

        LWConfidentialManager reopened = reopen(manager, PIN);
        assertEquals(data, reopened.retrieve("plain"));
        assertThrows(LWConfidentialManagerException.class, () -> reopened.retrieve("missing"));
        // A sealed entry asked for without its pin is refused.
        assertThrows(LWConfidentialManagerException.class, () -> reopened.retrieve("sealed"));
    }

    @Test
    public void sealedEntriesNeedTheirPin() throws Exception {
        LWConfidentialManager manager = open(PIN, "storage.bin");
        manager.store("sealed", "secret", "entryPin");
        manager.store("plain", "data");

        assertEquals("secret", reopen(manager, PIN).retrieve("sealed", "entryPin"));
        assertThrows(LWConfidentialManagerException.class, () -> manager.retrieve("sealed", "wrongPin"));
        // A plain entry asked for with a pin is refused as well; both checks use the first
        // manager, not a reopened one.
        assertThrows(LWConfidentialManagerException.class, () -> manager.retrieve("plain", "entryPin"));
    }

    @Test
    public void deleteRemovesTheEntryAndRefusesMissingAliasesAndWrongPins() throws Exception {
        LWConfidentialManager manager = open(PIN, "storage.bin");
        manager.store("plain", "data");
        manager.store("sealed", "secret", "entryPin");
        manager.store("other", "secret", "entryPin");

        manager.delete("plain");
        manager.delete("sealed", "entryPin");
        assertThrows(LWConfidentialManagerException.class, () -> manager.delete("plain"));
        // The failed delete must leave "other" in place, which the retrieve with the right pin
        // confirms after reopening.
        assertThrows(LWConfidentialManagerException.class, () -> manager.delete("other", "wrongPin"));

        LWConfidentialManager reopened = reopen(manager, PIN);
        assertThrows(LWConfidentialManagerException.class, () -> reopened.retrieve("plain"));
        assertThrows(LWConfidentialManagerException.class, () -> reopened.retrieve("sealed", "entryPin"));
        assertEquals("secret", reopened.retrieve("other", "entryPin"));
    }

    @Test
    public void clearLeavesNoEntry() throws Exception {
        LWConfidentialManager manager = open(PIN, "storage.bin");
        manager.store("plain", "data");
        manager.store("sealed", "secret", "entryPin");

        // clear drops the sealed entry too, even though no entry pin is given.
        manager.clear();
        LWConfidentialManager reopened = reopen(manager, PIN);
        assertThrows(LWConfidentialManagerException.class, () -> reopened.retrieve("plain"));
        assertThrows(LWConfidentialManagerException.class, () -> reopened.retrieve("sealed", "entryPin"));
    }

    @Test
    public void switchStoragePinNeedsTheOldPinAndThenOnlyTheNewOneOpens() throws Exception {
        LWConfidentialManager manager = open(PIN, "storage.bin");
        manager.store("plain", "data");

        assertThrows(LWConfidentialManagerException.class, () -> manager.switchStoragePin("wrongPin", NEW_PIN));
        manager.switchStoragePin(PIN, NEW_PIN);
        assertEquals("data", reopen(manager, NEW_PIN).retrieve("plain"));
        // With the old pin either the open of the file or the import of the bytes must fail.
        assertThrows(LWConfidentialManagerException.class, () -> reopen(manager, PIN));
    }

    @Test
    public void encryptedStorageImportsOnlyWithTheSamePin() throws Exception {
        LWConfidentialManager manager = open(PIN, "storage.bin");
        manager.store("plain", "data");
        byte[] storageBytes = manager.getEncryptedStorageBytes();

        // copy.bin is a different file, so only the imported bytes can bring the entry into this
        // manager.
        LWConfidentialManager samePin = open(PIN, "copy.bin");
        samePin.setEncryptedStorage(storageBytes);
        assertEquals("data", samePin.retrieve("plain"));
        LWConfidentialManager otherPin = open(NEW_PIN, "other.bin");
        // Bytes encrypted under PIN are refused by a manager opened with NEW_PIN.
        assertThrows(LWConfidentialManagerException.class, () -> otherPin.setEncryptedStorage(storageBytes));
    }

}
