package com.lanteza.wms.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;

/**
 * Test support: a started VHost with one application instance and one live stream whose H.264 + AAC packets
 * reach a live stream packetizer the way the live stream hands them on past its licence check
 * (LiveStreamPacketizerRunner on the VHost's handler pool; the stream map creates the packetizer from its
 * definition).
 */
public class LiveStreamFeed
{
	public static final String STREAM = "myStream";
	public static final int VIDEO_STEP = 40;			// 25 fps
	public static final int KEY_INTERVAL = 2000;		// one key frame every 2 s
	// baseline 320x240 SPS and a PPS
	public static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, (byte)0xDA, 0x05, 0x07, (byte)0xE4};
	public static final byte[] PPS = {0x68, (byte)0xCE, 0x38, (byte)0x80};
	// payload markers of the fed frames
	public static final byte[] IDR = {0x65, (byte)0x88, (byte)0x84, 0x11, 0x22, 0x33, 0x44, 0x55};
	public static final byte[] AAC = {0x21, 0x1B, (byte)0xB5, 0x6F, 0x7E, 0x10};

	public final VHost vhost;
	public final IApplicationInstance appInstance;
	public final MediaStreamLive stream;
	private final String packetizerName;
	private final LiveStreamPacketizerRunner runner;
	private final File home;

	public LiveStreamFeed(String packetizerName, Class<?> packetizerClass) throws Exception
	{
		this.packetizerName = packetizerName;
		home = Files.createTempDirectory("httpstreamer").toFile();	// the VHost makes its application folders beside its home
		// Each packet is a video frame or an AAC frame, so every NAL unit fed must stay under 256
		// bytes.
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());	// as Server.start does
		vhost = new VHost("_testVHost_");
		vhost.setCoreHandlerPoolSize(1);
		vhost.init(new File(home, "vhost").getPath());
		appInstance = new Application("live", vhost).getAppInstance("_definst_");
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packetizerName, new LiveStreamPacketizerItem(packetizerName, packetizerClass.getName()));
		stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName(STREAM);
		stream.setPublishVideoCodecId(7);	// as the live receiver sets them from the first H.264 and AAC packets
		stream.setPublishAudioCodecId(10);
		runner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
		runner.setLiveStreamPacketizers(Collections.<String, ILiveStreamPacketizer>singletonMap(packetizerName, null));
	}

	public ILiveStreamPacketizer packetizer()
	{
		return appInstance.getStreams().getLiveStreamPacketizer(STREAM, packetizerName, false);
	}

	private static AMFPacket packet(int type, long timecode, byte[] head, byte[]... parts)
	{
		int len = head.length;
		for (byte[] part : parts)
			len += part.length;
		byte[] data = new byte[len];
		System.arraycopy(head, 0, data, 0, head.length);
		int pos = head.length;
		for (byte[] part : parts)
		{
			System.arraycopy(part, 0, data, pos, part.length);
			pos += part.length;
		}
		AMFPacket packet = new AMFPacket(type, 1, 0);
		packet.setDataBuffer(data);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	private static byte[] lengthPrefix(byte[] nal)
	{
		// Only the low byte of the 4-byte length is set, so a NAL of 256 bytes or more would get a
		// wrong length.
		return new byte[]{0, 0, 0, (byte)nal.length};
	}

	/** Hands codec configs, then video (25 fps, key frame every 2 s) and AAC (48 kHz) up to endTime ms to the sink, in timecode order. */
	public static void feed(Consumer<AMFPacket> sink, long endTime)
	{
		// Bytes 1-3 repeat SPS bytes 1-3. The SPS and PPS lengths are written as single low bytes.
		byte[] avcc = {1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, (byte)SPS.length};
		// The video codec config goes out first, at timecode 0. A second byte of 0 marks it as
		// config, where frames carry 1.
		sink.accept(packet(9, 0, new byte[]{0x17, 0, 0, 0, 0}, avcc, SPS, new byte[]{1, 0, (byte)PPS.length}, PPS));
		// The AAC config at timecode 0. The DASH test reads 48 kHz and 2 channels from it.
		sink.accept(packet(8, 0, new byte[]{(byte)0xAF, 0, 0x11, (byte)0x90}));
		byte[] inter = {0x41, (byte)0x9A, 0x02, 0x03};
		long audioIndex = 0;
		// endTime is inclusive: 31000 gives 776 video frames, at 0, 40, ..., 31000.
		for (long tc = 0; tc <= endTime; tc += VIDEO_STEP)
		{
			long audioTc;
			// Audio frames due at or before this video frame go out first, which keeps the packets
			// in timecode order. Frame n falls at round(n * 21.333) ms, for example frame 47 at
			// 1003. No audio is sent on the last pass, so the video frame at endTime is always the
			// last packet, which feedLive relies on.
			while ((audioTc = Math.round(audioIndex * 1024000.0 / 48000)) <= tc && tc < endTime)
			{
				sink.accept(packet(8, audioTc, new byte[]{(byte)0xAF, 1}, AAC));
				audioIndex++;
			}
			// Key frames fall at 0, 2000, ..., so the 10 s chunk targets always land exactly on a
			// key frame.
			boolean key = tc % KEY_INTERVAL == 0;
			byte[] nal = key ? IDR : inter;
			sink.accept(packet(9, tc, new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0}, lengthPrefix(nal), nal));
		}
	}

	/**
	 * Feeds the live stream up to endTime, the last packet (the video frame at endTime) after a pause longer than
	 * the packet sort time, and waits until the VHost's handler pool is idle.
	 */
	public void feedLive(long endTime) throws InterruptedException
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		feed(packets::add, endTime);
		// The packet list is never empty, because the two codec configs always come first.
		for (AMFPacket packet : packets.subList(0, packets.size() - 1))
			runner.handlePacket(packet);
		Thread.sleep(700);
		runner.handlePacket(packets.get(packets.size() - 1));
		// idle: nothing running or queued on three checks in a row
		ThreadPool pool = vhost.getHandlerThreadPool();
		long end = System.currentTimeMillis() + 10000;
		// Idle must hold on three checks in a row, 20 ms apart, and any activity resets the count.
		// If the pool is still busy after 10 s, the test fails.
		for (int idleChecks = 0; idleChecks < 3; Thread.sleep(20))
		{
			idleChecks = pool.getActiveCount() == 0 && pool.getQueueSize() == 0 ? idleChecks + 1 : 0;
			assertTrue("handler pool idle", System.currentTimeMillis() < end);
		}
	}

	/**
	 * An empty part matches at position 0.
	 */
	public static boolean contains(byte[] data, byte[] part)
	{
		outer:
		for (int i = 0; i + part.length <= data.length; i++)
		{
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return true;
		}
		return false;
	}

	public void close()
	{
		// Null if the stream map never created the packetizer. It is shut down before the VHost it
		// runs on.
		ILiveStreamPacketizer packetizer = packetizer();
		if (packetizer != null)
			packetizer.shutdown();
		vhost.shutdown();
		delete(home);
	}

	private static void delete(File file)
	{
		File[] files = file.listFiles();
		if (files != null)
			for (File child : files)
				delete(child);
		file.delete();
	}
}
