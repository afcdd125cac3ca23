/*
 * Reads virtual-host XML configuration into server objects. These include host ports with their
 * socket, SSL, streamer-adapter and HTTP-provider settings, UDP datagram settings, HTTP streamer
 * adapters, startup streams, CEA caption character mappings and MP3 tag maps. File-level loaders
 * parse a document, select elements by XPath or child tag, and hand each element to a per-element
 * loader; for example loadConfigFile calls loadHostPortList, which calls loadHostPort, which calls
 * loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider. Most settings are applied only
 * when present, often by passing the target's current value as the default, so absent entries keep
 * existing values. Failures are logged and swallowed per field or per element, so loaders return
 * null, false or partly filled objects instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields; every value read or written lives in the arguments
 * passed to each call.
 */
public class VHostUtils
{
	/**
	 * Clears the per-thread logging context, but only when the caller runs on a VHostWorkerThread;
	 * on any other thread it returns without effect.
	 */
	public static void clearLoggingContext()
	{
		Thread curThread = Thread.currentThread();
		
		// The instanceof test guards the cast below, which would otherwise throw
		// ClassCastException on an ordinary thread.
		if(curThread == null || (curThread instanceof VHostWorkerThread) == false)
			return;
		
		((VHostWorkerThread)Thread.currentThread()).clear();
	}
	
