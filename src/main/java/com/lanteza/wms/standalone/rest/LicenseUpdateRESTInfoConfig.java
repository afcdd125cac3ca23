package com.lanteza.wms.standalone.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.server.Server;

/**
 * REST information of the licence update server. Its licence state comes from the server's licence check of the
 * stored keys ({@link Server#decodeSS(String)}), which accepts no key.
 */
@XStreamAlias("RESTInfo")
@WMSDescription(text = "REST information", get = "Retrieves the REST configuration information")
@WMSConfig(restLocation = "/restinfo", restVerbs = "GET", xmlFilename = "Server.xml")
public class LicenseUpdateRESTInfoConfig extends RESTInfoConfig
{
	public LicenseUpdateRESTInfoConfig()
	{
	}

	@Override
	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		// The licence counts as valid if any one stored key passes the check; a failed load, no
		// list or an empty list leaves it false.
		boolean valid = false;
		ServerLicensesConfig licenses = new ServerLicensesConfig();
		if (licenses.loadObject() && licenses.getLicenseList() != null)
		{
			for (String key : licenses.getLicenseList())
				valid |= Server.decodeSS(key);
		}
		setLicenseValid(valid);
		// Only the base load decides the result, so a failed licence check never makes loading
		// fail.
		return ret;
	}
}
