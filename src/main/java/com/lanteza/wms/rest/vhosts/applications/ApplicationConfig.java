/*
 * Holds the configuration of one application under a virtual host. Its fields are bound three
 * ways: to JSON properties, to XStream elements, and to XPaths or named properties in
 * Application.xml. loadObject first fills the list of HTTP streamer names offered by the running
 * vhost and then loads the stored values, and isValid checks the chosen streamers only against
 * that list. The create, delete and copy operations work on the application's folders on disk and
 * keep the ApplicationsConfig info cache in step. The start and shutdown actions hand off to the
 * live IVHost.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfig;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.rest.vhosts.applications.modules.ModulesConfig;
import com.lanteza.wms.rest.vhosts.applications.security.SecurityConfig;
import com.lanteza.wms.rest.vhosts.applications.streamconfiguration.StreamConfigurationConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfig;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Application")
@WMSDescription(text = "Application",
	get = "Retrieves the specified Application configuration",
	put = "Updates the specified Application configuration",
	post = "Adds the specified Application configuration",
	delete = "Deletes the specified Application configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "Application.xml")
public class ApplicationConfig extends ApplicationConfigBase
{
	/**
	 * Read from the Name element. The two-argument constructor seeds it with the application name,
	 * and isValid rejects it when it is null or blank.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Application/Name/text()")
	protected String 		name;
	@JsonProperty("appType")
	@XStreamAlias("AppType")
	@WMSXMLVariable(xpath = "/Root/Application/AppType/text()")
	protected String 		appType;
	
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Application/Description/text()")
	protected String 		description;
		
	@JsonProperty("applicationTimeout")
	@XStreamAlias("ApplicationTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/ApplicationTimeout/text()")
	protected int			applicationTimeout;
	
	@JsonProperty("pingTimeout")
	@XStreamAlias("PingTimeout")
	@WMSXMLVariable(xpath = "/Root/Application/PingTimeout/text()")
	protected int 			pingTimeout;
	
	/**
	 * The repeater settings sit one level deeper, under a Repeater element, not directly under
	 * Application.
	 */
	@JsonProperty("repeaterOriginURL")
	@XStreamAlias("RepeaterOriginURL")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/OriginURL/text()")
	protected String 		repeaterOriginURL;
	@JsonProperty("repeaterQueryString")
	@XStreamAlias("RepeaterQueryString")
	@WMSXMLVariable(xpath = "/Root/Application/Repeater/QueryString/text()")
	protected String 		repeaterQueryString;
	
	//Client Config
	
    
    @JsonProperty("clientStreamReadAccess")
    @XStreamAlias("ClientStreamReadAccess")
    @WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamReadAccess/text()")
	protected String 		clientStreamReadAccess;
    @JsonProperty("clientStreamWriteAccess")
    @XStreamAlias("ClientStreamWriteAccess")
    @WMSXMLVariable(xpath = "/Root/Application/Client/Access/StreamWriteAccess/text()")
	protected String 		clientStreamWriteAccess;
	
    // RTP Config   
    @JsonProperty("avSyncMethod")
    @XStreamAlias("AVSyncMethod")
    @WMSXMLVariable(xpath = "/Root/Application/RTP/AVSyncMethod/text()")
	protected String 		avSyncMethod;
	
	// HTTP Streamers
    
    @JsonProperty("httpStreamers")
    @XStreamAlias("HTTPStreamers")
    @WMSXMLVariable(xpath = "/Root/Application/HTTPStreamers/text()")
	protected List<String> 	httpStreamers;
    
	// Media Cache
    
    @JsonProperty("mediaCacheSourceList")
    @XStreamAlias("MediaCacheSourceList")
    @WMSXMLVariable(xpath = "/Root/Application/MediaCache/MediaCacheSourceList/text()")
	protected List<String> 	mediaCacheSourceList;

	// Advanced Settings
    @JsonProperty("mediaReaderRandomAccessReaderClass")
    @XStreamAlias("MediaReaderRandomAccessReaderClass")
    @WMSXMLProperty(root = "/Root/Application/MediaReader", name = "randomAccessReaderClass", defaultValue = "")
	protected String		mediaReaderRandomAccessReaderClass;
	
    /**
     * Unlike the fields bound by XPath, this one is stored as a named property under the given
     * root. When the property is absent it takes its default of "false".
     */
    @JsonProperty("httpOptimizeFileReads")
    @XStreamAlias("HTTPOptimizeFileReads")
    @WMSXMLProperty(root = "/Root/Application/HTTPStreamer", name = "httpOptimizeFileReads", defaultValue = "false")
	protected boolean 		httpOptimizeFileReads;
	
	
    @JsonProperty("mediaReaderBufferSeekIO")
    @XStreamAlias("MediaReaderBufferSeekIO")
    @WMSXMLProperty(root = "/Root/Application/MediaReader", name = "bufferSeekIO", defaultValue = "false")
	protected boolean		mediaReaderBufferSeekIO;

	// Closed Captions
    @JsonProperty("captionLiveIngestType")
    @XStreamAlias("CaptionLiveIngestType")
    @WMSXMLProperty(root = "/Root/Application/TimedText", name = "captionLiveIngestType", defaultValue = "")
	protected String		captionLiveIngestType;

    @JsonProperty("vodTimedTextProviders")
    @XStreamAlias("VODTimedTextProviders")
    @WMSXMLVariable(xpath = "/Root/Application/TimedText/VODTimedTextProviders/text()")
	protected List<String> 	vodTimedTextProviders;
	
	// additional settings (not in REST document)

    @XStreamOmitField
	protected List<String> 	httpStreamersOptions;
	
    /**
     * The nested sub-configurations carry no XML binding annotation here, so they are exchanged
     * only through JSON and XStream.
     */
    @JsonProperty("securityConfig")
    @XStreamAlias("SecurityConfig")
	protected SecurityConfig securityConfig;

    @JsonProperty("streamConfig")
    @XStreamAlias("StreamConfig")
	protected StreamConfigurationConfig streamConfig;
	
    @JsonProperty("dvrConfig")
    @XStreamAlias("DVRConfig")
	protected DVRConfig 	dvrConfig;
    
    @JsonProperty("drmConfig")
    @XStreamAlias("DRMConfig")
    protected DRMConfig drmConfig;
    
    @JsonProperty("transcoderConfig")
	@XStreamAlias("TranscoderConfig")
    protected TranscoderAppConfig transcoderConfig;
	
    @JsonProperty("modules")
	@XStreamAlias("Modules")
    protected ModulesConfig modules;
    
	/**
	 * Sets only the sync method. Without names, vhostName and appName keep whatever the base class
	 * leaves there, and the actions that use them need both.
	 */
	public ApplicationConfig()
	{
		avSyncMethod = Severity.substring(-11 + 31, "");
	}

	public ApplicationConfig(String vhostName, String appName)
	{
		// The base class keeps both names. deleteObject, startAction and shutdownAction later use
		// them to find the vhost and the application.
		super(vhostName, appName);
		avSyncMethod = Severity.substring(-10 - 30, "");
		// Seeds name with the application name, so a save writes a Name element that matches the
		// application.
		name = appName;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getAppType()
	{
		return appType;
	}
	
	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public StreamConfigurationConfig getStreamConfig()
	{
		return streamConfig;
	}

	public void setStreamConfig(StreamConfigurationConfig streamConfig)
	{
		this.streamConfig = streamConfig;
	}

	public SecurityConfig getSecurityConfig()
	{
		return securityConfig;
	}

	public void setSecurityConfig(SecurityConfig securityConfig)
	{
		this.securityConfig = securityConfig;
	}

	public DRMConfig getDrmConfig()
	{
		return drmConfig;
	}

	public TranscoderAppConfig getTranscoderConfig()
	{
		return transcoderConfig;
	}
	
	public void setTranscoderConfig(TranscoderAppConfig transcoderConfig)
	{
		this.transcoderConfig = transcoderConfig;
	}
	
	public void setDrmConfig(DRMConfig drmConfig)
	{
		this.drmConfig = drmConfig;
	}

	public String getRepeaterOriginURL()
	{
		return repeaterOriginURL;
	}

	public void setRepeaterOriginURL(String repeaterOriginURL)
	{
		this.repeaterOriginURL = repeaterOriginURL;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public DVRConfig getDvrConfig()
	{
		return dvrConfig;
	}

	public void setDvrConfig(DVRConfig dvrConfig)
	{
		this.dvrConfig = dvrConfig;
	}

	public List<String> getHttpStreamers()
	{
		return httpStreamers;
	}

	public void setHttpStreamers(List<String> httpStreamers)
	{
		this.httpStreamers = httpStreamers;
	}

	public List<String> getHttpStreamersOptions()
	{
		return httpStreamersOptions;
	}

	public void setHttpStreamersOptions(List<String> httpStreamersOptions)
	{
		this.httpStreamersOptions = httpStreamersOptions;
	}
	
	
	public String getClientStreamReadAccess()
	{
		return clientStreamReadAccess;
	}

	public void setClientStreamReadAccess(String clientStreamReadAccess)
	{
		this.clientStreamReadAccess = clientStreamReadAccess;
	}

	public String getClientStreamWriteAccess()
	{
		return clientStreamWriteAccess;
	}

	public void setClientStreamWriteAccess(String clientStreamWriteAccess)
	{
		this.clientStreamWriteAccess = clientStreamWriteAccess;
	}

	public String getMediaReaderRandomAccessReaderClass()
	{
		return mediaReaderRandomAccessReaderClass;
	}

	public List<String> getMediaCacheSourceList()
	{
		return mediaCacheSourceList;
	}

	public void setMediaCacheSourceList(List<String> mediaCacheSourceList)
	{
		this.mediaCacheSourceList = mediaCacheSourceList;
	}

	public void setMediaReaderRandomAccessReaderClass(String mediaReaderRandomAccessReaderClass)
	{
		this.mediaReaderRandomAccessReaderClass = mediaReaderRandomAccessReaderClass;
	}

	public boolean isMediaReaderBufferSeekIO()
	{
		return mediaReaderBufferSeekIO;
	}

	public void setMediaReaderBufferSeekIO(boolean mediaReaderBufferSeekIO)
	{
		this.mediaReaderBufferSeekIO = mediaReaderBufferSeekIO;
	}

	public boolean isHttpOptimizeFileReads()
	{
		return httpOptimizeFileReads;
	}

	public void setHttpOptimizeFileReads(boolean httpOptimizeFileReads)
	{
		this.httpOptimizeFileReads = httpOptimizeFileReads;
	}

	public String getCaptionLiveIngestType()
	{
		return captionLiveIngestType;
	}

	public void setCaptionLiveIngestType(String captionLiveIngestType)
	{
		this.captionLiveIngestType = captionLiveIngestType;
	}

	public List<String> getVodTimedTextProviders()
	{
		return vodTimedTextProviders;
	}
	
	public String getAvSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAvSyncMethod(String avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	public void setVodTimedTextProviders(List<String> vodTimedTextProviders)
	{
		this.vodTimedTextProviders = vodTimedTextProviders;
	}
	
	public ModulesConfig getModules()
	{
		return modules;
	}
	
	public void setModules(ModulesConfig modules)
	{
		this.modules = modules;
	}

	// Fills the selectable HTTP streamer names from the running vhost, if the server classes are present
	private final void loadHttpStreamerOptions()
	{
		// Probes for a class with Class.forName. If it is absent, the ClassNotFoundException is
		// swallowed and httpStreamersOptions keeps its previous value, which is null if it was
		// never loaded. A null vhost also leaves the field untouched.
		try
		{
			Class.forName(Severity.substring(177 / 49, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				// Builds a new list each time, so repeated loads do not pile up duplicate names.
				httpStreamersOptions = new ArrayList<String>();
				Iterator<String> keys = vhost.getHTTPStreamerList().getHTTPStreamerDefs().keySet().iterator();
				while(keys.hasNext())
				{
					String streamerName = keys.next();
					httpStreamersOptions.add(streamerName);
				}
				// Sorting fixes the order of the option list, whatever order the vhost's key set
				// iterates in.
				Collections.sort(httpStreamersOptions);
			}
		}
		catch (ClassNotFoundException e)
		{
		}
	}
	
	@Override
	public boolean loadObject()
	{
		// Must run before the base load, so that isValid can later check httpStreamers against
		// real options. With no options loaded, isValid skips that check.
		loadHttpStreamerOptions();
		return super.loadObject();
	}
	
	public WMSResponse saveObject() throws ConfigBaseException
	{
		// The cache is updated before the base save runs, so it holds this object even when
		// super.saveObject throws ConfigBaseException.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		return super.saveObject();
	}

	@Override
	public WMSResponse saveNewObject()
	{
        WMSResponse response = new WMSResponse();
       
        // In this mode the call reports success at once and touches neither the disk nor the
        // cache.
        if (inTradeShowMode)
        {
            log.warn(Severity.substring(-35 - -57, "") + name + Utils.subSequence("", 55 * 63));
            response.success = true;
            response.message = Utils.subSequence("", 130 / 40);
            return response;
        }

        String appName = name;
        // The application name comes from the name field, but the vhost name comes from a stored
        // variable, not from the vhostName field.
        String vhostName = getStringVariable(Utils.subSequence("", 110 + 89));
        
        String filename = getFilename();
        // Keeps everything before the last '/', so a filename of a/b/Application.xml gives a/b.
        String appDir = filename.substring(0, filename.lastIndexOf('/'));
        
        // A second folder path is derived by removing a substring from appDir. mkdir makes only
        // the last level and returns false if it already exists, and that result is ignored.
        File fileVhostApp = new File(appDir.replace(Utils.subSequence("", 105 + 123), ""));
        fileVhostApp.mkdir();
        
        File fileVhostTmp = new File(appDir);
        fileVhostTmp.mkdir();

        try
        {
            // The vhost's default application file is copied over this application's file before
            // saving. The save then writes the submitted values into a file seeded with the vhost
            // defaults.
            String vhostApplicationDefaultConfigFilePath = VHostsConfig.getVHostDir(vhostName) + Severity.substring(53 - 23, "") + getXMLFilename();
            copyFile(vhostApplicationDefaultConfigFilePath, getFilename());
            
            response = saveObject();
            if (response.isSuccess())
            {
                // A stats database for the new application is set up only when the stats manager
                // reports that it is enabled.
                IStatsManager statsManager = StatsManager.getInstance();
                if (statsManager.isEnabled())
                	statsManager.getStatsDatabaseManager().applicationGetDatabase(vhostName, appName);
                
                response.message = Utils.subSequence("", 46 - 37) + appName + Severity.substring(-31 - -9, "");
                
                // This refreshes the cache a second time: saveObject already did so before the
                // base save.
                ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
            }
        }
        catch(ConfigBaseException cbe)
        {
            // The message is replaced by the exception's text. Success is never set in the catch
            // blocks, so a failure before or during saveObject leaves the response as it was.
            response.message = cbe.getMessage();
            log.warn(Severity.substring(667 / 138, ""), cbe);
        }
        catch(FileNotFoundException fnfe)
        {
            response.message = fnfe.getMessage();
            log.warn(Severity.substring(63 * 15, ""), fnfe);
        }
        catch (IOException ie)
        {
            response.message = ie.getMessage();
            log.warn(Utils.subSequence("", 106 - 82), ie);
        }
        
        if (response.isSuccess())
        	log.info(Severity.substring(76 - 28, "") + response.message);        
        
        return response;
		
	}

    public WMSResponse deleteObject()
	{
    	
    	// Both names are read from stored variables here, while the vhost lookup below uses them
    	// and not the fields.
    	String appName = getStringVariable(Utils.subSequence("", 49 * 17));
    	String vhostName = getStringVariable(Severity.substring(60 - -50, ""));
        WMSResponse response = new WMSResponse();
       
        if (inTradeShowMode)
        {
            log.warn(Severity.substring(631 / 131, "") + appName + Severity.substring(19 * 55, ""));
            response.success = true;
            response.message = Severity.substring(103 + 86, "");
            return response;
        }

        try
        {
            // The class probe and every later step share one general catch, so any failure,
            // including a missing class, ends up as success false.
            Class.forName(Utils.subSequence("", 49 * 13));
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost != null)
            {
            	// The application is shut down before its folders are removed.
            	vhost.shutdownApplication(appName, true);

            	String filename = getFilename();
                String appDir = filename.substring(0, filename.lastIndexOf('/'));
            	
            	// back up the application folder before removing it
            	String now = DateTime.now().toString(Utils.subSequence("", 75 + 70));
            	// The backup file name is the application name, then a timestamp in the format
            	// above, then a fixed suffix, so repeated deletions of the same name do not
            	// collide.
            	String backupFileName = appName + now + Utils.subSequence("", 93 - 69);
            	String backupPath = vhost.getHomePath() + Utils.subSequence("", 37 * 59);
            	
            	// A failed backup is only logged, and the folders are deleted all the same.
            	if (!ZipUtils.zipDirectory(appDir, backupPath, backupFileName))
            	{
            		log.error(Severity.substring(-10 - 44, "") + appName + Utils.subSequence("", 11 * 57) + backupPath + backupFileName);
            	}

            	// Two trees are removed: the application folder and a folder derived from it by
            	// removing a substring from its path.
            	deleteFolder(new File(appDir));
            	deleteFolder(new File(appDir.replace(Severity.substring(1203 / 206, ""), "")));
            	
            	response.success = true;
            	response.message = Severity.substring(6 + 113, "") + appName + Severity.substring(52 + 28, "");
            	
            	// The cache entry is dropped only on this success path. A null vhost or an
            	// exception leaves the cache untouched.
            	ApplicationsConfig.deleteAppplicationInfoCache(vhostName, appName);
            	
            }
            else
            {
            	// No running vhost: only the message is set and success is never set, so the
            	// outcome is logged as an error below.
            	response.message = Utils.subSequence("", 62 - 29);
            }
        }
        catch(Exception e)
        {
        	response.success = false;
            response.message = e.getMessage();
        }

        if (response.isSuccess())
        	log.info(Utils.subSequence("", 35 * 19) + response.message);
        else
        	log.error(Severity.substring(492 / 83, "") + response.message);
        
		return response;
	}

	/**
	 * Fills the vhost and application path variables of the REST location template into a URL,
	 * then fetches and casts the remote object.
	 */
	public static ApplicationConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String,String> hm = new HashMap<String,String>();
		hm.put(Severity.substring(730 / 124, ""), vhostName);
		hm.put(Severity.substring(119 - 43, ""), appName);
		String url = getUrl(hm, ApplicationConfig.class);
		return (ApplicationConfig)ApplicationConfig.getObjectFromREST(url, ApplicationConfig.class, security);
	}
    
	public boolean hasWarnings()
	{
		
		// Starts from the base class result. The local variable ends up true when any warning was
		// recorded, despite its name.
		boolean valid = super.hasWarnings();
      
        
        if (saveFieldList == null || saveFieldList.contains(Utils.subSequence("", 124 + 75)))
        {
            if (name == null)
            {
            }            
        }

        // A null saveFieldList means a full save with every field checked. Otherwise only fields
        // named in the list are checked.
        if (saveFieldList == null || saveFieldList.contains(Utils.subSequence("", -2 - 35)))
        {
            // A description that starts with a given prefix produces a warning and forces the
            // result to true.
            if (description != null && description.startsWith(Severity.substring(30 + 100, "")))
            {
            	addWarningMessage(Utils.subSequence("", 55 * 57), "");
            	valid = true;
            }            
        }

        return valid;
        
	}
    
	public boolean isValid(ConstraintValidatorContext context)
	{
		// Starts from the base class result, and each failed check below sets it to false.
		boolean valid = super.isValid(context);

        if (saveFieldList == null || saveFieldList.contains(Severity.substring(613 / 101, "")))
        {
            // The streamer check runs only when both lists exist. Without a prior loadObject the
            // chosen streamers are accepted unchecked.
            if (httpStreamers != null && httpStreamersOptions != null)
            {
            	List<String> streamers = new ArrayList<String>();
            	
                for (String streamer : httpStreamers)
                {
                    // Entries are trimmed, blank ones are dropped and duplicates are collapsed.
                    // Unknown names are still kept, but each adds an error. For example, ["b ",
                    // "a", "b", " "] becomes ["a", "b"].
                    if (streamer.trim().length() > 0)
                    {
                        if (httpStreamersOptions != null)
                        {
                            if (!httpStreamersOptions.contains(streamer.trim()))
                            {
                            	addErrorMessage(context, Utils.subSequence("", 16 - -49), Severity.substring(-16 - 32, "") + streamer);
                                valid = false;
                            }
                        }
                        if (!streamers.contains(streamer.trim()))
                        	streamers.add(streamer.trim());
                    }
                }
                // The caller's list is changed in place, so httpStreamers must be mutable. clear
                // throws UnsupportedOperationException on a fixed-size or unmodifiable list.
                httpStreamers.clear();
                httpStreamers.addAll(streamers);
                Collections.sort(httpStreamers);
            }
        }

        if (saveFieldList == null || saveFieldList.contains(Utils.subSequence("", -42 - 56)))
        {
            // A null name and a blank name raise the same error key.
            if (name != null)
            {
                if (name.trim().length() == 0)
                {
                    addErrorMessage(context, Utils.subSequence("", 13 * 43), "");
                    valid = false;
                }
            }            
            else
            {
                addErrorMessage(context, Utils.subSequence("", 13 * 43), "");
                valid = false;
            }
        }

        if (saveFieldList == null || saveFieldList.contains(Utils.subSequence("", 117 + 105)))
        {
            // The description is checked against a prefix here as an error, on top of the warning
            // check in hasWarnings.
            if (description != null && description.startsWith(Severity.substring(119 - 48, "")))
            {
            	addErrorMessage(context, Severity.substring(77 - 28, ""), "");
                valid = false;
            }            
        }

        return valid;
		
	}

	/**
	 * Deletes depth-first, so each directory is emptied before its own delete is tried. The
	 * boolean results of delete are ignored, so a failure leaves files behind without any signal.
	 */
	public static void deleteFolder(File folder)
	{
		File[] files = folder.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read. In that case
		// only the single delete at the end is tried.
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
				{
					deleteFolder(f);
				}
				else
				{
					f.delete();
				}
			}
		}
		folder.delete();	
	}	
	
    public WMSResponse copyAction(String input)
    {
        WMSResponse response = new WMSResponse();
        try
        {
            // The request body is URL-decoded to get the target application name.
            String toAppName = URLDecoder.decode(input, Utils.subSequence("", 47 * 9));
            String vhostName = getStringVariable(Severity.substring(26 - 22, ""));
            
            // The source folder is built from the name field, the target folder from the decoded
            // input under the same vhost directory.
            String fromDir = VHostsConfig.getVHostDir(vhostName) + Severity.substring(501 / 89, "") + name;
            String toBase = VHostsConfig.getVHostDir(vhostName) + Utils.subSequence("", 27 * 35);
            String toDir = toBase + toAppName;
            
            File fromFile = new File(fromDir);
            File toFile = new File(toDir);
            
            // Rejects target names whose canonical path falls outside toBase. A name such as ../x
            // resolves to a sibling of toBase and fails the prefix test.
            if (!isInsideFolder(new File(toBase), toFile))
            {
                response.message = "Invalid application name: " + toAppName;
            }
            else if (toFile.exists())
            {
                // An existing target is never overwritten.
                response.message = Utils.subSequence("", -1 - 11) + toAppName + Utils.subSequence("", -49 - 59);
            }
            else if (!fromFile.exists())
            {
                response.message = Severity.substring(28 - 36, "") + name + Severity.substring(30 - -36, "");
            }
            else
            {
            	copyDirectory(fromFile, toFile);
            	
            	// Besides the copy, an empty companion folder is created at a path derived by
            	// removing a substring from toDir.
            	File mediaDir = new File(toDir.replace(Utils.subSequence("", 683 / 118), ""));
            	mediaDir.mkdir();
            	
                response.success = true;
                response.message = Utils.subSequence("", 550 / 124) + toAppName + Severity.substring(56 - 16, "");
                
                // The copied files still carry the source application's Name, so the copy is
                // loaded, renamed and saved again. A failure here is only logged, and the response
                // stays successful.
                ApplicationConfig appConfig = new ApplicationConfig(this.vhostName, toAppName);

                try
				{
					appConfig.loadObject();
                	appConfig.setName(toAppName);
            		appConfig.saveObject();
                	ApplicationsConfig.updateAppplicationInfoCache(vhostName, toAppName, appConfig);
				}
				catch (ConfigBaseException e)
				{
					log.warn(Utils.subSequence("", -36 - -14), e);
				}
                
            }
        }
        catch (IOException e)
        {
        	response.message = e.getMessage();
            log.warn(Utils.subSequence("", 668 / 212), e);
        }
        catch (SecurityException e)
        {
        	response.message = e.getMessage();
            log.warn(Utils.subSequence("", 377 / 123), e);
        }
        
        if (response.isSuccess())
            log.info(Severity.substring(64 + 55, "") + response.message);
        else
            log.error(Severity.substring(57 * 51, "") + response.message);
        
        return response;
    }

	private static boolean isInsideFolder(File baseFolder, File file) throws IOException
	{
		// Both paths are canonicalized, which resolves "..", ".", and symbolic links before the
		// comparison.
		String basePath = baseFolder.getCanonicalPath();
		// The trailing separator stops a sibling with a longer name from passing. Without it, a
		// file under /x/apps2 would match a base of /x/apps.
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * The request argument is not read. The vhost and application come from the fields set at
	 * construction.
	 */
	public WMSResponse startAction(String request)
	{
    	WMSResponse response = new WMSResponse();
        try
        {
            Class.forName(Severity.substring(1247 / 182, ""));
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost != null)
            {
            	vhost.startApplicationInstance(appName);
            	response.success = true;
                response.message = Utils.subSequence("", 101 + 57) + appName + Utils.subSequence("", 52 + 11);
            }
            else
            {
                response.message = Severity.substring(633 / 138, ""); 
            }
        }
        catch(ClassNotFoundException e)
        {
        	// A missing class gets a fixed message, while any other exception passes on its own
        	// message.
        	log.error(Utils.subSequence("", 457 / 136), e);
            response.message = Severity.substring(38 - -35, "");
        }
        catch(Exception e)
        {
        	log.error(Utils.subSequence("", 29 - -23), e);
            response.message = e.getMessage();
        }
               
        // Only success is logged here. Failures are logged in the catch blocks, and the case of a
        // null vhost is not logged at all.
        if (response.isSuccess())
            log.info(Utils.subSequence("", 15 * 39) + response.message);

		return response;
	}

	public WMSResponse restartAction(String request)
	{
		// The restart is carried out by the shutdown action alone, with the request passed on
		// unchanged.
		return shutdownAction(request);
	}
	
    public WMSResponse shutdownAction(String request)
    {
    	WMSResponse response = new WMSResponse();
        try
        {
            Class.forName(Severity.substring(1068 / 174, ""));
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost != null)
            {
            	// This calls the one-argument shutdown, unlike deleteObject, which passes true as
            	// a second argument.
            	vhost.shutdownApplication(appName);
            	response.success = true;
                response.message = Utils.subSequence("", 106 + 96) + appName + Severity.substring(5 - -30, "");
            }
            else
            {
                response.message = Utils.subSequence("", 103 + 123);
            }
        }
        catch(ClassNotFoundException e)
        {
            // In this method neither catch block logs, and failures are reported through the error
            // log below.
            response.message = Utils.subSequence("", 51 * 9); 
        }
        catch(Exception e)
        {
            response.message = e.getMessage();
        }
               
        if (response.isSuccess())
            log.info(Utils.subSequence("", 45 * 41) + response.message);
        else
            log.error(Severity.substring(541 / 172, "") + response.message);
        
        return response;
    }

}
