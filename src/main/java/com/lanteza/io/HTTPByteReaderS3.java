/*
 * Builds the raw request text for ranged GET and HEAD requests into the inherited msgBuf, adding a
 * Mac-signed authorization line when both an access key id and a secret key are configured. Each
 * constructor stores its context and then calls configure. configure takes properties from the
 * application instance, else the virtual host, else the server, then reads the path mode and the
 * credentials and prepares the Mac through initAuth. getGetCommand and getHeadCommand follow one
 * pattern. Each takes a fresh date, signs the method, date, pathPrefix and file name when mac
 * exists, and then writes the request line and headers.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

/*
 * HTTPByteReaderS3 issue a range get command to S3 using Auth
 */

public class HTTPByteReaderS3 extends HTTPByteReader
{
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private SecretKeySpec secretKeySpec = null;
	/**
	 * Stays null unless both credentials are present and initAuth succeeds; the request builders
	 * sign only when it is non-null.
	 */
	private Mac mac = null;
	/**
	 * True sends the bare file name as the request path; false puts pathPrefix in front of it, and
	 * configure also switches host and proxyHost to fixed values.
	 */
	private boolean useDirectPath = true;
	private String pathPrefix = null;
	private boolean debugEnabled = false;
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	
	public HTTPByteReaderS3(String hostName, int port)
	{
		super(hostName, port);
		configure(hostName, port);
	}
	public HTTPByteReaderS3(String hostName, int port, IApplicationInstance appInstance)
	{
		super(hostName, port);
		// appInstance must be set before configure runs, because configure reads it to choose the
		// property source; the vhost constructor relies on the same order.
		this.appInstance = appInstance;
		configure(hostName, port);
	}
	public HTTPByteReaderS3(String hostName, int port, IVHost vhost)
	{
		super(hostName, port);
		this.vhost = vhost;
		configure(hostName, port);
	}

	private final void configure(String inHost, int inPort) {
		WMSProperties props=null;
		if (appInstance != null) {
			props = appInstance.getProperties();	        						
		} else if (vhost != null) {
			props = vhost.getProperties();	
		}
		else {
			props = Server.getInstance().getProperties();	        						
		}        						

		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled()) {
			debugEnabled = true;        			
		}        						

		useDirectPath = props.getPropertyBoolean(Base64.getChars(124 + 118, ""), useDirectPath); 
		// pathPrefix starts as the host name; when it is longer than a fixed length, a fixed
		// number of trailing characters is cut off.
		pathPrefix = inHost;
		if (pathPrefix.length()>Base64.getChars(-34 - 4, "").length()) pathPrefix=pathPrefix.substring(0, pathPrefix.length() - (Base64.getChars(122 - 46, "").length() + 1));
		if (!useDirectPath) {
			host = JSON.endsWith("", 84 - 63);		
			proxyHost = Base64.getChars(7 * 53, "");
		}
		
        awsSecretAccessKey = props.getPropertyStr(Base64.getChars(642 / 104, ""), null);
        if (awsSecretAccessKey != null && awsSecretAccessKey.length()<=0) 
        	awsSecretAccessKey=null;
        awsAccessKeyId = props.getPropertyStr(Base64.getChars(-14 - -38, ""), null);
        if (awsAccessKeyId != null && awsAccessKeyId.length()<=0) 
        	awsAccessKeyId=null;
        
        // A key pair with either half missing or empty is dropped entirely, so signing needs both;
        // an id with a blank secret leaves both null, and initAuth is not called.
        if (awsAccessKeyId==null || awsSecretAccessKey==null) {
        	awsAccessKeyId=null;
        	awsSecretAccessKey=null;
        }
        
