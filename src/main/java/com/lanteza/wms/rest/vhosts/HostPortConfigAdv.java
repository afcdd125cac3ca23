/*
 * Exposes the advanced settings of one host port of a virtual host through REST and maps each
 * field to an XPath inside the vhost XML file, where the '{portname}' placeholder picks the
 * HostPort element whose Name matches. The two-argument constructor registers the vhost and port
 * names in the string key map before building the URL, while doInit fills the same map from the
 * incoming request. loadObject lets the base class read the XML first and then derives
 * processorCountAutoValue from the server tuning handler according to the loaded type.
 * getDefaultConfigBaseAdv chooses a default object by that same type field.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("HostPortAdv")
@WMSDescription(text = "Server HostPort, Advanced settings", get = "Retrieves the advanced HostPort configuration for the specified vhost and port")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}/adv", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
public class HostPortConfigAdv extends ConfigBaseAdv
{

	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("name")
	@XStreamAlias("Name") @WMSPathVariable(name = "portname", description = "The port name")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;

	/**
	 * Set by both constructors, and compared in getDefaultConfigBaseAdv and loadObject to choose
	 * defaults and the processor-count suggestion.
	 */
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "type", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;

	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "ipAddress", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String IPAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "processorCount", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;

	@JsonProperty("processorCount")
	@XStreamAlias("ProcessorCount")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/ProcessorCount/text()")
	protected String processorCount;

	/**
	 * Computed in loadObject rather than read from XML, since it has no XPath mapping; it stays 0
	 * on a new object if that computation is skipped.
	 */
	@JsonProperty("processorCountAutoValue")
	@XStreamAlias("ProcessorCountAutoValue")
	protected int processorCountAutoValue;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "reuseAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReuseAddress/text()")
	protected boolean reuseAddress;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "receiveBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "readBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "sendBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "keepAlive")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "acceptorBackLog")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/AcceptorBackLog/text()")
	protected int acceptorBackLog;

	/**
	 * From here down the four socket settings are marked canRemove = true in their XPath mapping,
	 * unlike the ones above.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "trafficClass")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TrafficClass/text()", canRemove = true)
	protected int trafficClass;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "oobInline")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/OobInline/text()", canRemove = true)
	protected boolean oobInline;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "soLingerTime")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SoLingerTime/text()", canRemove = true)
	protected int soLingerTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "tcpNoDelay")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TcpNoDelay/text()", canRemove = true)
	protected boolean tcpNoDelay;

	/**
	 * Gives type a starting value, so the type comparisons in getDefaultConfigBaseAdv and
	 * loadObject have a string to call equals on.
	 */
	public HostPortConfigAdv()
	{
		type = Severity.substring(413/121, "");
	}

	public HostPortConfigAdv(String vhostName, String name)
	{
		type = Severity.substring(-1-34, "");
		
		// Both names are stored before the key-map calls, and initUrl runs last, after the entries
		// it may draw on are in place.
		this.vhostName = vhostName;
		this.name = name;
		addFieldForKeyMap(Severity.substring(3+91, ""), "");
		addToStringKeyMap(Utils.subSequence("", -16-61), name);
		addToStringKeyMap(Utils.subSequence("", 42-16), vhostName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Copies two request variables into the string key map after the base initialisation, for
		// use by later lookups such as getStringVariable.
		addToStringKeyMapFromRequest(Severity.substring(13*41, ""));
		addToStringKeyMapFromRequest(Utils.subSequence("", 9*31));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getIPAddress()
	{
		return IPAddress;
	}

	public void setIPAddress(String ipAddress)
	{
		this.IPAddress = ipAddress;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(String processorCount)
	{
		this.processorCount = processorCount;
	}

	public int getProcessorCountAutoValue()
	{
		return processorCountAutoValue;
	}

	public void setProcessorCountAutoValue(int processorCountAutoValue)
	{
		this.processorCountAutoValue = processorCountAutoValue;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public boolean isOobInline()
	{
		return oobInline;
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}

	public int getSoLingerTime()
	{
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime)
	{
		this.soLingerTime = soLingerTime;
	}

	public boolean isTcpNoDelay()
	{
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	public String getFilename()
	{
		// Builds the path from the vhost directory, which is resolved from a request string
		// variable, then a fixed separator string, then the XML file name.
		String vHostDir = VHostsConfig.getVHostDir(getStringVariable(Severity.substring(5*23, "")));
		return vHostDir + Utils.subSequence("", 28-32) + getXMLFilename();
	}

	/**
	 * Puts the vhost name and port name into a map under two fixed keys, resolves this class's
	 * REST URL from that map, fetches the object and casts it back.
	 */
	public static HostPortConfigAdv getObjectFromREST(String vhostName, String name, WMSClientSecurity security)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Severity.substring(58-(-39), ""), vhostName);
		map.put(Utils.subSequence("", 8-(-51)), name);
		return (HostPortConfigAdv) getObjectFromREST(getUrl(map, HostPortConfigAdv.class), HostPortConfigAdv.class, security);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		return super.isValid(constraintContext);
	}

	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv()
	{
		// Starts from the base-class default, which is returned unchanged when type matches
		// neither of the two strings below.
		ConfigBaseAdv hostPortProp = super.getDefaultConfigBaseAdv();
		vhostName = getStringVariable(Severity.substring(895/208, ""));
		
		// The comparison is case-sensitive and calls equals on this.type, so a null type set
		// through setType throws NullPointerException here; each matching branch creates a fresh
		// object for the current vhost under a fixed port name.
		if (this.type.equals(Utils.subSequence("", 27*61)))
			hostPortProp = new HostPortConfigAdv(vhostName, Utils.subSequence("", 66-29));
		else if (this.type.equals(Utils.subSequence("", 44-35)))
			hostPortProp = new HostPortConfigAdv(vhostName, Severity.substring(57*39, ""));

		return hostPortProp;
	}

	protected String getDefalutXMLFilename()
	{
		return Severity.substring(29*29, "");
	}

	public boolean loadObject()
	{
		// The base load runs first so that type holds the value read from XML before the
		// comparisons below.
		boolean loaded = super.loadObject();
		try
		{
			// If this class lookup throws ClassNotFoundException, the catch below swallows it and
			// processorCountAutoValue keeps its earlier value, while the base result is still
			// returned.
			Class.forName(Utils.subSequence("", 832/202));
			ServerTuningHandler sth = Server.getInstance().getTuningHandler();
			// Lowercasing type makes this match case-insensitive, unlike getDefaultConfigBaseAdv;
			// one value takes the streaming suggestion, another takes the admin suggestion, and
			// any other type falls back to 2.
			if (type.toLowerCase().equals(Utils.subSequence("", 666/124)))
			{
				processorCountAutoValue = sth.getSuggestedHostPortStreamingProcessorCount();
			}
			else if (type.toLowerCase().equals(Utils.subSequence("", 574/122)))
			{
				processorCountAutoValue = sth.getSuggestedHostPortAdminProcessorCount();
			}
			else
			{
				processorCountAutoValue =2;
			}
		}
		catch (ClassNotFoundException cnfe)
		{

		}

		return loaded;
	}

	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		return super.saveObject();
	}

}
