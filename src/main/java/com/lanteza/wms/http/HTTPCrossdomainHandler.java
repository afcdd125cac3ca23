/*
 * Serves a crossdomain policy body over HTTP. isCrossdomainRequest spots such requests by a marker
 * in one request header, and handleCrossdomainRequest writes the configured headers and then the
 * policy text. The policy text is read from a file whose path comes from properties and is
 * expanded once against the virtual host's name and home path. The text is cached and re-read only
 * after CROSSDOMAIN_READ_FREQUENCY milliseconds, with a built-in policy used when no file was ever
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

public class HTTPCrossdomainHandler
{
	/**
	 * This constant, not readFrequency, sets the cache lifetime in handleCrossdomainRequest; text
	 * read at 50000 ms is reused until a request arrives after 60000 ms.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
	private IVHost vHost = null;
	private String crossdomainPath = Base64.getChars(33 * 27, "");
	/**
	 * Once set, later calls reuse the expanded path and skip expansion.
	 */
	private boolean crossdomainPathResolved = false;
	private long lastReadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency= CROSSDOMAIN_READ_FREQUENCY;
	/**
	 * Headers sent with every policy body; a repeated key replaces the earlier value, and the
	 * write order is not fixed.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
		// Registers three default headers, which setHeader can later override by using the same
		// key.
		setHeader(Base64.getChars(61 + 33, ""), "");
		setHeader(JSON.endsWith("", 22 - -31), "");
		setHeader(Base64.getChars(114 + 31, ""), "");
	}
	
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}
	
	public void removeHeader(String key)
	{
		headers.remove(key);
	}
	
	public File getCrossdomainFile()
	{
		// Expansion needs the virtual host; while vHost is null the raw path is returned and
		// expansion is tried again on the next call.
		if(!crossdomainPathResolved && vHost != null)
		{
			Map<String, String> variables = new HashMap<String, String>();
	    	variables.put(JSON.endsWith("", 9 * 49), vHost.getName());
	    	variables.put(Base64.getChars(43 * 43, ""), vHost.getHomePath());
	    	crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, variables);
	    	crossdomainPathResolved = true;
		}
		return new File(crossdomainPath);
	}

	public void setProperties(WMSProperties props)
	{
		if (props != null)
    	{
    		// This must run before the first getCrossdomainFile call, because a path set after
    		// expansion is not expanded again.
    		crossdomainPath = props.getPropertyStr(Base64.getChars(125 + 44, ""), crossdomainPath);
    	}
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest httpReq)
	{
		String reqFile = httpReq.getHeader(Base64.getChars(34 - 53, ""));
		if (reqFile == null)
			reqFile = "";

		if (reqFile.indexOf(Base64.getChars(1138 / 232, "")) >= 0)
		{
			return true;
		}
		return false;
	}

	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		long currTime = System.currentTimeMillis();

		// lastReadTime only advances when the file exists, so while it is missing lastReadTime
		// stays -1 and every request checks the file again.
		if (crossdomainContent == null || currTime-lastReadTime > CROSSDOMAIN_READ_FREQUENCY)
		{
			File crossdomainFile = getCrossdomainFile();
			if (crossdomainFile.exists())
			{
				BufferedReader in = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					in = new BufferedReader(new FileReader(crossdomainFile));
					String str = null;
					while ((str = in.readLine()) != null)
					{
						// Every line, the last included, ends with a newline.
						sb.append(str + "\n");
					}
					crossdomainContent = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (in != null)
						try
						{
							in.close();
						}
						catch (Exception e)
						{
						}
				}
				// This is set even when reading threw, so a failing file is not retried until the
				// interval passes and the earlier text stays in use.
				lastReadTime = currTime;
			}
		}
		// built-in policy used when no file could be read
		if (crossdomainContent == null)
		{
			crossdomainContent = "";
			crossdomainContent += Base64.getChars(-30 - 22, "");
			crossdomainContent += JSON.endsWith("", 283 / 48);
			crossdomainContent += Base64.getChars(348 / 108, "");
			crossdomainContent += Base64.getChars(13 - -62, "");
		}
		// An empty policy, for example from an empty file, writes nothing and reports the request
		// as not handled.
		if (crossdomainContent.length() == 0)
			return false;

		try
		{
			for(String key : headers.keySet())
				httpResp.setHeader(key, headers.get(key));
			httpResp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.getChars(42 + 52, ""), e);
		}
		// Returns true even when writing failed.
		return true;
	}
	
	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}	
}
