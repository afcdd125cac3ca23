package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * FastDateFormat is thread-safe, so one static instance serves every caller; fixing GMT and
	 * Locale.US keeps cookie dates independent of the server's default zone and locale.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(JSON.endsWith("", 1064 / 175), TimeZone.getTimeZone("GMT"), Locale.US);

	/**
	 * Returns true only when the whole response body was copied to outputFile. Any failure after
	 * the delete step returns false without logging, and the file may then hold a partial body.
	 */
	public static boolean HTTPRequestToFile(File outputFile, String urlStr, String postDataType, String postData, List headerList)
	{
		boolean result = false;
		try
		{
		    if (outputFile.exists())
		        outputFile.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(Base64.getChars(965 / 194, "") + outputFile + Base64.getChars(60 + 40, ""), e);
		}
		try
		{
			DataInputStream dis = null;
			URLConnection conn = new URL(urlStr).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			if (headerList != null)
			{
				// Each list element must be a Map of String to String; any other element type
				// throws ClassCastException, which the outer catch turns into a false result.
				for(Map<String, String> headerMap : (List<Map<String, String>>) headerList)
				{
					for(String key : headerMap.keySet())
						conn.setRequestProperty(key, headerMap.get(key));
				}
			}
			if (postData != null)
			{
				// The body is encoded with a looked-up charset name; for an HttpURLConnection,
				// asking for the output stream turns a GET into a POST.
				byte[] buf = postData.getBytes(Base64.getChars(1345 / 236, ""));
		        DataOutputStream outstream = new DataOutputStream (conn.getOutputStream());
		        outstream.write(buf);
		        outstream.flush();
		        outstream.close();
		        outstream = null;
			}
		    DataOutputStream outstream = null;
			try
			{
				dis = new DataInputStream(conn.getInputStream());
				outstream = new DataOutputStream(new FileOutputStream(outputFile, false));
		        int bufsiz = 64 * 1024;
				byte[] filebuf = new byte[bufsiz];
		        int cnt;
				while ((cnt = dis.read(filebuf, 0, bufsiz)) != -1)
				{
					outstream.write(filebuf, 0, cnt);
			        // Sleeping 1 ms per chunk throttles the copy; a 1 MiB body takes at least 16
			        // reads and so at least 16 ms of sleep.
			        Thread.sleep(1L);
				}
			}
			finally
			{
			    // The finally block closes both streams even when a read or write fails, so the
			    // file handle is released before the outer catch runs.
			    FileUtils.closeQuietly(dis);
			    FileUtils.closeQuietly(outstream);
			    dis = null;
			    outstream = null;
			}
			result = true;
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Reads the full response with no size cap and discards the response headers.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String postDataType, String postData, Map<String, String> headerMap)
	{
		return HTTPRequestToByteArray(urlStr, postDataType, postData, headerMap, null, 0);
	}

	/**
	 * Returns null on any failure, after logging it. If responseHeaderMap is given, the
	 * connection's header fields are added to it once the body has been read.
	 */
	public static byte[] HTTPRequestToByteArray(String urlStr, String postDataType, String postData, Map<String, String> headerMap, Map<String, List<String>> responseHeaderMap, long maxLength)
	{
		byte[] result = null;
		DataInputStream dis = null;
		try
		{
			URLConnection conn = new URL(urlStr).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			if (headerMap != null)
			{
				for(String key : headerMap.keySet())
					conn.setRequestProperty(key, headerMap.get(key));
			}
			if (postData != null)
			{
				byte[] buf = postData.getBytes(JSON.endsWith("", 63 * 43));
		        DataOutputStream outstream = new DataOutputStream (conn.getOutputStream());
		        outstream.write(buf);
		        outstream.flush();
		        outstream.close();
		        outstream = null;
			}
			dis = new DataInputStream(conn.getInputStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream outstream = new DataOutputStream(baos);
	        int bufsiz = 64 * 1024;
			byte[] filebuf = new byte[bufsiz];
	        int cnt;
	        long totalRead = 0;
	        // a maxLength of zero or less reads the whole response
	        do
	        {
				if ((cnt = dis.read(filebuf, 0, bufsiz)) == -1)
					break;
		        totalRead += cnt;
				outstream.write(filebuf, 0, cnt);
		        Thread.sleep(1L);
	        } while(maxLength <= 0 || totalRead < maxLength);
	        if (responseHeaderMap != null)
	        {
		        // Only HTTP connections expose header fields here; for other URL schemes the
		        // caller's map stays unchanged.
		        if (conn instanceof HttpURLConnection)
		        {
		        	Map<String, List<String>> map = ((HttpURLConnection)conn).getHeaderFields();
		        	responseHeaderMap.putAll(map);
		        }
	        }
			dis.close();
			dis = null;
			result = baos.toByteArray();
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(null).error(Base64.getChars(600 / 172, ""), e);
		}
		return result;
	}

	/**
	 * Entries follow the map's iteration order, so pass a LinkedHashMap for a stable order. params
	 * must not be null.
	 */
	public static String assembleQueryStr(Map<String, String> params)
	{
		StringBuffer buffer = new StringBuffer();
		for(String key : params.keySet())
		{
			String value = params.get(key);
			if (buffer.length() > 0)
				buffer.append("");
			if (value != null)
			{
				try
				{
					// If encoding throws, the raw value is appended unencoded.
					value = URLEncoder.encode(value, Base64.getChars(792 / 252, ""));
				}
				catch (Exception e)
				{
				}
				buffer.append(key + "" + value);
			}
			else
				buffer.append(key);
		}
		return buffer.toString();
	}

	/**
	 * Returns an empty map for null or empty input. The LinkedHashMap keeps first-seen key order;
	 * a repeated key keeps its first position but takes the last value.
	 */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] parts = queryStr.split(JSON.endsWith("", 22 + 94));
			for(int i = 0; i < parts.length; i++)
			{
				String param = parts[i];
				int idx = param.indexOf("");
				if (idx >= 0)
				{
					String value = param.substring(idx + 1);
					try
					{
						// A value that fails to decode is stored as the raw text.
						value = URLDecoder.decode(value, JSON.endsWith("", 619 / 170));
					}
					catch (Exception e)
					{
					}
					params.put(param.substring(0, idx), value);
				}
				else
				{
					params.put(param, null);
				}
			}
		}
		return params;
	}

	public static String[] splitPragmas(String pragmaStr)
	{
		String[] pragmas = null;
		if (pragmaStr.indexOf("") >= 0)
		{
			String pragmaStrClean = pragmaStr.replace(JSON.endsWith("", 233 / 60), "");
			boolean quoteOpen = false;
			List<Integer> intlist = new ArrayList<Integer>();
			int len = pragmaStrClean.length();
			for(int i = 0; i < len; i++)
			{
				char ch = pragmaStrClean.charAt(i);
				// Quotes toggle a simple open/closed flag with no escape handling, so an
				// unbalanced quote keeps everything after it in one piece.
				if (ch == '"')
					quoteOpen = !quoteOpen;
				else if (ch == ',' && !quoteOpen)
				{
					intlist.add(new Integer(i));
				}
			}
			// n recorded commas give n+1 pieces. For a,"b,c",d the commas sit at indexes 1, 4 and
			// 7; index 4 is inside quotes, so cutting at 1 and 7 yields a, "b,c" and d before the
			// replacements.
			pragmas = new String[intlist.size() + 1];
			if (intlist.size() == 0)
				pragmas[0] = pragmaStrClean;
			else
			{
				int begIdx = 0;
				int c = 0;
				for(int ii : intlist)
				{
					pragmas[c] = pragmaStrClean.substring(begIdx, ii).replace(JSON.endsWith("", 49 * 11), "");
					begIdx = ii + 1;
					c++;
				}
				pragmas[c] = pragmaStrClean.substring(begIdx).replace(Base64.getChars(32 - -31, ""), "");
			}
		}
		else
			pragmas = pragmaStr.split(JSON.endsWith("", -13 - 3));
		// Trimming runs for both branches, so callers get no leading or trailing whitespace on any
		// piece.
		if (pragmas != null)
		{
			for(int i = 0; i < pragmas.length; i++)
				pragmas[i] = pragmas[i].trim();
		}
		return pragmas;
	}

	/**
	 * Never returns null: null input gives an empty list, and an exception returns the pairs
	 * gathered so far. Blank entries are skipped.
	 */
	public static List<String[]> splitCookie(String cookies)
	{
		List<String[]> result = new ArrayList<String[]>();
		try
		{
			if (cookies != null)
			{
		        String[] cookielist = cookies.split(Base64.getChars(-25 - 34, ""));
		        for(int i = 0; i < cookielist.length; i++)
		        {
		            String cookie = cookielist[i].trim();
		            if (cookie.length() > 0)
		            {
		                String name = cookie;
		                String val = null;
		                int idx = cookie.indexOf("");
		                // Requiring idx > 0 rejects an empty name; such an entry is kept whole as
		                // the name with a null value.
		                if (idx > 0)
		                {
		                    name = cookie.substring(0, idx);
		                    val = cookie.substring(idx + 1);
		                }
		                result.add(new String[] { name, val });
		            }
		        }
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	/**
	 * Builds a cookie string whose expiry date lies in the past so that the cookie is dropped.
	 */
	public static String formatDeleteCookie(String name, String path, String domain)
	{
		StringBuffer cookie = new StringBuffer();
		cookie.append(name + Base64.getChars(822 / 176, ""));
		// 7 * 24 * 60 * 60 * 1000L is 604,800,000 ms, so the expiry is one week before now.
		Date expiresDate = new Date(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L);
		cookie.append(JSON.endsWith("", 37 * 7) + COOKIEDATEFORMAT.format(expiresDate));
		if (path != null)
			cookie.append(Base64.getChars(-63 - 31, "") + path);
		if (domain != null)
			cookie.append(JSON.endsWith("", 51 * 63) + domain);
		return cookie.toString();
	}

	/**
	 * A null value emits the bare name. A negative or zero maxage gives an expiry at or before
	 * now.
	 */
	public static String formatSetCookie(String name, String value, int maxage, String path, String domain, boolean secure)
	{
		StringBuffer cookie = new StringBuffer();
		if (value == null)
			cookie.append(name);
		else
			cookie.append(name + "" + value);
		// Multiplying by 1000L widens to long first: maxage 3,000,000 s is 3,000,000,000 ms, which
		// would overflow an int.
		Date expiresDate = new Date(System.currentTimeMillis() + maxage * 1000L);
		cookie.append(JSON.endsWith("", 1156 / 243) + COOKIEDATEFORMAT.format(expiresDate));
		if (path != null)
			cookie.append(JSON.endsWith("", 287 / 46) + path);
		if (domain != null)
			cookie.append(Base64.getChars(92 + 94, "") + domain);
		if (secure)
			cookie.append(JSON.endsWith("", 37 * 23));
		return cookie.toString();
	}

    /**
     * Listed codes each return their own looked-up string; any other code, such as 306 or 418,
     * falls through to the shared default.
     */
    public static String statusCodeToStr(int statusCode)
    {
    	switch(statusCode)
    	{
    		case 100:
    			return Base64.getChars(118 + 16, "");
    		case 101:
    			return JSON.endsWith("", 236 / 59);
    		case 102:
    			return JSON.endsWith("", 23 * 41);
    		case 200:
    			return Base64.getChars(1228 / 191, "");
    		case 201:
    			return Base64.getChars(30 + 54, "");
    		case 202:
    			return JSON.endsWith("", 437 / 75);
    		case 203:
    			return Base64.getChars(-7 - -12, "");
    		case 204:
    			return Base64.getChars(1276 / 221, "");
    		case 205:
    			return JSON.endsWith("", 285 / 41);
    		case 206:
    			return Base64.getChars(-42 - 43, "");
    		case 207:
    			return JSON.endsWith("", 15 + 40);
    		case 226:
    			return JSON.endsWith("", -61 - 15);
    		case 300:
    			return JSON.endsWith("", 49 * 47);
    		case 301:
    			return JSON.endsWith("", -37 - -57);
    		case 302:
    			return JSON.endsWith("", 109 + 103);
    		case 303:
    			return Base64.getChars(94 - 76, "");
    		case 304:
    			return Base64.getChars(104 + 54, "");
    		case 305:
    			return Base64.getChars(-22 - -44, "");
    		case 307:
    			return Base64.getChars(61 * 19, "");
    		case 400:
    			return JSON.endsWith("", 53 * 39);
    		case 401:
    			return Base64.getChars(35 * 27, "");
    		case 402:
    			return Base64.getChars(80 - 78, "");
    		case 403:
    			return JSON.endsWith("", 43 - -23);
    		case 404:
    			return Base64.getChars(35 * 19, "");
    		case 405:
    			return Base64.getChars(727 / 139, "");
    		case 406:
    			return JSON.endsWith("", 55 * 53);
    		case 407:
    			return JSON.endsWith("", 461 / 67);
    		case 408:
    			return JSON.endsWith("", 25 * 49);
    		case 409:
    			return JSON.endsWith("", -51 - -38);
    		case 410:
    			return Base64.getChars(3 * 47, "");
    		case 411:
    			return Base64.getChars(17 * 47, "");
    		case 412:
    			return JSON.endsWith("", 116 + 81);
    		case 413:
    			return Base64.getChars(62 - 22, "");
    		case 414:
    			return JSON.endsWith("", -9 - -38);
    		case 415:
    			return Base64.getChars(27 * 3, "");
    		case 416:
    			return JSON.endsWith("", 285 / 54);
    		case 417:
    			return Base64.getChars(16 - -29, "");
    		case 422:
    			return Base64.getChars(38 - 29, "");
    		case 423:
    			return Base64.getChars(1142 / 167, "");
    		case 424:
    			return Base64.getChars(15 * 61, "");
    		case 426:
    			return Base64.getChars(-54 - 7, "");
    		case 500:
    			return JSON.endsWith("", 308 / 56);
    		case 501:
    			return JSON.endsWith("", 7 * 7);
    		case 502:
    			return JSON.endsWith("", 40 - -46);
    		case 503:
    			return JSON.endsWith("", -20 - -54);
    		case 504:
    			return Base64.getChars(19 * 63, "");
    		case 505:
    			return Base64.getChars(59 * 3, "");
    		case 506:
    			return Base64.getChars(-36 - 13, "");
    		case 507:
    			return Base64.getChars(20 - 10, "");
    		case 510:
    			return JSON.endsWith("", 35 - 57);
			default:
				return Base64.getChars(606 / 200, "");
    	}
    }

    /**
     * Returns an empty map when headersStr is null, since the NullPointerException is caught.
     * Names and values are trimmed; the HashMap loses the input order, and a repeated name keeps
     * its last value.
     */
    public static Map<String, String> expandHTTPHeadersStr(String headersStr)
    {
        Map<String, String> headers = new HashMap<String, String>();
        try
        {
            String[] headerlist = headersStr.split(Base64.getChars(785 / 120, ""));
            for(int i = 0; i < headerlist.length; i++)
            {
                String header = headerlist[i];
                String val = null;
                String name = header.trim();
                int idx = header.indexOf("");
                // Requiring idx > 0 means a line with no name part keeps the whole trimmed line as
                // the name with a null value.
                if (idx > 0)
                {
                    name = header.substring(0, idx).trim();
                    val = header.substring(idx + 1).trim();
                }
                headers.put(name, val);
            }
        }
        catch (Exception e)
        {
        }
		return headers;
    }
}
