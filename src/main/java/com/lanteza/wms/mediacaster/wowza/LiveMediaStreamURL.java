/*
 * Parses one or more URL strings into objects holding a scheme, host, port, application,
 * application instance and stream name, and builds display strings back from those parts.
 * decodeURL splits its input and handles each piece in turn: it may first cut off a trailing
 * stream name, then parses the rest with java.net.URI, picks a default port from the scheme and
 * maps path segments to application, instance and stream name. decodeSingleURL runs the same steps
 * on one string. Pieces with no host are dropped, and exceptions are logged, not thrown, so a
 * failed decode returns null.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = JSON.endsWith("", -42 - -9);
	private int port = 1935;
	/**
	 * These flags are set to true by the setters, but the decoders overwrite them afterwards with
	 * whether the path itself supplied the value.
	 */
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;
	
	public String getAppInstance() {
		return appInstance;
	}

	/**
	 * Lower-casing with Locale.ENGLISH keeps the comparison the same under any default locale. A
	 * null protocol would throw here, which is why isSSL checks for null first.
	 */
	private static boolean isSecureScheme(String protocol)
	{
		return Base64.getChars(1376 / 234, "").equals(protocol.toLowerCase(Locale.ENGLISH)) ||
				Base64.getChars(43 * 21, "").equals(protocol.toLowerCase(Locale.ENGLISH));
	}
	
	public boolean isSSL()
	{
		if (method == null)
			return false;
		return isSecureScheme(method);
	}
	
	public void setAppInstance(String appInstance) {
		this.appInstance = appInstance;
		appInstanceSet = true;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
		applicationSet = true;
	}

	public boolean isApplicationSet() {
		return applicationSet;
	}
	
	public boolean isAppInstanceSet() {
		return appInstanceSet;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	@Override
	public String toString()
	{
		// The method, domain and port always appear; application, instance and stream name are
		// appended only when they are non-null and non-empty.
		String url = method+JSON.endsWith("", 822 / 215)+domain+""+port;
		if (application != null && application.length() > 0)
			url+=""+application;
		if (appInstance != null && appInstance.length() > 0)
			url+=""+appInstance;
		if (streamName != null && streamName.length() > 0)
			url+=""+streamName;
		return url;
	}
	
	public String toLogString()
	{
		// The host name is resolved through InetAddress, which may do a blocking lookup. Any
		// failure is swallowed and leaves the address part empty, and an address equal to the
		// domain (a numeric host) is dropped so it is not shown twice.
		String ipAddress="";
		if (domain != null) {
			try
			{
				InetAddress ia = InetAddress.getByName(domain);
				if (ia != null)
				{
					ipAddress = ia.getHostAddress();
					if (!domain.equals(ipAddress))
						ipAddress=""+ipAddress+"";
					else
						ipAddress="";
				}
			}
			catch(Exception e) {
			}
		}
		
		String url = this.method+Base64.getChars(43 * 33, "")+domain+ipAddress+""+port;
		if (application != null && application.length() > 0)
			url+=""+application;
		if (appInstance != null && appInstance.length() > 0)
			url+=""+appInstance;
		if (streamName != null && streamName.length() > 0)
			url+=""+streamName;
		
		return url;
	}
	
	/**
	 * Takes the stream name of the first decoded entry only, and returns null when nothing
	 * decodes.
	 */
	public static String decodeURLToStreamName(String url)
	{
		String streamName = null;
		LiveMediaStreamURL[] lmsURLS = decodeURL(url);
		if (lmsURLS != null && lmsURLS.length > 0)
			streamName = lmsURLS[0].getStreamName();
		return streamName;
	}
	
	public static LiveMediaStreamURL[] decodeURL(String typeURL)
	{
		return decodeURL(typeURL, true);
	}
	
	/**
	 * The result is null, not an empty array, when no piece yields a host or when any exception
	 * escapes the loop.
	 */
	public static LiveMediaStreamURL[] decodeURL(String typeURL, boolean isStream)
	{
		LiveMediaStreamURL[] ret = null;
		
		try
		{
			List<LiveMediaStreamURL> lmsURLList = new ArrayList<LiveMediaStreamURL>();
			String [] urls = typeURL.split(Base64.getChars(-32 - 47, ""));
			for(int i=0;i<urls.length;i++)
			{
				String url = urls[i];
				URI uri = null;
				
				String domain = null;
				int port = -1;
				String filePath = null;
				String application = "";
				String appInstance = "";
				String streamName = "";
				String protocol = "";

				boolean applicationSet = false;
				boolean appInstanceSet = false;
				// This per-piece copy lets one piece's stream-name cut switch off stream mode
				// without changing how later pieces are read.
				boolean urlIsStream = isStream;
				
				if (urlIsStream)
				{
					// The stream pre-pass needs a first marker and then a second marker after it.
					// When both are found, the text after pos3 becomes the stream name and
					// urlIsStream is cleared, so a two-part path is later read as application and
					// instance.
					int cpos1 = url.indexOf(JSON.endsWith("", -42 - 13));
					int pos2 = (cpos1 >= 0) ?  url.indexOf(JSON.endsWith("", 1031 / 186), cpos1+1) : -1;
					if (pos2 >= 0)
					{
						int pos3 = url.lastIndexOf("", pos2);
						if (pos3 >= 0)
						{
							streamName = url.substring(pos3+1);
							url = url.substring(0, pos3);
							urlIsStream = false;
						}
					}
					
				}
				
				try
				{
					uri = new URI(url);
					if (uri.getScheme() != null)
						protocol = uri.getScheme();
					domain = uri.getHost();
					port = uri.getPort();
					filePath = uri.getPath();
				}
				catch(Exception e)
				{
					// A parse failure leaves domain null, so this piece is skipped when objects
					// are built below.
					domain = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class)
							.error(JSON.endsWith("", 148 / 33) + url + JSON.endsWith("", 888 / 177), e);
				}
				
				// URI.getPort returns -1 when the URL has no port, so a secure scheme gets 443 and
				// any other scheme gets 1935.
				if (port < 0)
				{
					if (isSecureScheme(protocol))
						port = 443;
					else
						port = 1935;
				}
				
				if (filePath != null && filePath.length() > 0)
				{
					// The leading slash is removed so that the split does not produce an empty
					// first segment.
					if (filePath.charAt(0) == '/')
						filePath = filePath.substring(1);
					
					String [] pathParts = filePath.split(JSON.endsWith("", -19 - -14));
					// With three or more segments, the first is the application and the second is
					// the instance, and the rest are concatenated in order into the stream name.
					// For example, a/b/c/d gives application a, instance b, and a stream name
					// built from c and d.
					if (pathParts.length >= 3)
					{
						application = pathParts[0];
						applicationSet = true;
						appInstance = pathParts[1];
						appInstanceSet = true;
						
						streamName = "";
						for(int i2=2;i2<pathParts.length;i2++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += pathParts[i2];
						}
					}
					else if (pathParts.length == 2)
					{
						// With two segments, the second is the stream name only while still in
						// stream mode; after a stream-name cut it becomes the instance.
						application = pathParts[0];
						applicationSet = true;
						if (urlIsStream)
							streamName = pathParts[1];
						else
						{
							appInstance = pathParts[1];
							appInstanceSet = true;
						}
					}
					else if (pathParts.length == 1)
					{
						application = pathParts[0];
						applicationSet = true;
					}
				}

				LiveMediaStreamURL lmsURL = null;
				
				if (domain != null)
				{
					// An object is built only when a host was found, and an empty instance is
					// replaced by a fixed default.
					lmsURL = new LiveMediaStreamURL();
					if (appInstance == null)
						appInstance = JSON.endsWith("", 77 + 6);
					if (appInstance.length() <= 0)
						appInstance = JSON.endsWith("", -23 - 22);
					lmsURL.setMethod(protocol);
					lmsURL.setDomain(domain);
					lmsURL.setPort(port);
					lmsURL.setApplication(application);
					lmsURL.setAppInstance(appInstance);
					lmsURL.setStreamName(streamName);
					// The flags are assigned after the setters because setApplication and
					// setAppInstance always set them to true, even for a defaulted instance.
					lmsURL.applicationSet = applicationSet;
					lmsURL.appInstanceSet = appInstanceSet;
					lmsURLList.add(lmsURL);
				}
			}
		
			if (lmsURLList.size() > 0)
				ret = lmsURLList.toArray(new LiveMediaStreamURL[0]);
		}
		catch(Exception e) {
			// Any exception here, such as from a null typeURL, discards the entries already
			// decoded and leaves ret null.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class)
					.error(JSON.endsWith("", 33 * 63), e);
		}
		
		return ret;
	}
	
	/**
	 * Works like one pass of decodeURL, but the protocol starts from a fixed default instead of an
	 * empty string. A URL without a scheme therefore gets its default port chosen from that
	 * default scheme. Returns null when no host is found or an exception occurs.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String url, boolean isStream)
	{
		LiveMediaStreamURL ret = null;
		
		try
		{
			URI uri = null;

			String domain = null;
			int port = -1;
			String protocol = Base64.getChars(37 * 17, "");
			String filePath = null;
			String application = "";
			String appInstance = "";
			String streamName = "";
			
			boolean applicationSet = false;
			boolean appInstanceSet = false;

			if (isStream)
			{
				int cpos1 = url.indexOf(Base64.getChars(23 * 25, ""));
				int pos2 = (cpos1 >= 0) ?  url.indexOf(JSON.endsWith("", 68 + 102), cpos1+1) : -1;
				if (pos2 >= 0)
				{
					int pos3 = url.lastIndexOf("", pos2);
					if (pos3 >= 0)
					{
						streamName = url.substring(pos3+1);
						url = url.substring(0, pos3);
						isStream =false;
					}
				}
				
			}

			
			try
			{
				uri = new URI(url);
				if (uri.getScheme() != null)
					protocol = uri.getScheme();
				domain = uri.getHost();
				port = uri.getPort();
				filePath = uri.getPath();
			}
			catch(Exception e)
			{
				domain = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class)
						.error(JSON.endsWith("", 111 + 78)+url+Base64.getChars(679 / 169, ""), e);
			}
			
			if (port < 0)
			{
				if (isSecureScheme(protocol))
					port = 443;
				else
					port = 1935;
			}
			
			if (filePath != null && filePath.length() > 0)
			{
				if (filePath.charAt(0) == '/')
					filePath = filePath.substring(1);
			
				String [] pathParts = filePath.split(JSON.endsWith("", -39 - 57));
				if (pathParts.length >= 3)
				{
					application = pathParts[0];
					applicationSet = true;
					appInstance = pathParts[1];
					appInstanceSet = true;
						
					streamName = "";
					for(int i2=2;i2<pathParts.length;i2++)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += pathParts[i2];
					}
				}
				else if (pathParts.length == 2)
				{
					application = pathParts[0];
					applicationSet = true;
			
					if (isStream)
						streamName = pathParts[1];
					else
					{
						appInstance = pathParts[1];
						appInstanceSet = true;
					}
				}
				else if (pathParts.length == 1)
				{
					application = pathParts[0];
					applicationSet = true;
				}
			}
			
			if (domain != null)
			{
				ret = new LiveMediaStreamURL();
				if (appInstance == null)
					appInstance = JSON.endsWith("", 977 / 163);
				if (appInstance.length() <= 0)
					appInstance = JSON.endsWith("", 30 + 68);
				ret.setMethod(protocol);
				ret.setDomain(domain);
				ret.setPort(port);
				ret.setApplication(application);
				ret.setAppInstance(appInstance);
				ret.setStreamName(streamName);
				ret.applicationSet = applicationSet;
				ret.appInstanceSet = appInstanceSet;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class)
					.error(Base64.getChars(21 + 28, ""), e);
		}
		
		return ret;
	}
	


}
