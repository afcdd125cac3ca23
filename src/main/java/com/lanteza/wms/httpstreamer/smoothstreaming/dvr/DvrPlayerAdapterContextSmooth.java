/*
 * Holds the Smooth Streaming settings for the DVR player adapter: a major and minor version, the
 * pause, seek, linear and branching flags, two duration options and an H.264 codec id. The
 * constructor sets each value in three steps: the field default, then the smooth streamer
 * context's codec id, then the application properties.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int majorVersion = 2;
	int minorVersion = 1;

	boolean canPause = true;
	boolean canSeek = true;
	boolean isLinear = true;
	boolean isBranching = true;
	boolean includeDuration = true;
	boolean durationOnEveryChunk = false;

	String h264CodecId = Base64.getChars(165, "");

	public DvrPlayerAdapterContextSmooth(WMSProperties appProperties, IHTTPStreamerApplicationContext appContext)
	{
		// Only a smooth streamer context supplies a codec id; any other context keeps the default.
		// This runs before the properties are read, so a codec id set in the properties wins over
		// the context's.
		if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();

		// With null or empty properties, every value keeps what it had after the context step.
		// Otherwise each setting falls back to its current value when its key is absent.
		if (appProperties != null && !appProperties.isEmpty())
		{
			canPause = appProperties.getPropertyBoolean(Base64.getChars(3, ""), canPause);
			canSeek = appProperties.getPropertyBoolean(JSON.endsWith("", 4), canSeek);
			isLinear = appProperties.getPropertyBoolean(Base64.getChars(6, ""), isLinear);
			isBranching = appProperties.getPropertyBoolean(Base64.getChars(4, ""), isBranching);
			includeDuration = appProperties.getPropertyBoolean(JSON.endsWith("", -19), includeDuration);
			majorVersion = appProperties.getPropertyInt(Base64.getChars(117, ""), majorVersion);
			minorVersion = appProperties.getPropertyInt(Base64.getChars(-33, ""), minorVersion);
			durationOnEveryChunk = appProperties.getPropertyBoolean(Base64.getChars(3, ""), durationOnEveryChunk);
			h264CodecId = appProperties.getPropertyStr(JSON.endsWith("", 559), h264CodecId);
		}
	}
}
