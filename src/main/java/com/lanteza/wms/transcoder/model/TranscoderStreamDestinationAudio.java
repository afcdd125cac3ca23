/*
 * The audio section of a destination: it inherits codec, implementation, bitrate and the owning
 * destination from the base class, and adds a key/value map of encoding parameters and a flag for
 * logging them. The constructor records the owner; init later reads the logging flag from a
 * destination's properties, keeping the current value as the default when the property is absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	 
	public void init(TranscoderStreamDestination streamDestination)
	{
		super.init(streamDestination);
		// Read once here, so the property must be set on the destination before init runs; later
		// changes need setLogEncodingParameters.
		logEncodingParameters = streamDestination.getProperties().getPropertyBoolean(JSON.endsWith("", (-39-55)), logEncodingParameters);
	}

	public void addEncodingParameter(String key, String value)
	{
		// A repeated key overwrites its earlier value.
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		// Returns the live map rather than a copy, so callers' changes affect this section
		// directly.
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.endsWith("", (1-(-34))));
		
		// The pass-through sentinel prints as a fixed fragment; every other codec value, the
		// disable sentinel included, goes through FLVUtils.audioCodecToString.
		sb.append(JSON.endsWith("", (13*7)) + (this.codec == TranscoderStream.TRANSCODING_PASSTHROUGH?Base64.getChars(329/89, ""):FLVUtils.audioCodecToString(this.codec))+ Base64.getChars(30-20, ""));
		sb.append(JSON.endsWith("", (118+44)) + this.implementation + Base64.getChars(21*15, ""));
		sb.append(JSON.endsWith("", (210/55)) + this.bitrate + "");
		
		sb.append("" );
		
		return sb.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean enableLogEncodingParametersFlag)
	{
		this.logEncodingParameters = enableLogEncodingParametersFlag;
	}
}
