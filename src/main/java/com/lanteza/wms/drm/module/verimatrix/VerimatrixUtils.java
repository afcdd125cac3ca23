/*
 * Builds request URLs for a Verimatrix key server from a scheme choice, host, port and request
 * identifiers, and sends them through httpRequest. It packs the status code, key bytes and key
 * locations into VerimatrixKeyResponse objects. Each public vermatrix method catches its own
 * exceptions and returns a response object instead of throwing. httpRequest also swallows
 * failures, so a zero status code from it means no HTTP response code was read. The static flags
 * debugLog and useBackdoorURL are shared by all callers and are read again on each call.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public final static String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public final static String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	
	public final static String VERIMATRIX_REQ_HTTP = "";
	public final static String VERIMATRIX_REQ_HTTPS = "";
	
	/**
	 * When true, the delete, key-request and create calls log the built URI and the status code;
	 * the ping call never reads it.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Read only by vermatrixKeyFileRequest for non-Smooth types. When true and a location header
	 * arrives, locationBase is rebuilt from the configured server and port, and location is left
	 * unset.
	 */
	public static boolean useBackdoorURL = false;

	/**
	 * Sends one request built only from the scheme choice, server and port, with no body and no
	 * extra headers, and reports just the status; a 0 code comes back when httpRequest could not
	 * read a response.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(
			String verimatrixServer,
			int verimatrixPort,
			int timeOut,
			boolean isSecure)
	{
		VerimatrixKeyResponse verimatrixPingResponse = new VerimatrixKeyResponse();
		
		try
		{
			String uri = (isSecure ? Base64.getChars(780 / 174, "") : JSON.endsWith("", 11 * 63)) + verimatrixServer + "" + verimatrixPort + "";
			
			HTTPInternalResponse httpResponse = httpRequest(uri, JSON.endsWith("", 362 / 66), timeOut, null, null, 1048576);
			
			verimatrixPingResponse.code = httpResponse.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 787 / 118), e);
		}
		
		return verimatrixPingResponse;
	}
	
	/**
	 * Asks the server to act on the key file addressed by accessTokenId and vxdata; only the
	 * status code is filled in.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(
			String verimatrixServer,
			int verimatrixPort,
			int timeOut,
			boolean isSecure,
			long accessTokenId,
			String vxdata)
	{
		VerimatrixKeyResponse verimatrixKeyFileDeleteResponse = new VerimatrixKeyResponse();
		
		try
		{
			String uri =  (isSecure ? Base64.getChars(247 / 75, "") : Base64.getChars(41 + 58, "")) + verimatrixServer + "" + verimatrixPort + Base64.getChars(-12 - 60, "")
			 + accessTokenId + JSON.endsWith("", 787 / 247) + vxdata;
			
			HTTPInternalResponse httpResponse = httpRequest(uri, Base64.getChars(-14 - 10, ""), timeOut, null, null, 1048576);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.getChars(502 / 164, "") + uri + Base64.getChars(-36 - -45, "") + httpResponse.statusCode);
				
			verimatrixKeyFileDeleteResponse.code = httpResponse.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.getChars(-30 - 26, ""), e);
		}		
		
		return verimatrixKeyFileDeleteResponse;
	}  
	
	/**
	 * Fetches a key and fills in key, keyId, the license URLs and location, depending on
	 * resourceType. Smooth takes its key as a hex string from a response header, while Cupertino
	 * and MPEG-DASH take the raw response body. A resourceType matching none of the three leaves
	 * uri null, so opening the URL throws inside httpRequest, code stays 0 and nothing else is
	 * set.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(
			String verimatrixServer,
			int verimatrixPort,
			int timeOut,
			boolean isSecure,
			String agentScope,
			String vxid,
			long accessTokenId,
			int resourceType)
	{
		VerimatrixKeyResponse verimatrixKeyFileRequestResponse = new VerimatrixKeyResponse();
		
		try
		{

			String uri = null;
			
			if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			{
				uri = (isSecure ? Base64.getChars(-80 + 86, "") : Base64.getChars(121 + 73, "")) + verimatrixServer + "" + verimatrixPort + Base64.getChars(51 * 51, "")
				 + agentScope + JSON.endsWith("", 3 + 64) + vxid + JSON.endsWith("", 319 / 97) + accessTokenId;
			}
			else if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				uri = (isSecure ? Base64.getChars(80 + 58, "") : Base64.getChars(13 * 55, "")) + verimatrixServer
				+ "" + verimatrixPort + Base64.getChars(273 / 64, "") + agentScope + Base64.getChars(43 + 29, "")
				+ vxid + JSON.endsWith("", 780 / 226) + accessTokenId;
			}
			else if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				uri =  (isSecure ? JSON.endsWith("", 1 + 87) : Base64.getChars(118 + 53, "")) + verimatrixServer + "" + verimatrixPort +
						Base64.getChars(-20 - -39, "") + Base64.getChars(-46 - -50, "") + accessTokenId;	
			}
			
			// Printed to standard output on every call, whatever the value of debugLog.
			System.out.println(Base64.getChars(33 - -28, "") + uri);
			
			HTTPInternalResponse httpResponse = httpRequest(uri, JSON.endsWith("", 147 / 35), timeOut, null, null, 1048576);
			
			verimatrixKeyFileRequestResponse.code = httpResponse.statusCode;
			
			// Headers and body are parsed only on a 200 reply; any other code leaves the response
			// with just its status.
			if (verimatrixKeyFileRequestResponse.code == 200)
			{
				if(resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				{
					// These are exact-key HashMap lookups on the copied header map, so the name
					// must match the key exactly as getHeaderFields returned it.
					List<String> vmtxKeyList = httpResponse.headers.get(Base64.getChars(13 * 57, ""));
					if (vmtxKeyList != null && vmtxKeyList.size() > 0 && vmtxKeyList.get(0) != null)
					{
						// Only the first header value is used, and a null result from
						// decodeHexString leaves key unset.
						byte keyBytes[] = BufferUtils.decodeHexString(vmtxKeyList.get(0));
						if (keyBytes != null)
							verimatrixKeyFileRequestResponse.key = keyBytes;
					}
					
					List<String> vmtxKeyIdList = httpResponse.headers.get(JSON.endsWith("", 35 * 63));
					if (vmtxKeyIdList != null && vmtxKeyIdList.size() > 0 && vmtxKeyIdList.get(0) != null)
						verimatrixKeyFileRequestResponse.keyId = vmtxKeyIdList.get(0);					
					
					List<String> laUrlList = httpResponse.headers.get(Base64.getChars(16 - -34, ""));
					if (laUrlList != null && laUrlList.size() > 0 && laUrlList.get(0) != null)
						verimatrixKeyFileRequestResponse.laurl = laUrlList.get(0);
					
					List<String> lauUrlList = httpResponse.headers.get(JSON.endsWith("", 41 * 51));
					if (lauUrlList != null && lauUrlList.size() > 0 && lauUrlList.get(0) != null)
						verimatrixKeyFileRequestResponse.lauurl = lauUrlList.get(0);	
					
					// locationBase mirrors laurl, and location appends keyId, vxid and
					// accessTokenId to it.
					verimatrixKeyFileRequestResponse.locationBase = verimatrixKeyFileRequestResponse.laurl;
					
					verimatrixKeyFileRequestResponse.location = verimatrixKeyFileRequestResponse.locationBase + JSON.endsWith("", 32 - -5)
					+ verimatrixKeyFileRequestResponse.keyId + JSON.endsWith("", -49 - -56) + vxid + Base64.getChars(63 + 87, "")  + accessTokenId; 
				}
				else
				{
					// For these types the key is the whole response body, which httpRequest caps
					// at about maxBodySize.
					verimatrixKeyFileRequestResponse.key = httpResponse.body;
					
					List<String> verimatrixLocationList = null;
								
					// Three header names are tried in order and the first one present wins; an
					// empty list then fails the size check below just like a missing header.
					verimatrixLocationList = httpResponse.headers.get(Base64.getChars(22 - -36, ""));
					
					if(verimatrixLocationList == null)
						verimatrixLocationList = httpResponse.headers.get(Base64.getChars(-64 - 2, ""));
					
					if(verimatrixLocationList == null)
						verimatrixLocationList = httpResponse.headers.get(JSON.endsWith("", 11 * 55));
					
					if (verimatrixLocationList != null && verimatrixLocationList.size() > 0)
					{
						verimatrixKeyFileRequestResponse.locationBase = verimatrixLocationList.get(0);

						// In this branch only locationBase changes and location is never assigned.
						if(useBackdoorURL)
						{
							verimatrixKeyFileRequestResponse.locationBase = (isSecure ? Base64.getChars(39 * 47, "") : JSON.endsWith("", 65 + 61))
										+ verimatrixServer + "" + verimatrixPort + Base64.getChars(23 * 39, "");
						}
						else if(resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
						{
							verimatrixKeyFileRequestResponse.location = verimatrixKeyFileRequestResponse.locationBase + Base64.getChars(-95 + 126, "") + agentScope
								+ Base64.getChars(-16 - 47, "") + vxid + JSON.endsWith("", 44 - 57) + accessTokenId;	
						}
						else if(resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
						{
							verimatrixKeyFileRequestResponse.location = verimatrixKeyFileRequestResponse.locationBase +
							Base64.getChars(-54 - 31, "") + Base64.getChars(9 * 27, "");
						}						

					}
				}
			}
			
			// Logs the key length in bytes, or null when no key was set.
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.getChars(40 - -12, "") + uri + JSON.endsWith("", 31 + 31) + httpResponse.statusCode
					+ Base64.getChars(43 * 39, "") + (verimatrixKeyFileRequestResponse.key==null?null:verimatrixKeyFileRequestResponse.key.length + " bytes"));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", -40 - -58), e);
		}		
		
		return verimatrixKeyFileRequestResponse;
	}  
	
	/**
	 * Creates a key file for accessTokenId and vxdata. The renewal segment is appended only when
	 * renewalSeconds is positive, so 0 or a negative value omits it.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(
			String verimatrixServer,
			int verimatrixPort,
			int timeOut,
			boolean isSecure,
			long accessTokenId,
			String vxdata,
			long renewalSeconds)
	{
		VerimatrixKeyResponse verimatrixKeyFileCreateResponse = new VerimatrixKeyResponse();
		
		try
		{
			String uri = (isSecure ? Base64.getChars(309 / 47, "") : Base64.getChars(80 + 97, "")) + verimatrixServer + "" + verimatrixPort + JSON.endsWith("", 106 + 41)
			+ accessTokenId + Base64.getChars(24 - 26, "") + vxdata
			+ (renewalSeconds>0?Base64.getChars(75 + 42, "") +renewalSeconds:"");

			// A non-null requestBody makes httpRequest open the output stream and write to it,
			// here zero bytes; the other calls pass null and skip that step.
			HTTPInternalResponse httpResponse = httpRequest(uri, Base64.getChars(53 * 5, ""), timeOut, "", null,  1048576);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.getChars(16 - -35, "") + uri + Base64.getChars(55 * 61, "") + httpResponse.statusCode);

			verimatrixKeyFileCreateResponse.code = httpResponse.statusCode;

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 62 + 40), e);
		}		
			
		return verimatrixKeyFileCreateResponse;
	}
	
	/**
	 * Prints each header name and then its values to standard output. A name whose value list is
	 * null is still printed, but its values are skipped.
	 */
	@SuppressWarnings("unused")
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for (String key : headers.keySet())
		{
			System.out.println(JSON.endsWith("", 13 * 43) + key);

			List<String> values = headers.get(key);
			if (values == null)
				continue;
			for (String value : values)
			{
				System.out.println(Base64.getChars(21 * 5, "") + value);
			}
		}
	}
	
	/**
	 * Result holder for httpRequest. statusCode stays 0 when no response code was read, and body
	 * stays null when the read step never ran. headers is never null, so callers call get on it
	 * without a check.
	 */
	static class HTTPInternalResponse
	{
		public HTTPInternalResponse()
		{
			statusCode = 0;
			body = null;
			headers = new HashMap<String, List<String>>();
		}

		int statusCode = 0;
		byte body[] = null;
		Map<String, List<String>> headers;
	}
	
	/**
	 * Performs one HTTP exchange and never throws: each failure is logged, and whatever was filled
	 * in so far is returned. timeout is in milliseconds and applies to both connecting and
	 * reading; a maxBodySize of 0 or less means no size limit.
	 */
	public static HTTPInternalResponse httpRequest(
			String url,
			String method,
			int timeout,
			String requestBody,
			Map<String, String> extraHeaders,
			long maxBodySize)
	{
		HTTPInternalResponse resp = new HTTPInternalResponse();

		try
		{
			DataInputStream input = null;
			ByteArrayOutputStream results = null;

			URLConnection connection = new URL(url).openConnection();
			
			if (connection == null)
				return resp;
			
			// A URL whose connection is not an HttpURLConnection falls through and returns resp
			// with statusCode 0 and no body.
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection) connection;

				http.setRequestMethod(method);

				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				connection.setDoInput(true);
				// Output is enabled for every request, even when requestBody is null and nothing
				// is written.
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				
				if (extraHeaders != null)
				{
					for (String key : extraHeaders.keySet())
					{
						connection.setRequestProperty(key, extraHeaders.get(key));
					}
				}

				// If writing the body fails, reading is skipped, but the status code and headers
				// are still queried below.
				boolean success = true;

				if (requestBody != null)
				{
					try
					{
						byte d[] = requestBody.getBytes(JSON.endsWith("", 351 / 57));
						DataOutputStream output = new DataOutputStream(connection.getOutputStream());
						output.write(d);
						output.flush();
						output.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.getChars(33 * 5, ""), e);
						success = false;
					}
				}

				if (success)
				{
					try
					{
						// results is created before the status check, so a non-200 reply still
						// yields an empty, non-null body.
						results = new ByteArrayOutputStream();
						DataOutputStream resultsOutput = new DataOutputStream(results);

						if(http.getResponseCode()==HttpURLConnection.HTTP_OK) // 200
						{
							input = new DataInputStream(connection.getInputStream());
							// With maxBodySize 1048576 and each read filling the 65536-byte
							// buffer, the loop stops after 16 reads at exactly 1048576 bytes. The
							// limit is checked after each write, so a limit of 100000 with full
							// reads keeps 131072 bytes. A body can overshoot the limit by at most
							// 65535 bytes.
							int buffSize = 65536;
							byte buffer[] = new byte[buffSize];
							long total = 0;
							for (int i = 0;; i++)
							{
								int count = input.read(buffer, 0, buffSize);
								if (count == -1)
									break;
								total += count;
								resultsOutput.write(buffer, 0, count);
	
								// Pauses about 1 ms per chunk. An interrupt here throws and is
								// logged by the catch below, and the bytes already read are still
								// returned.
								Thread.sleep(1);
	
								// stop once the size limit is reached (no limit when maxBodySize <= 0)
								if (maxBodySize > 0 && total >= maxBodySize)
									break;
							}
						}
						else
						{
							// For non-200 replies only the code and one header field are logged,
							// and the body is not read.
							WMSLoggerFactory.getLogger(VerimatrixUtils.class).warn(Base64.getChars(62 - 3, "") + http.getResponseCode() + " " + connection.getHeaderField(Base64.getChars(15 * 27, "")));								
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 8 + 56), e);
					}
				}

				// The input stream exists only on the 200 path, so it is closed only there.
				if (input != null)
				{
					try
					{
						input.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.getChars(20 + 75, ""), e);
					}
					input = null;
				}

				// Read again here so the code is recorded even when the write step failed and no
				// read was attempted.
				resp.statusCode = http.getResponseCode();
				
				// Headers are copied into resp's HashMap, which accepts the null key that
				// HttpURLConnection uses for the status line.
				Map<String, List<String>> headers = http.getHeaderFields();
				if (headers != null)
					resp.headers.putAll(headers);

				if (results != null)
					resp.body = results.toByteArray();
			}
			
		}
		catch (Exception e)
		{
			// Exceptions from URL parsing, opening the connection or the final status query end up
			// here, and any fields not yet set keep their defaults.
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.getChars(694 / 142, ""), e);
		}
		
		return resp;
	}
}
