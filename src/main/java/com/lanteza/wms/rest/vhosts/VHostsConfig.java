/*
 * Serves the server's vhost list (GET only) from VHosts.xml. loadObject collects every VHost Name,
 * trimmed, as a plain name and as a short object whose href is restURI plus the name. The nested
 * VHostInVHosts reads one vhost's entry through XPaths keyed by vhostName. getVHostDir uses that
 * entry to resolve a vhost's configuration folder, with expanded variables.
 * initApplicationInfoCache walks the loaded names.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The list of vhosts of the server, read from the vhosts file.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("VHosts")
@WMSDescription(text = "Server VHosts", get = "Retrieves the list of VHosts")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts", restVerbs = "GET", xmlFilename = "VHosts.xml")
public class VHostsConfig extends ConfigBase
{
	/**
	 * Selects the Name element of every VHost, in document order.
	 */
	protected static final String VHOST_NAMES_XPATH = "/Root/VHosts/VHost/Name";

	/** The entry of one vhost in the vhosts file: name, configuration folder and connection limit. */
	@XStreamAlias("VHost")
	@WMSConfig(xmlFilename = "VHosts.xml")
	public static class VHostInVHosts extends ConfigBase
	{
		@WMSXMLVariable(xpath = "/Root/VHosts/VHost[Name='{vhostName}']/Name/text()")
		public String name;

		@WMSXMLVariable(xpath = "/Root/VHosts/VHost[Name='{vhostName}']/ConfigDir/text()")
		public String configDir;

		@WMSXMLVariable(xpath = "/Root/VHosts/VHost[Name='{vhostName}']/ConnectionLimit/text()")
		public int connectionLimit;

		public VHostInVHosts()
		{
		}

		/**
		 * Stores vhostName under the key "vhostName", the same name as the placeholder in the
		 * field XPaths above.
		 */
		public VHostInVHosts(String vhostName)
		{
			addToStringKeyMap("vhostName", vhostName);
		}

		@Override
		public boolean loadObject()
		{
			// A load that leaves name null counts as failure even when the base load succeeded.
			return super.loadObject() && name != null;
		}
	}

	/**
	 * In JSON this list is the "vhosts" member; in XML each entry is an implicit VHost element.
	 */
	@JsonProperty("vhosts")
	@XStreamImplicit(itemFieldName = "VHost")
	protected List<VHostShortObject> vhosts = new ArrayList<VHostShortObject>();

	/**
	 * Not written to XML. It has no JsonProperty, and auto-detection is off, so it is not in the
	 * JSON either.
	 */
	@XStreamOmitField
	protected List<String> vhostNames = new ArrayList<String>();

	public VHostsConfig()
	{
		initUrl();
	}

	public List<VHostShortObject> getVhosts2()
	{
		return vhosts;
	}

	public List<String> getVHostNames()
	{
		return vhostNames;
	}

	@Override
	public boolean loadObject()
	{
		// Both lists are cleared first, so a reload never appends to an earlier result, and a
		// missing file leaves them empty.
		vhosts.clear();
		vhostNames.clear();
		try
		{
			File file = new File(getFilename());
			if (!file.exists())
				return false;
			Document doc = getDocumentFromFile(file.getPath());
			// NODESET evaluation returns every matching Name node; a file with no VHost entries
			// gives an empty list and still returns true.
			NodeList names = (NodeList) XPathFactory.newInstance().newXPath().evaluate(VHOST_NAMES_XPATH, doc, XPathConstants.NODESET);
			for (int i = 0; i < names.getLength(); i++)
			{
				// Trimming strips surrounding whitespace from the element text. For example, a
				// name "vh1" with restURI ".../vhosts" gets the href ".../vhosts/vh1".
				String name = names.item(i).getTextContent().trim();
				vhostNames.add(name);
				vhosts.add(new VHostShortObject(name, restURI + "/" + name));
			}
		}
		catch (Exception e)
		{
			// Any parse or XPath failure is logged and returns false; names added before the
			// failure stay in the lists.
			logException("VHostsConfig.loadObject", e);
			return false;
		}
		return true;
	}

	/** The configuration folder of vhost vhostName, its variables filled; the server's folder when the vhost has none. */
	public static String getVHostDir(String vhostName)
	{
		// Only one trailing separator is removed: a base of "/srv/base/" becomes "/srv/base", so
		// the fallback path has no trailing separator.
		String base = wowzaBasePath;
		if (base.endsWith("/") || base.endsWith(File.separator))
			base = base.substring(0, base.length() - 1);
		String dir = null;
		// A null vhostName skips the lookup and yields the base folder.
		if (vhostName != null)
		{
			VHostInVHosts vhost = new VHostInVHosts(vhostName);
			if (vhost.loadObject())
				dir = vhost.configDir;
		}
		// A failed lookup, or a ConfigDir that is empty or blank, falls back to the base folder.
		if (dir == null || dir.trim().isEmpty())
			return base;
		// Both the app-home and config-home property names resolve to the same base folder in the
		// first expansion.
		Map<String, String> vars = new HashMap<String, String>();
		vars.put(Bootstrap.PROPERTY_APPHOME, base);
		vars.put(Bootstrap.PROPERTY_CONFIGHOME, base);
		// The trimmed folder is expanded twice: first with the two properties above, then by the
		// one-argument overload.
		return SystemUtils.expandEnvironmentVariables(SystemUtils.expandEnvironmentVariables(dir.trim(), vars));
	}

	/** Fills the application list cache of every vhost. */
	public static void initApplicationInfoCache()
	{
		VHostsConfig config = new VHostsConfig();
		// If the vhost list cannot be loaded, no cache is filled; otherwise each vhost is done in
		// file order.
		if (config.loadObject())
		{
			for (String vhostName : config.vhostNames)
				ApplicationsConfig.initApplicationInfoCache(vhostName);
		}
	}
}
