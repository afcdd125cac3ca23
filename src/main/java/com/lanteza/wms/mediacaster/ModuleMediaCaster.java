/*
 * Keeps MediaCaster streams acquired on behalf of an application instance, so they stay open even
 * with no client connected, and offers client-callable requests to inspect, reset, shut down,
 * acquire and release them. Acquire and release share the holders map, keyed by stream name, which
 * counts each stream's outstanding acquires. Each request reads the stream name from parameter
 * index 3. When the application stops, every outstanding acquire is released and the map is
 * emptied.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp{
	
	/**
	 * One stream acquired through this module; refCount is the number of acquires not yet
	 * released.
	 */
	class MediaCasterHolder
	{
		int refCount = 0;
		String streamName = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(String streamName, String streamType, MediaCasterStreamItem streamItem)
		{
			this.streamName = streamName;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}
	
	/**
	 * Keyed by stream name; every access in this class is synchronized on the map itself.
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	
	/**
	 * 
	 * This manages the lifecycle of the application to force MediaCaster streams
	 * to be locked to the application instance, even if no client is connected.
	 *
	 */
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.endsWith("", 123 + 65) + appInstance.getApplication().getName() + "" + appInstance.getName());
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.getChars(9 * 37, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
		
		// if the application is shutting down, make sure all the streams are released.
		synchronized(holders)
		{
			Iterator<MediaCasterHolder> holderIterator = holders.values().iterator();
			while(holderIterator.hasNext())
			{
				MediaCasterHolder holder = holderIterator.next();
				// Releases once per outstanding acquire, so a stream acquired three times gets
				// three release calls before the map is cleared.
				while(holder.refCount > 0)
				{
					getLogger().info(Base64.getChars(77 + 18, "") + holder.streamName);
					holder.streamItem.release();
					holder.refCount--;
				}
			}
			
			holders.clear();
		}
	}
	
	/**
	 * Replies with the stream's lock count, or 0 when no MediaCaster of that name exists.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		
		int lockCount = 0;
		if(streamItem != null)
			lockCount = streamItem.getLockCount();
		else
			getLogger().info(Base64.getChars(7 * 19, "") + streamName);
		
		sendResult(client, params, lockCount);		
	}
	
	/**
	 * Replies with the stream's player count, or 0 when the name is unknown.
	 */
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		
		int playerCount = 0;
		if(streamItem != null)
			playerCount = streamItem.getPlayerCount();
		else
			getLogger().info(JSON.endsWith("", 1155 / 219) + streamName);
		
		sendResult(client, params, playerCount);		
	}
	
	/**
	 * Replies with an AMF array of every MediaCaster stream name; an empty list yields an empty
	 * array.
	 */
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray paramsOut = new AMFDataArray();
		
		List<String> streamNames = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		for(String streamName: streamNames)
			paramsOut.add(new AMFDataItem(streamName));
		
		sendResult(client, params, paramsOut);		
	}
	
	/**
	 * Sends no reply; an unknown name is only logged.
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		
		if(streamItem != null)
			streamItem.reset();
		else
			getLogger().info(Base64.getChars(-31 - -25, "") + streamName);
	}
	
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		
		if(streamItem != null)
			streamItem.shutdown(false);
		else
			getLogger().info(Base64.getChars(109 - 71, "") + streamName);
	}
	
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);
		// The type is an optional fifth parameter; when omitted, a first acquire falls back to the
		// application instance's stream type.
		String mediaCasterType = params.size() > 4 ? params.getString(4) : null;
		
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(mediaCasterName);
			
			if(holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				
				if(mediaCasterType == null)
					mediaCasterType = appInstance.getStreamType();
				
				MediaCasterStreamItem streamItem = appInstance.getMediaCasterStreams().acquire(mediaCasterName, mediaCasterType);
				// A failed acquire stores no holder, so a later release of this name only logs an
				// error.
				if(streamItem != null)
				{
					holder = new MediaCasterHolder(mediaCasterName, mediaCasterType, streamItem);
					holder.refCount++;
					holders.put(mediaCasterName, holder);
				}
				else
					getLogger().error(JSON.endsWith("", 392 / 57) + mediaCasterName + Base64.getChars(-11 - 61, "") + mediaCasterType + JSON.endsWith("", 469 / 146));
			}
			else
			{
				// A repeat acquire reuses the holder and ignores any type passed now; e.g. a
				// second call takes refCount from 1 to 2.
				holder.streamItem.acquire();
				holder.refCount++;
			}

			if(holder != null)
				getLogger().info(JSON.endsWith("", 30 - -28) + mediaCasterName + JSON.endsWith("", 229 / 68) + mediaCasterType + Base64.getChars(1084 / 170, ""));
		}
	}
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(3);

		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(mediaCasterName);
			// A name never acquired here, or already fully released, makes no release call.
			if(holder != null)
			{
				holder.streamItem.release();
				holder.refCount--;
				
				// Dropping the holder at zero means the next acquire starts over with a fresh
				// acquire by name and type; e.g. two acquires then two releases go 2 to 1, then 1
				// to 0 and removal.
				if(holder.refCount == 0)
					holders.remove(mediaCasterName);

				getLogger().info(JSON.endsWith("", 35 * 61) + mediaCasterName + JSON.endsWith("", 61 - 5));
			}
			else
				getLogger().error(JSON.endsWith("", 295 / 85) + mediaCasterName + JSON.endsWith("", 773 / 127));
		}
	}
}
