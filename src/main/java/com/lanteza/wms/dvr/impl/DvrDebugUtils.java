/*
 * Writes chunk and holder details to a given logger at a given level. A chunk is logged as one
 * line of per-channel durations followed by the details of each non-null holder.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

/**
 * Logs DVR chunks and packet holders with their timecodes and the packets they hold.
 */
public class DvrDebugUtils
{
	/**
	 * The summary line always prints all three durations. Holder lines follow only for channels
	 * whose holder is not null, each tagged with the channel name.
	 */
	public static void logChunk(WMSLogger logger, Level level, String message, int vDur, DvrPacketHolder vHolder, int aDur, DvrPacketHolder aHolder, int dDur, DvrPacketHolder dHolder)
	{
		logger.log(level, message + " video[dur:" + vDur + "] audio[dur:" + aDur + "] data[dur:" + dDur + "]");
		if (vHolder != null)
			logPacketHolder(logger, level, message + " video", vHolder);
		if (aHolder != null)
			logPacketHolder(logger, level, message + " audio", aHolder);
		if (dHolder != null)
			logPacketHolder(logger, level, message + " data", dHolder);
	}

	/**
	 * A null holder still produces a "holder:null" line, so a missing channel shows in the log.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String message, DvrPacketHolder holder)
	{
		if (holder == null)
		{
			logger.log(level, message + " holder:null");
			return;
		}

		logger.log(level, message + " " + holder);
		// Only group holders get per-child lines, numbered from 0. A child without a packet is
		// shown with size 0 instead of failing.
		if (holder.isGroup())
		{
			int index = 0;
			for (DvrPacketHolder child : holder.getHolders())
			{
				AMFPacket packet = child.getPacket();
				logger.log(level, message + " [" + index + "] type:" + child.getType() + " packetTime:" + child.getPacketTimecode() + " utc:" + child.getUtcTimecode()
						+ " key:" + child.isKey() + " config:" + child.isCodecConfig() + " size:" + (packet == null ? 0 : packet.getSize()));
				index++;
			}
		}
	}
}