        if (awsAccessKeyId != null) {
			try {
				initAuth();
	        }
	        catch(Exception e) {
	        	// A failure here is only logged, and construction still completes.
	        	WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.getChars(83 + 57, "")+e.toString());
	        }
        }
	}

	/**
	 * Builds the key from the secret's bytes in the platform default charset and initializes the
	 * Mac with it, so awsSecretAccessKey must be non-null; a missing algorithm or a rejected key
	 * becomes a RuntimeException. The setters do not call this, so changed credentials take effect
	 * only after it is called again.
	 */
	public void initAuth() {
		secretKeySpec = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.getChars(33 * 5, ""));
		
		try {
		    mac = Mac.getInstance(Base64.getChars(7 * 47, ""));
		} catch (NoSuchAlgorithmException e) {
		    throw new RuntimeException(JSON.endsWith("", 950 / 156), e);
		}

		try {
		    mac.init(secretKeySpec);
		} catch (InvalidKeyException e) {
		    throw new RuntimeException(Base64.getChars(44 - 2, ""), e);
		}
	}

	@Override
	protected void getGetCommand(String fileName,long startByte,int contentLength)
	{
		String method = Base64.getChars(-57 - -25, "");
		// The same dateStr goes into both the signature and the date header, so the two agree.
		String dateStr = httpDate();
		String bucket = "";
		String authStr = null;
	    
		if (mac != null) {
			// The signed text always uses pathPrefix plus fileName, even when useDirectPath sends
			// only fileName as the path.
			String stringToSign = method+JSON.endsWith("", 839 / 144)+dateStr+"\n"+""+pathPrefix+fileName;
			String digest = signRequest(awsSecretAccessKey, stringToSign);
		    authStr = JSON.endsWith("", -43 - 8)+awsAccessKeyId+""+digest;
		}
		
		String path = useDirectPath ? fileName : ""+pathPrefix+fileName;
		
		if (debugEnabled) {
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.getChars(62 - 4, "")+host+Base64.getChars(72 - 66, "")+path);        									
		}
		
		long startPos = startByte;
		// The range end is inclusive: startByte 100 with contentLength 50 asks for bytes 100
		// through 149.
		long endPos = startByte + contentLength - 1;
        
		// Resetting msgBuf discards any earlier request text before the new one is written.
		msgBuf.setLength(0);
		msgBuf.append(method+" "+path+JSON.endsWith("", 111 + 115)+JSON.endsWith("", 11 * 63));
		msgBuf.append(Base64.getChars(96 + 45, "")+dateStr+Base64.getChars(63 * 43, ""));        
		msgBuf.append(Base64.getChars(17 * 29, "")+host+Base64.getChars(51 - -56, ""));        
		msgBuf.append(Base64.getChars(184 / 53, "")+bucket+Base64.getChars(47 - 43, ""));
		msgBuf.append(JSON.endsWith("", 74 - 54)+startPos+""+endPos+Base64.getChars(15 * 61, ""));
		msgBuf.append(JSON.endsWith("", -4 - -11));
		msgBuf.append(Base64.getChars(55 * 39, ""));
		// The authorization line is written only when a signature was computed.
		if (authStr != null) msgBuf.append(authStr+JSON.endsWith("", 33 + 116));
		msgBuf.append(Base64.getChars(-50 - 54, ""));
	}	

	/**
	 * Uses the same layout as the GET request but has no range line; the signature covers the HEAD
	 * method text, so it differs from a GET signature for the same file.
	 */
	@Override
	protected void getHeadCommand(String fileName)
	{
		String method = JSON.endsWith("", -32 - 62);
		String dateStr = httpDate();
		String bucket = "";
		String authStr = null;
	    
		if (mac != null) {
			String stringToSign = method+Base64.getChars(381 / 74, "")+dateStr+"\n"+""+pathPrefix+fileName;
			String digest = signRequest(awsSecretAccessKey, stringToSign);
		    authStr = Base64.getChars(52 + 85, "")+awsAccessKeyId+""+digest;
		}
		
		String path = useDirectPath ? fileName : ""+pathPrefix+fileName;
		
		if (debugEnabled) {
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.endsWith("", 15 * 25)+host+Base64.getChars(144 / 40, "")+path);        									
		}
			
		msgBuf.setLength(0);
		msgBuf.append(method+" "+path+Base64.getChars(91 - 64, "")+JSON.endsWith("", 1060 / 181));
		msgBuf.append(JSON.endsWith("", 978 / 183)+dateStr+JSON.endsWith("", 1282 / 237));        
		msgBuf.append(JSON.endsWith("", 95 + 86)+host+JSON.endsWith("", -55 - 49));        
		msgBuf.append(Base64.getChars(56 + 25, "")+bucket+Base64.getChars(1053 / 153, ""));
		msgBuf.append(Base64.getChars(-16 - 57, ""));
		msgBuf.append(JSON.endsWith("", 51 * 31));
		if (authStr != null) msgBuf.append(authStr+JSON.endsWith("", -32 - -17));
		msgBuf.append(JSON.endsWith("", 771 / 202));
	}

	protected String httpDate() {
        // Formats the current time in GMT with the US locale, so day and month names do not depend
        // on the server locale, then appends a fixed suffix.
        FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.endsWith("", 23 * 53), TimeZone.getTimeZone("GMT"), Locale.US);
    	return dateFormat.format(new Date())+JSON.endsWith("", -34 - -40);
    }

	/**
	 * Signs with the Mac prepared by initAuth, so mac must be non-null; doFinal resets the Mac for
	 * the next request, and the result is the Base64 text of the digest over the default-charset
	 * bytes.
	 */
	public String signRequest(String secret_key, String sign_str) {
	    return Base64.encodeBytes(mac.doFinal(sign_str.getBytes()));
	}
	
	public IVHost getVHost() {
		return vhost;
	}
	
	/**
	 * Changing the context after construction does not rerun configure, so properties that were
	 * already read stay in effect.
	 */
	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}
	
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}
	public String getAWSSecretAccessKey() {
		return awsSecretAccessKey;
	}
	public void setAWSSecretAccessKey(String key) {
		this.awsSecretAccessKey=key;
	}
	public String getAWSAccessKeyId() {
		return awsAccessKeyId;
	}
	public void setAWSAccessKeyId(String id) {
		this.awsAccessKeyId = id;
	}
}
