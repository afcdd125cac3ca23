/*
 * Serves a virtual host's list of stream files over REST and forwards additions to the single-file
 * resource. The vhost name reaches the string key map either through the one-argument constructor
 * or, for a request, through doInit. loadObject lists the files in the directory given by
 * getBaseDir that pass a fixed suffix filter, and turns each one into a name plus URL entry in
 * streamFiles. post does no work of its own. It hands the request body and request to a new
 * StreamFileConfig, then copies that object's status and any error XML into this response.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamFiles")

@WMSDescription(text = "VHost Stream Files", get = "Retrieves the list of Stream Files for the specified VHost", post = "Adds a Stream File to the list of Stream Files for the specified VHost")

@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles", restVerbs = "GET,POST", xmlFilename = "")
public class StreamFilesConfig extends ConfigBase
{
    /**
     * Omitted from XStream output; only the one-argument constructor assigns it.
     */
    @XStreamOmitField
    protected String vhostName;

	/**
	 * Raw map that only setPathMap fills; it is left out of XML.
	 */
	@XStreamOmitField
	protected Map pathMap;

    /**
     * Written as "streamFiles" in JSON and as repeated StreamFile elements with no wrapper in XML.
     * It starts empty and loadObject only appends, so loading twice on one instance lists each
     * file twice.
     */
    @JsonProperty("streamFiles")
	@XStreamImplicit(itemFieldName = "StreamFile")
    private List<ShortObject> streamFiles = new ArrayList<ShortObject>();

    public StreamFilesConfig()
    {
    }

    /**
     * The vhost name is put into the string key map before initUrl is called.
     */
    public StreamFilesConfig(String vhostName)
    {
    	this.vhostName = vhostName;
    	this.addToStringKeyMap(Utils.subSequence("", 53 + 78), vhostName);
    	initUrl();
    }
 
    public List<ShortObject> getStreamFiles()
	{
		return streamFiles;
	}

	public void setStreamFiles(List<ShortObject> streamFiles)
	{
		this.streamFiles = streamFiles;
	}

    /**
     * Replaces any earlier map with a new one holding three entries: the vhost name read from the
     * string variables, that vhost's directory from VHostsConfig, and one more string variable.
     */
    public void setPathMap()
    {
        String vhostName = getStringVariable(Severity.substring(11 * 35, ""));
    	
    	pathMap = new HashMap();
    	pathMap.put(Severity.substring(248 / 37,""),vhostName);
    	pathMap.put(Severity.substring(4 + 30, ""),VHostsConfig.getVHostDir(vhostName));
    	pathMap.put(Utils.subSequence("", 802 / 134), this.getStringVariable(Utils.subSequence("", -40 - 62)));
    }

	/**
	 * Runs the base initialisation first, then copies one value from the incoming request into the
	 * string key map.
	 */
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.subSequence("", 49 * 29));
	}

    @Override
    public boolean isValid(ConstraintValidatorContext context)
    {
		return super.isValid(context);
    }

	/**
	 * This resource never reports warnings.
	 */
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * Resolves the vhost's directory from a string variable and appends a fixed relative part;
	 * loadObject lists files from the result.
	 */
	protected String getBaseDir()
	{
		String vHostDir = VHostsConfig.getVHostDir(getStringVariable(Utils.subSequence("", -18 - -57)));
		return vHostDir + Severity.substring(108 - 93, "");
	}

	@Override
	public boolean loadObject()
	{
		String baseDir = getBaseDir();
		if (baseDir == null)
			return false;
		// Keeps only file names that end with one fixed suffix.
		FilenameFilter suffixFilter = new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.endsWith(Severity.substring(-50 - -25, ""));
			}
		};
		// File.list returns null when the path is not a readable directory; the list then stays
		// empty and the method still returns true.
		String files[] = new File(baseDir).list(suffixFilter);
		if (files != null)
		{
			for (String filename : files)
			{
				// strip the 7-character file suffix to get the stream name
				String streamName = filename.substring(0, filename.length() - 7);
				// The stream name is appended straight after restURI with no separator added. For
				// example, a 15-character file name gives an 8-character stream name.
				streamFiles.add(new ShortObject(streamName, restURI + "" + streamName));
			}
		}
		return true;
	}
	
	@Override
	public Representation post(Representation entity)
	{
		// A fresh StreamFileConfig does the actual add, using this resource's request so it sees
		// the same URL variables.
		StreamFileConfig theStreamFileConfig = new StreamFileConfig();
		Representation post = theStreamFileConfig.post(entity, this.getRequest());
		setStatus(theStreamFileConfig.getStatus());
		
		// On failure, the delegate's exception replaces the response body with its XML form, while
		// the returned representation is still passed back.
		if(theStreamFileConfig.currentException != null)
			this.getResponse().setEntity(theStreamFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return post; 
	}

    public static StreamFilesConfig getObjectFromREST(String serverName, WMSClientSecurity security)
    {
    	// Builds the URL from one key and the server name, then fetches and casts the result.
    	return (StreamFilesConfig) getObjectFromREST(getUrl(Utils.subSequence("", -53 - -39), serverName, StreamFilesConfig.class), StreamFilesConfig.class, security);
	}

}
