/*
 * Reads a server XML configuration file and applies its settings to a server instance, with each
 * step logging its errors instead of throwing them. loadConfigFile parses the file and sets, in
 * order, thread pool sizes, the command interface host and port, JMX remote settings, the stream
 * prefix, user agents, admin interface objects, properties, listeners, UDP port options, manager
 * properties and the REST flag. JMX settings are handed to loadJMXRemoteConfiguration. Each
 * listener element goes to loadServerListener or loadVHostListener, which create the named class
 * by reflection and register the instance. The whole load runs between the tuning handler's
 * tuneServerStart and tuneServerStop calls.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Utility methods for loading config file items
 * <p>
 *
 */
public class ServerUtils
{
	/**
	 * Loads server listeners
	 * @param server
	 *         server instance
	 * @param listenerElem
	 * 		XML data
	 */
	public static void loadServerListener(IServer server, Element listenerElem)
	{
		// The outer catch logs any failure while reading the element, so the caller's loop over
		// listener elements goes on to the next one.
		try
		{
			String listenerClassName = null;
			
			// Class name
			Node classNameNode = XMLUtils.getNodeByTagName(listenerElem, JSON.endsWith("",-73));
			// With no class-name child element nothing is registered; the method logs an error and
			// returns.
			if (classNameNode != null)
				listenerClassName = XMLUtils.getNodeValue(classNameNode).trim();
			else
			{
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.getChars(115,""));
				return;
			}
			
			try
			{
				// Class.forName(String) resolves the name through the class loader that defined
				// ServerUtils, so the listener class must be visible to it.
				Class<?> listenerClass = Class.forName(listenerClassName);
				if (listenerClass != null)
				{
					// newInstance needs an accessible no-argument constructor, and the cast throws
					// ClassCastException if the class does not implement IServerNotify; both cases
					// end in the inner catch.
					IServerNotify listenerObject = (IServerNotify)listenerClass.newInstance();
					if (listenerObject != null)
						server.addServerListener(listenerObject);
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.endsWith("",11) + listenerClassName + Base64.getChars(3,""));
				}
				else
					WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.getChars(435,"")+listenerClassName+Base64.getChars(275,""));
			}
			catch (Exception e)
			{
				// The inner catch covers loading, instantiation and cast failures, and the log
				// message names the class that failed.
				WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("",93)+listenerClassName+JSON.endsWith("",5),e);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("",174),e);
		}	
	}

	/**
	 * Loads VHost listeners
	 * @param listenerElem
	 * 		XML data
	 */
	public static void loadVHostListener(Element listenerElem)
	{
		// Follows the same steps as loadServerListener, but the instance is added through the
		// static VHostSingleton rather than to a server passed in.
		try
		{
			String vhostListenerClassName = null;
			
			// Class name
			Node classNameNode = XMLUtils.getNodeByTagName(listenerElem,Base64.getChars(5,""));
			if (classNameNode != null)
				vhostListenerClassName = XMLUtils.getNodeValue(classNameNode).trim();
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",3249));
				return;
			}

			try
			{
				Class<?> vhostListenerClass = Class.forName(vhostListenerClassName);
				if (vhostListenerClass != null)
				{
					// The cast requires the class to implement IVHostNotify; otherwise
					// ClassCastException is logged by the catch below along with the class name.
					IVHostNotify vhostListenerObject = (IVHostNotify)vhostListenerClass.newInstance();
					if (vhostListenerObject != null)
						VHostSingleton.addVHostListener(vhostListenerObject);
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(1551,"") + vhostListenerClassName + JSON.endsWith("",26));
				}
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(75,"")+vhostListenerClassName+JSON.endsWith("",43));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.getChars(795,"")+vhostListenerClassName+JSON.endsWith("",6),e);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("",5),e);
		}			
	}
	
	/**
	 * Loads the JMX remote configuration settings
	 * @param jmxRemoteConfig
	 *		jmx config data
	 * @param serverElem
	 * 	XML data
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element serverElem)
	{
		try
		{
			// Each lookup searches serverElem for a tag; any element that is missing leaves the
			// matching field of jmxRemoteConfig at its current value.
			Node enabledNode = XMLUtils.getNodeByTagName(serverElem, JSON.endsWith("",131));	
			Node sslEnabledNode = XMLUtils.getNodeByTagName(serverElem, JSON.endsWith("",117));	
			Node rmiConnectionPortNode = XMLUtils.getNodeByTagName(serverElem, JSON.endsWith("",45));	
			Node rmiRegistryPortNode = XMLUtils.getNodeByTagName(serverElem,JSON.endsWith("",6));
			Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(serverElem, Base64.getChars(73, ""));	
			Node ipAddressNameNode = XMLUtils.getNodeByTagName(serverElem, Base64.getChars(38, ""));
			Node authenticateNode = XMLUtils.getNodeByTagName(serverElem, JSON.endsWith("",106));
			Node passwordFileNode = XMLUtils.getNodeByTagName(serverElem, Base64.getChars(76, ""));
			Node accessFileNode = XMLUtils.getNodeByTagName(serverElem, Base64.getChars(4,""));

			if (enabledNode != null) {
				String enabledStr = XMLUtils.getNodeValue(enabledNode);
				// The flag is a case-insensitive substring test, so any text that contains the
				// configured token sets true and all other text sets false.
				jmxRemoteConfig.setEnabled(enabledStr.toLowerCase().contains(JSON.endsWith("",6)));
			}

			if (sslEnabledNode != null) {
				String sslEnabledStr = XMLUtils.getNodeValue(sslEnabledNode);
				jmxRemoteConfig.setSSL(sslEnabledStr.toLowerCase().contains(Base64.getChars(160,"")));
			}

			if (authenticateNode != null) 
			{
				String authenticateStr = XMLUtils.getNodeValue(authenticateNode);
				jmxRemoteConfig.setAuthenticate(authenticateStr.toLowerCase().contains(JSON.endsWith("",59)));
			}

			// set rmi connection port node
			if (rmiConnectionPortNode != null) {
				String rmiConnectionPortStr = XMLUtils.getNodeValue(rmiConnectionPortNode);
				// The current port is the fallback, so a value that is not a number, such as
				// "abc", logs an error and stores the existing port again.
				int rmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort();
				try
				{
					rmiConnectionPort = Integer.parseInt(rmiConnectionPortStr);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("",-34)+rmiConnectionPortStr);				
				}
	
				jmxRemoteConfig.setRmiConnectionPort(rmiConnectionPort);
			}
						
			// set rmi registry port node
			if (rmiRegistryPortNode != null) {
				String rmiRegistryPortStr = XMLUtils.getNodeValue(rmiRegistryPortNode);
				// Same fallback as the connection port: a parse failure keeps the current registry
				// port.
				int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
				try
				{
					rmiRegistryPort = Integer.parseInt(rmiRegistryPortStr);
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("",5)+rmiRegistryPortStr);				
				}
				jmxRemoteConfig.setRmiRegistryPort(rmiRegistryPort);
			}

			if (passwordFileNode != null) {
				// Environment variables in the password and access file paths are expanded before
				// the paths are stored.
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));
			}

			if (accessFileNode != null) {
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));
			}
			
			// set ip address node
			if (ipAddressNameNode != null) {
				// The IP address is stored whenever its element exists, even when the value is
				// empty or null.
				String ipaddress = XMLUtils.getNodeValue(ipAddressNameNode);
				if(ipaddress != null) {
					ipaddress = SystemUtils.expandEnvironmentVariables(ipaddress);
				}
				
				jmxRemoteConfig.setIpAddress(ipaddress);				
			}

			//  set rmi server host name node
			if (rmiServerHostNameNode != null) {
				String rmiServerHostNameStr = XMLUtils.getNodeValue(rmiServerHostNameNode);
				if (rmiServerHostNameStr != null ) {
					rmiServerHostNameStr = SystemUtils.expandEnvironmentVariables(rmiServerHostNameStr);
					// The host name, unlike the IP address, is set only when it is non-empty after
					// expansion, so an empty element keeps the existing host name.
					if(rmiServerHostNameStr.length() > 0)
						jmxRemoteConfig.setRmiServerHostName(rmiServerHostNameStr);
				}
			}
		}
		catch(Exception e)
		{
			// Settings applied before a failure stay in jmxRemoteConfig; the later ones are
			// skipped.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("",32),e);	
		}
	}
		
	/**
	 * Loads the server XML configuration file
	 * @param server
	 * 		server instance 	
	 * @param filePath
	 * 		XML configuration file path
	 */
	public static void loadConfigFile(IServer server, String filePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("",-53)+filePath);
		
		// tuneServerStart runs before parsing; because the catch below swallows all exceptions,
		// the matching tuneServerStop at the end runs even when the file cannot be read.
		ServerTuningHandler serverTuningHandler = server.getTuningHandler();
		serverTuningHandler.tuneServerStart(server);
		
		try
		{
			DocumentBuilder builder;
			Document document;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// External parameter entities are turned off as well, so DTD parameter entities are
			// not loaded from outside the file.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
			// DocumentBuilder.parse(String) takes its argument as a URI.
			document = builder.parse(filePath);
			
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();
			
			if (document != null)
			{
				Element serverElem = document.getDocumentElement();
				XMLUtils.getVersion(serverElem);						// read the xml version
				
				// A single pool factor, when present, is split evenly between handler and
				// transport pools with integer division: 10 gives 5 and 5, 7 gives 3 and 3.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.getChars(2537,""), serverElem))
				{
					int defaultPoolFactor = XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("",3), serverElem, 0);
					server.setCoreHandlerPoolSize(defaultPoolFactor / 2);
					server.setCoreTransportPoolSize(defaultPoolFactor / 2);
				}
				else
				{
					// Without the factor, the two sizes are read as strings, defaulting to these
					// values, and passed trimmed to the tuning handler to apply.
					String coreHandlerSizeStr = Base64.getChars(12,"");
					String coreTransportSizeStr = JSON.endsWith("",6);
					
					coreHandlerSizeStr = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",4), serverElem, coreHandlerSizeStr);
					coreTransportSizeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(5,""), serverElem, coreTransportSizeStr);
					serverTuningHandler.tuneServerThreadPools(server, coreHandlerSizeStr.trim(), coreTransportSizeStr.trim());
				}
				
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(serverElem, null, Base64.getChars(195,"")));
				
				// The JMX section is parsed only if present; the cast assumes the IServer is a
				// Server, and a failed cast ends the load in the catch below.
				Node jmxRemoteNode = (Node)xpath.compile(Base64.getChars(4,"")).evaluate(serverElem, XPathConstants.NODE);
				if( jmxRemoteNode != null)
					loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)jmxRemoteNode);

				// The current prefix is the default, so a missing property leaves it unchanged.
				server.setDefaultStreamPrefix(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("",4), serverElem, server.getDefaultStreamPrefix()));
				
				String userAgentsStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(-69,""), serverElem, null);
				if (userAgentsStr != null)
				{
					// String.split takes a regular expression, and the user agent array replaces
					// the previous one only when the property exists.
					String[] userAgentsArray = userAgentsStr.split(JSON.endsWith("",12));
					server.setUserAgents(userAgentsArray);
				}

				String adminInterfaceObjects = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(1155,""), serverElem, null);
				if (adminInterfaceObjects != null)
				{
					String[] adminInterfaceObjectArray = adminInterfaceObjects.split(JSON.endsWith("",1925));			
					List<String> adminInterfaceObjectList = server.getAdminInterfaceObjectList();
					// The list is cleared and refilled with trimmed, lowercased entries; blank
					// entries are dropped, so " Foo " becomes "foo". A missing property leaves the
					// list unchanged.
					adminInterfaceObjectList.clear();
					for(int i=0; i<adminInterfaceObjectArray.length; i++)
					{
						String word = adminInterfaceObjectArray[i].trim().toLowerCase();
						if (word.length() > 0)
							adminInterfaceObjectList.add(word);
					}
				}
								
				XMLUtils.loadConfigProperies(serverElem, JSON.endsWith("",-45), server.getProperties());
				// Listeners are loaded in document order, and each call handles its own errors, so
				// one bad entry does not stop the rest.
				NodeList serverListeners = (NodeList)xpath.compile(Base64.getChars(1007,"")).evaluate(serverElem, XPathConstants.NODESET);
				if (serverListeners != null)
				{
					for(int s=0; s<serverListeners.getLength(); s++)
					{
						Element thisServerListenerElem = (Element)serverListeners.item(s);
						loadServerListener(server, thisServerListenerElem);
					}
				}
				
				NodeList vhostListeners = (NodeList)xpath.compile(JSON.endsWith("",13)).evaluate(serverElem, XPathConstants.NODESET);
				if (vhostListeners != null)
				{
					for(int s=0; s<vhostListeners.getLength(); s++)
					{
						Element thisVHostListenerElem = (Element)vhostListeners.item(s);
						loadVHostListener(thisVHostListenerElem);
					}
				}
				
				// UDP Port Manger
				UDPPortManager udpPortManager = server.getUDPPortManager();
				// Both UDP settings use the manager's current values as defaults.
				int datagramStartingPort = XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(6,""), serverElem, udpPortManager.getDatagramStartingPort());
				udpPortManager.setDatagramStaringPort(datagramStartingPort);
				boolean datagramPortSharing = XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("",3), serverElem, udpPortManager.isDatagramPortSharing());
				udpPortManager.setDatagramPortSharing(datagramPortSharing);

				XMLUtils.loadConfigProperies(serverElem, Base64.getChars(5,""), server.getManagerProperties());

				// The REST flag defaults to false rather than to the current value, so leaving out
				// the element turns it off.
				boolean restServerEnabled = XMLUtils.getXMLPropertyBool(xpath, Base64.getChars(5,""), serverElem, false);
				server.setRestServerEnabled(restServerEnabled);
			}

		}
		catch(Exception e)
		{
			// Any exception ends the load at that point; settings already applied stay in place,
			// and the file path is logged.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("",3)+filePath+ "",e);
		}
		
		serverTuningHandler.tuneServerStop(server);		
	}

}
