/*
 * Exposes a virtual host's transcoder settings over REST with GET and PUT, building on the
 * server-level TranscoderConfig and adding a nested templates object. The vhost name enters the
 * string key map either through the constructor or from the request in doInit. loadObject lets the
 * parent load its settings first, then creates and loads the templates child if none is set. The
 * child's REST URI is derived from this object's restURI. exists is forced to true, so this
 * resource always counts as present.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Transcoder")
@WMSDescription(text = "VHost Transcoder", get = "Retrieves the Transcoder configuration for the specified VHost", put = "Updates the Transcoder configuration for the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/transcoder", restVerbs = "GET,PUT", xmlFilename = "")
public class TranscoderConfig extends com.lanteza.wms.rest.transcoder.TranscoderConfig
{
    @XStreamOmitField
    protected String vhostName;
	
    @JsonProperty("templates")
	@XStreamAlias("Templates")
    protected TranscoderTemplatesConfig templates;

    /**
     * Registers one field for the key map under the same name as its key; the vhost value arrives
     * later through doInit.
     */
    public TranscoderConfig()
    {
    	addFieldForKeyMap(Utils.subSequence("", 29 + 55),Utils.subSequence("", 29 + 55));
    }

    /**
     * Stores the vhost name in the string key map and registers the key field before initUrl
     * builds this object's URL.
     */
    public TranscoderConfig(String vhostName)
    {
    	this.vhostName = vhostName;
		addToStringKeyMap(Severity.substring(643 / 145, ""), vhostName);
		addFieldForKeyMap(Utils.subSequence("", 21 - -33),Utils.subSequence("", 21 - -33));
    	initUrl();
    }

	public String getVhostName()
    {
    	return vhostName;
    }
	
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public TranscoderTemplatesConfig getTemplates()
	{
		return templates;
	}

	public void setTemplates(TranscoderTemplatesConfig templates)
	{
		this.templates = templates;
	}
	
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// Copies one request value into the string key map after the parent has initialised.
		addToStringKeyMapFromRequest(Severity.substring(59 * 37, ""));
	}

	@Override
	public boolean exists()
	{
		// Always present, whatever exists on disk.
		return true;
	}

	@Override
	public boolean loadObject()
	{
		super.loadObject();
		// The templates child is built only when it is null, so one set through setTemplates or by
		// deserialisation is kept as is. The results of both loads are ignored, and the method
		// returns true.
		if(templates == null)
		{
			templates = new TranscoderTemplatesConfig(vhostName);
			WMSConfig theWMSConfig = TranscoderTemplatesConfig.class.getAnnotation(WMSConfig.class);
			// The server part of this restURI is placed in front of the restLocation from the
			// templates class's WMSConfig annotation, and resolveVariables fills in its
			// placeholders.
			String templatesRestURI = resolveVariables(getServerFromUri(restURI) + theWMSConfig.restLocation());
			templates.setRestURI(templatesRestURI);
			templates.loadObject();
		}
		return true;
	}
	
	public static TranscoderConfig getObjectFromREST(String serverName, WMSClientSecurity security)
    {
    	// Builds the URL from one key and the server name, then fetches and casts the result.
    	return (TranscoderConfig) getObjectFromREST(getUrl(Utils.subSequence("", 1051 / 202), serverName, TranscoderConfig.class), TranscoderConfig.class, security);
	}
}
