/*
 * Forwards reassembled video packets to their track once RTCP time sync is ready for the packet's
 * timecode, and drops them otherwise. For codecs 7 and 12, sendPacket first tries to build the
 * codec config from the packet's parameter sets and stores it on the track. Codecs 7, 12 and 8 are
 * then held back until a config is known, while other codecs pass as soon as sync is ready. On the
 * first forwarded packet the subclass-supplied config is written at the synced time, followed by
 * the packet itself.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{

	/**
	 * Cleared after the first packet that passes the sync and config gate, so the codec config is
	 * written ahead of the media only once per instance.
	 */
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerConfig)
	{
		super.init(rtpContext, dePacketizerConfig);
	}

	/**
	 * The default reports no config, so codecs 7 and 12 can pass the gate only through the
	 * packet-derived config, and codec 8 stays held unless a subclass returns true.
	 */
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}

	/**
	 * The default null means nothing is written on the first packet, even when the gate opens.
	 */
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean adjust)
	{
		try
		{
			int timescale = track.getTimescale();
			boolean isCodecConfigComplete = isCodecConfig(track);

			// Evaluated once per packet; when false the packet is not buffered and is lost after
			// the warning check.
			boolean startFromConfig = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			if (packet.getCodec() == 7)
			{
				if (!isCodecConfigComplete)
				{
					// The local flag is set below so that this same packet can pass the gate,
					// since isCodecConfig was evaluated before the config existed.
					RTPPacketCodecConfigInfo info = packet.getH264CodecConfigInfo(track);
					if (info != null)
					{
						byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
						byte[] configBytes = RTPUtils.formatH264CodecConfig(info.sps, info.ppss, profileLevelIdBytes);
						track.setCodecConfig(configBytes);
						isCodecConfigComplete = true;
					}
				}
			}
			else if (packet.getCodec() == 12)
			{
				if (!isCodecConfigComplete)
				{
					RTPPacketCodecConfigInfo info = packet.getH265CodecConfigInfo(track);
					if (info != null)
					{
						byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
						byte[] configBytes = H265Utils.codecConfigInfoToHVCC(info);
						track.setCodecConfig(configBytes);
						isCodecConfigComplete = true;
					}
				}
			}

			if (!startFromConfig)
			{
				checkRTCPMissingWarning();
			}

			// codecs 7, 12 and 8 are held back until their codec config is known
			if (startFromConfig && ((packet.getCodec() != 7 && packet.getCodec() != 12 && packet.getCodec() != 8) || isCodecConfigComplete))
			{
				// The same synced value stamps both the config and the packet, so they share one
				// time on the track.
				long rtpSyncTime = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

				if (isFirstPacket)
				{
					if (packet.getCodec() == 7 || packet.getCodec() == 12)
					{
						// The config comes from getCodecConfig, not from the bytes just stored on
						// the track; if it is null the flag is still cleared, so no config is
						// written later.
						byte[] scBytes = getCodecConfig(track);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.getChars(741,"")+(scBytes==null?Base64.getChars(10,""):DebugUtils.formatBytes(scBytes))); //$NON-NLS-1$
						if (scBytes != null)
						{
							RTPUtils.writeCodecConfig(track, rtpSyncTime, scBytes);
						}
					}
					else if (packet.getCodec() == 8)
					{
						byte[] scBytes = getCodecConfig(track);
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.endsWith("",149)+(scBytes==null?Base64.getChars(30,""):DebugUtils.formatBytes(scBytes))); //$NON-NLS-1$
						if (scBytes != null)
						{
							RTPUtils.writeCodecConfig(track, rtpSyncTime, scBytes, packet.getCodec());
						}
					}

					isFirstPacket = false;
				}

				if (debugLog)
					packet.setDebugLog(true);
				packet.write(track, rtpSyncTime, adjust);
			}
		}
		catch (Exception e)
		{
			// Any exception drops this packet; isFirstPacket stays set if the failure happened
			// before it was cleared.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.getChars(4,""), e); //$NON-NLS-1$
		}
	}
}
