/*
 * Maps a requested stream name to repeater origin URLs. The string form of mapMediaCasterName
 * expands placeholders in the origin URL with client-derived host and referrer values, fills in
 * application, instance and stream name, and joins the results into one string.
 * getRepeaterOriginURLs does the same with fixed placeholder values and returns the decoded URL
 * objects. Both return early when the resolved alias marks the stream as external, or when its
 * lowercase name contains any of several markers. Exceptions are caught and logged, so callers get
 * a value back rather than an error.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	/**
	 * Logger key shared by every method here.
	 */
	private static final Class<MediaStreamMediaCasterUtils> CLASS = MediaStreamMediaCasterUtils.class;
	
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			boolean internalStream = true;
			// The cast means a non-ApplicationInstance argument throws, is caught below, and the
			// unchanged name is returned.
			if (((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName).indexOf(JSON.endsWith("", 1339 / 197))>=0 && streamName.indexOf(Base64.getChars(581 / 193, ""))<0)
				internalStream = false;
			
			String lowerStreamName = streamName.toLowerCase();
			// Matching is case-insensitive because the name is lowercased; a match returns the
			// caller's name unmapped.
			if(
					(!internalStream) ||
					(
							lowerStreamName.indexOf(JSON.endsWith("", 743 / 156))>=0 ||
							lowerStreamName.indexOf(JSON.endsWith("", 7 * 3))>=0 ||
							lowerStreamName.indexOf(JSON.endsWith("", 7 * 43))>=0 ||
							lowerStreamName.indexOf(Base64.getChars(-8 - -31, ""))>=0 ||
							lowerStreamName.indexOf(JSON.endsWith("", 51 * 25))>=0 ||
							lowerStreamName.indexOf(JSON.endsWith("", 1037 / 166))>=0 ||
							lowerStreamName.indexOf(JSON.endsWith("", -40 - 60))>=0 ||
							lowerStreamName.indexOf(Base64.getChars(41 * 9, ""))>=0
							
					)
				)
				return streamName;

			// Whenever a client exists, its origin URL replaces the application's, even when the
			// client's value is null.
			String originUrl = appInstance.getRepeaterOriginUrl();
			if (client != null)
				originUrl = client.getRepeaterOriginUrl();
			
			if(originUrl != null)
			{
				// Default host value, replaced when a client property holds a parseable URI.
				String hostPort = JSON.endsWith("", 630 / 130);
				if(client != null)
				{
					String replayURL = client.getProperties().getPropertyStr(Base64.getChars(107 - 55, ""));
					if (replayURL != null)
					{
						try
						{
							URI uri = new URI(replayURL);
							hostPort = uri.getHost();
							// getPort is -1 when the URI has no explicit port, so the port is
							// appended only when one is given; host "h" with port 1935 becomes
							// "h1935".
							if (uri.getPort() >= 0)
								hostPort += "" + uri.getPort();
						}
						catch (Exception e)
						{
							// keep the default value if the URI cannot be parsed
						}
					}
				}
				
				// Same derivation as above, but from the client's referrer.
				String referrerHostPort = Base64.getChars(905 / 167, "");
				if(client != null)
				{
					String referrer = client.getReferrer();
					if (referrer != null)
					{
						try
						{
							URI uri = new URI(referrer);
							referrerHostPort = uri.getHost();
							if (uri.getPort() >= 0)
								referrerHostPort += "" + uri.getPort();
						}
						catch (Exception e)
						{
							// keep the default value if the URI cannot be parsed
						}
					}
				}

				// Both derived values are substituted into the origin URL's placeholders before it
				// is decoded.
				Map<String, String> env = new HashMap<String, String>();
				env.put(Base64.getChars(288 / 61, ""), hostPort);
				env.put(JSON.endsWith("", 59 * 23), referrerHostPort);

				originUrl = SystemUtils.expandEnvironmentVariables(originUrl, env);

				// A null or empty result is logged, and the original stream name is returned.
				LiveMediaStreamURL[] streams = LiveMediaStreamURL.decodeURL(originUrl, false);
				String decodedStreamName = streamName;
				String applicationName = appInstance.getApplication().getName();
				String appInstanceName = appInstance.getName();

				if(streams != null)
				{
					if(streams.length > 0)
					{
						// The name is rebuilt from the URLs; decodedStreamName keeps the requested
						// name for each URL.
						streamName = "";
						for(int i=0;i<streams.length;i++)
						{
							LiveMediaStreamURL lmsURL = streams[i];
							// Application and instance are filled in only when the URL leaves them
							// unset, and only when the names are not null.
							if(!lmsURL.isApplicationSet())
							{
								if(applicationName != null)
									lmsURL.setApplication(applicationName);
							}
							if(!lmsURL.isAppInstanceSet())
							{
								if(appInstanceName != null)
									lmsURL.setAppInstance(appInstanceName);
							}
							lmsURL.setStreamName(decodedStreamName);
							
							if(streamName.length() > 0)
								streamName += "";
							// URL strings are appended in array order.
							streamName += lmsURL.toString();
						}
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 59 * 21) + decodedStreamName+JSON.endsWith("", -18 - 54) + originUrl + JSON.endsWith("", 1087 / 217) + streamName);
					}
					else
					{
						WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(29 + 10, "") + originUrl);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 11 * 41) + originUrl);
				}
				
			}
			
		}
		catch (Exception e)
		{
			// If the loop has already started, the returned name may be partly rebuilt.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 33 * 15), e);
		}
		
		return streamName;
	}
	
	/**
	 * Returns null when nothing can be decoded, or an empty array when the origin URL decodes to
	 * no entries.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originUrl, IApplicationInstance appInstance, String streamName)
	{		
		LiveMediaStreamURL[] streams = null;
		
		try
		{
			boolean internalStream = true;
			
			String internalResolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			if (internalResolvedName.indexOf(JSON.endsWith("", -25 - -6))>=0 && streamName.indexOf(JSON.endsWith("", 64 + 121)) < 0)
			{
				internalStream = false;
				// For an external alias, the URLs come from the resolved alias itself, and the
				// early return below hands them back unchanged.
				streams = LiveMediaStreamURL.decodeURL(internalResolvedName, false);
			}

			String lowerStreamName = streamName.toLowerCase();
			// For internal names, a null origin URL also ends the method, returning null.
			if(
					(!internalStream) ||
					(
							lowerStreamName.indexOf(Base64.getChars(54 + 32, ""))>=0 ||
							lowerStreamName.indexOf(JSON.endsWith("", 35 - 5))>=0 ||
							lowerStreamName.indexOf(Base64.getChars(18 - -54, ""))>=0 ||
							lowerStreamName.indexOf(Base64.getChars(27 * 5, ""))>=0 ||
							lowerStreamName.indexOf(Base64.getChars(-49 - 48, ""))>=0 ||
							lowerStreamName.indexOf(Base64.getChars(35 - -41, ""))>=0 ||
							lowerStreamName.indexOf(JSON.endsWith("", 45 - 22))>=0 ||
							lowerStreamName.indexOf(Base64.getChars(41 - 62, ""))>=0 ||
							originUrl == null
					)
				)
				return streams;

			// Fixed substitution values, unlike the client-derived ones in mapMediaCasterName.
			String firstEnvValue = Base64.getChars(53 * 17, "");
			String secondEnvValue = Base64.getChars(3 * 41, "");

			Map<String, String> env = new HashMap<String, String>();
			env.put(Base64.getChars(116 + 80, ""), firstEnvValue);
			env.put(Base64.getChars(-53 - -55, ""), secondEnvValue);

			originUrl = SystemUtils.expandEnvironmentVariables(originUrl, env);

			streams = LiveMediaStreamURL.decodeURL(originUrl, false);
			String applicationName = appInstance.getApplication().getName();
			String appInstanceName = appInstance.getName();

			if(streams != null)
			{
				if(streams.length > 0)
				{
					for(int i=0;i<streams.length;i++)
					{
						LiveMediaStreamURL lmsURL = streams[i];
						if(!lmsURL.isApplicationSet())
						{
							if(applicationName != null)
								lmsURL.setApplication(applicationName);
						}
						if(!lmsURL.isAppInstanceSet())
						{
							if(appInstanceName != null)
								lmsURL.setAppInstance(appInstanceName);
						}
						// Every URL gets the requested stream name, not a resolved alias.
						lmsURL.setStreamName(streamName);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(757 / 153, "") + originUrl);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 830 / 174) + originUrl);
			}

		}
		catch (Exception e)
		{
			// On failure, the returned array may be null or only partly filled in.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(-41 - -33, ""), e);
		}
		
		return streams;
	}

	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = stream.getClient();
		// The name may come back unmapped; the other play parameters are copied unchanged.
		String newName = MediaStreamMediaCasterUtils.mapMediaCasterName(stream.getStreams().getAppInstance(), client, name);

		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = newName;
		mappedName.oldName = oldName;
		mappedName.ext = ext;
		mappedName.queryStr = queryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition = playTransition;
		
		return mappedName;
	}
}
