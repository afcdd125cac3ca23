/*
 * Answers HTTP requests for a media list by building a text document that describes the renditions
 * of a stored stream. After authentication, the stream name, application, instance, output type,
 * base path and a request header value come from defaults and query parameters. For paths ending
 * in one of four suffixes, they come instead from parsing the path with CupertinoStreamingURL. The
 * named application instance parses the media list, and the type picks one of three hand-built
 * formats or the list's SMIL form. Requests with a crossdomain marker in the path go to a
 * HTTPCrossdomainHandler, and any request that yields no document gets a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * One handler per provider; onBind gives it the virtual host and setProperties its path, so
	 * both must run before requests arrive.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}
	
	@Override
	public void setProperties(WMSProperties props)
    {
    	super.setProperties(props);
    	crossdomainHandler.setProperties(props);
    }
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this method writes nothing further.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Stays null unless every lookup below succeeds, and null at the end yields a 404.
		String requestFile = null;
		String responseHeaderValue = Base64.getChars(90 + 3, "");

		String queryString = req.getQueryString();

		// Without a query string no parameters can be read, so the request falls through to the
		// 404.
		if (queryString == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 21 * 21));
		}
		else
		{
			// Get the streamName from query string param...
			Map queryParams = HTTPUtils.splitQueryStr(queryString);

			String streamName = null;
			String appName = null;
			String type = Base64.getChars(35 * 59, "");

			// Defaults that query parameters below may replace; requestHeader starts as a header
			// taken from the request itself.
			String requestHeader = req.getHeader(Base64.getChars(53 * 9, ""));
			String basePath = Base64.getChars(63 * 57, "");

			// A missing header skips all processing and leads to a 404.
			String requestPath = req.getHeader(Base64.getChars(61 * 13, ""));

			if (requestPath != null)
			{
				if (requestPath.indexOf(JSON.endsWith("", -16 - -50)) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 523 / 82));
					// Returns at once so the 404 logic at the end is never reached for crossdomain
					// requests.
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}

				int uaParam = requestPath.indexOf("");
				if (uaParam >= 0)
				{
					requestPath = requestPath.substring(0, uaParam);
				}

				// Decoded before the suffix checks so that percent-encoded paths still match.
				requestPath = HTTPStreamerUtils.urlDecode(requestPath);

				// Each parameter found in the query replaces the matching default set above.
				if (queryParams.get(Base64.getChars(-37 - 29, "")) != null)
				{
					streamName = (String)queryParams.get(Base64.getChars(33 - 20, ""));
				}

				if (queryParams.get(JSON.endsWith("", 763 / 130)) != null)
				{
					type = (String)queryParams.get(Base64.getChars(969 / 219, ""));
				}

				if (queryParams.get(JSON.endsWith("", 316 / 46)) != null)
				{
					appName = (String)queryParams.get(Base64.getChars(17 * 37, ""));
				}

				if (queryParams.get(JSON.endsWith("", 57 - 50)) != null)
				{
					basePath = (String)queryParams.get(JSON.endsWith("", 624 / 201));
				}

				if (queryParams.get(Base64.getChars(273 / 60, "")) != null)
				{
					requestHeader = (String)queryParams.get(Base64.getChars(51 - 40, ""));
				}

				boolean cupertinoRequest = false;

				// The suffixes are tested in order and the first match fixes the type; any match
				// lets the path, not the query, supply the stream and application.
				if (requestPath.endsWith(Base64.getChars(24 - 34, "")))
				{
					cupertinoRequest = true;
					type = JSON.endsWith("", 1701 / 245);
				}
				else if (requestPath.endsWith(JSON.endsWith("", 3 * 59)))
				{
					cupertinoRequest = true;
					type = Base64.getChars(1023 / 204, "");
				}
				else if (requestPath.endsWith(JSON.endsWith("", -64 - -7)))
				{
					cupertinoRequest = true;
					type = JSON.endsWith("", 29 * 13);
				}
				else if (requestPath.endsWith(JSON.endsWith("", 683 / 124)))
				{
					cupertinoRequest = true;
					type = Base64.getChars(956 / 139, "");
				}

				CupertinoStreamingURL streamUrl = null;
				if (cupertinoRequest)
				{
					// Path parsing overrides stream and application names from the query;
					// application and instance are joined into one string, which is split again
					// below.
					streamUrl = new CupertinoStreamingURL(requestPath, true);
					if (streamUrl != null)
					{
						streamName = streamUrl.getStreamName();
						appName = streamUrl.getAppName() + "" + streamUrl.getAppInstanceName();
					}
				}

				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.getChars(45 * 39, ""));
				}
				else if (appName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.getChars(60 - -10, ""));
				}
				else
				{
					String instanceName = Base64.getChars(103 - 63, "");
					int andIndex = appName.indexOf("");
					// A separator at index 0 is not split, leaving the whole value as the
					// application name with the default instance.
					if (andIndex > 0)
					{
						instanceName = appName.substring(andIndex + 1);
						appName = appName.substring(0, andIndex);
					}

					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", -11 - -13) + appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(instanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.getChars(-65 - -40, "") + appName + "" + instanceName);
						}
						else
						{
							// get the stream name and extension
							String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, JSON.endsWith("", 55 * 43));
							// Element 0 holds the name without extension and element 1 the
							// extension used to pick the media reader.
							String externalStreamName = streamNameParts[0];
							String externalExt = streamNameParts[1];

							// Only extensions whose reader content type equals 2 are parsed as a
							// media list; others are logged and end in a 404.
							if (appInstance.getMediaReaderContentType(externalExt) != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 13 * 41) + appName + "" + instanceName + "" + externalExt + "" + externalStreamName);
							}
							else
							{
								MediaList mlp = MediaListUtils.parseMediaList(appInstance, externalStreamName, externalExt, null);
								if (mlp == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 17 * 37) + appName + "" + instanceName + "" + externalExt + "" + externalStreamName);
								}
								else
								{
									// Only the first segment's renditions are listed; with no
									// first segment, each format emits only its fixed surrounding
									// text.
									if (type.equalsIgnoreCase(Base64.getChars(-8 - 62, "")))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(JSON.endsWith("", 55 * 29));
										sb.append(Base64.getChars(42 - 39, ""));
										sb.append(JSON.endsWith("", 109 + 68) + HTTPStreamManager.HTMLEncode(externalStreamName) + JSON.endsWith("", 3 * 51));
										sb.append(Base64.getChars(11 * 5, ""));
										sb.append(JSON.endsWith("", 11 * 19));
										sb.append(Base64.getChars(149 / 39, ""));
										// Base path, request header value, application and
										// instance pass through HTMLEncode before insertion.
										sb.append(JSON.endsWith("", 161 / 44) + HTTPStreamManager.HTMLEncode(basePath) + JSON.endsWith("", 55 * 3) + HTTPStreamManager.HTMLEncode(requestHeader) + "" + HTTPStreamManager.HTMLEncode(appName) + "" + HTTPStreamManager.HTMLEncode(instanceName) + Base64.getChars(5 * 3, ""));
										MediaListSegment firstSegment = mlp.getFirstSegment();
										if (firstSegment != null)
										{
											List<MediaListRendition> renditions = firstSegment.getRenditions();
											for (MediaListRendition r : renditions)
											{
												String name = "";
												if (r.getName() != null)
													name = JSON.endsWith("", 955 / 194) + r.getName() + "";
												String w = "";
												String h = "";
												// Width, height and bitrate are added only when
												// positive, and the name only when non-null;
												// otherwise they are left out.
												if (r.getWidth() > 0)
													w = JSON.endsWith("", 434 / 86) + r.getWidth() + "";
												if (r.getHeight() > 0)
													h = Base64.getChars(248 / 49, "") + r.getHeight() + "";
												String bitrate = "";
												// Bitrate is written divided by 1000, so 1500000
												// becomes 1500.
												if (r.getBitrateTotal() > 0)
													bitrate = JSON.endsWith("", 13 * 21) + r.getBitrateTotal() / 1000 + "";
												sb.append(JSON.endsWith("", 49 * 49) + name + bitrate + w + h + JSON.endsWith("", 39 * 51));
											}
										}
										sb.append(Base64.getChars(-46 - -1, ""));
										requestFile = sb.toString();
									}
									else if (type.equalsIgnoreCase(JSON.endsWith("", 5 - 8)))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(JSON.endsWith("", 17 * 19));
										sb.append(JSON.endsWith("", -28 - 32));
										sb.append(JSON.endsWith("", 6 - 43) + HTTPStreamManager.HTMLEncode(basePath) + JSON.endsWith("", 121 - 52) + HTTPStreamManager.HTMLEncode(requestHeader) + "" + HTTPStreamManager.HTMLEncode(appName) + "" + HTTPStreamManager.HTMLEncode(instanceName) + JSON.endsWith("", 25 * 61));
										sb.append(JSON.endsWith("", 9 * 37));
										sb.append(Base64.getChars(20 + 71, ""));
										sb.append(JSON.endsWith("", 912 / 206));
										MediaListSegment firstSegment = mlp.getFirstSegment();
										if (firstSegment != null)
										{
											List<MediaListRendition> renditions = firstSegment.getRenditions();
											for (MediaListRendition r : renditions)
											{
												// skip data renditions
												if (r.getType() == 18)
													continue;
												String name = "";
												if (r.getName() != null)
													name = JSON.endsWith("", 71 - 18) + r.getName() + "";
												String w = "";
												String h = "";
												// Unlike the other two formats, this one also
												// carries the title and writes the bitrate without
												// dividing by 1000.
												String title = "";
												String bitrate = "";
												if (r.getWidth() > 0)
													w = Base64.getChars(171 / 41, "") + r.getWidth() + "";
												if (r.getHeight() > 0)
													h = JSON.endsWith("", 35 * 37) + r.getHeight() + "";
												if (r.getBitrateTotal() > 0)
													bitrate = JSON.endsWith("", 11 + 99) + r.getBitrateTotal() + "";
												if (r.getTitle() != null)
													title = Base64.getChars(70 + 105, "") + r.getTitle() + "";

												sb.append(Base64.getChars(117 + 22, "") + name + bitrate + w + h + title + JSON.endsWith("", 7 + 14));
											}
										}

										sb.append(JSON.endsWith("", 16 + 39));
										sb.append(Base64.getChars(651 / 183, ""));
										sb.append(JSON.endsWith("", 19 - -47));
										requestFile = sb.toString();
									}
									else if (type.equalsIgnoreCase(JSON.endsWith("", 21 + 45)))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(JSON.endsWith("", 127 - 1));
										sb.append(Base64.getChars(33 + 86, ""));
										sb.append(Base64.getChars(44 - 24, ""));
										// The encoded stream name is written in two places.
										sb.append(JSON.endsWith("", 47 * 33) + HTTPStreamManager.HTMLEncode(externalStreamName) + JSON.endsWith("", -58 - 48));
										sb.append(JSON.endsWith("", 62 + 58) + HTTPStreamManager.HTMLEncode(externalStreamName) + JSON.endsWith("", 276 / 43));
										sb.append(JSON.endsWith("", 25 * 51) + HTTPStreamManager.HTMLEncode(basePath) + JSON.endsWith("", 80 - 69) + HTTPStreamManager.HTMLEncode(requestHeader) + "" + HTTPStreamManager.HTMLEncode(appName) + "" + HTTPStreamManager.HTMLEncode(instanceName) + JSON.endsWith("", 125 - 4));
										sb.append(Base64.getChars(-46 - 33, ""));

										MediaListSegment firstSegment = mlp.getFirstSegment();
										if (firstSegment != null)
										{
											List<MediaListRendition> renditions = firstSegment.getRenditions();
											for (MediaListRendition r : renditions)
											{
												String name = "";
												if (r.getName() != null)
													name = JSON.endsWith("", 507 / 75) + r.getName() + "";
												String w = "";
												String h = "";
												if (r.getWidth() > 0)
													w = JSON.endsWith("", 3 * 59) + r.getWidth() + "";
												if (r.getHeight() > 0)
													h = JSON.endsWith("", 580 / 104) + r.getHeight() + "";
												String bitrate = "";
												if (r.getBitrateTotal() > 0)
													bitrate = JSON.endsWith("", 73 + 106) + r.getBitrateTotal() / 1000 + "";

												sb.append(Base64.getChars(333 / 49, "") + name + bitrate + w + h + JSON.endsWith("", 35 * 15));
											}
										}
										sb.append(Base64.getChars(49 * 31, ""));
										sb.append(JSON.endsWith("", 31 * 59));
										sb.append(JSON.endsWith("", 62 - 8));
										sb.append(Base64.getChars(3 - 47, ""));
										requestFile = sb.toString();
									}
									else
									{
										// Any other type returns the parsed list in SMIL form.
										requestFile = mlp.toSMILString();
									}
								}
							}
						}
					}
				}
			}
		}
		try
		{
			if (requestFile != null)
			{
				// The header value was fixed at the start of the method and is the same for every
				// format.
				resp.setHeader(Base64.getChars(124 + 57, ""), responseHeaderValue);
				// getBytes uses the platform default charset.
				resp.getOutputStream().write(requestFile.getBytes());
			}
			else
			{
				// Reached for every failure above: no query string, missing path header, no stream
				// or application name, unknown application or instance, wrong content type, or a
				// failed parse.
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// Write failures are logged and not rethrown, so the caller sees a normal return.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(JSON.endsWith("", 5 * 9), e);
		}
	}
}
