package com.hp.sw.bto.ast.security.lwcm;

/**
 * Constants used by LW Confidential manager
 */
public class LWCMConstants {

    /**
     * Constant string which can be used as value for STORAGE_TYPE_PROPERTY_NAME property
     * Indicate there is no storage backend to be used.
     */
    public static final String IN_MEMORY_STORAGE_TYPE="inMemory";


    /**
     * Constant string which can be used as value for STORAGE_TYPE_PROPERTY_NAME property
     * Indicate that binary file will be used for storage.
     */
    public static final String BINARY_FILE_STORAGE_TYPE="binaryFile";


    /**
     * Property with this name in the properties passed to getConfidentialManager families of functions is used to define storage.
     * List of possible values is located above in constants. Default value processed by getConfidentialManager families of functions if
     * there is no record in given properties is BINARY_FILE_STORAGE_TYPE
     */
    public static final String STORAGE_TYPE_PROPERTY_NAME="storageType";


    /**
     * When BINARY_FILE_STORAGE_TYPE storage type is defined with STORAGE_TYPE_PROPERTY_NAME value,
     * then this property with file path name is used to define storage. If there is no record in given properties,
     * then default value (lwstorage.bin) is used by getConfidentialManager families of functions.
     */
    public static final String BINARY_FILE_STORAGE_NAME_PROPERTY_NAME="binaryFileStorageName";

}
