/*
 * Pushes a local source stream to a remote RTMP server as a publisher, and reconnects when the
 * link drops or fails validation. A Reconnector task on the vhost thread pool builds a
 * NetConnection, wraps it in a PushPublishRTMPNetConnectionSession and connects. Each step's reply
 * drives the next: the handshake result calls callConnect, and ConnectResult (or the login
 * callbacks when akamaiUserName is set) sends the setup commands and createStream.
 * StreamCreateResult then publishes, and StreamOnStatus registers the publish stream. From then on
 * the NetConnection calls PublishHandler.play, which copies new packets from the source stream's
 * play-packet list, shifting their timecodes and adding metadata and codec configuration.
 * IdleHandler and PingResult check that the link is alive, and any failure goes through
 * resetConnection, which closes the newest session and schedules a new Reconnector; most session
 * and counter state is read and written under `lock`.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.INetConnectionPublisher;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Fields used below but not declared here, such as hostname, port, appInstance, srcStream,
 * srcStreamName, reconnectWaitTime, originalTimecodeThreshold, pushPublishStreamDebug, inetAddr
 * and sendingPerfomance, come from the superclass chain.
 */
public class PushPublishRTMP extends PushPublishBase {
	public static final Class<PushPublishRTMP> CLASS = PushPublishRTMP.class;
	public static final String CLASSNAME = "";
	public static final String CURRENTFMLEVERSION = "";
	public static final String CURRENTFLASHVERSION = "";

	protected boolean rtmpDebugLog = false;
	/**
	 * Holds the millisecond wall-clock time of the last periodic statistics line written by
	 * sendPackets, not a packet count; -1 means the 30 second window has not started, and
	 * Reconnector sets it back to -1 for each new connection cycle.
	 */
	protected long debugLogLastPacketCount = -1;
	protected boolean debugPackets = false;
	
	/**
	 * netconnectToSessionHolder, ioSessionToSessionHolder and sessionOrder index the same live
	 * sessions and are kept in step only by addSession and removeSession under lock; the last
	 * element of sessionOrder is treated as the current session.
	 */
	protected Map<INetConnection, PushPublishRTMPNetConnectionSession> netconnectToSessionHolder = new HashMap<INetConnection, PushPublishRTMPNetConnectionSession>();
	protected Map<IoSession, PushPublishRTMPNetConnectionSession> ioSessionToSessionHolder = new HashMap<IoSession, PushPublishRTMPNetConnectionSession>();
	protected List<PushPublishRTMPNetConnectionSession> sessionOrder = new ArrayList<PushPublishRTMPNetConnectionSession>();
	
	/**
	 * Guarded by its own monitor rather than by lock; notifications iterate over a copy made by
	 * getLocalListeners.
	 */
	protected List<IPushPublishRTMPNotify> listeners = new ArrayList<IPushPublishRTMPNotify>();
	
	/**
	 * Passed as the stream name argument of every release, FC, publish and unpublish command; it
	 * stays null until setDstStreamName is called.
	 */
	protected String dstStreamName = null;
	protected String dstApplicationName = Base64.getChars(35*33, "");
	protected String dstAppInstanceName = JSON.endsWith("", 7*7); 
	
	protected Object lock = new Object();

	/**
	 * When null, the publish command carries only the stream name; otherwise this value is sent as
	 * an extra publish argument.
	 */
	protected String howToPublish = null;
	protected boolean sendFCPublish = false;
	protected boolean sendFCAnnounce = false;
	protected boolean sendReleaseStream = true;
	protected boolean sendStreamCloseCommands = false;
	protected boolean sendOnMetadata = true;
	protected boolean onMetadataToSetDataFrame = true;
	protected boolean sendOriginalTimecodes = true;
	/**
	 * Number of consecutive packets with a negative send timecode that triggers a warning, and a
	 * reset when resetOnTimecodeOutOfOrder is true.
	 */
	protected int timecodesOutOfOrderThreshold = 30;
	/**
	 * Cleared by stopConnecting; once false, Reconnector exits on its next pass and neither
	 * resetConnection nor sessionClosed schedules another attempt, and nothing in this class sets
	 * it back to true.
	 */
	protected boolean tryConnect = true;
	/**
	 * Set in tryToConnect and cleared by Reconnector when it finishes, so at most one Reconnector
	 * is queued for this publisher at a time.
	 */
	protected boolean isReconnectorRunning = false;

	/**
	 * Appended to the application path in the connect object's app and URL properties, ahead of
	 * any extra string passed to callConnect.
	 */
	protected String connectionQueryStr = "";
	protected String connectionFlashVersion = Base64.getChars(3*61, "");
	protected String connectionSwfURL = JSON.endsWith("", 230/49);
	
	protected String connectionPageURL = "";
	
	/**
	 * Key for TEA.decrypt of the token that the server may return in a successful connect
	 * response; the decrypted value is sent back in a follow-up call.
	 */
	protected String secureTokenSharedSecret = "";
	
	/**
	 * A non-null value switches the connect flow to the login path: the handshake registers
	 * SetChallengeResult and SetOriginConnectionInfoResult, and ConnectResult leaves stream setup
	 * to ClientLoginResult.
	 */
	protected String akamaiUserName = null;
	protected String akamaiPassword = null;
	/**
	 * akamaiOriginIp and akamaiOriginPort can be set directly or filled in from the server by
	 * SetOriginConnectionInfoResult; both feed getAkamaiSessionKey and the extra connect
	 * arguments.
	 */
	protected String akamaiOriginIp = null;
	protected Integer akamaiOriginPort = null;

	/**
	 * Milliseconds between link validations made from onIdle; a value of 0 or less turns the
	 * periodic ping off.
	 */
	protected long validationFrequency = 25000; 
	protected int connectionTimeout = 4000;
	
	/**
	 * Time of the most recent connect attempt, used by getReconnectDelay to sleep only the part of
	 * the backoff that has not yet passed; -1 means no wait is needed.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	/**
	 * Stays -1 until the first successful publish sets it to 0; after that each reset and each
	 * close of the current session adds one, and getMessagesFailedCount reports it.
	 */
	protected long connectionResetCount = -1;
	protected boolean connected = false;
	
	/**
	 * Shared with every PublishHandler: it is true at the start of each connection cycle and
	 * becomes false only after at least one metadata packet has been written.
	 */
	protected boolean doSendOnMetaData = true;
	protected boolean removeDefaultAppInstance = false;
	protected boolean resetOnTimecodeOutOfOrder = true;
	
	/**
	 * -1 until disconnect sends close commands. After that, idle validation stops, play sends
	 * nothing, and the connection is stopped either when the publish stream reports its closing
	 * status or when streamCloseWaitTime passes.
	 */
	protected long sendStreamCloseCommandsSendTime = -1;
	protected int streamCloseWaitTime = 5000;
	
	/**
	 * Socket read and write times seen at the last idle check; when both have moved forward since
	 * then, onIdle counts the traffic as proof that the link is alive and skips the ping.
	 */
	protected long lastIdleReadTime = -1;
	protected long lastIdleWriteTime = -1;
	
	protected long totalPacketsSent = 0;
	
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	
	protected long packetsSentAudio = 0;
	protected long packetsSentVideo = 0;
	protected long packetsSentData = 0;
	
	/**
	 * Settings for isReadyToSend: which metadata properties must be present before any media is
	 * sent, and how many milliseconds to wait for them before giving up.
	 */
	protected boolean waitOnMetadataAvailable = true;
	protected boolean waitOnMetadataVideo = true;
	protected boolean waitOnMetadataVideoDatarate = false;
	protected boolean waitOnMetadataAudio = true;
	protected boolean waitOnMetadataAudioDatarate = false;
	protected long waitOnMetadataTimeout = 6000;
	
	/**
	 * Per-connection progress of the metadata wait; resetWaitOnMetadata clears both fields
	 * whenever Reconnector starts a new cycle.
	 */
	protected boolean waitOnMetadataReady = false;
	protected long waitOnMetadataStartime = -1;
	
	/**
	 * When above 0 and no sync timecode is set, the first send starts this many milliseconds of
	 * source media behind the newest packet rather than at the newest keyframe-free position.
	 */
	protected long srcStreamBufferSize = 0;
	protected String bindAddress = null;
	
	protected IPushPublishRTMPAuthProvider rtmpAuthProvider = null;
	
	/**
	 * Extra properties copied into the connect object after the built-in ones, so a key that
	 * matches a built-in property replaces its value.
	 */
	protected Map<String, AMFData> connectMetaData = new HashMap<String, AMFData>();
	
    public long offlineTime;
	/**
	 * onlineTime is the last time play found a stream to publish; play compares it with
	 * offlineTime to reset a connection that has had no publish stream for more than 10 seconds.
	 */
	public long onlineTime  = -1;
	public int outprint = 0;
	public float bytesAvg[] = new float[12];
	protected boolean isSSL = false;
	
