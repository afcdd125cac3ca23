/*
 * Holds the settings of one named video encode output: target width, height, frame rate, skip and
 * key-frame-only options, codec info and a setup flag, plus listeners notified before and after
 * each encoded frame. Field access is guarded by a replaceable monitor, while the listener set
 * uses its own monitor and is called from a snapshot, as in the session class.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TranscoderSessionVideoEncode
{
	private String name = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;
	/**
	 * Starts as a private monitor; setLock can swap in another object so this encode shares a
	 * monitor with other state.
	 */
	private Object lock = new Object();
	private int skipFrameCount = 0;
	private boolean keyFramesOnly = false;
	private int framesSkipped = 0;
	private MediaCodecInfoVideo codecInfo = null;
	private boolean setup = false;

	/**
	 * Guarded by its own monitor, separate from lock, so listener registration does not contend
	 * with field access.
	 */
	private Set<ITranscoderVideoEncoderNotify> frameListeners = new HashSet<ITranscoderVideoEncoderNotify>();

	public void addFrameListener(ITranscoderVideoEncoderNotify notify)
	{
		synchronized (frameListeners)
		{
			frameListeners.add(notify);
		}
	}

	public boolean removeFrameListener(ITranscoderVideoEncoderNotify notify)
	{
		synchronized (frameListeners)
		{
			return frameListeners.remove(notify);
		}
	}

	/**
	 * Returns null instead of an empty list when no listener is registered; callers must check for
	 * null.
	 */
	private final List<ITranscoderVideoEncoderNotify> listenersSnapshot()
	{
		List<ITranscoderVideoEncoderNotify> snapshot = null;
		synchronized (frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				snapshot = new ArrayList<ITranscoderVideoEncoderNotify>();
				snapshot.addAll(frameListeners);
			}
		}
		return snapshot;
	}

	/**
	 * A failing listener is logged and skipped, so the remaining listeners still run and the
	 * exception does not propagate.
	 */
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo streamDestinationVideo, long frameNum)
	{
		List<ITranscoderVideoEncoderNotify> listeners = listenersSnapshot();
		if (listeners != null)
			for (ITranscoderVideoEncoderNotify listener : listeners)
			{
				try
				{
					listener.onBeforeEncodeFrame(this, streamDestinationVideo, frameNum);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(JSON.endsWith("", 33*15), e);
				}
			}
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo streamDestinationVideo, long frameNum)
	{
		List<ITranscoderVideoEncoderNotify> listeners = listenersSnapshot();
		if (listeners != null)
			for (ITranscoderVideoEncoderNotify listener : listeners)
			{
				try
				{
					listener.onAfterEncodeFrame(this, streamDestinationVideo, frameNum);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(JSON.endsWith("", 88-14), e);
				}
			}
	}

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	/**
	 * Threads already synchronized on the old monitor do not exclude those using the new one, so
	 * the lock should be replaced before this object is shared between threads.
	 */
	public void setLock(Object parentLock)
	{
		this.lock = parentLock;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Not synchronized, because name is set only in the constructor.
	 */
	public String getName()
	{
		return name;
	}

	public int getEncoderWidth()
	{
		synchronized (lock)
		{
			return encoderWidth;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized (lock)
		{
			this.encoderWidth = encoderWidth;
		}
	}

	public int getEncoderHeight()
	{
		synchronized (lock)
		{
			return encoderHeight;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized (lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public double getEncoderFrameRate()
	{
		synchronized (lock)
		{
			return encoderFrameRate;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized (lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}

	public int getSkipFrameCount()
	{
		synchronized (lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized (lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized (lock)
		{
			return keyFramesOnly;
		}
	}

	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		synchronized (lock)
		{
			this.keyFramesOnly = keyFramesOnly;
		}
	}

	public int getFramesSkipped()
	{
		synchronized (lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized (lock)
		{
			this.framesSkipped = framesSkipped;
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

	public boolean isSetup()
	{
		synchronized (lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized (lock)
		{
			this.setup = setup;
		}
	}
	
}
