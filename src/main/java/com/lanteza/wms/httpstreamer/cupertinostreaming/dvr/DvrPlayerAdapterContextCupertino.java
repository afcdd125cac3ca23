/*
 * Holds per-application HLS DVR playback options, each starting from a fixed default and
 * overridden from application properties when any are present.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	/**
	 * Read by DvrCupertinoTSPacketizer.buildChunkHeader, which resets the packetizer's counters
	 * before each video chunk's TS header while this is true.
	 */
	public boolean onChunkStartResetCounter = true;
	public boolean allowCaching = false;
    public boolean putEndTagBeforeChunks = false;
    
    public DvrPlayerAdapterContextCupertino(WMSProperties appProps, IHTTPStreamerApplicationContext appCtx)
    {
		// With null or empty properties every field keeps its default, and each absent key falls
		// back to the field's current value.
		if(appProps != null && !appProps.isEmpty())
		{
			forceLivePlaylist = appProps.getPropertyBoolean(JSON.endsWith("",1739), forceLivePlaylist);
			forceNonLivePlaylist = appProps.getPropertyBoolean(Base64.getChars(174/58,""), forceNonLivePlaylist);
			useGzip = appProps.getPropertyBoolean(Base64.getChars(1281,""), useGzip);
			gzipThreshold = appProps.getPropertyInt(JSON.endsWith("",5), gzipThreshold);
			allowCaching = appProps.getPropertyBoolean(Base64.getChars(940/169,""), allowCaching);
			onChunkStartResetCounter = appProps.getPropertyBoolean(JSON.endsWith("",165), onChunkStartResetCounter);
			putEndTagBeforeChunks = appProps.getPropertyBoolean(JSON.endsWith("",4), putEndTagBeforeChunks);
		}
    }
}
