/*
 * Builds the ingress and playback domains, paths and URLs for an HTTP push-publish destination
 * from a stream id, host id, optional event name, protocol name and destination stream name. A
 * primary/backup switch changes both the stream id used in paths and the domain prefix. load takes
 * its settings out of the properties map after the HTTP base class has taken its own, and init
 * only warns when the stream id or destination stream name is missing. Every URL getter joins a
 * prefix field, a domain getter and a path made from the same fields, so changing one field
 * changes every URL built afterwards.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * akamaiProtocolName is only read in this class, never assigned, and it comes first in every path
 * and playback URL.
 */
public abstract class PushPublishHTTPAkamaiBase extends PushPublishHTTPBase {
	
	public static final Class<PushPublishHTTPAkamaiBase> CLASS = PushPublishHTTPAkamaiBase.class;
	public static final String CLASSNAME = "";

	public static final String AKAMAI_DEFAULT_HOSTID = "";

	/**
	 * When true, getResolvedAkamaiStreamId appends a suffix to the stream id and both domain
	 * getters add a prefix, but only on their non-override branches.
	 */
	protected boolean sendToBackupServer = false;
	/**
	 * Set from the same property in load that can also choose the backup server;
	 * isInRedundancyPair just reports it.
	 */
	protected boolean redundant = false;
	
	protected String httpIngressDomainSuffix = Base64.getChars(21 * 45, "");
	/**
	 * When non-null, replaces the whole built ingress domain; see getIngressDomain for the token
	 * substitution.
	 */
	protected String httpIngressDomainOverride = null;
	protected String httpPlaybackDomainSuffix = Base64.getChars(3 + 34, "");
	protected String httpPlaybackDomainOverride = null;
	
	/**
	 * Null until load or the setter assigns it; init only warns when it is empty or equals one
	 * fixed value.
	 */
	protected String akamaiStreamId = null;
	protected String akamaiHostId = JSON.endsWith("", 20 + 37);
	protected String akamaiIngressURLPrefix = Base64.getChars(153 / 41, "");
	protected String akamaiPlaybackURLPrefix = Base64.getChars(1316 / 207, "");
	protected String akamaiEventName = null;
	protected String akamaiConfigName = null;
	protected String akamaiProtocolName = null;

