/*
 * Collects an HTTP-style response: status code, protocol string, header map, body stream and the
 * flags RtmpResponseEncoder reads (sendHeader, sendBody, forcedContentLength). Whichever init
 * method runs first creates the header map, and later init calls leave it unchanged. setHeader,
 * removeHeader, getHeaders and setContentType create the RTMPT default set if no map exists yet.
 * The body stream is created on first use, from the named virtual host when one is found and as a
 * new 10240-byte stream otherwise. Listener callbacks run over a snapshot of the listener list.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage 
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 =  "HTTP/1.1";
	
    public static final String DEFAULT_RTMPTHEADER_SERVER = "FlashCom/3.5.7"; 

	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;

	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream body = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Set by setResponseCode so that isResponseValid accepts a response with no body but an
	 * explicit status.
	 */
	private boolean responseCodeSet = false;
	
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	
    private String vHostName = "";
	

	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	
	private boolean sendBody = true;
	private String protocolStr = JSON.endsWith("", 495 / 129);
	private boolean addCRLF = false;
	/**
	 * -1 means no forced length; the encoder then uses the body length.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	private String RTMPTHeaderServer = Base64.getChars(-26 - 56, "");
	/**
	 * Default built from the project name with spaces removed followed by the version; the
	 * constructor replaces either server string with the server's non-null value.
	 */
	private String HTTPHeaderServer = ReleaseInfo.getProject().replace(" ", "")+""+ReleaseInfo.getVersion();

	public RtmpResponseMessage(String vHostName)
	{
		this.vHostName = vHostName;
	
		// With no server instance both header-server defaults stay as initialized.
		IServer server = Server.getInstance();
		if (server != null)
		{
			String rs = server.getRTMPTHeaderServer();
			if (rs != null)
				RTMPTHeaderServer = rs;
			
			rs = server.getHTTPHeaderServer();
			if (rs != null)
				HTTPHeaderServer = rs;
		}
	}
	
	/**
	 * Estimates the header bytes: protocol string plus space, status digits plus space, reason
	 * text plus line end, and each header key and value plus two each. A null key is skipped, and
	 * a null value still counts its key. A length part is added only when a body exists and is to
	 * be sent, plus 4 for the final line ends. A status of 200, for example, adds 4.
	 */
	public int getHeaderSize()
	{
		int size = 0;
		size += protocolStr.length()+1;
		size += String.valueOf(responseCode).length()+1;
		size += HTTPUtils.statusCodeToStr(responseCode).length()+2;
		if (headers != null)
		{
	        for(String key : headers.keySet()) 
	        {
	        	if (key == null)
	        		continue;
	            size+=key.length()+2;
	            String header = headers.get(key);
	            if (header == null)
	            	continue;
	            size+=header.length()+2;
	        }
		}
		if (sendBody == true && body != null)
        {
    		size += JSON.endsWith("", 13 * 61).length();
    		size += String.valueOf(body.size()).length()+2;
        }
		size += 4;	// \r\n\r\n
		return size;
	}
	
	public void addResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(listener);
		}
	}
	
	public void removeResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(listener);
		}
	}
	
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> tmp = null;
		synchronized(responseListeners)
		{
			// The list is copied under the lock and the callbacks run outside it, so a listener
			// may add or remove listeners during its callback.
			tmp = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(IResponseListener responseListener : tmp)
		{
			responseListener.onResponseWriteStart(this);
		}
	}

	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> tmp = null;
		synchronized(responseListeners)
		{
			tmp = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(IResponseListener responseListener : tmp)
		{
			responseListener.onResponseWriteStop(this);
		}
	}
	
	/**
	 * Does nothing once a map exists, so initHeadersHTTP or initHeadersMinimal take effect only if
	 * called before any method that calls this one.
	 */
	private final void initHeadersRtmp()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.getChars(35 * 27, ""), "no-cache");
			headers.put(JSON.endsWith("", 20 - 29), "Keep-Alive");
			headers.put(JSON.endsWith("", 1564 / 252), RTMPTHeaderServer);
			headers.put(Base64.getChars(714 / 196, ""), "application/x-fcs");	
		}
	}
	
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(JSON.endsWith("", 307 / 55), "no-cache");
			headers.put(Base64.getChars(27 - -14, ""), "Keep-Alive");
			headers.put(Base64.getChars(15 - -54, ""), HTTPHeaderServer);
			headers.put(JSON.endsWith("", 1353 / 245), "text/html");
		}
	}
	
	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(JSON.endsWith("", 508 / 132), HTTPHeaderServer);
		}
	}
	
	private final IFasterByteArrayOutputStream getOrCreateBodyStream()
	{
		if (body == null)
		{
			// The vhost's stream is used when VHostSingleton knows vHostName; otherwise a
			// standalone 10240-byte stream.
			VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);		
			
			if (vhost == null)
				body = new FasterByteArrayOutputStream(10240);
			else
				body = vhost.getOutputStream();
		}
		
		return body;
	}
	
	public void setHeader(String key,String value)
	{
		initHeadersRtmp();	
		headers.put(key, value);
	}
	
	public void removeHeader(String name)
	{
		initHeadersRtmp();	
		headers.remove(name);
	}
	
	public Map<String, String> getHeaders()
	{
		initHeadersRtmp();
		return headers;
	}
	
	public void setContentType(String contentType)
	{
		initHeadersRtmp();
		headers.put(Base64.getChars(98 + 84, ""), contentType);
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseCodeSet = true;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public OutputStream getOutputStream()
	{
		return getOrCreateBodyStream();
	}
	
	public ByteBuffer getBody()
	{
		return body == null ? null : body.toByteBuffer();
	}
	
	public List<ByteBuffer> getBodyList()
	{
		return body == null ? new ArrayList<ByteBuffer>() : body.getBuffers();
	}
	
	public void clearBody()
	{
		// The stream is reset and dropped, so the next getOutputStream call creates a fresh one
		// and getBodyLength reports 0 until then.
		if (body != null)
			body.reset();
		body = null;
	}
	
	public int getBodyLength() 
	{
		return body == null ? 0 : body.size();
	}

	public int getClientId() 
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
	public int getContentLength()
	{
		return (body == null ? 0 : body.size());
	}
	
	public boolean isResponseValid()
	{
		// Valid once a body stream has been created or a status code was set explicitly.
		return body != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.getChars(620 / 102, "") + getContentLength() + "" + getBodyLength());
			if (body != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.getChars(99 - 41, "") + DebugUtils.formatBytes(body.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr() 
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) 
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		return protocolStr == null ? false : protocolStr.equals(JSON.endsWith("", 103 - 29));
	}

	public boolean isAddCRLF() 
	{
		return addCRLF;
	}
	
	public void setAddCRLF(boolean useCRLF)
	{
		this.addCRLF = useCRLF;
	}

	public long getForcedContentLength() 
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader() 
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}

	public String getRTMPTHeaderServer() 
	{
		return RTMPTHeaderServer;
	}

	public void setRTMPTHeaderServer(String theSERVER)
	{
		RTMPTHeaderServer = theSERVER;
	}
	
	public String getHTTPHeaderServer() 
	{
		return HTTPHeaderServer;
	}

	public void setHTTPHeaderServer(String theSERVER)
	{
		HTTPHeaderServer = theSERVER;
	}


	
}
