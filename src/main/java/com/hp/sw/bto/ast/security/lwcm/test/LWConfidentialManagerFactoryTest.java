/*
 * Drives LWConfidentialManagerFactory twice with one property set, which selects binary-file
 * storage and an AES block cipher with PBE settings. The first pass builds a manager from the
 * properties and a pin string. The second pass clears and refills the properties with a different
 * file name, generates an LWKey from them through LWCryptoFactory, and builds a manager from that
 * key instead. Each pass stores the same eight aliases, some of them with a pin, retrieves them
 * with matching pins, casts the results back and prints them. Any exception prints its stack trace
 * and ends the run, skipping everything after it.
 */
package com.hp.sw.bto.ast.security.lwcm.test;

import com.hp.sw.bto.ast.security.lwcm.LWConfidentialManager;
import com.hp.sw.bto.ast.security.lwcm.LWConfidentialManagerException;
import com.hp.sw.bto.ast.security.lwcm.LWConfidentialManagerFactory;
import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoException;
import com.hp.sw.bto.ast.security.lwcrypto.LWCryptoFactory;
import com.hp.sw.bto.ast.security.lwcrypto.LWKey;

import java.util.Properties;

public class LWConfidentialManagerFactoryTest
{
	public static void main( String[] args )
	{
		Properties cmProps = new Properties();
		cmProps.clear();
		// Every value is a string, numeric ones such as keySize and pbeCount included; setProperty
		// and put both write into the same table.
		cmProps.setProperty( "storageType", "binaryFile" );
		cmProps.setProperty( "binaryFileStorageName", "c:\\keystorageFactoryTest" );
		cmProps.put( "cipherType", "symmetricBlockCipher" );
		cmProps.put( "engineName", "AES" );
		cmProps.put( "paddingModeName", "CBC" );
		cmProps.put( "keySize", "256" );
		cmProps.put( "encodingMode", "Base64Url" );
		cmProps.put( "pbeCount", "20" );
		cmProps.put( "pbeDigestAlgorithm", "SHA256" );
		cmProps.put( "lwJCEPBECompatibilityMode", "true" );

		LWConfidentialManager lwcm;
		try
		{
			// First pass: the manager is obtained from the properties plus a pin string, not from
			// a key object.
			lwcm = LWConfidentialManagerFactory.getConfidentialManager( cmProps, "pinName" );
		}
		catch( LWConfidentialManagerException e )
		{
			e.printStackTrace();
			return;
		}
		try
		{
			lwcm.store( "testAlias", "Encrypted data" );
			lwcm.store( "testAlias1", "Encrypted data 1" );
			lwcm.store( "testAlias2", "Encrypted data 2" );
			lwcm.store( "testAlias3", "Encrypted data 3" );
			// The pinned aliases must be read back with the same pin string; the retrieve calls
			// below pair each alias with the pin it was stored under.
			lwcm.store( "testAlias10", "Encrypted data 10", "pin10" );
			lwcm.store( "testAlias11", "Encrypted data 11", "pin11" );
			lwcm.store( "testAlias12", "Encrypted data 12", "pin12" );
			// cmProps itself is the stored value, so the Properties read back reflects the
			// settings in force for this pass, including its storage file name.
			lwcm.store( "testAlias100", cmProps, "pin100" );
		}
		catch( LWConfidentialManagerException e )
		{
			e.printStackTrace();
			return;
		}
		
		// These are declared once here and reassigned in the second pass; each assignment sits in
		// a try whose catch returns, so they are definitely assigned before they are printed.
		Object testAliasObject;
		Object testAlias1Object;
		Object testAlias2Object;
		Object testAlias3Object;
		Object testAlias10Object;
		Object testAlias11Object;
		Object testAlias12Object;
		Object testAlias100Object;

		try
		{
			testAliasObject = lwcm.retrieve( "testAlias" );
			testAlias1Object = lwcm.retrieve( "testAlias1" );
			testAlias2Object = lwcm.retrieve( "testAlias2" );
			testAlias3Object = lwcm.retrieve( "testAlias3" );
			testAlias10Object = lwcm.retrieve( "testAlias10", "pin10" );
			testAlias11Object = lwcm.retrieve( "testAlias11", "pin11" );
			testAlias12Object = lwcm.retrieve( "testAlias12", "pin12" );
			testAlias100Object = lwcm.retrieve( "testAlias100", "pin100" );
		}
		catch( LWConfidentialManagerException e )
		{
			e.printStackTrace();
			return;
		}
		String testAlias;
		String testAlias1;
		String testAlias2;
		String testAlias3;
		String testAlias10;
		String testAlias11;
		String testAlias12;
		Properties testAlias100;
		try
		{
			// Each cast must match what was stored: seven strings and one Properties; a mismatch
			// goes to the ClassCastException handler.
			testAlias = (String)testAliasObject;
			testAlias1 = (String)testAlias1Object;
			testAlias2 = (String)testAlias2Object;
			testAlias3 = (String)testAlias3Object;
			testAlias10 = (String)testAlias10Object;
			testAlias11 = (String)testAlias11Object;
			testAlias12 = (String)testAlias12Object;
			testAlias100 = (Properties)testAlias100Object;
		}
		catch( ClassCastException e )
		{
			e.printStackTrace();
			return;
		}
		System.out.println( "Data stored under the key testAlias was successfully retrieved:" );
		System.out.println( "testAlias=" + testAlias );
		System.out.println( "testAlias1=" + testAlias1 );
		System.out.println( "testAlias2=" + testAlias2 );
		System.out.println( "testAlias3=" + testAlias3 );
		System.out.println( "testAlias10=" + testAlias10 );
		System.out.println( "testAlias11=" + testAlias11 );
		System.out.println( "testAlias12=" + testAlias12 );
		System.out.println( "testAlias100=" + testAlias100 );

		// This success line marks the end of the first pass only; the second pass follows.
		System.out.println( "Test Finished successfully" );

		// Clearing and refilling leaves every setting unchanged except binaryFileStorageName, so
		// the second manager works against a separate file from the first.
		cmProps.clear();
		cmProps.setProperty( "storageType", "binaryFile" );
		cmProps.setProperty( "binaryFileStorageName", "c:\\keystorageFactoryTest1" );
		cmProps.put( "cipherType", "symmetricBlockCipher" );
		cmProps.put( "engineName", "AES" );
		cmProps.put( "paddingModeName", "CBC" );
		cmProps.put( "keySize", "256" );
		cmProps.put( "encodingMode", "Base64Url" );
		cmProps.put( "pbeCount", "20" );
		cmProps.put( "pbeDigestAlgorithm", "SHA256" );
		cmProps.put( "lwJCEPBECompatibilityMode", "true" );

		LWKey lwKey;
		try
		{
			// The key is generated from these same properties, with null as the second argument; a
			// failure ends the run before the second manager is created.
			lwKey = LWCryptoFactory.generateKey( cmProps, null );
		}
		catch( LWCryptoException e )
		{
			e.printStackTrace();
			return;
		}
		try
		{
			// Second pass: the factory receives the generated key in place of a pin string,
			// together with the same properties.
			lwcm = LWConfidentialManagerFactory.getConfidentialManager( cmProps, lwKey );
		}
		catch( LWConfidentialManagerException e )
		{
			e.printStackTrace();
			return;
		}
		try
		{
			lwcm.store( "testAlias", "Encrypted data" );
			lwcm.store( "testAlias1", "Encrypted data 1" );
			lwcm.store( "testAlias2", "Encrypted data 2" );
			lwcm.store( "testAlias3", "Encrypted data 3" );
			lwcm.store( "testAlias10", "Encrypted data 10", "pin10" );
			lwcm.store( "testAlias11", "Encrypted data 11", "pin11" );
			lwcm.store( "testAlias12", "Encrypted data 12", "pin12" );
			// cmProps now holds the second-pass settings, so that is what goes under testAlias100
			// in this store.
			lwcm.store( "testAlias100", cmProps, "pin100" );
		}
		catch( LWConfidentialManagerException e )
		{
			e.printStackTrace();
			return;
		}

		try
		{
			testAliasObject = lwcm.retrieve( "testAlias" );
			testAlias1Object = lwcm.retrieve( "testAlias1" );
			testAlias2Object = lwcm.retrieve( "testAlias2" );
			testAlias3Object = lwcm.retrieve( "testAlias3" );
			testAlias10Object = lwcm.retrieve( "testAlias10", "pin10" );
			testAlias11Object = lwcm.retrieve( "testAlias11", "pin11" );
			testAlias12Object = lwcm.retrieve( "testAlias12", "pin12" );
			testAlias100Object = lwcm.retrieve( "testAlias100", "pin100" );
		}
		catch( LWConfidentialManagerException e )
		{
			e.printStackTrace();
			return;
		}
		try
		{
			testAlias = (String)testAliasObject;
			testAlias1 = (String)testAlias1Object;
			testAlias2 = (String)testAlias2Object;
			testAlias3 = (String)testAlias3Object;
			testAlias10 = (String)testAlias10Object;
			testAlias11 = (String)testAlias11Object;
			testAlias12 = (String)testAlias12Object;
			testAlias100 = (Properties)testAlias100Object;
		}
		catch( ClassCastException e )
		{
			e.printStackTrace();
			return;
		}
		System.out.println( "Data stored under the key testAlias was successfully retrieved:" );
		System.out.println( "testAlias=" + testAlias );
		System.out.println( "testAlias1=" + testAlias1 );
		System.out.println( "testAlias2=" + testAlias2 );
		System.out.println( "testAlias3=" + testAlias3 );
		System.out.println( "testAlias10=" + testAlias10 );
		System.out.println( "testAlias11=" + testAlias11 );
		System.out.println( "testAlias12=" + testAlias12 );
		System.out.println( "testAlias100=" + testAlias100 );

		System.out.println( "Test Finished successfully" );
	}
}
