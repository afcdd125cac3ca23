package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	/**
	 * The time scales of DVR timecodes: the packets' own time, the DVR store's continuous time, and
	 * wall clock (UTC) time.
	 */
	public enum DvrTimeScale
	{
		/**
		 * DvrTimeScaleUtils returns DVR_TIME requests as they are and converts the other two
		 * scales.
		 */
		PACKET_TIME, DVR_TIME, UTC_TIME
	}
}
