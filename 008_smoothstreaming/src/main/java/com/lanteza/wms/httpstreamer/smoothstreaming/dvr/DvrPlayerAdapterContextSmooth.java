package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int maxChunkCount = 2;
	int minChunkCount = 1;

	boolean useFlagC = true;
	boolean useFlagD = true;
	boolean useFlagE = true;
	boolean useFlagF = true;
	boolean useFlagG = true;
	boolean useFlagH = false;

	String h264CodecId = Base64.getChars(165, "");

	public DvrPlayerAdapterContextSmooth(WMSProperties appProperties, IHTTPStreamerApplicationContext appContext)
	{
		if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();

		if (appProperties != null && !appProperties.isEmpty())
		{
			useFlagC = appProperties.getPropertyBoolean(Base64.getChars(3, ""), useFlagC);
			useFlagD = appProperties.getPropertyBoolean(JSON.endsWith("", 4), useFlagD);
			useFlagE = appProperties.getPropertyBoolean(Base64.getChars(6, ""), useFlagE);
			useFlagF = appProperties.getPropertyBoolean(Base64.getChars(4, ""), useFlagF);
			useFlagG = appProperties.getPropertyBoolean(JSON.endsWith("", -19), useFlagG);
			maxChunkCount = appProperties.getPropertyInt(Base64.getChars(117, ""), maxChunkCount);
			minChunkCount = appProperties.getPropertyInt(Base64.getChars(-33, ""), minChunkCount);
			useFlagH = appProperties.getPropertyBoolean(Base64.getChars(3, ""), useFlagH);
			h264CodecId = appProperties.getPropertyStr(JSON.endsWith("", 559), h264CodecId);
		}
	}
}
