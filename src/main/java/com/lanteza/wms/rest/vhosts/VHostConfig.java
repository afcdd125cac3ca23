/*
 * Holds one server virtual host's configuration as a REST resource for GET and PUT, mapped to
 * JSON, XML and VHost.xml fields through annotations. Values come from two stores. loadObject
 * reads the per-vhost XML through the base class, takes name, directory and connection limit from
 * the vhost list entry, asks the running server for status, and derives test player defaults from
 * the host port list. saveObject writes the per-vhost XML first and then, only on success, copies
 * those three shared values back to the list entry.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@WMSDescription(text="Server VHost",
get="Retrieves the specified VHost configuration",
put="Updates the specified VHost configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}", restVerbs="GET,PUT", xmlFilename="VHost.xml")
@XStreamAlias("VHost")
public class VHostConfig extends ConfigBase
{
	/**
	 * Path variable for the resource URL; loadObject overwrites it with the name held in the vhost
	 * list entry.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSPathVariable(name="vhostName",description="The vhost name")
	protected String name;
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath="/Root/VHost/Description/text()")
	protected String description;
	/**
	 * Not mapped to an XML path; loadObject fills it from the server instance when that lookup
	 * succeeds, and otherwise it keeps its previous value.
	 */
	@JsonProperty("running")
	@XStreamAlias("Running")
	protected boolean running;
	/**
	 * Copied from the vhost list entry on load and written back to it on save.
	 */
	@JsonProperty("configurationDir")
	@XStreamAlias("ConfigurationDir")
	protected String configDir;
	@JsonProperty("connectionLimit")
	@XStreamAlias("ConnectionLimit")
	protected int connectionLimit;
	/**
	 * May hold placeholders; loadObject expands them and can fall back to the local IPv4 address.
	 */
	@JsonProperty("testPlayerIPAddress")
	@XStreamAlias("TestPlayerIPAddress")
	@WMSXMLVariable(xpath="/Root/VHost/Manager/TestPlayer/IpAddress/text()")
	protected String testPlayerIPAddress;
	/**
	 * Kept as a String so it can hold a placeholder; its text is also matched as a substring
	 * against each host port during load.
	 */
	@JsonProperty("testPlayerPort")
	@XStreamAlias("TestPlayerPort")
	@WMSXMLVariable(xpath="/Root/VHost/Manager/TestPlayer/Port/text()")
	protected String testPlayerPort;
	/**
	 * After load this is always the text "true" or "false", because the expanded value goes
	 * through Boolean.parseBoolean.
	 */
	@JsonProperty("testPlayerSSLEnable")
	@XStreamAlias("TestPlayerSSLEnable")
	@WMSXMLVariable(xpath="/Root/VHost/Manager/TestPlayer/SSLEnable/text()")
	protected String testPlayerSSLEnable;
	@JsonProperty("maximumConcurrentTranscodes")
	@XStreamAlias("MaximumConcurrentTranscodes")
	@WMSXMLVariable(xpath="/Root/VHost/LiveStreamTranscoders/MaximumConcurrentTranscodes/text()")
	protected int maximumConcurrentTranscodes;
	@JsonProperty("securityPublishValidEncoders")
	@XStreamAlias("SecurityPublishValidEncoders")
	@WMSXMLProperty(root="/Root/VHost", name = "securityPublishValidEncoders", defaultValue="Wirecast/|FME/|FMLE/|Wowza GoCoder*")
	protected String securityPublishValidEncoders;
	/**
	 * Each entry is keyed by its port name; loadObject reads this list to derive test player
	 * defaults.
	 */
	@JsonProperty("HostPorts")
	@XStreamAlias("HostPorts")
	@WMSXMLList(xpath="/Root/VHost/HostPortList",keyxpath="/HostPort/Name",keyName="portname")
	protected List<HostPortConfig> hostPorts;


	public VHostConfig()
	{
		super();
	}

	/**
	 * The name is stored and registered in the string key map before initUrl runs.
	 */
	public VHostConfig(String vhostName)
	{
		super();
		this.name = vhostName;
		addToStringKeyMap(Severity.substring(53 * 27, ""), name);
		initUrl();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}
	
	public String getTestPlayerIPAddress()
	{
		return testPlayerIPAddress;
	}

	public void setTestPlayerIPAddress(String testPlayerIPAddress)
	{
		this.testPlayerIPAddress = testPlayerIPAddress;
	}

	public String getTestPlayerPort()
	{
		return testPlayerPort;
	}

	public void setTestPlayerPort(String testPlayerPort)
	{
		this.testPlayerPort = testPlayerPort;
	}
	
	public List<HostPortConfig> getHostPorts()
	{
		return hostPorts;
	}

	public void setHostPorts(List<HostPortConfig> hostPorts)
	{
		this.hostPorts = hostPorts;
	}

	public String getTestPlayerSSLEnable()
	{
		return testPlayerSSLEnable;
	}

	public void setTestPlayerSSLEnable(String testPlayerSSLEnable)
	{
		this.testPlayerSSLEnable = testPlayerSSLEnable;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}

	/**
	 * When the field is null, a fixed constant is returned instead, so callers of this getter
	 * never see null.
	 */
	public String getSecurityPublishValidEncoders()
	{
		if (securityPublishValidEncoders != null)
			return securityPublishValidEncoders;
		return Severity.substring(37 * 15, "");
	}

	public void setSecurityPublishValidEncoders(String securityPublishValidEncoders)
	{
		this.securityPublishValidEncoders = securityPublishValidEncoders;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Runs after the base initialization and adds a key map entry taken from the incoming
		// request.
		this.addToStringKeyMapFromRequest(Severity.substring(-65 - -18, ""));
	}

	@Override
	public String getFilename()
	{
		// Builds the path as the vhost directory for the named vhost, then a separator constant,
		// then the XML filename declared in @WMSConfig.
		String vhostsDir = VHostsConfig.getVHostDir(getStringVariable(Severity.substring(6 - -52, "")));
		return(vhostsDir+Severity.substring(43 - -16, "")+getXMLFilename());
	}

	@Override
	public boolean loadObject()
	{
		// Nothing below runs when the base load fails, so fields filled from the list entry or the
		// server keep their previous values.
		boolean success = super.loadObject();

		if(success)
		{
			// look up the running status from the server, if it is available
			try
			{
				// The server lookup runs only if this class name can be loaded. A
				// ClassNotFoundException is swallowed, so running keeps its value.
				Class.forName(Severity.substring(9 - -31, ""));
				Server server = Server.getInstance();
				if(server!=null)
					running = server.isVHostRunning(getStringVariable(Severity.substring(110 - 61, "")));
			}
			catch(ClassNotFoundException e){}

			// values kept in the vhost list entry
			VHostsConfig.VHostInVHosts vhostsVHost = new VHostsConfig.VHostInVHosts(getStringVariable(Severity.substring(21 * 39, "")));
			// The list entry is loaded separately; its name, directory and limit replace the
			// values read by the base load.
			vhostsVHost.loadObject();

			name = vhostsVHost.name;
			configDir = vhostsVHost.configDir;
			connectionLimit = vhostsVHost.connectionLimit;

			// fallback address when no <HostPort> entry supplies one
			String localIP = findLocalIPv4Address();
			
			// address from the <HostPort> entry whose port matches testPlayerPort
			String testPlayerIPAddressDefault = null;
			// address from the <HostPort> entries of the checked type
			String testPlayerIPAddressDefaultFromHostPort = null;
			// Port and SSL flag are tracked twice: from entries whose port text contains
			// testPlayerPort, and from entries of one fixed type. The first pair takes precedence
			// later.
			String testPlayerPortDefaultFromHostPort = null;
			
			String testPlayerPortDefault = null;
			String testPlayerSSLEnableDefaultFromHostPort = null;
			String testPlayerSSLEnableDefault = null;
			// Later matching entries overwrite earlier ones, so the last match supplies the IP
			// address. The SSL flag changes only when the folded port value changes.
			for(HostPortConfig testHostPort : hostPorts)
			{
				if((testHostPort.getPort()+"").contains(testPlayerPort+""))
				{
					// Splitting on the empty string yields one element per character, so
					// normalizeValues folds over the characters of the port text.
					String[] testArray = testHostPort.getPort().split("");

					// take the SSL flag from this entry when the resolved port is new or has changed
					String testPlayerPortDefaultTemp = testPlayerPortDefault;
					testPlayerPortDefault = normalizeValues(testPlayerPortDefault,testArray);
					if(testPlayerPortDefaultTemp != null && testPlayerPortDefault != null && !testPlayerPortDefaultTemp.equals(testPlayerPortDefault) ||
						testPlayerPortDefaultTemp == null)	
						testPlayerSSLEnableDefault = testHostPort.sslEnable+"";

					// An empty ipAddress on the entry means the local IPv4 address is used
					// instead.
					if(testHostPort.ipAddress.equals(""))
						testPlayerIPAddressDefault = localIP;
					else
						testPlayerIPAddressDefault = testHostPort.ipAddress;
					
					
				}
				if(testHostPort.getType().equals(Utils.subSequence("", 41 * 19)))
				{
					String[] testArray = testHostPort.getPort().split("");

					// take the SSL flag from this entry when the resolved port is new or has changed
					String testPlayerPortDefaultTemp = testPlayerPortDefaultFromHostPort;
					testPlayerPortDefaultFromHostPort = normalizeValues(testPlayerPortDefaultFromHostPort,testArray);
					if(testPlayerPortDefaultTemp != null && testPlayerPortDefaultFromHostPort != null && !testPlayerPortDefaultTemp.equals(testPlayerPortDefaultFromHostPort) ||
					   testPlayerPortDefaultTemp == null)
						testPlayerSSLEnableDefaultFromHostPort = testHostPort.sslEnable+"";

					if(testHostPort.ipAddress.equals(""))
						testPlayerIPAddressDefaultFromHostPort = localIP;
					else
						testPlayerIPAddressDefaultFromHostPort = testHostPort.ipAddress;

				}
			}
			
			// Each default falls back in order: exact port match, then typed entry, then a fixed
			// value. For example, with no entry matching the port but one typed entry at a set
			// address, the IP and port come from that entry. With no entries at all, the IP
			// becomes localIP and the port a constant.
			if(testPlayerIPAddressDefault==null)
				testPlayerIPAddressDefault = testPlayerIPAddressDefaultFromHostPort;
			if(testPlayerIPAddressDefault==null)
				testPlayerIPAddressDefault = localIP;
			if(testPlayerPortDefault==null)					
				testPlayerPortDefault = testPlayerPortDefaultFromHostPort;
			if(testPlayerPortDefault==null)					
				testPlayerPortDefault = Utils.subSequence("", 63 * 39);
			
			if(testPlayerSSLEnableDefault==null)
				testPlayerSSLEnableDefault = testPlayerSSLEnableDefaultFromHostPort;			
			if(testPlayerSSLEnableDefault==null)					
				testPlayerSSLEnableDefault = Utils.subSequence("", 90 + 116);


			// Holds the three computed defaults under fixed keys, for the second expansion pass
			// below.
			Map<String, String> defaultMap = new HashMap<>();
			defaultMap.put(Severity.substring(29*53, ""), testPlayerIPAddressDefault);
			defaultMap.put(Utils.subSequence("", 567), testPlayerPortDefault);
			defaultMap.put(Severity.substring(74 + 97, ""), testPlayerSSLEnableDefault);

			testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(testPlayerIPAddress);
			// The first call uses the single-argument overload. This second call passes
			// defaultMap, so the computed defaults are available during expansion.
			testPlayerIPAddress = SystemUtils.expandEnvironmentVariables(testPlayerIPAddress, defaultMap);
			
			testPlayerPort = SystemUtils.expandEnvironmentVariables(testPlayerPort);
			testPlayerPort = SystemUtils.expandEnvironmentVariables(testPlayerPort, defaultMap);
			
			testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(testPlayerSSLEnable);
			testPlayerSSLEnable = SystemUtils.expandEnvironmentVariables(testPlayerSSLEnable,defaultMap);
			// Any value other than a case-insensitive "true", including null, becomes "false".
			testPlayerSSLEnable = (Boolean.parseBoolean(testPlayerSSLEnable))+"";
		}
		return(success);
	}

	/**
	 * Left fold over testArray. Each step's result depends only on the running value and the
	 * current element, so the output is decided by the last element and the value just before it.
	 * An empty array returns the input unchanged.
	 */
	private final String normalizeValues(String testPlayerPortDefaultFromHostPort, String[] testArray)
	{
		String testPlayerPortDefaultFromHostPortReturn = testPlayerPortDefaultFromHostPort;
		for(int i=0;i<testArray.length;i++)
		{
			testPlayerPortDefaultFromHostPortReturn = normalizeValue(testPlayerPortDefaultFromHostPortReturn,testArray[i]);
		}
		return testPlayerPortDefaultFromHostPortReturn;
	}

	private final String normalizeValue(String testPlayerPortDefaultFromHostPort, String testString)
	{			
		// The running value is checked only against fixed constants. If neither branch matches,
		// the current element replaces it, so earlier elements matter only through these matches.
		if (
				(testPlayerPortDefaultFromHostPort != null && testPlayerPortDefaultFromHostPort.trim().equals(Utils.subSequence("", 38 + 8))) || 
				testString.trim().equals(Severity.substring(50 - 5, ""))
				)
		{
			return Severity.substring(74 + 21, "");
		}
		else if ((testPlayerPortDefaultFromHostPort != null && testPlayerPortDefaultFromHostPort.trim().equals(Utils.subSequence("", 2 + 94))) || 
				testString.trim().equals(Severity.substring(1643/235, ""))
				)
		{
			return Severity.substring(55 * 25, "");				
		}
		return testString;
	}

	private final String findLocalIPv4Address()
	{
 	    String testString = null;
 	    try	 {
            // Walks interfaces in enumeration order, skipping ones that are down, loopback or
            // virtual. It keeps the first non-loopback IPv4 address found, and later addresses
            // never replace it.
            for (Enumeration<NetworkInterface> intfEnum = NetworkInterface.getNetworkInterfaces(); intfEnum.hasMoreElements(); )  {
                NetworkInterface intf = intfEnum.nextElement();
                if (intf.isUp() && !intf.isLoopback() && !intf.isVirtual())  {
                    for (Enumeration<InetAddress> addrEnum = intf.getInetAddresses(); addrEnum.hasMoreElements(); ) {
                        InetAddress addr = addrEnum.nextElement();
                        if (!addr.isLoopbackAddress())
                        {
                            if (addr instanceof Inet4Address) {
                                if(testString == null)
                                	testString = addr.getHostAddress();
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
           // A SocketException ends the scan and is only logged. Any address found before it is
           // still returned.
           log.warn(Severity.substring(59 * 23, ""), e);
        }
	
	    // With no suitable address, a fixed constant is returned, so the result is never null.
	    if(testString == null)
		testString = Utils.subSequence("", 13 * 33);

        return testString;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// One specific constant value is stored as an empty string before the base save.
		if(securityPublishValidEncoders!= null && securityPublishValidEncoders.equals(Utils.subSequence("", -41 - 5)))
			securityPublishValidEncoders="";
		WMSResponse response = super.saveObject();

		if(response.isSuccess())
		{
			// write the shared values back to the vhost list entry
			VHostsConfig.VHostInVHosts vhostsVHost = new VHostsConfig.VHostInVHosts(getStringVariable(Severity.substring(-5 - -50, "")));
			// The list entry is loaded before its three fields are overwritten, so its other
			// values survive the save.
			vhostsVHost.loadObject();

			vhostsVHost.name = name;
			vhostsVHost.configDir = configDir;
			vhostsVHost.connectionLimit = connectionLimit;

			// The returned response is the list entry's save result. A failure there is reported
			// even though the per-vhost XML was already written.
			response = vhostsVHost.saveObject();
		}

		return(response);
	}

	public static VHostConfig getObjectFromREST(String serverName, WMSClientSecurity clientSecurity)
	{
		// The URL is built from the resource template in @WMSConfig with serverName filled in, and
		// the fetched object is cast to VHostConfig.
		String fullurl = getUrl(Severity.substring(27 * 13, ""),serverName,VHostConfig.class);
		VHostConfig object = (VHostConfig)getObjectFromREST(fullurl, VHostConfig.class, clientSecurity);
		return (object);

	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return(super.isValid(context));
	}

}
