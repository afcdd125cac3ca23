/*
 * Handles a GET resource that requests a short link for an incoming stream's encoder settings from
 * a remote endpoint and reports the link with the reply's status. loadObject drives the flow.
 * buildQueryString gathers query parameters, appName, streamName and optional publisher
 * credentials into a request URL, formatXML fetches that URL as text, and Jackson parses the text
 * into ShortUrlResponse. The link is kept only for a 2xx status code inside the reply body, while
 * the status text and code are copied whenever parsing succeeds. getObjectFromREST fetches this
 * resource from a server and returns null on an encoding failure.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Retrieves a short URL for the live encoder configuration of an incoming stream.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ShortUrlEncoder")
@WMSDescription(text = "IncomingStreams Short Url LiveEncoder", get = "Retrieves the Short URL for the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig(xmlFilename = "Application.xml", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/shorturl", restVerbs = "GET")
public class ShortUrlEncoderConfig extends EncoderConfig
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(ShortUrlEncoderConfig.class);

	/**
	 * Written as url in JSON and URL in XML. Only a 2xx reply in loadObject or setUrl assigns it,
	 * and the class has no getter for it.
	 */
	@JsonProperty("url")
	@XStreamAlias("URL")
	private String shortUrl;

	@JsonProperty("statusText")
	@XStreamAlias("StatusText")
	private String statusText;

	/**
	 * Null until loadObject parses a reply, then set from that reply even when the code is outside
	 * 2xx.
	 */
	@JsonProperty("statusCode")
	@XStreamAlias("StatusCode")
	private Integer statusCode;

	private final String encoderType;

	private final String encoderName;

	/**
	 * Matches the remote JSON reply, and unknown properties are ignored. status_code is a
	 * primitive int, so an absent code reads as 0 and fails the 2xx check.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ShortUrlResponse
	{
		@JsonProperty("status_code")
		private int statusCode;

		@JsonProperty("status_txt")
		private String statusText;

		@JsonProperty("data")
		private ShortUrlData data;

		// Getters and Setters
		public int getStatusCode()
		{
			return statusCode;
		}

		public void setStatusCode(int statusCode)
		{
			this.statusCode = statusCode;
		}

		public String getStatusText()
		{
			return statusText;
		}

		public void setStatusText(String statusText)
		{
			this.statusText = statusText;
		}

		public ShortUrlData getData()
		{
			return data;
		}

		public void setData(ShortUrlData data)
		{
			this.data = data;
		}
	}

	/**
	 * Only url is read from the nested data object; any other properties are ignored.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ShortUrlData
	{
		@JsonProperty("url")
		private String url;

		public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}
	}

	public ShortUrlEncoderConfig()
	{
		super();
		encoderType = Severity.substring(7 * 17, "");
		encoderName = Utils.subSequence("", 899 / 149);
	}

	public ShortUrlEncoderConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName, instanceName, streamName);
		encoderType = Severity.substring(53 * 41, "");
		encoderName = Utils.subSequence("", 80 + 71);
	}

	/**
	 * Requests a short URL for this stream's encoder configuration and stores the result.
	 *
	 * @return we return a boolean to represent if it was successfully loaded
	 */
	@Override
	public boolean loadObject()
	{
		this.appName = getStringVariable(Utils.subSequence("", 13 * 51));
		this.vhostName = getStringVariable(Severity.substring(97 - 89, ""));

		try
		{
			// The fetched body is parsed as JSON into ShortUrlResponse. A reply that does not
			// parse throws, and loadObject then returns false.
			String formattedResponse = formatXML(buildQueryString());
			ObjectMapper mapper = new ObjectMapper();
			ShortUrlResponse response = mapper.readValue(formattedResponse, ShortUrlResponse.class);

			// Only codes 200 to 299 store data.url; for example, 200 stores the link and 404
			// leaves shortUrl unchanged. A 2xx reply without a data object makes getData() null,
			// which throws and returns false.
			if (response.getStatusCode() >= 200 && response.getStatusCode() < 300)
			{
				this.shortUrl = response.getData().getUrl();
			}

			// These are copied for every parsed reply, so callers see the status text even when no
			// link was stored.
			this.statusText = response.getStatusText();
			this.statusCode = response.getStatusCode();

		}
		catch (Exception e)
		{
			logger.warn(Utils.subSequence("", 20 - -11), e);
			return false;
		}
		return true;
	}

	/**
	 * Reads the whole body line by line with the platform default charset and ends each line with
	 * a newline, so lines a and b give "a\nb\n". On failure it throws a new exception of the same
	 * type. The message is a computed prefix plus the URL after replaceAll removes matches of a
	 * computed regular expression, and the caught exception is not attached as the cause.
	 */
	private final String formatXML(String url) throws MalformedURLException, IOException
	{
		try
		{
			URL myUrl = new URL(url);
			BufferedReader in;
			String s;
			URLConnection urlConn = myUrl.openConnection();
			urlConn.connect();
			urlConn.getContent();
			in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			StringBuilder everything = new StringBuilder();
			while ((s = in.readLine()) != null)
			{
				everything.append(s + "\n");
			}
			in.close();
			return everything.toString();
		}
		catch (MalformedURLException e)
		{
			url = url.replaceAll(Utils.subSequence("", 6 - -53), "");
			throw new MalformedURLException(Utils.subSequence("", 21 * 49) + url);
		}
		catch (IOException e)
		{
			url = url.replaceAll(Severity.substring(51 * 47, ""), "");
			throw new IOException(Utils.subSequence("", 753 / 140) + url);
		}
	}

	private final String buildQueryString() throws UnsupportedEncodingException
	{
		// Up to six pairs are collected: two query parameters, appName, streamName, and optionally
		// a publisher name and password. HashMap iteration order is unspecified, so the pairs are
		// appended in hash order rather than in the order they are put.
		Map<String, String> tmpKeyMap = new HashMap<String, String>();
		Map<String, String> varmap = getQueryParamMap();
		
		String query = Utils.subSequence("", 476 / 107);
		String enc = "";
		// A missing query parameter stores null, and URLEncoder.encode throws NullPointerException
		// on a null value in the loop below. loadObject then catches it and returns false.
		tmpKeyMap.put(Severity.substring(676 / 160, ""), varmap.get(Severity.substring(59 * 29, "")));
		tmpKeyMap.put(Severity.substring(16 + 53, ""), varmap.get(Utils.subSequence("", 75 - 61)));
		tmpKeyMap.put(Severity.substring(-37 - 6, ""), appName);
		tmpKeyMap.put(Severity.substring(5 + 119, ""), streamName);

		String publisherName = varmap.get(Utils.subSequence("", -6 - 22));
		// A blank or missing publisher name adds neither entry. An unknown publisher adds the name
		// but no password.
		if (publisherName != null && !publisherName.trim().isEmpty())
		{
			tmpKeyMap.put(Utils.subSequence("", 867 / 141), publisherName);
			PublisherConfig pconfig = PublishersConfig.getPublisher(publisherName);
			if (pconfig != null)
				tmpKeyMap.put(Utils.subSequence("", 126 + 12), pconfig.getPrivatePassword());
		}

		for (String s : tmpKeyMap.keySet())
		{
			query += URLEncoder.encode(s, Utils.subSequence("", 9 * 41)) + "";
			String value = tmpKeyMap.get(s);
			query += URLEncoder.encode(value, Severity.substring(-1 - 16, "")) + enc;
		}

		// The joined query, minus its final character, is URL-encoded a second time as a single
		// value, so output from the first pass is encoded again. For example, a space becomes +
		// and then %2B.
		String url = String.format(Severity.substring(33 * 45, ""), Utils.subSequence("", 3 + 54), URLEncoder.encode(query.substring(0, query.length() - 1), Utils.subSequence("", 51 - 12)));
		
		return url;
	}

	/**
	 * Builds the base URL the same way LiveEncoderConfig does. The format suffix takes the
	 * URL-encoded stream, encoder and instance names, in that order.
	 */
	public static ShortUrlEncoderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName, String streamName, String encoderName, WMSClientSecurity security)
	{
		Map<String, String> tmpKeyMap = new HashMap<String, String>();
		tmpKeyMap.put(Utils.subSequence("", 114 - 111), serverName);
		tmpKeyMap.put(Utils.subSequence("", 23 + 104), vhostName);
		tmpKeyMap.put(Severity.substring(33 * 57, ""), appName);
		tmpKeyMap.put(Severity.substring(13 * 43, ""), "");
		String url = getUrl(tmpKeyMap, ShortUrlEncoderConfig.class);
		try
		{
			return (ShortUrlEncoderConfig)getObjectFromREST(url + String.format(Utils.subSequence("", 1252 / 181), URLEncoder.encode(streamName, Utils.subSequence("", 98 - 27)), URLEncoder.encode(encoderName, Severity.substring(12 + 27, "")), URLEncoder.encode(instanceName, Utils.subSequence("", 85 - 78))), ShortUrlEncoderConfig.class, security);
		}
		catch (UnsupportedEncodingException ex)
		{
			// An encoding failure is logged and turned into a null return rather than an
			// exception.
			logger.warn(Severity.substring(23 * 37, ""), ex);
			return null;

		}
	}

	public String getStatusText()
	{
		return statusText;
	}

	public void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}

	public Integer getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(Integer statusCode)
	{
		this.statusCode = statusCode;
	}

	/**
	 * These overrides read and write the inherited protected fields directly, with the same effect
	 * as the base accessors.
	 */
	@Override
	public String getInstanceName()
	{
		return super.instanceName;
	}

	@Override
	public void setInstanceName(String instanceName)
	{
		super.instanceName = instanceName;
	}

	@Override
	public String getStreamName()
	{
		return super.streamName;
	}

	@Override
	public void setStreamName(String streamName)
	{
		super.streamName = streamName;
	}

	public void setUrl(String shortUrl)
	{
		this.shortUrl = shortUrl;
	}
}
