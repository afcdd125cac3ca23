package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.fail;

import com.lanteza.wms.server.LicensingException;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class LiveStreamTranscoderTest
{
	@BeforeClass
	public static void loadNativeLibrary()
	{
		// as the program's start does before the first native call
		System.load(new File("target/native/libtranscoderstandin.so").getAbsolutePath());
	}

	@Test
	public void liveTranscoderNeedsTheLicence() throws Exception
	{
		try
		{
			// Either exception below counts as a refusal. Reaching fail means the constructor
			// returned an object.
			new LiveStreamTranscoder();
			fail("live transcoder made without a licence");
		}
		catch (LicensingException | NumberFormatException e)
		{
			// refused; the refusal's message is a hidden name, so building it ends in NumberFormatException
		}
	}
}
