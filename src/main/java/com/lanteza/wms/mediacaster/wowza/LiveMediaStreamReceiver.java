/*
 * Pulls a live stream from a remote server over a NetConnection and republishes it locally as a
 * clientless stream. init builds the local stream and calls connect, which decodes a list of
 * candidate URLs and hands a Reconnector to the vhost thread pool. The Reconnector opens a session
 * and moves to the next URL when opening fails. After that the handshake, connect and
 * create-stream replies each issue the next call, and the last of them registers the status
 * callbacks. Idle pings, status codes and the watchdog detect stalls and call resetConnection,
 * which closes the session and starts the Reconnector again. The URL array, its index, tryConnect
 * and netConnection are guarded by lock, while the Reconnector flags are guarded by
 * lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * One instance follows one configured caster entry for its whole life: from init, through any
 * number of reconnects, until shutdown or disconnect clears tryConnect and the URL array.
 */
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/**
	 * These defaults only seed the matching fields below. applyContext can then replace them from
	 * application, caster or per-URL JSON settings.
	 */
	public static final boolean DEFAULT_CALLFCSUBSCRIBE = false;
	public static final boolean DEFAULT_REMOVEDEFAULTAPPINSTANCE = false;
	public static final boolean DEFAULT_RESETONSTREAMNOTFOUND = false;

	/**
	 * Takes a snapshot of the session's written byte count and first write request id when the
	 * ping is sent, so that onResult can tell whether the link moved data even though no ping
	 * reply came back.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long pingTime = 0;
		private long writtenBytes = 0;
		/**
		 * Stays -1 and writtenBytes stays 0 when the connection had no session at ping time. The
		 * byte-count leniency in onResult then never applies.
		 */
		private long firstWriteRequestId = -1;

		public PingResult(INetConnection inc, long pingTime)
		{
			this.pingTime = pingTime;
			IoSession session = ((NetConnection) inc).getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = session.getFirstWriteRequestId();
			}
		}

		/**
		 * Decides the outcome of one idle ping. A success, including one granted through the
		 * leniency checks, marks the connection validated again. A failure logs any SSL failure
		 * and restarts the connection from the first URL.
		 */
		public void onResult(INetConnection inc, long timeId, int readReplay, boolean success)
		{
			IoSession session = ((NetConnection) inc).getSession();
			long writtenStop = 0;
			long firstWriteRequestIdStop = -1;
			long lastPingWriteId = ((NetConnection) inc).getLastPingWriteId();

			if (session != null)
			{
				writtenStop = session.getWrittenBytes();
				firstWriteRequestIdStop = session.getFirstWriteRequestId();
			}

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 11 - -28) + contextStr + JSON.endsWith("", 66 - 3) + success);

			// Without a ping reply the connection still counts as alive if bytes were written or it was validated since the ping
			if (!success && (lastPingWriteId == -1 || lastPingWriteId != firstWriteRequestIdStop))
			{
				// Both snapshots must be positive and must differ. For example, 5000 bytes at ping
				// time and 7200 at result time turn the failed ping into a success, while 5000 and
				// 5000 do not.
				if (writtenBytes > 0 && writtenStop > 0 && writtenBytes != writtenStop)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars(94 - 13, "") + inc.getClientId() + Base64.getChars(483 / 89, "") + writtenBytes + "" + writtenStop);
					success = true;
				}
				// IdleHandler stores the same timeId as the validate time and as pingTime. A
				// different validate time here means something else revalidated the connection
				// while this ping was out.
				if (pingTime != inc.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars(63 - -28, "") + inc.getClientId() + Base64.getChars(123 - 50, "") + pingTime + "" + inc.getLastValidateTime());
					success = true;
				}
			}
			((NetConnection) inc).setLastPingWriteId(firstWriteRequestIdStop);
			if (!success)
			{
				logSslFailure();
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 587 / 88) + contextStr + Base64.getChars(9 * 7, ""));
				// Index 0 makes the Reconnector start over at the first URL in the list.
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars(20 + 16, ""));
				// Clearing the validating flag lets IdleHandler.onIdle send the next ping once
				// another 10 seconds pass.
				inc.setValidatingConnection(false);
				inc.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Installed on each NetConnection by HandshakeResult. It sends keep-alive pings and forwards
	 * session open and close events to the outer receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver owner = null;

		public IdleHandler(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public long lastPing = -1;
		public boolean inPing = false;

		public void onIdle(INetConnection inc, IoSession session)
		{
			long timeNow = System.currentTimeMillis();
			long lastValidateTime = inc.getLastValidateTime();
			// The ping window is fixed at 10,000 ms here and does not use the caster's configured
			// stream timeout.
			long streamTimeout = 1000 * 10;

			// The first idle callback only seeds the validate time, so no ping goes out until a
			// full window has passed.
			if (lastValidateTime == 0)
				inc.setLastValidateTime(timeNow);
			else if (!inc.isValidatingConnection() && streamTimeout > 0 && timeNow - lastValidateTime > streamTimeout)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(67 - 17, "") + contextStr + JSON.endsWith("", 40 + 53));
				// Set before the ping goes out, so idle callbacks that arrive while it is
				// outstanding do not send a second ping.
				inc.setValidatingConnection(true);
				long timeId = System.currentTimeMillis();
				inc.setLastValidateTime(timeId);
				inc.ping(new PingResult(inc, timeId));
			}
		}

		public void onSessionOpened(INetConnection inc, IoSession session)
		{
			sessionOpened(session);
		}

		/**
		 * Leads to sessionClosed, which restarts the Reconnector when the closed session was the
		 * current one.
		 */
		public void onSessionClosed(INetConnection inc, IoSession session)
		{
			sessionClosed(session);
		}
	}

	/**
	 * Receives onStatus messages from the remote stream. The status object sits at parameter index
	 * 3. The code reacts to three specific status codes by rotating URLs, publishing locally or
	 * unpublishing locally.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;

		public StreamOnStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// Messages with fewer than four parameters carry no status object and are ignored.
			if (3 < params.size())
			{
				AMFDataObj statusInfo = params.getObject(3);
				String code = statusInfo.getString(JSON.endsWith("", -54 - -51));

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 39 - 44) + contextStr + JSON.endsWith("", 957 / 144) + code);

				// With three URLs and the current index at 2, newURLIndex becomes (2+1)%3 = 0, so
				// the reset wraps back to the first URL.
				if (code.equals(JSON.endsWith("", 41 * 5)) && resetOnStreamNotFound)
				{
					String uriStr = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
					logSslFailure();
					int newURLIndex = liveMediaStreamURLIndex + 1;
					newURLIndex = newURLIndex % liveMediaStreamURL.length;
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 40 - 57) + contextStr + Base64.getChars(3 * 11, "") + uriStr);
					resetConnection(newURLIndex);
				}

				if (code.equals(Base64.getChars(50 + 6, "")))
				{
					// A publish that arrives while the stream is already published first resets
					// timecodes and sends an unpublish, so listeners never see two publishes in a
					// row.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						owner.getAppInstance().getStreams().notifyPlayUnpublish(owner.getStream());
						notifyUnpublish = false;
					}

					long newStreamTimecodeOffset = 0;
					if (statusInfo.containsKey(Base64.getChars(79 + 123, "")))
					{
						try
						{
							String timecodeStr = statusInfo.getString(Base64.getChars(63 - 23, ""));
							if (timecodeStr != null)
							{
								if (timecodeStr.endsWith(""))
									timecodeStr = timecodeStr.substring(0,timecodeStr.length()-1);
								// A value that fails to parse is logged by the catch below, and
								// the offset stays 0.
								newStreamTimecodeOffset = Long.parseLong(timecodeStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 84 - 34) + newStreamTimecodeOffset);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.getChars(34 + 49, ""),JSON.endsWith("", 110 + 117),getContextStr(),e.toString()),e);
						}
					}
					// Assigned even when the status carries no timecode key, which resets the
					// offset to 0 for each new publish.
					streamTimecodeOffset = newStreamTimecodeOffset;
					owner.getAppInstance().getStreams().notifyPlayPublish(owner.getStream());
					// Marks that a publish notification is out, so exactly one matching unpublish
					// is sent later by this callback, resetConnection or a republish.
					notifyUnpublish = true;
				}

				// Timecodes are reset on this code whether or not a publish was notified. The
				// unpublish notification goes out only if one is pending.
				if (code.equals(Base64.getChars(867 / 173, "")))
				{
					resetStreamTimecodes();
					MediaStreamMap streams = owner.getAppInstance().getStreams();

					if (notifyUnpublish)
					{
						streams.notifyPlayUnpublish(owner.getStream());
						notifyUnpublish = false;
					}
					notifyUnpublish = false;
				}

				WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 94 + 119) + code);
			}
		}
	}

	/**
	 * Only reads the status code from parameter index 1 and logs it when debug logging is on.
	 * Play-status messages change no state.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver owner = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			AMFDataObj statusInfoObj = params.getObject(1);
			String code = statusInfoObj.getString(JSON.endsWith("", 7 * 63));

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 67 + 69) + contextStr + Base64.getChars(-49 - 7, "") + code);
		}
	}

	/**
	 * Handles the reply to the stream-creation call sent by ConnectResult. The new stream id is at
	 * parameter index 3.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public StreamCreateResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onResult(INetConnection inc, RequestFunction function, AMFDataList params)
		{
			int streamID = params.getInt(3);
			IMediaStream stream = inc.getStreams().getStream(inc, streamID, true);

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(35 * 19, "") + contextStr + Base64.getChars(817 / 138, "") + stream);

			if (stream != null)
			{
				stream.setNetConnection(inc);
				// The callbacks are registered before the calls below are sent, so status replies
				// to those calls reach StreamOnStatus.
				stream.registerOnStatus(new StreamOnStatus(owner));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(owner));
				String streamName = null;
				// The index can change on the Reconnector thread or through a reset, so the name
				// is read under lock.
				synchronized(lock)
				{
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				// The optional subscribe call goes out before the stream call and has no result
				// handler.
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 25 * 23));
					inc.call(Base64.getChars(462 / 117, ""), null, streamName);
				}

				String packetizerName = mediaCasterStreamItem.getLiveStreamPacketizer();
				String repeaterName = mediaCasterStreamItem.getLiveStreamRepeater();
				// Sent on the new stream only when the caster item names a packetizer. The
				// repeater name may be null.
				if (packetizerName != null)
				{
	                inc.call(JSON.endsWith("", 35 * 9), stream, null, packetizerName, repeaterName);
				}

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 5 - 48) + contextStr + JSON.endsWith("", 21 * 23) + streamName);
				// Final call on the new stream, carrying the stream name, with no result handler.
				// Incoming data is then reported through the status callbacks registered above.
				inc.call(Base64.getChars(677 / 118, ""), stream, null, streamName);
			}
		}
	}

	/**
	 * Handles the reply to callConnect. It reads the status object, records the repeater
	 * capabilities and then either continues the setup or closes the session so that the next URL
	 * is tried.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public ConnectResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onResult(INetConnection inc, RequestFunction function, AMFDataList params)
		{
			AMFDataObj statusInfo = getParamObj(params,3);
			if (statusInfo != null)
			{
				int capabilities = 0;
				// The capabilities value arrives as an AMF number, read as a Double and truncated
				// to int. When it is absent, capabilities stay 0.
				if (statusInfo.containsKey(JSON.endsWith("", 17 * 57)))
				{
					Double capabilitiesD = (Double)statusInfo.get(JSON.endsWith("", -17 - -44)).getValue();
					capabilities = capabilitiesD.intValue();
				}
				netConnection.setLiveRepeaterCapabilities(capabilities);

				@SuppressWarnings("unused")
                String levelStr = statusInfo.getString(Base64.getChars(3 * 29, ""));
				String codeStr = statusInfo.getString(JSON.endsWith("", 29 * 9));

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 61 * 39) + contextStr + JSON.endsWith("", 799 / 120) + codeStr);
				
				if(codeStr.equals(Base64.getChars(387 / 57, "")))
				{
					// The token is decrypted with TEA under the configured shared secret. A
					// decrypt exception is swallowed and leaves the result null, which leads to
					// the warning below instead of a failed connect.
					String secureToken = statusInfo.getString(JSON.endsWith("", 86 + 58));
					if (secureToken != null)
					{
						if (originSharedSecret == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 917 / 222));
						}
						else
						{
							String decryptedSecureToken = null;
							try
							{
								decryptedSecureToken = TEA.decrypt(secureToken, originSharedSecret);
							}
							catch(Exception e)
							{
							}
							if (decryptedSecureToken == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 7 * 19));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 36 - -13));
								// Sends the decrypted token back to the server before the client
								// id is read and the stream is created.
								inc.call(JSON.endsWith("", 10 + 103), null, new AMFDataItem(decryptedSecureToken));
								
							}
						}

					}
					
					int clientId = statusInfo.getInt(Base64.getChars(7 * 61, ""));
					inc.setClientId(clientId);

					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 69 + 124) + contextStr + JSON.endsWith("", -63 - -52) + clientId);

					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 806 / 151) + setStreamType);
						// Sent only when a stream type is configured, and sent before the
						// stream-creation call.
						inc.call(Base64.getChars(-60 - -13, ""),null,new AMFDataItem(setStreamType));
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(10 + 113, "") + contextStr + Base64.getChars(99 + 100, "") + clientId);

					// StreamCreateResult continues the setup once the server returns the new
					// stream id.
					inc.call(JSON.endsWith("", 39 + 56), new StreamCreateResult(owner));
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 23 - 10) + codeStr);
					// Moves the next start index past the URL that refused, then closes the
					// session. sessionClosed restarts the Reconnector when this is the current
					// session and tryConnect is set.
					advanceTryConnectStart();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
			else
			{
				// A reply without a status object is treated like a refused connect.
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 39 - 17));
				advanceTryConnectStart();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}

	/**
	 * Runs once the transport handshake completes. It installs the idle handler and builds the
	 * connect parameters from the current URL.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver owner = null;

		public HandshakeResult(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void onResult(INetConnection inc, RequestFunction function, AMFDataList params)
		{
			AMFDataObj connectParams = new AMFDataObj();

			netConnection.setIdleHandler(idleHandler);

			String appName = "";
			String tcUrl = "";

			synchronized(lock)
			{
				String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				String appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty application instance, or one not set in the URL, is replaced by a fixed
				// default name.
				if (appInstance.length() == 0 || !liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet())
					appInstance = JSON.endsWith("", 941 / 163);

				// When removeDefaultAppInstance is set and the instance equals that fixed name,
				// the application name is sent without an instance part.
				if (removeDefaultAppInstance && Base64.getChars(45 * 37, "").equals(appInstance))
				{
					appName = application;
				}
				else
				{
					appName = application+""+appInstance;
				}
				
				// The application's repeater query string, if it is still non-empty after
				// trimming, is added to the application name and therefore also appears in tcUrl.
				String privateParamStr = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (privateParamStr != null)
				{
					privateParamStr = privateParamStr.trim();
					if (privateParamStr.startsWith(""))
						privateParamStr = privateParamStr.substring(1);
					if (privateParamStr.startsWith(""))
						privateParamStr = privateParamStr.substring(1);
					if (privateParamStr.length() > 0)
						appName += ""+privateParamStr;
				}

				tcUrl = Base64.getChars(35 * 29, "")+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+""+appName;
			}

			// Besides appName and tcUrl, the connect parameters are fixed values that do not
			// depend on the URL.
			connectParams.put(Base64.getChars(-22 - -6, ""), new AMFDataItem(appName));
			connectParams.put(JSON.endsWith("", 258 / 41), new AMFDataItem(Base64.getChars(8 + 9, "")));
			connectParams.put(JSON.endsWith("", 7 * 31), new AMFDataItem(Base64.getChars(85 + 23, "")));
			connectParams.put(JSON.endsWith("", 102 + 97), new AMFDataItem(tcUrl));
			connectParams.put(Base64.getChars(857 / 133, ""), new AMFDataItem(false));
			connectParams.put(JSON.endsWith("", 35 * 61), new AMFDataItem(3191.0));
			connectParams.put(Base64.getChars(68 + 9, ""), new AMFDataItem(252.0));
			connectParams.put(Base64.getChars(-13 - -60, ""), new AMFDataItem());
			connectParams.put(JSON.endsWith("", 125 + 112), new AMFDataItem(4096.0));
			connectParams.put(Base64.getChars(397 / 87, ""), new AMFDataItem(1));

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -22 - -41) + contextStr + Base64.getChars(39 * 51, "") + appName);

			// The connect reply is handled by ConnectResult.
			inc.callConnect(new ConnectResult(owner), connectParams);

			WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars(91 + 88, ""));
		}
	}

	/**
	 * Runs on the vhost thread pool. It tries URLs in turn, beginning at tryConnectStart, until a
	 * session opens or connecting is no longer wanted. startReconnector allows at most one
	 * instance to run at a time.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver owner = null;

		public Reconnector(LiveMediaStreamReceiver owner)
		{
			this.owner = owner;
		}

		public void run()
		{
			try
			{
			// Closes and reopens the local stream and clears the stall-tracking state before every
			// reconnect round.
			resetStream();

			IApplicationInstance appInstance = getAppInstance();
			IMediaStream stream = getStream();
			// A fresh NetConnection is built on every run, so nothing from the previous connection
			// carries over.
			netConnection = new NetConnection(appInstance,appInstance.getVHost().getNextNetConnectionId());
			netConnection.setHandshakeResult(handshakeResult);
			netConnection.setTargetStream(stream);

			
			synchronized(lock)
			{
				// The start index is wrapped into range. For example, tryConnectStart 4 with 3
				// URLs gives index 1.
				liveMediaStreamURLIndex = tryConnectStart;
				if (liveMediaStreamURL != null)
				{
					liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;

					String domainStr = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInstanceStr = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamNameStr = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = domainStr+""+appInstanceStr+""+streamNameStr;
				}
			}

			while(true)
			{
				long tryStartTime = System.currentTimeMillis();

				int reconnectDelay = getReconnectDelay(tryStartTime);
				// Each attempt waits at least 100 ms, including the first one.
				reconnectDelay = Math.max(reconnectDelay, 100);

				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 5 + 92) + reconnectDelay);
				if (reconnectDelay > 0)
					Thread.sleep(reconnectDelay);

				synchronized(lockReconnector)
				{
					// While the watchdog is checking the stream, this attempt is skipped and the
					// loop goes back to sleeping.
					if (isReconnectorWatchdog)
						continue;
				}

				boolean valid = getMediaCasterStreamItem().isValid();
				tryStartTime = System.currentTimeMillis();

				setConnectLastAttempt(tryStartTime);

				resetStreamTimeout();

				synchronized(lock)
				{
					// Stops when disconnect cleared the URLs or tryConnect, or when the caster
					// item is no longer valid. Clearing the running flag lets a later
					// startReconnector launch a new thread.
					if (liveMediaStreamURL == null || !tryConnect || !valid)
					{
						synchronized(lockReconnector)
						{
							isReconnectorRunning = false;
						}
						break;
					}

					((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);

					// Open Session
					IoSession session = openSession();
					if (session != null)
					{
						// An open session counts as success here. The handshake and connect calls
						// then go on asynchronously through HandshakeResult and ConnectResult.
						setConnectLastSuccess(tryStartTime);

						addSession(session);

						synchronized(lockReconnector)
						{
							isReconnectorRunning = false;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
						break;
					}

					((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);

					// After a failure the next URL is chosen with wraparound, contextStr is
					// rebuilt for logging, and the loop sleeps again before the next try.
					liveMediaStreamURLIndex++;
					liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;

					String domainStr = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInstanceStr = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String streamNameStr = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = domainStr+""+appInstanceStr+""+streamNameStr;
				}
			}
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, ends this run after logging.
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.getChars(78 + 92, ""),Base64.getChars(-7 - -5, ""),getContextStr(),e.toString()),e);
			}
		}
	}

	/**
	 * Set by connect once the URLs decode and cleared by disconnect. While it is set, resets and
	 * closed sessions restart the Reconnector.
	 */
	protected boolean tryConnect = false;
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector. It is set only in startReconnector and cleared when a
	 * Reconnector run stops looping, so at most one Reconnector runs at a time.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True only while doWatchdog runs. The Reconnector reads it to postpone its attempts.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	/**
	 * Candidate servers in the order they are tried. The field is null when disconnected or when
	 * decoding failed. Together with the index below it is guarded by lock.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	protected int liveMediaStreamURLIndex = 0;
	/**
	 * Replaced on every Reconnector run. getNetConnection reads it under lock.
	 */
	protected NetConnection netConnection = null;
	/**
	 * This shared instance is set as the handshake result of each new NetConnection, and
	 * openSession also passes a new HandshakeResult to connect.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	protected long streamTimecodeOffset = 0;
	/**
	 * True between a publish notification and its matching unpublish, so that the unpublish is
	 * sent only once.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = DEFAULT_CALLFCSUBSCRIBE;
	protected boolean removeDefaultAppInstance = DEFAULT_REMOVEDEFAULTAPPINSTANCE;
	protected String contextStr = Base64.getChars(13 - 25,"");
	protected boolean resetOnStreamNotFound = DEFAULT_RESETONSTREAMNOTFOUND;
	protected String originSharedSecret = null;

	public LiveMediaStreamReceiver()
	{
		this.mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", -53 - -46));
	}

	/**
	 * Sets up the local clientless stream that carries the received data, then starts connecting
	 * using the name part of the caster id.
	 */
	@Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String zone, String method)
    {
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, zone, method);
		
		LiveMediaStreamContext liveMediaStreamContext = new LiveMediaStreamContext();
		// Application-level settings are loaded first, then this caster's own properties, and the
		// result is applied to the fields.
		liveMediaStreamContext.loadAppSettings(appInstance.getProperties());
		liveMediaStreamContext.loadSettings(getProperties());
		applyContext(liveMediaStreamContext);
		
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.getChars(77 - 40,""), "", 200, null);
		boolean startPublishing = false;
		// The local stream is opened for live data, not for recording or playback.
		boolean isRecord = startPublishing;
		boolean isAppend = stream.isAppend();

		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(zone);
		stream.setExt(method);
		stream.setQueryStr("");
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(),mediaCasterStreamItem.getLiveStreamRepeater());
		
		setStream(stream);

		WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 58 - -64)+zone+JSON.endsWith("", 416 / 102) + stream.getName());

		String zoneStr = zone.toLowerCase();
		// Only logs a warning when the zone begins with one of four fixed prefixes, and then
		// continues normally.
		if (zoneStr.startsWith(Base64.getChars(641 / 112, "")) || zoneStr.startsWith(JSON.endsWith("", 126 - 113)) || zoneStr.startsWith(Base64.getChars(-40 - -12, "")) || zoneStr.startsWith(Base64.getChars(-30 - -59, "")))
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(-23 - 27, "")+zone+Base64.getChars(30 - 18, ""));
		
		stream.notifyActionPublish(zone, isRecord, isAppend);

		// The zone id is turned into a name and parsed, and only its name part is used as the
		// connect URL.
		String connectURL = mediaCasterDef.idStringToName(zone);
		MediaCasterStreamId m = MediaCasterItem.parseIdString(connectURL);
		String namePart = m.getName();
		connect(namePart);
	}
	
	/**
	 * Each setting's get receives the field's current value as its fallback.
	 */
	private final void applyContext(LiveMediaStreamContext liveMediaStreamContext)
	{
		if (liveMediaStreamContext == null)
			return;
		
		setStreamTimeout(liveMediaStreamContext.streamTimeout.get(getStreamTimeout()));
		setReconnectWaitTime(liveMediaStreamContext.reconectWaitTime.get(getReconnectWaitTime()));
		setStreamType = liveMediaStreamContext.setStreamType.get(setStreamType);
		callFCSubscribe = liveMediaStreamContext.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = liveMediaStreamContext.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = liveMediaStreamContext.resetOnStreamNotFound.get(resetOnStreamNotFound);
		originSharedSecret = liveMediaStreamContext.secureTokenOriginSharedSecret.get(originSharedSecret);
	}

	/**
	 * Called when the server refuses the connect. With index 1 of 2 URLs, the next round starts at
	 * (1+1)%2 = 0.
	 */
	private final void advanceTryConnectStart()
	{
		synchronized(lock)
		{
			tryConnectStart = liveMediaStreamURLIndex + 1;
			tryConnectStart = tryConnectStart % liveMediaStreamURL.length;
		}
	}

	/**
	 * Resolves aliases and, for JSON input, extracts the URI and applies its per-connection
	 * settings. It then decodes the URL list and starts the Reconnector. The result is false when
	 * decoding yields no URLs.
	 */
	public boolean connect(String connectURL)
	{
		boolean result = false;

	    connectURL = ((ApplicationInstance) appInstance).internalResolveStreamAlias(connectURL,this); // resolve alias

	    if (connectURL != null && connectURL.trim().startsWith(""))
	    {
	    	try
	    	{
	    		String jsonString = connectURL;
	    		JSON json = new JSON(connectURL);

	    		connectURL = LiveMediaStreamContext.getURI(json);
				if (connectURL == null)
				{
					// JSON without a URI leaves connectURL null, so decodeURL below then decides
					// whether any URL results.
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 491 / 79),JSON.endsWith("", -26 - -18),this.contextStr,jsonString));
				}
				else
				{
					LiveMediaStreamContext liveMediaStreamContext = new LiveMediaStreamContext();
					liveMediaStreamContext.loadSettings(json);
					applyContext(liveMediaStreamContext);
				}
	    	}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.getChars(1152 / 218, ""),Base64.getChars(22 - -27, ""),contextStr,e.toString()),e);
				// A parse failure also nulls the URL, which the decode and tryConnect handling
				// below then deal with.
				connectURL = null;
			}
	    }

		synchronized(lock)
		{
			this.liveMediaStreamURL = LiveMediaStreamURL.decodeURL(connectURL);
			if (this.liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(57 * 9, "") + this.liveMediaStreamURL[this.liveMediaStreamURLIndex].isSSL() + Base64.getChars(43 * 5, "") + this.liveMediaStreamURL[this.liveMediaStreamURLIndex].toLogString());
				this.tryConnect = true;
				// Every new connect starts at the first URL, whatever index was used before.
				this.tryConnectStart = 0;
				result = true;
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 584 / 152) + connectURL);
				this.tryConnect = false;
			}
		}

		return result;
	}

	/**
	 * Recomputes the URL list from the caster id in the same way as connect. It applies no JSON
	 * settings, does not touch tryConnect and does not start the Reconnector.
	 */
	public void resolveURL()
	{
		String connectURL = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();

	    connectURL = ((ApplicationInstance) appInstance).internalResolveStreamAlias(connectURL,this); // resolve alias

	    if (connectURL != null && connectURL.trim().startsWith(""))
	    {
	    	try
	    	{
	    		JSON json = new JSON(connectURL);
	    		String jsonString = connectURL;
	    		connectURL = LiveMediaStreamContext.getURI(json);
				if (connectURL == null)
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 569 / 150),Base64.getChars(16 - -25, ""),this.contextStr,jsonString));
	    	}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.getChars(59 * 61, ""),JSON.endsWith("", 447 / 69),contextStr,e.toString()),e);
				connectURL = null;
			}
	    }

		synchronized(lock)
		{
			this.liveMediaStreamURL = LiveMediaStreamURL.decodeURL(connectURL);
		}
	}

	/**
	 * The check and the flag update happen together under lockReconnector, so concurrent callers
	 * launch only one thread. The task is submitted after the lock is released.
	 */
	private final void startReconnector()
	{
		boolean doStart = false;
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				doStart = true;
			}
		}
		if (doStart)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Reads the current URL and connects the NetConnection with the caster's connection timeout.
	 * It returns the session, or null when the URL list is missing or connecting throws.
	 */
	@SuppressWarnings("null")
    private final IoSession openSession()
	{
		if (liveMediaStreamURL == null)
			return null;

		WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars(-56 - -11, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();

		String host = null;
		int port = -1;
		IoSession session = null;
		try
		{
			synchronized(lock)
			{
				host = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean ssl = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();
				netConnection.setSSL(ssl);
				netConnection.connect(host, port, ssl, null, connectionTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(1046 / 156, "") +  contextStr + "" + host + "" + port + JSON.endsWith("", 103 - 101), e);
		}
		return session;
	}

	/**
	 * Used for stalls, failed pings and status codes. The session is removed before it is closed,
	 * and any second restart attempt from sessionClosed is absorbed by startReconnector's flag.
	 */
	public void resetConnection(int tryConnectStart)
	{
		synchronized(lock)
		{
			this.tryConnectStart = tryConnectStart;

			// Marks the stream as not running before the session goes away.
			setStreamRunning(false);

			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 47 + 16) + liveMediaStreamURL[liveMediaStreamURLIndex].isSSL() + Base64.getChars(80 - 36, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			resetStreamTimecodes();

			MediaStreamMap streams = getAppInstance().getStreams();

			if (notifyUnpublish)
			{
				streams.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}

			// After disconnect has cleared tryConnect, no new Reconnector is started.
			if (tryConnect)
				startReconnector();
		}
	}
	
	@Override
	public void forceReset()
	{
		// Logs any SSL failure on the last session, then restarts from the first URL.
		logSslFailure();
		resetConnection(0);
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl can have their timecodes reset. For
	 * any other stream type a warning is logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 24 - 25) + contextStr + "");
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(1244 / 191, ""));
			}
		}
	}

	/**
	 * Clears the offset, the unpublish flag and the watchdog's stall markers so the next
	 * connection starts fresh. It then closes and reopens the stream while holding the stream's
	 * monitor.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		synchronized(lock)
		{
			setStreamRunning(false);
		}
		if (stream != null)
		{
			synchronized (stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.getChars(49 - 36, "") + contextStr + Base64.getChars(59 * 9, "") + stream.getName());
			}
		}
	}

	/**
	 * Clearing the URL list and tryConnect ends the Reconnector loop at its next check and stops
	 * closed sessions from restarting it. The local stream is then unpublished, notified and
	 * removed from the map.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(8 + 34, "") + contextStr + Base64.getChars(642 / 123, "") + session);

			liveMediaStreamURL = null;
			tryConnect = false;

			setStreamRunning(false);
			
			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The stream id is read before the stream is closed and is used afterwards to
				// remove the stream from the map.
				int streamId = getStream().getSrc();

				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					// A failure during the unpublish steps is logged, and the stream is still
					// removed.
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 38 + 34),JSON.endsWith("", 333 / 82),contextStr,e.toString()),e);
				}
				streams.removeStream(streamId);
				setStream(null);
			}
		}
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
  	  	WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 85 - 17) + contextStr + "");
	}

	/**
	 * Called through IdleHandler when a session ends. Only the current session can trigger a
	 * reconnect, so the check runs before removeSession.
	 */
	public void sessionClosed(IoSession session)
	{
  	  	WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -4 - -29) + contextStr + "");
  	  	synchronized(lock)
  	  	{
  	  		boolean isCurrentSession = isCurrentSession(session);

  	  		removeSession(session);

  	  		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -60 - 41) + contextStr + Base64.getChars(-66 - 2, "") + isCurrentSession + JSON.endsWith("", 43 * 31) + tryConnect);

  	  		if (isCurrentSession && tryConnect)
  	  			startReconnector();
  	  	}
	}

	@Override
	public void shutdown(boolean immediate)
	{
	  	WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 31 * 25) + contextStr + "");
		disconnect();
	}

	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	@Override
	public NetConnection getNetConnection()
	{
		NetConnection ret = null;
		synchronized(lock)
		{
			ret = this.netConnection;
		}
		return ret;
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		synchronized(lockReconnector)
		{
			return isReconnectorRunning;
		}
	}
	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * Returns -2 when there is no connection yet, so callers can tell that case apart from a real
	 * timestamp.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection nc = this.netConnection;
		if (nc != null)
			return nc.getLastValidateTime();
		return -2;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection nc = this.netConnection;
		if (nc != null)
			return nc.getLastIdlePingTime();
		return -2;
	}

	/**
	 * Called periodically by the caster framework. It skips the check while a Reconnector runs and
	 * otherwise holds the watchdog flag for the duration of the check, so that reconnect attempts
	 * wait.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			// Don't bother with watchdog when Reconnector is running.
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}

		boolean ret = false;
		try
		{
			ret = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", -45 - -23),JSON.endsWith("", -39 - -60),contextStr,e.toString()),e);
		}

		// The flag is cleared even when the check threw, so the Reconnector is never blocked for
		// good.
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		return ret;
	}

	/**
	 * Updates I/O statistics and then judges whether the stream is still advancing. The reason it
	 * records is 1 without a timeout, 3 without URLs, 2 without a session, 4 without a stream, and
	 * otherwise 100 or, when stalled, 101. It always returns false.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null && this.netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
						this.netConnection.addIOPerformance(ioPerformanceCounter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 736 / 172),JSON.endsWith("", 1272 / 184),contextStr,e.toString()),e);
		}

		boolean doReset = false;

		if (!validateMediaCaster())
			return doReset;

		int reason = 0;

		long tryStartTime = System.currentTimeMillis();

		if (streamTimeout <= 0)
		{
			reason = 1;
		}
		else
		{
			synchronized(lock)
			{
				if (liveMediaStreamURL == null)
				{
					reason = 3;
				}
				else if (getLastSession() == null)
				{
					reason = 2;
				}
				else
				{
					IMediaStream playStream = getStream();
					if (playStream == null)
					{
						reason = 4;
					}
					else
					{
						int state = 100;
						boolean isStatusChanged = false;

						// Without a repeater, progress means the sequence number of the last play
						// packet changed since the previous check. An empty packet list counts as
						// a stall.
						if (playStream.getLiveStreamRepeater() == null)
						{
							List<AMFPacket> playPackets = playStream.getPlayPackets();
							if (playPackets.size() == 0)
							{
								state = 101;
								isStatusChanged = true;
							}
							else
							{
								AMFPacket packetLast = playPackets.get(playPackets.size()-1);
								long seq = packetLast.getSeq();
								if (seq != streamLastSeq)
								{
									streamLastSeq = seq;
								}
								else
								{
									state = 101;
									isStatusChanged = true;
								}
							}
						}
						else
						{
							// With a repeater, progress is measured by the packetizer's last
							// repeater sequence. A missing packetizer counts as a stall.
							String liveStreamPacketizerName = playStream.getLiveStreamPacketizer();
							if (liveStreamPacketizerName != null)
							{
								String streamName = playStream.getName();
								if (streamName != null)
								{
									String liveStreamName = MediaCasterItem.parseIdString(streamName).getName();

									// Names that contain a particular marker are first decoded
									// into the plain stream name used for the packetizer lookup.
									if (liveStreamName.indexOf(JSON.endsWith("", -38 - -26)) >= 0)
									{
										String tmp = LiveMediaStreamURL.decodeURLToStreamName(liveStreamName);
										if (tmp != null)
											liveStreamName = tmp;
									}

									ILiveStreamPacketizer liveStreamPacketizer = playStream.getStreams().getLiveStreamPacketizer(liveStreamName, liveStreamPacketizerName, false);
									if (liveStreamPacketizer == null)
									{
										state = 101;
										isStatusChanged = true;
									}
									else
									{
										
										long repeaterLastSeqence = liveStreamPacketizer.getRepeaterLastSeqence();
										if (repeaterLastSeqence != streamLastSeq)
										{
											streamLastSeq = repeaterLastSeqence;
										}
										else
										{
											state = 101;
											isStatusChanged = true;
										}
									}
								}
							}
						}

						if (isStatusChanged)
						{
							// The first stalled check stamps the time. For example, with a timeout
							// of 12,000 ms and the first stall at t=1,000, a check at t=13,500
							// sees 12,500 > 12,000 and resets.
							if (streamMissingTime == -1)
								streamMissingTime = tryStartTime;
							else if (tryStartTime - streamMissingTime > streamTimeout)
								doReset = true;
						}
						else
						{
							streamMissingTime = -1;
						}

						if (doReset)
						{
							setStreamRunning(false);

							resetStreamTimeout();
							// Only when resetMediaCaster allows it, the connection moves on to the
							// next URL with wraparound and the reset time is recorded.
							if (liveMediaStreamURL.length > 0 && resetMediaCaster())
							{
								setStreamTimeoutLastReset(tryStartTime);
								logSslFailure();
								String uriStr = liveMediaStreamURL[liveMediaStreamURLIndex].toString();
								int newURLIndex = liveMediaStreamURLIndex + 1;
								newURLIndex = newURLIndex % liveMediaStreamURL.length;
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(61 + 2, "") + contextStr + Base64.getChars(793 / 134, "") + uriStr);
								resetConnection(newURLIndex);
							}
						}
						else if (!isStatusChanged)
						{
							// A stream that is advancing is marked running, and the stall timer
							// was already cleared above.
							setStreamRunning(true);
						}

						reason = state;
					}
				}
			}
		}

		setStreamTimeoutReason(reason);
		setStreamTimeoutLastTime(tryStartTime);

		return false;
	}
	
    /**
     * Inspects the last session for an SSL failure and logs the URL it happened on. Any exception
     * is swallowed so that the reset that follows still runs.
     */
    private final void logSslFailure()
    {
        try
        {
            IoSession pipelineSession = getLastSession();
            if (pipelineSession == null)
            	return;                
        
            if (WowzaSSLContextFactory.didSSLConnectionFail(pipelineSession,JSON.endsWith("", 23 * 37)))
            {
                String uriStr = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
                WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(1206 / 239, "")+uriStr);
            }        
        } catch (Exception e)
        {

        }
    }
}
