/*
 * Uses the factory to open a binary-file store with AES and PBE settings and a pin. It stores one
 * byte array under two aliases with that pin, reads both back, casts them to byte[] and prints
 * them as strings. Any exception prints its stack trace and stops the run.
 */
package com.hp.sw.bto.ast.security.lwcm.test;

import com.hp.sw.bto.ast.security.lwcm.LWConfidentialManager;
import com.hp.sw.bto.ast.security.lwcm.LWConfidentialManagerException;
import com.hp.sw.bto.ast.security.lwcm.LWConfidentialManagerFactory;

import java.util.Properties;

public class LWConfidentialManagerFactoryTestCMDB
{
	public static void main( String[] args )
	{
		Properties cmProps = new Properties();
		cmProps.clear();
		cmProps.setProperty( "storageType", "binaryFile" );
		cmProps.setProperty( "binaryFileStorageName", "C:\\secured_storage.bin" );
		cmProps.put( "cipherType", "symmetricBlockCipher" );
		cmProps.put( "engineName", "AES" );
		cmProps.put( "paddingModeName", "CBC" );
		// String.valueOf turns the numbers into the strings "256" and "20", the same form the
		// other factory test passes as literals.
		cmProps.put( "keySize", String.valueOf( 256 ) );
		cmProps.put( "encodingMode", "Base64Url" );
		cmProps.put( "pbeCount", String.valueOf( 20 ) );
		cmProps.put( "pbeDigestAlgorithm", "SHA256" );
		cmProps.put( "lwJCEPBECompatibilityMode", "true" );

		LWConfidentialManager lwcm;
		try
		{
			lwcm = LWConfidentialManagerFactory.getConfidentialManager( cmProps, "pin" );
		}
		catch( LWConfidentialManagerException e )
		{
			e.printStackTrace();
			return;
		}
		try
		{
			// getBytes uses the platform default charset, and new String below decodes with that
			// same default, so within one run the printed text matches this string.
			byte testKey[] = "TEST_KEY_PLACEHOLDER".getBytes();
			lwcm.store( "key_1", testKey, "pin" );
			lwcm.store( "backup_key_1", testKey, "pin" );
		}
		catch( LWConfidentialManagerException e )
		{
			e.printStackTrace();
			return;
		}

		Object testAliasObject;
		Object testAlias1Object;

		try
		{
			testAliasObject = lwcm.retrieve( "key_1", "pin" );
			testAlias1Object = lwcm.retrieve( "backup_key_1", "pin" );
		}
		catch( LWConfidentialManagerException e )
		{
			e.printStackTrace();
			return;
		}
		byte[] testAlias;
		byte[] testAlias1;
		try
		{
			// Both aliases hold raw bytes, so the results are cast to byte[] rather than String.
			testAlias = (byte[])testAliasObject;
			testAlias1 = (byte[])testAlias1Object;
		}
		catch( ClassCastException e )
		{
			e.printStackTrace();
			return;
		}
		System.out.println( "Data stored under the key testAlias was successfully retrieved:" );
		System.out.println( "testAlias=" + new String( testAlias ) );
		System.out.println( "testAlias1=" + new String( testAlias1 ) );

		System.out.println( "Test Finished successfully" );
	}
}