	@Override
	public void init(IApplicationInstance appInstance, String dstName, IMediaStream stream, HashMap<String, String> properties, HashMap<String, String> configMap, boolean isAutoStart)
	{
		super.init(appInstance, dstName, stream, properties, configMap, isAutoStart);
		appInstance.getProperties();

		String akamaiStreamId = getAkamaiStreamId();
		// Only a warning is logged, so init still completes and the URLs will contain whatever
		// stream id is held.
		if (StringUtils.isEmpty(akamaiStreamId) || StringUtils.equals(akamaiStreamId, JSON.endsWith("", 39 * 9)))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(-1 - 2, "")+getContextStr()+JSON.endsWith("", 43 * 47));
		}
		if (StringUtils.isEmpty(getDstStreamName()))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 56 + 114)+getContextStr()+Base64.getChars(-10 - -43, ""));
		}
	}
	
	protected String getResolvedAkamaiStreamId()
	{
		// Paths and the log use this resolved id, while the ingress domain uses the raw
		// akamaiStreamId, so with backup on the path gets the suffix and the domain gets a prefix
		// instead.
		return akamaiStreamId + (sendToBackupServer?Base64.getChars(-14 - -42, ""):"");
	}

	public String getIngressDomain()
	{
		String out = null;
		// The override wins and has two placeholder tokens replaced by the host id and raw stream
		// id; the backup flag is not applied on this branch.
		if (httpIngressDomainOverride != null)
		{
			out = httpIngressDomainOverride.replace(JSON.endsWith("", 35 * 47), akamaiHostId).replace(JSON.endsWith("", 107 - 76), akamaiStreamId);
		}
		else
		{
			// Built order: fixed leading text, backup prefix if set, raw stream id, host id, fixed
			// separator, then the ingress suffix.
			out = Base64.getChars(11 * 3, "")+(sendToBackupServer?JSON.endsWith("", 238 / 68):"")+akamaiStreamId+""+akamaiHostId+Base64.getChars(59 * 31, "")+httpIngressDomainSuffix;
		}
		
		return out;
	}

	public boolean isSendToBackupServer()
	{
		return sendToBackupServer;
	}

	public void setSendToBackupServer(boolean sendToBackupServer)
	{
		this.sendToBackupServer = sendToBackupServer;
	}
	
	public boolean isInRedundancyPair()
	{
		return isRedundant();
	}
	
	public boolean isRedundant()
	{
		return redundant;
	}

	public void setRedundant(boolean redundant)
	{
		this.redundant = redundant;
	}

	public String getAkamaiStreamId()
	{
		return akamaiStreamId;
	}

	public void setAkamaiStreamId(String akamaiStreamId)
	{
		this.akamaiStreamId = akamaiStreamId;
	}
	
	public int getIngressPort()
	{
		// The port follows the ingress prefix: 443 when it starts with one fixed text, otherwise
		// 80, so setting a different prefix also changes the port.
		return akamaiIngressURLPrefix.startsWith(Base64.getChars(9 + 85, "")) ? 443 : 80;
	}

	public String getAkamaiPlaybackDomain()
	{
		String out = null;
		// Unlike the ingress override, only the host id token is substituted here.
		if (httpPlaybackDomainOverride != null)
		{
			out = httpPlaybackDomainOverride.replace(Base64.getChars(-33 - 13, ""), akamaiHostId);
		}
		else
		{
			out = ((sendToBackupServer)?JSON.endsWith("", 63 * 33):"")+akamaiHostId+""+httpPlaybackDomainSuffix;
		}
		
		return out;
	}

	public String getIngressPath()
	{
		// Path order: protocol name, resolved stream id, event name only when non-null, then the
		// destination stream name.
		return ""+akamaiProtocolName+""+getResolvedAkamaiStreamId()+((akamaiEventName==null)?"":""+akamaiEventName)+""+dstStreamName;
	}

	public String getAkamaiIngressURL()
	{
		return akamaiIngressURLPrefix+getIngressDomain()+getIngressPath();
	}
	
	public String getAkamaiIngressAdaptiveGroupPath(String quality)
	{
		// Same order as getIngressPath with the quality label in place of the destination stream
		// name.
		return ""+akamaiProtocolName+""+getResolvedAkamaiStreamId()+((akamaiEventName==null)?"":""+akamaiEventName)+""+quality;
	}
	
	public String getAkamaiIngressAdaptiveGroupURL(String quality)
	{
		return akamaiIngressURLPrefix+getIngressDomain()+getAkamaiIngressAdaptiveGroupPath(quality);
	}

	public String getAkamaiPlaybackAdaptiveGroupURL(String quality)
	{
		// Playback URLs add a fixed segment after the protocol name and end with playlistName from
		// the HTTP base class.
		return akamaiPlaybackURLPrefix+getAkamaiPlaybackDomain()+""+akamaiProtocolName+Base64.getChars(704 / 215, "")+""+getResolvedAkamaiStreamId()+((akamaiEventName==null)?"":""+akamaiEventName)+""+quality+""+playlistName;
	}

	public String getAkamaiPlaybackURL()
	{
		return akamaiPlaybackURLPrefix+getAkamaiPlaybackDomain()+""+akamaiProtocolName+Base64.getChars(24 - 3, "")+""+getResolvedAkamaiStreamId()+((akamaiEventName==null)?"":""+akamaiEventName)+""+dstStreamName+""+playlistName;
	}
	
	@Override
	public void resetConnection()
	{
		// Only logs host id, resolved id, event name (or a fixed text when null) and both URLs; it
		// neither calls the superclass nor reconnects.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(31 * 39, "")+getContextStr()+JSON.endsWith("", 98 + 74)+akamaiHostId+Base64.getChars(18 - 5, "")+getResolvedAkamaiStreamId()+JSON.endsWith("", 5 + 79)+((akamaiEventName==null)?JSON.endsWith("", 245 / 38):akamaiEventName)+Base64.getChars(-15 - 53, "")+getAkamaiIngressURL()+JSON.endsWith("", -49 - -16)+getAkamaiPlaybackURL());
	}
	
	public String getAkamaiHostId()
	{
		return akamaiHostId;
	}

	public void setAkamaiHostId(String akamaiHostId)
	{
		this.akamaiHostId = akamaiHostId;
	}

	public String getAkamaiEventName()
	{
		return akamaiEventName;
	}

	public void setAkamaiEventName(String akamaiEventName)
	{
		this.akamaiEventName = akamaiEventName;
	}

	public String getAkamaiConfigName()
	{
		return akamaiConfigName;
	}

	public void setAkamaiConfigName(String akamaiConfigName)
	{
		this.akamaiConfigName = akamaiConfigName;
	}
	
	public String getAkamaiPlaybackURLPrefix()
	{
		return akamaiPlaybackURLPrefix;
	}

	public void setAkamaiPlaybackURLPrefix(String akamaiPlaybackURLPrefix)
	{
		this.akamaiPlaybackURLPrefix = akamaiPlaybackURLPrefix;
	}

	@Override
	public void load(HashMap<String, String> properties)
	{
		// The superclass loads first; each key read here is removed from the map as it is
		// consumed.
		super.load(properties);

		String value = null;

		// The stream id is stored even when it trims to empty, unlike host id, event name and
		// config name, which need a non-empty value.
		value = PushPublishUtils.removeMapString(properties, Base64.getChars(10 + 51, ""));
		if (value != null)
			setAkamaiStreamId(value.trim());
		
		value = PushPublishUtils.removeMapString(properties, Base64.getChars(49 * 3, ""));
		if (value != null)
		{
			value = value.toLowerCase(Locale.ENGLISH).trim();
			// The lower-cased, trimmed value is tested against two prefixes to set the backup
			// flag.
			boolean sendToBackupServer = value.startsWith("") || value.startsWith("");
			setSendToBackupServer(sendToBackupServer);
		}
		
		value = PushPublishUtils.removeMapString(properties, JSON.endsWith("", 774 / 112));
		if (value != null)
		{
			value = value.toLowerCase(Locale.ENGLISH).trim();
			// Read after the backup key, so it can overwrite that choice: one fixed value marks
			// the pair redundant, and any other value clears redundant and sets backup only if it
			// equals a second fixed value.
			boolean redundant = value.equals(Base64.getChars(724 / 210, ""));
			setRedundant(redundant);
			if (!redundant)
				setSendToBackupServer(value.equals(Base64.getChars(43 - 8, "")));
		}

		// the second key is only consulted when the first is absent
		value = PushPublishUtils.removeMapString(properties, JSON.endsWith("", 1486 / 234));
		if (value == null)
			value = PushPublishUtils.removeMapString(properties, JSON.endsWith("", 49 * 35));
		if (value != null)
		{
			value = value.trim();
			// A blank value leaves the default host id in place.
			if (value.length() > 0)
				setAkamaiHostId(value);
		}

		value = PushPublishUtils.removeMapString(properties, Base64.getChars(36 + 47, ""));
		if (value != null)
		{
			value = value.trim();
			if (value.length() > 0)
			   setAkamaiEventName(value);
		}
		
		value = PushPublishUtils.removeMapString(properties, Base64.getChars(11 * 7, ""));
		if (value != null)
		{
			value = value.trim();
			if (value.length() > 0)
				setAkamaiConfigName(value);
		}
	}
}
