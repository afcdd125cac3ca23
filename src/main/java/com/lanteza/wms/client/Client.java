/*
 * Keeps the per-connection state for one streaming client, along with the operations other server
 * components call on it. Inbound buffers enter through addRequestData, which starts a ClientWorker
 * on the vhost thread pool; the worker drains them in arrival order through getNextRequestData.
 * Outbound work is queued as ResponseFunction entries on respFunctions, and each play stream gets
 * its own triple of response channel slots in respAMFObjs. Connection approval, stream
 * bookkeeping, shared-object membership, media-caster subscriptions, ping tracking and I/O
 * counters are also kept here, with small dedicated locks (the worker's monitor, sendLock,
 * touchLock, immediateIdleLock, waitingForIOLock, fcSubscribeLock and the list monitors) guarding
 * the shared parts. Teardown runs through shutdownClientInternal, which stops the worker before it
 * releases anything else.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class Client implements IClient
{
	/**
	 * Starts as a fixed default and is replaced through setFlashVer; testFlashVersion and
	 * isFlashMediaLiveEncoder read it through getFlashVer.
	 */
	private String flashVer = Base64.getChars(-61 -  -15, "");

	/**
	 * Response counter: incResponseIndex returns the current value and then advances it, so
	 * starting from 0, successive calls yield 0, 1, 2. resetResponseIndex and setResponseIndex
	 * rewind it, and none of these methods lock.
	 */
	private int responseIndex;
	private int lastRequestType;
	/**
	 * Play streams. Count, add, remove and getPlayResponse hold this list's own monitor, and a
	 * stream's response slots are allocated and released inside that same lock. getPlayStreams
	 * returns the list itself rather than a copy.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	/**
	 * Publish streams; getPublishStreamCount and getStreamSendDirectMessages synchronize on this
	 * list, and getPublishStreams returns the list itself.
	 */
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * sendLock guards sendingData, a test-and-set flag: canSendData claims it and doneSendData
	 * releases it, so only one caller at a time gets true until it finishes.
	 */
	private Object sendLock = new Object();
	private boolean sendingData = false;
	private IVHost vhost = null;
	/**
	 * Outcome of connection approval. It starts out accepted; rejectConnection and
	 * redirectConnection set it to false, and acceptConnection sets it back to true.
	 */
	private boolean acceptingConnection = true;
	/**
	 * Payload handed back with the accept or reject outcome; reject and redirect overwrite it only
	 * when they are given a non-null description.
	 */
	private AMFData acceptConnectionData = null;
	/**
	 * Extra object built lazily by redirectConnection, which adds its redirect target and a
	 * numeric 302 entry; setAcceptConnectionExObj can replace it wholesale.
	 */
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionRedirect = false;
	private String acceptConnectionDescription = null;
	private boolean acceptConnectionSendClientId = true;
	/**
	 * Extra named attributes for the accept response; a later put with the same name replaces the
	 * earlier value.
	 */
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();

	private String streamType = Base64.getChars(47 * 35, "");

	/**
	 * Default address until setIp stores the real one; getIp and updateLoggingValues read it.
	 */
	private String ip = JSON.endsWith("", 51 - 13);
	/**
	 * Set once in the constructor. Ping ids and ping timeout checks measure elapsed milliseconds
	 * from this moment.
	 */
	private long connectTime = 0;
	private long pingRoundTripTime = 0;

	/**
	 * Tri-state caches for the capability checks: 0 means not computed yet, 1 means yes and -1
	 * means no. Each is computed on the first call and then reused, so a version string or
	 * referrer set later does not change an answer already cached.
	 */
	private int h264CapabilityCache = 0;
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;

	// Data storage
	private int handshake;
	private int debugDumpData = 0;
	/**
	 * Bytes of an incomplete inbound chunk carried over to the next read. leftOverMissing counts
	 * what is still needed and leftOverCID names the channel; null data with a CID of -1 means
	 * nothing is pending, which is how isLeftOverData decides.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	private int leftOverCID = -1;
	/**
	 * Request-side per-channel slots. The constructor fills indexes 0 to 4 with null so that
	 * channel numbers can be used directly as list indexes.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Chunk sizes start at 128 bytes for input and 512 for output, the latter equal to
	 * SMALLCHUNKSIZE; the setters change them without any checks.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 512;
	/**
	 * Partially assembled request functions keyed by an integer; setPartialFunctions merges into
	 * this map rather than replacing it.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Response-side per-channel AMFObj slots. The constructor creates indexes 3 and 4; from index
	 * 5 on, each play stream owns three consecutive slots (data, audio, video), handed out by
	 * allocateAMFObjs and nulled by releaseAMFObjs.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a stream to the first of its three slots in respAMFObjs. A stream that is absent has no
	 * slots, which getRespAFMIndex reports as -1.
	 */
	private Map<IMediaStream, Integer> respAMFIndexByStream = new HashMap<IMediaStream, Integer>();
	/**
	 * Fallback object whose encoding setObjectEncoding keeps in step with the response slots.
	 */
	private AMFObj defaultAMFObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0;

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();		// cumulative
	/**
	 * Two independent baselines let addIOPerformance and addIOPerformance2 each compute their own
	 * deltas against the one running total without disturbing each other.
	 */
	private IOPerformanceCounter lastTotalIOPerformance = null;							// last sample cumulative value
	private IOPerformanceCounter lastTotalIOPerformance2 = null;						// last sample cumulative value
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Byte threshold that advances in steps of CONFIRM_BYTESRECEIVED: 625500 at first, then
	 * 1251000, then 1876500 after two increments.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	private IApplicationInstance appInstance = null;

	/**
	 * Last activity time in milliseconds, written by touch and read by getTouch under touchLock so
	 * that readers always see a whole long value.
	 */
	private long touchTime = 0;
	private Object touchLock = new Object();

	private boolean connected = false;

	// request thread
	private List<RequestData> requestData = null;
	/**
	 * Worker that drains requestData. Its monitor also guards requestData and the running flag in
	 * addRequestData, getNextRequestData, getRequestDataSize and stopClientWorker.
	 */
	private ClientWorker clientWorker = new ClientWorker(this);

	private int clientId = -1;

	private WMSProperties properties = new WMSProperties();

	/**
	 * Last stream id; stored and read without locks.
	 */
	private int lastStreamId = 0;

	/**
	 * Tables of pending results. callInternal registers call callbacks; ping registers pending
	 * pings, which handlePingResult and checkPingTimeout then resolve.
	 */
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();

	/**
	 * Shared objects this client belongs to and streams it has registered. Both lists are guarded
	 * by their own monitors, and teardown walks copies taken under those monitors.
	 */
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	// fast play settings
	private FastPlaySettings fastPlaySettings = null;

	// connection validation
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;

	// shutdown state
	private boolean shuttingDown = false;

	/**
	 * Connection holder bound to this client; the constructor sets its connection type to 0.
	 */
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);

	/**
	 * Starts at construction and supplies the start date, the running time and the duration
	 * written by updateLoggingDuration.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	private int bufferTime = 0;

	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";

	/**
	 * Transport kind. updateLoggingValues treats 3 and 4 specially and handles every other value,
	 * including the default 1, in its last branch.
	 */
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;

	/**
	 * Idle request flag guarded by immediateIdleLock; clearImmediateIdle reads and resets it in
	 * one locked step, so each request is consumed by a single caller.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();

	private IoSession ioSession = null;
	/**
	 * The 500 default is replaced, both in the constructor and in reparentClient, by the vhost's
	 * client idle frequency.
	 */
	private int idleFrequency = 500;	// session idle timeout

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	private ClientWriteListener writeListener = new ClientWriteListener(this);

	private long timebase = 0;

	/**
	 * waitingForIOCount counts outstanding I/O waits. waitingForIOStart is the time isWaitingForIO
	 * first saw that count above zero, or -1 if it has not seen it yet; every increment or
	 * decrement resets it, so the 60 second warning measures time since the last change.
	 */
	private int waitingForIOCount = 0;
	private Object waitingForIOLock = new Object();
	private long waitingForIOStart = -1;

	// Live Repeater Info
	private String repeaterOriginUrl = null;

	/**
	 * 0 selects AMF0 and any other value AMF3. Constructor slots are created with the default 0,
	 * and setObjectEncoding later updates every existing response slot.
	 */
	private int objectEncoding = 0;

	/**
	 * Held in an AtomicReference so that get and set from different threads see a complete
	 * reference without extra locking.
	 */
	private AtomicReference<RTPStream> rtpStreamRef = new AtomicReference<RTPStream>(null);

	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;

	/**
	 * Stays -1 until a ping write id is stored.
	 */
	private long lastPingWriteId = -1;

	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;

	/**
	 * Subscription record for one stream name. refCount goes up on each successful fcSubscribe and
	 * down on each fcUnSubscribe; mediaCasterItems holds one acquired item per successful
	 * subscribe, released oldest first.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> mediaCasterItems = new ArrayList<MediaCasterStreamItem>();
	}

	private Object fcSubscribeLock = new Object();
	/**
	 * Created on the first successful subscribe and guarded by fcSubscribeLock.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeMap = null;

	/**
	 * Streams keyed by a long; getStreamCache returns the live map.
	 */
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();

	private boolean validateFMLEConnections = true;

	/**
	 * Pre-incremented by incAndGetLastReqChunkCounter, so starting from 0 the first call returns
	 * 1.
	 */
	private long lastReqChunkCounter = 0;

	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending; the sequence counter starts at 1.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;

	private WOWZSession wowzSession = null;

	private boolean sendCloseOnRejectConnection = true;

	public static final int CONFIRM_BYTESRECEIVED = 625500;

	/**
	 * Fallbacks that the limit getters use only when both appInstance and vhost are null;
	 * 128*1024*4 is 524288 bytes.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	public static final int MAXIMUMPENDINGREADBYTES = 128*1024*4;
	public static final int MAXIMUMSETBUFFERTIME = 0;
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;

	/**
	 * Builds a client for one vhost. The vhost must be non-null, because its idle frequency is
	 * read here.
	 */
	public Client(IVHost vhost, int clientId)
	{
		this.vhost = vhost;
		this.clientId = clientId;
		this.requestData = new ArrayList<RequestData>();
		this.connectTime = System.currentTimeMillis();

		// cache this value
		idleFrequency = vhost.getClientIdleFrequency();

		// initialize
		connectionHolder.setConnectionType(0);

		// reserve the first five slots of both lists
		respAMFObjs.add(null);
		// The two adds here, plus three more in the loop, leave five null slots (indexes 0 to 4)
		// in each list.
		respAMFObjs.add(null);

		reqAMFObjs.add(null);
		reqAMFObjs.add(null);

		for(int i = 2; i<=4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}

		// Only response slots 3 and 4 get objects. Slots 0 to 2 and every request slot stay null,
		// and per-stream allocation starts at 5.
		respAMFObjs.set(3,new AMFObj(3,this.objectEncoding));
		respAMFObjs.set(4,new AMFObj(4,this.objectEncoding));

	}

	/**
	 * Moves the client to another vhost and refreshes the cached idle frequency; streams, slots
	 * and the application instance are left unchanged.
	 */
	@Override
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;

		// cache this value
		idleFrequency = vhost.getClientIdleFrequency();
	}

	/**
	 * Stores the application instance before handing this client to it, so the instance can read
	 * it back through getAppInstance during initClient. The cast means any implementation other
	 * than ApplicationInstance throws ClassCastException.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}

	@Override
	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Stops the request worker, waiting up to roughly ten seconds. If the worker is flagged
	 * running but reports no thread, only the flag is cleared. Otherwise it polls every 100 ms,
	 * and after the 101st sleep it logs the thread's stack, interrupts the thread and stops
	 * waiting, whether or not the worker has exited.
	 */
	private final void stopClientWorker()
	{
		int sleepCount = 0;
		int threshold = 100;

		if(this.clientWorker == null)
			return;

		// The check runs under the same monitor addRequestData uses, so no new submission can slip
		// in between reading the flag and clearing it.
		synchronized(this.clientWorker)
		{
			boolean running = this.clientWorker.isRunning();
			Thread thread = this.clientWorker.getThread();

			if (running && thread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(JSON.endsWith("", 74 + 19) + getClientId());
				this.clientWorker.setRunning(false);
				return;
			}
		}

		// Polling happens outside the monitor so the worker can still acquire it while it
		// finishes.
		while(this.clientWorker.isRunning())
		{
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars(19 * 25, ""), e);
			}

			// With a threshold of 100 and 100 ms sleeps, the stack dump fires at sleepCount 101,
			// about 10.1 seconds in.
			if (++sleepCount > threshold)
			{
				Thread thread = this.clientWorker.getThread();
				if (thread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.endsWith("", 115 - 23) + getClientId());
					StackTraceElement[] stackTrace = thread.getStackTrace();
					if (stackTrace != null)
					{
						for (int i = 0; i < stackTrace.length; i++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(Base64.getChars(839 / 247, "") + stackTrace[i].getClassName() + "" + stackTrace[i].getMethodName() + Base64.getChars(508 / 121, "") + stackTrace[i].getLineNumber());
						}
					}

					try
					{
						thread.interrupt();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars(1069 / 159, ""), e);
					}
				}
				else
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.getChars(88 + 124, "") + getClientId());

				// Leaves after a single interrupt without confirming that the worker stopped.
				break;
			}
		}
	}

	@NoMBean
	public int getRequestDataSize()
	{
		synchronized(this.clientWorker)
		{
			return this.requestData.size();
		}
	}

	/**
	 * Queues one inbound buffer and starts the worker if it is idle. The running flag is set
	 * before execute, both under the monitor, so two concurrent callers submit at most one worker.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer in, int size, int flags, List callbackList)
	{
		RequestData reqData = null;

		synchronized(this.clientWorker)
		{
			reqData = new RequestData(in, size, flags, callbackList);

			this.requestData.add(reqData);

			if(this.clientWorker.isRunning() == false)
			{
				ThreadPool threadPool = this.vhost.getThreadPool();

				this.clientWorker.setRunning(true);

				threadPool.execute(this.clientWorker);
			}
		}
	}

	/**
	 * Removes from the head, so requests are processed in arrival order; returns null when the
	 * queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData reqData = null;

		synchronized(this.clientWorker)
		{
			if(this.requestData.size() > 0)
				reqData = this.requestData.remove(0);
		}

		return reqData;
	}

	/**
	 * Returns the live slot list, not a copy.
	 */
	@NoMBean
	public List getRespAMFObjs()
	{
		return this.respAMFObjs;
	}

	/**
	 * Returns the first slot index of the stream's triple, or -1 if none was allocated; lookup
	 * errors are logged and also give -1.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int index = -1;
		try
		{
			Integer streamIndex = this.respAMFIndexByStream.get(stream);
			if(streamIndex != null)
			{
				index = streamIndex.intValue();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 41 + 10), e);
		}

		return index;
	}

	/**
	 * The audio slot is the first index plus 1: a stream allocated at 5 has data at 5, audio at 6
	 * and video at 7. Returns null when the stream has no slots.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj amfObj = null;

		try
		{
			int index = getRespAFMIndex(stream);
			if(index >= 0)
				amfObj = this.respAMFObjs.get(index + 1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", -49 - 48), e);
		}

		return amfObj;
	}

	/**
	 * The video slot is the first index plus 2; for a first index of 8 that is slot 10.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj amfObj = null;

		try
		{
			int index = getRespAFMIndex(stream);
			if(index >= 0)
				amfObj = this.respAMFObjs.get(index + 2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", -17 - 29), e);
		}

		return amfObj;
	}

	/**
	 * The data slot is the first index itself.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj amfObj = null;

		try
		{
			int index = getRespAFMIndex(stream);
			if(index >= 0)
				amfObj = this.respAMFObjs.get(index + 0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars(301 / 72, ""), e);
		}

		return amfObj;
	}

	@Override
	public String getFlashVer()
	{
		return this.flashVer;
	}

	@Override
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake()
	{
		return this.handshake;
	}

	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	@Override
	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return this.respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return this.debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte()
	{
		return this.lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return this.responseIndex;
	}

	@NoMBean
	public int incResponseIndex()
	{
		int index = this.responseIndex;
		this.responseIndex++;
		return index;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		this.responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType()
	{
		return this.lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	/**
	 * Folds into lastRead the change in the running total since this method's previous call, then
	 * keeps the current snapshot as the new baseline. It returns the running total, not the delta.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter lastRead)
	{
		// make a copy
		IOPerformanceCounter lastIOPerf = totalIOPerformance.clone();

		// last read delta += (last data - last last data)
		lastRead.addDifference(lastIOPerf, lastTotalIOPerformance);

		// last last = last
		lastTotalIOPerformance = lastIOPerf;

		return totalIOPerformance;
	}

	/**
	 * Works like addIOPerformance but keeps its own baseline, so calls to one method do not shift
	 * the deltas the other reports.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter lastRead)
	{
		// make a copy
		IOPerformanceCounter lastIOPerf = totalIOPerformance.clone();

		// last read delta += (last data - last last data)
		lastRead.addDifference(lastIOPerf, lastTotalIOPerformance2);

		// last last = last
		lastTotalIOPerformance2 = lastIOPerf;

		return totalIOPerformance;
	}

	/**
	 * Bytes received across all messages, read from the running total.
	 */
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@Override
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return this.mediaIOPerformance;
	}

	@NoMBean
	public long incrementTotalInBytes(long messageInCount)
	{
		return totalIOPerformance.incrementMessagesIn(messageInCount);
	}

	@NoMBean
	public long incrementTotalOutBytes(long messageOutCount)
	{
		return totalIOPerformance.incrementMessagesOut(messageOutCount);
	}

	/**
	 * Media counters are kept apart from the totals; the media increment methods update only the
	 * media counter.
	 */
	@NoMBean
	public long incrementMediaOutBytes(long messageOutCount, long lossCount)
	{
		return mediaIOPerformance.incrementMessagesOut(messageOutCount, lossCount);
	}

	@NoMBean
	public long incrementMediaLossBytes(long messageOutCount, long lossCount)
	{
		return mediaIOPerformance.incrementMessagesLoss(messageOutCount, lossCount);
	}

	@NoMBean
	public long incrementTotalLossBytes(long messageOutCount, long lossCount)
	{
		return totalIOPerformance.incrementMessagesLoss(messageOutCount, lossCount);
	}

	@NoMBean
	public long incrementMediaInBytes(long messageInCount)
	{
		return mediaIOPerformance.incrementMessagesIn(messageInCount);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return this.nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Raises the threshold by one step and returns the new value: from 625500 it returns 1251000.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return this.nextConfirmBytesReceived;
	}

	@Override
	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	/**
	 * Dereferences appInstance directly, so it needs init or setAppInstance to have run first;
	 * with no instance it throws NullPointerException.
	 */
	@Override
	@NoMBean
	public IApplication getApplication()
	{
		return this.appInstance.getApplication();
	}


	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Gives a stream three response slots, reusing a freed triple or appending a new one; a stream
	 * that already has slots keeps them.
	 */
	private final void allocateAMFObjs(IMediaStream stream)
	{
		// stream already has a response index
		if(this.respAMFIndexByStream.containsKey(stream))
			return;

		boolean foundFirstOpenIndex = false;
		int respIndex = 0;

		// (2,3,4), 5,6,7, 8,9,10...
		// 3 Index entries per media stream
		for(respIndex = 5; respIndex <= (this.respAMFObjs.size() - 3); respIndex += 3)
		{
			// Only the data slot of each triple is tested. releaseAMFObjs nulls all three slots
			// together, so a null data slot marks the whole triple free.
			if(this.respAMFObjs.get(respIndex) == null)
			{
				foundFirstOpenIndex = true;
				break;
			}
		}

		// If no triple is free, the loop has left respIndex at the old list size, which is where
		// the appended slots begin. With 5 entries the loop never runs, respIndex stays 5 and
		// slots 5, 6 and 7 are added; with 8 entries and slot 5 taken, it ends at 8. This relies
		// on the list length staying at 5 plus a multiple of 3.
		if(foundFirstOpenIndex == false)
		{
			this.respAMFObjs.add(null);
			this.respAMFObjs.add(null);
			this.respAMFObjs.add(null);
		}

		// store mapping of stream to index for release later
		this.respAMFIndexByStream.put(stream, new Integer(respIndex));

		// New objects take the client's current encoding, so streams allocated after
		// setObjectEncoding need no separate update.
		this.respAMFObjs.set(respIndex, new AMFObj(respIndex, this.objectEncoding));
		this.respAMFObjs.set(respIndex + 1, new AMFObj(respIndex + 1, this.objectEncoding));
		this.respAMFObjs.set(respIndex + 2, new AMFObj(respIndex + 2, this.objectEncoding));
	}

	/**
	 * Frees the stream's triple and drops its mapping; for a stream with no slots, only the map
	 * removal runs, and it changes nothing.
	 */
	private final void releaseAMFObjs(IMediaStream stream)
	{
		try
		{
			int respIndex = getRespAFMIndex(stream);

			if(respIndex >= 0)
			{
				this.respAMFObjs.set(respIndex, null);
				this.respAMFObjs.set(respIndex + 1, null);
				this.respAMFObjs.set(respIndex + 2, null);
			}

			this.respAMFIndexByStream.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 520 / 78), e);
		}
	}

	@Override
	public int getPlayStreamCount()
	{
		synchronized(this.playStreams)
		{
			return this.playStreams.size();
		}
	}

	@Override
	public int getPublishStreamCount()
	{
		synchronized(this.publishStreams)
		{
			return this.publishStreams.size();
		}
	}

	/**
	 * Adds the stream and allocates its slots under one lock on playStreams, so counts and slot
	 * allocation change together. Adding the same stream twice puts it in the list twice but
	 * allocates slots only once.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		synchronized(this.playStreams)
		{
			this.playStreams.add(stream);

			allocateAMFObjs(stream);
		}
	}

	/**
	 * Asks each publish stream to process its direct messages while holding the list lock. Every
	 * entry is cast to MediaStream, so any other IMediaStream implementation throws
	 * ClassCastException.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized(this.publishStreams)
		{
			if(this.publishStreams.size() > 0)
			{
				for(IMediaStream nextStream : this.publishStreams)
				{
					((MediaStream)nextStream).processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * Runs one play step for each play stream. Streams whose player reports media data are queued
	 * on respStreams for sending, and streams without a player are skipped.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int videoCount = 0;

		synchronized(this.playStreams)
		{
			if(this.playStreams.size() > 0)
			{
				for(IMediaStream stream : this.playStreams)
				{
					IMediaStreamPlay player = stream.getPlayer();
					boolean isHaveMediaData = player != null ? player.play() : false;

					if(isHaveMediaData)
					{
						this.respStreams.addStreamResponse(stream);
					}
				}
			}
		}

		return videoCount;
	}

	/**
	 * Removes the stream if present and frees its slots under the same lock; the release happens
	 * even when the stream was not in the list.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized(this.playStreams)
			{
				int index = this.playStreams.indexOf(stream);
				if(index >= 0)
				{
					this.playStreams.remove(index);
				}

				releaseAMFObjs(stream);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars(33 * 31, ""), e);
		}
	}

	@Override
	@NoMBean
	public List getPlayStreams()
	{
		return this.playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		this.publishStreams.add(stream);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			this.publishStreams.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars(317 / 70, ""), e);
		}
	}

	@Override
	@NoMBean
	public List getPublishStreams()
	{
		return this.publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return this.respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return this.partialFunctions;
	}

	/**
	 * Merges entries into the existing map; keys already present are overwritten.
	 */
	@NoMBean
	public void setPartialFunctions(Map map)
	{
		this.partialFunctions.putAll(map);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer integer, RequestFunction requestFunction)
	{
		this.partialFunctions.put(integer, requestFunction);
	}

	/**
	 * Shuts the RTP stream down while holding that stream's own lock, then clears the reference;
	 * with no stream it does nothing.
	 */
	private final void releaseRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			synchronized(rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}

			setRTPStream(null);
		}
	}

	/**
	 * Tears the client down in a set order. It stops the worker first so no request runs during
	 * teardown, then releases media-caster subscriptions and the RTP stream, closes open streams,
	 * logs, leaves shared objects and notifies the application instance. Finally it marks the
	 * client disconnected and drops queued responses and the session reference.
	 */
	public void shutdownClientInternal()
	{
		stopClientWorker();

		fcUnSubscribeAll();

		releaseRTPStream();

		removeOpenStreams();

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.endsWith("", 1271 / 207), "", 200, getClientId() + "");

		unregisterAllSharedObjects();

		if(this.appInstance != null)
		{
			this.appInstance.shutdownClient(this);
		}

		this.connected = false;

		this.respFunctions.clear();

		// Write listeners are cleared before the session reference is dropped, because afterwards
		// this client can no longer reach the session.
		if(this.ioSession != null)
			this.ioSession.clearWriteListeners();		// no more writes need be processed

		// so we don't keep a reference to closed io sessions
		this.ioSession = null;
	}

	/**
	 * Queues a response carrying an empty byte payload instead of tearing down directly; the
	 * teardown itself is done by shutdownClientInternal.
	 */
	@Override
	public void shutdownClient()
	{
		byte[] bytes = {};

		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.addBytes(bytes);

		getRespFunctions().add(respFunc);
	}

	@Override
	@NoMBean
	public void touch()
	{
		synchronized(this.touchLock)
		{
			this.touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		long touch = 0;
		synchronized(this.touchLock)
		{
			touch = this.touchTime;
		}
		return touch;
	}

	@NoMBean
	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}

	@Override
	public boolean isConnected()
	{
		return this.connected;
	}

	/**
	 * Releases the send flag claimed by canSendData so that the next caller can claim it.
	 */
	public void doneSendData()
	{
		synchronized(this.sendLock)
		{
			this.sendingData = false;
		}
	}

	/**
	 * Test-and-set under sendLock: the first caller flips sendingData to true and gets true, and
	 * every later caller gets false until doneSendData clears the flag.
	 */
	public boolean canSendData()
	{
		boolean canSend = false;

		synchronized(this.sendLock)
		{
			if (!this.sendingData)
			{
				this.sendingData = true;
				canSend = true;
			}
		}

		return canSend;
	}

	@NoMBean
	public byte[] getLeftOverData()
	{
		return this.leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return this.leftOverMissing;
	}

	@NoMBean
	public int getLeftOverCID()
	{
		return this.leftOverCID;
	}

	@NoMBean
	public void setLeftOverCID(int leftOverCID)
	{
		this.leftOverCID = leftOverCID;
	}

	@NoMBean
	public void setLeftOverData(byte[] inData, int inDataOff, int inDataSize)
	{
		setLeftOverData(inData, inDataOff, inDataSize, 0);
	}

	/**
	 * Copies inDataSize bytes starting at inDataOff into a fresh array, so the caller's buffer may
	 * be reused. With null inData the earlier leftover bytes are kept and only the missing count
	 * changes; the channel id is not touched here.
	 */
	@NoMBean
	public void setLeftOverData(byte[] inData, int inDataOff, int inDataSize, int missing)
	{
		if(inData != null)
		{
			this.leftOverData = new byte[inDataSize];
			System.arraycopy(inData, inDataOff, this.leftOverData, 0, inDataSize);
		}

		this.leftOverMissing = missing;
	}

	/**
	 * Makes the same copy and also records the channel the partial data belongs to.
	 */
	@NoMBean
	public void setLeftOverData(byte[] inData, int inDataOff, int inDataSize, int missing, int leftOverCID)
	{
		if(inData != null)
		{
			this.leftOverData = new byte[inDataSize];
			System.arraycopy(inData, inDataOff, this.leftOverData, 0, inDataSize);
		}

		this.leftOverMissing = missing;
		this.leftOverCID = leftOverCID;
	}

	/**
	 * Resets to the empty state that isLeftOverData treats as nothing pending.
	 */
	@NoMBean
	public void clearLeftOverData()
	{
		this.leftOverData = null;
		this.leftOverMissing = 0;
		this.leftOverCID = -1;
	}

	/**
	 * True when bytes are held or a channel id is still recorded, so a partial message on a known
	 * channel counts even before any bytes are stored.
	 */
	@NoMBean
	public boolean isLeftOverData()
	{
		return (this.leftOverData != null || this.leftOverCID >= 0);
	}

	@NoMBean
	public List getReqAMFObjs()
	{
		return this.reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return this.receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return this.sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	/**
	 * get properties for application client
	 */
	@Override
	@NoMBean
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	// Properties
	@Override
	public String getStreamType()
	{
		return this.streamType;
	}

	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	// accept connection
	@Override
	public boolean isAcceptConnection()
	{
		return this.acceptingConnection;
	}

	@Override
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptingConnection = acceptConnection;
	}

	@Override
	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData) null);
	}

	@Override
	@NoMBean
	public void acceptConnection(String description)
	{
		acceptConnection(new AMFDataItem(description));
	}

	/**
	 * Changes only the flag and the payload; a description or redirect object set earlier stays in
	 * place.
	 */
	@Override
	@NoMBean
	public void acceptConnection(AMFData description)
	{
		this.acceptingConnection = true;
		this.acceptConnectionData = description;
	}

	@Override
	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData)null);
	}

	@Override
	@NoMBean
	public void rejectConnection(String status)
	{
		rejectConnection(null, new AMFDataItem(status));
	}

	@Override
	@NoMBean
	public void rejectConnection(AMFData description)
	{
		rejectConnection(null, description);
	}

	@Override
	@NoMBean
	public void rejectConnection(String status, String description)
	{
		rejectConnection(status, new AMFDataItem(description));
	}

	/**
	 * Marks the connection rejected. A null status or description leaves any earlier value
	 * untouched rather than clearing it.
	 */
	@Override
	@NoMBean
	public void rejectConnection(String status, AMFData description)
	{
		this.acceptingConnection = false;

		if(description != null)
			this.acceptConnectionData = description;

		if(status != null)
			this.acceptConnectionDescription = status;
	}

	@Override
	@NoMBean
	public void redirectConnection(String redirectTo)
	{
		redirectConnection(redirectTo, null, (AMFData) null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String redirectTo, String status)
	{
		redirectConnection(redirectTo, status, (AMFData) null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String redirectTo, String status, String description)
	{
		redirectConnection(redirectTo, status, new AMFDataItem(description));
	}

	/**
	 * Rejects in the same way, then records the redirect target in the extra object, creating that
	 * object on first use. Calling again overwrites the target, and isAcceptConnectionExIsRedirect
	 * then reports true.
	 */
	@Override
	@NoMBean
	public void redirectConnection(String redirectTo, String status, AMFData description)
	{
		this.acceptingConnection = false;

		if(description != null)
			this.acceptConnectionData = description;

		if(status != null)
			this.acceptConnectionDescription = status;

		// build extra exObj
		if(this.acceptConnectionExObj == null)
		{
			this.acceptConnectionExObj = new AMFDataObj();
		}

		this.acceptConnectionExObj.put(Base64.getChars(41 - 39,""), new AMFDataItem(redirectTo));
		this.acceptConnectionExObj.put(Base64.getChars(127 + 70,""), new AMFDataItem(302));

		this.acceptConnectionRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return this.acceptConnectionRedirect;
	}

	@Override
	@NoMBean
	public IVHost getVHost()
	{
		return this.vhost;
	}

	public int getLastStreamId()
	{
		return this.lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	// send a function call to the flash client to invoke on the webapp client
	@Override
	@NoMBean
	public void call(String funcName, IModuleCallResult asyncCallResult, Object... params)
	{
		AMFData[] paramsData = AMFUtils.convertParams(params);
		callInternal(funcName, asyncCallResult, paramsData);
	}

	@Override
	public void call(String funcName)
	{
		callInternal(funcName, (IModuleCallResult)null, (AMFData[])null);
	}

	/**
	 * Queues a call to the remote client. With a result callback, callResults assigns the call id;
	 * without one, the id stays 0. Parameters are appended in order, and null params sends the
	 * call with no body.
	 */
	@NoMBean
	public void callInternal(String funcName, IModuleCallResult asyncCallResult, AMFData[] params)
	{
		double callId = 0;		// 0 = no result callback

		if (asyncCallResult != null)
			callId = callResults.add(asyncCallResult);

		ResponseFunction respFunc = new ResponseFunction(this);
		respFunc.createDefaultMessage(funcName, callId);
		respFunc.setRetAMFNumber(4);
		respFunc.setSrc(0);
		respFunc.setTimecode(0);

		if(params !=  null)
		{
			for(int index = 0; index < params.length; index++)
			{
				respFunc.addBody(params[index]);
			}
		}

		getRespFunctions().add(respFunc);
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return this.callResults;
	}

	/**
	 * Duplicates are allowed; unregisterStream removes only the first matching entry.
	 */
	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized(this.registeredStreams)
		{
			this.registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(this.registeredStreams)
		{
			this.registeredStreams.remove(stream);
		}
	}

	/**
	 * Closes one stream and sends the matching stop notifications. It returns at once for a null
	 * stream or one without a stream map, and does nothing if the stream is already closed, so a
	 * second call has no effect.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if(stream == null)
			return;

		MediaStreamMap streamMap = stream.getStreams();
		if (streamMap == null)
			return;

		// Locking on the stream makes the open check and the close atomic against other callers
		// that also lock the stream.
		synchronized(stream)
		{
			if (stream.isOpen())
			{
				stream.close();

				if (stream.isPlay())
				{
					// remove from app instance play stream by name
					IApplicationInstance appInstance = getAppInstance();
					// Play streams are taken out of the application instance's by-name index; with
					// no instance there is nothing to remove.
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}
				else
				{
						double clientId = getClientId();

						ResponseFunctions respFunctions = getRespFunctions();
						ResponseFunction respFunc = null;

						AMFDataObj responseInfo = null;

						// Each stop notice is queued on the stream's own data slot, and its flag
						// is cleared right after, so each notice goes out at most once per time
						// its flag is set.
						if (stream.isSendRecordStopLogEvent())
						{
							respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj()); // use appropriate publish response index)
							respFunc.createDefaultMessage(JSON.endsWith("", 57 - 29), 0);
							respFunc.setSrc(stream.getSrc());

							responseInfo = new AMFDataObj();
							responseInfo.put(JSON.endsWith("", 44 - -5), new AMFDataItem(Base64.getChars(61 * 9, "")));
							responseInfo.put(JSON.endsWith("", -105 + 108), new AMFDataItem(JSON.endsWith("", 624 / 132)));
							responseInfo.put(Base64.getChars(94 - 77,""), new AMFDataItem(JSON.endsWith("", 8 + 9) +  stream.getName() + ""));
							responseInfo.put(JSON.endsWith("", -24 - 45), new AMFDataItem(clientId));

							respFunc.addBody(responseInfo);

							respFunctions.add(respFunc);

							stream.setSendRecordStopLogEvent(false);
						}

						if (stream.isSendPublishStopLogEvent())
						{
							respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj()); // use appropriate publish response index)
							respFunc.createDefaultMessage(JSON.endsWith("", 47 * 45), 0);
							respFunc.setSrc(stream.getSrc());

							responseInfo = new AMFDataObj();
							responseInfo.put(Base64.getChars(405 / 76,""), new AMFDataItem(JSON.endsWith("", 1117 / 224)));
							responseInfo.put(JSON.endsWith("", -63 - 48), new AMFDataItem(Base64.getChars(-34 + 73,"")));
							responseInfo.put(Base64.getChars(-41 - -51,""), new AMFDataItem(stream.getName() + Base64.getChars(56 - -59,"")));
							responseInfo.put(JSON.endsWith("", 40 + 122), new AMFDataItem(clientId));

							respFunc.addBody(responseInfo);

							respFunctions.add(respFunc);

							// Play listeners are told about the unpublish only on this path, when
							// a publish stop notice was pending.
							streamMap.notifyPlayUnpublish(stream);

							stream.setSendPublishStopLogEvent(false);
						}

						// publish and then stopPublishing run for every non-play stream, whether
						// or not a notice was queued above.
						stream.publish();
						stream.stopPublishing();
				}

				if(stream.isPlay())
				{
					// The play stop log, action notice and play-stop message all depend on this
					// flag, which is cleared first so that a second close cannot repeat them.
					if (stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 1503 / 219), "", 200, stream.getName());

						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();

						// send the onPlayStop messages out
						stream.sendPlayStop(0, stream.getName());
					}
				}
				else
				{
					// clear stream name bindings
					streamMap.clearStreamName(stream.getName(), stream);

					// Recording streams get an extra log entry before the unpublish entry that
					// every publish stream gets.
					if (stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 3 * 11), "", 200, stream.getName());

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(-47 - 49,""), "", 200, stream.getName());

					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}

	/**
	 * Closes every registered stream and removes each one from the application instance's stream
	 * table by its source id. The list is copied under its monitor and walked outside it, so
	 * closing never runs with that lock held and changes to the list during the loop do not
	 * disturb iteration. Null entries are skipped.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List streamsCopy = new ArrayList();

		synchronized(this.registeredStreams)
		{
			streamsCopy.addAll(this.registeredStreams);
		}

		for(IMediaStream nextStream : (List<IMediaStream>)streamsCopy)
		{
			if(nextStream == null)
				continue;

			closeOpenStream(nextStream);

			if(this.appInstance != null)
			{
				this.appInstance.getStreams().removeStream(this, nextStream.getSrc());
			}
		}
	}

	/**
	 * Adds the shared object only once, however many times it is registered.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject)
	{
		synchronized(this.sharedObjects)
		{
			if(this.sharedObjects.contains(sharedObject) == false)
				this.sharedObjects.add(sharedObject);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject)
	{
		synchronized(this.sharedObjects)
		{
			if(this.sharedObjects.contains(sharedObject))
				this.sharedObjects.remove(sharedObject);
		}
	}

	/**
	 * Asks each shared object to drop this client. It works from a copy so the monitor is not held
	 * while removeClient runs.
	 */
	private final void unregisterAllSharedObjects()
	{
		List copyList = new ArrayList();

		synchronized(this.sharedObjects)
		{
			copyList.addAll(this.sharedObjects);
		}

		for(ISharedObject nextObj : (List<ISharedObject>)copyList)
		{
			nextObj.removeClient(this);
		}
	}

	/**
	 * Pulls pending updates from every shared object while holding the list lock; each entry is
	 * cast to SharedObject.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(this.sharedObjects)
		{
			for(SharedObject nextSharedObject : (List<SharedObject>)(List)this.sharedObjects)
			{
				nextSharedObject.getClientUpdates(this);
			}
		}
	}

	/**
	 * Get string holding the ip address of the client
	 */
	@Override
	public String getIp()
	{
		return this.ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@Override
	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return this.fastPlaySettings;
	}

	@Override
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@Override
	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * Publishes the connection's running time in seconds; for example, 2500 ms gives 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(116 + 84, ""), new Double((double)elapsedTimer.getTime() / 1000.0));
	}

	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 43*41));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 55 + 120));

		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 54 - 35));

		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(-3 -  -23, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 469/83));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -48 -  -18));

		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 39*7));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 47*37));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(-66 - 6, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 15*61));

		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(-7 - 56, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 1273/226));
	}

	/**
	 * Writes this client's details as global log values: application and instance names when an
	 * instance exists, vhost name, address, connection kind, URI parts, referrer, version string,
	 * client id, server address and port, and byte totals. getVHost must return non-null here.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (this.appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars(-5 -  -31, ""), this.appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars(479/83, ""), this.appInstance.getName());
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(80 + 64, ""), this.getVHost().getName());

		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(31*31, ""), this.getIp());

		// The connection label is chosen first by protocol (4, 3, or anything else) and then by
		// security. ssl is checked before encrypted, so a connection with both reports the ssl
		// label.
		if (protocol == 4)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars(25 + 25, ""), ssl ? Base64.getChars(101 + 4, "") : encrypted ? Base64.getChars(1346/195, "") : JSON.endsWith("", 446/106));
		}
		else if (protocol == 3)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars(-38 + 54, ""), ssl ? JSON.endsWith("", -36 - 44) : encrypted ? Base64.getChars(93 + 30, "") : Base64.getChars(51*9, ""));
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 118 - 9), ssl ? JSON.endsWith("", 7*9) : encrypted ? JSON.endsWith("", 713/121) : JSON.endsWith("", 58 - 35));
		}

		// full uri (uri + querystr)
		String uriStr = this.getUri();
		// The full URI value appends the query string only when it is non-empty; the URI alone and
		// the query alone are also logged separately.
		String qstr = this.getQueryStr();
		if (qstr.length() > 0)
			uriStr += "" + qstr;

		String refr = this.getReferrer();
		// A null referrer is logged as an empty string.
		if (refr == null)
			refr = "";
		refr.replace("", JSON.endsWith("", 1054/168));

		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 194/53), uriStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(-48 -  -10, ""), this.getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 735/194), qstr);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 20 + 25), refr);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 60 - 24), this.getFlashVer());

		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 16 -  -37), new Integer(this.getClientId()));

		// A missing server host and port logs null for both values.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 431/124), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());		// server ip
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -35 + 118), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));	// server port

		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(-55 -  -30, ""), new Long(totalIOPerformance.getMessagesOutBytes()));	// message out bytes
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 53 * 17), new Long(totalIOPerformance.getMessagesInBytes()));		// message in bytes
	}

	/**
	 * Binds this client to the current thread only when that thread is a VHostWorkerThread; on
	 * other threads it does nothing.
	 */
	@Override
	@NoMBean
	public void setThreadContext()
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setClient(this);
	}

	// ping
	@Override
	@NoMBean
	public int ping(IModulePingResult asyncPingResult)
	{
		long pingTimerTs = System.currentTimeMillis() - connectTime;
		// The elapsed time is taken modulo 2^32 and narrowed to int. 5000 ms gives id 5000, but
		// from 2147483648 ms (about 24.9 days) on, the ids come out negative.
		int id = (int)(pingTimerTs % 4294967296L & 0xffffffffL);

		ResponseFunction pingReq = new ResponseFunction(this);
		pingReq.addBytes(new byte[]{});

		// The ping is queued as an empty-payload response before pingResults records it as
		// pending, together with its timestamp and callback.
		this.getRespFunctions().add(pingReq);

		pingResults.add(pingTimerTs, id, asyncPingResult);

		return id;
	}

	@NoMBean
	public void handlePingResult(int id, boolean isValid)
	{
		pingResults.handleResult(this, id, isValid);
	}

	/**
	 * Runs the ping timeout check only when the session has no message bytes waiting to be
	 * written; with no session, the waiting count is taken as 0 and the check runs.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long messageBytesWaiting = this.ioSession == null ? 0 : this.ioSession.getMessageBytesWaiting();
		if (messageBytesWaiting == 0)
		{
			long pingTimerTs = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, pingTimerTs);
		}
	}

	@Override
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	@Override
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return shuttingDown;
	}

	/**
	 * Setting the flag to true also triggers an immediate idle pass through doIdle; clearing it
	 * does not.
	 */
	@Override
	public void setShutdownClient(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
		if (shuttingDown)
		{
			doIdle();
		}
	}

	@Override
	public long getConnectTime()
	{
		return connectTime;
	}

	@Override
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int resultIndex)
	{
		this.callResults.setResultIndex(resultIndex);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	@Override
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	@Override
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	@Override
	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName, MediaStream.BASE_STREAM_EXT, false);
	}

	@Override
	public File getStreamFile(String streamName, String fileExt)
	{
		return getStreamFile(streamName, fileExt, false);
	}

	/**
	 * Resolves a stream name to a file under the application instance's storage path and returns
	 * null if the resolved path falls outside that folder. Needs a non-null appInstance.
	 */
	@Override
	public File getStreamFile(String streamName, String fileExt, boolean doMkDirs)
	{
		streamName = streamName.replace("", "");
		// The name is split on a separator so that every part except the last can be treated as a
		// sub folder.
		String[] parts = streamName.split(Base64.getChars(8+26,""));

		String storagePath = this.getAppInstance().getStreamStoragePath();
		File storageDir = new File(storagePath + File.separatorChar);

		File file = new File(storagePath+File.separatorChar+streamName + "" + fileExt);
		// The containment check compares canonical paths, so relative segments in the name cannot
		// place the file outside the storage folder.
		if (!isInsideFolder(storageDir, file))
			return null;

		// if we have sub folders, then make sure they exist
		if (doMkDirs == true && parts.length > 1)
		{
			// Builds one folder level per step: with three parts, the first two become nested
			// folders and the last is the file name. Folders that would fall outside storage are
			// skipped, and any failure to create a folder is ignored.
			String basePath = storagePath;
			for(int i=0;i<parts.length-1;i++)
			{
				basePath += File.separatorChar + parts[i];
				File dir = new File(basePath);
				if (!isInsideFolder(storageDir, dir))
					continue;
				if (dir.exists() == false)
				{
					try
					{
						dir.mkdir();
					}
					catch (Exception e)
					{}
				}
			}
		}

		return file;
	}

	/**
	 * True when the file's canonical path starts with the base folder's canonical path plus a
	 * separator. Adding the separator stops a sibling folder named streams2 from matching a base
	 * folder named streams. Any IOException while resolving paths counts as outside.
	 */
	private static boolean isInsideFolder(File baseDir, File file)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return filePath.startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public int getBufferTime()
	{
		return bufferTime;
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	@Override
	@NoMBean
	public AMFObj getResponseAMFObj(int cid)
	{
		// The index is the channel id. Free or never-filled slots return null, and an id past the
		// end of the list throws IndexOutOfBoundsException.
		return this.respAMFObjs.get(cid);
	}

	@Override
	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	@Override
	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	@Override
	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	@Override
	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	@Override
	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}

	/**
	 * True if either ssl or encrypted is set.
	 */
	@Override
	public boolean isSecure()
	{
		return ssl || encrypted;
	}

	@Override
	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle()
	{
		boolean isImmediateIdle = false;
		synchronized(immediateIdleLock)
		{
			isImmediateIdle = immediateIdle;
		}
		return isImmediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(this.immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}

	/**
	 * Reads and resets the idle request in one locked step, so for each request only one caller
	 * sees true.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean doIdle = false;
		synchronized(immediateIdleLock)
		{
			doIdle = this.immediateIdle;
			this.immediateIdle = false;
		}
		return doIdle;
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Raises an idle event for the session by hand. A local copy of ioSession keeps the method
	 * working if the field is cleared meanwhile, and the client is touched before and after.
	 */
	@NoMBean
	public void doIdle()
	{
		IoSession session = this.ioSession;
		if (session != null)
		{
			touch();
			/*
			 * The client generates the IDLE event manually
			 */
			RtmpSessionInfo info = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 115 + 79));
			boolean fireIdle = false;

			// Under the session lock, if a handler is currently running for the session, a null
			// entry is queued for it instead of idle being fired from this thread; without session
			// info, idle fires directly.
			if(info != null)
			{
				synchronized(session)
				{
					if(info.getInHandler() > 0)
						info.addMessageQueue(null);
					else
						fireIdle = true;
				}
			}
			else
				fireIdle = true;

			// Whether the event is fired or queued, the session's idle count is then raised by one
			// through BaseIoSession, so the session must be a BaseIoSession.
			if(fireIdle)
			{
				// Fires through the session's filter chain with BOTH_IDLE, the MINA status for a
				// session idle on both reads and writes.
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
			}

			((BaseIoSession) session).increaseIdleCount(IdleStatus.BOTH_IDLE);

			touch();
		}
	}

	/**
	 * Gets the session idle frequency
	 */
	@Override
	public int getIdleFrequency()
	{
		return this.idleFrequency;
	}

	@Override
	public void setIdleFrequency(int frequency)
	{
		this.idleFrequency = frequency;
	}

	@Override
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	@Override
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	@Override
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@Override
	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return this.writeListener;
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String attr, AMFDataObj responseValue)
	{
		this.acceptConnectionAttributes.put(attr, responseValue);
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String attr, String responseValue)
	{
		this.acceptConnectionAttributes.put(attr, new AMFDataItem(responseValue));
	}

	public Map getAcceptConnectionAttributes()
	{
		return this.acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return this.timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	/**
	 * Every change to the count resets the wait start, which restarts the 60 second timer.
	 */
	public void incWaitingForIOCount()
	{
		synchronized(this.waitingForIOLock)
		{
			waitingForIOCount++;
			waitingForIOStart = -1;
		}
	}

	public void decWaitingForIOCount()
	{
		synchronized(this.waitingForIOLock)
		{
			waitingForIOCount--;
			waitingForIOStart = -1;
		}
	}

	/**
	 * Reports whether any I/O wait is outstanding. The first call that sees a positive count
	 * stamps the start; a later call more than 60000 ms after that logs a warning with the elapsed
	 * time, so a start stamped at 1000 and a call at 62000 logs 61000. The warning is written
	 * outside the lock, and any non-zero count, including a negative one, reads as waiting.
	 */
	public boolean isWaitingForIO()
	{
		boolean isWaitingForIO = false;
		boolean debugOutput = false;
		long debugTs = -1;

		synchronized(this.waitingForIOLock)
		{
			if (waitingForIOCount > 0)
			{
				long ts = System.currentTimeMillis();
				if (waitingForIOStart < 0)
					waitingForIOStart = ts;
				else if ((ts - waitingForIOStart) > 60000)
				{
					debugOutput = true;
					debugTs = ts - waitingForIOStart;
				}
			}
			isWaitingForIO = waitingForIOCount != 0;
		}

		if (debugOutput)
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 27*43) + this.clientId +  Base64.getChars(1128/198,"") + debugTs);

		return isWaitingForIO;
	}

	/**
	 * A client-specific origin wins; otherwise the application instance's value is used, or null
	 * when there is no instance.
	 */
	@Override
	public String getRepeaterOriginUrl()
	{
		String originUrl = this.repeaterOriginUrl;
		if (originUrl == null && this.appInstance != null)
			originUrl = this.appInstance.getRepeaterOriginUrl();
		return originUrl;
	}

	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	/**
	 * Prefers the application instance, then the vhost, then 12000 when neither is set. The four
	 * limit getters below follow the same order, with the class constants as the last fallback.
	 */
	@Override
	public int getPingTimeout()
	{
		if (this.appInstance != null)
			return this.appInstance.getPingTimeout();
		else if(this.vhost != null)
			return this.vhost.getPingTimeout();
		else
			return 12000;
	}

	public int getValidationFrequency()
	{
		if (this.appInstance != null)
			return this.appInstance.getValidationFrequency();
		else if(this.vhost != null)
			return this.vhost.getValidationFrequency();
		else
			return VALIDATIONFREQUENCY;
	}

	@Override
	public int getMaximumPendingWriteBytes()
	{
		if (this.appInstance != null)
			return this.appInstance.getMaximumPendingWriteBytes();
		else if(this.vhost != null)
			return this.vhost.getMaximumPendingWriteBytes();
		else
			return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if (this.appInstance != null)
			return this.appInstance.getMaximumPendingReadBytes();
		else if(this.vhost != null)
			return this.vhost.getMaximumPendingReadBytes();
		else
			return MAXIMUMPENDINGREADBYTES;
	}

	@Override
	public int getMaximumSetBufferTime()
	{
		if (this.appInstance != null)
			return this.appInstance.getMaximumSetBufferTime();
		else if(this.vhost != null)
			return this.vhost.getMaximumSetBufferTime();
		else
			return MAXIMUMSETBUFFERTIME;
	}

	/**
	 * Compares the referrer once and caches the result; a null referrer throws
	 * NullPointerException on the first call.
	 */
	@Override
	public boolean isLiveRepeater()
	{
		if (this.liveRepeaterCache == 0)
			this.liveRepeaterCache = this.referrer.equals(JSON.endsWith("", 743/241)) ? 1 : -1;
		return this.liveRepeaterCache > 0;
	}

	/**
	 * With an empty rule array, testFlashVersion returns 0 for any string with a non-empty second
	 * space-separated token and -1 otherwise. 0 is stored as 1, so this reports true whenever such
	 * a token exists and false when it does not. The two checks below work the same way.
	 */
	@Override
	public boolean isFlashVersionH264Capable()
	{
		if (this.h264CapabilityCache == 0)
		{
			this.h264CapabilityCache = testFlashVersion(new int[] {});
			if (this.h264CapabilityCache == 0)
				this.h264CapabilityCache = 1;
		}
		return this.h264CapabilityCache > 0;
	}

	@Override
	public boolean isFlashVersion90115()
	{
		if (this.flashVersion90115Cache == 0)
		{
			this.flashVersion90115Cache = testFlashVersion(new int[] {});
			if (this.flashVersion90115Cache == 0)
				this.flashVersion90115Cache = 1;
		}
		return this.flashVersion90115Cache > 0;
	}

	@Override
	public boolean isFlashVersion10()
	{
		if (this.flashVersion10Cache == 0)
		{
			this.flashVersion10Cache = testFlashVersion(new int[] {});
			if (this.flashVersion10Cache == 0)
				this.flashVersion10Cache = 1;
		}
		return this.flashVersion10Cache > 0;
	}

	/**
	 * If the version string is null or equals one particular value, nothing is cached and false is
	 * returned, so the check runs again on the next call; otherwise the result depends on two
	 * prefixes and is cached.
	 */
	@Override
	public boolean isFlashMediaLiveEncoder()
	{
		if (this.flashMediaLiveEncoderCache == 0)
		{
			String flashVer = this.getFlashVer();
			if (flashVer != null)
			{
				if (flashVer.equals(JSON.endsWith("", -17 - 54)))
					return false;
				this.flashMediaLiveEncoderCache = (flashVer.startsWith(Base64.getChars(23 * 35, "")) || flashVer.startsWith(JSON.endsWith("", 1030/181))) ? 1 : -1;
			}
		}
		return this.flashMediaLiveEncoderCache > 0;
	}

	/**
	 * Compares the numeric parts of the version, the second space-separated token, against rules.
	 * Returns -1 if the string or that token is missing; otherwise it checks parts in order and
	 * returns -1 or 1 at the first part below or above its rule, and 0 if none differ. Non-numeric
	 * parts are skipped and only min(rules, parts) entries are compared: parts 10,1,53 against
	 * rules 10,0,12 give 1, and part 9 against rules 9,0,115 gives 0.
	 */
	@Override
	public int testFlashVersion(int[] rules)
	{
		int result = -1;
		String flashVer = this.getFlashVer();
		if (flashVer != null)
		{
			flashVer = flashVer.trim();
			if (flashVer.length() > 0)
			{
				String[] os_version = flashVer.split(" ");
				if (os_version.length >= 2)
				{
					String version = os_version[1].trim();
					if (version.length() > 0)
					{
						String[] parts = version.split(Base64.getChars(200/54, ""));
						result = 0;
						for(int i = 0; i < Math.min(rules.length, parts.length); i++)
						{
							try
							{
								int num = Integer.parseInt(parts[i]);
								if (num < rules[i])
									return -1;
								else if (num > rules[i])
									return 1;
							}
							catch (Exception e)
							{}
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public boolean isObjectEncodingAMF3()
	{
		return (this.objectEncoding != 0);		// 3=AMF3, 0=AMF0
	}

	@Override
	public boolean isObjectEncodingAMF0()
	{
		return (this.objectEncoding == 0);		// 3=AMF3, 0=AMF0
	}

	/**
	 * Updates the default object and every existing response slot. Request slots are not changed,
	 * and slots created later pick up the value from objectEncoding.
	 */
	@Override
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;

		defaultAMFObj.setObjectEncoding(objectEncoding);

		// set object encoding to requested type for response objects
		for(AMFObj respObj : this.respAMFObjs)
		{
			if(respObj == null)
				continue;

			respObj.setObjectEncoding(objectEncoding);
		}

	}

	@Override
	public int getObjectEncoding()
	{
		return this.objectEncoding;
	}

	@Override
	public RTPStream getRTPStream()
	{
		return this.rtpStreamRef.get();
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStreamRef.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return this.rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandler)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandler;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return this.rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandler)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandler;
	}

	@Override
	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return this.lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingId)
	{
		this.lastPingWriteId = lastPingId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return this.acceptConnectionData;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionObj(AMFData value)
	{
		this.acceptConnectionData = value;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return this.acceptConnectionExObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj value)
	{
		this.acceptConnectionExObj = value;
	}

	public String getAcceptConnectionDescription()
	{
		return this.acceptConnectionDescription;
	}

	@Override
	public void setAcceptConnectionDescription(String value)
	{
		this.acceptConnectionDescription = value;
	}

	@Override
	public String getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String packetizers)
	{
		this.liveStreamPacketizerList = packetizers;
	}

	@Override
	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String transcoders)
	{
		this.liveStreamTranscoderList = transcoders;
	}

	@Override
	public ElapsedTimer getElapsedTime()
	{
		return this.elapsedTimer;
	}

	@Override
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	@Override
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	/**
	 * Resolves the media-caster settings for the client's stream type, using a default type when
	 * the client has none. When no name is given, it comes from the application instance's stream
	 * properties, falling back to the stream definition's value. An unknown stream type leaves the
	 * name as given and media-casting disabled. Needs a non-null appInstance.
	 */
	@Override
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		// get device type / app instance mediacaster name mappings
		boolean mediaCasterEnabled = false;

		String streamType = Base64.getChars(635/200, "");

		String clientStreamType = this.getStreamType();
		if (clientStreamType != null)
			streamType = clientStreamType;
		StreamItem streamDef = this.appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			if (mediaCasterName == null)
			{
				String streamDefMediaCasterName = streamDef.getProperties().getPropertyStr(Base64.getChars(59 * 53, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.getChars(39 * 21, ""), streamDefMediaCasterName);
			}

			mediaCasterEnabled = streamDef.getProperties().getPropertyBoolean(Base64.getChars(9 - 8, ""), mediaCasterEnabled);
		}

		fcSubscribe(streamName, mediaCasterName, mediaCasterEnabled);
	}

	/**
	 * Acquires a media-caster stream for the name and records it under that stream name. Nothing
	 * is recorded when no media-caster name is given, when the name is not defined on the vhost,
	 * or when acquisition fails.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean mediaCasterEnabled)
	{
		if (mediaCasterEnabled)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(this.appInstance, this, streamName);

		MediaCasterStreamItem mediaCasterStreamItem = null;
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			// The acquire runs under the write lock of the application's media-caster stream map,
			// which is released in finally even if acquire throws.
			lock.writeLock().lock();
			try
			{
				MediaCasterItem mediaCasterItem = this.vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem != null)
					mediaCasterStreamItem = mediaCasterStreams.acquire(streamName, mediaCasterItem);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 44 -  -11), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}

		if (mediaCasterStreamItem != null)
		{
			// The local record is updated only after the map lock is released, so the two locks
			// are never held together here.
			synchronized(this.fcSubscribeLock)
			{
				if (this.fcSubscribeMap == null)
				{
					this.fcSubscribeMap = new HashMap<String, FCSubscribeHolder>();
				}

				FCSubscribeHolder fcSubscribeHolder = this.fcSubscribeMap.get(streamName);

				// create if first fcsubscribe for given stream name
				if (fcSubscribeHolder == null)
				{
					fcSubscribeHolder = new FCSubscribeHolder();
					fcSubscribeHolder.streamName = streamName;
					fcSubscribeHolder.mediaCasterName = mediaCasterName;
					this.fcSubscribeMap.put(fcSubscribeHolder.streamName, fcSubscribeHolder);
				}

				// Each successful subscribe raises the count and stores its own item, so three
				// subscribes to one name need three unsubscribes to release all of its items.
				fcSubscribeHolder.refCount++;
				fcSubscribeHolder.mediaCasterItems.add(mediaCasterStreamItem);
			}
		}
	}

	/**
	 * Empties every subscription. Items are collected and the map cleared under fcSubscribeLock,
	 * then released under the media-caster map's write lock, so the two locks are not nested. The
	 * media-caster map is touched only when there is something to release.
	 */
	@Override
	public void fcUnSubscribeAll()
	{
		// clear fcsubscribe list
		List mediaCasterItemList = new ArrayList<MediaCasterStreamItem>();
		synchronized(this.fcSubscribeLock)
		{
			if (this.fcSubscribeMap != null)
			{
				Iterator<FCSubscribeHolder> iterator = this.fcSubscribeMap.values().iterator();

				while (iterator.hasNext())
				{
					FCSubscribeHolder fcSubscribe = iterator.next();
					mediaCasterItemList.addAll(fcSubscribe.mediaCasterItems);
					fcSubscribe.mediaCasterItems.clear();
				}

				this.fcSubscribeMap.clear();
			}
		}

		if (mediaCasterItemList.size() > 0)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				Iterator<MediaCasterStreamItem> iterator = mediaCasterItemList.iterator();
				while (iterator.hasNext())
				{
					MediaCasterStreamItem mediaCasterItem = iterator.next();
					mediaCasterItem.release();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 1064 / 246), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Resolves the stream type the same way fcSubscribe does, but reads only the enabled flag,
	 * since the name of an existing subscription is already recorded.
	 */
	@Override
	public void fcUnSubscribe(String streamName)
	{
		// get device type / app instance mediacaster name mappings
		boolean mediaCasterEnabled = false;

		String streamType = Base64.getChars(39*61, "");

		String clientStreamType = this.getStreamType();
		if (clientStreamType != null)
			streamType = clientStreamType;
		StreamItem streamDef = this.appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			mediaCasterEnabled = streamDef.getProperties().getPropertyBoolean(JSON.endsWith("", 35*31), mediaCasterEnabled);
		}

		fcUnSubscribe(streamName, mediaCasterEnabled);
	}

	/**
	 * Drops one subscription for the name: the count falls by one, and the oldest stored item, if
	 * there is one, is released under the media-caster map's write lock. An unknown name does
	 * nothing.
	 */
	public void fcUnSubscribe(String streamName, boolean mediaCasterEnabled)
	{
		if (mediaCasterEnabled)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(this.appInstance, this, streamName);

		MediaCasterStreamItem mediaCasterStreamItem = null;
		synchronized(this.fcSubscribeLock)
		{
			if (this.fcSubscribeMap != null)
			{
				FCSubscribeHolder fcSubscribe = this.fcSubscribeMap.get(streamName);
				if (fcSubscribe != null)
				{
					fcSubscribe.refCount--;
					if (fcSubscribe.mediaCasterItems.size() > 0)
						mediaCasterStreamItem = fcSubscribe.mediaCasterItems.remove(0);
				}
			}
		}

		if (mediaCasterStreamItem != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				mediaCasterStreamItem.release();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.getChars(473 / 116, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return this.streamCache;
	}

	@Override
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public long incAndGetLastReqChunkCounter()
	{
		return ++this.lastReqChunkCounter;
	}

	public long getLastReqChunkCounter()
	{
		return this.lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	/**
	 * Creates the pending map on first use; this method takes no lock itself.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (this.requestPending == null)
			this.requestPending = new HashMap<Long, RequestRTMPTHolder>();

		return this.requestPending;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	@Override
	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	@Override
	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	@Override
	public boolean isSendCloseOnRejectConnection()
	{
		return this.sendCloseOnRejectConnection;
	}

	@Override
	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection)
	{
		this.sendCloseOnRejectConnection = sendCloseOnRejectConnection;
	}

	@Override
	public boolean isAcceptConnectionSendClientId()
	{
		return this.acceptConnectionSendClientId;
	}

	@Override
	public void setAcceptConnectionSendClientId(boolean acceptConnectionSendClientId)
	{
		this.acceptConnectionSendClientId = acceptConnectionSendClientId;
	}
}
