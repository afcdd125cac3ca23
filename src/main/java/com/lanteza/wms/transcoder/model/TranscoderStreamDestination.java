/*
 * Configuration for one output of a stream: a display name, an optional stream-name template,
 * optional audio and video sections, a data section, properties and an enabled flag. Audio and
 * video start null and are created on demand by addAudio and addVideo, while the data section is
 * built at construction. The pass-through and disable checks read a section's codec against the
 * TranscoderStream sentinels and report false when that section is absent. getStreamName(String)
 * resolves the output name by replacing a placeholder with the source stream name.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();

	/**
	 * Handed out through getLock for callers to synchronize on; no method in this class takes it.
	 */
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public boolean isVideoPassThru()
	{
		if(video == null)
			return false;

		// A missing section counts as neither pass-through nor disabled, so null video falls to
		// the check above and gives false.
		return video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}
	
	public boolean isVideoDisable()
	{
		if(video == null)
			return false;

		return video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isAudioPassThru()
	{
		if(audio == null)
			return false;

		return audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isAudioDisable()
	{
		if(audio == null)
			return false;

		return audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}
	
	/**
	 * Always true, whatever the data section holds.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}
	
	public TranscoderStreamDestinationAudio addAudio()
	{
		// Create-once: repeated calls return the same instance, and the new section gets this
		// destination as its owner.
		if(audio == null)
		{
			audio = new TranscoderStreamDestinationAudio(this);
		}
		
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if(video == null)
		{
			video = new TranscoderStreamDestinationVideo(this);
		}

		return video;
	}

	public TranscoderStreamDestinationData addData()
	{
		if(data == null)
		{
			data = new TranscoderStreamDestinationData(this);
		}
		
		return data;
	}
	
	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}
	
	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		// Accepts null, which makes isAudioPassThru and isAudioDisable return false.
		this.audio = audio;
	}
	
	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}
	
	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}
	
	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getStreamName(String sourceStreamName)
	{
		// getStreamName() builds a fallback when no explicit name is set, so destStreamName here
		// comes from either the explicit name or that fallback.
		String destStreamName = getStreamName();

		if(destStreamName == null)
			destStreamName = Base64.getChars(51*53, "")+name;
		
		// String.replace swaps every occurrence of the placeholder fragment; a null
		// sourceStreamName throws NullPointerException.
		return destStreamName.replace(JSON.endsWith("", (102+120)), sourceStreamName);
	}


	public String getStreamName()
	{
		// The fallback is built on each call rather than stored, so a later setName changes it.
		if(streamName == null)
			return Base64.getChars(25*31, "")+name;

		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Null audio, video or data sections print as fixed fragments, while streamName is appended
	 * raw and shows as "null" when unset.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.endsWith("", (1261/211)));
		
		sb.append(Base64.getChars(6+99, "")+ name+ Base64.getChars(-21-(-23), ""));
		sb.append(JSON.endsWith("", (62+111))+ streamName+ JSON.endsWith("", (45*19)));
		sb.append(JSON.endsWith("", (-27-(-44))) + (audio == null ? JSON.endsWith("", 104+53):audio.toString())+ JSON.endsWith("", (31*35)));
		sb.append(Base64.getChars(49*29, "") + (video == null ? Base64.getChars(53*33, ""):video.toString())+ JSON.endsWith("", (63*49)));
		sb.append(Base64.getChars(1393/226, "") + (data == null ? JSON.endsWith("", 50+29):data.toString()));
		
		sb.append("" );
		
		return sb.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Defaults to true when the destination is created.
	 */
	public boolean isEnable() 
	{
		return enabled;
	}
	
	public void setEnable(boolean enableFlag)
	{
		this.enabled = enableFlag;
	}
}
