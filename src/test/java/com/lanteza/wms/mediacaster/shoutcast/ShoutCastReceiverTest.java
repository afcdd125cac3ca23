package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveStreamFixture;
import com.lanteza.wms.stream.live.MediaStreamLive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * The SHOUTcast media caster's receive path: the bytes of a SHOUTcast server's answer (ICY status line, headers,
 * MP3 frames) as its session handler hands them on, published as audio packets into the caster's live stream.
 */
public class ShoutCastReceiverTest
{
	@Test
	public void mp3FramesOfTheAnswerArePublishedIntoTheLiveStream() throws Exception
	{
		byte[] mp3;
		try (InputStream in = ShoutCastReceiverTest.class.getResourceAsStream("/media/tone-32k-128.mp3"))
		{
			mp3 = in.readAllBytes();
		}
		// ID3v2 tag of 128 bytes, then 29 frames of 576 bytes (MPEG-1 layer 3, 128 kbps, 32 kHz, mono), then an ID3v1 tag
		final MediaStreamLive live = LiveStreamFixture.create("radio");
		// the stream the caster publishes into (setStream needs a whole application instance to notify)
		ShoutCastReceiver receiver = new ShoutCastReceiver() { public IMediaStream getStream() { return live; } };

		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write("ICY 200 OK\r\ncontent-type:audio/mpeg\r\nicy-br:128\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		answer.write(mp3);
		byte[] bytes = answer.toByteArray();
		receiver.onData(ByteBuffer.wrap(bytes));

		List<AMFPacket> packets = live.getPlayPackets();
		assertEquals(29, packets.size());
		for (int i = 0; i < 29; i++)
		{
			AMFPacket packet = packets.get(i);
			assertEquals(8, packet.getType());
			assertEquals(i * 36, packet.getAbsTimecode()); // 1152 samples at 32 kHz
			byte[] data = Arrays.copyOf(packet.getData(), packet.getSize());
			// FLV audio tag byte: MP3, 44 kHz rate class, 16 bit, mono; then the frame as received
			assertEquals(577, data.length);
			assertEquals(0x2e, data[0] & 0xff);
			assertArrayEquals(Arrays.copyOfRange(mp3, 128 + i * 576, 128 + (i + 1) * 576), Arrays.copyOfRange(data, 1, 577));
		}
		assertEquals(bytes.length, live.getMediaIOPerformance().getMessagesInBytes());

		// a reconnect resets the stream; the next connection's answer starts with its status line and headers again
		receiver.resetStream();
		receiver.onData(ByteBuffer.wrap(bytes));
		packets = live.getPlayPackets();
		assertArrayEquals(Arrays.copyOfRange(mp3, 128, 128 + 576), Arrays.copyOfRange(packets.get(29).getData(), 1, 577));
	}
}
