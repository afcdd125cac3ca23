/*
 * Reports the server's transcoder status: whether it is available and licensed, and the total and
 * in-use license counts. Its REST location allows only GET. Before each load, through loadObject
 * or loadXMLNode, refreshStatus copies the four values from the thread's ServerStatusConfig, and
 * then loading continues in ConfigBase. Jackson auto-detection is turned off, so only the fields
 * marked with @JsonProperty are serialised.
 */
package com.lanteza.wms.rest.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import org.w3c.dom.Node;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(text = "Server Transcoder", get = "Retrieves the Transcoder information")
@WMSConfig(restLocation = "/v2/servers/{serverName}/transcoder", restVerbs = "GET", xmlFilename = "")
public class TranscoderConfig extends ConfigBase
{
	@JsonProperty("available")
	@XStreamAlias("Available")
	public boolean available;

	@JsonProperty("licensed")
	@XStreamAlias("Licensed")
	public boolean licensed;

	@JsonProperty("licenses")
	@XStreamAlias("Licenses")
	public int licenses;

	@JsonProperty("licensesInUse")
	@XStreamAlias("LicensesInUse")
	public int licensesInUse;


	public TranscoderConfig()
	{
		// Sets up the object's URL from the ConfigBase machinery when it is constructed.
		initUrl();
	}

	public boolean isAvailable()
	{
		return available;
	}
	
	public boolean isLicensed()
	{
		return licensed;
	}

	public int getLicenses()
	{
		return licenses;
	}

	public int getLicensesInUse()
	{
		return licensesInUse;
	}

	
	@Override
	public boolean exists()
	{
		// Always reports the object as existing, so callers never see it as missing.
		return true;
	}


	@Override
	public boolean loadObject()
	{
		// The status fields are refreshed before ConfigBase loads the object.
		refreshStatus();
		return super.loadObject();
	}

	@Override
	public boolean loadXMLNode(Node node, String defaultTagName)
	{
		refreshStatus();
		return super.loadXMLNode(node, defaultTagName);
	}

	private final void refreshStatus()
	{
		try
		{
			// The status is copied only if the named class can be loaded. Otherwise the exception
			// is swallowed and the fields keep their earlier values, which default to false and 0.
			Class.forName(Severity.substring(51 * 45, ""));
			ServerStatusConfig status = ServerStatusConfig.getThreadLocalObject();
			
			available = status.isTranscoderAvailable();
			licenses = status.getTranscoderLicenses();
			licensed = status.isTranscoderLicensed();
			licensesInUse = status.getTranscoderLicensesInUse();
		}
		catch (ClassNotFoundException e)
		{
		}
	}

	/**
	 * Fetches the transcoder object over REST, using the URL that ConfigBase registers for this
	 * class, and casts the generic result back to TranscoderConfig.
	 */
	public static TranscoderConfig getObjectFromREST(WMSClientSecurity security)
	{
		TranscoderConfig retval = null;
		String url = ConfigBase.getUrl(TranscoderConfig.class);
		retval = (TranscoderConfig)getObjectFromREST(url, TranscoderConfig.class, security); 
		return retval;
	}

	
}
