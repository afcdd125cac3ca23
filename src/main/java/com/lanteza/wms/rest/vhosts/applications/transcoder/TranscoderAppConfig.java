/*
 * Holds an application's transcoder settings, read from and written to Application.xml at the
 * XPaths given on its fields, and extends the vhost-level transcoder resource with an application
 * name. Loading a section records the template directory in a per-thread map keyed by vhost and
 * application. It also builds and loads a TranscoderTemplatesAppConfig for the template list,
 * aimed at the same server. The static getTemplateDir reads that map and loads a new instance on a
 * miss, which lets TranscoderEncodeAppConfig find template files. Saving refreshes the application
 * info cache and may create the template directory before delegating to the parent.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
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
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;
import com.lanteza.wms.rest.vhosts.transcoder.TranscoderConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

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
@XStreamAlias("Transcoder")
@WMSDescription
(
   text = "Application Transcoder",
   get = "Retrieves the Transcoder configuration for the specified Application",
   put = "Updates the Transcoder configuration for the specified Application"
)
@WMSConfig
(
   restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder",
   restVerbs = "GET,PUT",
   xmlFilename = "Application.xml"
)
public class TranscoderAppConfig extends TranscoderConfig
{
    // Left out of XStream output; it is set by the two-argument constructor and reset from the key
    // map in saveObject.
    @XStreamOmitField
    protected String appName;
    
    @JsonProperty(value="liveStreamTranscoder")
    @XStreamAlias("LiveStreamTranscoder")
    @WMSXMLVariable
    (
       xpath = "/Root/Application/Transcoder/LiveStreamTranscoder/text()"
    )
	public String liveStreamTranscoder;

    @JsonProperty(value="templatesInUse")
    @XStreamAlias("TemplatesInUse")
    @WMSXMLVariable
    (
       xpath = "/Root/Application/Transcoder/Templates/text()"
    )
	protected String templatesInUse;  	

    @JsonProperty(value="profileDir")
    @XStreamAlias("ProfileDir")
    @WMSXMLVariable
    (
       xpath = "/Root/Application/Transcoder/ProfileDir/text()"
    )
	protected String profileDir; 
    
    // The XStream alias TemplatesDir differs from the XML element TemplateDir. The value can
    // contain placeholders, which saveObject and TranscoderEncodeAppConfig.getBaseDir expand.
    @JsonProperty(value="templateDir")
    @XStreamAlias("TemplatesDir")
    @WMSXMLVariable
    (
       xpath = "/Root/Application/Transcoder/TemplateDir/text()"
    )
	protected String templateDir;  

    // Has no XML mapping. It only tells saveObject whether to create templateDir on disk, and it
    // defaults to false.
    @JsonProperty(value="createTemplateDir")
    @XStreamAlias("CreateTemplateDir")
	protected boolean createTemplateDir = false;  
    
    // The no-argument form registers a single key field whose field name and map key are the same
    // string.
    public TranscoderAppConfig()
    {
        super();
        String keyName = Utils.subSequence("", 197 / 50);
        addFieldForKeyMap(keyName, keyName);
    }
    
    public TranscoderAppConfig(String vhostName, String appName)
    {
        // Order matters here: the application name goes into the key map before initUrl, and the
        // key field is registered afterwards.
        super(vhostName);

        this.appName = appName;
        addToStringKeyMap(Utils.subSequence("", -22 - -4), appName);
        initUrl();
        String keyName = Severity.substring(33 * 15, "");
        addFieldForKeyMap(keyName, keyName);
    }

    @Override
    protected void doInit() throws ResourceException
    {
    	super.doInit();
    	
    	// One request variable is added after the parent's doInit, then the key field is
    	// registered, as in the constructors.
    	addToStringKeyMapFromRequest(Severity.substring(-32 - -9, ""));
        String keyName = Utils.subSequence("", 830 / 165);
        addFieldForKeyMap(keyName, keyName);
    }
	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getLiveStreamTranscoder() {
		return liveStreamTranscoder;
	}

	public void setLiveStreamTranscoder(String liveStreamTranscoder) {
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public String getTemplatesInUse() {
		return templatesInUse;
	}

	public void setTemplatesInUse(String templatesInUse) {
		this.templatesInUse = templatesInUse;
	}
	
	public String getProfileDir() {
		return profileDir;
	}

	public void setProfileDir(String profileDir) {
		this.profileDir = profileDir;
	}

	public String getTemplateDir() {
		return templateDir;
	}

	public void setTemplateDir(String templateDir) {
		this.templateDir = templateDir;
	}

	public void setCreateTemplateDir(boolean createTemplateDir) {
		this.createTemplateDir = createTemplateDir;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return (super.isValid(context));
	}	
	
	@Override
	public boolean hasWarnings() {
		return(super.hasWarnings());
	}	
    
    @Override
	public String getFilename() 
    {
    	// This local templateDir shadows the field and comes from the key map, not from the loaded
    	// XML.
    	String vhostName = getStringVariable(Severity.substring(51 * 61, ""));
    	String templateDir = getStringVariable(Utils.subSequence("", 729 / 110));
        
        // If the trimmed value equals the reference string, the file lies under a fixed subpath of
        // the vhost directory. Otherwise the trimmed value is placed between the vhost directory
        // and the XML filename.
        if(templateDir.trim().equals(Severity.substring(610 / 118, "")))
        {
        	return(VHostsConfig.getVHostDir(vhostName) + Utils.subSequence("", 782 / 180) + getXMLFilename());
        }
        else
        {
        	return(VHostsConfig.getVHostDir(vhostName) + Severity.substring(1655 / 245, "") + templateDir.trim() + "" +  getXMLFilename());	
        }
	}
    
	@Override
	public WMSResponse saveObject() throws ConfigBaseException 
	{
		// Both names are re-read from the key map, so the cache update and directory creation use
		// the request's names. The cache is updated before anything is created on disk.
		vhostName = getStringVariable(Utils.subSequence("", 27 * 3));
		appName = getStringVariable(Utils.subSequence("", 19 - 51));

		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		
		if(createTemplateDir)
		{
			// Placeholders in templateDir are expanded with a local three-entry map of vhost name,
			// vhost directory and application name.
			Map<String,String> pathMap = new HashMap<String, String>();
			pathMap.put(Utils.subSequence("", 59 - -40), vhostName);
			pathMap.put(Utils.subSequence("", -41 - -2), VHostsConfig.getVHostDir(vhostName));
			pathMap.put(Utils.subSequence("", 66 - 55), appName);
			
			try
			{
				File d = new File(SystemUtils.expandEnvironmentVariables(templateDir, pathMap));
				// mkdir creates only the last path element, not missing parents. A thrown
				// exception is logged, and the save still goes ahead.
				d.mkdir();
			}
			catch (Exception e)
			{
				logException(Utils.subSequence("", 415 / 132), e);
			}
		}
		
		return(super.saveObject());
	}

	@Override
	public boolean loadXMLNode(Node sectionNode, String defaultVal) 
	{
		// Extra work happens only when the parent found the section, and the flag is returned
		// unchanged.
		boolean hasSection = super.loadXMLNode(sectionNode, defaultVal);
		
		if(hasSection)
		{
			// remember the template dir of this vhost and application for the current thread
			HashMap<String,String> map = (HashMap<String,String>)getUserthreadlocal().get();
			// The thread-local map is created lazily. Because an existing entry is kept, the first
			// template directory loaded on a thread wins for that vhost and application pair.
			if(map == null)
			{
				getUserthreadlocal().set(new HashMap<String,String>());
				map = (HashMap<String,String>)getUserthreadlocal().get();
			}
			// The key joins the vhost and application names between two fixed strings.
			String namekey = Utils.subSequence("", 59 - -41) + vhostName + "" + appName + Utils.subSequence("", 1219 / 209);
			if(!map.containsKey(namekey))
			{
				map.put(namekey, templateDir);	
			}
			
			// harness the TranscoderTemplatesAppConfig for the list of TranscoderTemplateConfig entries
			templates = new TranscoderTemplatesAppConfig(vhostName, appName);
			((TranscoderTemplatesAppConfig)templates).setTemplateDir(templateDir);
			
			WMSConfig wc = TranscoderTemplatesAppConfig.class.getAnnotation(WMSConfig.class);
			// The templates URI joins the server part of this resource's own restURI to the
			// location declared on TranscoderTemplatesAppConfig, with placeholders resolved from
			// this object's variables.
			String templatesURI = resolveVariables(getServerFromUri(restURI) + wc.restLocation());
			templates.setRestURI(templatesURI);

			templates.loadObject();
		}
		
		return(hasSection);
	}    
	
    public static TranscoderAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity wmsClientSecurity)
    {
    	// Fills the vhost and application placeholders of the declared location and fetches the
    	// configuration over REST.
    	HashMap<String, String> variables = new HashMap<>();
    	variables.put(Utils.subSequence("", 7 * 5), vhostName);
    	variables.put(Utils.subSequence("", 19 * 35), appName);
		
    	return (TranscoderAppConfig)ConfigBase.getObjectFromREST(ConfigBase.getUrl(variables, TranscoderAppConfig.class), TranscoderAppConfig.class, wmsClientSecurity);
    }

	public static String getTemplateDir(String vhostName, String appName)
	{
		// Same lazy per-thread map as in loadXMLNode.
		HashMap<String,String> map = (HashMap<String,String>)getUserthreadlocal().get();
		if(map == null)
		{
			getUserthreadlocal().set(new HashMap<String,String>());
			map = (HashMap<String,String>)getUserthreadlocal().get();
		}
		
		String namekey = Utils.subSequence("", 26 - 7) + vhostName + "" + appName + Utils.subSequence("", 59 * 11);
		// On the first miss for a pair, a full TranscoderAppConfig is loaded and its templateDir
		// cached. A null result is cached too, and since containsKey then succeeds, it is not
		// reloaded on this thread.
		if(!map.containsKey(namekey))
		{
			TranscoderAppConfig tc = new TranscoderAppConfig(vhostName, appName);
			tc.loadObject();
			map.put(namekey, tc.getTemplateDir());
		}
		
		String ret = map.get(namekey);		
		return(ret);
	}
}
