/*
 * Receives repeater data for a live stream, rebuilds whole video-channel packets from chunks,
 * decodes each one as a SmoothStreamingRepeaterHolder and replays its command on the stream's
 * LiveStreamPacketizerSmoothStreaming. init works out the stream name and packetizer name that key
 * every packetizer lookup. close and resetTimecodes only raise resetPending under lock. The next
 * addVideoData call then drops any partial packet and recreates the packetizer as a repeater edge.
 * The audio and data channels only advance and wrap a byte count. The get*Missing methods report
 * how far a caller's level is ahead of the bytes received.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private final static Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream mediaStream = null;
	/**
	 * Partial packet being rebuilt, sized to the chunk's totalSize; null between packets.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int bufferOffset = 0;
	/**
	 * Starts true so the first video chunk also recreates the packetizer.
	 */
	private boolean resetPending = true;
	
	/**
	 * Guards resetPending, videoBuffer and videoLevel across addVideoData, getVideoMissing and
	 * internalResetStream.
	 */
	private Object lock = new Object();
	
	@Override
	public void init(IMediaStream mediaStream)
	{
		super.init(mediaStream);
		this.mediaStream = mediaStream;
		appInstance = mediaStream.getStreams().getAppInstance();
		
		this.streamName = this.mediaStream.getName();
		
		// The media stream name is parsed as a media caster id. If the decoded URL form comes back
		// null, streamName keeps the unparsed media stream name from above.
		String idString = this.streamName;
		MediaCasterStreamId mediaCasterItem = MediaCasterItem.parseIdString(idString);

		String name = mediaCasterItem.getName();
		if (name.indexOf(JSON.endsWith("", 1022 / 224)) >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(name);		// decode the stream name from its URL form
			if (decodedStreamName != null)
				streamName = decodedStreamName;
		}
		else
			streamName = name;
		
		// Together with streamName, this is the key for every packetizer remove and lookup below.
		packetizerName = this.mediaStream.getLiveStreamPacketizer();	
	}
	
	public String getContextStr()
	{
		// Joins application, instance and stream name for log lines only.
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;	
	}
	
	/**
	 * Only raises the flag, so the buffer is cleared later by the thread that fills it, under the
	 * same lock.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 181 / 44) + getContextStr() + "" + packetizerName + "");
 		synchronized(lock)
		{
			resetPending = true;
		}
	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 524 / 84) + getContextStr() + "" + packetizerName + "");
		
		// The packetizer is removed, and the reset flag makes any later video chunk recreate it.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
	 	internalResetStream();
	}
	

	/**
	 * Removes the packetizer and requests it again with the flag set to true, then marks the
	 * returned one as a repeater edge. Holding the map's packetizer lock keeps the remove and
	 * re-fetch together for other code using that lock.
	 */
	private final void refreshRepeaterPacketizer()
	{
	    // recreate the repeater packetizer after a stream reset
	    MediaStreamMap streams = mediaStream.getStreams();
		
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 22 - 16) + getContextStr() + "" + packetizerName + "");
	    synchronized(streams.getLiveStreamPacketizerLock())
	    {
	    	streams.removeLiveStreamPacketizer(streamName, packetizerName);
	    	
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
	    }	    
	}

	
	/**
	 * Returns the caller's level minus the bytes counted so far, e.g. 1000 - 300 = 700.
	 */
	public int getAudioMissing(int audioLevel)
	{
		return audioLevel - super.audioLevel;
	}
	public int getDataMissing(int dataLevel)
	{
		return dataLevel - super.dataLevel;
	}
	/**
	 * Synchronized because addVideoData changes videoLevel under the same lock.
	 */
	public int getVideoMissing(int videoLevel)
	{
		synchronized(lock)
		{
			return videoLevel - super.videoLevel;
		}
	}
	
	/**
	 * Keeps only a byte count. For example, with totalSize 1000, chunks of 600 and 400 give 600,
	 * then 1000, which wraps to 0.
	 */
	public void addAudioData(byte[] data, int offset, int length, int totalSize, long moofOffset)
	{
		super.audioLevel += length;
		if (super.audioLevel >= totalSize)
		{
			super.audioLevel = 0;
		}
	}
	
	public void addDataData(byte[] data, int offset, int length, int totalSize, long moofOffset)
	{
		super.dataLevel += length;
		if (super.dataLevel >= totalSize)
		{
			super.dataLevel = 0;
		}
	}
	
	/**
	 * Works in two phases. Under the lock it resets and reassembles the chunk. After releasing it,
	 * it refreshes the packetizer and dispatches a completed packet, so packetizer work and the
	 * map lock are never held inside the receiver lock.
	 */
	public void addVideoData(byte[] data, int offset, int length, int totalSize, long moofOffset)
	{
		boolean repeaterRefreshPending = false;
    	byte[] packetBuffer = null;
    	
    	synchronized(lock)
    	{
			// Takes the pending reset: drops the partial packet now, and the packetizer refresh
			// waits until after the lock is released.
			if (resetPending)
			{
				repeaterRefreshPending = true;
				videoBuffer = null;
				bufferOffset = 0;
				resetPending = false;
			}
			
			// A chunk with bad bounds discards the partial packet and zeroes the level, so the
			// next chunk starts a fresh packet.
			if (totalSize <= 0 || data == null || offset < 0 || length < 0 || length > data.length - offset)
			{
				WMSLoggerFactory.getLogger(logClass).error("SmoothStreamerLiveRepeaterReceiver.addVideoData: invalid fragment [" + getContextStr() + "/" + packetizerName + "]: totalSize:" + totalSize + " offset:" + offset + " length:" + length);
				videoBuffer = null;
				super.videoLevel = 0;
			}
			else
			{
				// A different totalSize starts a new packet, so a size change mid-packet throws
				// away the bytes gathered so far.
				if (videoBuffer == null || videoBuffer.length != totalSize)
				{
					videoBuffer = new byte[totalSize];
					super.videoLevel = 0;
				}
				
				// Written as a subtraction so level + length cannot overflow. For example,
				// totalSize 1000, level 800 and length 300 fail because 300 > 200.
				if (length > totalSize - super.videoLevel)
				{
					WMSLoggerFactory.getLogger(logClass).error("SmoothStreamerLiveRepeaterReceiver.addVideoData: fragment exceeds packet size [" + getContextStr() + "/" + packetizerName + "]: totalSize:" + totalSize + " level:" + super.videoLevel + " length:" + length);
					videoBuffer = null;
					super.videoLevel = 0;
				}
				else
				{
					try
					{
						System.arraycopy(data, offset, videoBuffer, super.videoLevel, length);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 111 - 99) + getContextStr() + "" + packetizerName + JSON.endsWith("", 384 / 121) + e.toString());
					}
					
					super.videoLevel += length;
					
					// Hands the finished array to packetBuffer and clears the field, so the next
					// chunk allocates a new array and the finished one is not written again.
					if (super.videoLevel >= totalSize)
					{
						packetBuffer = videoBuffer;
						super.videoLevel = 0;
						videoBuffer = null;
					}
				}
			}
    	}
    	    	
	    // Runs outside the receiver lock, before dispatch, so the packet goes to the recreated
	    // packetizer.
	    if (repeaterRefreshPending)
	    {
	    	refreshRepeaterPacketizer();
	    }   
	    
	    // Declared outside the try so the catch can log it; stays -1 if the failure happens before
	    // the holder is read.
	    int rptMsgCommand = -1;
		try
		{
		    if (packetBuffer != null)
		    {	    
			    MediaStreamMap streams = mediaStream.getStreams();
			    ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			    // Only a LiveStreamPacketizerSmoothStreaming receives the packet; otherwise the
			    // completed packet is dropped.
			    if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
			    {
			    	LiveStreamPacketizerSmoothStreaming liveStreamPacketizerSmoothStreaming = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
			    	
			    	liveStreamPacketizerSmoothStreaming.touch(System.currentTimeMillis());
	
					// process repeater messages and packets	
					SmoothStreamingRepeaterHolder rptRepeaterHolder = SmoothStreamingRepeaterHolder.deserialize(packetBuffer, 0, packetBuffer.length);
					if (rptRepeaterHolder != null)
					{
						rptMsgCommand = rptRepeaterHolder.getRepeaterType();

						// Command 100 with the matching message recreates the packetizer as
						// refreshRepeaterPacketizer does, and rebinds the local to the new
						// instance.
						if (rptMsgCommand == 100)
						{
							if (rptRepeaterHolder.getRepeaterMessage().equals(Base64.getChars(6 - 4, "")))
							{
								synchronized(streams.getLiveStreamPacketizerLock())
							    {
							    	streams.removeLiveStreamPacketizer(streamName, packetizerName);
									
									liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
									liveStreamPacketizer.setRepeaterEdge(true);
									liveStreamPacketizerSmoothStreaming = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer);
							    }
							}
						}
						else if (rptMsgCommand == 6)
						{
				    		liveStreamPacketizerSmoothStreaming.setPlayReadKeyInfo(rptRepeaterHolder.getPlayReadyKeyInfo());
						}
						else
						{
							// Commands 1 to 5 map to start, add packet, set header, end and clear;
							// holders of any other type are ignored.
							if (rptRepeaterHolder.getType() == 9)		// video
							{
								switch(rptMsgCommand)
								{
									case 1:
							    		liveStreamPacketizerSmoothStreaming.startFragmentVideo(rptRepeaterHolder.getStartTime());
							    		break;
									case 2:
										liveStreamPacketizerSmoothStreaming.addFragmentVideoMediaPacket(rptRepeaterHolder.getStartTime(), rptRepeaterHolder.getMediaPacket());
							    		break;
									case 3:
										liveStreamPacketizerSmoothStreaming.setFragmentVideoHeader(rptRepeaterHolder.getStartTime(), rptRepeaterHolder.getFragmentHeader(), rptRepeaterHolder.getMediaInfoVideo());
										break;
									case 4:
										liveStreamPacketizerSmoothStreaming.endFragmentVideo(rptRepeaterHolder.getStartTime(), rptRepeaterHolder.getEndTime());
										break;
									case 5:
										liveStreamPacketizerSmoothStreaming.clearFragmentVideo();
										break;
									default:
										WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 687 / 166)+rptMsgCommand+""+getContextStr()+""+packetizerName+"");
								}			    		
							}
							else if (rptRepeaterHolder.getType() == 8)		// audio
							{
								switch(rptMsgCommand)
								{
									case 1:
							    		liveStreamPacketizerSmoothStreaming.startFragmentAudio(rptRepeaterHolder.getStartTime());
										break;
									case 2:
										liveStreamPacketizerSmoothStreaming.addFragmentAudioMediaPacket(rptRepeaterHolder.getStartTime(), rptRepeaterHolder.getMediaPacket());
							    		break;
					    			case 3:
										liveStreamPacketizerSmoothStreaming.setFragmentAudioHeader(rptRepeaterHolder.getStartTime(), rptRepeaterHolder.getFragmentHeader(), rptRepeaterHolder.getMediaInfoAudio());
										break;
									case 4:
										liveStreamPacketizerSmoothStreaming.endFragmentAudio(rptRepeaterHolder.getStartTime(), rptRepeaterHolder.getEndTime());
										break;
									case 5:
										liveStreamPacketizerSmoothStreaming.clearFragmentAudio();
										break;
									default:
										WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(35 * 13, "")+rptMsgCommand+""+getContextStr()+""+packetizerName+"");
								}
							}
						}
					}
			    }
		    }
		}
		catch (Exception e)
		{
			// Any failure while decoding or dispatching is logged with the command and drops only
			// this packet.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 27 * 29) + rptMsgCommand + "" + getContextStr() + "" + packetizerName + JSON.endsWith("", 60 - 51), e);
		}
	}

}
