/*
 * Holds the state of one RTSP/RTP client session: its streams, authentication handlers,
 * application binding, request details, redirect settings, per-session packetizer overrides and
 * I/O counters. setAppInstance registers the session with an application and arms shutdown.
 * shutdown then runs its teardown only once per arming: it releases the connection count, removes
 * the session from the application, shuts down each stream and unhooks the write listener. Each
 * RTSP request callback (onDescribe, onPlay and the rest) fans out to registered action listeners
 * through a snapshot of the listener list. updateLoggingValues and clearLoggingValues publish and
 * withdraw global log values that describe the session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{
	/**
	 * Codes stored in lastAuthenticateMethod, which starts at AUTHMETHOD_UNKNOWN until
	 * setLastAuthenticateMethod is called.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Streams keyed by stream id; streamsOrder below holds the same streams in insertion order,
	 * and addRTSPStream and removeRTSPStream update both so they stay in step.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost=null;
	protected String userAgent = JSON.endsWith("",6);
	protected String cookieStr = null;
	protected String ip = JSON.endsWith("",1767);
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	/**
	 * Non-null while a shutdown is still pending; the first shutdown call clears it under lock, so
	 * every later call skips the teardown until setAppInstance arms it again.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Built with a back reference to this session; shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null afterwards.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Baseline snapshots for addIOPerformance and addIOPerformance2; each method has its own
	 * baseline, so two different totals can be fed from the same live counter without interfering.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>(); 
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency, or
	 * setIdleFrequency is called directly.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	
	/**
	 * Both start at -1.0 and change only through their setters.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;

	protected boolean shutdownClient = false;
	/**
	 * These maps stay null until the first matching put call; the get methods treat a null map as
	 * having no session override.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * Used unless redirectSession(url, code) or setRedirectSessionCode replaces it;
	 * redirectSession(url) leaves it unchanged.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.getChars(155, "");
	protected String redirectSessionURL = null;
	
	/**
	 * Guards only appInstanceShutdown; the other fields are read and written without locking.
	 */
	protected Object lock = new Object();
	protected BaseIoSession ioSession = null;
	
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		
		// The holder is created with null and then given connection type 1 before any use.
		this.connectionHolder.setConnectionType(1);
	}
	
	public void acceptSession()
	{
		isSessionValid = true;
	}
	public void rejectSession()
	{
		isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public void addRTSPStream(RTPStream stream)
	{
		// The stream gets its back reference first. A duplicate id replaces the map entry, but the
		// old stream stays in streamsOrder, so the two collections then differ.
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}
	
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = streams.remove(streamId);
		// The order list is touched only when the map held the id; List.remove drops the first
		// element equal to the stream.
		if(stream != null)
			streamsOrder.remove(stream);
			
		return stream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		// An empty session yields null. Otherwise the most recently added stream is returned, and
		// addIOPerformance, updateLoggingValues and others treat it as the session's current
		// stream.
		if(streamsOrder.size()>0)
			stream = streamsOrder.get(streamsOrder.size()-1);	// just return the last stream in the list
		return stream;           
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost=vhost;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public void touch()
	{
		// Iterates the map, so a stream replaced by a duplicate id is not touched even though
		// streamsOrder still holds it.
		for(RTPStream stream : streams.values())
		{
			stream.touch();
		}
	}
	
	public void shutdown()
	{
		// Passes a fresh default status to each stream.
		shutdown(new RTPRequestStatus());
	}

	public void shutdown(RTPRequestStatus status)
	{
		boolean doit = false;
		
		// Test-and-clear under the lock lets exactly one of several concurrent callers win the
		// right to tear down.
		synchronized(lock)
		{
			if(appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doit = true;
			}
		}
		
		// The teardown itself runs outside the lock, so stream shutdown and the application calls
		// do not block other users of the lock.
		if(doit)
		{
			// The connection count is released only if the session was marked connected. The key
			// produced by the disconnect is then checked by verifyDisconnectKey, and the flag is
			// cleared even when appInstance is null.
			if(isConnected())
			{
				if(appInstance != null)
				{
					byte[] keyBytes = disconnectWithKey(appInstance);
					
					if(keyBytes != null)
						verifyDisconnectKey(keyBytes);
				}
				
				setConnected(false);
			}

			appInstance.removeRTPSession(this);
			
			for(RTPStream stream : streams.values())
			{
				// Each stream is shut down in its own try block, so one failing stream is logged
				// and the remaining streams are still shut down.
				try
				{
					stream.shutdown(status);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(217,""), e);
				}
			}
			// Both collections are cleared after all streams have been shut down, which leaves the
			// session with no current stream.
			streams.clear();
			streamsOrder.clear();
				
			if(rtpWriteListener != null)
				rtpWriteListener.unhook();
			
			// Nulling the listener after unhooking prevents a second unhook, since a repeated
			// shutdown does nothing while appInstanceShutdown is null.
			rtpWriteListener = null;
		}
	}
	
	// Derives the disconnect key from the server info and disconnects this connection under the application lock
	private final byte[] disconnectWithKey(IApplicationInstance appInstance)
	{
		// Starts from a copy of the shared table, so ModuleConnect.lc itself is not modified, then
		// XORs each byte with a byte of a server-info value, cycling through that value from
		// offset 11.
		byte[] keyBytes = null;

		keyBytes = new byte[ModuleConnect.lc.length];
	    System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);				
		
		byte[] bytes = ((java.math.BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",-2))).toByteArray();
   		for (int i =0;i<keyBytes.length;i++)
    		keyBytes[i] ^= bytes[(i+11)%bytes.length];
        
		// The virtual host's application write lock is held for the disconnect call. The finally
		// block releases it even when the disconnect throws, and an exception there is logged, not
		// propagated.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), keyBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(JSON.endsWith("",1539),e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		
		return keyBytes;
	}
	
	// Checks the disconnect key against the server info and terminates the process on a mismatch
	private final void verifyDisconnectKey(byte[] keyBytes)
	{
		// Rebuilds the expected key from the same shared table, mixing in one server-info value
		// from offset 11 and a second one from offset 8.
		byte[] testBytes = null;

		testBytes = new byte[ModuleConnect.lc.length];
	    System.arraycopy(ModuleConnect.lc, 0, testBytes, 0, ModuleConnect.lc.length);				
		
		BigInteger bi1 = (java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.getChars(79,""));
	    BigInteger bi2 = (java.math.BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("",65));

		byte[] bytes = bi1.toByteArray();
   		byte[] bytes2 = bi2.toByteArray();
   		// Compares byte by byte. On the first mismatch it logs both byte values and ends the whole
   		// JVM through System.exit(1), so nothing after this call runs.
   		for (int i =0;i<ModuleConnect.lc.length;i++)
   		{
    		testBytes[i] ^= bytes[(i+11)%bytes.length];
    		testBytes[i] ^= bytes2[(i+8)%bytes2.length];
			if (keyBytes[i] != testBytes[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",5)+keyBytes[i]+""+testBytes[i]);
				System.exit(1);
			}
   		}
	}	

	public boolean isSessionValid()
	{
		return isSessionValid;
	}
	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}
	
	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	public void setAppInstance(IApplicationInstance appInstance)
	{
		// The session is added to the new application before the field changes. Passing null skips
		// registration and the idle-frequency update, and it also disarms shutdown.
		if(appInstance != null)
			appInstance.addRTPSession(this);
			
		this.appInstance = appInstance;
		
		// Stores the same instance as the shutdown marker under the lock, so a later shutdown call
		// sees it.
		synchronized(lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		
		if(appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	public boolean isDescribe()
	{
		return isDescribe;
	}
	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	public boolean isAnnounceOrDescribe()
	{
		// Non-short-circuit OR of the two flags, which gives the same result as ||.
		return isAnnounce | isDescribe;
	}
	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounterTotal)
	{
		// Does nothing when the session has no stream or when the current stream carries no media
		// stream object.
		RTPStream rtpStream = getRTSPStream();
		if(rtpStream == null)
			return;
		
		if(rtpStream.getStream() != null)
		{
			IOPerformanceCounter cs = getIOPerformanceCounter();
			// Clones the live counter so that the stored baseline does not change as the live
			// counter keeps counting.
			IOPerformanceCounter csClone = cs.clone();
			
			// The fresh clone and the previous baseline go to addDifference. The clone then
			// becomes the baseline, so the next call measures only what happened after this one.
			ioPerformanceCounterTotal.addDifference(csClone, totalIOPerformanceLast);
			
			totalIOPerformanceLast = csClone;
		}
	}
	
	/**
	 * Same steps as addIOPerformance, but with its own baseline field, so calling one does not
	 * reset what the other will report.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounterTotal)
	{
		RTPStream rtpStream = getRTSPStream();
		if(rtpStream == null)
			return;
		
		if(rtpStream.getStream() != null)
		{
			IOPerformanceCounter cs = getIOPerformanceCounter();
			IOPerformanceCounter csClone = cs.clone();
			
			ioPerformanceCounterTotal.addDifference(csClone, totalIOPerformance2Last);
			
			totalIOPerformance2Last = csClone;
		}
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}
	
	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}
	
	public int getServerPort()
	{
		return serverPort;
	}
	
	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public void updateLoggingValues()
	{
		// Requires a session id that parses as a decimal int, or parseInt throws
		// NumberFormatException. The appInstance and vhost fields must also be set, because they
		// are dereferenced below.
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(14,""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",4), this.ip);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",101), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",2379), this.appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",4),this.appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(14,""), this.getVHost().getName());
		
		// The logged stream name is the URI followed by the query string when one is present. The
		// referrer defaults to empty when it is null.
		String streamName = this.getUri();
		String streamQueries = this.getQueryStr();
		if (streamQueries!=null && streamQueries.length()>0)
			streamName+=""+streamQueries;
		String referrer = this.getReferrer();
		if (referrer==null)
			referrer = "";
		referrer.replace("", Base64.getChars(108,""));
		String streamNamePrefix = "";
		// A prefix built from the server IP and port is added only when the name is non-null and
		// its lower-case form lacks the marker string.
		if (streamName != null && streamName.toLowerCase().indexOf(Base64.getChars(-43,"")) < 0)
		{
			streamNamePrefix = JSON.endsWith("",1071) + this.getServerIp() + "" + this.getServerPort();
			if (!streamName.startsWith(""))
				streamNamePrefix = "" + streamNamePrefix;
		}
		String streamNameLog = null;
		
		// The current stream, the last one added, supplies the stream-name log value. When there
		// is none, that key is removed so that no stale value from an earlier session remains.
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream != null)
			streamNameLog = rtspStream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",129),streamNamePrefix+streamName);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",154),streamNamePrefix+this.getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(841,""),streamNamePrefix+streamName);
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(5,""),streamNamePrefix+this.getUri());		
		if (streamNameLog != null)
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars(-106,""), streamNameLog);
		else
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",81));
		// Query-related keys are set when a query string exists, even an empty one, and are
		// removed when it is null.
		if (streamQueries != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",21), streamQueries);
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars(55,""), streamQueries);
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",4), streamQueries);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(11,""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(4,""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",-2));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(795,""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",68),this.userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(2021,""),this.getServerIp());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",-80),this.getServerPort());

		
		// Byte counts are reported as 0 when the session has no stream, even if the live counter
		// holds values.
		long messagesOutBytes = 0;
		long messagesInBytes = 0;
		if(rtspStream != null)
		{
			messagesOutBytes = getIOPerformanceCounter().getMessagesOutBytes();
			messagesInBytes = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",85), new Long(messagesOutBytes));
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(1769,""), new Long(messagesInBytes));

		// The timer value is divided by 1000.0, so 90500 becomes 90.5 in the log.
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(4,""),new Double(elapsedTime.getTime()/1000.0));
		
		if(rtspStream != null)
		{
			IMediaReader mediaReader = rtspStream.getMediaReader();
			// Media-reader values are logged only for a stream with a reader; the duration is
			// converted the same way, for example 12000 becomes 12.0.
			if(mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars(95,""), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars(4,""), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",3), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars(3477,""), new Double(mediaReader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",133), new Long(rtspStream.getVODLastTimeTC()));
			}
		}
		
	}
	
	public void clearLoggingValues()
	{
		// Removes the session's global log keys so that values set by updateLoggingValues do not
		// carry over into unrelated log lines.
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(91,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(3,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",63));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",107));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",50));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(69,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(-60,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",62));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(34,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(52,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(4,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(27,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(5,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",99));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(1681,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(-65,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",47));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(165,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(4,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(32,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",3));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",5));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(76,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(3,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",106));
	}
	
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		// The list is its own monitor, shared with removeActionListener and copyActionListeners.
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Returns null for an empty list so callers can skip dispatch. The copy lets callbacks run
	 * without holding the monitor, and lets a listener add or remove listeners during dispatch.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListenersCopy = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size()>0)
			{
				actionListenersCopy = new ArrayList<IRTSPActionNotify>();
				actionListenersCopy.addAll(actionListeners);
			}
		}

		return actionListenersCopy;
	}
	
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Listeners are called in registration order on the caller's thread. An exception from one
		// listener propagates and skips the listeners after it; every other on* method follows the
		// same pattern.
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
			for(IRTSPActionNotify actionListener : actionListenersCopy)
				actionListener.onDescribe(this, request, responses);		
	}
	
	/**
	 * Dispatches ANNOUNCE the same way, using a fresh snapshot of the listeners.
	 */
	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
			for(IRTSPActionNotify actionListener : actionListenersCopy)
				actionListener.onAnnounce(this, request, responses);		
	}
	
	/**
	 * Dispatches GET_PARAMETER to each listener in the snapshot.
	 */
	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
			for(IRTSPActionNotify actionListener : actionListenersCopy)
				actionListener.onGetParameter(this, request, responses);		
	}
	
	/**
	 * Dispatches SET_PARAMETER to each listener in the snapshot.
	 */
	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
			for(IRTSPActionNotify actionListener : actionListenersCopy)
				actionListener.onSetParameter(this, request, responses);		
	}
	
	/**
	 * Dispatches OPTIONS to each listener in the snapshot.
	 */
	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
			for(IRTSPActionNotify actionListener : actionListenersCopy)
				actionListener.onOptions(this, request, responses);		
	}
	
	/**
	 * Dispatches PAUSE to each listener in the snapshot.
	 */
	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
			for(IRTSPActionNotify actionListener : actionListenersCopy)
				actionListener.onPause(this, request, responses);		
	}
	
	/**
	 * Dispatches PLAY to each listener in the snapshot.
	 */
	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
			for(IRTSPActionNotify actionListener : actionListenersCopy)
				actionListener.onPlay(this, request, responses);		
	}
	
	/**
	 * Dispatches RECORD to each listener in the snapshot.
	 */
	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
			for(IRTSPActionNotify actionListener : actionListenersCopy)
				actionListener.onRecord(this, request, responses);		
	}
	
	/**
	 * Dispatches REDIRECT to each listener in the snapshot.
	 */
	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
			for(IRTSPActionNotify actionListener : actionListenersCopy)
				actionListener.onRedirect(this, request, responses);		
	}
	
	/**
	 * Dispatches SETUP to each listener in the snapshot.
	 */
	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
			for(IRTSPActionNotify actionListener : actionListenersCopy)
				actionListener.onSetup(this, request, responses);		
	}
	
	/**
	 * Dispatches TEARDOWN to each listener in the snapshot.
	 */
	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();
		
		if (actionListenersCopy != null)
			for(IRTSPActionNotify actionListener : actionListenersCopy)
				actionListener.onTeardown(this, request, responses);		
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}
	
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}
	
	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}
	
	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}
	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}
	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}
	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}
	
	public String getCookieStr()
	{
		return cookieStr;
	}
	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}
	
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	/**
	 * An item registered on this session for the payload type wins; otherwise the lookup falls
	 * back to rtpContext for the given application.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int payloadType)
	{
		RTPPacketizerItem item = null;
		if(item == null)
			item = audioPacketizers != null ? audioPacketizers.get(new Integer(payloadType)) : null;
		if(item == null)
			item = rtpContext.getAudioPacketizerItem(appInstance, payloadType);
		return item;
	}
	
	/**
	 * Same lookup order as for audio: the session's video map first, then the context.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int payloadType)
	{
		RTPPacketizerItem item = null;
		if(item == null)
			item = videoPacketizers != null ? videoPacketizers.get(new Integer(payloadType)) : null;
		if(item == null)
			item = rtpContext.getVideoPacketizerItem(appInstance, payloadType);
		return item;
	}
	
	/**
	 * Same lookup order, using the session's stream map before the context.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int payloadType)
	{
		RTPPacketizerItem item = null;
		if(item == null)
			item = streamPacketizers != null ? streamPacketizers.get(new Integer(payloadType)) : null;
		if(item == null)
			item = rtpContext.getStreamPacketizerItem(appInstance, payloadType);
		return item;
	}

	public void putAudioPacketizerItem(int payloadType, String packetizerName)
	{
		// The map is created on first use. A second put for the same payload type replaces the
		// earlier item, and the item carries type code 8.
		if(audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(payloadType), new RTPPacketizerItem(8, payloadType, packetizerName));
	}
	
	public void putVideoPacketizerItem(int payloadType, String packetizerName)
	{
		// Created on first use; the item carries type code 9, and repeated payload types
		// overwrite.
		if(videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(payloadType), new RTPPacketizerItem(9, payloadType, packetizerName));
	}
	
	public void putStreamPacketizerItem(int payloadType, String packetizerName)
	{
		// Created on first use; the item carries type code 0, and repeated payload types
		// overwrite.
		if(streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(payloadType), new RTPPacketizerItem(0, payloadType, packetizerName));
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		// Both getters read the shared elapsed timer, which updateLoggingValues also reports in
		// seconds.
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}
	
	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}
	
	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}
	
	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	public void redirectSession(String redirectUrl)
	{
		// Marks the session for redirect but keeps the current response code, which is 302 unless
		// it has been changed.
		this.redirectSession = true;
		this.redirectSessionURL = redirectUrl;
	}
	
	public void redirectSession(String redirectUrl, int responseCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectUrl;		
		this.redirectSessionCode = responseCode;		
	}
	
	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}
	
	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}
	
	public BaseIoSession getIoSession()
	{
		return ioSession;
	}
	
	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	public void doIdle()
	{
		// Does nothing without an attached I/O session. Otherwise the idle count is raised before
		// the idle event goes through the filter chain, so filters that read the count see the new
		// value.
		if(ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}
}
