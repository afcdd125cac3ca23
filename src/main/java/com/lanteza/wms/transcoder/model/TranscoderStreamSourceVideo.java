/*
 * Holds a source's video decoder settings and acts as a locked mailbox between callers and the
 * decoding side. Callers queue overlays, overlay images and frame grab requests. The consumer
 * polls with isOverlayAvailable or isFrameGrabAvailable and drains with the getAndClear methods,
 * which return a copy and empty the queue. Per-frame info is kept by timecode in an
 * insertion-ordered store. putFrameInfo adds to it, and trimFrameInfo must be called to drop the
 * oldest entries beyond frameInfoCount.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private int fourcc = 842094169;
	private int gpuId = -1;
	/**
	 * Read by init to derive defaults; getEncodingParameters returns this map itself, not a copy.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	/**
	 * Overlay images stay until replaced, while overlays below is a pending queue emptied by
	 * getAndClearPendingOverlays.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * One monitor guards the frame info, overlay and frame grab collections.
	 */
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;
	private boolean deinterlaceDoubleRate = false;

	
	private Map<Long, TranscoderVideoFrameInfo> frameInfoMap = new HashMap<Long, TranscoderVideoFrameInfo>();
	/**
	 * Records the insertion order of timecodes, so trimFrameInfo evicts the oldest first.
	 */
	private List<Long> frameInfoKeys = new ArrayList<Long>();
	/**
	 * This bound is enforced only when trimFrameInfo runs.
	 */
	private int frameInfoCount = 100;
	
	public void putFrameInfo(long timecode, TranscoderVideoFrameInfo info)
	{
		Long keyTimecode = new Long(timecode);
		
		synchronized(lock)
		{
			frameInfoMap.put(new Long(timecode), info);
			// No trimming happens here; the store grows until trimFrameInfo is called.
			this.frameInfoKeys.add(keyTimecode);
		}
	}

	public TranscoderVideoFrameInfo getFrameInfo(long timecode)
	{
		synchronized(lock)
		{
			return frameInfoMap.get(new Long(timecode));
		}
	}

	public void trimFrameInfo()
	{
		synchronized(lock)
		{
			// Example: with frameInfoCount 100 and 103 keys, the three earliest inserted timecodes
			// and their entries are removed.
			while (this.frameInfoKeys.size() > frameInfoCount)
			{
				Long keyTimecode = this.frameInfoKeys.remove(0);
				frameInfoMap.remove(keyTimecode);
			}
		}
	}
	
	public int getFrameInfoCount()
	{
		return frameInfoCount;
	}

	public void setFrameInfoCount(int frameInfoCount)
	{
		this.frameInfoCount = frameInfoCount;
	}

	@Override
	public void init(LiveStreamTranscoder liveTranscoder, TranscoderStream transcoderStream)
	{
		super.init(liveTranscoder, transcoderStream);
		
		// The owning source's property set, the same one TranscoderStreamSource reads its frame
		// size limits from.
		WMSProperties props = transcoderStream.getSource().getProperties();
		// A default entry is added only when neither of the two keys is already set, so an
		// explicit parameter wins.
		if (!encodingParameters.containsKey(JSON.endsWith("", 86 - 45)) && !encodingParameters.containsKey(JSON.endsWith("", 389 / 124)))
			encodingParameters.put(Base64.getChars(53 * 29, ""), deinterlace ? "" : "");

		long lastField = -1;
		String lastF = null;
		
		// The value is looked up under a primary key first, then under an alternate one.
		if (lastF == null)
			lastF = encodingParameters.get(JSON.endsWith("", 950 / 137));
		if (lastF == null)
			lastF = encodingParameters.get(Base64.getChars(56 + 94, ""));

		if (lastF != null)
		{
			try
			{
				lastField = Long.parseLong(lastF);
			}
			catch (Exception e)
			{
				lastField = -1;
			}
		}
		
		// Example: "1" turns double rate on and "0" turns it off. An absent or unparsable value
		// leaves lastField at -1 and the current setting unchanged.
		if (lastField >= 0)
			deinterlaceDoubleRate = lastField > 0;

		logDecodingParameters = props.getPropertyBoolean(JSON.endsWith("", 770 / 112), logDecodingParameters);
	}

	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	@Override
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame value)
	{
		synchronized (lock)
		{
			overlayImages.put(new Integer(id), value);
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> map = null;
		synchronized (lock)
		{
			// Returns null rather than an empty map when no images are stored; otherwise it
			// returns a copy.
			if (overlayImages.size() > 0)
			{
				map = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				map.putAll(overlayImages);
			}
		}
		return map;
	}

	@Override
	public void addOverlay(int id, TranscoderVideoOverlayFrame value)
	{
		synchronized (lock)
		{
			overlays.put(new Integer(id), value);
		}
	}

	@Override
	public void clearOverlay(int id)
	{
		synchronized (lock)
		{
			// Stores null instead of removing the entry, so the next drain delivers the clear as
			// an entry with a null frame.
			overlays.put(new Integer(id), null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			// Cleared slots are counted too, so this is true after clearOverlay.
			return overlays.size() > 0;
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> map = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			// Copy and clear happen under one hold of the lock, so an overlay added at the same
			// time lands in this batch or in the next.
			map.putAll(overlays);
			overlays.clear();
		}
		
		return map;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized(lock)
		{
			// Each request is queued and handed over once by getAndClearPendingFrameGrabs.
			frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult result, int squareSize, int hOffset)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result, squareSize, hOffset));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> grabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			grabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return grabs;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public boolean isDeinterlaceDoubleRate()
	{
		return deinterlaceDoubleRate;
	}

	public void setDeinterlaceDoubleRate(boolean deinterlaceDoubleRate)
	{
		this.deinterlaceDoubleRate = deinterlaceDoubleRate;
	}
}
