/*
 * Installs an RTPPlayer as the live player and passes target RTP sequence numbers on to it.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

/**
 * The player of a stream played by an RTSP/RTP client.
 */
public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// The player is created before super.init, and only when none is set yet, so a player that
		// is already set is kept.
		if (player == null)
			player = new RTPPlayer(this);
		super.init(parent, streams);
	}

	/**
	 * The cast throws ClassCastException if the player set is not an RTPPlayer.
	 */
	public RTPPlayer getInternalPlayer()
	{
		return (RTPPlayer) player;
	}

	/**
	 * RTPPlayer stores the target and applies it to the audio packetizer on the next audio packet
	 * it outputs, then clears it back to -1.
	 */
	public void setRTPTargetAudioPacketSeq(long sequence)
	{
		getInternalPlayer().setTargetAudioSequence(sequence);
	}

	public void setRTPTargetVideoPacketSeq(long sequence)
	{
		getInternalPlayer().setTargetVideoSequence(sequence);
	}
}
