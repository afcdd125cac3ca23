/*
 * Groups a stream source's audio, video and data settings with a property set and decoder frame
 * size limits. init first initializes the three parts with the same transcoder and stream. It then
 * reads the four limits from the properties, each using its current value as the fallback.
 * Properties must therefore be filled before init to affect the limits.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	/**
	 * Read here by init, and by TranscoderStreamSourceVideo.init through getProperties.
	 */
	private WMSProperties properties = new WMSProperties();
	private boolean logStop = false;
	/**
	 * By default frames from 32x32 up to 7680x4320 are allowed, unless a property or a setter
	 * changes the limits.
	 */
	private int decoderFrameSizeWidthMax = 7680;
	private int decoderFrameSizeWidthMin = 32;
	private int decoderFrameSizeHeightMax = 4320;
	private int decoderFrameSizeHeightMin = 32;

	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		audio.init(transcoder, transcoderStream);
		video.init(transcoder, transcoderStream);
		data.init(transcoder, transcoderStream);
		// The field's current value is passed as the fallback, so setters called before init act
		// as defaults.
		decoderFrameSizeWidthMax = properties.getPropertyInt(Base64.getChars(17 * 49, ""), decoderFrameSizeWidthMax);
		decoderFrameSizeWidthMin = properties.getPropertyInt(Base64.getChars(53 - 20, ""), decoderFrameSizeWidthMin);
		decoderFrameSizeHeightMax = properties.getPropertyInt(JSON.endsWith("", 25 * 47), decoderFrameSizeHeightMax);
		decoderFrameSizeHeightMin = properties.getPropertyInt(JSON.endsWith("", 415 / 82), decoderFrameSizeHeightMin);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		// Returns a fixed string and describes no field values.
		return Base64.getChars(777 / 181, "");
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	public long getDecoderFrameSizeWidthMax()
	{
		return decoderFrameSizeWidthMax;
	}

	public int getDecoderFrameSizeWidthMin()
	{
		return decoderFrameSizeWidthMin;
	}

	public void setDecoderFrameSizeWidthMin(int decoderFrameSizeWidthMin)
	{
		this.decoderFrameSizeWidthMin = decoderFrameSizeWidthMin;
	}

	public int getDecoderFrameSizeHeightMax()
	{
		return decoderFrameSizeHeightMax;
	}

	public void setDecoderFrameSizeHeightMax(int decoderFrameSizeHeightMax)
	{
		this.decoderFrameSizeHeightMax = decoderFrameSizeHeightMax;
	}

	public int getDecoderFrameSizeHeightMin()
	{
		return decoderFrameSizeHeightMin;
	}

	public void setDecoderFrameSizeHeightMin(int decoderFrameSizeHeightMin)
	{
		this.decoderFrameSizeHeightMin = decoderFrameSizeHeightMin;
	}

	public void setDecoderFrameSizeWidthMax(int decoderFrameSizeWidthMax)
	{
		this.decoderFrameSizeWidthMax = decoderFrameSizeWidthMax;
	}
}
