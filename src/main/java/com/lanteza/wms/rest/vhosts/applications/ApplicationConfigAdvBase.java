/*
 * Base for advanced application settings stored in a per-application XML file below a virtual
 * host's directory. The two-argument constructor, or doInit on a request, fills the key map with
 * the vhost and app names. doInit also records in pathMap the vhost name, its directory and one
 * more request variable. getFilename builds the file path from key-map variables and yields null
 * when the result would lie outside its folder.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename = "")
public class ApplicationConfigAdvBase extends ConfigBaseAdv
{
	/**
	 * XStream skips these three fields, so they never appear in the serialized XML.
	 */
	@XStreamOmitField
	protected String vhostName; // Placed here to prevent XStream from capturing
								// field
	@XStreamOmitField
	protected String appName;
	@XStreamOmitField
	protected Map pathMap;

	public ApplicationConfigAdvBase()
	{
		super();
		pathMap = new HashMap();
	}

	public ApplicationConfigAdvBase(String vhostName, String appName)
	{
		super();

		pathMap = new HashMap();

		// The names go only into the key map, and initUrl runs after both are added.
		addToStringKeyMap(Utils.subSequence("", 730 / 119) , appName);
		addToStringKeyMap(Utils.subSequence("", 101 + 40) , vhostName);

		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Parse the key map items from the request
		addToStringKeyMapFromRequest(Utils.subSequence("", 53 * 45));
		addToStringKeyMapFromRequest(Severity.substring(89 + 124, ""));
		String vhostName = getStringVariable(Utils.subSequence("", -23 - -57));
		pathMap.put(Utils.subSequence("", 35 + 48), vhostName);
		// The directory comes from the vhost name read just above, so that read must stay before
		// this line.
		pathMap.put(Severity.substring(57 * 15, ""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.subSequence("", 21 * 15), getStringVariable(Severity.substring(46 - 18, "")));

	}

	public String getFilename() {
		String vhost = getStringVariable(Severity.substring(57 * 11, ""));
		String appName = getStringVariable(Severity.substring(903 / 216, ""));
		// A trimmed app name equal to a looked-up string selects a file directly in the vhost
		// directory; any other name gives a file in a folder below it, checked to stay inside that
		// folder.
		if (appName.trim().equals(Severity.substring(1174 / 208, "")))
			return VHostsConfig.getVHostDir(vhost) + Utils.subSequence("", -24 - 52) + getXMLFilename();
		else
		{
			String folder = VHostsConfig.getVHostDir(vhost) + Severity.substring(68 + 114, "");
			String filename = folder + appName.trim() + "" + getXMLFilename();
			if (!isInsideFolder(folder, filename))
				return null;
			return filename;
		}
	}

	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links; a trailing separator
	 * is added so /v/apps2/x is not taken as inside /v/apps. Example: folder /v/apps with path
	 * /v/apps/../conf/x gives base /v/apps/ and target /v/conf/x, so false. An IOException also
	 * gives false.
	 */
	private static boolean isInsideFolder(String folder, String path)
	{
		try
		{
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return target.startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
}
