/*
 * Builds the per-application settings an HTTP streamer reads while serving requests. init must run
 * first: it merges the streamer item's and the application's properties, then derives from them
 * the stream type, user headers, query-string parameters to strip, cache-control value,
 * incomplete-chunk response, session limit and origin mode. Its last step resolves the repeater
 * media caster definition from the stream type. After init, callers read these values through the
 * getters or override them through the setters. The query-string removal set is the only state
 * guarded by a lock, and both methods that touch it take that lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	private static final Class<HTTPStreamerApplicationContextBase> loggerClass = HTTPStreamerApplicationContextBase.class;
	public static final String DEFAULT_ORIGINMODE = "";
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Filled only by init, from the item's properties first and then the application's, so an
	 * application value can replace an item value under the same key.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = true;
	/**
	 * 0 is the starting mode and 2 is the only value isHTTPOriginOn treats as on. init may set 0,
	 * 1 or 2.
	 */
	protected int httpOriginMode = 0;
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	/**
	 * Used as its own lock object by addQueryStrRemoveList and filterQueryStr.
	 */
	protected Set<String> queryStrRemoveList = new HashSet<String>();
	protected String cacheControlStatus4xx = null;
	protected int responseOnIncompleteChunk = 0;
	protected int maxHTTPSessionsPerTCPSession = 0;
	
	public HTTPStreamerApplicationContextBase()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// configure application settings
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		properties.putAll(httpStreamerItem.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());
		
		// setup stream source
		streamTypeStr = properties.getPropertyStr(Base64.getChars(15 - 41, ""));
		// The first lookup's result is passed as the default here, so it survives only when this
		// second key is absent.
		streamTypeStr = properties.getPropertyStr(Base64.getChars(120 - 20, ""), streamTypeStr);
		// The field's current value, 0 unless changed, is the fallback when the property is
		// missing. The same pattern at the lines below keeps the initializers true, null and 0 as
		// defaults.
		maxHTTPSessionsPerTCPSession = properties.getPropertyInt(Base64.getChars(57 * 53, ""), maxHTTPSessionsPerTCPSession);
		
		// setup user headers
		String httpHeadersStr = properties.getPropertyStr(JSON.endsWith("", 65 + 81), null);
		if (httpHeadersStr != null)
		{
			// The raw header string is parsed into name/value pairs and added to any headers
			// already set.
			Map<String, String> httpHeadersMap = expandHTTPHeadersStr(httpHeadersStr);
			userHTTPHeaders.putAll(httpHeadersMap);
		}

		// setup context
		streamDomainProtectionActive = properties.getPropertyBoolean(JSON.endsWith("", 5 + 51), streamDomainProtectionActive);
		cacheControlStatus4xx = properties.getPropertyStr(JSON.endsWith("", 893 / 192), cacheControlStatus4xx);
		responseOnIncompleteChunk = properties.getPropertyInt(Base64.getChars(567 / 141, ""), responseOnIncompleteChunk);
		
		// setup query string parameters to remove
		String qstrRemoveStr = properties.getPropertyStr(Base64.getChars(-40 - -60, ""), null);
		if (qstrRemoveStr != null)
		{
			// A missing property leaves the removal set as it is.
			addQueryStrRemoveStr(qstrRemoveStr);
		}

		// setup origin wiring
		String originModeStr = properties.getPropertyStr(Base64.getChars(619 / 204, ""), DEFAULT_ORIGINMODE);
		// Because the default is empty, a missing property skips this block and leaves
		// httpOriginMode unchanged. Matching is by prefix on the lower-cased value, the first
		// matching branch wins, and an unmatched value also leaves the mode as it was.
		if (originModeStr != null && !originModeStr.isEmpty())
		{
			String originModeStrLower = originModeStr.toLowerCase();
			if (originModeStrLower.startsWith(Base64.getChars(59 * 61, "")))
			{
				httpOriginMode = 0;
			}
			else if (originModeStrLower.startsWith(JSON.endsWith("", 44 + 83)))
			{
				httpOriginMode = 2;
			}
			else if (originModeStrLower.startsWith(JSON.endsWith("", 586 / 130)))
			{
				httpOriginMode = 1;
			}
		}
		
		// originId is computed only when origin mode is on, and is used only in the log messages
		// below.
		String originId = "";
		if (isHTTPOriginOn())
		{
			originId = this.getClass().getName();
			if (originId == null)
				originId = Base64.getChars(62 + 112, "");
			int pos = originId.lastIndexOf("");
			if (pos >= 0)
				originId = originId.substring(pos+1);
		}
		
		// check wiring
		if (isHTTPOriginOn())
		{
			try
			{
				String tCallId = (String)MediaStreamBase.sinfo.get("");
				byte tLicKey[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			    String clientLic = RTMPRequestAdapter.fS(tLicKey,tCallId);
			    if (clientLic.indexOf(JSON.endsWith("", 47 * 41)+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && clientLic.indexOf(""+ ((String)MediaStreamBase.sinfo.get(JSON.endsWith("", 49 + 81))) + ""+ RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
			    {
			    	httpOriginMode = 0;
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(588 / 101, "")+appInstance.getContextStr()+JSON.endsWith("", 7 * 29)+originId);
			    }
			}
			catch(Exception e)
			{
			}
		}
		
		// Tested again after the check, so the info line is logged only if origin mode is still
		// on.
		if (isHTTPOriginOn())
		{
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 344 / 89)+appInstance.getContextStr()+Base64.getChars(18 - 5, "")+originId);
		}
		
		// Runs last, so it uses the final streamTypeStr after both property lookups.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}

	public static Map<String, String> expandHTTPHeadersStr(String httpHeadersStr)
	{
		return HTTPUtils.expandHTTPHeadersStr(httpHeadersStr);
	}

	/**
	 * Starts from a default caster id, then lets the stream type's properties and then the
	 * application's stream properties override it in turn, so the application setting wins. The
	 * resulting id is looked up in the virtual host's caster list. Any exception along the way
	 * makes the method return null.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem mediaCasterDef = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamTypeDef = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			String mediaCasterId = Base64.getChars(-46 - 40, "");
			mediaCasterId = streamTypeDef.getProperties().getPropertyStr(Base64.getChars(27 * 23, ""), mediaCasterId);
			mediaCasterId = appInstance.getStreamProperties().getPropertyStr(JSON.endsWith("", 98 + 41), mediaCasterId);
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterId);
		}
		catch(Exception e)
		{
		}
		return mediaCasterDef;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}
	
	@Override
	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}
	
	@Override
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	@Override
	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	@Override
	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	@Override
	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	@Override
	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	@Override
	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}

	@Override
	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}

	@Override
	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}

	@Override
	public boolean isHTTPOriginOn()
	{
		// Modes 0 and 1 both count as off here.
		return (httpOriginMode == 2);
	}

	@Override
	public void setUserHTTPHeader(String name, String value)
	{
		userHTTPHeaders.put(name,value);
	}
	
	@Override
	public Map<String, String> getUserHTTPHeaders()
	{
		// Returns a fresh map, so callers can change the result without touching this context's
		// headers. setUserHTTPHeader writes to the underlying map directly.
		Map<String, String> mapCopy = new HashMap<String, String>();
		mapCopy.putAll(userHTTPHeaders);
		return mapCopy;
	}

	@Override
	public void addQueryStrRemoveList(String name)
	{
		synchronized(queryStrRemoveList)
		{
			queryStrRemoveList.add(name);
		}
	}
	
	protected void addQueryStrRemoveStr(String str)
	{
		// A null string adds nothing. Each piece between delimiters is trimmed, and blank pieces
		// are dropped, so surrounding spaces and doubled delimiters add no empty names.
		if (str != null)
		{
			String[] paramList = str.split(Base64.getChars(82 + 1, ""));
			for(int i=0; i<paramList.length; i++)
			{
				String param = paramList[i].trim();
				if (param.length() > 0)
					addQueryStrRemoveList(param);
			}
		}
	}

	@Override
	public Map<String, String> filterQueryStr(Map<String, String> queryStr)
	{
		// With an empty removal set, the caller's own map is returned as is. Otherwise a copy is
		// returned with the listed keys removed, so the input is never changed. For example, {a=1,
		// b=2} with the set {b} gives {a=1}. The lock is held for the whole copy.
		synchronized(queryStrRemoveList)
		{
			if (queryStrRemoveList.size() <= 0)
				return queryStr;
			
			Map<String, String> mapCopy = new HashMap<String, String>();
			mapCopy.putAll(queryStr);
			
			Iterator<String> keyIter = queryStrRemoveList.iterator();
			while(keyIter.hasNext())
			{
				String key = keyIter.next();
				mapCopy.remove(key);
			}
			return mapCopy;
		}
	}
	
	@Override
	public String getCacheControlStatus4xx()
	{
		return cacheControlStatus4xx;
	}

	@Override
	public void setCacheControlStatus4xx(String cacheControlStatus4xx)
	{
		this.cacheControlStatus4xx = cacheControlStatus4xx;
	}

	@Override
	public int getResponseOnIncompleteChunk()
	{
		return responseOnIncompleteChunk;
	}

	@Override
	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk)
	{
		this.responseOnIncompleteChunk = responseOnIncompleteChunk;
	}

	@Override
	public int getMaxHTTPSessionsPerTCPSession()
	{
		return maxHTTPSessionsPerTCPSession;
	}

	@Override
	public void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession)
	{
		this.maxHTTPSessionsPerTCPSession = maxHTTPSessionsPerTCPSession;
	}

}
