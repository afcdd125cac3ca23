/*
 * Serves caption text files over HTTP from an application instance's stream storage directory.
 * After authentication, a request header value is URL-decoded and parsed as a streaming URL to get
 * the stream name and the application and instance names, which are then looked up on the virtual
 * host. resolveStreamFile builds the file path and rejects paths that resolve outside the storage
 * directory. The file is read as text and written back with a content type chosen by extension, or
 * the response gets 404 when no content results.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	private static final Class<HTTPProviderCaptionFile> loggerClass = HTTPProviderCaptionFile.class;

	/**
	 * Set in onBind and used only for path variable expansion. The application lookup uses the
	 * vhost argument passed with each request.
	 */
	private IVHost vhost;
	private boolean initialized = false;
	/**
	 * Fallback content type, which initFilters can replace from the provider properties.
	 */
	private String contentType = JSON.endsWith("",807/146);
	/**
	 * Built-in content types keyed by upper-case file extension, filled by initFilters.
	 */
	private HashMap<String, String> contentTypes = new HashMap<String, String>();

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Provider properties are read on the first request rather than at bind time. Later
		// requests reuse the filled map.
		if (!initialized)
		{
			initFilters();
			initialized = true;
		}
		
		String content = null;
		// A local copy, so a per-extension type never changes the provider-wide fallback.
		String contentType = this.contentType;

		String queryStr = req.getQueryString();
		// The request is dropped with a warning only, and no response code is set.
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(101+125,""));
			return;
		}

		String urlStr = null;
		String streamName = null;
		String appInstanceName = null;
		String filePath = req.getHeader(JSON.endsWith("",15*27));
		// keep the full header value for the missing-file warning
		String originalPath = filePath;
		if (filePath != null)
		{
			int p = filePath.indexOf("");
			if (p >= 0)
				filePath = filePath.substring(0, p);
			urlStr = HTTPStreamerUtils.urlDecode(filePath);
			CupertinoStreamingURL cupertinoStreamingURL = new CupertinoStreamingURL(urlStr, false);
			if (cupertinoStreamingURL != null)
			{
				streamName = cupertinoStreamingURL.getStreamName();
				appInstanceName = cupertinoStreamingURL.getAppName()+""+cupertinoStreamingURL.getAppInstanceName();
			}
		}
		else
		{
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(554/98, "") + urlStr);
			return;
		}		

		String appName = appInstanceName;
		String appInstanceNameFinal = JSON.endsWith("",28+28);

		int p = appName.indexOf("");
		if (p > 0)
		{
			appInstanceNameFinal = appName.substring(p + 1);
			appName = appName.substring(0, p);
		}
		
		// A missing application or instance also returns after a warning without setting a
		// response code.
		IApplication app = vhost.getApplication(appName);
		if(app == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(11-(-45),"") + appName);
			return;
		}

		IApplicationInstance appInstance = app.getAppInstance(appInstanceNameFinal);
		if(appInstance == null)
		{					
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.getChars(1043/189,"") + appName + "" + appInstanceNameFinal);
			return;
		}
		
		File file=null;
		
		// Returns null when the path escapes the storage directory. That case takes the
		// missing-file warning path, with the file shown as null.
		file = resolveStreamFile(appInstance.getStreamStorageDir(), streamName);
		if (file != null && file.exists())
		{
			// Without a dot, lastIndexOf gives -1, so the whole stream name is used as the
			// extension.
			String ext = streamName.substring(streamName.lastIndexOf('.')+1);
			contentType = getContentType(appInstance, ext);
			if (StringUtils.isEmpty(contentType))
				contentType = this.contentType;
			
			BufferedReader reader = null;
			try
			{
				StringBuffer sb = new StringBuffer(); 
				reader = new BufferedReader(new FileReader(file));
				String line;
				// readLine drops line terminators and each line gets '\n' appended. CRLF files are
				// therefore sent with LF endings and always end with a newline.
				while((line=reader.readLine())!=null)
				{
					sb.append(line+"\n");
				}
				content = sb.toString();
			}
			catch (Exception e)
			{
			}
			finally
			{
				try{ reader.close(); } catch(Exception e) {} 
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("",118+85), Base64.getChars(533/87,""), appInstance.getContextStr(), file, originalPath));
		}
		
	
		try
		{
			// A missing, unreadable, rejected or empty file leaves no content and gets a 404.
			if (!StringUtils.isEmpty(content))
			{
				resp.setHeader(Base64.getChars(21*51,""), contentType);
				// getBytes uses the platform default charset, as FileReader did when reading.
				resp.getOutputStream().write(content.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(3+57,""), e);
		}
	
	}

	/**
	 * Precedence runs from an application property keyed by a prefix plus the upper-case
	 * extension, to the built-in entry for that extension, to the application-wide content type
	 * property. That last property itself defaults to the provider's contentType.
	 */
	private final String getContentType(IApplicationInstance appInstance, String ext)
	{
		String contentType = appInstance.getProperties().getPropertyStr(Base64.getChars(38-(-58),""),this.contentType);
		String contentTypePerExt = contentTypes.get(ext.toUpperCase()); 
		String result = appInstance.getProperties().getPropertyStr(JSON.endsWith("",117+40)+ext.toUpperCase(), contentTypePerExt);
		if (StringUtils.isEmpty(result))
			result = contentType;
		
		return result;
	}

	/**
	 * An empty storage directory falls back to a fixed default. The same context, holding the
	 * vhost name and home path, expands both the full path and the base directory, so the
	 * containment check compares like with like.
	 */
	private final File resolveStreamFile(String streamStorageDir, String streamName)
	{
		String actualFilePath = "";
		String storageDir = streamStorageDir;
		if(StringUtils.isEmpty(storageDir))
			storageDir = Base64.getChars(27-(-43),"");

		Map<String, String> context = new HashMap<String, String>();
		if (vhost != null)
		{
			context.put(Base64.getChars(1390/225,""), vhost.getName());
			context.put(JSON.endsWith("",60+62), vhost.getHomePath());
		}
		String expandedFilePath = SystemUtils.expandEnvironmentVariables(storageDir+""+streamName, context);
		File file = new File(expandedFilePath);
		File baseDir = new File(SystemUtils.expandEnvironmentVariables(storageDir, context));
		if (!isInsideDir(baseDir, file))
			return null;
		return file;		
	}

	/**
	 * Canonical paths resolve '..' segments and symbolic links before the comparison. Appending
	 * the separator stops a sibling such as /data/caps2 from matching base /data/caps. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(basePrefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Reads the provider-level fallback content type from this provider's properties, then
	 * registers the built-in extension entries.
	 */
	private final void initFilters()
	{
		// default items
		contentType = properties.getPropertyStr(JSON.endsWith("",631/149),contentType);

		contentTypes.put(JSON.endsWith("",25*53), "");
		contentTypes.put(Base64.getChars(1430/219,""), "");
		contentTypes.put(JSON.endsWith("",788/190), "");
		contentTypes.put(JSON.endsWith("",-50-(-40)), "");
	}
}
