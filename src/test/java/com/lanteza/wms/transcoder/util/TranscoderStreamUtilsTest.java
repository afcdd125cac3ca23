/*
 * Loads transcoder templates from the test resources through TranscoderStreamUtils.loadTemplate
 * with a null first argument, then reads the filled TranscoderStream. A template with two encodes
 * gives two named destinations, each with its own video and audio settings and encode counts. A
 * template naming an unknown encoder is refused and leaves the stream empty.
 */
package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.*;

import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;

import org.junit.Test;

/**
 * Templates as a live stream's transcoder reads them. LiveStreamTranscoder.init splits the template list with a
 * hidden separator and its constructor needs the licence, so the template is read through loadTemplate directly.
 */
public class TranscoderStreamUtilsTest
{
	private static String template(String name)
	{
		// getResource gives null for a file missing from the test classpath, so a missing template
		// fails here with NullPointerException; loadTemplate receives the resource's URL as a
		// string.
		return TranscoderStreamUtilsTest.class.getResource("/transcoder/"+name).toString();
	}

	@Test
	public void twoEncodesGiveTwoDestinationsWithTheirSettings()
	{
		TranscoderStream stream = new TranscoderStream();
		assertTrue(TranscoderStreamUtils.loadTemplate(null, stream, template("twoEncodes.xml")));

		assertEquals(2, stream.getDestinations().size());
		TranscoderStreamDestination hd = stream.getDestination("360p");
		TranscoderStreamDestination low = stream.getDestination("160p");
		// Only the two destinations checked above are built, so a lookup by any other name, such
		// as off, returns null.
		assertNull(stream.getDestination("off"));
		assertEquals("cam_360p", hd.getStreamName());
		assertEquals("cam_160p", low.getStreamName());

		TranscoderStreamDestinationVideo video = hd.getVideo();
		assertEquals(7, video.getCodec());
		assertEquals(850000, video.getBitrate());
		assertEquals("main", video.getProfile());
		assertEquals(TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, video.getFrameSizeFitMode());
		assertEquals(640, video.getFrameSizeWidth());
		assertEquals(360, video.getFrameSizeHeight());
		assertEquals(TranscoderStream.FOURCC_YV12, video.getFourcc());
		assertTrue(hd.isAudioPassThru());

		assertEquals(8, low.getVideo().getCodec());
		assertEquals(TranscoderStream.FOURCC_I420, low.getVideo().getFourcc());
		assertEquals(284, low.getVideo().getFrameSizeWidth());
		assertEquals(10, low.getAudio().getCodec());
		assertEquals(64000, low.getAudio().getBitrate());

		// Both destinations encode video, but 360p passes its audio through, so 160p is the only
		// true audio encode and 360p is the one pass-through.
		assertEquals(2, stream.getCountOfTrueVideoEncodes());
		assertEquals(1, stream.getCountOfTrueAudioEncodes());
		assertEquals(1, stream.getCountOfPassThroughAudioEncodes());
	}

	@Test
	public void encodeWithUnknownEncoderIsRefused()
	{
		TranscoderStream stream = new TranscoderStream();
		// A refused template returns false and adds no destination, so the stream is left empty
		// rather than partly filled.
		assertFalse(TranscoderStreamUtils.loadTemplate(null, stream, template("unknownEncoder.xml")));
		assertTrue(stream.isEmpty());
	}
}
