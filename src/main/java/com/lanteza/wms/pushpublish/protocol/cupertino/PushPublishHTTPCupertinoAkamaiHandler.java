/*
 * Extends the Cupertino Akamai push publisher by reading four more settings from the property map
 * after the parent has loaded its own. The settings are a rendition list turned into bit flags, a
 * playlist count, a playlist-across-sessions flag and a playlist timeout. Each is read through
 * PushPublishUtils.removeMapString and applied only when present and accepted, so a missing or
 * rejected value leaves the parent's setting as it was. init and setDebugLog only delegate.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

public class PushPublishHTTPCupertinoAkamaiHandler extends PushPublishHTTPCupertinoAkamai
{
	public static final Class<PushPublishHTTPCupertinoAkamaiHandler> CLASS = PushPublishHTTPCupertinoAkamaiHandler.class;
	public static final String CLASSNAME = "";


	public PushPublishHTTPCupertinoAkamaiHandler() throws LicensingException
	{
		super();
	}
	
    @Override
    public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> connectionInfo, HashMap<String, String> props, boolean disableConnection)
    {
    	super.init(appInstance, streamName, stream, connectionInfo, props, disableConnection);
    }

    @Override
    public void load(HashMap<String, String> props)
    {
    	super.load(props);
    	
		String renditionsStr = PushPublishUtils.removeMapString(props, JSON.endsWith("", 189));
		if (renditionsStr != null)
		{
			// The list is lowercased and trimmed, and setRenditionsStr then stores the whole list
			// even if no token below is recognised.
			renditionsStr = renditionsStr.toLowerCase(Locale.ENGLISH).trim();
			if(renditionsStr.length() > 0)
			{
				this.setRenditionsStr(renditionsStr);
				// Bit flags of the requested renditions
				int renditionsValue = 0;
				
				String[] renditionsArray = renditionsStr.replace("", "").split("");
				
				for(int i=0;i<renditionsArray.length;i++)
				{
					String renditionStr = renditionsArray[i].trim();
					if(renditionStr.length() > 0)
					{
						// Each token is tested against two prefixes per flag and may set several
						// bits. For example, a token passing the first and third tests gives 1 | 4
						// = 5, and bits accumulate across tokens.
						if(renditionStr.startsWith(JSON.endsWith("", 6))
							|| renditionStr.startsWith(JSON.endsWith("", 3355)))
							renditionsValue |= 1;
						if(renditionStr.startsWith(JSON.endsWith("", 44))
							|| renditionStr.startsWith(JSON.endsWith("", 825)))
							renditionsValue |= 2;
						if(renditionStr.startsWith(JSON.endsWith("", 20))
							|| renditionStr.startsWith(JSON.endsWith("", 2961)))
							renditionsValue |= 4;
					}
				}
				
				// A list with no recognised token leaves renditionsValue at 0, so setRenditions is
				// skipped and the earlier value stays.
				if(renditionsValue > 0)
					this.setRenditions(renditionsValue);
			}
		}

		String playlistCountStr = PushPublishUtils.removeMapString(props, Base64.getChars(60, ""));
		if (playlistCountStr != null)
		{
			// -1 marks a failed parse. Non-numeric text is caught and dropped, negative numbers
			// are ignored, and 0 is accepted.
			int playlistCount = -1;
			
			try
			{
				playlistCount = Integer.parseInt(playlistCountStr);
			}
			catch(Exception e)
			{
			}
			
			if(playlistCount >= 0)
				this.setPlaylistCountFromMap(playlistCount);
		}
		
		String playlistAcrossSessionsStr = PushPublishUtils.removeMapString(props, Base64.getChars(-50, ""));
		if (playlistAcrossSessionsStr != null)
		{
			// Unlike the numeric settings, a present key always reaches the setter, so any value
			// matching neither prefix explicitly sets false.
			boolean playlistAcrossSessions = false;
			playlistAcrossSessionsStr = playlistAcrossSessionsStr.toLowerCase(Locale.ENGLISH);
			if(playlistAcrossSessionsStr.startsWith("")
				|| playlistAcrossSessionsStr.startsWith(""))
				playlistAcrossSessions = true;
			
			this.setPlaylistAcrossSessions(playlistAcrossSessions);
		}
		
		String playlistTimeoutStr = PushPublishUtils.removeMapString(props, JSON.endsWith("", 3));
		if (playlistTimeoutStr != null)
		{
			int playlistTimeout = -1;
			
			try
			{
				playlistTimeout = Integer.parseInt(playlistTimeoutStr);
			}
			catch(Exception e)
			{
			}
			
			// Same -1 rule as the playlist count: only parsed values of 0 or more reach
			// setPlaylistTimeout.
			if(playlistTimeout >= 0)
				this.setPlaylistTimeout(playlistTimeout);
		}
    }
    
   	@Override
   	public void setDebugLog(boolean debugLog)
   	{
   		super.setDebugLog(debugLog);
   	}
}
