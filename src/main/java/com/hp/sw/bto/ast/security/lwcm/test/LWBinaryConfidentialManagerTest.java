/*
 * Exercises the file-backed confidential store directly on Windows. It builds crypto properties
 * that select a DPAPI crypto source and opens LWConfidentialManagerStorageInFile on a storage
 * path. It then stores eight aliases, reads each one back in the same order and prints the values.
 * Strings are stored both with and without a pin, and one alias holds a Properties object, so
 * pin-bound retrieval and a non-string value are both exercised. Any exception prints its stack
 * trace and returns early, so the final success line is printed only when every step passes or
 * when the OS is not Windows.
 */
package com.hp.sw.bto.ast.security.lwcm.test;

import com.hp.sw.bto.ast.security.lwcm.LWConfidentialManagerException;
import com.hp.sw.bto.ast.security.lwcm.LWConfidentialManagerStorageInFile;

import java.util.Properties;

public class LWBinaryConfidentialManagerTest
{
	public static void main( String[] args )
	{
		Properties cryptoProps = new Properties();
		// The os.name check gates the whole test; on any other system only the skip message and
		// the success line are printed.
		if( System.getProperty( "os.name" ).startsWith( "Windows" ) )
		{
			cryptoProps.clear();
			cryptoProps.put( "cryptoSource", "windowsDPAPICryptoSource" );
			cryptoProps.put( "localMachine", "true" );
			cryptoProps.put( "dpapiDllLocation", "D:\\StarTeam\\SharedSecurity\\SharedSecurityDev\\ws\\assets\\lwcrypto\\modules\\LWJDPAPI\\release\\LWJDPAPI.dll" );

			LWConfidentialManagerStorageInFile lwbfcm;
			try
			{
				// The storage path, these crypto properties and the third string argument go to
				// the constructor; a failure here stops the test before anything is written.
				lwbfcm = new LWConfidentialManagerStorageInFile( "C:\\testStorage", cryptoProps, "zhopa" );
			}
			catch( LWConfidentialManagerException e )
			{
				e.printStackTrace();
				return;
			}
			try
			{
				lwbfcm.store( "testAlias", "Encrypted data" );
				lwbfcm.store( "testAlias1", "Encrypted data 1" );
				lwbfcm.store( "testAlias2", "Encrypted data 2" );
				lwbfcm.store( "testAlias3", "Encrypted data 3" );
				// From here on, aliases are stored with a pin, and the retrieve calls below pass
				// the same pin string for each of them.
				lwbfcm.store( "testAlias10", "Encrypted data 10", "pin10" );
				lwbfcm.store( "testAlias11", "Encrypted data 11", "pin11" );
				lwbfcm.store( "testAlias12", "Encrypted data 12", "pin12" );
				// The crypto properties object itself is the stored value, so its result is cast
				// back to Properties and printed through Properties.toString, which lists its
				// entries.
				lwbfcm.store( "testAlias100", cryptoProps, "pin100" );
			}
			catch( LWConfidentialManagerException e )
			{
				e.printStackTrace();
				return;
			}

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
				// All retrievals run after all stores, so each alias read here was written earlier
				// in this run.
				testAliasObject = lwbfcm.retrieve( "testAlias" );
				testAlias1Object = lwbfcm.retrieve( "testAlias1" );
				testAlias2Object = lwbfcm.retrieve( "testAlias2" );
				testAlias3Object = lwbfcm.retrieve( "testAlias3" );
				testAlias10Object = lwbfcm.retrieve( "testAlias10", "pin10" );
				testAlias11Object = lwbfcm.retrieve( "testAlias11", "pin11" );
				testAlias12Object = lwbfcm.retrieve( "testAlias12", "pin12" );
				testAlias100Object = lwbfcm.retrieve( "testAlias100", "pin100" );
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
				// retrieve returns Object; each cast must match the type stored under that alias,
				// and a mismatch is reported through the ClassCastException handler.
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
		}
		else
		{
			System.out.println( "The operating system is not Windows, so skipping the DPAPI storage test" );
		}

		System.out.println( "Test Finished successfully" );
	}
}