	/**
	 * Construction fails with LicensingException unless the server information decoded from
	 * MediaStreamBase.sinfo contains one of two expected substrings.
	 */
	public PushPublishRTMP() throws LicensingException
    {
		super();
		pushPublishType = 1; 
        this.onlineTime = -1;
		try
		{
			// Any failure in this block, such as a missing entry that makes infoKey null or a
			// value of the wrong type, is turned into the same LicensingException, so the object
			// is never built half-checked.
			String serverInfo = (String)MediaStreamBase.sinfo.get("");
			BigInteger infoKey = (BigInteger)MediaStreamBase.sinfo.get("");
			byte[] infoKeyBytes = infoKey.toByteArray();
			String decodedInfo = RTMPRequestAdapter.decodeInfo(infoKeyBytes, serverInfo);
			if(decodedInfo.indexOf(Base64.getChars(114+54, "") + RTMPRequestAdapter.decodeName(ModuleConnect.getN(131))) < 0 && decodedInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 677/102)) + "" + RTMPRequestAdapter.decodeName(ModuleConnect.getN(131))) < 0)
				throw new LicensingException(RTMPRequestAdapter.decodeName(ModuleConnect.getN(0)));
		}
		catch(Exception exception)
		{
			throw new LicensingException(RTMPRequestAdapter.decodeName(ModuleConnect.getN(0)));
		}
		return;
    }	

	/**
	 * Returns the NetConnection of the newest session, or null before the first session is added
	 * or after all sessions are closed.
	 */
	public INetConnection getNetConnection()
	{
		INetConnection netconnection = null;
		
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession psession = getLastSession();
			if (psession != null)
				netconnection = psession.netConnection;
		}
		
		return netconnection;
	}

	/**
	 * The monitor that guards the session indexes, counters and reconnect flags; outside code that
	 * holds it blocks every callback in this class that also takes it.
	 */
	public Object getLock()
	{
		return lock;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public String getHowToPublish() 
	{
		return howToPublish;
	}

	public void setHowToPublish(String howToPublish) 
	{
		this.howToPublish = howToPublish;
	}
	
	public boolean isSendFCPublish() 
	{
		return sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish) 
	{
		this.sendFCPublish = sendFCPublish;
	}
	
	public boolean isSendReleaseStream() 
	{
		return sendReleaseStream;
	}

	public void setSendReleaseStream(boolean sendReleaseStream) 
	{
		this.sendReleaseStream = sendReleaseStream;
	}
	
	/**
	 * Builds one entry per session, holding its position in sessionOrder and the hash code of its
	 * IoSession, in order from oldest to newest.
	 */
	public String getSessionListDebug()
	{
		String sessionList = "";
		
		synchronized(lock)
		{
			int idx = 0;
			for(Iterator iterator = sessionOrder.iterator(); iterator.hasNext(); idx++)
			{
				PushPublishRTMPNetConnectionSession session = (PushPublishRTMPNetConnectionSession)iterator.next();
				sessionList = sessionList + "" + idx + Base64.getChars(61*31, "") + session.session.hashCode() + " ";
			}
		}
		return sessionList + "";
	}
	
	/**
	 * Compares by identity with the IoSession of the newest session, so a callback for an older,
	 * superseded socket returns false.
	 */
	public boolean isCurrentSession(IoSession ioSession)
	{
		boolean isCurrent = false;
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession session = getLastSession();
			if (session != null)
				isCurrent = session.session == ioSession;
		}
		
		return isCurrent;
	}
	
	/**
	 * Returns the most recently added session, or null when the list is empty; the lock is
	 * reentrant, so callers that already hold it can call this safely.
	 */
	public PushPublishRTMPNetConnectionSession getLastSession()
	{
		PushPublishRTMPNetConnectionSession session = null;
		synchronized(lock)
		{
			if (sessionOrder.size() > 0)
				session = sessionOrder.get(sessionOrder.size()-1);
		}
		
		return session;
	}
	
	/**
	 * Adds the session to all three indexes together; if the same NetConnection or IoSession were
	 * added twice, the maps would keep only the later holder while the list kept both entries.
	 */
	public void addSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized(lock)
		{
			sessionOrder.add(session);
			netconnectToSessionHolder.put(session.netConnection, session);
			ioSessionToSessionHolder.put(session.session, session);
			if(rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(34-(-32), "")).append(getContextStr()).append(Base64.getChars(62-24, "")).append(getSessionListDebug()).toString());
		}
	}
	
	/**
	 * List.remove drops only the first matching entry, and the map removals are keyed by the
	 * session's current NetConnection and IoSession.
	 */
	public void removeSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized(lock)
		{
			sessionOrder.remove(session);
			netconnectToSessionHolder.remove(session.netConnection);
			ioSessionToSessionHolder.remove(session.session);
			if(rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 61*61)).append(getContextStr()).append(Base64.getChars(3*5, "")).append(getSessionListDebug()).toString());
		}
	}
	
	public PushPublishRTMPNetConnectionSession getSessionHolderBySession(IoSession session)
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		synchronized(lock)
		{
			sessionHolder = ioSessionToSessionHolder.get(session);
		}
		
		return sessionHolder;
	}

	public PushPublishRTMPNetConnectionSession getSessionHolderByNetConnection(INetConnection netConnection)
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		synchronized(lock)
		{
			sessionHolder = netconnectToSessionHolder.get(netConnection);
		}
		
		return sessionHolder;
	}
	
	/**
	 * Installed on each new NetConnection by Reconnector and bound to that connection's session
	 * holder, so idle checks and ping results always refer to the session that created them.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public IdleHandler(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(31*51, "")).append(getContextStr()).append("").toString());
		}


		/**
		 * Called by the NetConnection when it has been idle. It stops the connection once pending
		 * close commands have waited long enough, and otherwise may start a ping to validate the
		 * link.
		 */
		@Override
		public void onIdle(INetConnection netConnection, IoSession session)
		{
			long currentTime = System.currentTimeMillis();
			long lastValidateTime = netConnection.getLastValidateTime();
			boolean doValidate = true;
			boolean doCheckMissedPings = false;
			
			synchronized(lock)
			{
				// Once close commands have been sent, no more validation happens. For example,
				// with close commands sent at time T and the default 5000 ms wait, an idle call at
				// T+6000 stops the connection.
				if (sendStreamCloseCommandsSendTime >= 0)
				{
					doValidate = false;
					long runTime = currentTime - sendStreamCloseCommandsSendTime;
					if (runTime > streamCloseWaitTime)
					{
						doCheckMissedPings = true;
					}
				}
			}

			// stopConnecting is called after the lock block is left; it takes the lock itself and
			// closes the newest session.
			if (doCheckMissedPings)
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(45*53, "")).append(getContextStr()).append(Base64.getChars(120+98, "")).toString());
				stopConnecting();
			}
			
			if (doValidate)
			{
				notifySessionIdle(pushPublisherSession);
				
				long currReadTime = -1;
				long currWriteTime = -1;

				// The cast requires the concrete NetConnection created by Reconnector; a null
				// IoSession leaves both times at -1, so the traffic shortcut below cannot apply.
				IoSession ioSession = ((NetConnection)netConnection).getSession();
				if (ioSession != null)
				{
					currReadTime = ioSession.getLastReadTime();
					currWriteTime = ioSession.getLastWriteTime();
				}
				
				// A last validate time of 0 means this connection has never been validated, so the
				// first idle call only records the baseline times and sends no ping.
				if (lastValidateTime == 0)
				{
					netConnection.setLastValidateTime(currentTime);
					if (currReadTime > 0)
						lastIdleReadTime = currReadTime; 
					if (currWriteTime > 0)
						lastIdleWriteTime = currWriteTime;
				}
				else if (!netConnection.isValidatingConnection() && validationFrequency > 0 && (currentTime - lastValidateTime) > validationFrequency)
				{
					long pingTime = System.currentTimeMillis();
					boolean doPing = true;
					// Counts as alive only when both the read and the write times have advanced
					// past the last snapshot; a link that only writes, or only reads, still gets
					// pinged.
					if (currReadTime > 0)
					{
						if (currReadTime > lastIdleReadTime)
						{
							if (currWriteTime > 0)
							{
								if (currWriteTime > lastIdleWriteTime)
								{
									lastIdleReadTime = currReadTime; 
									lastIdleWriteTime = currWriteTime;
									doPing = false;
									netConnection.setLastValidateTime(pingTime);
									if(rtmpDebugLog)
										WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 21*31)).append(getContextStr()).append(JSON.endsWith("", 49*47)).toString());
								}
							}
						}
					}
					
					// The validating flag stops the next idle call from sending a second ping
					// while this one is still out; PingResult clears it when the ping succeeds.
					if (doPing)
					{
						if(rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 57*57)).append(getContextStr()).append(JSON.endsWith("", 41*61)).toString());
						
						netConnection.setValidatingConnection(true);
						netConnection.setLastValidateTime(pingTime);
						netConnection.ping(new PingResult(pushPublisherSession, pingTime));
						notifyValidateSession(pushPublisherSession);
					}
				}
			}
		}

		/**
		 * Session open and close events are passed first to the listeners and then to this class's
		 * own handling, which on close may schedule a reconnect.
		 */
		@Override
		public void onSessionOpened(INetConnection netConnection, IoSession session)
		{
			notifySessionOpened(pushPublisherSession);
			sessionOpened(session);
		}

		@Override
		public void onSessionClosed(INetConnection netConnection, IoSession session)
		{
			notifySessionClosed(pushPublisherSession);
			sessionClosed(session);
		}
	}
	
	/**
	 * Handles a server callback that reports the origin to use. The fourth and fifth parameters
	 * are stored as akamaiOriginIp and akamaiOriginPort and change the session key built for the
	 * next challenge response.
	 */
	class SetOriginConnectionInfoResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public SetOriginConnectionInfoResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onCallback(INetConnection pushPublishNetClient, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiSetOriginConnectionInfo(session, function, params);
			
			// params.getInt(4) is boxed, so akamaiOriginPort is non-null from here on and
			// callConnect passes it as an extra argument.
			akamaiOriginIp = params.getString(3);
			akamaiOriginPort = new Integer(params.getInt(4));

			if(rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(430/73, "")).append(getContextStr()).append(JSON.endsWith("", 55*47)).append(akamaiOriginIp).append(JSON.endsWith("", 88-22)).append(akamaiOriginPort).toString());
		}
	}
	
	/**
	 * Handles the server's challenge during the login path: it builds a response from the session
	 * key, the nonce and akamaiPassword, then sends the login call whose reply goes to
	 * ClientLoginResult.
	 */
	class SetChallengeResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public SetChallengeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onCallback(INetConnection pushPublishNetClient, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiSetChallenge(session, function, params);
			String akamaiChallenge = params.getString(3);
			String akamaiNonce = params.getString(4);
			
			// The response is two chained MD5 hashes: first over sessionKey, nonce and password,
			// then over nonce, password and that first hash, so the server can check the password
			// without receiving it.
			String sessionKey = getAkamaiSessionKey(akamaiChallenge);
			String hash = MD5DigestUtils.generateHash(sessionKey + "" + akamaiNonce + "" + akamaiPassword);
			String response = MD5DigestUtils.generateHash(akamaiNonce + "" + akamaiPassword + hash);
						
			if(rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 89-42)).append(getContextStr()).append(Base64.getChars(17*45, "")).append(akamaiChallenge).append(Base64.getChars(96+13, "")).append(akamaiNonce).toString());

			// The ClientLoginResult callback is registered before the login call, so the reply
			// always finds its handler.
			pushPublishNetClient.registerCallback(Base64.getChars(-27+63, ""), new ClientLoginResult(session));
			pushPublishNetClient.call(Base64.getChars(1693/252, ""), null, sessionKey, response);
		}
	}
	
	/**
	 * Passed to NetConnection.connect; it runs once the RTMP handshake finishes and starts the
	 * application-level connect.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public HandshakeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onResult(INetConnection pushPublishNetClient, RequestFunction function, AMFDataList params)
		{
			notifyHandshakeResult(session, function, params);
			// The login callbacks must be registered before callConnect, because the server may
			// send the challenge as soon as it receives the connect.
			if(akamaiUserName != null)
			{
				pushPublishNetClient.registerCallback(JSON.endsWith("", 7+89), new SetChallengeResult(session));
				pushPublishNetClient.registerCallback(Base64.getChars(381/113, ""), new SetOriginConnectionInfoResult(session));
			}
			callConnect(session, null);
		}
	}
	
	/**
	 * Runs when the login reply arrives. On the expected success code it performs the stream setup
	 * that ConnectResult skips whenever akamaiUserName is set.
	 */
	class ClientLoginResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ClientLoginResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onCallback(INetConnection pushPublishNetClient, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiClientLogin(session, function, params);
			
			// getParamObj returns null when the fourth parameter is not an object, in which case
			// nothing further happens and no stream is created.
			AMFDataObj infoObj = getParamObj(params, 3);
			if (infoObj != null)
			{
				String code = infoObj.getString(JSON.endsWith("", 39-(-11)));
				if(rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(30+103, "")).append(getContextStr()).append(Base64.getChars(-25+28, "")).append(code).toString());
				if(code.equals(Base64.getChars(31*45, "")))
				{
					// With sendFCAnnounce the announce command is sent first, optionally preceded
					// by a release of the stream name.
					if (sendFCAnnounce)
					{
						if (sendReleaseStream)
						{
							if(rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(5*53, "")).append(getContextStr()).append(Base64.getChars(513/151, "")).append(dstStreamName).toString());
							pushPublishNetClient.call(Base64.getChars(127-33, ""), null, dstStreamName);
						}
						if(rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(-58-50, "")).append(getContextStr()).append(JSON.endsWith("", 53-2)).append(dstStreamName).toString());
						pushPublishNetClient.registerCallback(JSON.endsWith("", 14+25), new AkamaiFCAnnounceResult(session));
						pushPublishNetClient.call(JSON.endsWith("", 13*3), null, dstStreamName);
					}
					// With sendFCPublish, createStream waits for the FCPublish reply handled by
					// AkamaiFCPublishResult; without it, createStream is called right away.
					if (sendFCPublish)
					{
						if (sendReleaseStream)
						{
							if(rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 571/127)).append(getContextStr()).append(JSON.endsWith("", 184/57)).append(dstStreamName).toString());
							pushPublishNetClient.call(Base64.getChars(14+79, ""), null, dstStreamName);
						}
						
						if(rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", -4-(-35))).append(getContextStr()).append(Base64.getChars(47*51, "")).append(dstStreamName).toString());
						pushPublishNetClient.registerCallback(JSON.endsWith("", 584/95), new AkamaiFCPublishResult(session));
						pushPublishNetClient.call(JSON.endsWith("", 52+58), null, dstStreamName);
					} 
					else 
					{
						if (sendReleaseStream)
						{
							pushPublishNetClient.call(JSON.endsWith("", 44-(-35)), null, dstStreamName);
						}
						pushPublishNetClient.call(JSON.endsWith("", 9*43), new StreamCreateResult(session));
					}
				}
			}
		}
	}
	
	/**
	 * Reply to the announce command on the login path; it only notifies listeners and logs the
	 * returned code.
	 */
	class AkamaiFCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}


		@Override
		public void onCallback(INetConnection pushPublishNetClient, RequestFunction function, AMFDataList params)
		{
			notifyFCAnnounce(session, function, params);
			
			AMFDataObj infoObj = getParamObj(params, 3);
			if (infoObj != null)
			{
				String code = infoObj.getString(Base64.getChars(-23-(-41), ""));
				if(rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(316/71, "")).append(getContextStr()).append(JSON.endsWith("", 53*51)).append(code).toString());
			}
		}
	}
	
	/**
	 * Reply to FCPublish on the login path; only the expected code moves on to createStream, and
	 * any other code leaves the connection without a publish stream.
	 */
	class AkamaiFCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onCallback(INetConnection pushPublishNetClient, RequestFunction function, AMFDataList params)
		{
			notifyFCPublish(session, function, params);
			
			AMFDataObj infoObj = getParamObj(params, 3);
			if (infoObj != null)
			{
				String code = infoObj.getString(JSON.endsWith("", 10-(-22)));
				if(rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(20-17, "")).append(getContextStr()).append(JSON.endsWith("", 240/51)).append(code).toString());
				if(code.equals(JSON.endsWith("", 1367/233)))
				{
					pushPublishNetClient.call(Base64.getChars(49+68, ""), new StreamCreateResult(session));
				}
			}
		}
	}
	
	/**
	 * Handles the createStream reply. It creates the local stream object for the returned id,
	 * records it on the session holder, installs the status callbacks and sends the publish
	 * command.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamCreateResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onResult(INetConnection pushPublishNetClient, RequestFunction function, AMFDataList params)
		{
			notifyStreamCreate(session, function, params);
			// The fourth parameter holds the id the server gave to the new stream; getStream(...,
			// true) returns the stream object for that id on this connection.
			int publishStreamId = params.getInt(3);
			
			IMediaStream pushPublishStream = pushPublishNetClient.getStreams().getStream(pushPublishNetClient, publishStreamId, true);
			
			if(rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(3*45, "")).append(getContextStr()).append(JSON.endsWith("", 761/157)).append(pushPublishStream).toString());
			
			if(pushPublishStream != null)
			{
				synchronized(lock)
				{
					// The holder is looked up by NetConnection rather than taken from the captured
					// session, so a reply that arrives for a connection that has already been
					// removed changes nothing.
					PushPublishRTMPNetConnectionSession holder = getSessionHolderByNetConnection(pushPublishNetClient);
					if (holder != null)
						holder.publishStream = pushPublishStream;
				}
				
				pushPublishStream.setNetConnection(pushPublishNetClient);
				// The status callbacks are registered before publish is sent, so the server's
				// publish status reaches StreamOnStatus.
				pushPublishStream.registerOnStatus(new StreamOnStatus(session));
				pushPublishStream.registerOnPlayStatus(new StreamOnPlayStatus(session));
				if (howToPublish != null)
					pushPublishNetClient.call(Base64.getChars(640/162, ""), pushPublishStream, null, dstStreamName, howToPublish);
				else
					pushPublishNetClient.call(Base64.getChars(-59-(-14), ""), pushPublishStream, null, dstStreamName);
			}
		}
	}
	
	/**
	 * Notifies listeners and logs the code from the second parameter; it does not change any
	 * state.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnPlayStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onCallback(IMediaStream pushPublishStream, RequestFunction function, AMFDataList params)
		{
			notifyStreamOnPlayStatus(session, function, params);
			String code = params.getObject(1).getString(JSON.endsWith("", 41*47));
			if(rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 121+55)).append(getContextStr()).append(JSON.endsWith("", 99-12)).append(code).toString());
		}
	}
	
	/**
	 * Reacts to status messages on the publish stream. A success code makes the stream available
	 * to PublishHandler.play, and another code ends the connection when a close has been
	 * requested.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;

		public StreamOnStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onCallback(IMediaStream pushPublishStream, RequestFunction function, AMFDataList params)
		{
			notifyStreamOnStatus(session, function, params);

			// Status messages with four or fewer parameters are only passed to listeners.
			if (params.size() > 3)
			{
				String code = params.getObject(3).getString(Base64.getChars(713/112, ""));
				if(rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 34-(-1))).append(getContextStr()).append(JSON.endsWith("", 27+56)).append(code).toString());
									
				if(code.equalsIgnoreCase(Base64.getChars(17*33, "")))
				{
					synchronized(lock)
					{
						// Adding the stream to streamsToPublish is what allows play to start
						// sending; until then play sees an empty list and may reset the connection
						// after 10 seconds.
						session.netConnection.addPublishStreams(session.publishStream);
						session.streamsToPublish.add(session.publishStream);
					}
								
					connected = true;
					// Moving -1 to 0 starts reset counting only after the first successful
					// publish, so failures during the initial connect are never reported as failed
					// messages.
					connectionResetCount = (connectionResetCount == -1) ? 0 : connectionResetCount;
								
					// Clearing the backoff means the next failure starts again at 3000 ms instead
					// of continuing from the previous delay.
					reconnectWaitTime = 0;
					setConnectLastSuccess(System.currentTimeMillis());
				}
				else if(code.equalsIgnoreCase(JSON.endsWith("", 69-48)))
				{
					// This code ends the connection only after disconnect has sent close commands;
					// otherwise it is ignored.
					boolean doClose = false;
					synchronized(lock)
					{
						if (sendStreamCloseCommandsSendTime >= 0)
							doClose = true;
					}
					
					if (doClose)
					{
						stopConnecting();
					}
				}
			}
		}
	}
	
	/**
	 * Logs the result parameters when stream debugging is on; it has no other effect.
	 */
	class PublishResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public PublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onResult(INetConnection pushPublishNetClient, RequestFunction function, AMFDataList params)
		{
			if (pushPublishStreamDebug)
			{
				getLogger().info((new StringBuilder()).append(Base64.getChars(22+30, "")).append(params.toString()).toString());
			}
		}
	}
	
	/**
	 * Created for each ping and remembers how much the socket had written, and which write request
	 * was at the head of its queue, when the ping was sent.
	 */
	class PingResult implements INetConnectionPingResult
	{
		protected long startValidateTime = 0;
		protected long startSessionBytesWritten = 0;
		protected long startWriteId = -1;
		
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public PingResult(PushPublishRTMPNetConnectionSession pushPublisherSession, long startValidateTime)
		{
			this.pushPublisherSession = pushPublisherSession;
			this.startValidateTime = startValidateTime;
			IoSession ioSession = ((NetConnection)pushPublisherSession.getNetConnection()).getSession();
			if (ioSession != null)
			{
				// These baselines stay at 0 and -1 when the NetConnection has no IoSession, and at
				// those values the bytes-written override in onResult cannot apply.
				startSessionBytesWritten = ioSession.getWrittenBytes();
				startWriteId = ioSession.getFirstWriteRequestId();
			}
		}
		
		/**
		 * Decides whether a ping result means the link is dead. A failed ping is forgiven when
		 * other evidence shows the link is still working, and a real failure resets the
		 * connection.
		 */
		@Override
		public void onResult(INetConnection netConnection, long elapsedTime, int resultCode, boolean isValid)
		{
			IoSession ioSession = ((NetConnection)netConnection).getSession();
			long currentBytesWritten = 0;
			long currentWriteId = -1;
			
			long lastPingWriteId = ((NetConnection)netConnection).getLastPingWriteId();

			if (ioSession != null)
			{
				currentBytesWritten = ioSession.getWrittenBytes();
				currentWriteId = ioSession.getFirstWriteRequestId();
			}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 54+2)).append(getContextStr()).append(JSON.endsWith("", 16-(-21))).append(isValid).toString());

			// The overrides apply only when no write id was recorded at the previous result, or
			// the head write request has changed since then; if the same request is still at the
			// head of the queue, the failure stands.
			if(!isValid && (lastPingWriteId == -1 || (lastPingWriteId != currentWriteId)))
			{
				// Bytes written since the ping started show that data is still flowing; for
				// example, a baseline of 5000 and a current count of 9000 turn the failed ping
				// into a valid one.
				if (startSessionBytesWritten > 0 && currentBytesWritten > 0 && startSessionBytesWritten != currentBytesWritten)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars(-33-(-2), "")+ netConnection.getClientId()+ Base64.getChars(1100/235, "") + startSessionBytesWritten + "" + currentBytesWritten);
					isValid = true;
				}
				
				// A different last validate time means another validation stamped the connection
				// after this ping started, so this older result is not trusted to condemn the
				// link.
				if (startValidateTime != netConnection.getLastValidateTime())
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars(16-20, "")+ netConnection.getClientId()+ Base64.getChars(-48-(-5), "")+ startValidateTime + "" + netConnection.getLastValidateTime());
					isValid = true;
				}
			}
			
			notifyValidateSessionResult(pushPublisherSession, isValid);
			
			((NetConnection)netConnection).setLastPingWriteId(currentWriteId);

			// On failure the validating flag is left set and resetConnection closes the newest
			// session and schedules a reconnect; on success the flag is cleared and the next check
			// is timed from now.
			if(!isValid)
			{
				WMSLoggerFactory.getLogger(CLASS).warn((new StringBuilder()).append(JSON.endsWith("", -16-(-12))).append(getContextStr()).append(Base64.getChars(39*5, "")).append(Base64.getChars(728/107, "")).append(appInstance.getContextStr()).toString());
				resetConnection();
			}
			else
			{
				if(rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(37*41, "")).append(getContextStr()).append(Base64.getChars(27-(-64), "")).toString());
				netConnection.setValidatingConnection(false);
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Reply to FCPublish on the normal, non-login path; it only notifies listeners and logs the
	 * code, because createStream is sent without waiting for it.
	 */
	class FCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onCallback(INetConnection pushPublishNetClient, RequestFunction function, AMFDataList params)
		{
			notifyFCPublish(session, function, params);
			
			AMFDataObj infoObj = getParamObj(params, 3);
			if (infoObj != null)
			{
				String code = infoObj.getString(JSON.endsWith("", 274/76));
				if(rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(37*37, "")).append(getContextStr()).append(JSON.endsWith("", 968/145)).append(code).toString());
			}
		}
	}
	
	/**
	 * Reply to FCAnnounce on the normal, non-login path; it only notifies listeners and logs the
	 * code.
	 */
	class FCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onCallback(INetConnection pushPublishNetClient, RequestFunction function, AMFDataList params)
		{
			notifyFCAnnounce(session, function, params);
			
			AMFDataObj infoObj = getParamObj(params, 3);
			if (infoObj != null)
			{
				String code = infoObj.getString(Base64.getChars(3*31, ""));
				if(rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 43*7)).append(getContextStr()).append(Base64.getChars(126+5, "")).append(code).toString());
			}
		}
	}
	
	/**
	 * Empty result handler passed with the unpublish command in sendCloseCommands.
	 */
	class FCUnpublishResult extends ModuleBase implements INetConnectionCallResult
	{
		@Override
		public void onResult(INetConnection pushPublishNetClient, RequestFunction function, AMFDataList params)
		{
		}
	}
	
	/**
	 * Handles the reply to connect. On success it sets the client id, answers any secure token,
	 * and, when not on the login path, sends the setup commands followed by createStream.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ConnectResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		@Override
		public void onResult(INetConnection pushPublishNetClient, RequestFunction function, AMFDataList params)
		{
			notifyConnect(session, function, params);
			
			AMFDataObj infoObj = getParamObj(params, 3);
			if (infoObj != null)
			{
				String code = infoObj.getString(JSON.endsWith("", 53-(-30)));
				String desc = infoObj.getString(Base64.getChars(72+68, ""));
				AMFDataObj appStatsObj = infoObj.getObject(Base64.getChars(573/121, ""));
				String appStats = "";
				if (appStatsObj != null)
					appStats = appStatsObj.getString(JSON.endsWith("", 3*29));
				
				if(rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(-3-44, "")).append(getContextStr()).append(JSON.endsWith("", 51-13)).append(code).append(Base64.getChars(21-(-54), "")).append(desc).append(Base64.getChars(500/98, "")).append(appStats).toString());
				
				// The auth provider sees every reply that carries an info object, including
				// failures, before the code is checked.
				if (rtmpAuthProvider != null)
				{
					rtmpAuthProvider.handleConnectResponse(function, params);
				}
				
				if(code.equals(Base64.getChars(-98+111, "")))
				{
					// The server-assigned client id is stored on the NetConnection and later
					// appears in PingResult's debug output.
					pushPublishNetClient.setClientId(infoObj.getInt(JSON.endsWith("", 30-(-38))));
					String secureTokenResponse = infoObj.getString(JSON.endsWith("", 13*59));
					if( secureTokenResponse != null)
					{
						String decryptedSecureTokenResponse = null;
						// A decrypt failure is swallowed and turned into a null result, which only
						// logs a warning; the connect still goes on to stream setup without
						// sending the token back.
						try
						{
							decryptedSecureTokenResponse = TEA.decrypt(secureTokenResponse, secureTokenSharedSecret);
						}catch (Exception e)
						{
						}
						if(decryptedSecureTokenResponse == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(35*61, ""));
						}
						else
						{
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", -39-(-8))).append(getContextStr()).append(JSON.endsWith("", 224/34)).append(decryptedSecureTokenResponse).toString());
							pushPublishNetClient.call(JSON.endsWith("", 102-84), null, new AMFDataItem(decryptedSecureTokenResponse));
						}
					}

					// With akamaiUserName set, setup waits for the login flow started by
					// SetChallengeResult; otherwise release, FCPublish and FCAnnounce are each
					// sent only when enabled, and createStream always follows in the same pass.
					if(akamaiUserName == null)
					{
						if (sendReleaseStream)
						{
							pushPublishNetClient.call(JSON.endsWith("", 19+70), null, dstStreamName);
						}
						if (sendFCPublish)
						{
							pushPublishNetClient.registerCallback(Base64.getChars(59*11, ""), new FCPublishResult(session));
							pushPublishNetClient.call(Base64.getChars(19-4, ""), null, dstStreamName);
						}
						if (sendFCAnnounce)
						{
							pushPublishNetClient.registerCallback(Base64.getChars(518/154, ""), new FCAnnounceResult(session));
							pushPublishNetClient.call(Base64.getChars(39*3, ""), null, dstStreamName);
						}
						pushPublishNetClient.call(JSON.endsWith("", 25-35), new StreamCreateResult(session));
					}
				}
			}
		}
	}
	
	/**
	 * Runs on the vhost thread pool, started only by tryToConnect. It resets per-connection state,
	 * then loops until a connect attempt returns an IoSession or tryConnect is cleared.
	 */
	class Reconnector implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				synchronized(lock)
				{
					// Per-connection counters and flags are reset once per cycle, so statistics
					// and the metadata wait start again for each new connection.
					doSendOnMetaData = true;
					totalPacketsSent = 0;
					debugLogLastPacketCount = -1;
					lastVideoTC = -1;
					lastAudioTC = -1;
					lastDataTC = -1;
					packetsSentAudio = 0;
					packetsSentVideo = 0;
					packetsSentData = 0;
					onlineTime = -1;
					
					resetWaitOnMetadata();
				}
				
				while(true)
				{
					// Sleeps only for the part of the backoff that has not already passed since
					// the last attempt; the sleep happens outside the lock so other callbacks are
					// not blocked.
					int WaitTime = getReconnectDelay(System.currentTimeMillis());
					if (WaitTime > 0)
						Thread.sleep(WaitTime);
					
					PushPublishRTMPNetConnectionSession session = null;
					IoSession ioSession = null;

					synchronized(lock)
					{
						// Checked under the lock after every sleep, so a stopConnecting call made
						// during the wait ends the loop before another connect.
						if (!tryConnect)
						{
							isReconnectorRunning = false;
							return;
						}
						
						// Each attempt uses a fresh NetConnection with the vhost's next connection
						// id; the idle and publish handlers are bound to its new session holder
						// before connecting.
						NetConnection netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
						session = new PushPublishRTMPNetConnectionSession(netConnection, null);
						netConnection.setIdleHandler(new IdleHandler(session));
						netConnection.setPublishHandler(new PublishHandler(session));
						notifyPushPublisherSessionCreate(session);
						notifyConnectStart(session);

						connectLastAttempt = System.currentTimeMillis();
						// The connect runs while the lock is held, so a slow name lookup or
						// connect blocks other lock users for up to the connection timeout.
						ioSession = internalConnect(session);
						
						if (ioSession != null)
						{
							// A session is added to the indexes only after a successful connect,
							// which makes it the current session for getLastSession.
							session.setSession(ioSession);
							addSession(session);
							isReconnectorRunning = false;
							notifyConnectSuccess(session);
							return;
						}
						
						// A failed attempt is closed straight away, so its NetConnection does not
						// linger, and the backoff grows. A warning is logged each time the delay
						// is at its 60000 ms cap.
						closeSession(session);
						bumpReconnectWaitTime();
						if (reconnectWaitTime == 60000)
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", -10-(-50)) + getContextStr() + Base64.getChars(53*29, "") + appInstance.getContextStr());
						else
						{
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(41+85, "") + getContextStr() + Base64.getChars(72-7, "") + reconnectWaitTime + Base64.getChars(86-70, ""));
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(13-28, "")+ appInstance.getContextStr(), e);
			}
			
		}
	}
	
	/**
	 * Supplies media to one NetConnection each time it calls play. Its fields hold per-connection
	 * send state, so a reconnect starts again with a keyframe wait, new codec config packets and a
	 * new timecode offset.
	 */
	class PublishHandler implements INetConnectionPublisher
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		// offset subtracted from the source timecodes so that the destination stream starts near zero when the source stream has origin != 0
		protected long timecodeOffset = -1;
		
		/**
		 * While true, video packets are skipped until the first keyframe; audio and data packets
		 * are not held back.
		 */
		protected boolean waitForKeyFrame = true;
		/**
		 * Sequence number of the last packet examined, whether sent or skipped; the next call
		 * resumes after it, and -1 means start from the selection in sendPackets.
		 */
		protected long lastSeq = -1;
		protected boolean isFirstVideoSend = true;
		protected boolean isFirstAudioSend = true;
		protected byte workBuffer[] = null;
		protected int chunkSize = 0;
		/**
		 * Makes a data-start message go out once, before the first metadata or data packet on this
		 * connection.
		 */
		protected boolean sendDataStart = true;
		
		/**
		 * Counts consecutive packets with a negative send timecode; any packet sent normally sets
		 * it back to 0.
		 */
		protected int totalPacketsZeroTimecode = 0;
		
		public PublishHandler(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		/**
		 * The buffer only grows and is never shrunk, while chunkSize always takes the requested
		 * value; for example, a 4096-byte buffer with a request of 128 is kept, and 128 becomes
		 * the chunk size.
		 */
		protected void checkWorkBuffer(int requestedChunkSize)
		{
			boolean doNew = false;
			
			if (workBuffer == null)
				doNew = true;
			else if (workBuffer.length < requestedChunkSize)
				doNew = true;
			
			if (doNew)
				workBuffer = new byte[requestedChunkSize];
			
			chunkSize = requestedChunkSize;
		}
		
		/**
		 * Writes one packet in chunks through StreamUtils.packetOutput; checkWorkBuffer must have
		 * sized workBuffer and set chunkSize first.
		 */
		protected int sendPacket(OutputStream o, long timecode, AMFPacket packet, AMFObj amfobj, IMediaStream publishStream)
		{
			int sentBytes = 0;
			sentBytes += StreamUtils.packetOutput(o, publishStream, packet, timecode, amfobj, workBuffer, chunkSize);
			
			return sentBytes;
		}
		
		/**
		 * Adds up the gaps between consecutive audio packets and between consecutive video
		 * packets, each gap clamped to 0 to 1000 ms, and returns the larger total. For example,
		 * audio at 0, 23 and 46 gives 46; video at 0 and 2000 gives 1000; the result is 1000.
		 */
		protected long getPlayPacketDuration(List<AMFPacket> playPackets)
		{
			int audioDuration = 0;
			int videoDuration = 0;
			long startAudioTimecode = -1;
			long startVideoTimecode = -1;
			
			int len = playPackets.size();
			for(int i = 0; i < len; i++)
			{
				AMFPacket packet = playPackets.get(i);
				int type = packet.getType();
				long timecode = packet.getAbsTimecode(); 
				switch(type) {
				case 8:
					if (startAudioTimecode >= 0)
					{
						long diff = timecode - startAudioTimecode;
						if (diff < 0)
							diff = 0;
						else if (diff > 1000)
							diff = 1000;
						audioDuration += diff;
					}
					startAudioTimecode = timecode;
					break;
				case 9:
					if (startVideoTimecode >= 0)
					{
						long diff = timecode - startVideoTimecode;
						if (diff < 0)
							diff = 0;
						else if (diff > 1000)
							diff = 1000;
						videoDuration += diff;
					}
					startVideoTimecode = timecode;
					break;
				}
			}
			
			return Math.max(audioDuration, videoDuration);
		}
		
		/**
		 * Sends the source packets that are new since lastSeq to one publish stream and returns
		 * the bytes written. On first use it also chooses a start packet and a timecode offset.
		 */
		protected int sendPackets(INetConnection pushPublishNetClient, OutputStream o, IMediaStream publishStream, long seekargs[])
		{
			int sendBytes = 0;
			
			// srcStream is preferred; otherwise the stream is looked up by name on each call, so a
			// source that has not been published yet simply sends nothing.
			IMediaStream stream = srcStream;
			if (stream == null)
				stream = appInstance.getStreams().getStream(srcStreamName);
			
			if (stream != null)
			{
				List<AMFPacket> playPackets = stream.getPlayPackets();
				if (playPackets != null)
				{
					int len = playPackets.size();
					// Nothing is sent until isReadyToSend accepts the current metadata, or its
					// timeout has passed.
					if (len != 0 && isReadyToSend(stream, playPackets.get(len-1)))
					{
						long firstSeq = playPackets.get(0).getSeq();
						// The resume index comes from sequence numbers, which assumes the list
						// holds consecutive sequence values. For example, first seq 100 and
						// lastSeq 104 give index 5; if older packets were trimmed so the first seq
						// is 110, the negative value is clamped to 0 and the missed packets are
						// skipped.
						int startIdx = lastSeq == -1 ? 0 : (int)(lastSeq - firstSeq + 1);
						if (startIdx < 0)
							startIdx = 0;

						if (startIdx < len)
						{
							// The start search runs only until an offset is chosen; it walks from
							// the newest packet backwards and considers only audio (8) and video
							// (9) packets.
							if (timecodeOffset == -1)
							{
								// find the packet to start sending from
								long lastSrcAudioTC = -1;
								long lastSrcVideoTC = -1;
								int bufferSizeAudio = 0;
								int bufferSizeVideo = 0;
								boolean bufferSizeFull = false;
								
								for(int i = len-1; i >= 0; i--)
								{
									AMFPacket packet = playPackets.get(i);
									int m_type = packet.getType();
									if ((m_type == 9) || (m_type == 8))
									{
										// In sync mode, packets newer than syncTimecode are
										// skipped, and so are packets of the other type when
										// syncPacketType is non-zero; the first match walking
										// backwards becomes the start.
										if (syncTimecode >= 0)
										{
											if (packet.getAbsTimecode() > syncTimecode || (syncPacketType != 0 && syncPacketType != m_type))
												continue;
										}
										else if (srcStreamBufferSize > 0 && !bufferSizeFull)
										{
											// In buffer mode the gaps between successive packets
											// of each type are added walking backwards, each
											// clamped to 0 to 10000 ms. For example, with a 3000
											// ms target and video every 1000 ms from 10000, the
											// start is the packet at 7000.
											long srcTC = packet.getAbsTimecode();
											switch (m_type)
											{
												case 8:
													if (lastSrcAudioTC >= 0)
													{
														long value = lastSrcAudioTC - srcTC;
														if (value < 0)
															value = 0;
														else if (value > 10000)
															value = 10000;
														bufferSizeAudio += value;
													}
													lastSrcAudioTC = srcTC;
													break;
												case 9:
													if (lastSrcVideoTC >= 0)
													{
														long value = lastSrcVideoTC - srcTC;
														if (value < 0)
															value = 0;
														else if (value > 10000)
															value = 10000;
														bufferSizeVideo += value;
													}
													lastSrcVideoTC = srcTC;
													break;
											}
											
											long bufferSize = Math.max(bufferSizeAudio, bufferSizeVideo);
											// If the list does not yet hold enough media for the
											// target buffer, the loop ends without choosing a
											// start, timecodeOffset stays -1, and a later call
											// tries again once more packets exist.
											if (bufferSize < srcStreamBufferSize)
												continue;
											bufferSizeFull = true;
										}
										
										// The sync settings are one-shot: they are cleared as soon
										// as a start packet is chosen, so later reconnects pick
										// their start normally unless they are set again.
										startIdx = i;
										syncTimecode = -1;
										syncPacketType = 0;
										
										// With a threshold, the offset is rounded down to a
										// multiple of it; for example, a source timecode of
										// 1234567 and a threshold of 100000 give an offset of
										// 1200000, so the first send timecode is 34567.
										if (originalTimecodeThreshold > 0)
										{
											long srcTC = packet.getAbsTimecode();
											timecodeOffset = srcTC - (srcTC % originalTimecodeThreshold);
											if (pushPublishStreamDebug)
												WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 402/67)).append(getContextStr()).append(Base64.getChars(49*23, "")).append(timecodeOffset).toString());
										}
										else
											timecodeOffset = packet.getAbsTimecode();
										break;
									}
								}
							}
											
							if (timecodeOffset >= 0)
							{
								AMFObj amfAudioObj = pushPublishNetClient.getRespAMFAudioObj(publishStream);
								AMFObj amfVideoObj = pushPublishNetClient.getRespAMFVideoObj(publishStream);
								AMFObj amfDataObj = pushPublishNetClient.getRespAMFDataObj(publishStream);
						
								// The chunk size is read from the NetConnection on every call, so
								// a changed chunk size takes effect at the next play.
								int useChunkSize = pushPublishNetClient.getSendChunkSize();
								checkWorkBuffer(useChunkSize);
								
								// The newest packet's timecode is the point at which the metadata
								// provider is asked for its start packets.
								long lastAbsTimecode = playPackets.get(len-1).getAbsTimecode();
								AMFObj amfobj = null;
								
								for(int i = startIdx; i < len; i++)
								{
									AMFPacket packet = playPackets.get(i);
									int m_type = packet.getType();
									
									// lastSeq moves forward even for packets that are skipped,
									// such as non-key video or out-of-order timecodes, so those
									// packets are never sent later.
									lastSeq = packet.getSeq();

									boolean doSendPacket = true;
									
									if (waitForKeyFrame && m_type == 9)
									{
										doSendPacket = false;
										if (FLVUtils.isVideoKeyFrame(packet))
										{
											doSendPacket = true;
											waitForKeyFrame = false;
										}
										else
										{
											if (debugPackets)
												WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 41*29)).append(getContextStr()).append(Base64.getChars(49+34, "")).append(m_type).append(JSON.endsWith("", 7-37)).toString());
										}
									}

									if (doSendPacket)
									{
										long srcTimecode = packet.getAbsTimecode();
										long sendTimecode = srcTimecode;
										boolean timecodeOutOfOrder = false;
										
										// Timecodes are shifted by the offset unless original
										// timecodes are wanted and no threshold is set; for
										// example, a source timecode of 5000 with an offset of
										// 4800 is sent as 200.
										if (!sendOriginalTimecodes || originalTimecodeThreshold > 0)
											sendTimecode = srcTimecode - timecodeOffset;

										// A packet older than the offset would get a negative
										// timecode, so it is counted as out of order and not sent.
										if(sendTimecode < 0)
										{
											timecodeOutOfOrder = true;
											if (debugPackets)
												WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", -2-(-17))).append(getContextStr()).append(Base64.getChars(573/109, "")).append(m_type).append(JSON.endsWith("", 31-(-60))).append(sendTimecode).append(JSON.endsWith("", 72+82)).append(timecodeOffset).append(Base64.getChars(43*57, "")).append(packet.getAbsTimecode()).toString());
										}
										else
										{
											totalPacketsZeroTimecode = 0;
											// Metadata goes out before the first media packet of a
											// connection cycle. If the provider returns no usable
											// packet, doSendOnMetaData stays true and the lookup
											// is tried again for the next packet.
											if (doSendOnMetaData && sendOnMetadata)
											{
												try
												{
													// fetch the metadata packets from the source stream and send them
													IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
													if (metaDataProvider != null)
													{
														List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
														metaDataProvider.onStreamStart(metaPackets, lastAbsTimecode);
														for(AMFPacket metaPacket : metaPackets)
														{
															// Packets that are null, empty or have no data are
															// skipped and do not clear doSendOnMetaData.
															if (metaPacket == null || metaPacket.getSize() <= 0 || metaPacket.getData() == null)
																continue;
															
															if (onMetadataToSetDataFrame)
															{
																metaPacket = convertOnMetadataToSetDataFrame(metaPacket);
															}
															
															if (sendDataStart)
															{
																ResponseFunction function = getDataStart(publishStream, sendTimecode);
																if (function != null)
																{
																	int bytesWritten = function.write(o, true, useChunkSize);
																	sendBytes += bytesWritten;
																	sendingPerfomance.incrementMessagesOut(bytesWritten);
																}
																sendDataStart = false;
															}

															if (debugPackets)
															{
																WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 29-53)).append(getContextStr()).append(Base64.getChars(68-11, "")).append(18).append(JSON.endsWith("", 319/62)).append(sendTimecode).append(JSON.endsWith("", 26+40)).append(metaPacket.getSize()).toString());
																
																try
																{
																	AMFDataList printDataList = convertDataEvenToAMFData(metaPacket);
																	if (printDataList != null)
																		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(-45-(-14), "")+ getContextStr()+ JSON.endsWith("", 13*63)+ printDataList.toString());
																}
																catch(Exception e) {} 
															}
															
															// Metadata packets are written with the data AMFObj
															// header and the timecode of the media packet they
															// come before.
															int bytesWritten = sendPacket(o, sendTimecode, metaPacket, amfDataObj, publishStream);
															sendBytes += bytesWritten;
															sendingPerfomance.incrementMessagesOut(bytesWritten);
	
															doSendOnMetaData = false;
														}
													}
												}
												catch(Exception e)
												{
													WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 11*59), e);
												}
											}
										
											amfobj = null;
								
											switch (packet.getType()) {
												case 8:
													// The first audio packet on a connection is preceded
													// by the source's audio codec config for that time,
													// sent with the same timecode; the flag is cleared
													// even when no config packet exists.
													if(isFirstAudioSend)
													{
														AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
														if (codecConfigPacket != null)
														{
															if (debugPackets)
																WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 63*51)).append(getContextStr()).append(Base64.getChars(63-22, "")).append(8).append(JSON.endsWith("", -24-(-45))).append(sendTimecode).append(JSON.endsWith("", 123+55)).append(codecConfigPacket.getSize()).toString());
															int bytesWritten = sendPacket(o, sendTimecode, codecConfigPacket, amfAudioObj, publishStream);
															sendBytes += bytesWritten;
															sendingPerfomance.incrementMessagesOut(bytesWritten);
														}
														isFirstAudioSend = false;
													}
													amfobj = amfAudioObj;
													synchronized(lock)
													{
														lastAudioTC = sendTimecode;
														packetsSentAudio++;
													}
													break;
												case 9:
													// Same rule for video: the first video packet sent,
													// which is the first keyframe, is preceded by the
													// video codec config when the source has one.
													if(isFirstVideoSend)
													{
														AMFPacket codecConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
														if (codecConfigPacket != null)
														{
															if (debugPackets)
																WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(712/183, "")).append(getContextStr()).append(JSON.endsWith("", -11+47)).append(9).append(Base64.getChars(174/53, "")).append(sendTimecode).append(Base64.getChars(260/70, "")).append(codecConfigPacket.getSize()).toString());
															int bytesWritten = sendPacket(o, sendTimecode, codecConfigPacket, amfVideoObj, publishStream);
															sendBytes += bytesWritten;
															sendingPerfomance.incrementMessagesOut(bytesWritten);
														}
														isFirstVideoSend = false;
													}
													amfobj = amfVideoObj;
													synchronized(lock)
													{
														lastVideoTC = sendTimecode;
														packetsSentVideo++;
													}
													break;
												// Data messages of types 15 and 18 share the data
												// header and may be rewritten by
												// convertOnMetadataToSetDataFrame before they are
												// written.
												case 15:
												case 18: amfobj = amfDataObj;
													synchronized(lock)
													{
														lastDataTC = sendTimecode;
														packetsSentData++;
													}
													if (onMetadataToSetDataFrame)
													{
														packet = convertOnMetadataToSetDataFrame(packet);
													}
													// When a data packet arrives before any metadata has
													// been sent, the one-time data-start message is
													// still written ahead of it.
													if (sendDataStart)
													{
														ResponseFunction function = getDataStart(stream, sendTimecode);
														if (function != null)
														{
															int bytesWritten = function.write(o, true, useChunkSize);
															sendBytes += bytesWritten;
															sendingPerfomance.incrementMessagesOut(bytesWritten);
														}
														sendDataStart = false;
													}
													break;
											}
											
											if (debugPackets)
												WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(501/149, "")).append(getContextStr()).append(Base64.getChars(97+34, "")).append(packet.getType()).append(Base64.getChars(1240/251, "")).append(sendTimecode).append(JSON.endsWith("", 43*9)).append(packet.getSize()).toString());
											// The packet itself is written last, after any
											// metadata, data-start or codec config it depends on,
											// so the receiver sees those first.
											int bytesWritten = sendPacket(o, sendTimecode, packet, amfobj, publishStream);
											sendBytes += bytesWritten;
											sendingPerfomance.incrementMessagesOut(bytesWritten);
											
											synchronized(lock)
											{
												totalPacketsSent++;
											}
										}
										
										if (timecodeOutOfOrder)
										{
											totalPacketsZeroTimecode++;
											// The warning fires only when the count equals the
											// threshold exactly. With a reset, the packet loop
											// ends at once; without one, counting continues
											// silently until a packet is sent normally.
											if (totalPacketsZeroTimecode == timecodesOutOfOrderThreshold)
											{
												WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 19-(-53)) + getContextStr() + JSON.endsWith("", 104+14) + m_type + Base64.getChars(79+32, "") + totalPacketsZeroTimecode);
												if (resetOnTimecodeOutOfOrder)
												{
													WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(26+72, "") + getContextStr() + JSON.endsWith("", 260/64));
													resetConnection();
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		
			if (rtmpDebugLog)
			{
				long currTime = System.currentTimeMillis();
				if (debugLogLastPacketCount < 0)
					debugLogLastPacketCount = currTime;
				
				// At most one statistics line every 30 seconds, comparing the source's newest
				// sequence number with lastSeq to show how far behind the push is.
				if (currTime - debugLogLastPacketCount > 30000)
				{
					debugLogLastPacketCount = currTime;
					long sourceStreamSeq = 0;
					IMediaStream srcStream = appInstance.getStreams().getStream(srcStreamName);
					if (srcStream != null)
					{
						List<AMFPacket> playPackets = srcStream.getPlayPackets();
						if (playPackets != null)
						{
							int len = playPackets.size();
							if (len != 0)
								sourceStreamSeq = playPackets.get(len-1).getSeq();
						}
					}
					
					WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(36+4, "")).append(getContextStr()).append(JSON.endsWith("", 57*45)).append(totalPacketsSent).append(Base64.getChars(-65-39, "")).append(lastAudioTC).append("").append(lastVideoTC).append("").append(lastDataTC).append(JSON.endsWith("", 37*47)).append(sourceStreamSeq).append("").append(lastSeq).toString());
				}
			}
			
			return sendBytes;
		}
		
		/**
		 * Builds a single type-18 data message for the given stream, with the given value as its
		 * timecode; callers pass the send timecode. Returns null if building fails, and callers
		 * then skip the write but still clear sendDataStart.
		 */
		public ResponseFunction getDataStart(IMediaStream dstStream, long duration)
		{
			ResponseFunction function = null;
			
			try
			{
				AMFObj amfObj = dstStream.getRespAMFDataObj();
				// When the stream has no data AMFObj, a new one is made on chunk stream 3.
				if(amfObj == null)
					amfObj = new AMFObj(0x03);
				function = new ResponseFunction(dstStream.getClient(), amfObj);		
				function.createSeekMessage(JSON.endsWith("", 3*3));
				function.setSrc(dstStream.getSrc());
				function.setType(18);
				function.setTimecode(duration);
				AMFDataObj dataObj = new AMFDataObj();
				AMFDataItem AMFDataItemProp = new AMFDataItem(JSON.endsWith("", 47*43));
				dataObj.put(JSON.endsWith("", 31-(-33)), AMFDataItemProp);
				function.addBody(dataObj);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(1011/216, "") + appInstance.getContextStr(), e);
			}
			
			return function;
		}
		
		/**
		 * Entry point called by the NetConnection to push media. It copies the registered publish
		 * streams under the lock and then sends to each one without holding the lock.
		 */
		public int play(INetConnection pushPublishNetClient, OutputStream o, long seekargs[])
		{
			int sendBytes = 0;
			boolean doPlay = true;
			
			synchronized(lock)
			{
				// Once close commands are pending, nothing more is sent, so the unpublish and
				// close can finish cleanly.
				if (sendStreamCloseCommandsSendTime > 0)
					doPlay = false;
			}

			if (!doPlay)
				return sendBytes;
			
			notifyPublishHandlerPlay(session, o, seekargs);
		
			List<IMediaStream> outputStreams = new ArrayList<IMediaStream>();
			synchronized(lock)
			{
				PushPublishRTMPNetConnectionSession holder = getSessionHolderByNetConnection(pushPublishNetClient);
				if (holder != null && !holder.streamsToPublish.isEmpty())
				{
					outputStreams.addAll(holder.streamsToPublish);
				}
				else
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", -54-63)).append(getContextStr()).append(JSON.endsWith("", 6-(-63))).append(appInstance.getContextStr()).toString());
				}
			}
			
			long currentTime = System.currentTimeMillis();
			
			Iterator<IMediaStream> itr = outputStreams.iterator();
			
			// With no publish stream, the connection is reset once none has been seen for more
			// than 10 seconds. For example, onlineTime 50000 and a call at 61000 give 11000, which
			// triggers a reset, and onlineTime moves to 61000 so the next reset is at least 10 s
			// later.
			if (outputStreams.size() == 0)
			{	
				offlineTime = currentTime;
				if (onlineTime < 0)
					onlineTime = currentTime;
				long offlineUpTime = offlineTime - onlineTime;
				if (offlineUpTime  > 10000)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 58+2)).append(getContextStr()).append(JSON.endsWith("", 856/227)).append(appInstance.getContextStr()).append(JSON.endsWith("", 238/65)).toString());
					resetConnection();
					onlineTime = currentTime;
				}
				return 0;
			}
			
			while(itr.hasNext())
			{
				IMediaStream publishStream = itr.next();
				sendBytes += sendPackets(pushPublishNetClient, o, publishStream, seekargs);
			}

			// Updated only when at least one stream was served, so the 10 second offline window
			// runs from the last call that had something to send.
			onlineTime = currentTime;

			return sendBytes;
		}
	}
	
	/**
	 * Builds the session key from one fixed prefix plus akamaiOriginIp and akamaiUserName when an
	 * origin is known, or from another prefix plus the user name alone. The challenge is appended
	 * only when given, and callConnect passes null.
	 */
	public String getAkamaiSessionKey(String challenge)
	{
		String sessionKey = "";
		if(akamaiOriginIp != null)
			sessionKey = JSON.endsWith("", 610/184) + akamaiOriginIp + "" + akamaiUserName;
		else
			sessionKey = JSON.endsWith("", -34+107) + akamaiUserName;
		
		if (challenge != null)
		{
			sessionKey += "" + challenge;
		}
		return sessionKey;
	}

	/**
	 * Returns the host name itself, not the address, once InetAddress.getByName succeeds, and
	 * stores the resolved address in inetAddr for later calls.
	 */
	protected String resolveHostName()
	{
		String ip = null;
		
		try
		{
			inetAddr = InetAddress.getByName(hostname);
			if (inetAddr != null)
			{
				ip = hostname;
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(63*27, "")).append(getContextStr()).append(JSON.endsWith("", 55-53)).append(hostname).append(Base64.getChars(1544/247, "")).append(inetAddr.getHostAddress()).append("").toString());
			}
		}
		catch(UnknownHostException e)
		{
			// If the lookup fails, the address from an earlier successful lookup is reused when it
			// answers isReachable within 5000 ms, and then its address text is returned; otherwise
			// the result is null.
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(123-67, "") + getContextStr() + JSON.endsWith("", 53-15), e);

			if (inetAddr != null)
			{
				try
				{
					if (inetAddr.isReachable(5000))
					{
						ip = inetAddr.getHostAddress();
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(-25+117, "")+getContextStr()+Base64.getChars(51*7, "")+ip+JSON.endsWith("", -26-39));
					}
					else
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 709/132)+getContextStr()+Base64.getChars(57*61, ""));
					}
				}
				catch(Exception e1)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 25*57)+getContextStr()+Base64.getChars(54-(-3), ""), e1);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(1041/161, "") + getContextStr() + JSON.endsWith("", -29-13), e);
		}
		
		return ip;
	}

	/**
	 * Runs the connect for one session while holding the lock: sets SSL, resolves the host and
	 * connects with HandshakeResult as the completion callback. Returns the IoSession, or null
	 * when resolution fails or an exception is thrown.
	 */
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 7-32)).append(getContextStr()).append(bindAddress == null ? "" : JSON.endsWith("", 106+1)+bindAddress).toString());
		
		IoSession ioSession = null;
		try
		{
			NetConnection pushPublishNetClient = (NetConnection)session.getNetConnection();
			
			synchronized(lock)
			{
				pushPublishNetClient.setSSL(isSSL);
				
				String ip = resolveHostName();	
				if (ip != null)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(51*57, "")).append(getContextStr()).append(Base64.getChars(1361/247, "")).append(ip).append("").toString());

					// The RTMP connect command itself is not sent here; HandshakeResult sends it
					// through callConnect once the handshake finishes.
					pushPublishNetClient.connect(ip, port, isSSL, null, connectionTimeout, new HandshakeResult(session), bindAddress);
					ioSession = pushPublishNetClient.getSession();
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn((new StringBuilder()).append(Base64.getChars(868/166, "")).append(getContextStr()).append(JSON.endsWith("", 68+41)).append(hostname).toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error((new StringBuilder()).append(JSON.endsWith("", -34-32)).append(getContextStr()).append(JSON.endsWith("", 532/91)).toString(), e);
		}

		return ioSession;
	}
	
	public String getConnectionQueryStr() 
	{
		return connectionQueryStr;
	}

	public void setConnectionQueryStr(String connectionQueryStr) 
	{
		this.connectionQueryStr = connectionQueryStr;
	}
	
	/**
	 * With sendStreamCloseCommands, the time is recorded first so that play stops sending and
	 * onIdle stops validating before the close commands go out; the connection ends later, from
	 * StreamOnStatus or onIdle. Otherwise it stops at once.
	 */
	@Override
	public void disconnect()
	{
		if (sendStreamCloseCommands)
		{
			synchronized(lock)
			{
				sendStreamCloseCommandsSendTime = System.currentTimeMillis();
			}
		
			sendCloseCommands();
		}
		else
		{
			stopConnecting();
		}
	}
	
	/**
	 * Starts a Reconnector only when none is running, reconnects are still allowed and the vhost
	 * is not shutting down; connected is cleared at the same moment.
	 */
	protected void tryToConnect()
	{
		synchronized(lock)
		{
			IVHost vhost = appInstance.getVHost();

			if(!isReconnectorRunning && tryConnect && !vhost.isShuttingDown())
			{
				connected = false;
				isReconnectorRunning = true;
				vhost.getThreadPool().execute(new Reconnector());
			}
		}
	}

	@Override
	public void connect() {
		WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 882/163)).append(getContextStr()).append("").toString());
		tryToConnect();
	}

	@Override
	public void resetConnection()
	{
		resetConnection(false);
	}
	
	/**
	 * Closes the newest session and, if reconnects are allowed, schedules a new one.
	 * forceNewConnect clears connectLastAttempt so that getReconnectDelay returns 0 and the next
	 * attempt happens without waiting.
	 */
	public void resetConnection(boolean forceNewConnect)
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession psession = getLastSession();
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 41-46)).append(getContextStr()).append(JSON.endsWith("", 30-2)).append(psession).toString());

			if (psession != null)
				closeSession(psession);

			if (tryConnect)
			{
				if (forceNewConnect)
					connectLastAttempt = -1;
				
				tryToConnect();
				
				// A count still at -1 stays -1, so resets before the first successful publish are
				// not counted.
				connectionResetCount = (connectionResetCount == -1) ? -1 : (connectionResetCount + 1);
			}
		}	
	}
	
	/**
	 * Builds the prefix used in this class's log lines from host, port, application, instance and
	 * stream name; the instance is left out when removeDefaultAppInstance is set and it equals a
	 * fixed name.
	 */
	@Override
	public String getContextStr()
	{
		if (removeDefaultAppInstance && dstAppInstanceName.equals(Base64.getChars(9*45, "")))
			return JSON.endsWith("", 1085/248) + hostname + "" + port + "" + dstApplicationName + "" + dstStreamName;
		
		return JSON.endsWith("", -55-(-56)) + hostname + "" + port + "" + dstApplicationName + "" + dstAppInstanceName + "" + dstStreamName;
	}
	
	/**
	 * Stops each registered publish stream and detaches it from the connection, then empties the
	 * list; after this, play finds no stream for this session.
	 */
	private final void stopStreamsToPublish(PushPublishRTMPNetConnectionSession session)
	{
		INetConnection pushPublishNetClient = session.netConnection;

		for(Iterator<IMediaStream> itr = session.streamsToPublish.iterator(); itr.hasNext();)
		{
			IMediaStream outputStream = itr.next();
			outputStream.stopPublishing();
			if (pushPublishNetClient != null)
				pushPublishNetClient.removePublishStreams(outputStream);
		}
		
		session.streamsToPublish.clear();
	}
	
	/**
	 * Each notify method loops over a copy of the listener list, so a listener may add or remove
	 * listeners during its callback without breaking the loop; an exception from one listener
	 * stops the remaining ones.
	 */
	protected void notifyPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream o, long seekargs[])
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onPublishHandlerPlay(session, o, seekargs);
		}
	}
	
	protected void notifySessionIdle(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onSessionIdle(pushPublisherSession);
		}
	}

	protected void notifySessionOpened(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onSessionOpened(pushPublisherSession);
		}
	}

	protected void notifySessionClosed(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onSessionClosed(pushPublisherSession);
		}
	}
	
	protected void notifyValidateSession(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onValidateSession(pushPublisherSession);
		}
	}

	protected void notifyValidateSessionResult(PushPublishRTMPNetConnectionSession pushPublisherSession, boolean sessionValid)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onValidateSessionResult(pushPublisherSession, sessionValid);
		}
	}

	protected void notifyPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onPushPublisherSessionCreate(pushPublisherSession);
		}
	}

	protected void notifyPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onPushPublisherSessionDestroy(pushPublisherSession);
		}
	}
	
	protected void notifyStreamOnStatus(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onStreamOnStatus(pushPublisherSession, function, params);
		}
	}

	protected void notifyStreamOnPlayStatus(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onStreamOnPlayStatus(pushPublisherSession, function, params);
		}
	}

	protected void notifyStreamCreate(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onStreamCreate(pushPublisherSession, function, params);
		}
	}

	protected void notifyConnect(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onConnect(pushPublisherSession, function, params);
		}
	}

	protected void notifyFCAnnounce(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onFCAnnounce(pushPublisherSession, function, params);
		}
	}

	protected void notifyFCPublish(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onFCPublish(pushPublisherSession, function, params);
		}
	}

	protected void notifyAkamaiClientLogin(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onAkamaiClientLogin(pushPublisherSession, function, params);
		}
	}

	protected void notifyAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onAkamaiSetOriginConnectionInfo(pushPublisherSession, function, params);
		}
	}

	protected void notifyAkamaiSetChallenge(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onAkamaiSetChallenge(pushPublisherSession, function, params);
		}
	}

	protected void notifyHandshakeResult(PushPublishRTMPNetConnectionSession pushPublisherSession, RequestFunction function, AMFDataList params)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onHandshakeResult(pushPublisherSession, function, params);
		}
	}
	
	protected void notifyConnectStart(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onConnectStart(pushPublisherSession);
		}
	}

	protected void notifyConnectSuccess(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onConnectSuccess(pushPublisherSession);
		}
	}

	protected void notifyConnectFailure(PushPublishRTMPNetConnectionSession pushPublisherSession)
	{
		for(IPushPublishRTMPNotify listener : getLocalListeners())
		{
			listener.onConnectFailure(pushPublisherSession);
		}
	}

	/**
	 * The list keeps duplicates, so a listener added twice is notified twice; removeListener drops
	 * one copy per call.
	 */
	public void addListener(IPushPublishRTMPNotify pushPublisherNotify)
	{
		synchronized(listeners)
		{
			listeners.add(pushPublisherNotify);
		}
	}
	
	public boolean removeListener(IPushPublishRTMPNotify pushPublisherNotify)
	{
		boolean result;
		synchronized(listeners)
		{
			result = listeners.remove(pushPublisherNotify);
		}
		return result;
	}
	
	/**
	 * Copies the list under its own monitor so that listeners can be called without holding it.
	 */
	protected List<IPushPublishRTMPNotify> getLocalListeners()
	{
		List<IPushPublishRTMPNotify> localListeners = new ArrayList<IPushPublishRTMPNotify>();
		
		synchronized(listeners)
		{
			localListeners.addAll(listeners);
		}
		
		return localListeners;
	}
	
	/**
	 * Builds the AMF connect object and sends it on the session's NetConnection, with the result
	 * handled by ConnectResult. connectAppend, when given, is added after connectionQueryStr in
	 * the query part.
	 */
	protected void callConnect(PushPublishRTMPNetConnectionSession session, String connectAppend)
	{
		AMFDataObj connectObj1 = new AMFDataObj();
		String httpCloakingStr = "";
		// The path is the application plus the instance name, reduced to the application alone
		// when removeDefaultAppInstance is set and the instance equals a fixed name.
		String appAndInstance = dstApplicationName + "" + dstAppInstanceName;
		if (removeDefaultAppInstance && JSON.endsWith("", 55*49).equals(dstAppInstanceName))
			appAndInstance = dstApplicationName;
		
		if (connectAppend == null)
			connectAppend = "";
		
		String connectionQueryStrFinal = "";
		
		if (connectionQueryStr.length() > 0)
		{
			if (connectionQueryStrFinal.length() > 0)
				connectionQueryStrFinal += "";
			connectionQueryStrFinal += connectionQueryStr;
		}
		
		if (connectAppend.length() > 0)
		{
			if (connectionQueryStrFinal.length() > 0)
				connectionQueryStrFinal += "";
			connectionQueryStrFinal += connectAppend;
		}
		
		// The auth provider may rewrite the combined query string before it is attached to both
		// the app and the URL properties.
		if (rtmpAuthProvider != null)
		{
			connectionQueryStrFinal = rtmpAuthProvider.addAuthQueryString(connectionQueryStrFinal);
		}
		
		if (connectionQueryStrFinal.length() > 0)
		{
			connectionQueryStrFinal = httpCloakingStr + connectionQueryStrFinal;
		}
		
		connectObj1.put(JSON.endsWith("", 83+32), new AMFDataItem(appAndInstance + connectionQueryStrFinal));
		connectObj1.put(JSON.endsWith("", -14-22), new AMFDataItem(connectionFlashVersion));
		connectObj1.put(JSON.endsWith("", -64-(-42)), new AMFDataItem(connectionSwfURL));
		connectObj1.put(JSON.endsWith("", 111+108), new AMFDataItem(JSON.endsWith("", 11+44) + hostname + "" + port + "" + appAndInstance + connectionQueryStrFinal));
		connectObj1.put(JSON.endsWith("", 120-1), new AMFDataItem(false));
		connectObj1.put(JSON.endsWith("", 27+112), new AMFDataItem(3191.0));
		connectObj1.put(JSON.endsWith("", 53*55), new AMFDataItem(252.0));
		connectObj1.put(Base64.getChars(35*39, ""), new AMFDataItem(connectionPageURL));
		connectObj1.put(JSON.endsWith("", 536/106), new AMFDataItem(4096.0));

		// Entries from connectMetaData are applied after the built-in properties, so they can
		// replace them.
		for(String key : connectMetaData.keySet())
		{
			connectObj1.put(key, connectMetaData.get(key));
		}
		
		if(rtmpDebugLog)
			WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(-28-(-1), "")).append(getContextStr()).append(JSON.endsWith("", 555/108)).append(appAndInstance + connectionQueryStrFinal).append("\n").append(connectObj1.toString()).toString());
		
		// On the login path the connect call also carries the session key without a challenge, the
		// application name and the origin IP and port; the port argument is null when no origin
		// port is set.
		if (akamaiUserName != null)
		{
			session.getNetConnection().callConnect(new ConnectResult(session), connectObj1, getAkamaiSessionKey(null), dstApplicationName, akamaiOriginIp, akamaiOriginPort == null ? null : Integer.valueOf(akamaiOriginPort.intValue()));
		}
		else
		{
			session.getNetConnection().callConnect(new ConnectResult(session), connectObj1);
		}
	}
	
    /**
     * Both spellings of the getter and setter read and write the same field.
     */
    public String getConnectionFlashVerion()
    {
        return connectionFlashVersion;
    }

    public String getConnectionFlashVersion()
    {
        return connectionFlashVersion;
    }

    public void setConnectionFlashVersion(String flashVer)
    {
    	this.connectionFlashVersion = flashVer;
    }

    public void setConnectionFlashVerion(String flashVer)
    {
    	this.connectionFlashVersion = flashVer;
    }
	
	public String getConnectionSwfURL()
	{
		return connectionSwfURL;
	}

	public void setConnectionSwfURL(String swfURL)
	{
		this.connectionSwfURL = swfURL;
	}

	public String getConnectionPageURL()
	{
		return connectionPageURL;
	}

	public void setConnectionPageURL(String pageURL)
	{
		this.connectionPageURL = pageURL;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getAkamaiUserName()
	{
		return akamaiUserName;
	}

	public void setAkamaiUserName(String akamaiUserName)
	{
		this.akamaiUserName = akamaiUserName;
	}

	public String getAkamaiPassword()
	{
		return akamaiPassword;
	}

	public void setAkamaiPassword(String akamaiPassword)
	{
		this.akamaiPassword = akamaiPassword;
	}
	
	public String getAkamaiOriginIp()
	{
		return akamaiOriginIp;
	}

	public void setAkamaiOriginIp(String akamaiOriginIp)
	{
		this.akamaiOriginIp = akamaiOriginIp;
	}

	/**
	 * Returns -1 when no origin port has been set or received.
	 */
	public int getAkamaiOriginPort()
	{
		return akamaiOriginPort == null ? -1 : akamaiOriginPort.intValue();
	}

	public void setAkamaiOriginPort(int akamaiOriginPort)
	{
		this.akamaiOriginPort = new Integer(akamaiOriginPort);
	}
	
	public boolean isSendFCAnnounce()
	{
		return sendFCAnnounce;
	}

	public void setSendFCAnnounce(boolean sendFCAnnounce)
	{
		this.sendFCAnnounce = sendFCAnnounce;
	}

	public long getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(long validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}
	
	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	/**
	 * The backoff starts at 3000 ms, grows by half each time and is capped at 60000, giving 3000,
	 * 4500, 6750, 10125, 15187, 22780, 34170, 51255 and then 60000.
	 */
	protected void bumpReconnectWaitTime()
	{
		if(reconnectWaitTime > 0)
			reconnectWaitTime = (int)((double)reconnectWaitTime * 1.5D);
		else
			reconnectWaitTime = 3000;
		
		if(reconnectWaitTime >= 60000)
			reconnectWaitTime = 60000;
	}
	
	/**
	 * Returns how much of the backoff is still left since the last attempt; for example, a 4500 ms
	 * backoff with the last attempt 1000 ms ago gives 3500. It returns 0 when there has been no
	 * attempt or the wait has already passed.
	 */
	protected int getReconnectDelay(long currentTC)
	{
		int WaitTime = 0;
		
		synchronized(lock)
		{
			if (connectLastAttempt >= 0 && reconnectWaitTime > 0)
			{
				long diff = currentTC - connectLastAttempt;
				if (diff > 0 && diff < reconnectWaitTime)
					WaitTime = (int)(reconnectWaitTime - diff);
			}
		}
		
		return WaitTime;
	}
	
	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}
	
	@Override
	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	@Override
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	@Override
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	@Override
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}
	
	public boolean isDebugLog() {
		return rtmpDebugLog;
	}

	/**
	 * When stream debugging is on, RTMP debug logging is forced on whatever value is passed.
	 */
	@Override
	public void setDebugLog(boolean rtmpDebugLog) {
		this.rtmpDebugLog = rtmpDebugLog;
		if (pushPublishStreamDebug)
			this.rtmpDebugLog = true;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	@Override
	public void setSrcStreamName(String srcStreamName)
	{
		this.srcStreamName = srcStreamName; 
	}
	
	@Override
	public String getDstStreamName() {
		return dstStreamName;
	}

	@Override
	public void setDstStreamName(String dstStreamName) {
		this.dstStreamName = dstStreamName;
	}

	@Override
	public String getHostname()
	{
		return hostname;
	}

	@Override
	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	@Override
	public int getPort()
	{
		return port;
	}

	@Override
	public void setPort(int port)
	{
		this.port = port;
	}

	public String getDstApplicationName() 
	{
		return dstApplicationName;
	}

	public void setDstApplicationName(String dstApplicationName) 
	{
		this.dstApplicationName = dstApplicationName;
	}

	public String getDstAppInstanceName() 
	{
		return dstAppInstanceName;
	}

	public void setDstAppInstanceName(String dstAppInstanceName) 
	{
		this.dstAppInstanceName = dstAppInstanceName;
	}
	
	public IPushPublishRTMPAuthProvider getRTMPAuthProvider()
	{
		return rtmpAuthProvider;
	}

	public void setRTMPAuthProvider(IPushPublishRTMPAuthProvider rtmpAuthProvider)
	{
		this.rtmpAuthProvider = rtmpAuthProvider;
	}

	public boolean isSendOnMetadata() 
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata) 
	{
		this.sendOnMetadata = sendOnMetadata;
	}
	
	public boolean isRemoveDefaultAppInstance() 
	{
		return removeDefaultAppInstance;
	}

	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance) 
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}
	
	public boolean isOnMetadataToSetDataFrame() 
	{
		return onMetadataToSetDataFrame;
	}

	public void setOnMetadataToSetDataFrame(boolean onMetadataToSetDataFrame) 
	{
		this.onMetadataToSetDataFrame = onMetadataToSetDataFrame;
	}
	
	public boolean isSendStreamCloseCommands() 
	{
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands) 
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}
	
	/**
	 * Parses a type 15 or 18 data packet into an AMFDataList, skipping a leading zero byte;
	 * returns null for other types, for packets of one byte or less, or when parsing fails.
	 */
	public AMFDataList convertDataEvenToAMFData(AMFPacket packet)
	{
		AMFDataList dataList = null;
		try
		{
			int packetType = packet.getType();
			if (packetType == 18 || packetType == 15)
			{
				byte metaBuff[] = packet.getData();
				if (metaBuff != null && packet.getSize() > 1)
				{
					int startIdx = 0;
					if (metaBuff[0] == 0)
						startIdx++;
					dataList = new AMFDataList(metaBuff,startIdx,metaBuff.length-startIdx);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(1395/211, "")).append(getContextStr()).append(JSON.endsWith("", -5-(-19))).toString(), e);
		}
		
		return dataList;
	}
	
	/**
	 * When the first value of a data packet is a string that matches a fixed name, ignoring case,
	 * another fixed string is put in front of it and the list is re-serialized into a new type-18
	 * packet with the same timecode and sequence number. Any other packet, or a failure, returns
	 * the input unchanged.
	 */
	public AMFPacket convertOnMetadataToSetDataFrame(AMFPacket packet)
	{
		try
		{
			int packetType = packet.getType();
			if (packetType == 18 || packetType == 15)
			{
				byte metaBuff[] = packet.getData();
				if (metaBuff != null && packet.getSize() > 1)
				{
					int startIdx = 0;
					if (metaBuff[0] == 0)
						startIdx++;

					AMFDataList dataList = new AMFDataList(metaBuff, startIdx, metaBuff.length - startIdx);
					if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
					{
						if (dataList.getString(0).equalsIgnoreCase(Base64.getChars(49*43, "")))
						{
							dataList.add(0, new AMFDataItem(JSON.endsWith("", 17*43)));
							
							byte newBuff[] = dataList.serialize();
							if (newBuff != null)
							{
								AMFPacket newPack = new AMFPacket(18, 0, newBuff.length);
								newPack.setAbsTimecode(packet.getAbsTimecode());
								newPack.setSeq(packet.getSeq());
								newPack.addData(newBuff, 0, newBuff.length);

								packet = newPack;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 39*15)+getContextStr()+Base64.getChars(5*43, ""), e);
		}
		
		return packet;
	}

	public int getStreamCloseWaitTime()
	{
		return streamCloseWaitTime;
	}

	public void setStreamCloseWaitTime(int streamCloseWaitTime) 
	{
		this.streamCloseWaitTime = streamCloseWaitTime;
	}
	
	/**
	 * Each cleanup step has its own try block, so a failure while stopping streams or closing the
	 * connection still removes the session from the indexes and still notifies listeners; a null
	 * session is allowed and does nothing.
	 */
	private final void closeSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized(lock)
		{
			if(session != null)
			{
				try
				{
					stopStreamsToPublish(session);
					
					if(session.netConnection != null)
						session.netConnection.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(118-83, "")+ getContextStr() + Base64.getChars(21*33, ""), e);
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}

				try
				{
					removeSession(session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(20-29, "")+ getContextStr() + Base64.getChars(39*39, ""), e);
				}
				
				try
				{
					notifyPushPublisherSessionDestroy(session);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(17*33, "")+ getContextStr() + JSON.endsWith("", -51-22), e);
				}
			}
		}
		
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 1144/175)).append(getContextStr()).append(JSON.endsWith("", 29-(-19))).toString());
	}
	
	public void sessionOpened(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", 99+118)).append(getContextStr()).append(JSON.endsWith("", 50-35)).toString());
	}
	
	/**
	 * isCurrent must be worked out before closeSession removes the session; afterwards
	 * getLastSession would return an older session or null. Only the loss of the current session
	 * bumps the backoff and schedules a reconnect.
	 */
	public void sessionClosed(IoSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(153/38, "")).append(getContextStr()).append("").toString());

		boolean isCurrent = isCurrentSession(session);
		PushPublishRTMPNetConnectionSession pushPublisherSession = getSessionHolderBySession(session);
		closeSession(pushPublisherSession);
		
		synchronized(lock)
		{
			if (isCurrent && tryConnect)
			{
				bumpReconnectWaitTime();
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(21+115, "")+getContextStr()+JSON.endsWith("", -50-(-15))+reconnectWaitTime+JSON.endsWith("", -61-(-41)));

				connectionResetCount = (connectionResetCount == -1) ? -1 : (connectionResetCount + 1);
				tryToConnect();
			}
		}
	}
	
	/**
	 * Sends the close sequence on the current connection: FCUnpublish when FCPublish was used,
	 * then a stream-level command on the publish stream, then a connection-level command with that
	 * stream's id, or 0 when there is no publish stream. With no connection it stops at once.
	 */
	private final void sendCloseCommands()
	{
		INetConnection netConnection = getNetConnection();
		if (netConnection != null)
		{
			if(rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 41*45)+getContextStr()+"");

			try
			{
				if (sendFCPublish)
				{
					netConnection.call(Base64.getChars(60-13, ""), new FCUnpublishResult(), dstStreamName);
				}
				
				int streamId = 0;
				PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(netConnection);
				if (sessionHolder != null)
				{
					IMediaStream stream = sessionHolder.publishStream;
					if (stream != null)
					{
						streamId = stream.getSrc();
						netConnection.call(Base64.getChars(7-16, ""), stream, null);
					}
				}
				
				netConnection.call(JSON.endsWith("", -16-10), null, new AMFDataItem(streamId));
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 316/75)+getContextStr()+JSON.endsWith("", 213/42), e);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 923/171)+getContextStr()+Base64.getChars(882/191, ""));
			stopConnecting();
		}
	}
	
	/**
	 * Permanently turns off reconnecting for this instance and closes the newest session while
	 * holding the lock.
	 */
	private final void stopConnecting()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession psession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(54+56, "")+getContextStr()+JSON.endsWith("", 1032/180)+psession);
			
			tryConnect = false;
			if (psession != null)
				closeSession(psession);
		}
	}
	
	/**
	 * Both spellings return true only when the version string starts with one of two fixed
	 * prefixes, and false for null.
	 */
	public static boolean isFlashVerionFMLE(String flashVersion)
	{
		boolean isFMLE = false;
		if (flashVersion != null)
			isFMLE = flashVersion.startsWith(Base64.getChars(61*49, "")) || flashVersion.startsWith(JSON.endsWith("", 33-11));
		return isFMLE;
	}
	
	public static boolean isFlashVersionFMLE(String flashVersion)
	{
		boolean isFMLE = false;
		if (flashVersion != null)
			isFMLE = flashVersion.startsWith(JSON.endsWith("", 49*37)) || flashVersion.startsWith(JSON.endsWith("", 295/47));
		return isFMLE;
	}
	
	public boolean isDebugPackets()
	{
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}

	/**
	 * The counters and last timecodes are written by PublishHandler under the lock, so these
	 * getters read them under it too to get current values.
	 */
	public long getTotalPacketsSent() 
	{
		long packetsSent;
		synchronized(lock)
		{
			packetsSent = totalPacketsSent;
		}
		return packetsSent;
	}
	
	public boolean isResetOnTimecodeOutOfOrder() 
	{
		return resetOnTimecodeOutOfOrder;
	}

	public void setResetOnTimecodeOutOfOrder(boolean resetOnTimecodeOutOfOrder) 
	{
		this.resetOnTimecodeOutOfOrder = resetOnTimecodeOutOfOrder;
	}
	
	public int getTimecodesOutOfOrderThreshold()
	{
		return timecodesOutOfOrderThreshold;
	}

	public void setTimecodesOutOfOrderThreshold(int timecodesOutOfOrderThreshold)
	{
		this.timecodesOutOfOrderThreshold = timecodesOutOfOrderThreshold;
	}

	public long getLastVideoTC()
	{
		long tc;
		synchronized(lock)
		{
			tc = lastVideoTC;
		}
		
		return tc;
	}

	public long getLastAudioTC()
	{
		long tc;
		synchronized(lock)
		{
			tc = lastAudioTC;
		}
		
		return tc;
	}

	public long getLastDataTC()
	{
		long tc;
		synchronized(lock)
		{
			tc = lastDataTC;
		}
		
		return tc;
	}
	
	/**
	 * Called by Reconnector under the lock, so each new connection waits for metadata again from
	 * the beginning.
	 */
	private final void resetWaitOnMetadata()
	{
		waitOnMetadataStartime = -1;
		waitOnMetadataReady = false;
	}
	
	/**
	 * Decides whether media may be sent yet by checking the metadata the source would send at the
	 * given packet's time. The call that reaches the timeout still returns false, and the next
	 * call passes because waitOnMetadataReady is then set.
	 */
	private final boolean isReadyToSend(IMediaStream stream, AMFPacket firstPacketToSend)
	{
		boolean readyToSend = true;
		
		// wait for the metadata packet 
		if (sendOnMetadata && waitOnMetadataAvailable && !waitOnMetadataReady && (waitOnMetadataVideo || waitOnMetadataAudio))
		{
			readyToSend = false; // by default don't send the stream because we need to wait for the metadata packet
			
			long currentTime = System.currentTimeMillis();
			if (waitOnMetadataStartime < 0)
				waitOnMetadataStartime = currentTime;
			
			long runTime = currentTime - waitOnMetadataStartime;
			// if the timeout has elapsed then indicate ready to send so that the metadata wait is not tried again
			if (runTime > waitOnMetadataTimeout)
			{
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(Base64.getChars(59-20, "")).append(getContextStr()).append(Base64.getChars(205/35, "")).append(runTime).append("").append(waitOnMetadataTimeout).toString());
				waitOnMetadataReady = true;			
			}
			else 
			{
				// retrieve the metadata packets from the stream 
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				// With no metadata provider, the result stays false until the timeout passes.
				if (metaDataProvider != null)
				{
					boolean metaVideo = false;
					boolean metaVideoDataRate = false;
					boolean metaAudio = false;
					boolean metaAudioDataRate = false;
					int metaCount = 0;

					long startTime = firstPacketToSend.getAbsTimecode();
					List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
					metaDataProvider.onStreamStart(metaPackets, startTime);
					for(AMFPacket metaPacket: metaPackets)
					{
						if(metaPacket != null && metaPacket.getSize() > 0)
						{
							int sizeMetaPacket = metaPacket.getSize();
							byte pData[] = metaPacket.getData();

							// skip if the packet data is null, if it's not a data packet or it's too small
							if (pData == null || ((metaPacket.getType() != 18 && metaPacket.getType() != 15) || sizeMetaPacket <= 1))
								continue;
							
							// parse the data into an AMF DataList
							int startIdx = 0;
							if (pData[0] == 0)
								startIdx++;

							AMFDataList dataList = new AMFDataList(pData, startIdx, pData.length - startIdx);
							
							// the first element must be a string
							if (dataList.size() <= 1 || dataList.get(0).getType() != AMFData.DATA_TYPE_STRING)
								continue;
								
							// When the first string equals a fixed wrapper name it is removed, so
							// the check below looks at the next string, which must match the
							// metadata name.
							if (dataList.getString(0).equals(Base64.getChars(-60-(-46), "")))
								dataList.remove(0);

							if (dataList.size() <= 1 || dataList.get(0).getType() != AMFData.DATA_TYPE_STRING || !dataList.getString(0).equalsIgnoreCase(Base64.getChars(45*41, "")))
								continue;
							
							int paramType = dataList.get(1).getType();
							// Only an object or mixed-array second value is inspected for the four
							// property keys; metaCount is used only in the debug log.
							if (paramType == AMFData.DATA_TYPE_OBJECT || paramType == AMFData.DATA_TYPE_MIXED_ARRAY)
							{
								metaCount++;
								if (paramType == AMFData.DATA_TYPE_OBJECT) // AMFDataObj
								{
									AMFDataObj onMetaDataObj = (AMFDataObj)dataList.get(1);
									if (onMetaDataObj.containsKey(Base64.getChars(25*19, "")))
										metaVideo = true;
									if (onMetaDataObj.containsKey(Base64.getChars(41*43, "")))
										metaVideoDataRate = true;
									if (onMetaDataObj.containsKey(Base64.getChars(409/75, "")))
										metaAudio = true;
									if (onMetaDataObj.containsKey(JSON.endsWith("", 5*37)))
										metaAudioDataRate = true;
								}
								else if (paramType == AMFData.DATA_TYPE_MIXED_ARRAY) // AMFDataMixedArray
								{
									AMFDataMixedArray regArray = (AMFDataMixedArray)dataList.get(1);
									if (regArray.containsKey(JSON.endsWith("", -22-(-26))))
										metaVideo = true;
									if (regArray.containsKey(Base64.getChars(58+60, "")))
										metaVideoDataRate = true;
									if (regArray.containsKey(Base64.getChars(93+96, "")))
										metaAudio = true;
									if (regArray.containsKey(JSON.endsWith("", 697/100)))
										metaAudioDataRate = true;
								}
							}
						}
					}
						
					// ready once everything that is waited on has been found
					if (
						   (!waitOnMetadataVideo || metaVideo) &&
						   (!waitOnMetadataAudio || metaAudio) &&
						   (!waitOnMetadataVideoDatarate || metaVideoDataRate) &&
						   (!waitOnMetadataAudioDatarate || metaAudioDataRate)
					   )
					{
						waitOnMetadataReady = true;
					}
					
					if (waitOnMetadataReady)
						readyToSend = true;
					
					if (rtmpDebugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).info((new StringBuilder()).append(JSON.endsWith("", -50-(-15))).append(getContextStr()).append(JSON.endsWith("", 41+30)).append(metaCount).append(Base64.getChars(310/54, "")).append(runTime).append(Base64.getChars(45*5, "")).append(waitOnMetadataVideo).append("").append(metaVideo).append(JSON.endsWith("", 1111/178)).append(waitOnMetadataVideoDatarate).append("").append(metaVideoDataRate).append(JSON.endsWith("", 58-16)).append(waitOnMetadataAudio).append("").append(metaAudio).append(Base64.getChars(106-76, "")).append(waitOnMetadataAudioDatarate).append("").append(metaAudioDataRate).append(Base64.getChars(5*51, "")).append(waitOnMetadataReady).append("").append(readyToSend).toString());
					}
				}
			}
		}
		
		return readyToSend;
	}

	/**
	 * These wait settings are read and written under the lock; isReadyToSend reads them while
	 * PublishHandler runs, without taking the lock itself.
	 */
	public boolean isWaitOnMetadataAvailable() 
	{
		synchronized(lock)
		{
			return waitOnMetadataAvailable;
		}
	}

	public void setWaitOnMetadataAvailable(boolean waitOnMetadataAvailable) 
	{
		synchronized(lock)
		{
			this.waitOnMetadataAvailable = waitOnMetadataAvailable;
		}
	}

	public boolean isWaitOnMetadataVideo() 
	{
		synchronized(lock)
		{
			return waitOnMetadataVideo;
		}
	}

	public void setWaitOnMetadataVideo(boolean waitOnMetadataVideo) 
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideo = waitOnMetadataVideo;
		}
	}

	public boolean isWaitOnMetadataAudio() 
	{
		synchronized(lock)
		{
			return waitOnMetadataAudio;
		}
	}

	public void setWaitOnMetadataAudio(boolean waitOnMetadataAudio) 
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudio = waitOnMetadataAudio;
		}
	}
	
	public long getWaitOnMetadataTimeout()
	{
		synchronized(lock)
		{
			return waitOnMetadataTimeout;
		}
	}

	public void setWaitOnMetadataTimeout(long waitOnMetadataTimeout)
	{
		synchronized(lock)
		{
			this.waitOnMetadataTimeout = waitOnMetadataTimeout;
		}
	}

	public boolean isWaitOnMetadataVideoDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataVideoDatarate;
		}
	}

	public void setWaitOnMetadataVideoDatarate(boolean waitOnMetadataVideoDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideoDatarate = waitOnMetadataVideoDatarate;
		}
	}

	public boolean isWaitOnMetadataAudioDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataAudioDatarate;
		}
	}

	public void setWaitOnMetadataAudioDatarate(boolean waitOnMetadataAudioDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudioDatarate = waitOnMetadataAudioDatarate;
		}
	}
	
	public long getSrcStreamBufferSize()
	{
		return srcStreamBufferSize;
	}

	/**
	 * Read by sendPackets without the lock, and only while a start point is being chosen, so a
	 * change affects the next connection rather than the current one.
	 */
	public void setSrcStreamBufferSize(long srcStreamBufferSize)
	{
		this.srcStreamBufferSize = srcStreamBufferSize;
	}
	
	/**
	 * Applied in the next callConnect, where it replaces any built-in connect property with the
	 * same key.
	 */
	public void addConnectMetaData(String key, AMFData amfData)
	{
		connectMetaData.put(key, amfData);
	}
	
	@Override
	public IPushPublishSession createPushPublishSession() 
	{
		// The new session is linked back to this publisher through setPushPublishImpl.
		IPushPublishSession session = new PushPublishSessionRTMP();
		session.setPushPublishImpl(this);
		return session;
	}
	
	public long getPacketsSentAudio()
	{
		synchronized(lock)
		{
			return packetsSentAudio;
		}
	}
	
	public long getPacketsSentVideo()
	{
		synchronized(lock)
		{
			return packetsSentVideo;
		}
	}
	
	public long getPacketsSentData()
	{
		synchronized(lock)
		{
			return packetsSentData;
		}
	}

	public boolean isSSL() {
		return isSSL;
	}

	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

	public String getBindAddress() {
		return bindAddress;
	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}
	
	/**
	 * True after a successful publish status and false again when tryToConnect starts a new
	 * reconnect cycle.
	 */
	@Override
	public Boolean isConnected() {
		return connected;
	}

	/**
	 * The attempted count is the number of messages written, as tracked by sendingPerfomance.
	 */
	@Override
	public long getMessagesAttemptedCount() {
		return sendingPerfomance.getMessagesOutCount();
	}

	@Override
	public long getMessagesRetriedCount() {
		return 0;
	}

	@Override
	public long getMessagesFailedCount() {
		// Failed messages are reported as the number of connection resets after the first
		// successful publish; the -1 starting value is reported as 0.
		return connectionResetCount <= 0 ? 0 : connectionResetCount;
	}
	
	/**
	 * A value of 0 or more makes the next start search begin at the newest audio or video packet
	 * at or before this time; it is cleared once that packet is chosen.
	 */
	protected long syncTimecode = -1;
	public long getSyncTimecode() {
		return syncTimecode;
	}

	public void setSyncTimecode(long syncTimecode) {
		this.syncTimecode = syncTimecode;
	}
	
	/**
	 * 0 accepts either audio or video as the sync start; any other value limits the sync start to
	 * packets of that type.
	 */
	protected int syncPacketType = 0;
	public int getSyncPacketType() {
		return syncPacketType;
	}

	public void setSyncPacketType(int syncPacketType) {
		this.syncPacketType = syncPacketType;
	}
}
