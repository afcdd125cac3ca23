/*
 * Holds one configured output frame size and works out the actual width and height to encode for a
 * given source size. The constructor seeds the actual size from the configuration.
 * calculateActualSize then trims the source by the crop or source rectangle and applies the fit
 * mode. It rounds each dimension to a multiple of round and clamps it into the supported range,
 * storing the result in the actual-size fields that the getters return. frameIndex only records,
 * for logging, which frame the sizes came from.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	public static final int FRAMESIZE_MAX_WIDTH = 7680;	// maximum video frame width supported
	public static final int FRAMESIZE_MAX_HEIGHT = 4320;// maximum video frame height supported
	public static final int FRAMESIZE_MIN_WIDTH = 4;	// minimum video frame width supported
	public static final int FRAMESIZE_MIN_HEIGHT = 4;	// minimum video frame height supported

    private TranscoderVideoFrameSize videoFrameSize = null;
    
    /**
     * -1 means no frame has been measured yet; calculateActualSize reads it only for its debug
     * message.
     */
    private long frameIndex = -1;					// frame serial number that was used to calculate actual sizes 
    private long actualWidth = -1;
    private long actualHeight = -1;
    /**
     * Output dimensions are rounded to a multiple of this; the constructor replaces the default 2
     * with the configured value.
     */
    private int round = 2;

    /**
     * frameSize must not be null, since its fields are read at once; until calculateActualSize
     * runs, the actual size equals the configured size.
     */
    public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize frameSize)
    {
    	this.videoFrameSize = frameSize;
    	
    	this.actualWidth = frameSize.width;
    	this.actualHeight = frameSize.height;
    	
    	this.round =frameSize.round;
    }

	/**
	 * Assembles a description from the frame index, the configured size (or a placeholder when
	 * none is set), the actual size, the fit mode and the fourcc.
	 */
	public String toString()
    {
    	StringBuffer sb = new StringBuffer();

    	sb.append(Base64.getChars(67+78, ""));
    	
    	sb.append(Base64.getChars(17*35, "")+frameIndex+JSON.endsWith("", 732/144));

    	sb.append(JSON.endsWith("", 11*45)+((videoFrameSize==null)?Base64.getChars(110+48, ""):(videoFrameSize.width+""+videoFrameSize.height))+JSON.endsWith("", -14-(-24)));
    	
    	sb.append(Base64.getChars(51*39, "")+actualWidth+""+actualHeight+Base64.getChars(97+86, ""));
    	
    	sb.append(JSON.endsWith("", 262/61)+((videoFrameSize==null)?JSON.endsWith("", 54-22):TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode))+JSON.endsWith("", -56-26));
    	
    	sb.append(JSON.endsWith("", 110+37)+TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
    	sb.append("");
    	
    	return sb.toString();
    }
	
	/**
	 * width and height are the source dimensions. Modes other than 2, 3 and 6 leave the actual
	 * size as it was, usually the configured size, and only round and clamp it.
	 */
	public void calculateActualSize(long width, long height)
	{		
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();
		
		// The crop takes precedence over the source rectangle; the first two crop values come off
		// the width and the last two off the height.
		if (crop != null)
		{
			width = width-crop[0]-crop[1];
			height = height-crop[2]-crop[3];
			
			// Clamping to 1 keeps the divisions in the fit-mode switch from dividing by zero when
			// the crop consumes the whole frame.
			if (width <= 0)
				width = 1;
			
			if (height <= 0)
				height = 1;
		}
		else if (srcRect != null)
		{
			// Only the size elements (indexes 2 and 3) of the source rectangle matter here; its
			// position is ignored.
			width=srcRect[2];
			height=srcRect[3];
			
			if (width <= 0)
				width = 1;
			
			if (height <= 0)
				height = 1;
		}
		
		boolean calculatedWidth=false;
		boolean calculatedHeight=false;
		
		// fit mode 2 derives the height from the width, 3 the width from the height, 6 keeps the source size
		switch(videoFrameSize.fitMode)
		{
			case 2:
				// Keeps the source aspect ratio: a configured width of 640 with a 1920x1080 source
				// gives 640*1080/1920 = 360.
				actualHeight = (videoFrameSize.width*height/width);
				calculatedHeight=true;
		    	break;
			case 3:
				actualWidth = (videoFrameSize.height*width/height);
				calculatedWidth=true;
		    	break;
			case 6:
				actualWidth = width;
				actualHeight = height;
		    	break;
		    default:
		    	break;  
		}
		
		// Pre-rounding values, kept so the warning below can report what rounding changed.
		long w = actualWidth;
		long h = actualHeight;
		
		// Rounds to the nearest multiple, with halves going up: with round 16, 360 becomes 352 +
		// (8 >= 8 ? 16 : 0) = 368; with round 2, 361 becomes 362.
		actualWidth = (actualWidth/round*round)+((actualWidth % round) >= round/2?round:0);
		actualHeight = (actualHeight/round*round)+((actualHeight % round) >= round/2?round:0);
		
		// Warns only for larger rounding steps and only when a dimension not derived from the
		// aspect ratio changed, so a rounded configured size is reported.
		if(round>2 && ((calculatedWidth == false && w != actualWidth) || (calculatedHeight == false && h != actualHeight)))
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.endsWith("", -29-34)+round+Base64.getChars(31*59, "")+w+""+h+Base64.getChars(36-24, "")+actualWidth+""+actualHeight);

		// Clamping runs after rounding, so a clamped dimension can end up off the rounding
		// multiple.
		if (actualWidth > FRAMESIZE_MAX_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.endsWith("", 55-48)+actualWidth+Base64.getChars(103+67, "") + FRAMESIZE_MAX_WIDTH);		
			actualWidth = FRAMESIZE_MAX_WIDTH;
		}
		
		if (actualWidth < FRAMESIZE_MIN_WIDTH)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.getChars(527/76, "")+actualWidth+Base64.getChars(27*29, "") + FRAMESIZE_MIN_WIDTH);		
			actualWidth = FRAMESIZE_MIN_WIDTH;
		}

		if (actualHeight > FRAMESIZE_MAX_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(JSON.endsWith("", 7+46)+actualHeight+JSON.endsWith("", 14+69) + FRAMESIZE_MAX_HEIGHT);		
			actualHeight = FRAMESIZE_MAX_HEIGHT;
		}

		if (actualHeight < FRAMESIZE_MIN_HEIGHT)
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.getChars(464/102, "")+actualHeight+Base64.getChars(1+124, "") + FRAMESIZE_MIN_HEIGHT);		
			actualHeight = FRAMESIZE_MIN_HEIGHT;
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		
		// Reports the trimmed source size, not the size that was passed in.
		if(logger.isDebugEnabled())
			logger.debug(JSON.endsWith("", 465/155)+frameIndex+JSON.endsWith("", 389/56)+width+""+height+JSON.endsWith("", 119+107)+actualWidth+""+actualHeight);
 	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}
	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}
	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}
	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}
	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}

	public int getRound()
	{
		return round;
	}
	public void setRound(int round)
	{
		this.round = round;
	}
}
