package com.lanteza.wms.transcoder.encoder;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerListenerEncoderTest
{
	@BeforeClass
	public static void loadNativeLibrary()
	{
		// as the program's start does before the first native call
		System.load(new File("target/native/libtranscoderstandin.so").getAbsolutePath());
	}

	/** The encoder session started with the server: unlicensed, the native run is refused and the thread ends. */
	@Test(timeout = 10000)
	public void encoderThreadEndsAtTheRefusedLicence() throws Exception
	{
		ServerListenerEncoder listener = new ServerListenerEncoder();
		listener.onServerInit(null);
		// This waits at most 5 seconds, half the test timeout. A thread still running fails the
		// assertion rather than timing out the test.
		listener.encoderThread.join(5000);
		assertFalse(listener.encoderThread.isAlive());
	}
}
