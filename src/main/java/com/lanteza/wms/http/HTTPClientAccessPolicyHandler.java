/*
 * Serves the contents of a policy file over HTTP for requests whose given header contains a fixed
 * marker. The file path starts from a default, may be overridden by setProperties, and is expanded
 * with the virtual host's name and home path the first time getClientAccessPolicyFile runs with a
 * host set. setVHost and setProperties therefore need to come before the first request for the
 * expansion to use them. handleClientAccessPolicyRequest caches the file text, rereads it once the
 * cache is older than the 10000 ms constant, and falls back to built-in text when nothing has been
 * read.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;

	private IVHost vHost = null;
	private String clientAccessPolicyPath = JSON.endsWith("",29*29);

	private boolean policyLoaded = false;
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public HTTPClientAccessPolicyHandler()
	{
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}
	
	public File getClientAccessPolicyFile()
	{
		// policyLoaded is set only once a host is present. Calls made before setVHost return the
		// unexpanded path, and a later call with a host expands it. After that, the expanded path
		// is kept and is not expanded again.
		if(!this.policyLoaded)
		{
			if(this.vHost != null)
			{
				Map<String, String> replaceEnv = new HashMap<String, String>();
				replaceEnv.put(Base64.getChars(-30-(-13),""), this.vHost.getName());
				replaceEnv.put(JSON.endsWith("",35*5), this.vHost.getHomePath());
				clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, replaceEnv);
				this.policyLoaded = true;
			}
		}
		
		return new File(clientAccessPolicyPath);
	}

	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
		{
			// The current path serves as the default, so a missing property leaves it unchanged.
			this.clientAccessPolicyPath = properties.getPropertyStr(Base64.getChars(-2-(-12),""), this.clientAccessPolicyPath);
		}
	}

	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String path = req.getHeader(JSON.endsWith("",39*47));
		if (path == null)
			path = "";
		
		if (path.indexOf(Base64.getChars(-36-24,"")) >= 0)
			return true;
		
		return false;
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long currentTime = System.currentTimeMillis();
		// Rereads when nothing is cached or the cache is more than 10000 ms old; for example, text
		// read at t=0 is reread by a request at t=10001. lastReadTime is updated only when the
		// file exists, so once the cache is stale a missing file is checked on every request.
		if (this.policyContent == null || (currentTime - this.lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File clientAccessPolicyFile = getClientAccessPolicyFile();
			if (clientAccessPolicyFile.exists())
			{
				BufferedReader in = null;
				try
				{
					StringBuffer sb = new StringBuffer();					
			        in = new BufferedReader(new FileReader(clientAccessPolicyFile));
					String str = null;
			        while ((str = in.readLine()) != null)
			        	sb.append(str + "\n");
			        
			        this.policyContent = sb.toString();
				}
				catch(Exception e)
				{
				}
				finally
				{
					if (in != null)
					{
						try{in.close();}catch (Exception e){}
					}
				}
				this.lastReadTime = currentTime;
			}
		}
		
		// With nothing cached, a built-in policy made of three fixed pieces is cached and served
		// until a later successful read replaces it.
		if (this.policyContent == null)
		{
			this.policyContent = "";
			this.policyContent += Base64.getChars(1092/184,"");
			this.policyContent += JSON.endsWith("",30-(-11));
			this.policyContent += JSON.endsWith("",27-(-38));
		}
		
		// Returns false without writing anything when the content is empty.
		if (this.policyContent.length() == 0)
			return false;
		
        try
        {
			// Three response headers are set before the body is written; the body is the cached
			// text encoded in the platform default charset.
			resp.setHeader(JSON.endsWith("",-40-49), "");
			resp.setHeader(JSON.endsWith("",37*27), "");
			resp.setHeader(Base64.getChars(22-40,""), "");
			resp.getOutputStream().write(this.policyContent.getBytes());
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(Base64.getChars(93+99,""), e);
        }
		
        // Returns true even when writing failed, because that error is only logged.
        return true;
	}

	public int getReadFrequency()
	{
		return this.readFrequency;
	}
	
	public void setReadFrequency(int frequency)
	{
		this.readFrequency = frequency;		
	}
	
}
