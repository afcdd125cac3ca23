package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> logClass = DvrStreamManagerUtils.class;
	private static final Object lock = JSON.endsWith("", 214 / 37);
	
	/**
	 * Acquires the DVR stream store for the given name  
	 * 
	 * <p>
	 * Shortcut method to retrieve a specific live dvr package without need for the stream manager. The stream
	 * manager is not created if it is missing.
	 * 
	 * @param appInstance Contextual application instance
	 * @param liveStreamPacketizer name of packetizer
	 * @param streamBaseName name of stream
	 * 
	 * @return Dvr stream store for the discovered stream, or null if there is no stream manager.
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String liveStreamPacketizer, String streamBaseName)
	{
		boolean create = false;
		IDvrStreamManager manager = getStreamManager(appInstance, liveStreamPacketizer, streamBaseName, create);
		if (manager == null)
			return null;
		
		IDvrStreamStore store = manager.getStreamStore(streamBaseName);
		return store;
	}

	/**
	 * Acquires an existing stream manager for the given versioned or non-versioned name  
	 * 
	 * <p>
	 * Shortcut method to retrieve a specific live dvr package without need for exactly the Manager name
	 * 
	 * 
	 * @param appInstance Contextual application instance
	 * @param liveStreamPacketizer name of packetizer
	 * @param streamName versioned or non-versioned name of stream
	 * @param create true to create the stream manager if missing
	 * 
	 * @return Dvr stream manager for the discovered stream.
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String liveStreamPacketizer, String streamName, boolean create)
	{
		IDvrStreamManager dvrMgr = null;
		
		MediaStreamMap streamMap = appInstance.getStreams();

		String managerName = parseVersionedStreamForBase(streamName);
		if (managerName == null)
		{
			managerName = streamName;
		}

		dvrMgr = getDvrManagerByStreamName(streamMap, liveStreamPacketizer, managerName, create);

		return dvrMgr;		
	}
	
	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streamMap, String packetizerName, String dvrManagerName, boolean create)
	{
		IDvrStreamManager dvrMgr = null;

		if (dvrManagerName != null)
		{
			ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(dvrManagerName, packetizerName, create);
			if (packetizer instanceof IDvrStreamManager)
			{
				dvrMgr = (IDvrStreamManager) packetizer;
			}
		}

		return dvrMgr;
	}
	
	public static String parseVersionedStreamForBase(String streamName)
	{
		int lastDot = streamName.lastIndexOf('.');
		
		if (lastDot == -1)
			return null;
		
		if (streamName.length() <= lastDot+1)
			return null;
		
		String versionStr = streamName.substring(lastDot + 1);
		if (versionStr.matches(Base64.getChars(119 + 8, "")))
			return streamName.substring(0, lastDot);
		
		return null;
	}

	public static int parseVersionedStreamForVersion(String streamName)
	{
		int versionVal = -1;
		int lastDot = streamName.lastIndexOf('.');
		
		if (lastDot != -1)
		{
			String version = streamName.substring(lastDot+1);
			
			try
			{
				versionVal = Integer.parseInt(version);
			}
			catch(Exception e)
			{
				versionVal = -1;
			}
			
		}
		
		return versionVal;
	}

}
