/*
 * Depacketizes an RTP audio track whose sample type matches a fixed prefix. After one payload
 * header byte, the rest of each packet becomes a fragment of a pending packet, which is sent when
 * the marker bit is set. handleRTPPacket checks sequence numbers: a forward gap, or more than 30
 * consecutive mismatches, discards data until the next marker packet, and an older packet is
 * simply dropped. The RTP timestamp of the last accepted packet is kept for getAdjTimecode, which
 * serves the RTCP event listener registered in startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	/**
	 * Its longValue is compared with lastSequence to detect gaps and reordering.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Null between frames and after every resync, so fragments from before a gap are never sent.
	 */
	private RTPPacket currentPacket = null;
	private byte[] configBytesA = null;
	private byte[] configBytesB = null;

	private Object lock = new Object();
	/**
	 * Timestamp of the last accepted packet or resync marker, or -1 before any; read by
	 * getAdjTimecode.
	 */
	private long adjustedTimecode = -1;
	/**
	 * -1 means nothing has been accepted yet, so the first packet is taken wherever the stream is
	 * joined.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are counted and discarded until one carries the marker bit; startup
	 * initialises it from the track.
	 */
	private boolean waitForFirstEnd = false;
	private int frameCount = 0;
	private boolean resyncing = false;
	private int unusedCount = 0;
	private byte[] scratchBuffer = null;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong rtpTimestamp = new RolloverLong(32);

	private boolean active = false;

	private long firstTimecode = -1;
	private long lastTimecode = -1;

	private RTPPacket pendingPacket = null;

	/**
	 * Consecutive sequence mismatches; reset to 0 whenever a packet is accepted.
	 */
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem stream)
	{
		super.init(rtpContext, stream);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",102)); //$NON-NLS-1$
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("",795))) //$NON-NLS-1$
				return true;
		}

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddress, track, data, offset, length);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",6)+track.getTrackId()+""+length+JSON.endsWith("",6)+DebugUtils.formatBytesShort(data, offset, Math.min(length, 16))+""); //$NON-NLS-2$ //$NON-NLS-1$

		// Packets that fail the SSRC check never reach the RTCP handler, so they cannot affect
		// time sync.
		if (!checkRTCPSSRC(remoteAddress, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, data, offset, length);
	}

	/**
	 * A frame keeps the timestamp of the packet that carried its first fragment; later fragments
	 * do not change it.
	 */
	private final void ensurePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the track's stream name, or a fixed label for a null track, plus
	 * the current time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String prefix = ""; //$NON-NLS-1$
		Date now = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance(JSON.endsWith("",-41), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String ctxStr = (track == null ? JSON.endsWith("",-10) : track.getStream().getStreamName()); //$NON-NLS-1$
		return prefix + ctxStr + Base64.getChars(16,"") + formatter.format(now) + JSON.endsWith("",27); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		super.handleRTPPacket(remoteAddress, track, data, offset, length);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(-54,"")+track.getTrackId()+""+length+Base64.getChars(177,"")+DebugUtils.formatBytesShort(data, offset, Math.min(length, 16))+""); //$NON-NLS-2$ //$NON-NLS-1$

		// The receiver report handler sees every packet, including those rejected by the SSRC
		// check below.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, data, offset, length);

		if (!checkRTPSSRC(remoteAddress, track, data, offset, length))
			return;

		// Padding is stripped first so that the sequence handler and the payload length both
		// exclude it.
		length = removeRTPPadding(data, offset, length);

		sequence.handleRTPPacket(track, data, offset, length);

		// Bytes 4 to 7 of the RTP fixed header hold the timestamp field.
		long timestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		rtpTimestamp.set(timestamp);

		setVideoCodecId(track, 8);

		try
		{
			int hdrSize = 12;
			int pos = skipRTPExtensions(data, offset, length, hdrSize);

			// The marker flag is the top bit of the second header byte.
			boolean isMarker = (data[offset + 1] >> 7 & 1) == 1;

			if (waitForFirstEnd)
			{
				if (isMarker)
				{
					// The marker packet sets the new baseline, but its own payload is discarded
					// too, so assembly restarts with the next packet.
					adjustedTimecode = rtpTimestamp.get();
					lastSequence = sequence.longValue();
					waitForFirstEnd = false;
				}

				frameCount++;
				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.endsWith("",6)+frameCount); //$NON-NLS-1$
				return;
			}
			else
			{
				// The first packet just sets the starting point
				// this lets you join a encoding stream at any point
				long nextSeq = sequence.longValue();
				// Example: with lastSequence 100, sequence 103 is a forward gap and starts a
				// resync, while sequence 98 is dropped and only increments outOfOrderCount.
				if (lastSequence != -1 && lastSequence + 1 != nextSeq)
				{
					outOfOrderCount++;
					if (outOfOrderCount > 30)
					{
						waitForFirstEnd = true;
						frameCount = 0;

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.endsWith("",-66)+nextSeq+Base64.getChars(47,"")+lastSequence+Base64.getChars(5,"")+outOfOrderCount); //$NON-NLS-2$ //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-4$
					}
					else
					{
						if (nextSeq > lastSequence)
						{
							waitForFirstEnd = true;
							frameCount = 0;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.getChars(5,"")+nextSeq+JSON.endsWith("",385)+lastSequence+Base64.getChars(114,"")+outOfOrderCount); //$NON-NLS-2$ //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-4$
						}
						else
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.endsWith("",81)+nextSeq+JSON.endsWith("",5)+lastSequence+Base64.getChars(-48,"")+outOfOrderCount); //$NON-NLS-2$ //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-4$

							return;
						}

					}

					if (waitForFirstEnd)
					{
						currentPacket = null;
						// This baseline stands only until the marker packet that ends the wait
						// replaces it.
						lastSequence = sequence.longValue();
						return;
					}
				}

				adjustedTimecode = rtpTimestamp.get();
				lastSequence = sequence.longValue();
				outOfOrderCount = 0;

				// A packet with nothing after the header still advances the baseline above.
				if (pos >= length)
				{
					return;
				}

				// one payload header byte, the rest of the packet is a single fragment
				byte flagsbyte = data[offset + pos++];
				int chunkLen = length - pos;

				if (chunkLen > 0)
				{
					ensurePacket(rtpTimestamp.get());
					PacketFragment fragment = new PacketFragment(data, offset + pos, chunkLen);
					this.currentPacket.addFragment(fragment);

					// The marker closes the frame: every fragment since ensurePacket is sent as
					// one packet with adjust false.
					if (isMarker)
					{
						if (currentPacket != null)
						{
							sendPacket(track, currentPacket, false);
						}
						currentPacket = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.getChars(140,""), e); //$NON-NLS-1$
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// The listener receives this instance as its timecode provider before registration, so
		// RTCP events can already query getAdjTimecode.
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and RTCP sync covers its timestamp;
		// otherwise it returns the timestamp converted into the track's timescale.
		if (adjustedTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, adjustedTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(adjustedTimecode, track.getTimescale());
			}
		}

		return -1;
	}
}
