package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias(value="VHostAdv")
@WMSDescription(text="Server VHost, Advanced settings", get="Retrieves the specified advanced VHost configuration", put="Updates the specified advanced VHost configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/adv", restVerbs="GET,PUT", xmlFilename="VHost.xml")
public class VHostConfigAdv extends ConfigBaseAdv
{
	@XStreamOmitField
	protected String vhostName;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="idleFrequency", sectionName="NetConnections", hasDefault=true, defaultInt=250)
	@WMSXMLVariable(xpath="/Root/VHost/NetConnections/IdleFrequency/text()")
	protected int idleFrequency;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="receiveBufferSize", sectionName="NetConnections")
	@WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="readBufferSize", sectionName="NetConnections")
	@WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="sendBufferSize", sectionName="NetConnections")
	@WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="keepAlive", sectionName="NetConnections")
	@WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="trafficClass", sectionName="NetConnections", hasDefault=true, defaultInt=1234567890)
	@WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/TrafficClass/text()", canRemove=true)
	protected int trafficClass;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="oobInline", sectionName="NetConnections")
	@WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/OobInline/text()", canRemove=true)
	protected boolean oobInline;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="soLingerTime", sectionName="NetConnections")
	@WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/SoLingerTime/text()", canRemove=true)
	protected int soLingerTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="tcpNoDelay", sectionName="NetConnections")
	@WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/TcpNoDelay/text()", canRemove=true)
	protected boolean tcpNoDelay;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="acceptorBackLog", sectionName="NetConnections")
	@WMSXMLVariable(xpath="/Root/VHost/NetConnections/SocketConfiguration/AcceptorBackLog/text()", canRemove=true)
	protected int acceptorBackLog;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="keepAliveTimeout", sectionName="HTTPTunnel")
	@WMSXMLVariable(xpath="/Root/VHost/HTTPTunnel/KeepAliveTimeout/text()")
	protected int keepAliveTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="applicationTimeout", sectionName="Application")
	@WMSXMLVariable(xpath="/Root/VHost/Application/ApplicationTimeout/text()")
	protected int applicationTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="pingTimeout", sectionName="Application")
	@WMSXMLVariable(xpath="/Root/VHost/Application/PingTimeout/text()")
	protected int pingTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="validationFrequency", sectionName="Application")
	@WMSXMLVariable(xpath="/Root/VHost/Application/ValidationFrequency/text()")
	protected int validationFrequency;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="maximumPendingWriteBytes", sectionName="Application")
	@WMSXMLVariable(xpath="/Root/VHost/Application/MaximumPendingWriteBytes/text()")
	protected int maximumPendingWriteBytes;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(name="maximumSetBufferTime", sectionName="Application")
	@WMSXMLVariable(xpath="/Root/VHost/Application/MaximumSetBufferTime/text()")
	protected int maximumSetBufferTime;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(name="unidentifiedSessionTimeout", sectionName="Application", hasDefault=true, defaultInt=30000)
	@WMSXMLVariable(xpath="/Root/VHost/Application/UnidentifiedSessionTimeout/text()")
	protected int unidentifiedSessionTimeout;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(name="reuseAddress_in", sectionName="RTPDatagramIncoming")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/ReuseAddress/text()")
	protected boolean reuseAddress_in;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="receiveBufferSize_in", sectionName="RTPDatagramIncoming")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/ReceiveBufferSize/text()")
	protected int receiveBufferSize_in;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="sendBufferSize_in", sectionName="RTPDatagramIncoming")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/SendBufferSize/text()")
	protected int sendBufferSize_in;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="multicastTimeout_in", sectionName="RTPDatagramIncoming")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastTimeout/text()")
	protected int multicastTimeout_in;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="datagramMaximumPacketSize_in", sectionName="RTPDatagramIncoming")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/DatagramMaximumPacketSize/text()")
	protected int datagramMaximumPacketSize_in;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="multicastBindToAddress_in", sectionName="RTPDatagramIncoming")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastBindToAddress/text()", canRemove=true)
	protected boolean multicastBindToAddress_in;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="multicastInterfaceAddress_in", sectionName="RTPDatagramIncoming")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastInterfaceAddress/text()", canRemove=true)
	protected int multicastInterfaceAddress_in;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="trafficClass_in", sectionName="RTPDatagramIncoming")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Incoming/TrafficClass/text()", canRemove=true)
	protected int trafficClass_in;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="reuseAddress_out", sectionName="RTPDatagramOutgoing")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReuseAddress/text()")
	protected boolean reuseAddress_out;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="receiveBufferSize_out", sectionName="RTPDatagramOutgoing")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReceiveBufferSize/text()")
	protected int receiveBufferSize_out;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="sendBufferSize_out", sectionName="RTPDatagramOutgoing")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/SendBufferSize/text()")
	protected int sendBufferSize_out;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="multicastTimeout_out", sectionName="RTPDatagramOutgoing")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastTimeout/text()")
	protected int multicastTimeout_out;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="datagramMaximumPacketSize_out", sectionName="RTPDatagramOutgoing")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/DatagramMaximumPacketSize/text()")
	protected int datagramMaximumPacketSize_out;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="multicastBindToAddress_out", sectionName="RTPDatagramOutgoing")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastBindToAddress/text()", canRemove=true)
	protected boolean multicastBindToAddress_out;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="multicastInterfaceAddress_out", sectionName="RTPDatagramOutgoing")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastInterfaceAddress/text()", canRemove=true)
	protected int multicastInterfaceAddress_out;

	@XStreamOmitField
	@WMSXMLAdvSetting(name="trafficClass_out", sectionName="RTPDatagramOutgoing")
	@WMSXMLVariable(xpath="/Root/VHost/RTP/DatagramConfiguration/Outgoing/TrafficClass/text()", canRemove=true)
	protected int trafficClass_out;

	public VHostConfigAdv()
	{
	}
	
	public VHostConfigAdv(String vhostName)
	{
		this.vhostName = vhostName;
		this.addToStringKeyMap(Utils.subSequence("snh{}Djah", 46+87), vhostName);
		this.initUrl();
	}

	protected void subConstructor(boolean fromREST)
	{
		super.subConstructor(fromREST);
		super.pathsForUndocumentedProperties = new ArrayList<String>();
		super.pathsForUndocumentedProperties.add(Severity.substring(723/162, "+Wih|&\\Cc~z"));
	}


	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}
	
	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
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

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public boolean isReuseAddress_in()
	{
		return reuseAddress_in;
	}

	public void setReuseAddress_in(boolean reuseAddress_in)
	{
		this.reuseAddress_in = reuseAddress_in;
	}

	public int getReceiveBufferSize_in()
	{
		return receiveBufferSize_in;
	}

	public void setReceiveBufferSize_in(int receiveBufferSize_in)
	{
		this.receiveBufferSize_in = receiveBufferSize_in;
	}

	public int getSendBufferSize_in()
	{
		return sendBufferSize_in;
	}

	public void setSendBufferSize_in(int sendBufferSize_in)
	{
		this.sendBufferSize_in = sendBufferSize_in;
	}

	public boolean isMulticastBindToAddress_in()
	{
		return multicastBindToAddress_in;
	}

	public void setMulticastBindToAddress_in(boolean multicastBindToAddress_in)
	{
		this.multicastBindToAddress_in = multicastBindToAddress_in;
	}

	public int getMulticastInterfaceAddress_in()
	{
		return multicastInterfaceAddress_in;
	}

	public void setMulticastInterfaceAddress_in(int multicastInterfaceAddress_in)
	{
		this.multicastInterfaceAddress_in = multicastInterfaceAddress_in;
	}

	public int getTrafficClass_in()
	{
		return trafficClass_in;
	}

	public void setTrafficClass_in(int trafficClass_in)
	{
		this.trafficClass_in = trafficClass_in;
	}

	public int isMulticastTimeout_in()
	{
		return multicastTimeout_in;
	}

	public void setMulticastTimeout_in(int multicastTimeout_in)
	{
		this.multicastTimeout_in = multicastTimeout_in;
	}

	public int getDatagramMaximumPacketSize_in()
	{
		return datagramMaximumPacketSize_in;
	}

	public void setDatagramMaximumPacketSize_in(int datagramMaximumPacketSize_in)
	{
		this.datagramMaximumPacketSize_in = datagramMaximumPacketSize_in;
	}

	public boolean isReuseAddress_out()
	{
		return reuseAddress_out;
	}

	public void setReuseAddress_out(boolean reuseAddress_out)
	{
		this.reuseAddress_out = reuseAddress_out;
	}

	public int getReceiveBufferSize_out()
	{
		return receiveBufferSize_out;
	}

	public void setReceiveBufferSize_out(int receiveBufferSize_out)
	{
		this.receiveBufferSize_out = receiveBufferSize_out;
	}

	public int getSendBufferSize_out()
	{
		return sendBufferSize_out;
	}

	public void setSendBufferSize_out(int sendBufferSize_out)
	{
		this.sendBufferSize_out = sendBufferSize_out;
	}

	public boolean isMulticastBindToAddress_out()
	{
		return multicastBindToAddress_out;
	}

	public void setMulticastBindToAddress_out(boolean multicastBindToAddress_out)
	{
		this.multicastBindToAddress_out = multicastBindToAddress_out;
	}

	public int getMulticastInterfaceAddress_out()
	{
		return multicastInterfaceAddress_out;
	}

	public void setMulticastInterfaceAddress_out(int multicastInterfaceAddress_out)
	{
		this.multicastInterfaceAddress_out = multicastInterfaceAddress_out;
	}

	public int getTrafficClass_out()
	{
		return trafficClass_out;
	}

	public void setTrafficClass_out(int trafficClass_out)
	{
		this.trafficClass_out = trafficClass_out;
	}

	public int isMulticastTimeout_out()
	{
		return multicastTimeout_out;
	}

	public void setMulticastTimeout_out(int multicastTimeout_out)
	{
		this.multicastTimeout_out = multicastTimeout_out;
	}

	public int getDatagramMaximumPacketSize_out()
	{
		return datagramMaximumPacketSize_out;
	}

	public void setDatagramMaximumPacketSize_out(int datagramMaximumPacketSize_out)
	{
		this.datagramMaximumPacketSize_out = datagramMaximumPacketSize_out;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		this.addToStringKeyMapFromRequest(Utils.subSequence("pogz~Em`k", 51-45));
	}

	@Override
	public String getFilename()
	{
		String vhostName = this.getStringVariable(Severity.substring(33*17, "gz|gaXvu|"));
		return VHostsConfig.getVHostDir(vhostName) + Severity.substring(1024/216, "+fiin&") +  this.getXMLFilename();
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean loadObject() 
	{
		return super.loadObject();
	}
	
	public static VHostConfigAdv getObjectFromREST(String vhostName, WMSClientSecurity security)
	{   
		return (VHostConfigAdv)VHostConfig.getObjectFromREST(getUrl(Utils.subSequence("apvioR|sz", 39*17), vhostName, VHostConfigAdv.class), VHostConfigAdv.class, security);
	}
	
	public static VHostConfigAdv getObjectFromREST(String vhostName, String queryString, WMSClientSecurity security)
	{   
		String url = getUrl(Utils.subSequence("5,*53\u0006('.", 18+49), vhostName, VHostConfigAdv.class);
		if (queryString != null && !queryString.isEmpty())
			url += "?" + queryString;
		return (VHostConfigAdv)VHostConfig.getObjectFromREST(url, VHostConfigAdv.class, security);
	}
}
