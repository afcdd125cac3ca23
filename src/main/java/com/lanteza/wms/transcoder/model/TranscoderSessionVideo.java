/*
 * Holds the shared state of one video transcoding session: a bounded queue of incoming packets for
 * the decoder, a FIFO of decoded frames waiting to be scaled, per-frame counters of encoders still
 * working on a frame, and the named encode sessions. Decoding and encoding are paced by two
 * sliding windows. Each window is a pair of sent and current counters plus a total that caps how
 * many frames may be outstanding, and the next-frame and work-waiting queries read these windows.
 * All fields except the listener set are guarded by one monitor, which getLock exposes so callers
 * can group several calls into one atomic step. Decode and scale listeners are called from a
 * snapshot, so callbacks run without holding any monitor.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSessionVideo
{
	/**
	 * Values for decoderFilter; setDecoderFilter compares against these to decide when to re-arm
	 * waitForKeyFrame.
	 */
	public static final int VIDEO_SEND_ALL = 0;
	public static final int VIDEO_SEND_KEY = 1;
	public static final int VIDEO_SEND_NONE = 255;

	/**
	 * Counts how many encoders still have to finish one frame number; markEncoderFrameDone removes
	 * it when the count reaches zero.
	 */
	class EncoderFrameHolder
	{
		long frameNumber = 0;
		int pendingCount = 0;
	}

	/**
	 * Single monitor for every field below except frameListeners, which uses its own monitor.
	 */
	private Object lock = new Object();

	private int encoderCount = 0;
	private int passThroughCount = 0;
	private MediaCodecInfoVideo codecInfo = null;
	private ICodecConfigInfoVideo decoderConfigInfo = null;
	/**
	 * Bounded by session.getMaxPacketsWaiting() in addPacket; the head is read by peekPacket and
	 * popPacket.
	 */
	private List<TranscoderAMFPacketHolder> packetQueue = new LinkedList<TranscoderAMFPacketHolder>();
	private boolean packetInProcess = false;
	private long decoderCurrentFrame = 0;
	private long decoderSentFrames = 0;
	/**
	 * Window size for the decoder. With the default of 1, getDecoderNextFrame allows only one
	 * frame to be sent ahead of decoderCurrentFrame.
	 */
	private long decoderTotalFrames = 1;
	private int decoderCodec = -1;
	private List<TranscoderDecodedFrame> scalerFrameQueue = new LinkedList<TranscoderDecodedFrame>();
	private Map<Long, EncoderFrameHolder> encoderFrames = new HashMap<Long, EncoderFrameHolder>();
	private long encoderCurrentFrame = 0;
	private long encoderSentFrames = 0;
	/**
	 * Window size for the encoder, applied by getEncoderNextFrame and isScalerWorkWaiting in the
	 * same way as decoderTotalFrames.
	 */
	private long encoderTotalFrames = 1;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;
	private int decoderFilter = 0;
	private boolean waitForKeyFrame = true;
	private boolean lastDecodeKeyFrame = true;
	/**
	 * Remembers that the last addPacket found the queue full, so the warning and recovery messages
	 * are each logged once per full episode rather than once per packet.
	 */
	private boolean packetQueueFull = false;

	private TranscoderSession session = null;

	private Map<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder> encoderFrameSizeHolders = new HashMap<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder>();

	private Map<String, TranscoderSessionVideoEncode> encodeSessions = new HashMap<String, TranscoderSessionVideoEncode>();

	private Set<ITranscoderVideoDecoderNotify> frameListeners = new HashSet<ITranscoderVideoDecoderNotify>();

	public TranscoderSessionVideo(TranscoderSession session)
	{
		this.session = session;
	}

	public void addFrameListener(ITranscoderVideoDecoderNotify notify)
	{
		synchronized (frameListeners)
		{
			frameListeners.add(notify);
		}
	}

	public boolean removeFrameListener(ITranscoderVideoDecoderNotify notify)
	{
		synchronized (frameListeners)
		{
			return frameListeners.remove(notify);
		}
	}

	/**
	 * Copies the listeners while holding their monitor, so callbacks run unlocked and may add or
	 * remove listeners without a ConcurrentModificationException. Returns null, not an empty list,
	 * when there are no listeners, which is why every caller checks for null.
	 */
	private final List<ITranscoderVideoDecoderNotify> listenersSnapshot()
	{
		List<ITranscoderVideoDecoderNotify> snapshot = null;
		synchronized (frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				snapshot = new ArrayList<ITranscoderVideoDecoderNotify>();
				snapshot.addAll(frameListeners);
			}
		}
		return snapshot;
	}

	/**
	 * Each listener is called in its own try block, so an exception is logged and neither stops
	 * the remaining listeners nor reaches the caller; the other three notify methods follow the
	 * same pattern.
	 */
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo streamSourceVideo, long frameNum)
	{
		List<ITranscoderVideoDecoderNotify> listeners = listenersSnapshot();
		if (listeners != null)
			for (ITranscoderVideoDecoderNotify listener : listeners)
			{
				try
				{
					listener.onBeforeDecodeFrame(this, streamSourceVideo, frameNum);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(JSON.endsWith("", 52+30), e);
				}
			}
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo streamSourceVideo, long frameNum)
	{
		List<ITranscoderVideoDecoderNotify> listeners = listenersSnapshot();
		if (listeners != null)
			for (ITranscoderVideoDecoderNotify listener : listeners)
			{
				try
				{
					listener.onAfterDecodeFrame(this, streamSourceVideo, frameNum);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.getChars(480/148, ""), e);
				}
			}
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo streamSourceVideo, long frameNum)
	{
		List<ITranscoderVideoDecoderNotify> listeners = listenersSnapshot();
		if (listeners != null)
			for (ITranscoderVideoDecoderNotify listener : listeners)
			{
				try
				{
					listener.onBeforeScaleFrame(this, streamSourceVideo, frameNum);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.getChars(184/32, ""), e);
				}
			}
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo streamSourceVideo, long frameNum)
	{
		List<ITranscoderVideoDecoderNotify> listeners = listenersSnapshot();
		if (listeners != null)
			for (ITranscoderVideoDecoderNotify listener : listeners)
			{
				try
				{
					listener.onAfterScaleFrame(this, streamSourceVideo, frameNum);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.getChars(-45-62, ""), e);
				}
			}

	}

	/**
	 * The object is built outside the lock; put replaces any earlier encode session with the same
	 * name.
	 */
	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		TranscoderSessionVideoEncode videoEncode = new TranscoderSessionVideoEncode(name);
		synchronized (lock)
		{
			encodeSessions.put(name, videoEncode);
		}
		return videoEncode;
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodeSessions.get(name);
		}
	}

	/**
	 * Returns a new list, so callers can iterate it without holding the lock while sessions are
	 * being added.
	 */
	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		List<TranscoderSessionVideoEncode> encodeSessionList = new ArrayList<TranscoderSessionVideoEncode>();
		synchronized (lock)
		{
			encodeSessionList.addAll(encodeSessions.values());
		}
		return encodeSessionList;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Registers how many encoders must report a frame done. A second call with the same frame
	 * number replaces the earlier holder and its count.
	 */
	public void addEncoderFrameCounter(long frameNumber, int count)
	{
		synchronized (lock)
		{
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.frameNumber = frameNumber;
			holder.pendingCount = count;
			encoderFrames.put(new Long(frameNumber), holder);
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			decoderCurrentFrame++;
		}
	}

	/**
	 * Frame numbers with no holder are ignored. For example, after addEncoderFrameCounter(7, 3),
	 * the third call for frame 7 drops the count to 0, advances encoderCurrentFrame by one and
	 * removes the holder.
	 */
	public void markEncoderFrameDone(long frameNumber)
	{
		Long frameObj = new Long(frameNumber);
		synchronized (lock)
		{
			EncoderFrameHolder frame = encoderFrames.get(frameObj);
			if (frame != null)
			{
				frame.pendingCount--;
				if (frame.pendingCount <= 0)
				{
					encoderCurrentFrame++;
					encoderFrames.remove(frameObj);
				}
			}
		}
	}

	/**
	 * FIFO removal from the head; returns null when the queue is empty.
	 */
	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized (lock)
		{
			TranscoderDecodedFrame decodedFrame = null;
			if (scalerFrameQueue.size() > 0)
			{
				decodedFrame = scalerFrameQueue.remove(0);
			}
			return decodedFrame;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			scalerFrameQueue.add(decodedFrame);
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		List<TranscoderVideoFrameSizeHolder> holders = new ArrayList<TranscoderVideoFrameSizeHolder>();
		synchronized (lock)
		{
			holders.addAll(encoderFrameSizeHolders.values());
		}
		return holders;
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			return encoderFrameSizeHolders.get(frameSize);
		}
	}

	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			TranscoderVideoFrameSizeHolder frameSizeHolder = new TranscoderVideoFrameSizeHolder(frameSize);
			encoderFrameSizeHolders.put(frameSize, frameSizeHolder);
		}
	}

	/**
	 * Returns the number to use for the next frame, or -1 when the window is full. With sent=5,
	 * current=4 and total=1, the difference 1 >= 1 gives -1; once current reaches 5, it returns 5.
	 */
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			if ((decoderSentFrames - decoderCurrentFrame) >= decoderTotalFrames)
			{
				return -1;
			}
			else
			{
				return decoderSentFrames;
			}
		}
	}

	public long getEncoderNextFrame()
	{
		synchronized (lock)
		{
			if ((encoderSentFrames - encoderCurrentFrame) >= encoderTotalFrames)
			{
				return -1;
			}
			else
			{
				return encoderSentFrames;
			}
		}
	}

	/**
	 * True only when a decoded frame is queued and the encoder window still has room, using the
	 * same test as getEncoderNextFrame.
	 */
	public boolean isScalerWorkWaiting()
	{
		synchronized (lock)
		{
			boolean workWaiting = false;
			if (scalerFrameQueue.size() > 0 && (encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames)
			{
				workWaiting = true;
			}
			return workWaiting;
		}
	}

	/**
	 * Counts a packet still being decoded as pending work, even with an empty queue, but only
	 * while the decoder window has room.
	 */
	public boolean isDecoderWorkWaiting()
	{
		synchronized (lock)
		{
			boolean workWaiting = false;
			if ((packetInProcess || packetQueue.size() > 0) && (decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames)
			{
				workWaiting = true;
			}
			return workWaiting;
		}
	}

	public void addPacket(TranscoderAMFPacketHolder holder)
	{
		addPacket(holder, -1);
	}

	/**
	 * When the queue already holds the maximum, the packet is not queued and is lost to the
	 * caller. A negative position appends; otherwise List.add(index) inserts there and throws
	 * IndexOutOfBoundsException if position exceeds the queue size.
	 */
	public void addPacket(TranscoderAMFPacketHolder holder, int position)
	{
		synchronized (lock)
		{
			int maxPackets = session.getMaxPacketsWaiting();
			int packetCount = packetQueue.size();

			if (packetCount >= maxPackets)
			{
				if (!packetQueueFull)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).warn(Base64.getChars(-51-(-53), "") + session.getContextStr() + Base64.getChars(35-60, "") + packetCount + Base64.getChars(1213/232, "") + session.getMaxPacketsWaiting());
				packetQueueFull = true;
			}
			else
			{
				if (packetQueueFull)
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).info(JSON.endsWith("", 61*63) + session.getContextStr() + Base64.getChars(43-37, "") + packetCount);
				packetQueueFull = false;
				if (position < 0)
					packetQueue.add(holder);
				else
					packetQueue.add(position, holder);
			}
		}
	}

	/**
	 * Returns the head without removing it, or null when the queue is empty; popPacket removes the
	 * same element.
	 */
	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized (lock)
		{
			TranscoderAMFPacketHolder decodePacketHolder = null;
			if (packetQueue.size() > 0)
				decodePacketHolder = packetQueue.get(0);
			return decodePacketHolder;
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			if (packetQueue.size() > 0)
			{
				return packetQueue.remove(0);
			}
			else
			{
				return null;
			}
		}
	}

	public int getPacketCount()
	{
		synchronized (lock)
		{
			return packetQueue.size();
		}
	}

	public long getDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			return decoderCurrentFrame;
		}
	}

	public void setDecoderCurrentFrame(long frame)
	{
		synchronized (lock)
		{
			decoderCurrentFrame = frame;
		}
	}

	/**
	 * The inc methods return the value after incrementing, read under the same lock so the
	 * increment and the read form one step.
	 */
	public long incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			decoderCurrentFrame++;
			return decoderCurrentFrame;
		}
	}

	public long getDecoderSentFrames()
	{
		synchronized (lock)
		{
			return decoderSentFrames;
		}
	}

	public void setDecoderSentFrames(long frame)
	{
		synchronized (lock)
		{
			decoderSentFrames = frame;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized (lock)
		{
			decoderSentFrames++;
			return decoderSentFrames;
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized (lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(long maxFrameDelta)
	{
		synchronized (lock)
		{
			decoderTotalFrames = maxFrameDelta;
		}
	}

	public int getEncoderCount()
	{
		synchronized (lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoderCount)
	{
		synchronized (lock)
		{
			this.encoderCount = encoderCount;
		}
	}

	public int getDecoderCodec()
	{
		synchronized (lock)
		{
			return decoderCodec;
		}
	}

	public void setDecoderCodec(int decoderCodec)
	{
		synchronized (lock)
		{
			this.decoderCodec = decoderCodec;
		}
	}

	public long getEncoderCurrentFrame()
	{
		synchronized (lock)
		{
			return encoderCurrentFrame;
		}
	}

	public void setEncoderCurrentFrame(long frame)
	{
		synchronized (lock)
		{
			encoderCurrentFrame = frame;
		}
	}

	public long incEncoderCurrentFrame()
	{
		synchronized (lock)
		{
			encoderCurrentFrame++;
			return encoderCurrentFrame;
		}
	}

	public long getEncoderSentFrames()
	{
		synchronized (lock)
		{
			return encoderSentFrames;
		}
	}

	public void setEncoderSentFrames(long frame)
	{
		synchronized (lock)
		{
			encoderSentFrames = frame;
		}
	}

	public long incEncoderSentFrames()
	{
		synchronized (lock)
		{
			encoderSentFrames++;
			return encoderSentFrames;
		}
	}

	public long getEncoderTotalFrames()
	{
		synchronized (lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(long maxFrameDelta)
	{
		synchronized (lock)
		{
			encoderTotalFrames = maxFrameDelta;
		}
	}

	public ICodecConfigInfoVideo getDecoderConfigInfo()
	{
		synchronized (lock)
		{
			return decoderConfigInfo;
		}
	}

	public void setDecoderConfigInfo(ICodecConfigInfoVideo codecConfigInfo)
	{
		synchronized (lock)
		{
			this.decoderConfigInfo = codecConfigInfo;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized (lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized (lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public int getPassThroughCount()
	{
		synchronized (lock)
		{
			return passThroughCount;
		}
	}
	
	public void setPassThroughCount(int passThroughCount)
	{
		synchronized (lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderWidth()
	{
		synchronized (lock)
		{
			return decoderWidth;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized (lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public int getDecoderHeight()
	{
		synchronized (lock)
		{
			return decoderHeight;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized (lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized (lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized (lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized (lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized (lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public int getDecoderFilter()
	{
		synchronized (lock)
		{
			return decoderFilter;
		}
	}

	/**
	 * Moving to VIDEO_SEND_ALL from VIDEO_SEND_KEY or VIDEO_SEND_NONE sets waitForKeyFrame again.
	 * Other transitions, including ALL to ALL, leave the flag unchanged.
	 */
	public void setDecoderFilter(int decoderFilter)
	{
		synchronized (lock)
		{
			if (decoderFilter == VIDEO_SEND_ALL && (this.decoderFilter == VIDEO_SEND_KEY || this.decoderFilter == VIDEO_SEND_NONE))
			{
				waitForKeyFrame = true;
			}
			this.decoderFilter = decoderFilter;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized (lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized (lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}

}
