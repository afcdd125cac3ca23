package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// The data tracks of a live stream, guarded by the manifest lock of its packetizer
public class SmoothStreamingDataTracks
{
	/**
	 * The packetizer's manifest lock, kept so these tracks share its monitor rather than using
	 * their own.
	 */
	private Object lock = null;

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}
}
