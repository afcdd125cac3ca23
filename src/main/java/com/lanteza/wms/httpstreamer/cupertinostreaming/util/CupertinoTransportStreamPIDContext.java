/*
 * Mutable per-PID state that tsWrap reads and updates while writing one PID's packets.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoTransportStreamPIDContext
{
	public int pid = 0;
	public int streamId = 0;
	/**
	 * A pts, dts or pcr of -1 (any negative value) means the field is left out of the PES header
	 * or adaptation field.
	 */
	public long pts = -1L;
	public long dts = -1L;
	public long pcr = -1L;
	public boolean isMediaData = true;
	public boolean sendZeroLengthPES = false;
	public boolean signalSyncFrame = false;
	public boolean signalDiscontinuity = false;
	/**
	 * This counter is advanced and wrapped at 16 by tsWrap on every packet written for this PID.
	 */
	public int continuityCounter = 0;

	public void resetContinuity()
	{
		continuityCounter = 0;
	}
}
