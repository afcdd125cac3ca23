/*
 * Rebuilds MPEG video frames from RTP packets that carry a four-byte MPEG video header, and writes
 * them to the track. Packets that share one RTP timestamp are collected into one RTPPacket. A
 * packet with a different timestamp closes the buffered frame, which MPEG2Utils formats before it
 * is written with a timecode converted by rtcpHandler. The codec configuration is extracted once
 * from frame bytes and written ahead of the next frame. The first closed frame is never written,
 * and no frame is written until a configuration exists; startup registers this object as the
 * timecode provider for getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();

	private RTPPacket packet = null;
	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = false;
	/**
	 * Extended timestamp of the latest packet, or -1 before any; getAdjTimecode reads it.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);

	/**
	 * True until the first buffered frame closes, and that frame is discarded without being
	 * written.
	 */
	private boolean firstFrame = true;
	/**
	 * Extracted from the first closed frame that yields it, then reused for every later frame.
	 */
	private byte[] codecConfig = null;
	/**
	 * Cleared once the configuration has been written to the track, so it is sent only once.
	 */
	private boolean codecConfigPending = true;

	private String dumpPath = JSON.endsWith("", 1435 / 220);
	/**
	 * When enabled, init deletes any file at dumpPath, and the fragments of each written frame are
	 * appended to that file.
	 */
	private boolean dumpEnabled = false;

	public RTPDePacketizerRFC2250MPEG2()
	{
	}

	@Override
	public void init(RTPContext connectionInfo, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(connectionInfo, dePacketizerItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 734 / 126));
		}
		
		if(dumpEnabled)
		{
			try
			{
				File out = new File(dumpPath);
				if(out.exists())
					out.delete();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// detect mime-type
		if (!track.isVideo())
			return false;

		String codecName = track.getSampleType();

		if (codecName != null && codecName.toLowerCase(Locale.ENGLISH).startsWith(Base64.getChars(36 + 75, "")) == true)
			return true;

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int off, int len)
	{
		super.handleRTCPPacket(remoteAddr, track, data, off, len);

		if (debugLog)
		{
			int readLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 57 - -63) + track.getTrackId() + "" + len + Base64.getChars(791 / 213, "") + DebugUtils.formatBytesShort(data, off, readLen) + "");
		}

		if (!checkRTCPSSRC(remoteAddr, track, data, off, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddr, track, data, off, len);
	}

	/**
	 * The timecode argument is used only when a new frame is created.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(11);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}

		return packet;
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int off, int len)
	{
		super.handleRTPPacket(remoteAddr, track, data, off, len);

		if (debugLog)
		{
			int readLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(90 + 117, "") + track.getTrackId() + "" + len + Base64.getChars(41 - 38, "") + DebugUtils.formatBytesShort(data, off, readLen) + "");
		}

		receiverReportHandler.handleRTPPacket(remoteAddr, track, data, off, len);

		if (!checkRTPSSRC(remoteAddr, track, data, off, len))
			return;

		// All later bounds checks compare against this length, which excludes RTP padding.
		int packetLen = removeRTPPadding(data, off, len);

		sequence.handleRTPPacket(track, data, off, packetLen);
		long timecode = BufferUtils.byteArrayToLong(data, off + 4, 4);
		timestampRollover.set(timecode);
		this.timecode = timestampRollover.get();
		int timescale = track.getTimescale();

		setVideoCodecId(track, 11);

		// For example, packets stamped 9000, 9000 and 12000 put the first two into one frame; the
		// 12000 packet closes that frame and starts the next.
		long newTimecode = timestampRollover.get();
		if (packet != null)
		{
			if (packet.getTimecode() != newTimecode)
			{
				if (!firstFrame)
				{
					// The closed frame's timecode, not the new packet's, is converted and used for
					// both the configuration and the frame.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

					// get the codec config out if we can
					if(codecConfig == null)
					{
						codecConfig = MPEG2Utils.extractCodecBytes(packet);
						if(codecConfig != null)
						{
							MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
							if(configInfo != null)
							{
								WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 61 * 33)+configInfo.toString());
							}
						}
					}
					
					// push out codec config at the beginning of the stream if we can get it
					if (codecConfig != null && codecConfigPending)
	            	{
						track.setCodecConfig(codecConfig);
		            	track.getStream().resetSentMetadataFlag();
	            		RTPUtils.writeCodecConfig(track, 11, adjTimecode, codecConfig);
	            		codecConfigPending = false;
	            	}
					
					// format and write out the completed frame
					boolean isWriteable = MPEG2Utils.formatPacket(packet, codecConfig);
					if (codecConfig != null && isWriteable)
					{
						packet.write(track, adjTimecode);
						
						if(dumpEnabled)
						{
							try
							{
								File out = new File(dumpPath);
								RandomAccessFile fo = new RandomAccessFile(out, Base64.getChars(61 * 49, ""));
								// Seeking to the end makes each frame append after the earlier
								// ones.
								fo.seek(fo.length());
								for(IPacketFragment fragment:packet.getFragments())
									fo.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
								fo.close();
								
							}
							catch (Exception e)
							{
							}
						}
					}
				}

				// This runs for every closed frame, written or not, so the current packet always
				// starts a fresh frame.
				firstFrame = false;
				packet = null;
			}
		}

		// The new frame is created before the payload header is parsed, so a packet that returns
		// early below still leaves a frame keyed to its timestamp.
		if (packet == null)
			packet = getOrCreatePacket(newTimecode);

		try
		{
			int packetOffset = 12;
			packetOffset = skipRTPExtensions(data, off, packetLen, packetOffset);
			int readOffset = 0;

			// MPEG video-specific header, first byte: MBZ, T (MPEG-2 header extension follows), start of TR
			int flag1 = data[off + packetOffset + readOffset];

			int isBFlag = ((flag1 >> 2) & 0x01);

			// Byte 1, which holds the rest of TR, is skipped; the pre-increment in the next
			// condition moves readOffset to 2.
			readOffset++;

			// third byte: AN, N, S, B, E and picture type
			if ((packetOffset + ++readOffset) < packetLen)
			{

				int flag2 = data[off + packetOffset + readOffset];

				int activeN = (flag2 >> 7) & 0x1;
				int newPictureHeader = (flag2 >> 6) & 0x1;
				int sequenceHeaderPresent = (flag2 >> 5) & 0x1;
				int beginningOfSlice = (flag2 >> 4) & 0x1;
				int endOfSlice = (flag2 >> 3) & 0x1;
				int pictureType = (flag2 & 0x7); // 1=I, 2=P, 3=B, 4=D

				// fourth byte: motion vector flags and codes
				if ((packetOffset + ++readOffset) < packetLen)
				{

					int flag3 = data[off + packetOffset + readOffset];

					int forwardCode = (flag3 >> 7) & 0x1;
					int backwardRange = (flag3 >> 4) & 0x7;
					int forwardPel = (flag3 >> 3) & 0x1;
					int backwardCode = flag3 & 0x7;

					// readOffset is now 4, the first byte after the MPEG video header.
					readOffset++;
					if ((packetOffset + readOffset) < packetLen)
					{
						// skip the MPEG-2 specific header extension
						if (isBFlag != 0)
						{
							int hasExtensions = (data[off + packetOffset + readOffset + 0] >> 6) & 0x1;
							int hasExtraWord = (data[off + packetOffset + readOffset + 3] >> 6) & 0x1;
							readOffset += 4;
							// Returning here adds no data, and the frame started above stays
							// buffered.
							if ((packetOffset + readOffset) >= packetLen)
								return;

							if (hasExtraWord != 0)
							{
								readOffset += 4;
								if ((packetOffset + readOffset) >= packetLen)
									return;
							}

							// extension length is given in 32-bit words
							if (hasExtensions != 0)
							{
								// Example: with the extra word present and a length byte of 3,
								// readOffset goes from 4 to 8, then 12, then 24.
								readOffset += (data[off + packetOffset + readOffset] & 0xff) << 2;
								if ((packetOffset + readOffset) >= packetLen)
									return;
							}
						}

						if (packet != null)
						{
							// 1 = key frame, 2 = inter frame, 3 = disposable inter frame
							int packetFrameType = 2;
							if (pictureType == 1)
								packetFrameType = 1;
							else if (pictureType == 3 || pictureType == 4)
								packetFrameType = 3;

							// Every packet sets the type again, so the picture type of the last
							// packet with a given timestamp decides the type of the whole frame.
							packet.setFrameType(packetFrameType);

							// Until time sync is ready, payloads are dropped and the missing-RTCP
							// warning check runs instead.
							boolean isReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
							if (!isReady)
							{
								if (!isReady)
									checkRTCPMissingWarning();
							}
							else
							{
								// The bytes after all headers form the fragment; an empty
								// remainder adds nothing.
								int packetLength = (packetLen - (packetOffset + readOffset));
								if (packetLength > 0)
									packet.addFragment(new PacketFragment(data, off + packetOffset + readOffset, packetLength));
							}

						}

					}
				}
			}

		}
		catch (Exception e)
		{
			// A parsing error loses only this packet's payload; the buffered frame remains.
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(48 + 75, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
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
		// The latest packet's timecode is converted only once time sync is ready for it.
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track, timecode))
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale());
		return -1;
	}

}
