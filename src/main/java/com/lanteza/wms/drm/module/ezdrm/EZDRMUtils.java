/*
 * Sends key requests and reachability checks to a license server over HTTP and turns the replies
 * into EZDRMKeyResponse objects. keyRequest builds a text body from the license and content ids
 * plus fixed strings and sends it through httpRequest. For a 2xx status with a non-empty body, it
 * parses the body as XML and reads four values by XPath. pingServer sends no body and keeps only
 * the status. httpRequest does the I/O for both, collecting the status, headers and a size-capped
 * body; failures are caught, so callers get partly filled results instead of exceptions.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{	
	public static final String EZDRM_KEYREQUEST_METHOD = "";
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String CR = "\n";
	
	/**
	 * When true, keyRequest and pingServer log the URL and status of each call at info level.
	 */
	public static boolean debugLog = false;
	
	/**
	 * responseCode stays 0 and body stays null when httpRequest fails before setting them; headers
	 * is never null.
	 */
	static class HTTPInternalResponse
	{	
		int responseCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * Never throws: failures are logged and the partly filled response is returned, so callers
	 * must check code and the null fields. timeout is used as both the connect and the read
	 * timeout.
	 */
	public static EZDRMKeyResponse keyRequest(String verifyMerchantLicenseURL, String userLicenseId, String contentId, int timeout)
	{
		EZDRMKeyResponse keyResponse = new EZDRMKeyResponse();
		
		// Both values are reused: clientVerison goes into the body twice and into a header,
		// QtforiPads into the body and a header.
		String clientVerison = JSON.endsWith("", 122-69);
		String QtforiPads =	Base64.getChars(115-70, "");
		
		try
		{	
			// The body is built as text lines, each joined by CR.
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(Base64.getChars(5*53, ""));
			sbuf.append(Base64.getChars(269/75, ""));
			sbuf.append(JSON.endsWith("", -20-15));
			sbuf.append(Base64.getChars(748/202, ""));
			sbuf.append(Base64.getChars(35*23, ""));
			sbuf.append(JSON.endsWith("", 11*33));
			sbuf.append("" + clientVerison + Base64.getChars(-38-(-49), "") + QtforiPads + Base64.getChars(19*51, "") + CR);
			sbuf.append(Base64.getChars(196/59, "") + userLicenseId + JSON.endsWith("", 109+1) + CR);
			sbuf.append(JSON.endsWith("", 47-31) + contentId + Base64.getChars(13+41, "") + CR);
			sbuf.append(Base64.getChars(3*31, "") + clientVerison + "" + CR);
			sbuf.append(JSON.endsWith("", 60+62));
			sbuf.append(Base64.getChars(47*15, ""));
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(JSON.endsWith("", 18+117), "");
			headers.put(Base64.getChars(39*19, ""), QtforiPads + clientVerison);
			
			// Reading stops once the count reaches 1048576 bytes, so a longer reply is cut short.
			HTTPInternalResponse response = httpRequest(verifyMerchantLicenseURL, Base64.getChars(120-66, ""), timeout, sbuf.toString(), headers, 1024 * 1024);	
			
			if (debugLog)	
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(JSON.endsWith("", 243/36) + verifyMerchantLicenseURL + JSON.endsWith("", 464/67) + response.responseCode);
			
			// Stored before parsing so the caller still sees the status if parsing fails.
			keyResponse.code = response.responseCode;
			
			// A status of 200 passes, but 300 or 404 does not, and neither does an empty body.
			if ( keyResponse.code >= HttpURLConnection.HTTP_OK && keyResponse.code < HttpURLConnection.HTTP_MULT_CHOICE && response.body != null && response.body.length > 0)
			{
				String xmlStr = null;
				// If decoding fails, xmlStr stays null and parsing is skipped; the parser itself
				// reads the raw bytes.
				try {xmlStr = new String(response.body, JSON.endsWith("", 125+121));} catch(Exception e) {}
				if (xmlStr != null)
				{
					XPath xPath = XMLUtils.newXPathFactory().newXPath();
					// the response comes from a remote server, so external entities and DTDs are not resolved
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// An unsupported feature throws here; the outer catch then leaves all four
					// fields null.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(response.body));
						
					if ( doc != null )
					{
						Element docEl = doc.getDocumentElement();				
										
						// Each field comes from one XPath expression evaluated against the root
						// element.
						keyResponse.keyId = XMLUtils.getXMLPropertyStr(xPath, Base64.getChars(418/103, ""), docEl);
						keyResponse.keyChecksum = XMLUtils.getXMLPropertyStr(xPath, Base64.getChars(62-58, ""), docEl);
						keyResponse.contentKey = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 12+5), docEl);
						keyResponse.licenseURL = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", -64-(-15)), docEl);
					}				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.getChars(61*25, ""), e);
		}
		
		return keyResponse;
	}
	
	/**
	 * Returns the HTTP status, or 0 when none was obtained.
	 */
	public static int pingServer(String verifyMerchantLicenseURL, int timeout)
	{
		int code = 0;
        
		try
		{
			// A null body means nothing is written, and null headers mean none are set.
			HTTPInternalResponse response = httpRequest(verifyMerchantLicenseURL, Base64.getChars(38+7, ""), timeout, null, null, 1024 * 1024);					
			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.getChars(51*59, "") + verifyMerchantLicenseURL + JSON.endsWith("", -10-21) + response.responseCode);
			code = response.responseCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.getChars(21-17, ""), e);
		}
		
		return code;
	}

	/**
	 * Returns a response even on failure. A maxLength of 0 or less removes the body cap.
	 */
	public static HTTPInternalResponse httpRequest(String strUrl, String method, int timeout, String body, Map<String, String> headers, long maxLength)
	{
		HTTPInternalResponse httpResponse = new HTTPInternalResponse();
		try
		{
			InputStream in = null;
			ByteArrayOutputStream  baos = null;
			
			URL url = new URL(strUrl);
			URLConnection inUrlConnection = url.openConnection();
			// URLs that don't give an HTTP connection return the empty response with code 0.
			if (inUrlConnection == null)
				return httpResponse;				
			if (!(inUrlConnection instanceof HttpURLConnection))
				return httpResponse;
	            
			HttpURLConnection urlConnection = (HttpURLConnection)inUrlConnection;
				
			urlConnection.setRequestMethod(method);
			urlConnection.setConnectTimeout(timeout);
			urlConnection.setReadTimeout(timeout);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);

			if (headers != null)
			{
				Iterator<String> it = headers.keySet().iterator();
				while(it.hasNext())
				{
					String k = it.next();
					String v = headers.get(k);
					urlConnection.setRequestProperty(k, v);
				}
			}
				
			// If writing the body fails, no reply is read, though the status is still queried
			// below.
			boolean success = true;
		  
			if (body != null)
			{
				byte[] postBytes = null;
				
				try
				{
					postBytes = body.getBytes(Base64.getChars(43*11, ""));			        		        		
					
					DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
					dataOutputStream.write(postBytes);
					dataOutputStream.flush();
					dataOutputStream.close();
					dataOutputStream = null;				
				}		
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.endsWith("", 19-(-46)), e);
					success = false;
				}		        
		   }
	            
			DataInputStream dataInputStream = null;
			if (success)
			{
	        		
				// For error statuses getInputStream throws, so the error stream is tried next to
				// still capture the server's body.
				if (in == null)
				{
					try {in = urlConnection.getInputStream();} catch (Exception e) {}
				}
				if (in == null)
				{
					try {in = urlConnection.getErrorStream();} catch (Exception e) {}
				}
	        		
				if (in != null)
				{
					dataInputStream = new DataInputStream(in);
	        			
					if (dataInputStream != null)
					{
						// 64 * 1024 = 65536 bytes per read.
						int bufferLen = 64 * 1024;
			        	
						byte[] buffer = new byte[bufferLen];
			        	
						int bytesRead = 0;
			        	
						long length = 0;
			        		        		
						try 
						{
							baos = new ByteArrayOutputStream();	        			
	        			
							DataOutputStream dataOutputStream = new DataOutputStream(baos);
							
							while((bytesRead = dataInputStream.read(buffer, 0, bufferLen)) != -1)
							{	
								length += bytesRead;
								dataOutputStream.write(buffer, 0, bytesRead);
								// Waits 1 ms after each chunk, so a 1 MB reply read in 64 KB
								// chunks adds at least 16 ms.
								Thread.sleep(1);
								
								// The check runs after writing, so the body can pass maxLength by
								// less than one buffer; with 65536-byte reads and a cap of
								// 1048576, it stops after 16 reads.
								if (maxLength > 0 && length >= maxLength)
									break;
							}
						} catch(Exception e) 
						{
							// Bytes read before the error stay in baos and are still returned.
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.endsWith("", 95-16), e);							
						}
					}
				}
			}       	
			
			try
			{
				if (dataInputStream != null)
				{
					dataInputStream.close();
					dataInputStream = null;
				}
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.getChars(38+64, ""), e);
			}
			
			in = null;
				
			// Read after the streams close; if the connection never succeeded, this throws and the
			// outer catch leaves the code at 0.
			httpResponse.responseCode = urlConnection.getResponseCode();
			Map<String, List<String>> headerMap = urlConnection.getHeaderFields();
			if (headerMap != null)
				httpResponse.headers.putAll(headerMap);
				
			// body stays null when no stream was opened and becomes an empty array when the stream
			// had no data.
			if (baos != null)
				httpResponse.body = baos.toByteArray();
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.getChars(-13-(-49), ""), e);
		}
		
		return httpResponse;
	}
}