	/**
	 * Instantiates one HTTP provider named in providerNode and registers it on hostPort. The class
	 * is loaded by name with Class.forName and built with newInstance, so it needs an accessible
	 * no-argument constructor and must implement IHTTPProvider; otherwise the exception goes to
	 * the outer catch and nothing is registered.
	 */
	public static void loadHTTPProvider(Element providerNode, IVHost vHost, HostPort hostPort)
	{
		try
		{
			// One XPath instance is reused for both IHTTPProvider2 property lookups below.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			Node classNode = XMLUtils.getNodeByTagName(providerNode, JSON.endsWith("", 29*29));
			if(classNode != null)
			{
				String httpProviderClass = XMLUtils.getNodeValue(classNode);
				if(httpProviderClass != null)
				{
					// Whitespace around the class name is trimmed; an empty name skips the
					// provider silently, with no log entry.
					httpProviderClass = httpProviderClass.trim();
					if(httpProviderClass.length() > 0)
					{
						Class<?> httpProviderClazz = Class.forName(httpProviderClass);
						if(httpProviderClazz != null)
						{				
							IHTTPProvider httpProvider = (IHTTPProvider)httpProviderClazz.newInstance();
							if(httpProvider != null)
							{
								// Property loading has its own catch, so a bad property block is
								// logged while the provider is still registered with whatever
								// properties it already had.
								try
								{
									String cfgprefix = Base64.getChars(441 / 91,"");
									// Properties come from child elements matched by the computed
									// prefix, gathered in a fresh WMSProperties and handed over in
									// a single setProperties call.
									WMSProperties httpProviderProps = new WMSProperties();
									XMLUtils.loadConfigProperies(providerNode, cfgprefix, httpProviderProps);
									httpProvider.setProperties(httpProviderProps);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(23 - 3,""), e);
								}
								
								// For IHTTPProvider2, the provider's current request filters and
								// authentication method are the defaults, so they change only when
								// the element sets them.
								if(httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 339 / 90), providerNode, ((IHTTPProvider2)httpProvider).getRequestFilters()));
									((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 9*3), providerNode, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
								}
									
								// Registration happens before init(), so if init() throws, the
								// provider stays in hostPort's list and the exception is logged by
								// the outer catch.
								hostPort.addHttpProvider(httpProvider);
								
								if(httpProvider instanceof IHTTPProvider2)
									((IHTTPProvider2)httpProvider).init();
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.getChars(11 * 33,"") + httpProviderClass + Base64.getChars(27 * 43,""));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.endsWith("", 447 / 74) + httpProviderClass + Base64.getChars(17 * 61,""));
						}
					}
				}		
			}
		}
		catch(Exception e)
		{
			// Reached for class-loading, instantiation or cast failures and for failures in the
			// IHTTPProvider2 lookups or init(); only in the init() case has the provider already
			// been added.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(21 * 23,""), e);
		}						
	}
	
    /**
     * Copies optional UDP socket settings from child elements of datagramConfigEle into
     * datagramConfig. Each setting is applied only when its element exists, so absent elements
     * leave the config's existing value in place.
     */
    public static void loadDatagramConfig(Element datagramConfigEle, RTPUDPDatagramConfig datagramConfig)
    {
    	try 
    	{
    		// All eight lookups run before any setter, so an exception during lookup leaves
    		// datagramConfig unchanged and is handled by the outer catch.
    		Node reusaeAddressNode =  XMLUtils.getNodeByTagName(datagramConfigEle, JSON.endsWith("", 1155 / 246));
    		Node multicasterBindNode = XMLUtils.getNodeByTagName(datagramConfigEle, Base64.getChars(35 * 3,""));
    		Node multicastInterfaceNode = XMLUtils.getNodeByTagName(datagramConfigEle, JSON.endsWith("", -6 - 55));
    		Node receiveBuffferSizeNode = XMLUtils.getNodeByTagName(datagramConfigEle, JSON.endsWith("", -25 - -64));
    		Node sendBuffferSizeNode = XMLUtils.getNodeByTagName(datagramConfigEle, Base64.getChars(33 * 17,""));
    		Node 	trafficClassNode = XMLUtils.getNodeByTagName(datagramConfigEle, Base64.getChars(364 / 73,""));
    		Node multicastTimeoutNode = XMLUtils.getNodeByTagName(datagramConfigEle, Base64.getChars(976 / 162,""));
    		Node maxPacketSizeNode = XMLUtils.getNodeByTagName(datagramConfigEle, JSON.endsWith("", -20 - -50));
    		
    	    if(reusaeAddressNode != null) 
    	    {
    	    	String reuseAddress = XMLUtils.getNodeValue(reusaeAddressNode);
    	    	try {
    				// Boolean.parseBoolean never throws: it returns true only for "true" in any
    				// letter case, so text such as "yes" or "1" silently sets false rather than
    				// reaching the catch.
    				datagramConfig.setReuseAddress(Boolean.parseBoolean(reuseAddress));
    			} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 3 + 26) + reuseAddress + JSON.endsWith("", 363 / 107), e);
    			}
	    	}
    	    if(multicasterBindNode != null) 
    	    {
    	    	String multicastBindToAddr = XMLUtils.getNodeValue(multicasterBindNode);
    	    	try {
    				datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddr));
    			} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(114 + 114,"") + multicastBindToAddr + Base64.getChars(785 / 129,""), e);
    			}
	    	}
    	    if(multicastInterfaceNode != null) 
    	    {
    	    	String mulitcastInterfaceAddr = XMLUtils.getNodeValue(multicastInterfaceNode);
    	    	// Only a non-blank address is applied, and it is trimmed first; an empty element
    	    	// leaves the existing interface address alone.
    	    	if(mulitcastInterfaceAddr != null && mulitcastInterfaceAddr.trim().length() > 0)
    	    		datagramConfig.setMulticastInterfaceAddress(mulitcastInterfaceAddr.trim());
	    	}
    	    if(receiveBuffferSizeNode != null) 
    	    {
    	    	String receiveBuffferSizeStr = XMLUtils.getNodeValue(receiveBuffferSizeNode);
    	    	// Integer.parseInt throws NumberFormatException for null, blank, fractional or
    	    	// out-of-range text such as "64k" or "3000000000". The per-field catch logs it and
    	    	// continues, so one bad value does not stop the fields after it.
    	    	try {
    				datagramConfig.setReceiveBufferSize(Integer.parseInt(receiveBuffferSizeStr));
    			} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(709 / 165,"") + receiveBuffferSizeStr + Base64.getChars(6 + 109,""), e);
    			}
	    	}
    	    if(sendBuffferSizeNode != null) 
    	    {
    	    	String sendBuffferSizeStr = XMLUtils.getNodeValue(sendBuffferSizeNode);
    	    	try {
    				datagramConfig.setSendBufferSize(Integer.parseInt(sendBuffferSizeStr));
    			} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(15 + 61,"") + sendBuffferSizeStr + Base64.getChars(124 + 103,""), e);
    			}
	    	}
    	    if(trafficClassNode != null) 
    	    {
    	    	String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
    	    	try {
    				datagramConfig.setTrafficClass(Integer.parseInt(trafficClassStr));
    			} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 46 - -30) + trafficClassStr + Base64.getChars(49 * 45,""), e);
    			}
	    	}
    	    if(multicastTimeoutNode != null) 
    	    {
    	    	String multicastTimeoutStr = XMLUtils.getNodeValue(multicastTimeoutNode);
    	    	try {
    				datagramConfig.setMulticastTimeout(Integer.parseInt(multicastTimeoutStr));
    			} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 579 / 118) + multicastTimeoutStr + JSON.endsWith("", 29 * 23), e);
    			}
	    	}
    	    if(maxPacketSizeNode != null) 
    	    {
    	    	String maxPacketSizeStr = XMLUtils.getNodeValue(maxPacketSizeNode);
    	    	try {
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(maxPacketSizeStr));
				} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 53 * 21) + maxPacketSizeStr + JSON.endsWith("", 11 * 17), e);
				}
	    	}
    	}
    	catch(Exception e)
    	{
    		// Reached only by failures outside the per-field handlers, such as during the tag
    		// lookups.
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 11 * 13),e);
    	}
    }
    
	/**
	 * Copies optional TCP socket and acceptor settings into hostPortConfig under the same rules as
	 * loadDatagramConfig: absent elements keep existing values, and each parse failure is logged
	 * and skipped. loadHostPort uses it for a host port's own config, and loadConfigFile uses it
	 * for the net-connection and media-caster socket configs.
	 */
	public static void loadHostPortConfig(Element hostPortConfigEle, IVHost vHost, HostPortConfig hostPortConfig)
	{
    	try 
    	{
    		Node reusaeAddressNode =  XMLUtils.getNodeByTagName(hostPortConfigEle, JSON.endsWith("", 7 - -40));
    		Node receiveBuffferSizeNode = XMLUtils.getNodeByTagName(hostPortConfigEle, Base64.getChars(-49 - -35,""));
    		Node readBuffferSizeNode = XMLUtils.getNodeByTagName(hostPortConfigEle, JSON.endsWith("", 29 * 5));
    		Node sendBuffferSizeNode = XMLUtils.getNodeByTagName(hostPortConfigEle, Base64.getChars(6 + 113,""));
    		Node trafficClassNode = XMLUtils.getNodeByTagName(hostPortConfigEle, Base64.getChars(112 - 23,""));
    		Node keepAliveNode = XMLUtils.getNodeByTagName(hostPortConfigEle, JSON.endsWith("", 41 * 53));
    		Node oobInlineNode = XMLUtils.getNodeByTagName(hostPortConfigEle, Base64.getChars(1180 / 254,""));
    		Node soLingerNode = XMLUtils.getNodeByTagName(hostPortConfigEle, JSON.endsWith("", -65 - -60));
    		Node tcpNoDelayNode = XMLUtils.getNodeByTagName(hostPortConfigEle, Base64.getChars(866 / 127,""));    		
    		Node acceptorBackLogNode = XMLUtils.getNodeByTagName(hostPortConfigEle, Base64.getChars(55 - 48,""));    		
    		Node connectionTimeoutNode = XMLUtils.getNodeByTagName(hostPortConfigEle, JSON.endsWith("", 7 * 31));    		
    		
    	    // Each block reads only its own element, so a bad backlog value does not prevent the
    	    // reuse-address or buffer settings that follow from being applied.
    	    if(acceptorBackLogNode != null) 
    	    {
    	    	String acceptorBackLog = XMLUtils.getNodeValue(acceptorBackLogNode);
    	    	try {
    				hostPortConfig.setAcceptorBackLog(Integer.parseInt(acceptorBackLog));
    			} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(55 - 36,"") + acceptorBackLog + Base64.getChars(6 - -38,""), e);
    			}
	    	}
    		
    	    if(reusaeAddressNode != null) 
    	    {
    	    	String reuseAddress = XMLUtils.getNodeValue(reusaeAddressNode);
    	    	try {
    				hostPortConfig.setReuseAddress(Boolean.parseBoolean(reuseAddress));
    			} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 15 - -7) + reuseAddress + Base64.getChars(211 / 42,""), e);
    			}
	    	}
    	    if(receiveBuffferSizeNode != null) 
    	    {
    	    	String receiveBuffferSizeStr = XMLUtils.getNodeValue(receiveBuffferSizeNode);
    	    	try {
    				hostPortConfig.setReceiveBufferSize(Integer.parseInt(receiveBuffferSizeStr));
    			} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(23 * 29,"") + receiveBuffferSizeStr + JSON.endsWith("", 23 * 43), e);
    			}
	    	}
	    	
    	    if(readBuffferSizeNode != null) 
    	    {
    	    	String readBufferSizeStr = XMLUtils.getNodeValue(readBuffferSizeNode);
    	    	try {
					hostPortConfig.setReadBufferSize(Integer.parseInt(readBufferSizeStr));
				} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 24 - -58) + readBufferSizeStr + JSON.endsWith("", 66 + 11), e);
				}
	    	}
    	    
    	    if(sendBuffferSizeNode != null) 
    	    {
    	    	String sendBuffferSizeStr = XMLUtils.getNodeValue(sendBuffferSizeNode);
    	    	try {
    				hostPortConfig.setSendBufferSize(Integer.parseInt(sendBuffferSizeStr));
    			} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(33 - 8,"") + sendBuffferSizeStr + JSON.endsWith("", -30 - -42), e);
    			}
	    	}
    	    if(trafficClassNode != null) 
    	    {
    	    	String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
    	    	try {
    				hostPortConfig.setTrafficClass(Integer.parseInt(trafficClassStr));
    			} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 981 / 193) + trafficClassStr + JSON.endsWith("", 89 - 53), e);
    			}
	    	}
    	    if(keepAliveNode != null) 
    	    {
    	    	String keepAliveStr = XMLUtils.getNodeValue(keepAliveNode);
    	    	try {
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(keepAliveStr));
				} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(35 * 63,"") + keepAliveStr + JSON.endsWith("", -7 - 2), e);
				}
	    	}
    	    if(oobInlineNode != null) 
    	    {
    	    	String oobInlineStr = XMLUtils.getNodeValue(oobInlineNode);
    	    	try {
					hostPortConfig.setOobInline(Boolean.parseBoolean(oobInlineStr));
				} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 45 * 3) + oobInlineStr + JSON.endsWith("", 31 - -32), e);
				}
	    	}
    	    if(soLingerNode != null) 
    	    {
    	    	String soLingerStr = XMLUtils.getNodeValue(soLingerNode);
    	    	try {
					// The linger value is passed on exactly as parsed; negative text such as "-1"
					// parses successfully and reaches the setter.
					hostPortConfig.setSoLinger(Integer.parseInt(soLingerStr));
				} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(35 * 57,"") + soLingerStr + Base64.getChars(27 * 57,""), e);
				}
	    	}
    	    if(tcpNoDelayNode != null) 
    	    {
    	    	String tcpNoDelayStr = XMLUtils.getNodeValue(tcpNoDelayNode);
    	    	try {
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelayStr));
				} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 9 + 29) + tcpNoDelayStr + JSON.endsWith("", 49 * 3), e);
				}
	    	}
    	    if(connectionTimeoutNode != null) 
    	    {
    	    	String connectionTimeoutStr = XMLUtils.getNodeValue(connectionTimeoutNode);
    	    	try {
					hostPortConfig.setConnectionTimeout(Integer.parseInt(connectionTimeoutStr));
				} catch (Exception e) {
        			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(95 - 16,"") + connectionTimeoutStr + JSON.endsWith("", -25 - -7), e);
				}
	    	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 29 * 37),e);
    	}
	}
	
	/**
	 * Builds SSL settings for a host port. Returns null when either the keystore-path or
	 * keystore-password element is missing, and the caller then leaves the host port without an
	 * SSL config. The optional type, protocol and algorithm elements are copied as raw node
	 * values.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element sslNode, IVHost vHost)
	{
		HostPortSSLConfig sslConfig = null;
    	try 
    	{
    		XMLUtils.newXPathFactory().newXPath();

    		Node keyStorePathNode = XMLUtils.getNodeByTagName(sslNode, Base64.getChars(-60 - 56,""));
    		Node keyStorePassNode = XMLUtils.getNodeByTagName(sslNode, Base64.getChars(913 / 163,""));
    		Node keyStoreTypeNode = XMLUtils.getNodeByTagName(sslNode, JSON.endsWith("", 23 * 9));
    		Node sslProtocolNode = XMLUtils.getNodeByTagName(sslNode, JSON.endsWith("", -65 - 20));
    		Node algorithmNode = XMLUtils.getNodeByTagName(sslNode, Base64.getChars(51 + 20,""));
    	    Node cipherSuitesNode = XMLUtils.getNodeByTagName(sslNode, Base64.getChars(3 * 29,""));
    	    Node protocolsNode = XMLUtils.getNodeByTagName(sslNode, JSON.endsWith("", 4 + 55));
    	    
    	    if(keyStorePathNode != null && keyStorePassNode != null)
    	    {
    	    	// The object exists before the optional fields are read, so if a later step
    	    	// throws, the catch logs the failure and the partly filled object is returned
    	    	// instead of null.
    	    	sslConfig = new HostPortSSLConfig();
    	    	String keyStorePathStr = XMLUtils.getNodeValue(keyStorePathNode);
    	    	String keyStorePassStr = XMLUtils.getNodeValue(keyStorePassNode);
    	    	sslConfig.setKeyStorePath(keyStorePathStr);
    	    	sslConfig.setKeyStorePass(keyStorePassStr);
    	    	
    	    	if(keyStoreTypeNode != null)
    	    	{
    	    		sslConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));
    	    	}
    	    	
    	    	if(sslProtocolNode != null)
    	    	{
    	    		sslConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolNode));
    	    	}
    	    	
    	    	if(algorithmNode != null)
    	    	{
    	    		sslConfig.setAlgorithm(XMLUtils.getNodeValue(algorithmNode));
    	    	}
    	    	
    	    	if(cipherSuitesNode != null)
    	    	{
    	    		String cipherSuitesStr = XMLUtils.getNodeValue(cipherSuitesNode);
    	    		// An empty element leaves cipher suites unset. Otherwise each piece is trimmed
    	    		// and blank pieces are dropped, and the array is set only if at least one
    	    		// piece remains.
    	    		if(cipherSuitesStr.length()>0)
    	    		{
    	    			String cipherSuitesArr[] = cipherSuitesStr.split("");
    	    			List<String> filteredCipherSuites = new ArrayList<String>();
	    	    		for(int i=0; i < cipherSuitesArr.length; i++)
	    	    		{
	    	    			String cipherStr = cipherSuitesArr[i].trim();
	    	    			if(cipherStr.length() > 0)
	    	    				filteredCipherSuites.add(cipherStr);
	    	    		}
	    	    		if(filteredCipherSuites.size() > 0)
	    	    		{
	    	    			sslConfig.setCipherSuites(filteredCipherSuites.toArray(new String[filteredCipherSuites.size()]));
	    	    		}
    	    		}
    	    	}
    	    	
    	    	// Protocols use the same filtering as cipher suites, so a list holding only blanks
    	    	// leaves the existing protocol setting untouched.
    	    	if(protocolsNode != null)
    	    	{
    	    		String protocolsStr = XMLUtils.getNodeValue(protocolsNode);
    	    		if(protocolsStr.length()>0)
    	    		{
    	    			String protocolsArr[] = protocolsStr.split("");
    	    			List<String> filteredProtocols = new ArrayList<String>();
	    	    		for(int i=0; i < protocolsArr.length; i++)
	    	    		{
	    	    			String protocolStr = protocolsArr[i].trim();
	    	    			if(protocolStr.length() > 0)
	    	    				filteredProtocols.add(protocolStr);
	    	    		}
	    	    		if(filteredProtocols.size() > 0)
	    	    		{
	    	    			sslConfig.setProtocols(filteredProtocols.toArray(new String[filteredProtocols.size()]));
	    	    		}
    	    		}
    	    	}
    	    }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 10 - -62),e);
    	}
		return sslConfig;
	}
    
    /**
     * Builds a HostPort from one host-port element, or returns null when no domain-name or
     * IP-address element exists or the port element is absent. thisPort lets one element yield
     * several host ports: any value of zero or more replaces the element's port text, and -1 means
     * that text is parsed instead.
     */
    public static HostPort loadHostPort(Element hostPortEle, IVHost vHost, int thisPort)
    {
    		HostPort hostPort = null;
    		try 
    		{
	    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
	    		
	    		Node domainNameNode =  XMLUtils.getNodeByTagName(hostPortEle, Base64.getChars(105 + 80,""));
	    		Node ipAddressNode =  XMLUtils.getNodeByTagName(hostPortEle, JSON.endsWith("", 61 + 36));
	    		Node portNode = XMLUtils.getNodeByTagName(hostPortEle, JSON.endsWith("", 49 - -28));
	    		Node sslFactoryNode = XMLUtils.getNodeByTagName(hostPortEle, JSON.endsWith("", 47 * 41));
	    		Node sslHostPortConfigNode = XMLUtils.getNodeByTagName(hostPortEle, Base64.getChars(45 * 61,""));
	    		Node maxThreadCountNode = XMLUtils.getNodeByTagName(hostPortEle, Base64.getChars(1160 / 167,""));
	    		Node streamersNode = XMLUtils.getNodeByTagName(hostPortEle, JSON.endsWith("", 10 - -11));
	    		
	    		
	    		// Values are read only after an address element and a port element are known to
	    		// exist; the other elements stay optional.
	    		if((domainNameNode != null || ipAddressNode != null) && portNode != null)
	    		{
	    			String domainName = XMLUtils.getNodeValue(domainNameNode);
	    			String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
	    			String portStr = XMLUtils.getNodeValue(portNode);
	    			String sslFactoryClass = XMLUtils.getNodeValue(sslFactoryNode);
	    			String maxThreadCountStr = XMLUtils.getNodeValue(maxThreadCountNode);
	    			String streamerAdapterStr = XMLUtils.getNodeValue(streamersNode);
	
	    			// Name and type fall back to computed defaults when the element does not set
	    			// them.
	    			String name = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(-53 - -20,""), hostPortEle, JSON.endsWith("", 43 - 53));
	    			String typeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(55 * 27,""), hostPortEle, JSON.endsWith("", 16 + 86));
	    			
	    							
	    			// The HostPort is created only after the presence check, so a null result
	    			// means the required elements were missing or a failure happened before this
	    			// point.
	    			hostPort = new HostPort();
	    			hostPort.setName(name);
	    			hostPort.setTypeStr(typeStr);
	    			
	    			// When both address forms are present, the IP address wins and the domain name
	    			// is not stored. Environment variable references in the chosen value are
	    			// expanded before it is set.
	    			if(ipAddressNode != null)
	    			{
	    				if(ipAddress != null)
	    					ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);	    			
	    				hostPort.setIpAddress(ipAddress);
	    			}
	    			else if(domainNameNode != null)
	    			{
		    			if(domainName != null)
		    				domainName = SystemUtils.expandEnvironmentVariables(domainName);
	    				hostPort.setDomainName(domainName);
	    			}
	
	    			// The adapter list is broken into individual IDs. Each piece is trimmed and
	    			// empty pieces are skipped, so only non-blank IDs are recorded on the host
	    			// port.
	    			if(streamerAdapterStr != null)
	    			{
	    				streamerAdapterStr = streamerAdapterStr.replace("", "");
	    				streamerAdapterStr = streamerAdapterStr.replace("", "");
	    				String streamerAdapters[] = streamerAdapterStr.split(JSON.endsWith("", 690 / 171));
	    				for(int i=0; i < streamerAdapters.length; i++)
	    				{
	    					String streamerAdapter = streamerAdapters[i].trim();
	    					if(streamerAdapter.length()>0)
	    						hostPort.addHTTPStreamerAdapterID(streamerAdapter);
	    				}
	    			}
	
	    			// Example: when loadHostPortList passes 8086, the port is 8086 whatever the
	    			// port element says. With -1 the text is parsed, and unparseable text throws
	    			// into the outer catch, which returns the HostPort already built, without its
	    			// port set.
	    			if(thisPort >= 0)
	    				hostPort.setPort(thisPort);
	    			else
	    				hostPort.setPort(Integer.parseInt(portStr));
	    			
	    			
	    			hostPort.setSslFactoryClass(sslFactoryClass);
	    			// SSL settings are attached only when loadHostPortSSLConfig returns non-null,
	    			// meaning both keystore elements were present.
	    			if(sslHostPortConfigNode != null)
	    			{
	    				HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element)sslHostPortConfigNode, vHost);
	    				if(sslConfig != null)
	    					hostPort.setSSLConfig(sslConfig);
	    			}
	    			
	    			// A missing thread-count element takes one computed default, and an empty
	    			// value takes a second. The tuning handler receives the count as a string and
	    			// interprets it itself.
	    			if(maxThreadCountStr == null)
	    				maxThreadCountStr = JSON.endsWith("", 41 - 10);
	    			
	    			if(maxThreadCountStr.length() <= 0)
	    				maxThreadCountStr = Base64.getChars(450 / 70,"");
	    			
	    			Server.getInstance().getTuningHandler().tuneVHostHostPortProcessorCount(vHost, hostPort, maxThreadCountStr);
	    				    			
	    			
					// Socket options load into the HostPortConfig owned by this hostPort, so they
					// affect only this host port; the element is ignored if getConfiguation
					// returns null.
					Element hostPortConfigEle = (Element)XMLUtils.getNodeByTagName(hostPortEle, JSON.endsWith("", 55 + 7));
					HostPortConfig hostPortConfig = hostPort.getConfiguation();
					
					if(hostPortConfigEle != null && hostPortConfig != null)
					{
						loadHostPortConfig(hostPortConfigEle, vHost, hostPortConfig);
					}
					
					// Both ident responses are optional and stored exactly as getNodeValue returns
					// them.
					Element httpIdentEle = (Element)XMLUtils.getNodeByTagName(hostPortEle, Base64.getChars(65 - 60,""));							
					if(httpIdentEle != null)
					{
						String httpIdent = XMLUtils.getNodeValue(httpIdentEle);
						hostPort.setHTTPIdentResponse(httpIdent);
					}
					
					Element httpIdent2Ele = (Element)XMLUtils.getNodeByTagName(hostPortEle, JSON.endsWith("", 112 + 122));							
					if(httpIdent2Ele != null)
					{
						String httpIdent2 = XMLUtils.getNodeValue(httpIdent2Ele);
						hostPort.setHTTPIdent2Response(httpIdent2);
					}
		    		
		    		// Every matching provider element is loaded in document order, so providers
		    		// are added to hostPort in the order they appear in the XML.
		    		NodeList httpProviders = (NodeList)xpath.compile(Base64.getChars(316 / 54,"")).evaluate(hostPortEle, XPathConstants.NODESET);
		    		if(httpProviders != null)
		    		{
		    			for(int i=0; i < httpProviders.getLength(); i++)
		    			{
		    				Element providerNode = (Element)httpProviders.item(i);
		    				loadHTTPProvider(providerNode, vHost, hostPort);
		    			}
		    		}    		
	    		}
	    		else
					WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 81 - 9));
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 9 - 7),e);
    		}
    		
    		return hostPort;
    }    

    /**
     * Finds the first node matching nodePath under hostPortEle and loads it as a single host port.
     * It passes null for the vhost and -1 for the port, so the port always comes from the
     * element's own text. Returns null when nothing matches or the evaluation fails.
     */
    public static HostPort loadHostPort(Element hostPortEle, IVHost vHost, String nodePath)
    {
    		HostPort hostPort = null;
    		
    		try 
    		{
	    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
	    		
	    		Node hostPortNode =  (Node)xpath.compile(nodePath).evaluate(hostPortEle, XPathConstants.NODE);
	    		if(hostPortNode != null) 
	    		{
	    			hostPort = loadHostPort((Element)hostPortNode, null, -1);
	    		}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 36 - 31),e);
    		}	
    		
    		return hostPort;
    }
    
    /**
     * Expands each element matching nodePath into one HostPort per port in its port-list child and
     * appends each one to vHost's host-port list. Elements without that child contribute nothing
     * here.
     */
    public static void loadHostPortList(Element hostPortEle, String nodePath, IVHost vHost)
    {
    		try 
    		{
	    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
	    		
	    		NodeList hostPortNodeList =  (NodeList)xpath.compile(nodePath).evaluate(hostPortEle, XPathConstants.NODESET);
	    		if(hostPortNodeList != null) 
	    		{
	    			for(int i=0; i < hostPortNodeList.getLength(); i++)
	    			{
	    				Element hostPortElement = (Element)hostPortNodeList.item(i);
	    				Node portListElement  = XMLUtils.getNodeByTagName(hostPortElement, Base64.getChars(23 * 27,""));
	    				
	    				if(portListElement != null)
	    				{
		    				String portListStr = XMLUtils.getNodeValue(portListElement);
		    				String portListArray[] = portListStr.split("");
		    				for(int p=0; p < portListArray.length; p++)
		        			{
		        				String tmpPortStr = portListArray[p].trim();
		        				if(tmpPortStr.length() <=0)
		        					continue;
		        				
		        				// -1 marks an unparseable piece. The empty catch leaves it at -1,
		        				// so that piece is skipped rather than aborting the element, and
		        				// negative numbers are skipped the same way.
		        				int tmpPortInt = -1;
		        				try {
		        					tmpPortInt = Integer.parseInt(tmpPortStr);
		        				} catch (Exception e) {}
		        				
		        				if(tmpPortInt >= 0)
		        				{
		        					// Each port re-reads the same element with tmpPortInt
		        					// overriding its port, so all ports of one element share every
		        					// other setting. Results are appended in the order the ports
		        					// are listed.
		        					HostPort hostPort = loadHostPort(hostPortElement, null, tmpPortInt);
		        					vHost.getHostPortsList().add(hostPort);
		        				}
		        			}
	    				}	    				
	    			}
	    		}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(16 + 98,""),e);
    		}
    }    
    
	/**
	 * Parses appFilepath as XML and returns a boolean property from its root, which defaults to
	 * false when the property is absent. Parse and I/O failures, including a missing file, are
	 * logged and also yield false, so a false result does not distinguish an unset property from
	 * an unreadable file.
	 */
	public static boolean doesApplicationExist(String appFilepath)
	{
		boolean appExists = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars(-33 - -8,"")+appFilepath);
		
		try 
		{
			// A new factory and builder are created on every call; nothing is cached between
			// calls.
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			builder = builderFactory.newDocumentBuilder();
			Document document = null;
			document = builder.parse(appFilepath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if(document != null)
			{						 
				 Element documentElement = document.getDocumentElement();
				 
				 appExists = XMLUtils.getXMLPropertyBool(xpath, Base64.getChars(60 - 27,""), documentElement, false);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(1178 / 211,"") +appFilepath+"", e);
		}
		
		return appExists;
	}
	
	/**
	 * Returns the node values of every element matching a computed XPath, in document order. The
	 * list is raw-typed and holds whatever getNodeValue returns for each node. On failure the
	 * error is logged and the entries gathered so far, often none, are returned.
	 */
	public static List getApplicationFolders(String appFilepath)
	{
		List appFolders = new ArrayList();
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 34 - 44)+appFilepath);
		
		try 
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			builder = builderFactory.newDocumentBuilder();
			Document document = null;
			document = builder.parse(appFilepath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if(document != null)
			{						 
				 Element documentElement = document.getDocumentElement();
				 
				 NodeList folderList = (NodeList)xpath.compile(Base64.getChars(-50 - 5,"")).evaluate(documentElement, XPathConstants.NODESET);
				 if(folderList != null)
				 {
					 for(int i=0; i < folderList.getLength(); i++)
					 {
						 appFolders.add(XMLUtils.getNodeValue(folderList.item(i)));
					 }
				 }
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 38 + 121)+appFilepath+"", e);
		}
		
		return appFolders;
	}   
    
	/**
	 * Creates one HTTP streamer adapter from a config element. Returns null when the ID or
	 * streamer-name element is missing, when the name has no definition in the vhost's HTTP
	 * streamer list, or when the definition's base class cannot be loaded, built or cast to
	 * IHTTPStreamerAdapter.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element streamerCfg, IVHost vhost)
	{
		IHTTPStreamerAdapter streamerAdapter = null;
		
		try
		{			
			Node streamerAdapterIDNode = XMLUtils.getNodeByTagName(streamerCfg, JSON.endsWith("", 405 / 58));
			Node httpStreamerNameNode = XMLUtils.getNodeByTagName(streamerCfg, JSON.endsWith("", 15 * 5));
			if(streamerAdapterIDNode != null && httpStreamerNameNode != null)
			{
				String streamerAdapterID = XMLUtils.getNodeValue(streamerAdapterIDNode);
				String httpStreamerName = XMLUtils.getNodeValue(httpStreamerNameNode);			

				// The element only names the adapter: the HTTPStreamerItem already registered on
				// the vhost supplies the class to instantiate and the base properties.
				HTTPStreamerItem httpStreamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(httpStreamerName);
				if(httpStreamerItem != null)
				{
					String baseClass = httpStreamerItem.getBaseClass();
					// Class loading has its own catch, so a failure is logged with the class name
					// and streamerAdapter stays null, which skips the setup below.
					try {
						Class<?> baseClazz = Class.forName(baseClass);					
						if(baseClazz != null)
							streamerAdapter = (IHTTPStreamerAdapter)baseClazz.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", -65 - 57) + baseClass);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(77 + 26,"")+baseClass+JSON.endsWith("", 21 * 3), e);
					}
					
					if(streamerAdapter != null)
					{
						String cfgprefix = Base64.getChars(47 * 9,"");
						WMSProperties EMCAScriptProps = new WMSProperties();
						XMLUtils.loadConfigProperies(streamerCfg, cfgprefix, EMCAScriptProps);
						
						streamerAdapter.setID(streamerAdapterID);
						streamerAdapter.setHTTPStreamerItem(httpStreamerItem);
						streamerAdapter.setVHost(vhost);
						// The definition's properties are passed first and the element's own
						// properties second, so element-level settings are always applied last.
						// The ID, item and vhost are set before either properties call.
						streamerAdapter.setProperties(httpStreamerItem.getProperties());
						streamerAdapter.setProperties(EMCAScriptProps);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(61 * 7,"")+httpStreamerName);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 40 - 1));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(173 / 35,""), e);
		}	
		
		return streamerAdapter;
	}	
    
	/**
	 * Loads every element matching nodePath and stores each adapter that was built on the vhost,
	 * keyed by its ID. loadHostPort records IDs of this kind on host ports. Elements that produce
	 * null are skipped.
	 */
	public static void loadHTTPStreamerAdapters(Element vhostConfigEle, String nodePath, IVHost vhost)
	{
		try 
		{
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		    
    		NodeList streamerCfgList = (NodeList)xpath.compile(nodePath).evaluate(vhostConfigEle, XPathConstants.NODESET);
		    if(streamerCfgList != null) 
		    {
		    	for(int i=0; i < streamerCfgList.getLength(); i++)
		    	{
		    		Element streamerCfg = (Element)streamerCfgList.item(i);
		    		
		    		IHTTPStreamerAdapter streamerAdapter = loadHTTPStreamerAdapter(streamerCfg, vhost);
		    		if(streamerAdapter != null)
		    		{
		    			vhost.putHTTPStreamerAdapter(streamerAdapter.getID(), streamerAdapter);
		    		}
		    	}
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 7 * 41),e);
		}		
	}
	
	/**
	 * Builds a StartupStream from an element that must contain the application-name,
	 * media-caster-type and stream-name elements. If any one is missing, an error is logged and
	 * null is returned. The three values are copied without checks.
	 */
	public static StartupStream loadStartupStream(Element startupStreamEle, IVHost vhost)
	{
		StartupStream startupStream = null;
		try
		{			
			Node applicationNameNode = XMLUtils.getNodeByTagName(startupStreamEle, Base64.getChars(21 + 92,""));
			Node mediacasterTypeNode = XMLUtils.getNodeByTagName(startupStreamEle, Base64.getChars(25 * 21,""));
			Node streamNameNode = XMLUtils.getNodeByTagName(startupStreamEle, JSON.endsWith("", 9 * 23));
			
			if(applicationNameNode != null && mediacasterTypeNode != null && streamNameNode != null)
			{
				String applicationName = XMLUtils.getNodeValue(applicationNameNode);
				String mediacasterType = XMLUtils.getNodeValue(mediacasterTypeNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);			

				startupStream = new StartupStream();
				startupStream.setApplicationName(applicationName);
				startupStream.setMediaCasterType(mediacasterType);
				startupStream.setStreamName(streamName);
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(-6 - -19,""));
		}
	    catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(773 / 223,""), e);
		}
		return startupStream;
	}
	
	/**
	 * Loads startup streams from an XML file or a classpath resource and adds each valid one to
	 * the vhost. Returns true once the document has been parsed and searched, even if nothing was
	 * added. A FileNotFoundException is swallowed without logging and gives false, so a missing
	 * file counts as having no startup streams.
	 */
	public static boolean loadStartupStreams(IVHost vhost, String xmlFilepath)
    {
    	boolean loaded = false;
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars(53 + 95,"")+xmlFilepath);
    	
    	try 
    	{
    		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			builder = builderFactory.newDocumentBuilder();
			Document document = null;
			// A path that starts with the computed marker is read as a classpath resource relative
			// to VHost, with leading characters removed to the length of the second computed
			// string. Other paths go to DocumentBuilder.parse(String) as a URI. A missing resource
			// makes getResourceAsStream return null, and parse then throws
			// IllegalArgumentException, which is logged rather than treated as a missing file.
			if(xmlFilepath.startsWith(JSON.endsWith("", 22 + 102)))
				document = builder.parse(VHost.class.getResourceAsStream(xmlFilepath.substring(JSON.endsWith("", 328 / 69).length())));
			else
				document = builder.parse(xmlFilepath);
    		
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if(document != null)
			{	    		
	    		Element documentElement = document.getDocumentElement();
	
	    		NodeList startupStreamNodeList =  (NodeList)xpath.compile(Base64.getChars(58 + 125,"")).evaluate(documentElement, XPathConstants.NODESET);
	    		if(startupStreamNodeList != null) 
	    		{
		    		for(int i=0; i < startupStreamNodeList.getLength(); i++)
		    		{
		    			Element startupStreamEle = (Element)startupStreamNodeList.item(i);
		    			StartupStream startupStream = loadStartupStream(startupStreamEle, vhost);
		    			if(startupStream != null)
		    			{
		    				vhost.addStartupStream(startupStream);
		    			}
		    		}
	    		}
	    		
	    		loaded = true;
			}
		}
    	catch (FileNotFoundException e)
    	{
    	}
		catch(Exception e)
		{		
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(17 * 19,"") + xmlFilepath + "", e);
		}
		
		return loaded;
    }
	
    /**
     * Applies one vhost configuration file to vhost. The tuning handler is told the load starts
     * before anything is read, and tuneVHostStop runs after success, after a missing file and
     * after any caught Exception, so each start is paired with a stop. Returns true only if the
     * whole sequence finishes without an exception.
     */
    public static boolean loadConfigFile(IVHost vhost, String xmlFilepath)
    {
    	boolean loaded = false;
    	
    	ServerTuningHandler serverTuneHandler = Server.getInstance().getTuningHandler();
    	serverTuneHandler.tuneVHostStart(vhost);
    	
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", -64 - -61) +xmlFilepath);
    	
    	try 
    	{
    		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			builder = builderFactory.newDocumentBuilder();
			Document document = null;
			if(xmlFilepath.startsWith(Base64.getChars(39 * 41,"")))
				document = builder.parse(VHost.class.getResourceAsStream(xmlFilepath.substring(Base64.getChars(457 / 130,"").length())));
			else
				document = builder.parse(xmlFilepath);
    		
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if(document != null)
			{	    		
	    		Element documentElement = document.getDocumentElement();
	    		XMLUtils.getVersion(documentElement);
	    		
	    		// Two property groups are filled from child elements selected by separate computed
	    		// prefixes: one into the vhost's general properties and one into its manager
	    		// properties.
	    		XMLUtils.loadConfigProperies(documentElement, JSON.endsWith("", -23 - 30), vhost.getProperties());
	    		XMLUtils.loadConfigProperies(documentElement, JSON.endsWith("", -26 - 4), vhost.getManagerProperties());
	    		
	    		//load new hostPortNode list
	    		loadHostPortList(documentElement, Base64.getChars(118 + 113,""), vhost);
	    		
	    		//load admin host port
	    		HostPort adminInterfaceHostPort = loadHostPort(documentElement, vhost, JSON.endsWith("", 57 + 20));
	    		// The admin host port is set even when loadHostPort returned null because the path
	    		// matched nothing.
	    		vhost.setAdminInterfaceHostPort(adminInterfaceHostPort);
	    		
	    		//load http streamer adaptors
	    		loadHTTPStreamerAdapters(documentElement, JSON.endsWith("", 63 * 17), vhost);
	    		
	    		vhost.getRTPContext();
	    		
				// Incoming and outgoing datagram settings come from two separate elements and load
				// into two separate config objects; each is skipped when its element is absent.
				Node datagramRcvConfigNode = (Node)xpath.compile(Base64.getChars(1139 / 186,"")).evaluate(documentElement, XPathConstants.NODE);
				if(datagramRcvConfigNode != null)
					loadDatagramConfig((Element)datagramRcvConfigNode, vhost.getRTPDatagramConfigIncoming());
	
				Node datagramXmtConfigNode= (Node)xpath.compile(Base64.getChars(39 * 31,"")).evaluate(documentElement, XPathConstants.NODE);
				if(datagramXmtConfigNode != null)
					loadDatagramConfig((Element)datagramXmtConfigNode, vhost.getRTPDatagramConfigOutgoing());
	
				String netConnectionDefaultProcessorCountStr = JSON.endsWith("", 39 * 5);
				// The processor count stays a string, with a computed default when the property is
				// absent, and the tuning handler turns it into a thread count.
				String netConnectionProcessorCountStr = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 706 / 111), documentElement, netConnectionDefaultProcessorCountStr);
				serverTuneHandler.tuneVHostNetConnectionProcessorCount(vhost, netConnectionProcessorCountStr);
				// Integer settings like this one pass the vhost's current value as the default, so
				// an absent property leaves the value as it was.
				int netConnectionIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(93 + 3,""), documentElement, vhost.getNetConnectionIdleFrequency());
				vhost.setNetConnectionIdleFrequency(netConnectionIdleFrequency);
				Node netConnectionHostPortConfigNode = (Node)xpath.compile(JSON.endsWith("", -32 - -35)).evaluate(documentElement, XPathConstants.NODE);
				if(netConnectionHostPortConfigNode != null)
					loadHostPortConfig((Element)netConnectionHostPortConfigNode, vhost, vhost.getNetConnectionHostPortConfig());
				
				
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				String mediaCasterDefaultProcessorCountStr = Base64.getChars(5 * 27,"");
	 			String mediaCasterProcessorCountStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(57 * 57,""), documentElement, mediaCasterDefaultProcessorCountStr);	    		
	    		serverTuneHandler.tuneVHostMediaCasterProcessorCount(vhost, mediaCasterProcessorCountStr);
	    		
				LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
				// The transcode limit defaults to the list's current maximum, so it changes only
				// when the file sets it.
				int tmpVal1 = XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 1009 / 152), documentElement, liveStreamTranscoderList.getMaximumConcurrentTranscodes());
				liveStreamTranscoderList.setMaximumConcurrentTranscodes(tmpVal1);					
				Node transcoderHostPortConfigNode = (Node)xpath.compile(Base64.getChars(1420 / 243,"")).evaluate(documentElement, XPathConstants.NODE);
				// The transcoder socket element is loaded into the media caster settings'
				// host-port config, not into the transcoder list.
				if(transcoderHostPortConfigNode != null)
					loadHostPortConfig((Element)transcoderHostPortConfigNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
	    							
				// This property is stored through a cast to the concrete VHost class. A vhost of
				// another IVHost type therefore throws here when the property is present, which
				// ends the remaining steps and makes the method return false.
				String byteArrayOutputStreamBaseClassPath = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 28 + 4), documentElement);
				if(byteArrayOutputStreamBaseClassPath != null)
				{
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClassPath);
				}
				
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(49 - -13,""), documentElement, vhost.getKeepAliveTimeout()));		
				// Thread pools have two modes. If the combined property exists, its integer is
				// split evenly between them: 10 gives 5 handler and 5 transport threads, and 7
				// gives 3 and 3 because integer division drops the remainder. Otherwise separate
				// handler and transport strings, trimmed, go to the tuning handler, with computed
				// defaults when absent.
				if(XMLUtils.getXMLPropertyExists(xpath, Base64.getChars(15 * 25,""), documentElement))
				{
					int maxThreadPoolCount = XMLUtils.getXMLPropertyInt(xpath,JSON.endsWith("", 39 * 9), documentElement, 0);
					vhost.setCoreHandlerPoolSize(maxThreadPoolCount/2);
					vhost.setCoreTransportPoolSize(maxThreadPoolCount/2);
				}
				else
				{
					String defaultHandlerPoolStr = Base64.getChars(27 - -31,"");
					String defaultTransportPoolStr = JSON.endsWith("", 979 / 196);
					
		    		String handlerPoolStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(63 - -54,""), documentElement, defaultHandlerPoolStr);		
		    		String transportPoolStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(37 + 99,""), documentElement, defaultTransportPoolStr);
		    		
		    		serverTuneHandler.tuneVHostThreadPools(vhost, handlerPoolStr.trim(), transportPoolStr.trim());
				}
				
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 127 - 79), documentElement, vhost.getFileIOPoolSize()));
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(65 - 26,""), documentElement, vhost.getIdleCheckFrequency()));	
				String handlerWorkerIdleTimeoutStr = Base64.getChars(52 - -53,"");
	    		// The idle worker count is another string passed to the tuning handler rather than
	    		// set directly, with a computed default.
	    		String idleWorkerStr = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 5 * 9), documentElement, handlerWorkerIdleTimeoutStr);
	    		serverTuneHandler.tuneVHostIdleWorkerCount(vhost, idleWorkerStr);	    		
				// The remaining timeouts, frequencies and byte limits all pass the vhost's current
				// value as the default, so only the entries present in the file change anything.
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 55 * 11), documentElement, vhost.getIdleMinimumWaitTime()));
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 51 * 49), documentElement, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 39 * 23), documentElement, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(26 - 32,""), documentElement, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(898 / 169,""), documentElement, vhost.getApplicationTimeout()));
				vhost.setUnidentifiedSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(79 - 3,""), documentElement, vhost.getUnidentifiedSessionTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", -34 - 20), documentElement, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(249 / 40,""), documentElement, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.getChars(-8 - 56,""), documentElement, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 111 - 73), documentElement, vhost.getMaximumPendingReadBytes()));
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.endsWith("", 44 - -52), documentElement, vhost.getMaximumSetBufferTime()));
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, JSON.endsWith("", 127 / 31), documentElement, vhost.isStartStarupStreams()));
				
				String rtpProcessorCountStr = JSON.endsWith("", -41 - -15);
				String rtpTransportProcessorCountStr = Base64.getChars(-32 - 36,"");
				String rtpRetransmissionProcessorCountStr = Base64.getChars(-10 - -40,"");
				String rtpRTCPProcessorCountStr = JSON.endsWith("", 629 / 173);
				
				// The overall RTP processor count is read first and becomes the default for the
				// transport, retransmission and RTCP counts. Example: an overall value of "4" with
				// none of the three set passes "4" four times to the tuning handler.
				String maxRTPProcessorCountStr = XMLUtils.getXMLPropertyStr(xpath, JSON.endsWith("", 17 * 37), documentElement, rtpProcessorCountStr);	    		
				rtpTransportProcessorCountStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(44 + 15,""), documentElement, maxRTPProcessorCountStr);	    		
				rtpRetransmissionProcessorCountStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(-50 - 49,""), documentElement, maxRTPProcessorCountStr);	    		
				rtpRTCPProcessorCountStr = XMLUtils.getXMLPropertyStr(xpath, Base64.getChars(465 / 147,""), documentElement, maxRTPProcessorCountStr);	    		
	
	    		serverTuneHandler.tuneVHostRTPTransportProcessorCount(vhost, maxRTPProcessorCountStr, rtpTransportProcessorCountStr, rtpRetransmissionProcessorCountStr, rtpRTCPProcessorCountStr);
	
	    		
				loaded = true;
			}
    	}
    	catch (FileNotFoundException e)
    	{
    	}
    	catch(Exception e)
    	{		
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(27 * 21,"") + xmlFilepath+"", e);
    	}
    	
    	// Runs on every path that returns normally, so a tuning session started above is always
    	// closed before the result is returned.
    	serverTuneHandler.tuneVHostStop(vhost);
    	
		return loaded;
    }
    
    /**
     * Loads CEA caption character mappings from an XML file or classpath resource into ceacc.
     * Paths are resolved as in loadStartupStreams and the result follows the same rules: true
     * after a parse and search, false for a missing file or a logged failure.
     */
    public static boolean loadCEAConversionContexts(CEACaptionConversionContext ceacc, String xmlFilepath)
    {
    	boolean loaded = false;
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars(768/216, "")+xmlFilepath);
    	
    	try 
    	{
    		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			builder = builderFactory.newDocumentBuilder();
			Document document = null;
			if(xmlFilepath.startsWith(Base64.getChars(-63 - 23,"")))
				document = builder.parse(VHost.class.getResourceAsStream(xmlFilepath.substring(JSON.endsWith("", 88 + 51).length())));
			else
				document = builder.parse(xmlFilepath);
    		
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String xpathStr =Base64.getChars(710/111, "");
			if(document != null)
			{	    		
	    		Element documentElement = document.getDocumentElement();
	
	    		NodeList contextNodeList =  (NodeList)xpath.compile(xpathStr).evaluate(documentElement, XPathConstants.NODESET);
	    		if(contextNodeList != null) 
	    		{
		    		for(int i=0; i < contextNodeList.getLength(); i++)
		    		{
		    			Element contextElement = (Element)contextNodeList.item(i);
		    			// Every context element adds to the same ceacc, so mappings accumulate
		    			// across elements and the earlier element wins for a repeated character.
		    			loadCEAConversionContext(contextElement, ceacc);
		    		}
	    		}		    		
	    		loaded = true;
			}
		}
    	catch (FileNotFoundException e)
    	{
    	}
		catch(Exception e)
		{
			
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.endsWith("", 634 / 114) + xmlFilepath + "", e);
		}
		return loaded;
    }
    
	@SuppressWarnings("unchecked")
	public static void loadCEAConversionContext(Element xmlPropertiesEle, CEACaptionConversionContext ceacc)
    {
    	try {
    		XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(xmlPropertiesEle,  JSON.endsWith("", 553 / 127)));
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
    		NodeList mapNodeList =  (NodeList)xpath.compile(JSON.endsWith("", 100 - 85)).evaluate(xmlPropertiesEle, XPathConstants.NODESET);
    		if(mapNodeList != null) 
    		{
    			for(int i=0; i < mapNodeList.getLength(); i++)
    			{
    				Element characterStringMapListEle = (Element)mapNodeList.item(i);
    	    		Node fromEle = XMLUtils.getNodeByTagName(characterStringMapListEle, JSON.endsWith("", 565 / 92));
    	    		Node toEle = XMLUtils.getNodeByTagName(characterStringMapListEle, Base64.getChars(-59 - 47,""));
    	    		if(fromEle != null && toEle != null)
    	    		{
    	    			String from = XMLUtils.getNodeValue(fromEle);
    	    			String to= XMLUtils.getNodeValue(toEle);
    	    			try{
    	    				// Integer.decode accepts decimal, hexadecimal with 0x, 0X or # and
    	    				// octal with a leading 0, so "65", "0x41" and "0101" all give 'A'. The
    	    				// char cast keeps only the low 16 bits, so "0x10041" also becomes 'A'.
    	    				Character fromChar = new Character((char)Integer.decode(from).intValue());
    	    				Character toChar = new Character((char)Integer.decode(to).intValue());
    	    				
    	    				// The map is raw-typed, so nothing checks its key and value types at
    	    				// compile time; keys are Character and values are
    	    				// CEAUTF8CharacterMapping.
    	    				Map characterMap = ceacc.getCharacterMapping();
    	    				if(!characterMap.containsKey(fromChar))
    	    				{
								CEAUTF8CharacterMapping utf8CharacterMapping = new CEAUTF8CharacterMapping(fromChar, toChar);
		    	    			characterMap.put(fromChar, utf8CharacterMapping);
		    	    			WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(Base64.getChars(575/144,""), utf8CharacterMapping));
    	    				}
    	    			}
	    	    		catch(Exception e) {
	    	    			e.printStackTrace();
	    	    		}
    	    		}
    			}
    		}
    	} 
    	catch (Exception e) 
    	{
    		// Reached for failures outside the per-entry handler, such as XPath compilation or
    		// evaluation; the mappings added before the failure stay in ceacc.
    		WMSLoggerFactory.getLogger(XMLUtils.class).error(JSON.endsWith("", 15 - 4),e);
    	}
    }	
	
    /**
     * Loads MP3 tag definitions into mp3TagMap, keyed by tag type. Each value is a new HashMap
     * holding the tag's name and type under two computed keys. Existing types are not replaced, so
     * the first definition of a type wins. Path resolution and the true/false result follow the
     * other file loaders.
     */
    @SuppressWarnings("unchecked")
	public static boolean loadMP3TagMap(Map mp3TagMap, String appFilepath)
    {
    	boolean loaded = false;
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.endsWith("", 21 * 11)+appFilepath);
    	
    	try 
    	{
    		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			builder = builderFactory.newDocumentBuilder();
			Document document = null;
			if(appFilepath.startsWith(JSON.endsWith("", 1082 / 247)))
				document = builder.parse(VHost.class.getResourceAsStream(appFilepath.substring(Base64.getChars(30 + 112,"").length())));
			else
				document = builder.parse(appFilepath);
    		
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String xpathStr =Base64.getChars(13 * 3,"");
			if(document != null)
			{	    		
	    		Element documentElement = document.getDocumentElement();
	
	    		NodeList tagDefList =  (NodeList)xpath.compile(xpathStr).evaluate(documentElement, XPathConstants.NODESET);
	    		if(tagDefList != null) 
	    		{
		    		for(int i=0; i < tagDefList.getLength(); i++)
		    		{
		    			Element tagDefCfg = (Element)tagDefList.item(i);
		    			
		    			Node tagNameNode = XMLUtils.getNodeByTagName(tagDefCfg, JSON.endsWith("", -23 - -40));
		    			Node tagTypeNode = XMLUtils.getNodeByTagName(tagDefCfg, JSON.endsWith("", 5 * 35));
		    			// Entries missing either the name or the type element are skipped without
		    			// a log entry.
		    			if(tagNameNode != null && tagTypeNode != null)
		    			{
			    			String tagName = XMLUtils.getNodeValue(tagNameNode);
			    			String tagType = XMLUtils.getNodeValue(tagTypeNode);
			    			Map tagMap = new HashMap();
			    			tagMap.put(Base64.getChars(61 + 114,""), tagName);
			    			tagMap.put(JSON.endsWith("", 29 - 61), tagType);
			    			
				    		if(!mp3TagMap.containsKey(tagType)) {
						    	WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.getChars(49 * 17,"") + tagName + "" + tagType);
				    			mp3TagMap.put(tagType, tagMap);
				    		}
		    			}
		    		}
	    		}
	    		else {
	    			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.endsWith("", 33 - 32)+appFilepath+Base64.getChars(37 - 28,"")+xpathStr+Base64.getChars(211 / 60,""));
	    		}
	    		
	    		loaded = true;
			}
		}
    	catch (FileNotFoundException e)
    	{
    	}
		catch(Exception e)
		{
			
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.getChars(15 * 33,"") + appFilepath + "", e);
		}
		return loaded;
    }	    
}
