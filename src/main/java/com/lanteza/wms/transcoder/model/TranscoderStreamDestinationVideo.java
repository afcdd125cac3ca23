/*
 * Holds the video encoding settings of one transcoder destination: frame size and fit mode,
 * display and frame dimensions, profile, key frame intervals, fourcc, skip count, free-form
 * encoder parameters, and the optional crop, padding, source and destination rectangles. init
 * reads four settings from the destination properties and derives the fourcc from the inherited
 * codec and implementation fields. Overlays and frame grab requests are queued by callers and
 * drained by a consumer through the getAndClear methods. A single lock object guards the region
 * arrays, the queues, the change flags, the frame size index and the captions flag.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider, com.lanteza.wms.transcoder.model.ITranscoderOverlayImages, com.lanteza.wms.transcoder.model.ITranscoderFrameGrabProvider
{
    private int frameSizeFitMode = 3;
    private int frameSizeWidth = 0;
    private int frameSizeHeight = 0;
    /**
     * Starts at -1 and is read and written only under the lock.
     */
    private long frameSizeIndex = -1;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private String profile = JSON.endsWith("", 31 * 61);
    /**
     * Key frame settings start as follow-source with an interval of 90, a maximum of 90 and a
     * minimum of 8; the setters store values as given and nothing here keeps minimum, interval and
     * maximum in order.
     */
    private boolean keyFrameIntervalFollowSource = true;
    private int keyFrameIntervalMaxInterval = 90;
    private int keyFrameIntervalMinInterval = 8;
    private int keyFrameIntervalInterval = 90;
    /**
     * Same default that encoderToFourcc returns for every codec except 8; init overwrites it.
     */
    private int fourcc = 842094169;
    private int skipFrameCount = 0;
    /**
     * Null means the region is unset, which is what the isCrop, isSrcRect, isPadding and isDstRect
     * checks report; toString reads elements 0 to 3, so a set array needs at least four entries.
     */
    private int[] crop = null;
    private int[] srcRect = null;
    private int[] padding = null;
    /**
     * Raised by setPadding and lowered only by checkAndClearDidPaddingChange; didDstRectChange
     * pairs the same way with setDstRect.
     */
    private boolean didPaddingChange = false;
    private int[] dstRect = null;
    private boolean didDstRectChange = false;
    /**
     * Plain map, so adding an existing key replaces its earlier value.
     */
    private Map<String, String> encodingParameters = new HashMap<String, String>();
    private boolean logEncodingParameters = false;
    /**
     * Images are keyed by id, pending overlays by layer id; a pending entry with a null frame
     * records a clear for that layer.
     */
    private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
    private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
    private Object lock = new Object();
    /**
     * Frame grab requests kept in call order until drained.
     */
    private List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
    private boolean copyCEA608CaptionsFromSourceStream = true;
    private long scaleMode = 1;
    /**
     * Default 110; the setter names its parameter percent.
     */
    private int vbrMaxBitrateFactor = 110;
    
    /*
     * addEncodingParameter()
     * 
     * Add an encoder parameter to the video encoder configuration
     * 
     */
    
    public void addEncodingParameter(String key, String value)
    {
    	encodingParameters.put(key, value);
    }
    
    /*
     * getEncodingParameters()
     * 
     * Returns the encoder parameter name/value pairs for the video encoder configuration
     * 
     */
    
    public Map<String, String> getEncodingParameters()
    {
    	// Returns the live map itself, so changes made through it change this destination's
    	// parameters.
    	return encodingParameters;
    }
    
    public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
    {
        // Only the destination is stored here; every other setting keeps its field default until
        // init runs.
        this.destination = destination;
    }
    
    public static int encoderToFourcc(int codec, int implementation)
    {
        // The implementation argument is ignored; codec 8 gives 808596553, and any other codec,
        // for example -1 or 7, keeps 842094169.
        int fourcc = 842094169;
        switch (codec)
        {
            case 8:
                fourcc = 808596553;
                break;
            default:
                break;
        }
        return fourcc;
    }
    
    @Override
    public void init(TranscoderStreamDestination destination)
    {
        // The base class initializes first; the last step reads the inherited codec and
        // implementation fields.
        super.init(destination);

        WMSProperties props = destination.getProperties();
        // Each lookup passes the current field value as its default, so a missing property leaves
        // it unchanged, for example scaleMode stays 1 and vbrMaxBitrateFactor stays 110.
        logEncodingParameters = props.getPropertyBoolean(JSON.endsWith("", 656 / 134), logEncodingParameters);
        copyCEA608CaptionsFromSourceStream = props.getPropertyBoolean(Base64.getChars(44 - 63, ""), copyCEA608CaptionsFromSourceStream);
        scaleMode = props.getPropertyLong(JSON.endsWith("", 210 / 31), scaleMode);
        vbrMaxBitrateFactor = props.getPropertyInt(Base64.getChars(56 + 23, ""), vbrMaxBitrateFactor);
        // Recomputed on every init, replacing any value set earlier through setFourcc.
        fourcc = encoderToFourcc(codec, implementation);
    }
    
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        result.append(Base64.getChars(45 - -17, ""));
        // A codec of -1 gets fixed text instead of the FLVUtils name lookup.
        result.append(Base64.getChars(56 - 45, "")+(codec == -1 ? JSON.endsWith("", 5 - 32) : FLVUtils.videoCodecToString(codec))+JSON.endsWith("", 198 / 43));
        result.append(Base64.getChars(100 - 79, "")+implementation+JSON.endsWith("", 58 + 90));
        result.append(JSON.endsWith("", 53 * 29)+TranscoderStreamUtils.fourccToString(fourcc)+JSON.endsWith("", 43 * 53));
        result.append(JSON.endsWith("", 35 * 59)+bitrate+JSON.endsWith("", 1375 / 234));
        result.append(Base64.getChars(101 + 9, "")+profile+Base64.getChars(9 + 40, ""));
        result.append(JSON.endsWith("", 23 * 3)+keyFrameIntervalFollowSource+JSON.endsWith("", -39 + 109));
        result.append(JSON.endsWith("", 35 * 7)+keyFrameIntervalMaxInterval+Base64.getChars(34 - 58, ""));
        result.append(Base64.getChars(1008 / 173, "")+keyFrameIntervalMinInterval+JSON.endsWith("", 364 / 87));
        result.append(JSON.endsWith("", 85 + 87)+TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode)+Base64.getChars(3 + 124, ""));
        result.append(JSON.endsWith("", 495 / 106)+frameSizeWidth+""+frameSizeHeight+Base64.getChars(1347 / 228, ""));
        result.append(JSON.endsWith("", 637 / 151)+displayWidth+""+displayHeight+Base64.getChars(-60 - 30, ""));
        result.append(JSON.endsWith("", -10 - -46)+frameWidth+""+frameHeight+"");
        // Each of the four optional regions is appended only when its array is non-null.
        if (crop != null)
        	result.append(Base64.getChars(781 / 118, "")+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
        if (padding != null)
            result.append(JSON.endsWith("", 798 / 137)+padding[0]+""+padding[1]+""+padding[2]+""+padding[3]+"");
        
        if (srcRect != null)
            result.append(JSON.endsWith("", 115 + 23)+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
        if (dstRect != null)
            result.append(JSON.endsWith("", 120 - 33)+dstRect[0]+""+dstRect[1]+""+dstRect[2]+""+dstRect[3]+"");
        
        result.append("");
        return result.toString();
    }
    
    public int getFrameSizeFitMode()
    {
        return frameSizeFitMode;
    }

    public void setFrameSizeFitMode(int frameSizeFitMode)
    {
        this.frameSizeFitMode = frameSizeFitMode;
    }

    public int getFrameSizeWidth()
    {
        return frameSizeWidth;
    }

    public void setFrameSizeWidth(int frameSizeWidth)
    {
        this.frameSizeWidth = frameSizeWidth;
    }

    public int getFrameSizeHeight()
    {
        return frameSizeHeight;
    }

    public void setFrameSizeHeight(int frameSizeHeight)
    {
        this.frameSizeHeight = frameSizeHeight;
    }

    public int getDisplayWidth()
    {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth)
    {
        this.displayWidth = displayWidth;
    }

    public int getDisplayHeight()
    {
        return displayHeight;
    }

    public void setDisplayHeight(int displayHeight)
    {
        this.displayHeight = displayHeight;
    }

    public int getFrameWidth()
    {
        return frameWidth;
    }
    
    public void setFrameWidth(int frameWidth)
    {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight()
    {
        return frameHeight;
    }
    
    public void setFrameHeight(int frameHeight)
    {
        this.frameHeight = frameHeight;
    }

    public String getProfile()
    {
        return profile;
    }

    public void setProfile(String profile)
    {
        this.profile = profile;
    }
    
    public boolean isKeyFrameIntervalFollowSource()
    {
        return keyFrameIntervalFollowSource;
    }

    public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
    {
        this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
    }

    public int getKeyFrameIntervalMaxInterval()
    {
        return keyFrameIntervalMaxInterval;
    }

    public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
    {
        this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
    }

    public int getKeyFrameIntervalMinInterval()
    {
        return keyFrameIntervalMinInterval;
    }

    public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
    {
        this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
    }

    public int getFourcc()
    {
        return fourcc;
    }

    public void setFourcc(int fourcc)
    {
        this.fourcc = fourcc;
    }

    public int getSkipFrameCount()
    {
        return skipFrameCount;
    }
    
    public void setSkipFrameCount(int skipFrameCount)
    {
        this.skipFrameCount = skipFrameCount;
    }
    
	/**
	 * Separate from the minimum and maximum; like the other plain settings it is read and written
	 * without the lock.
	 */
	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}
	
	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}
    
	public boolean isCrop()
	{
		synchronized(lock)
		{
			return crop != null;
		}
	}
	
	public int[] getCrop()
	{
		synchronized(lock)
		{
			return crop;
		}
	}
	
	/**
	 * Stores the array reference under the lock; unlike padding and dstRect, no change flag is
	 * raised.
	 */
	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}
	
	/**
	 * Reading and resetting in one lock hold means each change is reported once: after two
	 * setPadding calls, the next two checks return true and then false.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized(lock)
		{
			boolean didPaddingChange = this.didPaddingChange;
			this.didPaddingChange = false;
			return didPaddingChange;
		}
	}
	
	public boolean isPadding()
	{
		synchronized(lock)
		{
			return padding != null;
		}
	}
	
	public int[] getPadding()
	{
		synchronized(lock)
		{
			return padding;
		}
	}
	
	/**
	 * Raises the change flag on every call, even when the new value equals the old one or is null.
	 */
	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			this.didPaddingChange = true;
		}
	}
	
	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return srcRect != null;
		}
	}
	
	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return srcRect;
		}
	}
	
	/**
	 * No change flag exists for the source rectangle, so consumers must poll it.
	 */
	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}
	
	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return dstRect != null;
		}
	}
	
	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return dstRect;
		}
	}
	
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			this.didDstRectChange = true;
		}
	}
	
	/**
	 * Same read-and-reset pattern as checkAndClearDidPaddingChange, for the destination rectangle.
	 */
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock)
		{
			boolean didDstRectChange = this.didDstRectChange;
			this.didDstRectChange = false;
			return didDstRectChange;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}
	
	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

    @Override
    public void addOverlayImage(int id, TranscoderVideoOverlayFrame videoOverlayFrame)
    {
        synchronized(lock)
        {
            // A later image with the same id replaces the earlier one.
            overlayImages.put(new Integer(id), videoOverlayFrame);
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
    {
        // Returns null, not an empty map, when no images exist; otherwise a copy taken under the
        // lock that callers can iterate without holding it.
        Map<Integer, TranscoderVideoOverlayFrame> result = null;
        
        synchronized(lock)
        {
            if (overlayImages.size() > 0)
            {
                result = new HashMap<Integer, TranscoderVideoOverlayFrame>();
                result.putAll(overlayImages);
            }
        }
        return result;
    }

    @Override
    public void addOverlay(int layerId, TranscoderVideoOverlayFrame videoOverlayFrame)
    {
        synchronized(lock)
        {
            // Only the latest frame per layer survives until the next drain.
            pendingOverlays.put(new Integer(layerId), videoOverlayFrame);
        }
    }
    
    @Override
    public void clearOverlay(int layerId)
    {
        synchronized(lock)
        {
            // Stores a null frame rather than removing the key, so a clear counts as a pending
            // change and the consumer sees the layer with a null value.
            pendingOverlays.put(new Integer(layerId), null);
        }
    }
    
    @Override
    public boolean isOverlayAvailable()
    {
        synchronized(lock)
        {
            // True also when only clears are queued.
            return pendingOverlays.size() > 0;
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
    {
        // Copy and clear happen in one lock hold, so no update can land between them; for example
        // addOverlay(2, f) then clearOverlay(3) drains as {2=f, 3=null}, and the next call returns
        // an empty map, never null.
        Map<Integer, TranscoderVideoOverlayFrame> result = new HashMap<Integer, TranscoderVideoOverlayFrame>();
        
        synchronized(lock)
        {
            result.putAll(pendingOverlays);
            pendingOverlays.clear();            
        }
        
        return result;
    }

    @Override
    public void grabFrame(
            ITranscoderFrameGrabResult frameGrabResult)
    {
        synchronized(lock)
        {
            // The request carries no size; requests are appended in call order and duplicates are
            // kept.
            TranscoderFrameGrabHolder transcoderFrameGrabHolder = new TranscoderFrameGrabHolder(frameGrabResult);
            pendingFrameGrabs.add(transcoderFrameGrabHolder);
        }
    }

    @Override
    public void grabFrame(
            ITranscoderFrameGrabResult frameGrabResult, int width, int height)
    {
        synchronized(lock)
        {
            // Width and height go into the holder unchecked.
            TranscoderFrameGrabHolder transcoderFrameGrabHolder = new TranscoderFrameGrabHolder(frameGrabResult, width, height);
            pendingFrameGrabs.add(transcoderFrameGrabHolder);
        }
    }

    public boolean isFrameGrabAvailable()
    {
        synchronized(lock)
        {
            return pendingFrameGrabs.size() > 0;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
    {
        // Drained the same way as overlays: an empty list when nothing is pending, and requests
        // queued during the drain wait for the next call.
        List<TranscoderFrameGrabHolder> result = new ArrayList<TranscoderFrameGrabHolder>();
        
        synchronized(lock)
        {
            result.addAll(pendingFrameGrabs);
            pendingFrameGrabs.clear();            
        }
        
        return result;
    }

    public long getFrameSizeIndex()
    {
        synchronized(lock)
        {
            return frameSizeIndex;
        }
    }

    public void setFrameSizeIndex(long frameSizeIndex)
    {
        synchronized(lock)
        {
            this.frameSizeIndex = frameSizeIndex;
        }
    }
    
    public boolean isCopyCEA608CaptionsFromSourceStream()
    {
        // Read and written under the lock here, though init assigns it directly.
        synchronized(lock)
        {
            return this.copyCEA608CaptionsFromSourceStream;
        }
    }

    public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
    {
        synchronized(lock)
        {
            this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
        }
    }

    public long getScaleMode()
    {
    	// Defaults to 1 and can be replaced by the property read in init; not guarded by the lock.
    	return scaleMode;
    }
    
    public void setScaleMode(long scaleMode)
    {
    	this.scaleMode = scaleMode;
    }

    public int getVBRMaxBitrateFactor()
	{
		// Initialized to 110 and settable by property in init or through the setter; stored
		// without range checks.
		return vbrMaxBitrateFactor;
	}
    
	public void setVBRMaxBitrateFactor(int percent)
	{
		this.vbrMaxBitrateFactor =  percent;
	}

}
