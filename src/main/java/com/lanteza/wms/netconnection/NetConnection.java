/*
 * Outgoing commands from call and callConnect, and ping requests, are added as ResponseFunction
 * objects to respFunctions and are not written at once. Once the handshake counter reaches 2,
 * doIdle hands this connection and a new request and response to NetConnectionAdapter.service and
 * writes any non-empty response body to the MINA session. Incoming commands reach handleCallback,
 * which sends answers to callResults by transaction id and other commands to callbacks by name.
 * lastIdlePingTime is reset by ping and packetComplete and read by checkLastIdlePing, so a
 * connection that has been quiet for the vhost's idle frequency gets pinged.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * RTMP connection from this server to another server. It holds the connection's state for
 * NetConnectionAdapter (handshake, chunk state, pending messages), sends commands and matches
 * their answers, hands the other side's calls to registered callbacks and keeps it alive with pings.
 */
public class NetConnection implements INetConnection
{
	public static final String CONNECT_METHOD = "connect";
	/**
	 * Starting chunk size for both directions; only the receive size has a setter here.
	 */
	public static final int DEFAULT_CHUNK_SIZE = 128;
	/**
	 * Step for nextConfirmBytesReceived: the first threshold is 625500, the next 1251000, and so
	 * on.
	 */
	public static final long CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Goes into the first byte of the ping chunk: format 0 in the top two bits, chunk stream 2 in
	 * the low six.
	 */
	public static final int PING_CHUNK_STREAM_ID = 2;
	/**
	 * Low byte of the two-byte user control event type in the ping body.
	 */
	public static final int PING_REQUEST = 6;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * -1 until setClientId is called.
	 */
	private int clientId = -1;
	/**
	 * Handshake progress counter; doIdle and checkLastIdlePing act only when it is at least 2.
	 */
	private int handshake = 0;
	private int protocol = 1;
	private boolean ssl = false;
	private WOWZSession wowzSession = null;
	/**
	 * Stays 0 in this class and is passed to every AMFObj that registerStream creates.
	 */
	private int objectEncoding = 0;
	private String streamType = null;
	private IoSession session = null;
	private IMediaStream targetStream = null;
	private int liveRepeaterCapabilities = 0;
	/**
	 * Base time for ping ids; connect sets it again.
	 */
	private long connectTime = System.currentTimeMillis();

	private int receiveChunkSize = DEFAULT_CHUNK_SIZE;
	private int sendChunkSize = DEFAULT_CHUNK_SIZE;
	/**
	 * A copy owned by this object, so callers may reuse their array after setLeftOverData.
	 */
	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Three chunk objects per stream, at index 0 for data, 1 for audio and 2 for video.
	 */
	private Map<IMediaStream, AMFObj[]> respAMFObjs = new HashMap<IMediaStream, AMFObj[]>();
	/**
	 * Chunk ids handed out from 5 upward in steps of 3: the first stream gets 5, 6 and 7, the
	 * second 8, 9 and 10.
	 */
	private int nextRespAMFIndex = 5;
	/**
	 * Holds no duplicates, because addPublishStreams checks before adding.
	 */
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

	private ResponseFunctions respFunctions = new ResponseFunctions();
	private NetConnectionCallResults callResults = new NetConnectionCallResults();
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	/**
	 * Guarded by synchronizing on the map itself, not on this object.
	 */
	private Map<String, INetConnectionCallback> callbacks = new HashMap<String, INetConnectionCallback>();

	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;

	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastIdlePingTime = System.currentTimeMillis();
	private long lastPingWriteId = -1;
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Snapshot of totalIOPerformance taken at the last addIOPerformance call, used as the baseline
	 * for the next one.
	 */
	private IOPerformanceCounter lastTotalIOPerformance = new IOPerformanceCounter();

	/**
	 * The session stays null until connect, so doIdle and close do nothing before then.
	 */
	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	/**
	 * Opens the TCP (or SSL) connection; the session handler then starts the handshake,
	 * and handshakeResult is told when it is done.
	 */
	public void connect(String host, int port, boolean secure, HostPortSSLConfig sslConfig, int timeout, INetConnectionCallResult handshakeResult)
	{
		// Uses no local address.
		connect(host, port, secure, sslConfig, timeout, handshakeResult, null);
	}

	public void connect(String host, int port, boolean secure, HostPortSSLConfig sslConfig, int timeout, INetConnectionCallResult handshakeResult, String localAddress)
	{
		this.handshakeResult = handshakeResult;
		this.ssl = secure;
		// Ping ids count milliseconds from this moment.
		this.connectTime = System.currentTimeMillis();
		VHost vhost = (VHost)appInstance.getVHost();
		// The returned session is the one doIdle writes to and close closes; if it is null, both
		// do nothing.
		this.session = vhost.getNetConnectionConnection().connect(this, host, port, secure, sslConfig, timeout, null, localAddress);
	}

