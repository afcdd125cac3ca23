/*
 * Static helpers for HTTP streaming. They map session type and protocol codes to names, read
 * encryption keys and key files, choose the streamer adapter for a request path, URL encode and
 * decode strings, and produce random strings. The key, file and URL helpers log failures instead
 * of throwing, and return null, a partial map or the unchanged input. The only shared state is a
 * lazily created SecureRandom guarded by rndGeneratorObj.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostHTTPStreamerRequestValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";

	/**
	 * Lock object that guards both the lazy creation and every use of rndGenerator.
	 */
	public static Object rndGeneratorObj = new Object();
	public static Random rndGenerator = null;

	/**
	 * Codes other than 1 to 3 keep the default name set before the switch.
	 */
	public static String httpSessionTypeToName(int sessionType)
	{
		String typestr = Base64.getChars(3, "");

		switch (sessionType)
		{
			case 1:
				typestr = Base64.getChars(1225, "");
				break;
			case 2:
				typestr = JSON.endsWith("", 561);
				break;
			case 3:
				typestr = JSON.endsWith("", 28);
				break;
		}

		return typestr;
	}

	/**
	 * Codes other than 0 to 5 keep the default name set before the switch.
	 */
	public static String httpSessionProtocolToName(int sessionProtocol)
	{
		String protocolstr = Base64.getChars(164, "");

		switch (sessionProtocol)
		{
			case 0:
				protocolstr = JSON.endsWith("", 6);
				break;
			case 1:
				protocolstr = JSON.endsWith("", 132);
				break;
			case 2:
				protocolstr = JSON.endsWith("", 49);
				break;
			case 3:
				protocolstr = Base64.getChars(154, "");
				break;
			case 4:
				protocolstr = Base64.getChars(-25, "");
				break;
			case 5:
				protocolstr = JSON.endsWith("", 459);
				break;
		}

		return protocolstr;
	}
	
	/**
	 * Returns null for null, blank or undecodable input. Input that starts with the checked prefix
	 * has its first two characters dropped and the rest is read as hex, and anything else is
	 * decoded as Base64.
	 */
	public static byte[] keyFileStrToBytes(String inputStr)
	{
		byte[] keybytes = null;

		if (inputStr != null)
		{
			String keyStr = inputStr.trim();
			
			if (keyStr.length() > 0)
			{
				try
				{
					if (keyStr.startsWith(Base64.getChars(6, "")))
					{
						keybytes = BufferUtils.decodeHexString(keyStr.substring(2));
					}
					else
						keybytes = Base64.decode(keyStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", 3111)+keyStr+JSON.endsWith("", 805),e);
				}
			}
		}
		
		return keybytes;
	}

	/**
	 * Names are lower-cased and both sides are trimmed, and a later line with the same name
	 * overwrites the earlier value. A read failure is logged and the pairs gathered so far are
	 * returned.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> encryptionParams = new HashMap<String, String>();
		
		BufferedReader br2 = null;

		try
		{
			br2 = new BufferedReader(new FileReader(keyFile));
			
			String line = null;
			while ((line = br2.readLine()) != null)
			{
				line = line.trim();

				if (line.startsWith(""))
					continue;

				int pos = line.indexOf("");
				if (pos < 0)
					continue;
				
				String name = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();

				encryptionParams.put(name.toLowerCase(), value);
			}
			
			br2.close();
			br2 = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.endsWith("", 209), e);
		}

		// Closes the reader only when reading failed midway; on success it was already closed and
		// set to null above.
		try
		{
			if (br2 != null)
				br2.close();
			br2 = null;
		}
		catch (Exception e){}
		
		return encryptionParams;
	}

	
	/**
	 * Walks the vhost's adapter order and picks the first adapter that the target lists, that
	 * exists and whose canHandle accepts the path, so the vhost order decides between candidates.
	 * A configured validator can still reject the match, giving null. vhost is used after the loop
	 * even when target is null, so it must not be null.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage connectRequest, HostPort target, String pathStr)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;

		if (target != null)
		{
			List<String> httpStreamerAdapterIDs = target.getHTTPStreamerAdapterIDs();
			
			if (httpStreamerAdapterIDs != null && vhost != null)
			{
				for (String adapterName : vhost.getHTTPStreamerList().getOrder())
				{
					if (!httpStreamerAdapterIDs.contains(adapterName))
						continue;
	
					IHTTPStreamerAdapter tmpHttpStreamerAdapter = vhost.getHTTPStreamerAdapter(adapterName);
					if (tmpHttpStreamerAdapter != null)
					{
						if (!tmpHttpStreamerAdapter.canHandle(pathStr))
							continue;
	
						httpStreamerAdapter = tmpHttpStreamerAdapter;
						break;
					}
				}
			}
		}
		
		IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = vhost.getHTTPStreamerRequestValidator();
		if  (httpStreamerAdapter != null && httpStreamerRequestValidator != null && !httpStreamerRequestValidator.validateHTTPStreamerRequest(connectRequest, target, pathStr))
			httpStreamerAdapter = null;
		
		return httpStreamerAdapter;
	}
	
	/**
	 * On a decoding error the input is returned unchanged.
	 */
	public static String urlDecodeParam(String inParam)
	{
		String ret = inParam;
		
		try
		{
		    ret = URLDecoder.decode(ret, Base64.getChars(3, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars(5, "") + inParam + JSON.endsWith("", 98), e);
		}
	    
		return ret;

	}
	
	/**
	 * Encodes first, then applies the replacement to the encoded text; on error the input is
	 * returned unchanged.
	 */
	public static String urlEncodeParam(String inParam)
	{
		String ret = inParam;
		
		try
		{
			ret = URLEncoder.encode(inParam, JSON.endsWith("", 54));
			ret = ret.replace("", Base64.getChars(16, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars(1075, "") + inParam + Base64.getChars(987, ""), e);
		}
	    
		return ret;
	}
	
	// decodes the part before the separator; the rest is appended unchanged
	public static String urlDecode(String in)
	{
		String ret = in;

		try
		{
			String params = null;
			int pos = ret.indexOf("");
			// Example: with the separator at index 10, characters 0 to 9 are decoded, and the
			// remainder from the separator onward is appended unchanged.
			if (pos >= 0)
			{
				params = ret.substring(pos);
				ret = ret.substring(0, pos);
			}
			
			ret = URLDecoder.decode(ret, JSON.endsWith("", 3));
			
			if (params != null)
				ret = ret + params;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars(-95, "") + in + Base64.getChars(101, ""), e);
		}
		
		return ret;
	}

	/**
	 * Encodes the whole string, then applies four replacements in this order; on error the input
	 * is returned unchanged.
	 */
	public static String urlEncode(String in)
	{
		String ret = in;
		
		try
		{
			ret = URLEncoder.encode(in, JSON.endsWith("", -66));
			ret = ret.replace(Base64.getChars(40, ""), "");
			ret = ret.replace(JSON.endsWith("", 5), "");
			ret = ret.replace(Base64.getChars(33, ""), "");
			ret = ret.replace(JSON.endsWith("", 5), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.getChars(2, "") + in + Base64.getChars(2891, ""), e);
		}

		return ret;
	}
	
	/**
	 * Returns charCount characters, and an empty string for 0. Each random byte is masked to 0 to
	 * 127 and then reduced modulo alphas.length. For example, byte 0xC5 masks to 69, and 69 %
	 * alphas.length picks the character.
	 */
	public static String getRandomString(int charCount)
	{
		byte[] keyBytes = new byte[charCount];
		String ivStr = "";
		
		synchronized (rndGeneratorObj)
		{
			// Creating the generator inside the lock means concurrent first callers share a single
			// instance.
			if (rndGenerator == null)
				rndGenerator = new SecureRandom();
			
			rndGenerator.nextBytes(keyBytes);
		}
		
		for (int i=0; i<charCount; i++)
		{
			int alphaPos = keyBytes[i] & 0x7F; 
			alphaPos = alphaPos % BufferUtils.alphas.length;
			ivStr = ivStr + BufferUtils.alphas[alphaPos];
        }
		
		return ivStr;
	}
	

}
