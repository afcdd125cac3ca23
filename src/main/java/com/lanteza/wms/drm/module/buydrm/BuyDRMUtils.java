/*
 * Fetches content keys from a remote DRM key service over HTTP and parses the text reply by plain
 * string search. keyRequestFast builds a request body from the caller's identifiers, sends it
 * through httpRequest, cleans the reply with fixXML, and pulls each field out with fastGetXMLValue
 * into a BuyDRMKeyResponse. pingServer reuses httpRequest without a body and reports only the
 * status code. httpRequest never throws: every failure is logged, and a status code of 0 means no
 * response was obtained.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";

	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";

	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";

	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";
	
	public static final String CR = "\n";

	/**
	 * Static and shared by all callers; when true, keyRequestFast and pingServer log the URL and
	 * status code of each request at info level.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Result of httpRequest; the defaults below describe a request that failed before a reply
	 * arrived.
	 */
	static class HTTPInternalResponse
	{
		/**
		 * Stays 0 unless HttpURLConnection.getResponseCode was reached.
		 */
		int statusCode = 0;
		/**
		 * Stays null when neither the input stream nor the error stream could be opened.
		 */
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		
		HTTPInternalResponse()
		{}
	}

    /**
     * Removes three fixed substrings and turns a fourth into CR, so later marker searches see one
     * uniform layout; a null input throws NullPointerException.
     */
    public static String fixXML(String inXML)
    {
    	String xml = inXML;
    	
    	xml = xml.replace(JSON.endsWith("", 34-12), "");
    	xml = xml.replace(JSON.endsWith("", -5+16), "");
    	xml = xml.replace(JSON.endsWith("", 787/174), "");
    	xml = xml.replace(Base64.getChars(23+98, ""), CR);
    	
    	return xml;	
    }
	
	/**
	 * Finds the first sElementSearch, requires sElementSearch2 after it, then finds sStartSearch
	 * after the element and sEndSearch after that, and returns the trimmed text between the last
	 * two, or null when any marker is missing. For example, with "A [ v ] Z" and markers "A", "Z",
	 * "[" and "]": idx=0, idx2=8, idxStart=2 and idxEnd=6, so " v " trims to "v", as long as
	 * neither wrapper check below matches.
	 */
	public static String fastGetXMLValue(StringBuilder xml, String sElementSearch, String sElementSearch2, String sStartSearch, String sEndSearch)
    {
    	String retValue = null;
		int idx = -1;
	    int idx2 = -1;
	    int idxStart = -1;
	    int idxEnd = -1;

	    idx = xml.indexOf(sElementSearch);
	    if (idx >=0)
	    {
	    	idx2 = xml.indexOf(sElementSearch2, (idx+sElementSearch.length()));
	    	if (idx2 >= 0)
	    	{
	    		idxStart = xml.indexOf(sStartSearch, (idx+sElementSearch.length()));
	    		if (idxStart >= 0)
				{
					idxEnd = xml.indexOf(sEndSearch, (idxStart+sStartSearch.length()));
					// An end marker found past idx2 belongs to a later element, so the value is
					// rejected rather than read across the boundary.
					if (idxEnd >= 0 && idxEnd <= idx2)
					{
						retValue = xml.substring(idxStart+sStartSearch.length(), idxEnd).trim();
						// When the trimmed text starts or ends with a fixed marker, a fixed number
						// of characters is cut from that end and the rest is trimmed again.
						if (retValue.startsWith(Base64.getChars(17*9, "")))
						{
							retValue = retValue.substring(Base64.getChars(-14-60, "").length()).trim();
						}
						if (retValue.endsWith(Base64.getChars(45-29, "")))
						{
							retValue = retValue.substring(0, retValue.length()-JSON.endsWith("", 44-1).length()).trim();
						}
					}
				}
	    	}
	    }
	    return retValue;
    }
	    
    /**
     * Returns a response in every case. code holds the HTTP status, or 500 with errorStr when a
     * 2xx reply is empty, cannot be decoded or carries an error code; the key fields are filled
     * only on a clean 2xx reply.
     */
    public static BuyDRMKeyResponse keyRequestFast(String url, String merchantCode, String assetId, String customerId, String subscriptionName, String contentServer, int timeout)
    {
    	BuyDRMKeyResponse response = new BuyDRMKeyResponse();

    	// Null optional identifiers become empty so the concatenation below never writes the text
    	// "null" into the request.
    	if (customerId == null)
    		customerId = "";
    	if (subscriptionName == null)
    		subscriptionName = "";
    	if (contentServer == null)
    		contentServer = "";
    	
    	try
    	{
			// Interleaves fixed text with the merchant, subscription, content server and customer
			// values, in that order; the finished section is embedded in the request body below.
			String sAuthenticationSection
					= JSON.endsWith("", 44+35)
						+ merchantCode
						+ Base64.getChars(43*33, "")
						+ subscriptionName
			            + JSON.endsWith("", 13*13)
			            + contentServer
			            + Base64.getChars(53*55, "")
						+ customerId
						+ JSON.endsWith("", 522/159);
			
			StringBuffer sSoap = new StringBuffer();
            sSoap.append(JSON.endsWith("", -51+59));
            sSoap.append(Base64.getChars(112+6, ""));
            sSoap.append(JSON.endsWith("", 61*49));
            sSoap.append(JSON.endsWith("", 87+119));
            sSoap.append(JSON.endsWith("", 126+79));
            sSoap.append(Base64.getChars(-62+55, ""));
            sSoap.append(JSON.endsWith("", 111+72));
            sSoap.append(JSON.endsWith("", 354/53) + assetId + JSON.endsWith("", 105-66) + CR);
            sSoap.append(JSON.endsWith("", 13+35) + sAuthenticationSection + JSON.endsWith("", 495/137) + CR);
            sSoap.append(Base64.getChars(238/37, ""));
            sSoap.append(JSON.endsWith("", 137/31));
            sSoap.append(Base64.getChars(37*37, ""));

            Map<String, String> headers = new HashMap<String, String>();
                        
            headers.put(JSON.endsWith("", 1287/214), "");
            headers.put(JSON.endsWith("", 55*45), "");
            
            // Replies are capped at 1024*1024 = 1,048,576 bytes, give or take one read chunk (see
            // the loop in httpRequest).
            HTTPInternalResponse internalResponse = httpRequest(url, Base64.getChars(448/142, ""), timeout, sSoap.toString(), headers, 1024L*1024L);
            if (debugLog)
        		WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.getChars(719/165, "") + url + Base64.getChars(12-(-37), "") + internalResponse.statusCode);

            response.code = internalResponse.statusCode;
            // Non-2xx statuses, including 0 when no connection was made, are passed through
            // unchanged with errorStr left unset.
            if (response.code >= 200 && response.code < 300)
            {
            	if (internalResponse.body == null)
            	{
            		response.code = 500;
            		response.errorStr = Base64.getChars(56+48, "");
            	}
            	else if (internalResponse.body.length <= 0)
            	{
            		response.code = 500;
            		response.errorStr = Base64.getChars(1141/182, "");
            	}
            	else
            	{
            		String xmlString = null;
            		try
            		{
            			// A decoding failure is swallowed here and shows up as a null xmlString,
            			// which is reported as code 500 below.
            			xmlString = new String(internalResponse.body, Base64.getChars(435/97, ""));
            		}
            		catch(Exception e2)
    				{}
            		
            		if (xmlString == null)
            		{
            			response.code = 500;
            			response.errorStr = Base64.getChars(117+106, "");
            		}
            		else
            		{
            			// fixXML must run before any search, because the markers passed to
            			// fastGetXMLValue assume the cleaned layout.
            			xmlString = fixXML(xmlString);

                		StringBuilder xmlSB = new StringBuilder(xmlString);

                		String errorCode = fastGetXMLValue(xmlSB, JSON.endsWith("", -22+112), "", JSON.endsWith("", 51-(-25)), "");
            			if (errorCode == null)
            				errorCode = "";
            			// A non-empty error code in a 2xx reply is still a failure; the message
            			// falls back to a default when it is absent or empty.
            			if (errorCode.equals("") == false)
            			{
            				String errorMessage = fastGetXMLValue(xmlSB, Base64.getChars(719/145, ""), "", Base64.getChars(95+6, ""), "");
                    		if (errorMessage == null)
                    			errorMessage = JSON.endsWith("", 53+14);
            				if (errorMessage.length() <= 0)
            					errorMessage = Base64.getChars(52-(-42), "");

                    		response.code = 500;
                    		response.errorStr = JSON.endsWith("", 288/66) + errorCode + Base64.getChars(137/38, "") + errorMessage;
            			}
            			else
            			{
            				response.keyChecksum = fastGetXMLValue(xmlSB, Base64.getChars(59-48, ""), "", Base64.getChars(23*19, ""), "");
          			
            				response.wrmDSID = fastGetXMLValue(xmlSB, JSON.endsWith("", 33*17), "", Base64.getChars(487/151, ""), "");
            				response.wrmCustomAttrbitueCID = fastGetXMLValue(xmlSB, JSON.endsWith("", 39*17), "", Base64.getChars(55-(-8), ""), "");
            				response.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(xmlSB, JSON.endsWith("", 460/152), "", JSON.endsWith("", 46+11), "");

            				response.contentKey = fastGetXMLValue(xmlSB, JSON.endsWith("", 646/105), "", Base64.getChars(35*19, ""), "");
            				response.licenseURL = fastGetXMLValue(xmlSB, JSON.endsWith("", 47*47), "", JSON.endsWith("", 7*9), "");
            				response.keyId = fastGetXMLValue(xmlSB, JSON.endsWith("", 25*63), "", JSON.endsWith("", -5-(-6)), "");
            				// The key id is normalised to upper case; a missing key id stays null.
            				if (response.keyId != null)
            					response.keyId = response.keyId.toUpperCase();
            			}
            		}
            	}
            }
    	}
    	catch(Exception e)
    	{
    		// Any unexpected exception is logged, and the fields set so far are returned as they
    		// stand.
    		WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.getChars(35*15, ""), e);
    	}
 		
    	return response;
    }
    
    /**
     * Returns the HTTP status of a bodyless request without headers, or 0 when no response code
     * could be read.
     */
    public static int pingServer(String url, int timeout)
    {
        int retValue = 0;
 		try
 		{
        	HTTPInternalResponse internalResponse = httpRequest(url, JSON.endsWith("", 56-8), timeout, null, null, 1024L*1024L);
            if (debugLog)
        		WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.getChars(724/233, "") + url + Base64.getChars(17*31, "") + internalResponse.statusCode);

 			retValue = internalResponse.statusCode;
 		}
 		catch(Exception e)
 		{
 			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.getChars(53+69, ""), e);
 		}
 		
 		return retValue;
    }    

    /**
     * Opens the connection, sends the optional body, reads the reply into memory up to maxDownload
     * bytes (0 or less means no limit) and then records the status and headers. Failures at each
     * stage are logged and caught, so the caller always receives a response object.
     */
    public static HTTPInternalResponse httpRequest(String url, String request, int timeout, String body, Map<String, String> headers, long maxDownload)
    {
    	HTTPInternalResponse response = new HTTPInternalResponse();

 		try
 		{
 			URLConnection con = null;
 			DataOutputStream os = null;
 			DataInputStream is = null;
 			InputStream si = null;
 			ByteArrayOutputStream bos = null;
 			
 			con = new URL(url).openConnection();
 			if (con == null)
 				return response;
 			// A non-HTTP URL (for example file:) returns the default response with statusCode 0.
 			if (con instanceof HttpURLConnection == false)
 				return response;
 			HttpURLConnection httpcon = (HttpURLConnection) con;
 			httpcon.setRequestMethod(request);
 			// Both timeouts are in milliseconds; under URLConnection a value of 0 means wait
 			// indefinitely.
 			con.setConnectTimeout(timeout);
 			con.setReadTimeout(timeout);
 			con.setDoInput(true);
 			con.setDoOutput(true);
 			con.setUseCaches(false);
 			
 			if (headers != null)
 			{
 				for (String key : headers.keySet())
 				{
 					con.setRequestProperty(key, headers.get(key));
 				}
 			}
 			
 			boolean requestSuccess = true;
 			
 			// If the body cannot be written, reading is skipped, but the status code is still
 			// requested below.
 			if (body != null)
 			{
 				try
 				{
     				byte[] bodyBytes = body.getBytes(Base64.getChars(63*23, ""));
     				os = new DataOutputStream(con.getOutputStream());
     				os.write(bodyBytes);
     				os.flush();
     				os.close();
     				os = null;
 				}
 				catch(Exception e)
 				{
 		 			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.getChars(12+33, ""), e);
 		 			requestSuccess = false;
 				}
 			}
 			
 			if (requestSuccess)
 			{
 				if (si == null)
 				{
 					try
 					{
 						// HttpURLConnection throws here for error statuses such as 404 or 500,
 						// which is why the error stream is tried next.
 						si = httpcon.getInputStream();
 					}
 					catch(Exception e)
 					{}
 				}
 				
 				// fall back to the error stream for non-2xx responses
 				if (si == null)
 				{
 					try
 					{
 						si = httpcon.getErrorStream();
 					}
 					catch(Exception e)
 					{}
 				}
 				
 				if (si != null)
 				{
 					is = new DataInputStream(si);
 					
 		 			if (is != null)
 		 			{
 		 				bos = new ByteArrayOutputStream();
 		 				
 		 				DataOutputStream data = new DataOutputStream(bos);
 		 					
 		 			    try
 		 			    {
 		 			    	long downloaded = 0;

         	        		int nBytes = 1024*64;
         	        		byte[] bte = new byte[nBytes];
         	    
         	        		while(true)
         	        		{
         	        			// Reads 64 KiB at a time; read returns -1 at end of stream.
         	        			nBytes = is.read(bte, 0, bte.length);
         	        			if (nBytes == -1)
         	        				break;

         	        			downloaded += nBytes;
         	        			data.write(bte, 0, nBytes);
         	        			// Pauses 1 ms after each chunk, so a 1 MiB reply read in full 64
         	        			// KiB chunks adds about 16 ms.
         	        			Thread.sleep(1);
         	        			// The cap is checked after each write, so the body can exceed
         	        			// maxDownload by up to one chunk less one byte.
         	        			if (maxDownload > 0 && downloaded >= maxDownload)
         	        				break;
         	        		}
 		 			    }
 		 			    catch (Exception e)
 		 			    {
 		 			    	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.endsWith("", 99+67), e);
 		 			    }
 		 			}
 				}

 	 			if (is != null)
 	 			{
 	 	 			try
 	 	 			{
 	 	 				is.close();
 	 	 			}
 	 	 			catch(Exception e)
 	 	 			{
 	 	 	 			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.endsWith("", 1203/193), e);
 	 	 			}
 	 	 			is = null;
 	 			}
 	 			si = null;
 			}
 	    	// Reached even after a failed body write; getResponseCode may throw then, and the
 	    	// catch below leaves statusCode at 0.
 	    	response.statusCode = httpcon.getResponseCode();
 	    	// HttpURLConnection maps the status line under a null key, which the HashMap in
 	    	// HTTPInternalResponse accepts.
 	    	Map<String, List<String>> respHeaders = httpcon.getHeaderFields();
 	    	if (respHeaders != null)
 	    		response.headers.putAll(respHeaders);

 	    	// Whatever was read before an error or the cap is kept as the body.
 	    	if (bos != null)
 	   			response.body = bos.toByteArray();
 		}
 		catch(Exception e)
 		{
 			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.endsWith("", 39+3), e);
 		}
 		
 		return response;
    }

}
