/*
 * Parses compound RTCP datagrams for one track, handling sender reports and SDES chunks, and after
 * each datagram can reply with a receiver report. Sender reports supply an NTP/RTP timestamp pair
 * that anchors the sync state (lastSyncTime, syncBaseTime, syncOffset). Depacketizers call
 * isTimeSyncReady first and then convertTimeSyncTimecode to map RTP timestamps to milliseconds.
 * When the AV sync method does not use sender reports, the anchor comes from the wall clock or the
 * lowest timecode seen instead. SDES items are copied into per-chunk maps and passed to registered
 * listeners.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

	/**
	 * -1 means no sync anchor exists yet; isTimeSyncReady treats any other value as ready.
	 */
	private long lastSyncTime = -1;
	private long syncBaseTime = -1;
	/**
	 * -1 means the offset is still to be computed from syncBaseTime on the next
	 * convertTimeSyncTimecode call.
	 */
	private long syncOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * Wall-clock time of the first readiness check that found no sender report, used for the
	 * maximum RTCP wait timeout.
	 */
	private long waitStartTime = -1;
	/**
	 * Lowest timecode passed to isTimeSyncReady, used as the base when falling back to sync method
	 * 3.
	 */
	private long minTimecode = -1;
	private long lastRtpTimestamp = -1;
	private long lastNtpTime = -1;
	private RTPTrack track = null;
	private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean firstRtcpLog = true;
	private boolean sendRTCPRR = false;
	private boolean receiverReportDisabled = false;
	private IRTPDePacketizer dePacketizer = null;
	private boolean warnZeroClockRate = true;
	/**
	 * Random local SSRC chosen at construction; only four bytes of it go into each receiver
	 * report.
	 */
	private long ssrc = 0L;

	class RTCPTests
	{
		long ntpValue = 0;
		long rtpValue = 0;

		public RTCPTests(long timecode, long timestamp)
		{
			ntpValue = timecode;
			rtpValue = timestamp;
		}
	}

	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
		ssrc = new Random(System.currentTimeMillis()).nextLong();
	}

	/**
	 * Builds a receiver report using the RTCP header layout. With no report block it is 8 bytes,
	 * length field 1 (two 32-bit words). When the report handler fills in a block, the count
	 * becomes 1 and the length 7, giving 8 words = 32 bytes, which matches the buffer size.
	 */
	private final void sendRTCPReceiverReport(SocketAddress socketAddress, RTPTrack track, byte[] destBuffer, int sourceOffset, int sourceLen, long timestamp)
	{
		try
		{

			long expectedSSRC = 0;
			// The incoming packet's sender SSRC sits in bytes 4-7. It is read only when at least 8
			// bytes exist and is used only in the first log line.
			if (sourceLen >= 8)
			{
				expectedSSRC = BufferUtils.byteArrayToLong(destBuffer, sourceOffset + 4, 4);
			}

			RTPPort rtcpPort = track.getRTCPPort();

			int pos;

			byte[] rrPacket = new byte[32];
			rrPacket[0] = (byte)0x80;  // version
			rrPacket[1] = (byte)0xC9;  // packet type
			rrPacket[2] = 0x00;        // packet length hi
			rrPacket[3] = 0x01;        // packet length lo
			BufferUtils.longToByteArray(ssrc, rrPacket, 4, 4); // SSRC_1 (SSRC of sender)
			pos = 8;

			boolean sentSDES = false;

			// A report block is added only when reports are not disabled by property and the
			// depacketizer provides a report handler; otherwise the bare 8-byte report is sent.
			if (!receiverReportDisabled && dePacketizer != null)
			{
				RTPReceiverReportHandler receiverReportHandler = dePacketizer.getReceiverReportHandler();
				if (receiverReportHandler != null)
				{
					sentSDES = receiverReportHandler.fillInRTCP(rrPacket, pos, timestamp);
				}
			}

			if (sentSDES)
			{
				rrPacket[0] = (byte)0x81;  // version with data

				rrPacket[1] = (byte)0xC9;  // packet type
				rrPacket[2] = 0x00;        // packet length hi
				rrPacket[3] = 0x07;        // packet length lo
				// Add the 24-byte report block to the send length: 8 + 24 = 32.
				pos += (6 * 4);
			}

			if (firstRtcpLog)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.getChars(35 * 31, "") + expectedSSRC + "" + (rtcpPort == null ? 0 : rtcpPort.getInPort()) + "" + socketAddress + "");
				firstRtcpLog = false;
			}

			// Without an RTCP port the report is built but not sent.
			if (rtcpPort != null)
			{
				rtcpPort.sendResponse(rrPacket, 0, pos, socketAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(JSON.endsWith("", 117 + 60), e);
		}
	}

	/**
	 * The first call binds the track and decides whether to answer with receiver reports. The
	 * default is on, except for multicast RTP ports, and properties can override both that choice
	 * and report-block filling. Later calls keep these settings.
	 */
	public synchronized void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] destBuffer, int sourceOffset, int sourceLen)
	{
		long timestampNTP = -1;

		if (this.track == null)
		{
			this.track = track;
			sendRTCPRR = true;
			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;

			if (dePacketizer != null)
			{
				WMSProperties props = dePacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(JSON.endsWith("", 1367 / 213), sendRTCPRR);
				receiverReportDisabled = props.getPropertyBoolean(Base64.getChars(121 + 117, ""), receiverReportDisabled);
			}
		}

		try
		{
			track.getRTPStream().touch();
			
			int consumedLen = 0;

			// RTCP data
			while (consumedLen < sourceLen)
			{
				// Stop when fewer than 4 bytes remain, since a sub-packet header needs 4.
				if (sourceLen - consumedLen < 4)
					break;

				int rtcpVer = destBuffer[sourceOffset + consumedLen + 0] & 0x1F; // report count
				int rtcpPT = (destBuffer[sourceOffset + consumedLen + 1] & 0xFF); // packet type
				// The length field counts 32-bit words minus one. A field of 6 gives 7 words = 28
				// bytes. Even a field of 0 gives 4 bytes, so the loop always moves forward.
				int rtcpLen = (((destBuffer[sourceOffset + consumedLen + 2] & 0xFF) << 8) + (destBuffer[sourceOffset + consumedLen + 3] & 0xFF)) + 1; // packet length in 32-bit words, as present in the RTCP packet
				rtcpLen *= 4; // packet length in bytes

				synchronized (track.getRTPStream())
				{
					if (rtcpPT == RTCPPACKETTYPE_SR) // sender report
					{
						// NTP timestamp
						byte[] ntpTimestamps = new byte[9];
						ntpTimestamps[0] = 0x00;
						System.arraycopy(destBuffer, sourceOffset + consumedLen + 8, ntpTimestamps, 1, 8);
						// The second 32-bit word of the NTP timestamp is kept for the receiver
						// report. It stays -1 if the datagram held no sender report.
						timestampNTP = BufferUtils.byteArrayToLong(destBuffer, sourceOffset + consumedLen + 8 + 4, 4);
						BigInteger bi = new BigInteger(ntpTimestamps);

						// Dividing by 2^32 converts NTP fixed-point to seconds and always ends in
						// a finite decimal, so BigDecimal.divide does not throw. For example,
						// seconds 1 with fraction 0x80000000 gives 1.5 s, which becomes 1500 ms.
						BigDecimal bd = (new BigDecimal(bi)).divide(new BigDecimal(Math.pow(2, 32)));
						long ntpTimeMS = Math.round(bd.doubleValue() * 1000.0);

						// RTP timestamp of the sample whose time is specified in NTP
						long timestampRTP = BufferUtils.byteArrayToLong(destBuffer, sourceOffset + consumedLen + 16, 4);

						timestampRollover.set(timestampRTP);

						// Only sync method 1 takes its anchor from sender reports.
						if (track.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(track, ntpTimeMS, timestampRollover.get());

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.getChars(61 * 41, "") + track.getTrackId() + JSON.endsWith("", 501 / 104) + ntpTimeMS
								+ JSON.endsWith("", -24 - -51) + timestampRollover.get());
					}
					else if (rtcpPT == RTCPPACKETTYPE_SDES) // Source Description
					{
						int sdesCount = destBuffer[sourceOffset + consumedLen + 0] & 0x1F; // count
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.endsWith("", 8 - -59) + sdesCount);

						// Offsets in the SDES loop are relative to this sub-packet's start; 4
						// skips its header.
						int pos = 4;

						for (int i = 0; i < sdesCount; i++)
						{
							long ssrc = BufferUtils.byteArrayToLong(destBuffer, sourceOffset + consumedLen + pos, 4);
							pos += 4;

							Map<String, String> sdesMap = new HashMap<String, String>();

							// Counts per item type so a repeated item gets a distinct map key
							// instead of replacing the first one.
							Map<Integer, Integer> sdesMapCounts = new HashMap<Integer, Integer>();

							while (true)
							{
								int keyId = BufferUtils.byteArrayToInt(destBuffer, sourceOffset + consumedLen + pos, 1);
								pos += 1;

								if (keyId == 0) // end of chunk
								{
									// align to 32-bits
									if (pos % 4 != 0)
									{
										pos += (4 - pos % 4);
									}
									break;
								}

								String key = getSdesItemName(keyId, sdesMapCounts);

								String val = "";
								int keyValLen = BufferUtils.byteArrayToInt(destBuffer, sourceOffset + consumedLen + pos, 1);
								pos += 1;

								if (keyValLen > 0)
								{
									val = BufferUtils.byteArrayToString(destBuffer, sourceOffset + consumedLen + pos, keyValLen);
									pos += keyValLen;
								}

								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.getChars(-20 - -18, "") + key + "" + val);
								sdesMap.put(key, val);

								// Stop reading items when the offset reaches the end of the whole
								// datagram, so a chunk without an end byte does not run past the
								// data. The items read so far are still delivered.
								if (pos + consumedLen >= sourceLen)
									break;
							}

							// The chunk's SSRC is passed in the listener's timecode argument.
							notifyEventSDES(track, ssrc, sdesMap);
						}
					}
				}

				consumedLen += rtcpLen;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.endsWith("", 3 + 96), e);
		}

		if (isSendRTCPRR())
		{
			if (socketAddress != null)
			{
				sendRTCPReceiverReport(socketAddress, track, destBuffer, sourceOffset, sourceLen, timestampNTP);
			}
		}
	}

	/**
	 * Item types 1-8 get fixed names; any other type gets a fixed prefix followed by its number.
	 * The first occurrence of a type has no suffix. The second gets suffix 1 and the third suffix
	 * 2, because the stored count starts at 0 and is incremented before use.
	 */
	private final String getSdesItemName(int keyId, Map<Integer, Integer> sdesMapCounts)
	{
		String result = JSON.endsWith("", 25 * 31);

		switch (keyId)
		{
			case 1:
				result = JSON.endsWith("", 33 * 25); break;
			case 2:
				result = Base64.getChars(-36 - -40, ""); break;
			case 3:
				result = JSON.endsWith("", 81 + 16); break;
			case 4:
				result = Base64.getChars(38 - -53, ""); break;
			case 5:
				result = JSON.endsWith("", 55 * 49); break;
			case 6:
				result = Base64.getChars(50 + 31, ""); break;
			case 7:
				result = Base64.getChars(979 / 144, ""); break;
			case 8:
				result = Base64.getChars(51 + 107, ""); break;
			default:
				result = JSON.endsWith("", 84 + 108) + keyId; break;
		}

		Integer key = new Integer(keyId);
		Integer keyCount = sdesMapCounts.get(key);
		if (keyCount != null)
		{
			int keyCountVal = keyCount.intValue();
			keyCountVal++;
			result += "" + keyCountVal + "";
			sdesMapCounts.put(key, keyCountVal);
		}
		else
		{
			sdesMapCounts.put(key, 0);
		}

		return result;
	}

	/**
	 * Anchors the given RTP timecode to the current wall-clock time. A later conversion yields now
	 * plus the elapsed RTP time in milliseconds.
	 */
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		lastSyncTime = System.currentTimeMillis();
		syncBaseTime = timecode;
		syncOffset = -1;
	}

	/**
	 * Zeroes all three sync values, so convertTimeSyncTimecode returns the RTP timestamp scaled to
	 * milliseconds. For example, 180000 at 90000 Hz gives 2000 ms.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		lastSyncTime = 0;
		syncBaseTime = 0;
		syncOffset = 0;
	}

	public synchronized void setTimeSyncValues(RTPTrack track, long timecode, long timestamp)
	{
		// The first sender report always sets the anchor. Later ones replace it only when the
		// stream is set to resync on sender reports.
		if (this.lastSyncTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			// Keep only the low 33 bits of the NTP millisecond value.
			lastSyncTime = (timecode & 0x1FFFFFFFFL);
			syncBaseTime = timestamp;
			syncOffset = -1;
		}
	}

	/**
	 * Has side effects on every call. It updates minTimecode, may start the wait timer, and may
	 * set the anchor or switch the stream to sync method 3.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		if (minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;

		boolean isSyncReady = false;
		// In modes that do not use sender reports, the result is always ready. The anchor is set
		// once: from the wall clock for method 2, or from the lowest timecode for method 3.
		if (track.getRTPStream().isAVSyncNonSR())
		{
			isSyncReady = true;

			int avsyncMethod = track.getRTPStream().getAVSyncMethod();

			if (lastSyncTime == -1)
			{
				if (avsyncMethod == 2)
					setTimeSyncValuesNow(timecode);
				else if (avsyncMethod == 3)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}
		}
		else
		{
			isSyncReady = lastSyncTime != -1;
			if (!isSyncReady)
			{
				// The first call that finds no anchor only starts the timer and returns false.
				// Later calls compare elapsed time against the maximum wait, and a value of 0 or
				// less means wait indefinitely.
				if (waitStartTime == -1)
				{
					waitStartTime = System.currentTimeMillis();
				}
				else
				{
					int sdpMaxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
					if (sdpMaxRTCPWaitTime > 0 && (System.currentTimeMillis() - waitStartTime) > sdpMaxRTCPWaitTime)
					{
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.endsWith("", 31 + 124));
						track.getRTPStream().setAVSyncMethod(3);
						setTimeSyncValuesRTPTimecode(minTimecode);
						isSyncReady = true;
					}
				}
			}
		}

		return isSyncReady;
	}

	public synchronized long convertTimeSyncTimecode(long ntpTime, long timescale)
	{
		// A clock rate of 0 or below would divide by zero, so 1000 is used instead and the warning
		// is logged once per handler.
		if (timescale <= 0)
		{
			if (warnZeroClockRate)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.getChars(13 * 27, "") + timescale);
				warnZeroClockRate = false;
			}

			timescale = 1000;
		}

		if (syncOffset == -1)
		{
			syncOffset = Math.round((syncBaseTime * 1000.0) / (double) timescale);
		}

		// Example: lastSyncTime 5000, syncBaseTime 90000, timescale 90000 gives syncOffset 1000.
		// An ntpTime of 180000 then maps to 5000 + 2000 - 1000 = 6000 ms. The middle term uses
		// integer division and truncates.
		long timecode = (lastSyncTime) + (ntpTime * 1000 / timescale) - syncOffset;
		return timecode;
	}

	public void addEventListener(IRTCPEventNotify listener)
	{
		synchronized (eventListeners)
		{
			eventListeners.add(listener);
		}
	}

	public void removeEventListener(IRTCPEventNotify listener)
	{
		synchronized (eventListeners)
		{
			eventListeners.remove(listener);
		}
	}

	public void notifyEventSDES(RTPTrack track, long timecode, Map<String, String> sdesMap)
	{
		// Snapshot the listener list under its lock so callbacks run without holding it, and
		// listeners may add or remove themselves during a callback.
		ArrayList<IRTCPEventNotify> notifyList = null;
		synchronized (eventListeners)
		{
			notifyList = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		Iterator<IRTCPEventNotify> i = notifyList.iterator();
		while (i.hasNext())
		{
			IRTCPEventNotify erl = i.next();
			erl.onSDES(track, timecode, sdesMap);
		}
	}

	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
}
