/*
 * Declares what is needed of an outgoing RTMP connection: identity and handshake state,
 * chunk-level receive state (chunk sizes, leftover bytes, partial functions), per-stream response
 * objects, queued outgoing functions with their call results, and the ping, byte-count and idle
 * bookkeeping. NetConnection implements it, and its comments show how these parts work together.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/**
 * An RTMP connection that this server opens to another server (to pull or push a stream).
 */
public interface INetConnection
{
	public IApplicationInstance getAppInstance();

	public int getNetConnectionId();

	public int getClientId();

	public void setClientId(int clientId);

	public int getHandshake();

	public void setHandshake(int handshake);

	/**
	 * The callback given to connect in NetConnection, which is told when the handshake is done.
	 */
	public INetConnectionCallResult getHandshakeResult();

	public int getProtocol();

	public void setProtocol(int protocol);

	public boolean isSSL();

	public WOWZSession getWowzSession();

	public void setWowzSession(WOWZSession wowzSession);

	public int getObjectEncoding();

	public String getStreamType();

	public MediaStreamMap getStreams();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public void addPublishStreams(IMediaStream stream);

	public void removePublishStreams(IMediaStream stream);

	/**
	 * In NetConnection these three return the data, audio and video objects of a registered
	 * stream, or null for a stream that is not registered.
	 */
	public AMFObj getRespAMFDataObj(IMediaStream stream);

	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public List getReqAMFObjs();

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public int getSendChunkSize();

	/**
	 * Bytes kept between reads, together with the chunk stream id they belong to (-1 when there is
	 * none).
	 */
	public byte[] getLeftOverData();

	public int getLeftOverCID();

	public void setLeftOverData(byte[] data, int offset, int len);

	public void setLeftOverData(byte[] data, int offset, int len, int leftOverCID);

	public void clearLeftOverData();

	public Map getPartialFunctions();

	public void addPartialFunction(Integer wmsNumber, RequestFunction function);

	public void clearPartialFunctions();

	public ResponseFunctions getRespFunctions();

	public NetConnectionCallResults getCallResults();

	/**
	 * Only queues the command; the answer is later matched to callResult by its transaction id.
	 */
	public void call(String method, INetConnectionCallResult callResult, Object... params);

	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params);

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj, Object... params);

	public void registerCallback(String method, INetConnectionCallback callback);

	public void handleCallback(RequestFunction function);

	/**
	 * Returns the id written into the ping, which is the same id that handlePingResult later
	 * receives.
	 */
	public int ping(INetConnectionPingResult pingResult);

	public void handlePingResult(int pingId, boolean isValid);

	public void checkPingTimeout();

	public void checkLastIdlePing();

	public void packetComplete();

	public long getTotalInBytes();

	/**
	 * A byte-count threshold that incrementNextConfirmBytesReceived moves one step further.
	 */
	public long getNextConfirmBytesReceived();

	public void incrementNextConfirmBytesReceived();

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);

	public INetConnectionIdle getIdleHandler();

	public int getIdleFrequency();

	/**
	 * Does nothing until there is a session and the handshake counter has reached 2.
	 */
	public void doIdle();

	public INetConnectionPublisher getPublishHandler();

	public void close();
}
