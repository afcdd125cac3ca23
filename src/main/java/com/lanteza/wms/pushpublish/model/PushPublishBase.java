/*
 * Holds the settings shared by push-publish targets, such as credentials, host, port, stream
 * names, timecode and debug flags, and fills them from string maps. init copies the resolved and
 * unresolved maps and passes each copy to load, which pulls known keys out with
 * PushPublishUtils.removeMapString and hands each value to a setter that ignores null. When debug
 * is on, init then logs whichever keys load did not consume, and last it registers the sending
 * counter with the commons-modeler registry. Sessions made by createPushPublishSession point back
 * to this object.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.modeler.Registry;
import org.w3c.dom.Element;

public abstract class PushPublishBase implements IPushPublish
{
	public final static Class<PushPublishBase> CLASS = PushPublishBase.class;
	public final static String CLASSNAME = "";
	
	protected int pushPublishType = 0;
	protected IOPerformanceCounter sendingPerfomance = new IOPerformanceCounter();
	protected boolean pushPublishStreamDebug = false;
	protected int reconnectWaitTime = 0;
	
	protected int mapFileIndex;
	
	public PushPublishBase()
	{
		// The properties field is declared below this constructor, but Java runs all field
		// initializers before the constructor body, so it is already non-null here.
		properties.put(Base64.getChars(495 / 119, ""),getPushPublishVersionStr());
	}
	
	protected WMSProperties properties = new WMSProperties();
	
	
	private boolean adaptiveStreaming = false;
	protected String userName = null;
	protected String password = null;
	protected IApplicationInstance appInstance = null;
	protected String srcStreamName = null;
	protected IMediaStream srcStream = null;
	protected String dstStreamName = null;
	protected String hostname = null;
	protected InetAddress inetAddr;
	protected int port = 1935;
	protected String mImplementation = null;
	
	protected String mType;

	protected boolean sendOriginalTimecodes = true;
	protected long originalTimecodeThreshold = 0;
	
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> resolvedPushPublishMap, HashMap<String, String> unresolvedPushPublishMap, boolean pushPublishStreamDebug)
	{
		setAppInstance(appInstance);

		// load and removeMapString work on this copy, so the caller's map is not changed.
		HashMap<String, String> resolvedPropMap = new HashMap<String, String>(resolvedPushPublishMap);

		// reset default properties
		setSendOriginalTimecodes(false);
		setOriginalTimecodeThreshold(0);

		load(resolvedPropMap);
		
		// The argument can only switch debug on; a debug key loaded from the map stays true even
		// if this argument is false.
		if (pushPublishStreamDebug)
			this.pushPublishStreamDebug = true;
		
		PushPublishUtils.removeMapString(resolvedPropMap, JSON.endsWith("", 47 * 47));
		PushPublishUtils.removeMapString(resolvedPropMap, JSON.endsWith("", 22 - 63));

		// Any keys still in the copy were not read by load or removed above.
		if(this.pushPublishStreamDebug)
		{
			Set<String> keys = resolvedPropMap.keySet();
			for(String s : keys)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 51 * 21)+s);										
			}
		}
		
		HashMap<String, String> unresolvedPropMap = new HashMap<String, String>(unresolvedPushPublishMap);
		
		// The unresolved map is loaded second, so a key present in both maps takes its value from
		// this one, because every setter overwrites with any non-null value.
		load(unresolvedPropMap);
		
		PushPublishUtils.removeMapString(unresolvedPropMap, JSON.endsWith("", 51 * 3));
		PushPublishUtils.removeMapString(unresolvedPropMap, Base64.getChars(15 + 93, ""));

		if(this.pushPublishStreamDebug)
		{
			Set<String> keys = unresolvedPropMap.keySet();
			for(String s : keys)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(15 * 13, "")+s);										
			}
		}

		setSrcStreamName(srcStreamName);
		
		this.srcStream = srcStream;

		try
		{
			// The MBean name is built from the application name, the instance name and the source
			// stream name, so each pushed stream gets its own counter entry.
			String _mbeanName = JSON.endsWith("", 9 * 15)+appInstance.getApplication().getName()+JSON.endsWith("", 1 + 102)+appInstance.getName()+Base64.getChars(33 - 18, "")+srcStreamName+Base64.getChars(51 * 59, "");
			Registry.getRegistry(null, null).registerComponent(sendingPerfomance, _mbeanName, sendingPerfomance.getClass().getName());
		}
		catch (Exception e)
		{
			// A registration failure is only logged. The fields set earlier keep their values, and
			// init returns normally.
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 85 + 69)+e.getMessage());
			if (this.pushPublishStreamDebug)
				e.printStackTrace();
		}	
	}
	
	public String getImplementation()
	{
		return mImplementation;
	}

	public void setImplementation(String implementation)
	{
		if(implementation==null)
			return;
		this.mImplementation = implementation;
	}
	
	@Override
	public String getContextStr() {
		return CLASSNAME;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	protected String getConfigDataOrDefault(Element configData, String tagName, String defaultValue)
	{
		String value = XMLUtils.getNodeValueByTagName(configData, tagName);
		if (value == null)
			return defaultValue;
		return value;
	}

	/**
	 * A missing tag gives a null string, and Integer.parseInt(null) throws NumberFormatException,
	 * so both a missing tag and a non-numeric one return defaultValue.
	 */
	protected int getConfigDataOrDefault(Element configData, String tagName, int defaultValue)
	{
		String defaultStr = XMLUtils.getNodeValueByTagName(configData, tagName);
		
		try
		{
			return Integer.parseInt(defaultStr);
		}
		catch (NumberFormatException nfe)
		{
			if (pushPublishStreamDebug)
				nfe.printStackTrace();
		}
		return defaultValue;
	}

	/**
	 * The default is used only when the tag is absent. Any present value other than "true" in any
	 * case parses to false.
	 */
	protected boolean getConfigDataOrDefault(Element configData, String tagName, boolean defaultValue)
	{
		String value = XMLUtils.getNodeValueByTagName(configData, tagName);
		if (value != null)
			return Boolean.parseBoolean(value);

		return defaultValue;
	}

	public boolean isAdaptiveStreaming()
	{
		return adaptiveStreaming;
	}

	public void setAdaptiveStreaming(boolean adaptiveStreaming)
	{
		this.adaptiveStreaming = adaptiveStreaming;
	}

	/**
	 * A false value leaves the timecode settings untouched. A true value turns original timecodes
	 * on with a threshold of 1*1024*1024 = 1048576.
	 */
	private final void loadAdaptiveStreaming(String adaptiveStreaming)
	{
		if(adaptiveStreaming==null)
			return;
		this.adaptiveStreaming = (Boolean.parseBoolean(adaptiveStreaming));
		if(this.adaptiveStreaming)
		{
			setSendOriginalTimecodes(true);
			setOriginalTimecodeThreshold(1*1024*1024);
		}
	}
	
	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}
	
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}
	
	private void loadSendOriginalTimecodes(String sendOriginalTimecodes)
	{
		if(sendOriginalTimecodes==null)
			return;
		this.sendOriginalTimecodes = Boolean.parseBoolean(sendOriginalTimecodes); 	
	}
	
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}
	
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	/**
	 * Example: "0x100" becomes 256 through getNumberFromString, while an empty or unparsable
	 * string sets the threshold to 0 rather than leaving it unchanged.
	 */
	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold)
	{
		if(originalTimecodeThreshold==null)
			return;
		this.originalTimecodeThreshold = getNumberFromString(originalTimecodeThreshold);
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		if(userName==null)
			return;
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		if(password==null)
			return;
		this.password = password;
	}

 	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
 	public String getSrcStreamName()
	{
		return srcStreamName;
	}
 	
	@Override
	public void setSrcStreamName(String srcStreamName)
	{
		if(srcStreamName==null)
			return;
		this.srcStreamName = srcStreamName;
	}
 	
	@Override
	public String getDstStreamName()
	{
		return dstStreamName;
	}
 	
	@Override
	public void setDstStreamName(String dstStreamName)
	{
		if(dstStreamName==null)
			return;
		this.dstStreamName = dstStreamName;
	}

	/**
	 * Sets the source stream name, just like setSrcStreamName.
	 */
	@Override
	public void setStreamName(String srcStreamName)
	{
		if(srcStreamName==null)
			return;
 		this.srcStreamName = srcStreamName;
	}

	@Override
	public String getHostname()
	{
		return hostname;
	}

	@Override
	public void setHost(String hostName)
	{
		if(hostName==null)
			return;
		this.hostname = hostName;	
	}
	
	/**
	 * Same effect as setHost; both ignore null.
	 */
	@Override
	public void setHostname(String hostName)
	{
		if(hostName==null)
			return;
		this.hostname = hostName;		
	}
 	
	@Override
	public void setDebugLog(boolean enabled)
	{
		this.pushPublishStreamDebug = enabled;
	}

	private void loadDebugLog(String enabled)
	{
		if(enabled!=null)
			pushPublishStreamDebug = Boolean.parseBoolean(enabled.toLowerCase(Locale.ENGLISH)); 	
	}

	@Override
 	public int getPort()
	{
		return port;
	}

	@Override
	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * An empty or unparsable string sets the port to 0. It does not keep the 1935 default.
	 */
	@Override
	public void setPort(String port)
	{
		if(port==null)
			return;
		this.port = getNumberFromString(port);
	}

	/**
	 * The result is ReleaseInfo's version and build number followed by a suffix made from JVM
	 * system properties. A property that is not set is concatenated as the text "null".
	 */
	public static String getPushPublishVersionStr()
	{
		String productVersionString = "";
		if (productVersionString.length() > 0)
			productVersionString += JSON.endsWith("", 98 - 25);
		productVersionString += System.getProperty(Base64.getChars(554 / 132, "")) + JSON.endsWith("", 43 * 51) + System.getProperty(JSON.endsWith("", -1 - 9)) + Base64.getChars(86 + 38, "") + System.getProperty(JSON.endsWith("", 1010 / 191));

		if (productVersionString.length() > 0)
			productVersionString += Base64.getChars(991 / 155, "");
		productVersionString += System.getProperty(Base64.getChars(129 / 33, "")) + JSON.endsWith("", 54 - -61) + System.getProperty(JSON.endsWith("", 57 * 27)) + JSON.endsWith("", 111 + 57) + System.getProperty(Base64.getChars(-5 - 51, "")) + Base64.getChars(33 - 27, "") + System.getProperty(Base64.getChars(43 * 21, "")) + Base64.getChars(49 - 28, "") + System.getProperty(Base64.getChars(1098 / 200, ""));

		// The last pair is appended only when both properties exist, because calling toLowerCase
		// on a missing (null) property would throw NullPointerException.
		if (System.getProperty(Base64.getChars(152 / 35, "")) != null && System.getProperty(Base64.getChars(5 * 17, "")) != null)
		{
			if (productVersionString.length() > 0)
				productVersionString += Base64.getChars(420 / 91, "");
			productVersionString += System.getProperty(Base64.getChars(85 - 81, "")).toLowerCase() + "" + System.getProperty(Base64.getChars(45 * 13, "")).toLowerCase();
		}

		if (productVersionString.length() > 0)
			productVersionString = JSON.endsWith("", 1151 / 175) + productVersionString + "";

		return Base64.getChars(36 - -60, "") + ReleaseInfo.getVersion() + JSON.endsWith("", 39 - -8) + ReleaseInfo.getBuildNumber() + productVersionString;
	}
	
	/**
	 * For each key, load removes it from data and passes the value on. When a key is absent the
	 * setter gets null and the field keeps its current value. Order matters. Adaptive streaming is
	 * applied before the threshold and send-original-timecodes keys, so explicit values for those
	 * two override what adaptive streaming set. For example, adaptive true with threshold "500"
	 * ends with 500.
	 */
	public void load(HashMap<String, String> data)
	{
		loadDebugLog(PushPublishUtils.removeMapString(data, JSON.endsWith("", 210 / 42)));
		setHost(PushPublishUtils.removeMapString(data, Base64.getChars(-5 - 23, "")));
		loadAdaptiveStreaming(PushPublishUtils.removeMapString(data, JSON.endsWith("", 49 * 37)));
		setImplementation(PushPublishUtils.removeMapString(data, Base64.getChars(37 * 39, "")));
		setOriginalTimecodeThreshold(PushPublishUtils.removeMapString(data, JSON.endsWith("", 9 + 18)));
		setPassword(PushPublishUtils.removeMapString(data, Base64.getChars(115 - 46, "")));
		setPort(PushPublishUtils.removeMapString(data, Base64.getChars(93 + 54, "")));
		loadSendOriginalTimecodes(PushPublishUtils.removeMapString(data, Base64.getChars(6 + 44, "")));
		setDstStreamName(PushPublishUtils.removeMapString(data, Base64.getChars(55 * 17, "")));
		setType(PushPublishUtils.removeMapString(data, JSON.endsWith("", 1301 / 249)));
		setUserName(PushPublishUtils.removeMapString(data, JSON.endsWith("", 56 - 29)));
		// Unlike the port, a non-numeric map file index throws NumberFormatException out of load
		// and init.
		setMapFileIndex(PushPublishUtils.removeMapString(data, Base64.getChars(-45 - 43, "")));
	}

	private final void setType(String type)
	{
		if(type==null)
			return;
		this.mType = type;
	}
	

	/**
	 * Integer.decode accepts a sign, decimal digits, "0x", "0X" or "#" hex, and a leading 0 for
	 * octal. So "010" gives 8 and "0x1F" gives 31. Null, empty or invalid input gives 0, and the
	 * initial -1 is always replaced.
	 */
	protected static int getNumberFromString(String number)
	{
		if(number==null || number.length()<1)
			return 0;

		int retVal = -1;
		try
		{
			retVal = Integer.decode(number);
		}
		catch (NumberFormatException nfe)
		{
			retVal = 0;
		}

		return retVal;
	}

	@Override
	public int getMapFileIndex()
	{
		return mapFileIndex;
	}

	@Override
	public void setMapFileIndex(String index)
	{
		if(index==null)
			return;
		this.mapFileIndex = Integer.parseInt(index);
	}
	
	@Override
	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}
	
	@Override
	public void setReconnectWaitTime(int reportWaitTime)
	{
		this.reconnectWaitTime = reportWaitTime;
	}

	/**
	 * Reports the output byte rate of the counter that init registered.
	 */
	public double getBandwidth()
	{
		return sendingPerfomance.getFileOutBytesRate();
	}

	@Override
	public int getPushPublishType()
	{
		return pushPublishType;
	}

	@Override
	public IPushPublishSession createPushPublishSession()
	{
		// The new session gets a reference to this object, so it reads the live configuration
		// rather than a snapshot.
		IPushPublishSession pushPublishSession = new PushPublishSessionBase();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}

	@Override
	public IMediaStream getSrcStream()
	{
		return srcStream;
	}

	@Override
	public void setSrcStream(IMediaStream stream)
	{
		srcStream = stream;
	}
}
