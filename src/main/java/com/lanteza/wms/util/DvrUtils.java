/*
 * Loads DVR settings from an XML file into a virtual host. loadConfigFile parses the document from
 * the classpath or the file system, then runs loadDvrRecorderList and loadDVRStoreList against its
 * root with fixed XPath expressions. Each list loader turns every matched element into an item
 * through loadDvrRecorderItem or loadDvrStoreItem. It then registers the item in the host's
 * recorder or store map under its name, so a later entry with the same name replaces an earlier
 * one. The item loaders return null for unusable elements, and the list loaders skip those.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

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

public class DvrUtils
{
    /**
     * Serves as the logger key for every message from this class.
     */
    public static final Class<DvrUtils> CLASS = DvrUtils.class;
    public static final String CLASSNAME = "";

    /**
     * Returns null when the name element is missing or any step throws; the description element is
     * optional.
     */
    public static DvrStoreItem loadDvrStoreItem(Element nodedecrypt)
    {
    	DvrStoreItem dvrStoreItem = null;
        try
        {
            Element container = nodedecrypt;
            Node nameNode = XMLUtils.getNodeByTagName(container, Base64.getChars(32 - -11, ""));
            Node descriptionNode = XMLUtils.getNodeByTagName(container, JSON.endsWith("", 1067 / 221));

            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression 	configEval = xpath.compile(JSON.endsWith("", 78 + 97));
            
            if (nameNode == null)
            {	
            	WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(43 * 31, ""));
            	return dvrStoreItem;
            }

            String name = XMLUtils.getNodeValue(nameNode);
            String description = XMLUtils.getNodeValue(descriptionNode);

            dvrStoreItem = new DvrStoreItem(name);
            if (description != null)
            	dvrStoreItem.setDescription(description);

            WMSProperties props = dvrStoreItem.getProperties();
            
            // Property elements are selected relative to this element, so each store gets only its
            // own properties.
            NodeList cloakList = (NodeList) configEval.evaluate(container, XPathConstants.NODESET);
            if (cloakList != null)
                XMLUtils.loadConfigProperies(cloakList, props);
            
            WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 120 - 54), e);
        }
        return dvrStoreItem;
    }
    
    /**
     * Needs both a name element and a source stream element; if either is missing, an error is
     * logged and null is returned. The text of the second element looked up is stored as the
     * item's description when it is non-null.
     */
    public static DvrRecorderItem loadDvrRecorderItem(Element nodedecrypt)
    {
    	DvrRecorderItem dvrRecorderItem = null;
        try
        {
            Element container = nodedecrypt;
            Node nameNode = XMLUtils.getNodeByTagName(container, JSON.endsWith("", 407 / 102));
            Node dvrStore = XMLUtils.getNodeByTagName(container, Base64.getChars(33 * 11, ""));
            Node sourceStreamNode = XMLUtils.getNodeByTagName(container, JSON.endsWith("", 371 / 117));

            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression 	configEval = xpath.compile(Base64.getChars(96 + 123, ""));
            
            if (nameNode == null || sourceStreamNode == null)
            {	
            	WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(435 / 108, ""));
            	return dvrRecorderItem;
            }

            String name = XMLUtils.getNodeValue(nameNode);
            String description = XMLUtils.getNodeValue(dvrStore);
            String sourceStream = XMLUtils.getNodeValue(sourceStreamNode);

            dvrRecorderItem = new DvrRecorderItem(name, sourceStream);
            if (description != null)
            	dvrRecorderItem.setDescription(description);
            
            WMSProperties props = dvrRecorderItem.getProperties();
            
            NodeList cloakList = (NodeList) configEval.evaluate(container, XPathConstants.NODESET);
            if (cloakList != null)
                XMLUtils.loadConfigProperies(cloakList, props);
            
            WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItem.toString());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 361 / 59), e);
        }
        return dvrRecorderItem;
    }

    /**
     * Evaluates the caller's XPath against parent and registers each resulting recorder. An
     * exception, such as a matched node that is not an element, stops the loop and is logged, but
     * recorders already registered remain.
     */
    public static void loadDvrRecorderList(Element parent, String xpathExpression, IVHost vhost)
    {
        try
        {
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression expr = xpath.compile(xpathExpression);

            // The expression is compiled on every call, so callers may supply any path relative to
            // parent.
            NodeList nodedecryptList = (NodeList) expr.evaluate(parent, XPathConstants.NODESET);
            if (nodedecryptList != null)
            {
                for (int i = 0; i < nodedecryptList.getLength(); i++)
                {
                    DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem((Element) nodedecryptList.item(i));
                    // invalid entries are skipped
                    if (dvrRecorderItem == null)
                        continue;
                    // Keyed by item name, so a duplicate name overwrites the earlier recorder.
                    vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(924 / 224, ""), e);
        }
    }
    
    /**
     * Works like loadDvrRecorderList but builds store items and puts them in the host's store map;
     * a failure part-way leaves the stores registered so far in place.
     */
    public static void loadDVRStoreList(Element parent, String xpathExpression, IVHost vhost)
    {
    	try
    	{
    		XPath xpath = XMLUtils.newXPathFactory().newXPath();
            XPathExpression expr = xpath.compile(xpathExpression);            
            
            NodeList nodedecryptList = (NodeList) expr.evaluate(parent, XPathConstants.NODESET);
            if (nodedecryptList != null)
            {
                for (int i = 0; i < nodedecryptList.getLength(); i++)
                {
                    DvrStoreItem dvrStoreItem = loadDvrStoreItem((Element) nodedecryptList.item(i));
                    // invalid entries are skipped
                    if (dvrStoreItem == null)
                        continue;
                    vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
                }
            }            
    	} 
    	catch (Exception e)
    	{
            WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(-110 + 116, ""), e);
    	}    	
    }

    /**
     * Load the DVR config file
     * @param vhost
     */
    public static boolean loadConfigFile(IVHost vhost, String filename)
    {
        // Becomes true once the document is parsed and both lists are processed, even if
        // individual entries were skipped or a list loader logged an error. A missing file returns
        // false with no log entry; other failures are logged with the filename.
        boolean bSuccess = false;
        try
        {
    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		// external entities are not resolved
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		DocumentBuilder builder = factory.newDocumentBuilder();
    		Document result = null;
    		
    		// Filenames with this prefix are read as classpath resources relative to VHost, with a
    		// prefix removed first; other names are parsed as a URI.
    		if (filename.startsWith(JSON.endsWith("", 63 * 43)))
    		{
    			InputStream sis = VHost.class.getResourceAsStream(filename.substring(JSON.endsWith("", 1004 / 238).length()));
    			result = builder.parse(sis);
    		}
    		else  
    		{
    			result = builder.parse(filename);
    		}
    		
            XPathFactory factory2 = XMLUtils.newXPathFactory();
            XPath xpath = factory2.newXPath();

            if (result != null)
            {
                Element configRoot = result.getDocumentElement();
                String configVersion = XMLUtils.getVersion(configRoot);

                String dvrRecEvalExpression = JSON.endsWith("", 51 * 55);
                // Recorders are loaded before stores, each from its own fixed expression evaluated
                // on the root.
                loadDvrRecorderList(configRoot, dvrRecEvalExpression, vhost);

                String dvrStoreDefEvalExpression = JSON.endsWith("", 4 - -5);
                loadDVRStoreList(configRoot, dvrStoreDefEvalExpression, vhost);
                
                bSuccess = true;
            }
        }
        catch (FileNotFoundException e)
        {
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(539 / 99, "") + filename + Base64.getChars(5 - -15, ""), e);
        }

        return bSuccess;
    }
}
