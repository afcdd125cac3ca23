/*
 * Loads virtual host definitions from an XML config file into a VHostList's shared map. It creates
 * or refreshes one VHostItem for each element that the XPath expression selects. Each element must
 * have a name child and a config directory child, and may have a connection limit child. Items are
 * looked up or inserted under a lock on the map, then reset, marked visited and filled in outside
 * that lock. The list is then told whether each item was created or updated. Any exception is
 * logged with the file path, and the load stops at that point.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils {
	
	public static void loadConfigFile(VHostList vhostList, String configFile) {    
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.getChars(109 - 82, "") + configFile);
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			/* do not resolve external entities from the config file */
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// The builder parses configFile as a URI string. A parse failure jumps to the catch
			// before any item in the map is touched.
			Document document = documentBuilder.parse(configFile);
	        XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	        XPath   xpath = xPathFactory.newXPath();
	    
	    	Map<String,VHostItem> vhostMap = vhostList.getVHostMap();
	    	
			if (document != null)
			{
	    		Element rootElement = document.getDocumentElement();
	    		XMLUtils.getVersion(rootElement);
	    		XPathExpression vhostsExp = xpath.compile(Base64.getChars(490 / 125, ""));
	            Object result = vhostsExp.evaluate(rootElement, XPathConstants.NODESET);
	            
	        	NodeList vhostNodeList = (NodeList) result;
	        	if (vhostNodeList != null)
	        	{
	        		for (int i = 0; i < vhostNodeList.getLength(); i++)
	        		{
	            		boolean createHost = false;
	        			
	        			Element vhostElement = (Element) vhostNodeList.item(i);
	        			
	        			Node vhostNODE = XMLUtils.getNodeByTagName(vhostElement, JSON.endsWith("", 466 / 137));
	        			Node configDirNODE =XMLUtils.getNodeByTagName(vhostElement, Base64.getChars(48 + 57, ""));
	        			Node connectionLimitNODE =XMLUtils.getNodeByTagName(vhostElement, JSON.endsWith("", 3 * 23));
	        			
	        			// An element missing either required child is logged and skipped, and the
	        			// loop goes on with the remaining elements.
	        			if (vhostNODE == null || configDirNODE == null)
	        			{
	        	    		WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.endsWith("", 311 / 73) + configFile + JSON.endsWith("", 79 - 58));
	        			}
	        			else
	        			{
	        				String vhostName = XMLUtils.getNodeValue(vhostNODE);
	        				String configDir = XMLUtils.getNodeValue(configDirNODE);
	        				
	        				String connectionLimitTxt = null;
	        				if (connectionLimitNODE!=null)
	        					connectionLimitTxt = XMLUtils.getNodeValue(connectionLimitNODE);
	        				
	        				VHostItem vHostItem = null;
	        				// The lock covers only the lookup and the insertion, so two loads
	        				// running at once cannot both create an item for the same name. The
	        				// item's fields are set after the lock is released.
	        				synchronized (vhostMap)
	        				{
	        					vHostItem = vhostMap.get(vhostName);
	        					if (vHostItem == null)
	        					{
	        						vHostItem = new VHostItem();
	        						vhostMap.put(vhostName, vHostItem);
	        						createHost = true;
	        					}
	        				}
	        				if (vHostItem != null)
	        				{
	        					// Reset runs before the setters so that the values assigned below
	        					// are the ones left on the item.
	        					vHostItem.reset();
	        					vHostItem.setVisited(true);
	        					vHostItem.setName(vhostName);
	        					if (connectionLimitTxt != null)
	        						vHostItem.setConnectionLimit(Integer.parseInt(connectionLimitTxt));
	        					
	        					// Environment variable references in the directory text are
	        					// expanded before the value is stored.
	        					vHostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
	 	   	        			// createHost is true only when this call inserted the name into
	 	   	        			// the map under the lock, so a newly created item gets a create
	 	   	        			// notification instead of an update.
	 	   	        			if (createHost)
	 	   	        				vhostList.notifyVHostItemCreate(vHostItem);
	 	   	        			else
	 	   	        				vhostList.notifyVHostItemUpdate(vHostItem);
	        				}

	        	    		WMSLoggerFactory.getLogger(StreamUtils.class).debug(vHostItem.toString());
	        			}	        			
	        		}
	        	}
			}

		}
		catch (Exception e)
		{
    		WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.getChars(30 - -24, "") + configFile + "", e);
		}		
	}
	
	
}
