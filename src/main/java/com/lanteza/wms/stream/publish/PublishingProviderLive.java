/*
 * Republishes a live stream from the same application instance. Each play call looks up the source
 * stream by name, reads its buffered play packets, and passes the ones not yet sent to the
 * Publisher as audio, video or data. Outgoing times are rebased so the first forwarded packet
 * lands at timeOffset. The constructor and the first play call that finds packets set lastTimecode
 * as the time base and lastSeq as the sequence cursor; later calls send packets whose sequence
 * numbers come after lastSeq. The first call can optionally start from an earlier key frame, and
 * later calls then keep the output held back by the same amount.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode after it has been made relative to lastTimecode.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	/**
	 * True until the first play call that finds packets; that call picks the starting packet and
	 * sends the start-up packets.
	 */
	private boolean initialPlay = true;

	/**
	 * Sequence number of the last packet handed to sendPacket; play uses the gap between it and
	 * the newest packet's sequence number to find where unsent packets begin in the list.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode that becomes output time zero; sendPacket drops anything older than it.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video packets are skipped until a key frame arrives, but audio and data still
	 * pass; it is set again when the buffer has overrun.
	 */
	private boolean skipToKeyFrame = true;
	private boolean debugEnabled = false;
	/**
	 * Both config flags are cleared after the first packet of their kind, so each codec config is
	 * sent once, ahead of that packet.
	 */
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;

	/**
	 * Wall-clock limit in milliseconds, counted from the first play call; zero or less means no
	 * limit.
	 */
	private long duration = 0L;
	private boolean playing = true;
	private long startTime = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * How far back the start may reach for a key frame, measured as summed gaps between video
	 * packets in milliseconds.
	 */
	private long startOnPreviousBufferTime = 4100L;	
	/**
	 * Summed video gaps from the chosen start key frame to the newest video packet at start-up;
	 * later calls hold back this much video.
	 */
	private long keyFrameOffset= 0L;
	private boolean stopIfStreamMissing = true;
	
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		super();
		this.timeOffset = timeOffset;
		this.streamName = streamName;
		
		// If the stream or its packets are absent, the cursors stay at -1 and the first play call
		// that finds packets sets them.
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
			return;
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() == 0)
			return;
		
		AMFPacket amfPacket = playPackets.get(playPackets.size()-1);
		lastSeq = amfPacket.getSeq();
		lastTimecode = amfPacket.getAbsTimecode();
		
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}

	public boolean play(Publisher publisher)
	{
		MediaStreamMap streamMap = publisher.getAppInstance().getStreams();
		long curTime = System.currentTimeMillis();

		// startTime is taken on the first call, so duration counts from then and not from
		// construction.
		if (startTime < 0)
			startTime = curTime;
		
		if (duration > 0 && curTime - startTime >= duration)
		{
			playing = false;
			return playing;
		}		
		
		IMediaStream stream = streamMap.getStream(this.streamName);
		if (stream == null)
		{
			// With stopIfStreamMissing off, a missing source keeps returning true, so the caller
			// tries again on its next call.
			if(stopIfStreamMissing)
				playing = false;
			return playing;
		}

		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() == 0)
			return playing;
		
		if (realTimeStart < 0)
			realTimeStart = curTime;
		
		if (initialPlay)
		{
			// By default play starts at the newest packet and resends the stream's last key frame,
			// if it has one, so the output begins with a complete picture.
			AMFPacket lastPacket = playPackets.get(playPackets.size()-1);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			
			if(startOnPreviousKeyFrame)
			{
				// walk back to the newest key frame within the buffer time; gaps are clamped (negative to 0, over 1500ms to 33ms)
				AMFPacket packet = null;
				long timecode = -1;
				long deltaTime = 0;
				// Only video packets take part, newest first, and each gap is measured between
				// consecutive video timecodes.
				for(int i=playPackets.size()-1;i>=0;i--)
				{
					packet = playPackets.get(i);
					if(packet!=null && packet.getType() == 9)
					{
						long curPacketTimecode = packet.getAbsTimecode();
						if(timecode >= 0)
						{
							long t = timecode-curPacketTimecode;
							if(t < 0)
								t = 0;
							else if(t > 1500L)
								t = 33L;
								
							deltaTime += t;
							// If the buffer time is used up before a key frame is found,
							// lastPacket and lastKeyFrame keep their defaults.
							if(deltaTime >= startOnPreviousBufferTime)
								break;
						}
						timecode = curPacketTimecode;
						// When a key frame is found, the start moves to it and lastKeyFrame is
						// dropped, because the catch-up loop below sends this key frame as its
						// first packet.
						if (FLVUtils.isVideoKeyFrame(packet))
						{
							lastPacket = packet;
							lastKeyFrame = null;
							
							long keyFrameTimecode = packet.getAbsTimecode();
							
							// The span from this key frame to the newest video packet is measured
							// with the same clamping. Example: video at 1000, 1033, 1066 and 5000
							// gives gaps of 33, 33 and 33 (the last one clamped from 3934), so
							// keyFrameOffset = 1099 - 1000 = 99.
							deltaTime = keyFrameTimecode;
							timecode = keyFrameTimecode;
							for(int j=i+1;j<playPackets.size();j++)
							{
								packet = playPackets.get(j);
								if(packet!=null && packet.getType() == 9)
								{
									long nextTimecode = packet.getAbsTimecode();
									long t = nextTimecode-timecode;
									if(t < 0)
										t = 0;
									else if(t > 1500L)
										t = 33L;
									deltaTime += t;
									timecode = nextTimecode;
								}
							}
							
							keyFrameOffset = deltaTime - keyFrameTimecode; 
							break;
						}
					}
				}
			}

			if (lastPacket != null)
			{
				// One less than the start packet's sequence number, so the catch-up loop below
				// includes the start packet itself.
				lastSeq = lastPacket.getSeq()-1;
				lastTimecode = lastPacket.getAbsTimecode();
			}

			// The null packet sends any pending metadata and an empty audio packet at offset zero.
			// The key frame is then stamped with lastTimecode, so it also lands at offset zero
			// instead of at its own timecode, which sendPacket would drop if that timecode were
			// older.
			if (lastKeyFrame != null)
			{
				sendPacket(stream, publisher, null, lastTimecode);
				sendPacket(stream, publisher, lastKeyFrame, lastTimecode);
			}

			initialPlay = false;
		}
		
		AMFPacket lastPlayPacket = playPackets.get(playPackets.size()-1);
		if (lastPlayPacket.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.getChars(663/100, "")+playPackets.size()+""+lastPlayPacket.getSeq()+""+lastSeq);				

			// This relies on consecutive sequence numbers: with 100 packets, newest seq 500 and
			// lastSeq 495, beginIdx is 95, so indices 95 to 99 (seq 496 to 500) are sent.
			int beginIdx = (int)(playPackets.size() - (lastPlayPacket.getSeq() - lastSeq));
			// A negative index means the missed packets have already left the list, so sending
			// restarts from the oldest packet still held and video waits for a key frame.
			if (beginIdx < 0)
			{
				//overrun reset
				skipToKeyFrame = true;
				beginIdx = 0;
			}
			
			AMFPacket amfPacket = null;
			int idx;
			
			int endIdx = playPackets.size();
			long deltaTime = 0;
			
			// To keep the start-up lag, this walks back from the newest video packet summing
			// clamped gaps, and pulls endIdx back past each video packet that is still within
			// keyFrameOffset; the newest stretch of packets then waits for a later call.
			if(keyFrameOffset>0)
			{
				long timecode = -1;
				for(idx=playPackets.size()-1;idx>=0;idx--)
				{
					amfPacket = playPackets.get(idx);
					if(amfPacket!=null && amfPacket.getType() == 9)
					{
						long curPacketTimecode = amfPacket.getAbsTimecode();
						if(timecode >= 0)
						{
							long t = timecode-curPacketTimecode;
							if(t < 0)
								t = 0;
							else if(t > 1500L)
								t = 33L;
								
							deltaTime += t;
							if(deltaTime >= keyFrameOffset-1)
								break;
							endIdx = idx+1;
						}
						timecode = curPacketTimecode;
					}
				}
			}
			
			for(idx=beginIdx;idx<endIdx;idx++)
			{
				amfPacket = playPackets.get(idx);
				// lastSeq moves only on packets actually sent, so trailing skipped video is looked
				// at again on the next call.
				if (skipToKeyFrame && amfPacket.getType()==9)
				{
					if (FLVUtils.isVideoKeyFrame(amfPacket))
					{
						skipToKeyFrame = false;
					}
					else
						continue;
				}

				sendPacket(stream, publisher, amfPacket, -1);
				lastSeq = amfPacket.getSeq();
			}
		}

		return playing;
	}

	/**
	 * Sends one packet at (timecode - lastTimecode) + timeOffset, where absTimecode replaces the
	 * packet's own timecode when it is 0 or more; a null packet sends only the pending metadata
	 * and an empty audio packet. Example: lastTimecode 50000, a packet at 50400 and timeOffset
	 * 1000 give 1400.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket amfPacket, long absTimecode)
	{
		// get timecode value
		long packetTimecode = absTimecode;
		if (packetTimecode < 0)
			packetTimecode = amfPacket.getAbsTimecode();

		// get offset timecode value
		long offsetTimecode = packetTimecode - lastTimecode;
		// Packets older than the start point are dropped before metadata is considered, so
		// metadata waits for the first packet that is kept.
		if (offsetTimecode < 0)
			return;

		long timecode = offsetTimecode + timeOffset;
				
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metadataProvider = stream.getMetaDataProvider();
					if (metadataProvider != null)
					{
						List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
						// onStreamStart receives the raw absTimecode argument, which is -1 when
						// the packet's own timecode is in use.
						metadataProvider.onStreamStart(metadataPackets, absTimecode);
						
						for (AMFPacket metaPacket : metadataPackets)
						{
							if (metaPacket == null || metaPacket.getSize() <= 0)
								continue;
							byte[] data = metaPacket.getData();
							if(data == null)
								continue;
							
							if(debugEnabled)WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.getChars(118-32, "")+timecode);
							publisher.addDataData(data, data.length, timecode);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.getChars(3*39, ""), e);
				}
			}
			// Cleared even when sending failed or sendOnMetadata is off, so metadata is tried at
			// most once.
			metadataPending = false;
		}
		
		if (amfPacket == null)
		{
			if(debugEnabled)WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.endsWith("", 81+87)+timecode+Base64.getChars(2-21, ""));
			publisher.addAudioData(new byte[0], 0, timecode);
			return;
		}

		// Packet types other than the listed cases are ignored.
		switch (amfPacket.getType())
		{
			case 8:
			{
 				if(debugEnabled)WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.endsWith("", 39-16)+timecode+""+amfPacket.getSeq());
				if (sendAudioConfig)
				{
					// The audio config packet that matches this packet's timecode goes out ahead
					// of the first audio packet only.
					AMFPacket audioConfig = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
					if (audioConfig != null)
						publisher.addAudioData(audioConfig.getData(), audioConfig.getSize(), timecode);					
					sendAudioConfig = false;
				}

				publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), timecode);
				break;
			}
			case 15:
			case 18:
			{
				if(debugEnabled)WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.getChars(45*3, "")+timecode+""+amfPacket.getSeq());
				publisher.addDataData(amfPacket.getData(), amfPacket.getSize(), timecode);
				break;
			}
			case 9:
			{
				if(debugEnabled)WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.endsWith("", 1239/214)+(FLVUtils.isVideoKeyFrame(amfPacket) ? "" : "")+""+timecode+""+amfPacket.getSeq());
				if (sendVideoConfig)
				{
					AMFPacket videoConfig = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
					if (videoConfig != null)
						publisher.addVideoData(videoConfig.getData(), videoConfig.getSize(), timecode);
					sendVideoConfig = false;
				}

				publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), timecode);
				break;
			}
		}
	}

	/**
	 * A live source cannot be positioned, so both seek forms return false and do nothing.
	 */
	public boolean seek(long absTimecode)
	{
		return false;
	}

	public boolean seek(long absTimecode, int flags)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}

}
