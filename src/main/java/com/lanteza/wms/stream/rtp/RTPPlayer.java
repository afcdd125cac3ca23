package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.live.LivePlayer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a live stream to an RTSP/RTP client: the packets that the live player picks are handed to the packetizer of
 * the RTP track of their kind (the stream track for MPEG-TS, else the audio or video track), which sends them as RTP
 * over UDP or interleaved on the RTSP connection.
 */
public class RTPPlayer extends LivePlayer
{
	/**
	 * -1 means no target is pending. A value of 0 or more is applied once, to the next packet of
	 * that kind, and then reset to -1.
	 */
	private long targetAudioSequence = -1;
	private long targetVideoSequence = -1;

	public RTPPlayer(IMediaStreamPlay stream)
	{
		super(stream);
	}

	private RTPStream getRTPStream()
	{
		IMediaStream parent = stream == null ? null : stream.getParent();
		return parent == null ? null : parent.getRTPStream();
	}

	/**
	 * When the stream has a stream track (MPEG-TS), every packet goes to it whatever its type.
	 * Otherwise audio and video go to their own tracks, and any other type gets null, which makes
	 * packetOutput drop the packet.
	 */
	private static RTPTrack getTrack(RTPStream rtpStream, int packetType)
	{
		RTPTrack track = rtpStream.getStreamTrack();
		if (track != null)
			return track;
		if (packetType == IVHost.CONTENTTYPE_AUDIO)
			return rtpStream.getAudioTrack();
		if (packetType == IVHost.CONTENTTYPE_VIDEO)
			return rtpStream.getVideoTrack();
		return null;
	}

	/**
	 * Returns 1 when there is no track or no packetizer.
	 */
	private static int getNextSequence(RTPTrack track)
	{
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	@Override
	protected int packetOutput(OutputStream outputStream, IMediaStream stream, AMFPacket amfpacket, long offset, AMFObj responseObj, byte[] workBuffer, int chunkLen)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return 0;
		int packetType = amfpacket.getType();
		RTPTrack track = getTrack(rtpStream, packetType);
		if (track == null)
			return 0;
		IRTPPacketizer packetizer = track.getRTPPacketizer();
		if (packetizer == null)
			return 0;

		// Uses the same monitor as the setters. A target set at the same time is either applied
		// and cleared here or kept for the next packet.
		synchronized (this)
		{
			if (packetType == IVHost.CONTENTTYPE_AUDIO && targetAudioSequence >= 0)
			{
				// The long target is narrowed to int, so values outside the int range wrap.
				packetizer.setNextSequence((int) targetAudioSequence);
				targetAudioSequence = -1;
			}
			else if (packetType == IVHost.CONTENTTYPE_VIDEO && targetVideoSequence >= 0)
			{
				packetizer.setNextSequence((int) targetVideoSequence);
				targetVideoSequence = -1;
			}
		}

		// Packets dropped above (no RTP stream, track or packetizer) are not counted.
		packetsSent++;
		return packetizer.handleAMFPacket(outputStream, stream, track, amfpacket, offset);
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(getTrack(rtpStream, IVHost.CONTENTTYPE_AUDIO));
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(getTrack(rtpStream, IVHost.CONTENTTYPE_VIDEO));
	}

	public synchronized void setTargetAudioSequence(long sequence)
	{
		this.targetAudioSequence = sequence;
	}

	public synchronized void setTargetVideoSequence(long sequence)
	{
		this.targetVideoSequence = sequence;
	}

	/** The buffered packets of the RTP stream's media stream that fall within the first durationMillis. */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int durationMillis)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		IMediaStream mediaStream = rtpStream.getStream();
		if (mediaStream == null)
			return ret;
		List<AMFPacket> packets = mediaStream.getPlayPackets();
		if (packets == null)
			return ret;
		// Starts from the first packet's timecode and adds packets while they are at most
		// durationMillis later. Example: first at 1000 and a duration of 500 keeps packets up to
		// 1500. The first later packet stops the loop, so packets are expected in timecode order.
		long firstTC = -1;
		for (AMFPacket packet : packets)
		{
			long tc = packet.getAbsTimecode();
			if (firstTC < 0)
				firstTC = tc;
			if (tc - firstTC > durationMillis)
				break;
			ret.add(packet);
		}
		return ret;
	}

	/** Restarts the send pacing from the given timecode (after a seek). */
	public void resetVODThrottling(long timecode)
	{
		// The start timecode and last send time are reset together under the lock, so pacing never
		// sees only one of them changed.
		synchronized (lock)
		{
			firstPacketTC = timecode;
			lastSendTime = -1;
		}
	}
}