	public IoSession getSession()
	{
		return session;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public MediaStreamMap getStreams()
	{
		// The application instance's stream map, not the streams registered on this connection.
		return appInstance.getStreams();
	}

	/**
	 * Gives the stream its chunk streams for data, audio and video.
	 */
	public synchronized void registerStream(IMediaStream stream)
	{
		// Registering a stream a second time keeps its existing chunk ids and uses up no new ones.
		if (respAMFObjs.containsKey(stream))
			return;
		int index = nextRespAMFIndex;
		nextRespAMFIndex += 3;
		respAMFObjs.put(stream, new AMFObj[]{new AMFObj(index, objectEncoding), new AMFObj(index + 1, objectEncoding), new AMFObj(index + 2, objectEncoding)});
	}

	/**
	 * Chunk ids are not reused, because nextRespAMFIndex only grows.
	 */
	public synchronized void unregisterStream(IMediaStream stream)
	{
		respAMFObjs.remove(stream);
		publishStreams.remove(stream);
	}

	public synchronized void addPublishStreams(IMediaStream stream)
	{
		if (!publishStreams.contains(stream))
			publishStreams.add(stream);
	}

	public synchronized void removePublishStreams(IMediaStream stream)
	{
		publishStreams.remove(stream);
	}

	/**
	 * Null for a stream that was never registered or has since been unregistered.
	 */
	private synchronized AMFObj getRespAMFObj(IMediaStream stream, int index)
	{
		AMFObj[] objs = respAMFObjs.get(stream);
		return objs == null ? null : objs[index];
	}

	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 0);
	}

	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 1);
	}

	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		return getRespAMFObj(stream, 2);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	/**
	 * With null data the earlier leftover bytes stay in place; otherwise len bytes from offset
	 * replace them.
	 */
	public void setLeftOverData(byte[] data, int offset, int len)
	{
		if (data != null)
		{
			leftOverData = new byte[len];
			System.arraycopy(data, offset, leftOverData, 0, len);
		}
	}

	/**
	 * The chunk stream id is set even when data is null and the bytes are left as they were.
	 */
	public void setLeftOverData(byte[] data, int offset, int len, int leftOverCID)
	{
		setLeftOverData(data, offset, len);
		this.leftOverCID = leftOverCID;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	/**
	 * The live map, read and changed here without synchronization.
	 */
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	/**
	 * A later function with the same number replaces the earlier one.
	 */
	public void addPartialFunction(Integer wmsNumber, RequestFunction function)
	{
		partialFunctions.put(wmsNumber, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void call(String method, INetConnectionCallResult callResult, Object... params)
	{
		call(method, null, callResult, params);
	}

	/**
	 * Queues a command to the other side (on the stream when given); its answer goes to callResult.
	 */
	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		ResponseFunction function = new ResponseFunction(this);
		// The transaction id is the number callResults.add gives the callback; it is 0 when there
		// is no callback, so the answer cannot be matched.
		function.createDefaultMessage(method, callResult == null ? 0.0 : (double)callResults.add(callResult));
		// Source 0 addresses the connection itself; a stream addresses its own source.
		function.setSrc(stream == null ? 0 : stream.getSrc());
		AMFData[] data = AMFUtils.convertParams(params);
		// convertParams may return null, in which case only the method name and id are sent.
		if (data != null)
		{
			for (AMFData item : data)
				function.addBody(item);
		}
		// Only queued; it is written on a later doIdle.
		respFunctions.add(function);
	}

	/**
	 * Queues the connect command: the connect object in place of the command object, then the extra parameters.
	 */
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj, Object... params)
	{
		ResponseFunction function = new ResponseFunction(this);
		// The connect command is always encoded in AMF0, whatever objectEncoding says.
		function.setForceAMF0(true);
		// Without a callback connect uses transaction id 1.0 rather than the 0.0 that call uses.
		function.createDefaultMessage(CONNECT_METHOD, callResult == null ? 1.0 : (double)callResults.add(callResult));
		// Index 2 follows the method name (0) and the transaction id (1).
		function.setBody(2, connectObj);
		AMFData[] data = AMFUtils.convertParams(params);
		if (data != null)
		{
			for (AMFData item : data)
				function.addBody(item);
		}
		respFunctions.add(function);
	}

	/**
	 * A second registration under the same name replaces the first.
	 */
	public void registerCallback(String method, INetConnectionCallback callback)
	{
		synchronized(callbacks)
		{
			callbacks.put(method, callback);
		}
	}

	/**
	 * A command from the other side: the answer to one of our calls (by its transaction id) or a call to a registered callback.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// Messages without a string command name and a second element are ignored.
		if (params == null || params.size() < 2 || params.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;
		AMFData idData = params.get(1);
		// A transaction id that is not a number counts as 0, so the message is treated as a call
		// by name.
		double transactionId = idData.getType() == AMFData.DATA_TYPE_NUMBER ? ((Double)idData.getValue()).doubleValue() : 0;
		// Ids at or above this limit are answers to our own calls; lower ids are commands from the
		// other side.
		if (transactionId >= NetConnectionCallResults.RESULTINDEX_SERVER2CLIENT)
		{
			callResults.handleResult(this, function, params);
			return;
		}

		INetConnectionCallback callback;
		synchronized(callbacks)
		{
			// Only the lookup holds the lock, so the callback runs without it.
			callback = callbacks.get(params.getString(0));
		}
		// A command with no registered callback is dropped.
		if (callback != null)
			callback.onCallback(this, function, params);
	}

	/**
	 * Sends a ping request (user control event 6 with a time stamp); pingResult gets the answer or the timeout.
	 */
	public int ping(INetConnectionPingResult pingResult)
	{
		long now = System.currentTimeMillis();
		// Milliseconds since connect, masked to 31 bits so the id is never negative; for example,
		// 1500 ms after connect the id is 1500.
		int pingId = (int)((now - connectTime) & 0x7FFFFFFF);
		// Registered with the send time so that checkPingTimeout can compare against it.
		pingResults.add(now, pingId, pingResult);

		// A 12-byte chunk header (1-byte basic header and 11-byte type 0 message header) plus a
		// 6-byte body.
		byte[] msg = new byte[12 + 6];
		msg[0] = PING_CHUNK_STREAM_ID;
		// Message length 6, in the low byte of the three-byte length field; the timestamp bytes 1
		// to 3 stay zero.
		msg[6] = 6;
		// Message type 4, user control; the message stream id in bytes 8 to 11 stays zero.
		msg[7] = 4;
		// Event type in bytes 12 and 13, followed by the ping id big-endian in bytes 14 to 17.
		msg[13] = PING_REQUEST;
		msg[14] = (byte)(pingId >> 24);
		msg[15] = (byte)(pingId >> 16);
		msg[16] = (byte)(pingId >> 8);
		msg[17] = (byte)pingId;
		ResponseFunction function = new ResponseFunction(this);
		// Queued as raw bytes and written with the other functions on the next doIdle.
		function.addBytes(msg);
		respFunctions.add(function);
		// Resets the idle timer, so checkLastIdlePing waits a whole idle period before pinging
		// again.
		lastIdlePingTime = now;
		return pingId;
	}

	public void handlePingResult(int pingId, boolean isValid)
	{
		pingResults.handleResult(this, pingId, isValid);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	/**
	 * Pings the other side when nothing came from it for an idle period.
	 */
	public void checkLastIdlePing()
	{
		int idleFrequency = getIdleFrequency();
		// For example, with an idle frequency of 250 and a last ping or packet at t=1000, the
		// first check after t=1250 pings; a frequency of 0 or less turns this off.
		if (idleFrequency > 0 && handshake >= 2 && System.currentTimeMillis() - lastIdlePingTime > idleFrequency)
			ping(null);
	}

	/**
	 * Data came in: the connection is alive.
	 */
	public void packetComplete()
	{
		// Resetting the ping timer here means a connection that keeps receiving data is never
		// idle-pinged.
		lastIdlePingTime = System.currentTimeMillis();
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public void incrementTotalInBytes(int bytes)
	{
		totalIOPerformance.incrementMessagesIn(bytes);
	}

	public void incrementTotalOutBytes(int bytes)
	{
		totalIOPerformance.incrementMessagesOut(bytes);
	}

	public void incrementMediaInBytes(int bytes)
	{
		mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public void incrementMediaOutBytes(int bytes, long count)
	{
		mediaIOPerformance.incrementMessagesOut(bytes, count);
	}

	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	/**
	 * Adds the traffic since the last call to the given counter.
	 */
	public void addIOPerformance(IOPerformanceCounter counter)
	{
		// The clone is the new baseline: the counter gets the traffic between it and the previous
		// snapshot, so traffic is not counted twice across calls.
		IOPerformanceCounter current = totalIOPerformance.clone();
		counter.addDifference(current, lastTotalIOPerformance);
		lastTotalIOPerformance = current;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public void incrementNextConfirmBytesReceived()
	{
		// For example, 625500 becomes 1251000.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public int getIdleFrequency()
	{
		// Read from the vhost on each call, so a change there applies at the next check.
		return appInstance.getVHost().getClientIdleFrequency();
	}

	/**
	 * Lets the idle handler act and writes what is pending (messages, published media) to the session.
	 */
	public void doIdle()
	{
		// Read once, so the null check and the later write use the same session.
		IoSession ioSession = session;
		if (ioSession == null || handshake < 2)
			return;
		if (idleHandler != null)
			idleHandler.onIdle(this, ioSession);
		String vhostName = appInstance.getVHost().getName();
		// A request of type 3 for this vhost, protocol and SSL flag; NetConnectionAdapter.service
		// fills the response from this connection's state.
		RtmpRequestMessage request = new RtmpRequestMessage(null, vhostName, protocol, ssl);
		request.setType(3);
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		NetConnectionAdapter.service(this, request, response);
		// Nothing is written when nothing is pending.
		if (response.getContentLength() > 0)
			ioSession.write(response.getBody());
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	public void close()
	{
		// Only the session is closed; the streams, callbacks and queued functions held here are
		// not cleared.
		IoSession ioSession = session;
		if (ioSession != null)
			ioSession.close();
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.close[" + netConnectionId + "]");
	}
}
