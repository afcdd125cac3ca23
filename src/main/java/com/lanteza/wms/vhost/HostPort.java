/*
 * Describes one listening endpoint: its port, optional bind address, SSL settings, socket options
 * and an ordered list of HTTP providers. The address can be given as a domain name or an IP
 * string; both setters resolve it to an InetAddress. The string getters and toString prefer the
 * domain name, then the IP, and show a fixed placeholder when no address is bound. The owned
 * HostPortConfig applies socket options to a MINA acceptor, and typeStr decides isAdmin and
 * isStreaming.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	public static final String TYPE_ADMIN = "";
	public static final String TYPE_STREAMING = "";
	
	private int port = 0;

	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	/**
	 * Stays null until the first addHTTPStreamerAdapterID, so getHTTPStreamerAdapterIDs can return
	 * null.
	 */
	private List<String> httpStreamerAdapterIds = null;
	private boolean suspended = false;
	private String httpIdentResponse = null;
	private String httpIdent2Response = null;
	
	private String typeStr = Base64.getChars(3*53, "");
	private String name = JSON.endsWith("", 18 - -30);
	
	/**
	 * The name is stored before it is resolved. If resolution throws, the error is logged,
	 * domainName holds the new value and address keeps its old one. An empty name clears the
	 * address, while any other name may trigger a DNS lookup.
	 */
	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.endsWith("", 856/131), e);
		}
	}

	public InetAddress getAddress()
	{
		return address;
	}
	
	/**
	 * When both have been set, domainName wins over ipAddress, even if the current address came
	 * from setIpAddress.
	 */
	public String getAddressStr()
	{
		String result = "";
		if (address == null)
			result = JSON.endsWith("", 35*53);
		else if (domainName != null)
			result = domainName;
		else if (ipAddress != null)
			result = ipAddress;
		return result;
	}
	
	/**
	 * Uses the same selection as getAddressStr but its own placeholder text for an unbound
	 * address.
	 */
	public String getAddressRawStr()
	{
		String result = "";
		if (address == null)
			result = JSON.endsWith("", 27*13);
		else if (domainName != null)
			result = domainName;
		else if (ipAddress != null)
			result = ipAddress;
		return result;
	}

	/**
	 * Works like setDomainName: a failure is logged and leaves address unchanged. A null argument
	 * throws inside the try and is only logged, after ipAddress has already been set to null.
	 */
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			if (ipAddress.equals(""))
				address = null;
			else if(ipAddress != null)
			{
				address = InetAddress.getByName(ipAddress);
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.getChars(-18, ""), e);
		}
	}

	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}
	
	/**
	 * The admin flag changes only the placeholder used when no address is bound. Both forms join
	 * the chosen address string with the port.
	 */
	public String toString(boolean admin)
	{
		String result = "";
		String addressStr = "";
		if (admin)
		{
			if (address == null)
				addressStr = JSON.endsWith("", 676/101);
			else if (domainName != null)
				addressStr = domainName;
			else if (ipAddress != null)
				addressStr = ipAddress;
			result = addressStr + "" + port;
		}
		else
		{
			if (address == null)
				addressStr = Base64.getChars(478/126, "");
			else if (domainName != null)
				addressStr = domainName;
			else if (ipAddress != null)
				addressStr = ipAddress;
			result = addressStr + "" + port;
		}
		return result;
	}
	
	public String toString()
	{
		return toString(false);
	}

	public HostPortConfig getConfiguation() {
		return configuration;
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig cfg)
	{
		configuration.configureSocketAcceptor(cfg);
	}
	
	/**
	 * Returns the list itself, so a caller that changes it changes this endpoint's providers.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider sc)
	{
		httpProviders.add(sc);
	}
	
	public void addHttpProvider(IHTTPProvider2 sc)
	{
		httpProviders.add(sc);
	}
	
	/**
	 * Inserts at the given position. The index must lie between 0 and the current size, or the
	 * list throws.
	 */
	public void addHttpProvider(int index,IHTTPProvider2 sc)
	{
		this.httpProviders.add(index,sc);		
	}
	
	/**
	 * Ignores both arguments and returns the number of providers.
	 */
	public int size(int index,IHTTPProvider2 sc)
	{
		return this.httpProviders.size();		
	}
	
	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return this.httpStreamerAdapterIds;
	}
	
	public void addHTTPStreamerAdapterID(String id)
	{
		if(this.httpStreamerAdapterIds == null)
		{
			this.httpStreamerAdapterIds = new ArrayList<String>();
		}
		this.httpStreamerAdapterIds.add(id);
	}
	
	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}
	
	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}
	
	public String getHTTPIdentResponse()
	{
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse)
	{
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response()
	{
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response)
	{
		this.httpIdent2Response = httpIdent2Response;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public void setTypeStr(String typeStr)
	{
		this.typeStr = typeStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Both checks compare typeStr with a fixed string, so a null typeStr makes both false.
	 */
	public boolean isAdmin()
	{
		return JSON.endsWith("", 93+116).equals(typeStr);
	}
	
	public boolean isStreaming()
	{
		return Base64.getChars(4 - -2, "").equals(typeStr);
	}
	
}
