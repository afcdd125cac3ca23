package com.lanteza.wms.transcoder.vod;

import static org.junit.Assert.*;

import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A VOD encoder session over the native library stand-in: with no licence the native side refuses to transcode,
 * and a shut down encoder lets go of its native instance.
 */
public class TranscoderVODEncoderTest
{
	@BeforeClass
	public static void loadNativeLibrary()
	{
		// as the program's start does before the first native call
		System.load(new File("target/native/libtranscoderstandin.so").getAbsolutePath());
	}

	@Test(timeout = 10000)
	public void unlicensedSessionIsRefusedAndReleasedOnShutdown()
	{
		TranscoderVODContext context = new TranscoderVODContext(null);
		TranscoderVODEncoder encoder = context.getEncoder();
		assertNotNull(encoder);
		assertTrue(encoder.isActive());

		List<TranscoderPacket> in = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> out = new ArrayList<TranscoderPacket>();
		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		// Both lists are empty. The refused call returns DECODERESULT_ERROR and adds nothing to
		// out.
		assertEquals(TranscoderSessionNative.DECODERESULT_ERROR, encoder.encodeVideo(settings, in, out));
		assertTrue(out.isEmpty());

		// Releasing, even twice, keeps the encoder in the context. Only shutdown takes it out.
		encoder.release();
		assertSame(encoder, context.getEncoder());
		encoder.release();
		context.shutdown();
		assertFalse(encoder.isRunning());
		// Once shut down, the encoder answers -1 and the context gives null.
		assertEquals(-1, encoder.encodeVideo(settings, in, out));
		assertNull(context.getEncoder());
	}
}
