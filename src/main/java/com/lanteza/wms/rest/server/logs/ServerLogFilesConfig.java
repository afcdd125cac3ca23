/*
 * Answers GET requests with the list of the server's log files. Each file is given by name,
 * URL-encoded resource link, size in bytes and header date in milliseconds. loadObject reads the
 * order query parameter and asks the inherited getLogFiles for the files sorted accordingly. It
 * then builds a fresh list of short objects from them, and the static helper fetches the same list
 * over REST.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSEnumQueryParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerLogFiles")
@WMSDescription(text="Operations for Server Log files", get="Retrieves the list of server log files")
@WMSConfig(restLocation="/v2/servers/{serverName}/logfiles", restVerbs="GET", xmlFilename="")
public class ServerLogFilesConfig extends ServerLogFilesConfigAbstractBase
{
	/**
	 * Declared as a documented enum query parameter; since isSortAsc starts false, newest-first
	 * applies unless loadObject matches the query value.
	 */
	@WMSEnumQueryParameter(values = "newestFirst,oldestFirst", description = "The order of files in serverLogs list", required = false)
	public static final String QUERY_PARAM_ORDER = "order";

	public static final String ORDER_OLDEST_FIRST = "oldestFirst";
	public static final String ORDER_NEWEST_FIRST = "newestFirst";

	@JsonProperty("serverLogFiles")
	@XStreamAlias("ServerLogFiles")
	@XStreamImplicit(itemFieldName="ServerLogFiles")
	protected List<ServerLogShortObject> serverLogFiles;
	
	public ServerLogFilesConfig()
	{
        super();
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
	}
	
	public List<ServerLogShortObject> getServerLogFiles()
	{
    	return serverLogFiles;
	}

	public void setServerLogFiles(List<ServerLogShortObject> serverLogs)
	{
		this.serverLogFiles = serverLogs;
	}

	@Override
	public boolean exists()
	{
		// Always true, so the list resource counts as present even when no log files are found.
		return true;
	}
	
	@Override
	public boolean loadObject()
	{
		boolean loaded = super.loadObject();
		
		// A new list on every load, so repeated loads do not accumulate entries.
		serverLogFiles = new ArrayList<ServerLogShortObject>();
		boolean isSortAsc = false;

		Map queryParamMap = getQueryParamMap();
		
		// Ascending order is chosen only when the map has the key and its value matches the
		// expected text ignoring case; any other value keeps newest first.
		if (queryParamMap.containsKey(Severity.substring(90 + 78, "")) && ((String)queryParamMap.get(Utils.subSequence("", 34 - 15))).equalsIgnoreCase(Utils.subSequence("", 79 - 58)))
		{
			isSortAsc = true;
		}
		
		// Null filter text and null date bounds mean every dated log file is listed.
		List<DateEncodedLogFile> files = getLogFiles(isSortAsc, null, null, null);
		if (files != null)
		{
			for(DateEncodedLogFile file:files)
			{
				try
				{
					// URLEncoder encodes the whole link, slashes included. Example: restURI "/x"
					// and file "a b.log" give "%2Fx%2Fa+b.log".
					serverLogFiles.add(new ServerLogShortObject(file.getName(), URLEncoder.encode(restURI+"/"+file.getName(), Severity.substring(43 + 22, "")), file.length(), file.getEncodedDate().getMillis()));
				}
				catch (UnsupportedEncodingException e)
				{
					// An encoding failure logs and skips only that file; the loop continues with
					// the rest.
					WMSLogger.getLogger(ServerLogFilesConfig.class).error(Severity.substring(68 + 76, "") + restURI + file.getName() + Utils.subSequence("", -55 - -14), e);
				}
			}
			
			// Replaces the base result whenever getLogFiles returns a list, even an empty one.
			loaded = true;
		}
		
		return loaded;
	}
	public static ServerLogFilesConfig getObjectFromREST(WMSClientSecurity security)
	{
    	return (ServerLogFilesConfig)getObjectFromREST(getUrl(new HashMap<String, String>(), ServerLogFilesConfig.class), ServerLogFilesConfig.class, security);
	}
}
