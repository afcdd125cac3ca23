/*
 * Holds shared per-stream state and helpers for RTP depacketizers. It strips RTP padding and
 * header extensions, and checks that RTP and RTCP packets come from the first-seen sender address
 * and SSRC. It also derives an NTP-to-RTP time sync point, answers STUN binding requests and sets
 * the publish codec ids once. Properties must be set before init, because init reads the RTCP
 * warning interval from them. The RTP and RTCP checks share one latched SSRC, so whichever packet
 * type is checked first fixes it for both; handleRTCPPacket does nothing here.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	
	protected static final String RTCPWAITING_WARNING = "";
	
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	
	/**
	 * Latched SSRC, with -1 meaning none seen yet; the first SSRC check by either checkRTPSSRC or
	 * checkRTCPSSRC sets it.
	 */
	private long rtpSSRC = -1;
	/**
	 * Shared once-only flag for the RTP address warning, the RTP SSRC warning and the RTCP address
	 * warning; after any one of them fires, the others stay silent.
	 */
	private boolean mismatchWarned = false;
	private boolean rtcpMismatchWarned = false;
	protected boolean debugLog = false;

	/**
	 * While true, the next checkRTPSSRC call copies the stream's check settings and the sender
	 * address, then clears this flag.
	 */
	private boolean rtpChecksInitialized = true;
	private boolean rtpCheckSSRC = true;
	/**
	 * Sender host address latched on the first RTP check; while null, the address comparison is
	 * skipped.
	 */
	private String rtpRemoteAddress = null;

	private boolean rtcpChecksInitialized = true;
	private boolean rtcpCheckSSRC = true;
	private String rtcpRemoteAddress = null;
	
	/**
	 * Milliseconds between missing-RTCP warnings; zero or negative turns them off. init overrides
	 * this from the properties.
	 */
	protected int rtcpMissingWarningTime = 6000;
	/**
	 * Stays -1 until checkRTCPMissingWarning is first called.
	 */
	protected long lastRTCPCheckTime = -1;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);

	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	protected int removeRTPPadding(byte[] data, int offset, int size)
	{
		int finalSize = size;

		// Bit 5 of byte 0 is the RTP padding flag, and when it is set the last byte holds the pad
		// count. For example, size 100 with a last byte of 4 gives 96; a count larger than size
		// clamps to 0.
		if (size > 0 && ((data[offset + 0] >> 5) & 1) == 1)
		{
			// strip padding
			finalSize -= (data[offset + size - 1] & 0xff);
			if (finalSize < 0)
				finalSize = 0;
		}
		
		return finalSize;
	}

	/**
	 * Only the first call per instance reaches the track; later calls are ignored, even with a
	 * different codec id.
	 */
	protected void setVideoCodecId(RTPTrack track, int codecId)
	{
		if (!setVideoCodecId)
		{
			track.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack track, int codecId)
	{
		if (!setAudioCodecId)
		{
			track.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing set rather than replacing it, so keys missing from the argument
		// keep their earlier values.
		this.properties.putAll(properties);
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		// Keeps the current value (6000 ms unless changed) when the property is absent, so
		// setProperties has to run first.
		this.rtcpMissingWarningTime = this.properties.getPropertyInt(com.lanteza.util.JSON.endsWith("", 49 * 3), this.rtcpMissingWarningTime);

		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		// The debug level is read once at init; later logger level changes are not seen through
		// debugLog.
		this.debugLog = logger.isDebugEnabled();
	}
	
	public void checkRTCPMissingWarning()
	{
		// The first call only starts the clock. Later calls warn once more than
		// rtcpMissingWarningTime ms have passed and then restart the interval, so warnings repeat
		// at that period.
		if (lastRTCPCheckTime == -1)
			lastRTCPCheckTime = System.currentTimeMillis();
		else if (rtcpMissingWarningTime > 0 && System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(com.lanteza.util.Base64.getChars(-52 - 21, ""));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}

	public boolean checkRTPSSRC(SocketAddress srcAddr, RTPTrack track, byte[] data, int offset, int size)
	{
		// Settings are read from the stream on the first packet only. A null or non-Inet srcAddr
		// on that packet leaves rtpRemoteAddress null, which turns the address check off for good.
		if (rtpChecksInitialized)
		{
			rtpCheckSSRC = track.getRTPStream().isCheckSSRC();
			if (track.getRTPStream().isCheckIpAddr() && srcAddr != null)
			{
				if (srcAddr instanceof InetSocketAddress)
				{
					rtpRemoteAddress = ((InetSocketAddress) srcAddr).getAddress().getHostAddress();
				}
			}
			rtpChecksInitialized = false;
		}
		
		boolean remoteIPMatched = true;
		if (rtpRemoteAddress != null && srcAddr != null)
		{
			if (srcAddr instanceof InetSocketAddress)
			{
				remoteIPMatched = ((InetSocketAddress) srcAddr).getAddress().getHostAddress().equals(rtpRemoteAddress);
				if (!remoteIPMatched && !mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(com.lanteza.util.Base64.getChars(29 - 37, "") + ((InetSocketAddress) srcAddr).getAddress().getHostAddress() + "" + rtpRemoteAddress);
					mismatchWarned = true;
				}
			}
		}

		boolean ssrcMatched = true;
		if (rtpCheckSSRC)
		{
			ssrcMatched = false;
			// RTP carries the SSRC in header bytes 8 to 11, and the first value seen becomes the
			// reference.
			long ssrc = com.lanteza.util.BufferUtils.byteArrayToLong(data, offset + 8, 4);
			if (rtpSSRC == -1)
			{
				rtpSSRC = ssrc;
				ssrcMatched = true;
			}
			else if (ssrc == rtpSSRC)
				ssrcMatched = true;
			if (!ssrcMatched && !mismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(com.lanteza.util.Base64.getChars(461 / 80, "") + Long.toHexString(rtpSSRC) + "" + Long.toHexString(ssrc));
				mismatchWarned = true;
			}
		}
		// A packet passes only if both the address and the SSRC agree; a check that is turned off
		// counts as matched.
		boolean matched = remoteIPMatched && ssrcMatched;
		return matched;
	}

	public boolean checkRTCPSSRC(SocketAddress srcAddr, RTPTrack track, byte[] data, int offset, int size)
	{
		// Same first-packet setup as the RTP check, but with its own flags and address.
		if (rtcpChecksInitialized)
		{
			rtcpCheckSSRC = track.getRTPStream().isCheckSSRC();
			if (track.getRTPStream().isCheckIpAddr() && srcAddr != null)
			{
				if (srcAddr instanceof InetSocketAddress)
				{
					rtcpRemoteAddress = ((InetSocketAddress) srcAddr).getAddress().getHostAddress();
				}
			}
			rtcpChecksInitialized = false;
		}
		
		boolean remoteIPMatched = true;
		if (rtcpRemoteAddress != null && srcAddr != null)
		{
			if (srcAddr instanceof InetSocketAddress)
			{
				remoteIPMatched = ((InetSocketAddress) srcAddr).getAddress().getHostAddress().equals(rtcpRemoteAddress);
				if (!remoteIPMatched && !mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(com.lanteza.util.JSON.endsWith("", -54 - -50) + ((InetSocketAddress) srcAddr).getAddress().getHostAddress() + "" + rtcpRemoteAddress);
					mismatchWarned = true;
				}
			}
		}

		boolean ssrcMatched = true;
		if (rtcpCheckSSRC)
		{
			ssrcMatched = false;
			// RTCP carries the sender SSRC in bytes 4 to 7. It is compared with the same rtpSSRC
			// used for RTP packets, so both packet types must use one SSRC to pass.
			long ssrc = com.lanteza.util.BufferUtils.byteArrayToLong(data, offset + 4, 4);
			if (rtpSSRC == -1)
			{
				rtpSSRC = ssrc;
				ssrcMatched = true;
			}
			else if (ssrc == rtpSSRC)
				ssrcMatched = true;
			if (!ssrcMatched && !rtcpMismatchWarned)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(com.lanteza.util.Base64.getChars(84 + 51, "") + Long.toHexString(rtpSSRC) + "" + Long.toHexString(ssrc));
				rtcpMismatchWarned = true;
			}
		}
		boolean matched = remoteIPMatched && ssrcMatched;
		return matched;
	}
	
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack track)
	{
		// Without an application instance, no notifier is registered.
		IApplicationInstance appInstance = track.getStream().getAppInstance();
		if (appInstance == null)
			return;
		String notifierCN = this.properties.getPropertyStr(com.lanteza.util.Base64.getChars(1152 / 195, ""));
		if (notifierCN != null)
		{
			try
			{
				// The notifier class is loaded by name and built with its no-argument constructor,
				// then registered on the handler passed in. Any reflection failure is logged and
				// swallowed, leaving no listener added.
				Class notifierClass = Class.forName(notifierCN);
				if (notifierClass != null)
				{
					IRTCPEventNotify notify = (IRTCPEventNotify)notifierClass.newInstance();
					if (notify != null)
					{
						notify.setTimecodeProvider(timecodeProvider);
						rtcpHandler.addEventListener(notify);
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(com.lanteza.util.Base64.getChars(53 - 14, "") + notifierCN);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(com.lanteza.util.JSON.endsWith("", 1364 / 202) + notifierCN);
				}
						
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(com.lanteza.util.JSON.endsWith("", 1300 / 227), ex);
			}
		}
	}

	public int skipRTPExtensions(byte[] data, int offset, int size, int headerSize)
	{
		int skipEnd = headerSize;
		// Bit 4 of byte 0 is the extension flag, and bytes 2 to 3 of the extension header give its
		// length in 32-bit words. For example, headerSize 12 and length 2 give 12 + 4 + 8 = 24. If
		// that result reaches or passes size, headerSize is returned unchanged.
		boolean extensionBit = (((data[offset + 0] >> 4) & 0x1) == 1);
		if (extensionBit && headerSize >= 0 && headerSize + 4 <= size)
		{
			int ehl = ((data[offset + skipEnd + 2] & 0xff) << 8) + (data[offset + skipEnd + 3] & 0xff);
			skipEnd += 4 + (ehl << 2);
			if (skipEnd >= size)
				skipEnd = headerSize;
		}
		return skipEnd;
	}
	
	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.receiverReportHandler;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress srcAddr, RTPTrack track, byte[] data, int offset, int size)
	{
		// A negative getRTPInfoSeq means no sync is pending; otherwise the packet whose sequence
		// number (bytes 2 to 3) equals it becomes the sync point.
		long syncSSRC = track.getRTPInfoSeq();
		if (syncSSRC >= 0 && size >= 12 && com.lanteza.util.BufferUtils.byteArrayToLong(data, offset + 2, 2) ==  syncSSRC)
		{
			long rtpTS = com.lanteza.util.BufferUtils.byteArrayToLong(data, offset + 4, 4);
			long ntpTS = track.getRTPInfoNTPTime();
			
			// The 64-bit NTP time is 32.32 fixed-point seconds, and the leading zero byte keeps
			// BigInteger from reading it as negative. Dividing by 2^32 always terminates, so
			// divide without a scale cannot throw. For example, 0x0000000180000000 is 1.5 s, which
			// gives 1500 ms.
			byte[] ntpTimestamp = new byte[9];
			ntpTimestamp[0] = 0; //One byte to pad to positive number
			com.lanteza.util.BufferUtils.longToByteArray(ntpTS, ntpTimestamp, 1, 8);
			BigInteger biNTPTS = new BigInteger(ntpTimestamp);
			BigDecimal bdNtpsTS = new BigDecimal(biNTPTS);
			BigDecimal divisor = new BigDecimal(4294967296.0);
			BigDecimal div = bdNtpsTS.divide(divisor);
			long ntpTSInMillis = Math.round(div.doubleValue()*1000.0);

			rtcpHandler.setTimeSyncValues(track, ntpTSInMillis, rtpTS);

			// Clearing the sequence makes the sync happen only once per RTP-Info value.
			track.setRTPInfoSeq(-1);
		}
	}	

	@Override
	public void handleRTCPPacket(SocketAddress srcAddr, RTPTrack track, byte[] data, int offset, int size)
	{}

	public boolean handleSTUN(SocketAddress srcAddr, RTPTrack track, RTPPort port, byte[] data, int offset, int size)
	{
		boolean result = false;
		// Returns true for any STUN message, whether or not a reply is sent, so the caller can
		// tell it apart from media.
		if (STUNMessage.isSTUNMessage(data, offset, size))
		{
			// The 20-byte header carries the type in bytes 0 to 1 (the mask drops the top bits)
			// and the 12-byte transaction id in bytes 8 to 19.
			int MSGHEADERLENGTH = 20;
			int pos = 0;
			int messageTypeInt = com.lanteza.util.BufferUtils.byteArrayToInt(data, offset, 2);
			int messageType = messageTypeInt & 0x03FF;
			byte[] messageTransactionId = new byte[12];
			System.arraycopy(data, offset + 8, messageTransactionId, 0, messageTransactionId.length);

			String messageTypeHex = Integer.toHexString(messageType);
			while (messageTypeHex.length() < 4)
				messageTypeHex = "0" + messageTypeHex;

			byte[] username = null;

			pos = MSGHEADERLENGTH;
			// Each attribute is a type, a length and a value padded to a 4-byte boundary; for
			// example, length 5 advances pos by 8. A length that runs past size ends the scan.
			while (pos + 4 <= size)
			{
				int attributeType = com.lanteza.util.BufferUtils.byteArrayToInt(data, offset + pos, 2);
				pos += 2;
				int attributeLength = com.lanteza.util.BufferUtils.byteArrayToInt(data, offset + pos, 2);
				pos += 2;
				if (pos + attributeLength > size)
				{
					break;
				}

				if (attributeType == 6)
				{
					// USERNAME
					if (attributeLength > 0)
					{
						username = new byte[attributeLength];
						System.arraycopy(data, offset + pos, username, 0, username.length);
					}
				}

				if ((attributeLength % 4) == 0)
					pos += attributeLength;
				else
					pos += attributeLength + (4 - (attributeLength % 4));
			}

			// binding request
			if (messageType == 1)
			{
				// Type 1 is a binding request, and it gets two packets back on the port: a binding
				// request of its own, then a success response (257) that echoes the transaction id
				// and carries the sender's mapped address.
				String strUsername = com.lanteza.util.JSON.endsWith("", 382 / 86);
				String strPassword = com.lanteza.util.JSON.endsWith("", 31 * 7);
				byte[] key = strUsername.getBytes();

				// send a binding request back to the peer
				STUNMessage rsp = new STUNMessage(1);
				int priority = 7935;
				byte[] tiebreaker = com.lanteza.util.BufferUtils.longToByteArray(111111L);
				rsp.addAttributeUsername(strPassword);
				rsp.addAttributeICEControlled(tiebreaker);
				rsp.addAttributePriority(priority);
				rsp.addAttributeMessageIntegrity(key);
				rsp.addAttributeFingerprint();
				byte[] rspBuffer = rsp.serialize();
				port.sendResponse(rspBuffer, 0, rspBuffer.length);

				// Success response
				rsp = new STUNMessage(257, messageTransactionId);
				rsp.addAttributeMappedAddress(srcAddr, true);
				rsp.addAttributeMessageIntegrity(key);
				rsp.addAttributeFingerprint();
				rspBuffer = rsp.serialize();
				port.sendResponse(rspBuffer, 0, rspBuffer.length);
			}
			result = true;
		}

		return result;
	}

}
