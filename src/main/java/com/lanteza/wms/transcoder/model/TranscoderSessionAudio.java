/*
 * Holds one transcoding session's audio state behind a single shared lock: a bounded queue of
 * incoming packets, decoder settings, per-frame encoder completion counts and the named encode
 * sessions. Producers call addPacket, and the decoder side uses peekPacket and popPacket. Decoded
 * frames are numbered by incDecoderSentFrames, and decoderCurrentFrame advances as encoders finish
 * them. The gap between the two is capped by decoderTotalFrames, which throttles
 * getDecoderNextFrame and isDecoderWorkWaiting. A frame's counter must be registered with
 * addEncoderFrameCounter before markEncoderFrameDone can advance it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderSessionAudio
{
	public static final int AUDIO_SEND_ALL = 0;
	public static final int AUDIO_SEND_NONE = 255;

	/**
	 * Tracks how many encodes are still outstanding for one decoded frame.
	 */
	class EncoderFrameHolder
	{
		long frameNumber = 0;
		int pendingCount = 0;
	}

	/**
	 * Guards every mutable field here, and getLock exposes it so callers can make several calls as
	 * one atomic step.
	 */
	private Object lock = new Object();
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;
	private List<TranscoderAMFPacketHolder> packetQueue = new LinkedList<TranscoderAMFPacketHolder>();
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Window of frames allowed between sent and completed; starting at 1 allows only one frame in
	 * flight until it is set.
	 */
	private long decoderTotalFrames = 1;
	private int decoderCodec = -1;
	private int decoderFilter = 0;
	private TranscoderSession session = null;
	private Map<Long, EncoderFrameHolder> encoderFrameHolders = new HashMap<Long, EncoderFrameHolder>();
	/**
	 * Set when a packet is dropped, so the warning and the recovery message are each logged once
	 * per overflow episode rather than per packet.
	 */
	private boolean packetOverflow = false;
	private Map<String, TranscoderSessionAudioEncode> encodeSessions = new HashMap<String, TranscoderSessionAudioEncode>();

	public TranscoderSessionAudio(TranscoderSession transcodersession)
	{
		session = transcodersession;
	}

	/**
	 * HashMap.put replaces any earlier session with the same name.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		TranscoderSessionAudioEncode encodesession = new TranscoderSessionAudioEncode(name);
		synchronized(lock)
		{
			encodeSessions.put(name, encodesession);
		}
		return encodesession;
	}

	public TranscoderSessionAudioEncode getEncode(String encodeName)
	{
		TranscoderSessionAudioEncode encode;
  		synchronized (lock) 
		{
  			encode = encodeSessions.get(encodeName);
		}
		
  		return encode;
	}

	/**
	 * Returns a copy taken under the lock, so callers can iterate it without holding the lock.
	 */
	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		List<TranscoderSessionAudioEncode> returnList = new ArrayList<TranscoderSessionAudioEncode>();
		
		synchronized(lock)
		{
			returnList.addAll(encodeSessions.values());
		}
		
		return returnList;
	}

	public Object getLock()
	{
		return lock;
	}

	// Returns and removes the next packet in the decode queue
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if (packetQueue.size() > 0)
				return packetQueue.remove(0);
			else
				return null;
		}
	}

	// Queues a packet for decoding; drops it while the queue is full
	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized(lock)
		{
			int pqSize = packetQueue.size();
			// A packet is accepted only while the queue is below the session limit, so with a
			// limit of 100 and 100 queued, the packet is dropped.
			if (pqSize < session.getMaxPacketsWaiting())
			{
				// First accepted packet after an overflow logs the queue size once at info level.
				if(packetOverflow)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).info(Base64.getChars(19 - -15, "") + session.getContextStr() + JSON.endsWith("", 382 / 119) + pqSize);
				}
				packetOverflow = false;
				packetQueue.add(packet);
			}
			else if (!packetOverflow)
			{
				// First dropped packet logs the size and the limit; later drops are silent until a
				// packet is accepted again.
				WMSLoggerFactory.getLogger(TranscoderSessionAudio.class).warn(Base64.getChars(118 + 79, "") + session.getContextStr() + JSON.endsWith("", 97 - 44)  + pqSize + Base64.getChars(31 * 25, "") + session.getMaxPacketsWaiting());				
				packetOverflow = true;
			}
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		TranscoderAMFPacketHolder packetHolder = null;
		synchronized(lock)
		{
			if (packetQueue.size() > 0)
				packetHolder = packetQueue.get(0);
		}

		return packetHolder;
	}

	public int getPacketCount()
	{
		synchronized(lock)
		{
			return packetQueue.size();
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized(lock)
		{
			return decoderTotalFrames;
		}
	}

	/**
	 * Returns the number of the next frame to send, or -1 when the window is full, so with sent=5,
	 * current=4 and total=1, 5-4=1>=1 gives -1.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				return -1;

			return decoderSentFrames;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Work exists only when a packet is queued and the frame window still has room, the
			// same test getDecoderNextFrame uses.
			return packetQueue.size() > 0 && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames;
		}
	}

	public long getDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			return decoderCurrentFrame;
		}
	}

	public void setDecoderCurrentFrame(long value)
	{
		synchronized(lock)
		{
			decoderCurrentFrame = value;
		}
	}

	public long incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			decoderCurrentFrame++;
			return decoderCurrentFrame;
		}
	}

	/**
	 * Advances the completed count by one without touching any per-frame counter.
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			decoderCurrentFrame++;
		}
	}
	/**
	 * Each call removes one pending encode, and reaching zero advances decoderCurrentFrame by one
	 * and removes the holder, so frames finishing out of order still each count once. Unregistered
	 * frame numbers are ignored.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		Long lFrameNumber = new Long(frameNumber);
		synchronized(lock)
		{
			EncoderFrameHolder holder = encoderFrameHolders.get(lFrameNumber);
			if (holder != null)
			{
				holder.pendingCount--;
				if (holder.pendingCount <= 0)
				{
					decoderCurrentFrame++;
					encoderFrameHolders.remove(lFrameNumber);
				}
			}
		}
	}

	public int getDecoderCodec()
	{
		synchronized(lock)
		{
			return decoderCodec;
		}
	}

	public void setDecoderCodec(int decoderCodec)
	{
		synchronized(lock)
		{
			this.decoderCodec = decoderCodec;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized(lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	public void setEncoderCount(int num)
	{
		synchronized(lock)
		{
			encoderCount = num;
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			decoderChannels = channels;
			decoderSampleRate = sampleRate;
		}
	}

	public int getDecoderChannels()
	{
		synchronized(lock)
		{
			return decoderChannels;
		}
	}

	public int getDecoderSampleRate()
	{
		synchronized(lock)
		{
			return decoderSampleRate;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
			return decoderSentFrames;
		}
	}

	/**
	 * Registering a frame number twice replaces the earlier holder and its remaining count, and a
	 * count of 0 completes on the first done call.
	 */
	public void addEncoderFrameCounter(long frameNumber, int numFrameEncodes)
	{
		synchronized(lock)
		{
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.frameNumber = frameNumber;
			holder.pendingCount = numFrameEncodes;
			encoderFrameHolders.put(new Long(frameNumber), holder);
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized(lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized(lock)
		{
			this.decoderFilter = decoderFilter;
		}
	}
}
