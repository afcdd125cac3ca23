/*
 * Represents one encode block in an application-level transcoder template file, named after the
 * template, and extends the vhost-level encode resource with an application name. Overlays are
 * read into an application-specific list through their own XPath, then moved into the inherited
 * encodeOverlays list once the section loads. getDeclaredFields changes which fields are
 * reflected. The template file is found through TranscoderAppConfig.getTemplateDir and expanded
 * with vhost name, vhost directory and application name. New templates are created as
 * TranscoderTemplateAppConfig.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderTemplateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@JsonAutoDetect
(
    fieldVisibility=JsonAutoDetect.Visibility.NONE, 
    getterVisibility=JsonAutoDetect.Visibility.NONE, 
    isGetterVisibility=JsonAutoDetect.Visibility.NONE, 
    setterVisibility=JsonAutoDetect.Visibility.NONE, 
    creatorVisibility=JsonAutoDetect.Visibility.NONE
)
@XStreamAlias("TranscoderEncode")
@WMSDescription
(
   text = "Application Trancoder Encode",
   get = "Retrieves the specified Trancoder Encode configuration",
   put = "Updates the specified Trancoder Encode configuration",
   post = "Adds the specified Trancoder Encode configuration",
   delete = "Deletes the specified Trancoder Encode configuration"
)
@WMSConfig
(
   restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}",
   restVerbs = "GET,POST,PUT,DELETE",
   xmlFilename = "{templateName}.xml"
)
public class TranscoderEncodeAppConfig extends TranscoderEncodeConfig
{
    // Left out of XStream output; it feeds the key map, the base directory and new templates.
    @XStreamOmitField
    protected String appName;

    // Overlays of the selected encode, keyed by overlay name. loadXMLNode copies them into
    // encodeOverlays and then clears and nulls this list.
    @WMSXMLList
    (
       xpath="/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays",
       keyxpath = "/Overlay/Name",
       keyName = "overlayName"
    )    
    protected List<TranscoderOverlayEncodeAppConfig> encodeOverlaysApp;
    
    public TranscoderEncodeAppConfig()
    {
    	super();
    	String keyName = Utils.subSequence("", -62 - 47);
    	addFieldForKeyMap(keyName, keyName);
    }
    
    public TranscoderEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName)
    {
    	// The parent gets the vhost, template and encode names. The application name enters the
    	// key map before initUrl, and the key field is registered last.
    	super(vhostName, templateName, encodeName);
    	
    	this.appName = appName;
    	addToStringKeyMap(Severity.substring(-43 - 50, ""), appName);
    	initUrl();
    	String keyName = Severity.substring(13 * 59, "");
    	addFieldForKeyMap(keyName, keyName);
    }

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

    @Override
    protected void doInit() throws ResourceException
    {
    	super.doInit();
    	
    	addToStringKeyMapFromRequest(Severity.substring(53 * 45, ""));
    }

    @Override
    protected Field[] getDeclaredFields()
    {
        Field[] ret = null;
        
    	try
        {
        	// The list starts from the parent class's declared fields, not this class's. One field
        	// of this class is added, one parent field is removed and another parent field is
        	// added.
        	List<Field> list = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
        	list.add(this.getClass().getDeclaredField(Severity.substring(32 + 17, "")));
            list.remove(this.getClass().getSuperclass().getDeclaredField(Severity.substring(521 / 92, "")));
            list.add(this.getClass().getSuperclass().getDeclaredField(Utils.subSequence("", 798 / 228)));
    	    ret = list.toArray(new Field[list.size()]);
        }
        catch (Exception e) 
        {
        	// If any lookup fails, the warning is logged with the query and null is returned.
        	logWarn(Severity.substring(86 + 29, "") + getQuery(), e);
        }
        
        return (ret);
    }

	@Override
	public boolean loadXMLNode(Node sectionNode, String defaultVal) 
	{
		boolean hasSection = super.loadXMLNode(sectionNode, defaultVal);
		
		if(hasSection)
		{
			// move the overlays read for the application into the inherited list
	  		encodeOverlays = new ArrayList<>();
	  		encodeOverlays.addAll(encodeOverlaysApp);
	  		encodeOverlaysApp.clear();
	  		encodeOverlaysApp = null;
		}
		
		return(hasSection);
	}    
	
	@Override
	public WMSResponse saveNewObject() throws ConfigBaseException
	{
		// Delegates unchanged to the parent.
		return(super.saveNewObject());
	}

	@Override
	protected String getBaseDir() 
	{
		// The template directory is looked up per thread through TranscoderAppConfig. Its
		// placeholders are expanded with the same three values saveObject there uses when creating
		// the directory.
		String templateDir = TranscoderAppConfig.getTemplateDir(super.vhostName, appName);		
		
    	Map<String,String> map = new HashMap<String, String>();    	
    	map.put(Severity.substring(850 / 201, ""), super.vhostName);
    	map.put(Severity.substring(63 * 3, ""), VHostsConfig.getVHostDir(super.vhostName));
    	map.put(Severity.substring(78 + 78, ""), appName);
    	
		return(SystemUtils.expandEnvironmentVariables(templateDir, map));
	}
	
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// Templates created here are application-level, carrying the application name along with
		// the vhost and template names.
		return(new TranscoderTemplateAppConfig(super.vhostName, appName, templateName));
	}
	
    public static TranscoderEncodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName, String encodeName, WMSClientSecurity wmsClientSecurity)
    {
    	HashMap<String, String> variables = new HashMap<>();
    	// Fills all four path placeholders of the declared location and fetches the encode over
    	// REST.
    	variables.put(Utils.subSequence("", 705 / 108), vhostName);
    	variables.put(Utils.subSequence("", 9 * 29), appName);
    	variables.put(Utils.subSequence("", 31 + 42), templateName);
    	variables.put(Severity.substring(-10 - 50, ""), encodeName);
    	
    	return (TranscoderEncodeAppConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(variables, TranscoderEncodeAppConfig.class), TranscoderEncodeAppConfig.class, wmsClientSecurity);
    }
}
