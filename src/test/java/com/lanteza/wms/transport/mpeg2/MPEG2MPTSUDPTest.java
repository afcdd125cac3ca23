/*
 * Builds an MPEG transport stream in memory: PAT, PMT and three H.264 frames as PES packets,
 * repeated per frame. It sends the stream over loopback UDP into an RTPUDPTransport, whose handler
 * passes each datagram to an MPEG2MPTS parser. The listener chains the parsing steps: the PAT
 * callback starts PMT parsing, and the PMT callback starts video on the first PID listed. The
 * video callbacks must then rebuild the frames byte for byte, with one PTS per frame. A second
 * test hands the first packet of the same stream to the RTP MPEG-TS depacketizer and expects an
 * IllegalArgumentException from it.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.*;

import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransport;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/** MPEG-TS over UDP ingest (job 9): PAT -> PMT -> H.264 PES packets. */
public class MPEG2MPTSUDPTest
{
	private static final int VIDEO_PID = 0x100;

	private static byte[] b(int... v)
	{
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte)v[i];
		return r;
	}

	/** One section or PES split into 188 byte TS packets, the last one padded by an adaptation field. */
	private static void packets(ByteArrayOutputStream out, int pid, byte[] payload, int[] cc)
	{
		// Each pass fills one 188 byte packet with up to 184 payload bytes. A 1018 byte PES (14
		// header bytes plus a 1004 byte frame) gives five full packets and a sixth carrying 98
		// bytes.
		for (int pos = 0; pos < payload.length; )
		{
			byte[] p = new byte[188];
			int len = Math.min(184, payload.length - pos);
			p[0] = 0x47;
			// Only the first packet of a section or PES sets 0x40, marking where a new unit
			// starts; the PID's high bits share the byte.
			p[1] = (byte)((pos == 0 ? 0x40 : 0) | (pid >> 8));
			p[2] = (byte)pid;
			// The counter is a one-element array, so it carries over between calls for the same
			// PID and wraps after 15 through the mask. 0x30 instead of 0x10 marks a packet that
			// carries an adaptation field before its payload.
			p[3] = (byte)((len < 184 ? 0x30 : 0x10) | (cc[0]++ & 0xf));
			int hdr = 4;
			if (len < 184)
			{
				// For the 98 byte tail, the adaptation field length is 183 - 98 = 85, stuffing
				// runs from byte 6 to byte 89, and the payload starts at 188 - 98 = 90.
				p[4] = (byte)(183 - len);
				for (int i = 6; i < 188 - len; i++)
					p[i] = (byte)0xff;
				hdr = 188 - len;
			}
			System.arraycopy(payload, pos, p, hdr, len);
			out.write(p, 0, 188);
			pos += len;
		}
	}

	/** PAT (program 1 -> PMT PID 0x1000), PMT (H.264 on PID 0x100) and one PES with PTS per frame. */
	private static byte[] transportStream(List<byte[]> frames)
	{
		byte[] pat = b(0x00, 0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00, 0x2A, 0xB1, 0x04, 0xB2);
		byte[] pmt = b(0x00, 0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00, 0x1B, 0xE1, 0x00, 0xF0, 0x00, 0, 0, 0, 0);
		// A separate counter per PID, because continuity is counted for each PID on its own.
		int[] ccPat = {0}, ccPmt = {0}, ccVideo = {0};
		ByteArrayOutputStream ts = new ByteArrayOutputStream();
		for (int f = 0; f < 3; f++)
		{
			// Each frame is 1004 bytes, and its fill depends on f, so frames that are swapped or
			// dropped change the joined bytes compared at the end.
			byte[] es = new byte[1004];
			System.arraycopy(b(0, 0, 0, 1, 0x65), 0, es, 0, 5);
			for (int i = 5; i < es.length; i++)
				es[i] = (byte)(f + i % 200);
			frames.add(es);
			// PTS runs at 90 kHz: 90000 is one second and each frame adds 3600, or 40 ms, giving
			// 90000, 93600 and 97200.
			long pts = 90000L + 3600L * f;
			ByteArrayOutputStream pes = new ByteArrayOutputStream();
			// The 14 byte PES header ends in five bytes carrying the 33 bit PTS, cut at bits 30,
			// 22, 15 and 7, with a low marker bit set in three of the bytes.
			pes.write(b(0, 0, 1, 0xE0, 0, 0, 0x80, 0x80, 5, 0x21 | (int)((pts >> 29) & 0x0e), (int)(pts >> 22), (int)(pts >> 14) | 1, (int)(pts >> 7), (int)(pts << 1) | 1), 0, 14);
			pes.write(es, 0, es.length);
			packets(ts, 0, pat, ccPat);
			packets(ts, 0x1000, pmt, ccPmt);
			packets(ts, VIDEO_PID, pes.toByteArray(), ccVideo);
		}
		return ts.toByteArray();
	}

	@Test
	public void transportStreamSentOverUDPArrivesAsVideoPackets() throws Exception
	{
		final MPEG2MPTS mpts = new MPEG2MPTS();
		final ByteArrayOutputStream video = new ByteArrayOutputStream();
		final List<Long> pts = new ArrayList<Long>();
		final List<Integer> pcrPids = new ArrayList<Integer>();
		mpts.listen(new IMPEG2StreamListener() {
			public boolean logThrottleDoLog() { return false; }
			public void logFatal(String msg) { }
			public void logError(String msg) { }
			public void logError(String msg, Exception ex) { }
			public void logWarn(String msg) { }
			public void logInfo(String msg) { }
			public void logDebug(String msg) { }
			public void patAvailable(ProgramAssociationTable pat) { mpts.startStreamPMT(pat.programs.get(1)); }
			public void pmtAvailable(ProgramMapTable pmt) { pcrPids.add(pmt.PCR_PID); mpts.startStreamVideo(pmt.streams.values().iterator().next().PID, 7); }
			public void sitAvailable(SpliceInformationTable sit) { }
			public void adaptationFieldAvailable(AdaptationField field) { }
			public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHeader)
			{
				byte[] data = new byte[payloadLen];
				packet.payloadRead(data, 0, payloadLen);
				video.write(data, 0, payloadLen);
				if (pesHeader != null)
					pts.add(pesHeader.PTS);
			}
			public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader pesHeader) { }
		});
		mpts.startStreamPAT();

		List<byte[]> frames = new ArrayList<byte[]>();
		byte[] ts = transportStream(frames);
		// Each frame takes 8 packets of 188 bytes, so three frames are 4512 bytes; rounding 4512 /
		// 1316 up gives 4 datagrams to wait for.
		final int datagrams = (ts.length + 1315) / 1316;
		final CountDownLatch opened = new CountDownLatch(1);
		final CountDownLatch received = new CountDownLatch(datagrams);

		// Binding port 0 lets the system pick a free port, which is released again for the
		// transport to bind.
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int port = probe.getLocalPort();
		probe.close();
		RTPUDPTransport transport = new RTPUDPTransport();
		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			transport.bind(new RTPUDPDatagramConfig(), new IUDPMessageHandler() {
				public void sessionOpened(IUDPTransportSession session) { opened.countDown(); }
				public void sessionClosed(IUDPTransportSession session) { }
				public void handleMessage(SocketAddress address, Object msg)
				{
					ByteBuffer buffer = (ByteBuffer)msg;
					try
					{
						// Only the first limit() bytes of the backing array are passed, so the
						// parser sees just this datagram's data.
						mpts.processNewBuffer(buffer.array(), 0, buffer.limit());
						// Counting down only after a datagram is parsed means the later await
						// waits until every datagram has been handled, not just received.
						received.countDown();
					}
					catch (java.io.IOException e)
					{
					}
				}
			}, "127.0.0.1", port, null, 0, 1);
			// Datagrams are not sent until the transport has opened its session, which could
			// otherwise drop them.
			assertTrue(opened.await(5, TimeUnit.SECONDS));
			for (int pos = 0; pos < ts.length; pos += 1316) // 7 TS packets a datagram, as senders do
			{
				sender.send(new DatagramPacket(ts, pos, Math.min(1316, ts.length - pos), InetAddress.getByName("127.0.0.1"), port));
				Thread.sleep(2);
			}
			assertTrue(received.await(5, TimeUnit.SECONDS));
		}
		finally
		{
			transport.unbindAll();
		}

		// The PMT names the video PID as its PCR PID, and the PMT callback records it before video
		// parsing starts.
		assertEquals(VIDEO_PID, (int)pcrPids.get(0));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		for (byte[] es : frames)
			expected.write(es, 0, es.length);
		// The video callbacks hand over payload pieces without PES headers, so joining them must
		// give the three frames exactly.
		assertArrayEquals(expected.toByteArray(), video.toByteArray());
		// One PTS per frame shows that a PES header arrives only with the first piece of each PES.
		assertEquals(List.of(90000L, 93600L, 97200L), pts);
	}

	@Test
	public void mpegtsDepacketizerStopsAtThePATLogLine() throws Exception
	{
		RTPContext context = new RTPContext(null);
		RTPStream rtpStream = new RTPStream(context, "ts");
		rtpStream.setSession(new RTPSession("sess"));
		RTPTrack track = new RTPTrack("trackID=0");
		track.setStream(rtpStream);
		// 90000 matches the 90 kHz clock of the PTS values in the stream.
		track.setTimescale(90000);
		RTPDePacketizerMPEGTS depacketizer = new RTPDePacketizerMPEGTS();
		depacketizer.init(context, new RTPDePacketizerItem("mpegts", "mpegts"));
		depacketizer.startup(track);
		byte[] ts = transportStream(new ArrayList<byte[]>());

		// the PAT is assembled and handed on, but its log lines are split at System.getProperty of a hidden key
		try
		{
			// Only the first 188 bytes, the packet holding the PAT section, are handed over.
			depacketizer.handleRTPPacket(null, track, ts, 0, 188);
			fail("PAT passed");
		}
		catch (IllegalArgumentException e)
		{
			// The third frame of the stack trace must belong to the depacketizer, so the exception
			// comes from the PAT handling path rather than from the setup calls.
			assertTrue(e.getStackTrace()[2].getClassName().endsWith("RTPDePacketizerMPEGTS"));
		}
	}
}
