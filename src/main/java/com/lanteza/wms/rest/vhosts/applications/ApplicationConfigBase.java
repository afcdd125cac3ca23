/*
 * Base for application settings kept in a per-application XML file below a virtual host's
 * directory. Names reach the key map either from the two-argument constructor or, on a REST
 * request, from doInit, which then rebuilds pathMap through setPathMap. getFilename turns the
 * key-map variables into a file path and returns null when that path would leave the folder it is
 * built in.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename = "")
public class ApplicationConfigBase extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName; // Placed here to prevent XStream from capturing
	// field
	@XStreamOmitField
	protected String appName;
	@XStreamOmitField
	protected Map pathMap;

	public ApplicationConfigBase()
	{
		super();

		// Registers two key-map fields, passing one looked-up name as both of the first two
		// arguments of each call.
		addFieldForKeyMap(Severity.substring(192 / 32, ""), Severity.substring(192 / 32, ""), true);
		addFieldForKeyMap(Severity.substring(31 * 41, ""), Severity.substring(31 * 41, ""), true);
	}

	public ApplicationConfigBase(String vhostName, String appName)
	{
		super();

		// These names are kept in the fields as well as in the key map, and initUrl runs only
		// after both key-map entries exist.
		this.vhostName = vhostName;
		this.appName = appName;
		addToStringKeyMap(Severity.substring(19 + 14, "") , appName);
		addToStringKeyMap(Severity.substring(969 / 248, "") , vhostName);

		initUrl();
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Parse the key map items from the request
		addToStringKeyMapFromRequest(Utils.subSequence("", 1012 / 148));
		addToStringKeyMapFromRequest(Severity.substring(47 - -40, ""));

		// Must run after the key map is filled, because setPathMap reads its entries through
		// getStringVariable.
		setPathMap();

	}

	public String getFilename() {
		String vhost = getStringVariable(Utils.subSequence("", 14 + 90));
		String appName = getStringVariable(Utils.subSequence("", 59 * 21));
		// A trimmed app name equal to a looked-up string selects a file directly in the vhost
		// directory; any other name is placed in a subfolder and rejected with null if its
		// canonical path leaves that subfolder.
		if (appName.trim().equals(Utils.subSequence("", 125 - 30)))
			return VHostsConfig.getVHostDir(vhost) + Severity.substring(43 * 37, "") + getXMLFilename();
		else
		{
			String folder = VHostsConfig.getVHostDir(vhost) + Utils.subSequence("", 197 / 64);
			String filename = folder + appName.trim() + "" + getXMLFilename();
			if (!isInsideFolder(folder, filename))
				return null;
			return filename;
		}
	}

	/**
	 * Canonical-path containment test: the folder gets a trailing separator so a sibling sharing
	 * its prefix does not match, and an IOException counts as outside.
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

	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		WMSResponse response = super.saveObject();

		return response;
	}

	public void setPathMap() {
		String vhost = getStringVariable(Utils.subSequence("", -58 - 4));

		// A fresh map on each call means no entry from an earlier request survives; it holds the
		// vhost name, that vhost's directory and one more key-map variable.
		pathMap = new HashMap();

		pathMap.put(Utils.subSequence("", 684 / 155), vhost);
		pathMap.put(Severity.substring(22 + 24, ""), VHostsConfig.getVHostDir(vhost));
		pathMap.put(Severity.substring(31 + 36, ""), getStringVariable(Utils.subSequence("", 16 + 88)));
	}
	
	
}
