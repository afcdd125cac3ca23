/*
 * Handles the stream-level and client-level commands a connected client sends, with each handler
 * taking the client, the incoming RequestFunction and its AMF parameter list, where caller
 * arguments start at index 3. Streams are looked up in the application instance's MediaStreamMap,
 * keyed by the client and a stream id that comes either from a numeric argument or from
 * function.getSrc(). createStream or initStream hand out an id, and publish, play, seek, pause and
 * the receive and buffer setters later use that id as the command source. Status replies are
 * AMFDataObj bodies with four entries, wrapped in ResponseFunction objects and queued on the
 * client's ResponseFunctions list. play and play2 only parse their arguments: they pass the result
 * to the private playStream, switchStreamName or stopStreamName, which lock the stream and check
 * access flag 0 from getAccess, while publish checks flag 1.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Static handlers built on the helpers inherited from ModuleBase (getAppInstance, sendResult,
 * getParamString, getParamBoolean, getLogger), which are used unqualified throughout. Every
 * handler has the same three-argument signature and keeps no state of its own, so everything a
 * handler changes lives in the client, the stream or the stream map.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Asks the stream map for this client's next stream index, then fetches the stream under that
	 * id with the extra true flag. The id is stored as the client's last stream id and returned to
	 * the caller even when the lookup gives null, so getLastStreamId reports the same number
	 * afterwards.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);

		MediaStreamMap streams = appInstance.getStreams();
		int streamId = streams.getNextStreamIndex(client);
		IMediaStream stream = streams.getStream(client, streamId, true);

		// The creation entry is logged only when a stream came back and the client is still
		// connected; a disconnected client still gets its id stored and returned below.
		if (stream != null && client.isConnected())
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(23 * 57, ""), "", 200, JSON.endsWith("", 53 * 13) + client.getStreamType() + Base64.getChars(11 * 63, "") + streamId);

		((Client) client).setLastStreamId(streamId);

		// The reply carries the bare numeric id, which the caller then uses as the source id of
		// later publish, play and other per-stream commands.
		sendResult(client, params, streamId);
	}

	/**
	 * Rebuilds the stream slot whose id is given as a numeric argument at index 3, and sends no
	 * reply. A missing, non-numeric or non-positive id leaves streamId at 0, so the whole method
	 * does nothing.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);

		MediaStreamMap streams = appInstance.getStreams();
		int streamId = 0;
		if (params.size() >= 4)
		{
			AMFData dataItem3 = params.get(3);
			if (dataItem3.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// AMF numbers arrive boxed as Double, and the cast truncates toward zero: 4.9
				// becomes 4, and -0.5 becomes 0, which then fails the positive-id test.
				streamId = (int) ((Double) dataItem3.getValue()).doubleValue();
			}
		}

		if (streamId > 0)
		{
			// An existing stream on this id is first closed through the client and then removed
			// from the map, so the lookup below starts from an empty slot.
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				((Client) client).closeOpenStream(stream);
				streams.removeStream(client, streamId);
			}

			// The id is recorded as the last stream id only when the fresh lookup returns a
			// stream, unlike createStream, which records it unconditionally.
			stream = streams.getStream(client, streamId, true);
			if (stream != null)
			{
				if (client.isConnected())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 756 / 115), "", 200, JSON.endsWith("", 40 - 51) + client.getStreamType() + JSON.endsWith("", 55 + 26) + streamId);

				((Client) client).setLastStreamId(streamId);
			}
		}
	}

	/**
	 * Frees a stream name given at index 3. When a stream with that name exists and has an owning
	 * client, that owner closes it, which can be a client other than the caller. Otherwise the
	 * name is cleared from the map. Fewer than four parameters means nothing happens and no reply
	 * is sent.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// This initial value is overwritten by the parameter read below and is never used on its
		// own, because everything else happens inside the size check.
		String streamName = Base64.getChars(50 + 117, "");
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		if (params.size() >= 4)
		{
			// getParamString may return null, in which case decoding is skipped and the raw null
			// is used for the lookup below.
			streamName = getParamString(params, 3);

			IApplicationInstance appInstance = getAppInstance(client);

			MediaStreamMap streams = appInstance.getStreams();

			if (streamName != null)
			{
				// The helper returns a two-element array of bare name and extension, with
				// MediaStream.BASE_STREAM_EXT supplied as the second argument.
				String decodeStringArray[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = decodeStringArray[0];
				streamExt = decodeStringArray[1];

				// The text after the found index moves into streamQueryStr only when the marker
				// text is absent from the name. Otherwise the whole name, marker included, is kept
				// as the stream name.
				boolean hasMarker = streamName.indexOf(JSON.endsWith("", 33 * 41)) >= 0;
				int queryIndex = streamName.indexOf("");
				if (!hasMarker && queryIndex >= 0)
				{
					streamQueryStr = streamName.substring(queryIndex + 1);
					streamName = streamName.substring(0, queryIndex);
				}
			}

			// the name is only cleared when no client owns the stream
			boolean notFound = true;
			// The lookup is by name only, not by client, so a stream published by any client on
			// this application instance can match.
			IMediaStream stream = streams.getStream(streamName);
			if (stream != null)
			{
				// A stream without an owning client falls through with notFound still true, so its
				// name is cleared just as if no stream existed.
				IClient streamClient = stream.getClient();

				if (streamClient != null)
				{
					notFound = false;

					// A failure while closing someone else's stream is logged and swallowed;
					// notFound is already false, so the name is then left in place.
					try
					{
						((Client) streamClient).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(JSON.endsWith("", 666 / 214) + streamName + JSON.endsWith("", 54 - 20), e);
					}
				}
			}

			if (notFound)
				streams.clearStreamName(streamName);
		}
	}

	/**
	 * Returns the id last stored by createStream or initStream on this client object, without
	 * checking that a stream still exists under it.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, ((Client) client).getLastStreamId());
	}

	/**
	 * Tears down the stream whose id is given numerically at index 3, closing it through the
	 * calling client before removing it from the map. A missing, non-numeric or zero id does
	 * nothing, and no reply is sent either way.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);

		MediaStreamMap streams = appInstance.getStreams();

		int streamId = 0;
		if (params.size() >= 4)
		{
			AMFData dataItem3 = params.get(3);
			if (dataItem3.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// Same truncating conversion as in initStream: 7.8 deletes stream 7.
				streamId = (int) ((Double) dataItem3.getValue()).doubleValue();
			}
		}

		if (streamId > 0)
		{
			// The result is passed straight to closeOpenStream without a null check, unlike
			// initStream.
			IMediaStream stream = streams.getStream(client, streamId);

			((Client) client).closeOpenStream(stream);

			streams.removeStream(client, streamId);
		}
	}

	/**
	 * Starts or stops publishing on the stream whose id is the command source. A string name at
	 * index 3 publishes under that name, with an optional mode string at index 4. A missing,
	 * non-string or specially valued name instead closes the client's stream on that id. Access,
	 * the status reply and every state change happen while holding the stream's monitor.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{

		ResponseFunctions respFuncs = client.getRespFunctions();

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		double clientId = client.getClientId();
		String streamName = null;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		ResponseFunction respFunc = null;

		IMediaStream stream;

		// The source id of the incoming command selects the stream, so publish must arrive on the
		// id handed out earlier by createStream or initStream.
		int streamId = function.getSrc();

		boolean isRecord = false;
		boolean isAppend = false;

		if (params.size() >= 4)
		{
			AMFData dataItem3 = params.get(3);
			if (dataItem3.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamName = (String) dataItem3.getValue();
				if (streamName != null)
				{
					// Trimming happens before the two case-insensitive comparisons, so surrounding
					// spaces do not stop a match, and a matched name is turned into null, which
					// leads to the closing branch at the end.
					streamName = streamName.trim();
					if (streamName.equalsIgnoreCase(Base64.getChars(60 - -45, "")) || streamName.equalsIgnoreCase(Base64.getChars(407 / 86, "")))
						streamName = null;
				}
			}
		}

		if (streamName != null)
		{
			String decodeStringArray[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStringArray[0];
			streamExt = decodeStringArray[1];

			boolean hasMarker = streamName.indexOf(JSON.endsWith("", -35 - 22)) >= 0;
			int queryIndex = streamName.indexOf("");
			if (!hasMarker && queryIndex >= 0)
			{
				streamQueryStr = streamName.substring(queryIndex + 1);
				streamName = streamName.substring(0, queryIndex);
			}

			stream = streams.getStream(client, streamId);
			// isAppend starts from the stream's existing flag, and the mode parsing below can only
			// switch it on, never off.
			if (stream != null)
				isAppend = stream.isAppend();

			if (params.size() >= 5)
			{
				AMFData dataItem3 = params.get(4);
				if (dataItem3.getType() == AMFData.DATA_TYPE_STRING)
				{
					String recordStr = (String) dataItem3.getValue();
					// String.split drops trailing empty tokens, so a mode made only of separators
					// yields an empty array, which the length check guards; only the first token
					// is compared.
					String actions[] = recordStr.split(JSON.endsWith("", 21 * 59));
					if (actions.length > 0)
					{
						// Two accepted spellings set recording. The append check is separate, so
						// the first token decides each flag on its own.
						if (actions[0].compareToIgnoreCase(JSON.endsWith("", -14 - 32)) == 0 || actions[0].compareToIgnoreCase(Base64.getChars(51 * 53, "")) == 0)
						{
							isRecord = true;
						}
						if (actions[0].compareToIgnoreCase(JSON.endsWith("", 11 - -47)) == 0)
						{
							isAppend = true;
						}
					}
				}
			}

			if (stream != null)
			{
				synchronized (stream)
				{

					// getAccess returns a flag array: index 1 governs publishing here, while the
					// play paths read index 0.
					boolean[] hasAccess = stream.getAccess(client, streamName);

					// The status message is built against the stream's own client and response
					// object and tagged with this stream id, so it is routed on the stream channel
					// rather than as a plain call reply.
					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.getChars(21 * 49, ""), 0.0);
					respFunc.setSrc(streamId);
					// When access is granted, a success body is built and a second
					// ResponseFunction carrying an empty byte payload with doBreak set is queued.
					// That message is added before the status message at the shared add below, so
					// it comes first in the list.
					if (hasAccess[1])
					{
						AMFDataObj obj = new AMFDataObj();
						obj.put(Base64.getChars(11 * 27, ""), new AMFDataItem(JSON.endsWith("", -32 - -28)));
						obj.put(JSON.endsWith("", -49 - 57), new AMFDataItem(JSON.endsWith("", 1103 / 167)));
						obj.put(JSON.endsWith("", 183 / 42), new AMFDataItem(Base64.getChars(259 / 59, "") + streamName + ""));
						obj.put(Base64.getChars(37 * 55, ""), new AMFDataItem(clientId));
						respFunc.addBody(obj);

						byte[] bytesClear =
						{};

						ResponseFunction respFuncOut = new ResponseFunction(client);
						respFuncOut.addBytes(bytesClear);
						respFuncOut.doBreak = true;

						respFuncs.add(respFuncOut);
						// The publish-stop log flag is set only on the granted path, so a denied
						// publish never triggers that stop event.
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// The denied body has the same four keys and the same clientId field, but
						// with different values.
						AMFDataObj obj = new AMFDataObj();
						obj.put(JSON.endsWith("", 60 + 104), new AMFDataItem(JSON.endsWith("", 779 / 165)));
						obj.put(JSON.endsWith("", 714 / 208), new AMFDataItem(Base64.getChars(84 - 28, "")));
						obj.put(JSON.endsWith("", 443 / 84), new AMFDataItem(Base64.getChars(91 - 36, "") + streamName + ""));
						obj.put(JSON.endsWith("", 85 + 100), new AMFDataItem(clientId));
						respFunc.addBody(obj);
					}

					// Exactly one status message is queued here, granted or denied; on a granted
					// record publish a second one follows.
					respFuncs.add(respFunc);

					if (hasAccess[1])
					{

						// Name, extension, query string and modes are set before the stream is
						// registered with the client and before startPublishing, so those steps
						// see the new values.
						stream.setOpen(true);
						stream.setRecord(isRecord);
						stream.setAppend(isAppend);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(streamQueryStr);

						((Client) client).addPublishStreams(stream);

						if (hasAccess[1])
						{
							// Recording queues an extra status message and sets the record-stop
							// flag. A non-recording publish instead calls notifyPlayPublish on the
							// map, so exactly one of the two happens.
							if (isRecord)
							{
								respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								respFunc.createDefaultMessage(JSON.endsWith("", 518 / 122), 0.0);
								respFunc.setSrc(streamId);
								AMFDataObj obj = new AMFDataObj();
								obj.put(JSON.endsWith("", 15 * 25), new AMFDataItem(JSON.endsWith("", 43 + 39)));
								obj.put(JSON.endsWith("", 71 + 76), new AMFDataItem(JSON.endsWith("", 33 + 11)));
								obj.put(Base64.getChars(467 / 137, ""), new AMFDataItem(JSON.endsWith("", 3 * 59) + streamName + ""));
								obj.put(Base64.getChars(43 * 33, ""), new AMFDataItem(clientId));
								respFunc.addBody(obj);

								respFuncs.add(respFunc);

								stream.setSendRecordStopLogEvent(true);
							}
							else
							{
								streams.notifyPlayPublish(stream);
							}
						}

						// Publishing starts only after the status messages are queued and the map
						// is notified, and the notifyActionPublish callback comes last, after the
						// log entries.
						stream.startPublishing();

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(755 / 174, ""), "", 200, streamName);

						// A recording publish writes a second log entry in addition to the publish
						// entry above.
						if (isRecord)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(19 + 97, ""), "", 200, streamName);
						}

						stream.notifyActionPublish(streamName, isRecord, isAppend);
					}
					else
					{
						// A denied publish is logged with status 401, and the stream's settings
						// are left unchanged.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(109 + 83, ""), "", 401, streamName);
					}

				} // synchronized
			} // if
		}
		else
		{
			// With no usable name, the client's stream on this id is closed, if there is one; no
			// reply is queued on this path.
			stream = streams.getStream(client, streamId);
			if (stream != null)
				((Client) client).closeOpenStream(stream);
		}

	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Runs for play transitions 12 and 13. It checks play access under the stream lock and either
	 * queues a denial status to the stream's client or hands every argument to stream.switchName.
	 * A null stream makes it do nothing.
	 */
	private static void switchStreamName(IClient client, IMediaStream stream, String streamName, String streamNameAlias, String streamExt, String streamQueryStr, double start, double len, int playTransition)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				// Index 0 of the access array is the play permission, the same one playStream and
				// stopStreamName use.
				boolean[] hasAccess = stream.getAccess(client, streamName);

				// On denial the stream is not touched; only the status message is queued and a 401
				// entry is logged.
				if (!hasAccess[0])
				{
					ResponseFunction respFunc = null;
					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(JSON.endsWith("", 523 / 125), 0.0);
					// The reply is tagged with the stream's own source id, not with the id from
					// the incoming command.
					respFunc.setSrc(stream.getSrc());
					AMFDataObj obj = (AMFDataObj) null;
					obj = new AMFDataObj();
					obj.put(Base64.getChars(53 - 54, ""), new AMFDataItem(JSON.endsWith("", 55 - -14)));
					obj.put(JSON.endsWith("", 736 / 120), new AMFDataItem(JSON.endsWith("", 271 / 72)));
					obj.put(JSON.endsWith("", 1007 / 253), new AMFDataItem(JSON.endsWith("", -4 - 14) + streamName + ""));
					obj.put(Base64.getChars(-22 - 39, ""), new AMFDataItem(clientId));
					respFunc.addBody(obj);
					respFuncs.add(respFunc);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 51 * 49), "", 401, streamName);

				}
				else
				{

					// All playback parameters, including start, len and the transition value, are
					// passed through unchanged.
					stream.switchName(streamName, streamNameAlias, streamExt, streamQueryStr, start, len, playTransition);
				}

			} // synchronized
		}

	}

	/**
	 * Runs for play transition 10. It follows the same access-check and denial path as
	 * switchStreamName but calls stream.stopName on success.
	 */
	private static void stopStreamName(IClient client, IMediaStream stream, String streamName, String streamNameAlias, String streamExt, String streamQueryStr, double start, double len, int playTransition)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				// The access check uses the requested name, so a name the client may not play
				// cannot be stopped either.
				boolean[] hasAccess = stream.getAccess(client, streamName);

				if (!hasAccess[0])
				{
					ResponseFunction respFunc = null;

					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.getChars(-19 - 27, ""), 0.0);
					respFunc.setSrc(stream.getSrc());
					AMFDataObj obj = (AMFDataObj) null;
					obj = new AMFDataObj();
					obj.put(Base64.getChars(1133 / 234, ""), new AMFDataItem(JSON.endsWith("", 7 * 61)));
					obj.put(JSON.endsWith("", 6 + 83), new AMFDataItem(JSON.endsWith("", 118 - 31)));
					obj.put(JSON.endsWith("", 61 * 25), new AMFDataItem(JSON.endsWith("", 11 - 4) + streamName + ""));
					obj.put(Base64.getChars(123 + 4, ""), new AMFDataItem(clientId));
					respFunc.addBody(obj);
					respFuncs.add(respFunc);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(81 + 117, ""), "", 401, streamName);

				}
				else
				{
					stream.stopName(streamName, streamNameAlias, streamExt, streamQueryStr, start, len, playTransition);
				}

			} // synchronized
		}

	}

	/**
	 * Runs for every transition value other than 10, 12 and 13. On granted access it marks the
	 * stream open and playing and stores the name, alias and range. Values 1 and 3 then restart
	 * the player and register the stream for playback; values 0 and 2 only reset the player. Any
	 * other value stops after storing the name.
	 */
	private static void playStream(IClient client, IMediaStream stream, String streamName, String streamNameAlias, String streamExt, String streamQueryStr, double start, double len, int playTransition)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				// Play access is taken from index 0 of the array getAccess returns, checked
				// against the requested name.
				boolean[] hasAccess = stream.getAccess(client, streamName);

				if (!hasAccess[0])
				{

					ResponseFunction respFunc = null;
					respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					respFunc.createDefaultMessage(JSON.endsWith("", 64 - 36), 0.0);
					respFunc.setSrc(stream.getSrc());
					AMFDataObj obj = (AMFDataObj) null;
					obj = new AMFDataObj();
					obj.put(Base64.getChars(43 * 57, ""), new AMFDataItem(JSON.endsWith("", 127 + 21)));
					obj.put(Base64.getChars(-48 - -3, ""), new AMFDataItem(JSON.endsWith("", 61 * 5)));
					obj.put(Base64.getChars(-49 - 39, ""), new AMFDataItem(JSON.endsWith("", 1394 / 241) + streamName + ""));
					obj.put(Base64.getChars(430 / 105, ""), new AMFDataItem(clientId));
					respFunc.addBody(obj);
					respFuncs.add(respFunc);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(394 / 61, ""), "", 401, streamName);

				}
				else
				{

					stream.setOpen(true);
					stream.setPlay(true);
					// start, len and the transition value travel with the name, so the stream
					// holds them before the player is reset below.
					stream.setName(streamName, streamNameAlias, streamExt, streamQueryStr, start, len, playTransition);

					String modName = null;
					// The name is read back after setName rather than taken from the argument, so
					// the play-by-name registration below uses whatever name the stream now
					// reports.
					modName = stream.getName();

					IMediaStreamPlay mediaPlay = stream.getPlayer();
					if (playTransition == 1 || playTransition == 3)
					{
						// The client's pending fast-play settings move onto this stream and are
						// then cleared on the client, so they apply to this one play request only.
						stream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

						((Client) client).addPlayStreams(stream);
						if (mediaPlay != null)
						{
							// Reset, interrupt and start are called in that order on the existing
							// player; without a player the stream is still registered below.
							mediaPlay.reset(true);
							mediaPlay.interruptPlay();
							mediaPlay.startPlay();
						}

						appInstance.addPlayStreamByName(stream, modName);

					}
					else if (playTransition == 0 || playTransition == 2)
					{
						// Transitions 0 and 2 call reset with false and do not interrupt or
						// restart the player, nor register the stream again.
						if (mediaPlay != null)
						{
							mediaPlay.reset(false);
						}

					}

				}

			} // synchronized
		}

	}

	/**
	 * Object-style play: index 3 must be an AMFDataObj whose keys give the name, alias, start, len
	 * and transition text; any other argument is ignored. Missing keys keep the defaults start -2,
	 * len -1 and transition 1. Any exception is logged and swallowed, so the caller gets no error
	 * reply from here.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{

		try
		{

			if (params.size() > 3)
			{
				if (params.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
				{
					AMFDataObj playObj = params.getObject(3);
					// Default name used only when the name key is absent; a present key overwrites
					// it, even with null.
					String streamName = JSON.endsWith("", 1002 / 230);
					String streamNameAlias = null;
					String streamExt = MediaStream.BASE_STREAM_EXT;
					String streamQueryStr = "";
					double start = -2;
					double len = -1;
					int playTransition = 1;

					boolean playStream = true;

					// As with play, the stream is the one registered under the command's source id
					// for this client.
					int streamId = function.getSrc();

					IApplicationInstance app = client.getAppInstance();
					IMediaStream stream = app.getStreams().getStream(client, streamId);

					ResponseFunction respFunc = null;
					ResponseFunctions respFuncs = client.getRespFunctions();
					double clientId = client.getClientId();

					String streamNameTmp = null;
					if (playObj.containsKey(JSON.endsWith("", 122 - 100)))
					{
						streamNameTmp = playObj.getString(Base64.getChars(123 / 36, ""));
						if (streamNameTmp != null)
						{
							// resolve the alias before splitting
							String orgStreamName = streamNameTmp;
							// The original text is kept so the rejection message quotes what the
							// client sent, since the resolved value is null on that path.
							streamNameTmp = ((ApplicationInstance) app).internalResolvePlayAlias(streamNameTmp, client);
							// invalid stream name
							if (streamNameTmp == null)
							{
								// Rejection sets playStream to false, which skips the dispatch at
								// the end while the rest of the object is still parsed.
								playStream = false;
								respFunc = null;
								respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								respFunc.createDefaultMessage(JSON.endsWith("", 47 * 59), 0.0);
								respFunc.setSrc(stream.getSrc());
								AMFDataObj obj = (AMFDataObj) null;
								obj = new AMFDataObj();
								obj.put(Base64.getChars(86 + 43, ""), new AMFDataItem(Base64.getChars(36 - 56, "")));
								obj.put(JSON.endsWith("", 57 * 17), new AMFDataItem(JSON.endsWith("", 10 - 2)));
								obj.put(Base64.getChars(-28 - 24, ""), new AMFDataItem(Base64.getChars(52 + 96, "") + orgStreamName + ""));
								obj.put(JSON.endsWith("", -16 - -56), new AMFDataItem(clientId));
								respFunc.addBody(obj);
								respFuncs.add(respFunc);

								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(16 - -34, ""), "", 401, streamNameTmp);

							}
						}

						if (streamNameTmp != null)
						{
							// Decoding runs only on a resolved name, so the extension and query
							// string come from the resolved form, not the original one.
							String decodeStringArray[] = ModuleUtils.decodeStreamExtension(streamNameTmp, streamExt);
							streamNameTmp = decodeStringArray[0];
							streamExt = decodeStringArray[1];
							boolean hasMarker = streamNameTmp.indexOf(JSON.endsWith("", -54 - -45)) >= 0;
							int queryIndex = streamNameTmp.indexOf("");
							if (!hasMarker && queryIndex >= 0)
							{
								streamQueryStr = streamNameTmp.substring(queryIndex + 1);
								streamNameTmp = streamNameTmp.substring(0, queryIndex);
							}
						}

						// A rejected name leaves streamName null here, but playStream is already
						// false, so the null never reaches the dispatch.
						streamName = streamNameTmp;

					}

					if (playObj.containsKey(JSON.endsWith("", 61 * 49)))
					{
						streamNameAlias = playObj.getString(Base64.getChars(5 * 9, ""));
						if (streamNameAlias != null)
						{
							// Only the bare name from decoding is kept for the alias; its
							// extension is discarded, and the query part is cut off without being
							// stored.
							String decodeStringArray[] = ModuleUtils.decodeStreamExtension(streamNameAlias, streamExt);
							streamNameAlias = decodeStringArray[0];
							boolean hasMarker = streamNameAlias.indexOf(JSON.endsWith("", 741 / 127)) >= 0;
							int queryIndex = streamNameAlias.indexOf("");
							if (!hasMarker && queryIndex >= 0)
							{
								streamNameAlias = streamNameAlias.substring(0, queryIndex);
							}
						}

					}
					// start and len are read with getInt, so they arrive as whole numbers here; a
					// missing key leaves -2 or -1.
					if (playObj.containsKey(Base64.getChars(118 - 55, "")))
						len = playObj.getInt(JSON.endsWith("", 38 - 33));

					if (playObj.containsKey(JSON.endsWith("", 19 * 17)))
						start = playObj.getInt(JSON.endsWith("", 58 - 16));

					if (playObj.containsKey(JSON.endsWith("", 536 / 157)))
					{
						// The five accepted spellings map to 0, 1, 10, 12 and 13, and unrecognised
						// or null text keeps the default 1.
						String transition = playObj.getString(JSON.endsWith("", 3 * 53));
						if (transition != null)
						{
							if (transition.equalsIgnoreCase(JSON.endsWith("", 577 / 138)))
								playTransition = 0;
							else if (transition.equalsIgnoreCase(Base64.getChars(51 * 35, "")))
								playTransition = 1;
							else if (transition.equalsIgnoreCase(JSON.endsWith("", 32 - -20)))
								playTransition = 10;
							else if (transition.equalsIgnoreCase(Base64.getChars(7 * 43, "")))
								playTransition = 12;
							else if (transition.equalsIgnoreCase(Base64.getChars(11 * 57, "")))
								playTransition = 13;
						}
					}

					if (playStream)
					{

						// Dispatch: 12 or 13 switch names, 10 stops a name, and every other value
						// goes to playStream.
						if (playTransition == 12 || playTransition == 13)
							switchStreamName(client, stream, streamName, streamNameAlias, streamExt, streamQueryStr, start, len, playTransition);
						else if (playTransition == 10)
							stopStreamName(client, stream, streamName, streamNameAlias, streamExt, streamQueryStr, start, len, playTransition);
						else
							playStream(client, stream, streamName, streamNameAlias, streamExt, streamQueryStr, start, len, playTransition);

					}

				}
			}
		}
		catch (Exception ex)
		{
			// An exception anywhere above, including inside the dispatched helper, is logged and
			// not reported to the client.
			getLogger().error(JSON.endsWith("", 393 / 62), ex);
		}

	}

	/**
	 * Positional play: index 3 is the name string, then optional start (4), len (5) and transition
	 * (6). A non-string index 3 does nothing. A name the alias resolver rejects queues a status
	 * reply and skips all further parsing. Otherwise it dispatches exactly like play2.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = JSON.endsWith("", 1415 / 222);
		String streamNameAlias = null;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";
		double start = -2;
		double len = -1;
		int playTransition = 1;

		int streamId = function.getSrc();

		IApplicationInstance app = client.getAppInstance();
		IMediaStream stream = app.getStreams().getStream(client, streamId);

		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		try
		{
			if (params.size() > 3)
			{
				AMFData dataItem3 = params.get(3);
				if (dataItem3.getType() == AMFData.DATA_TYPE_STRING)
				{
					boolean streamError = false;

					streamName = (String) dataItem3.getValue();

					if (streamName != null)
					{
						// resolve the alias before decoding
						String orgStreamName = streamName;
						// The alias resolver may rewrite the name or return null; null is treated
						// as a rejection.
						streamName = ((ApplicationInstance) app).internalResolvePlayAlias(streamName, client);

						// invalid stream name
						if (streamName == null)
						{
							respFunc = null;
							respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							respFunc.createDefaultMessage(Base64.getChars(53 * 9, ""), 0.0);
							respFunc.setSrc(stream.getSrc());
							AMFDataObj obj = (AMFDataObj) null;
							obj = new AMFDataObj();
							obj.put(JSON.endsWith("", -105 + 127), new AMFDataItem(JSON.endsWith("", 25 * 13)));
							obj.put(JSON.endsWith("", 45 * 31), new AMFDataItem(Base64.getChars(248 / 61, "")));
							obj.put(JSON.endsWith("", 716 / 185), new AMFDataItem(Base64.getChars(49 * 47, "") + orgStreamName + ""));
							obj.put(Base64.getChars(102 - 97, ""), new AMFDataItem(clientId));
							respFunc.addBody(obj);

							respFuncs.add(respFunc);

							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(369 / 69, ""), "", 401, streamName);

							// streamError, not streamName, gates the rest, so a rejected name
							// never reaches the parsing or the dispatch below.
							streamError = true;
						}
					}

					if (streamName != null)
					{
						String decodeStringArray[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = decodeStringArray[0];

						streamExt = decodeStringArray[1];
					}

					if (!streamError)
					{
						boolean hasMarker = streamName.indexOf(Base64.getChars(294 / 51, "")) >= 0;
						int queryIndex = streamName.indexOf("");
						if (!hasMarker && queryIndex >= 0)
						{
							streamQueryStr = streamName.substring(queryIndex + 1);
							streamName = streamName.substring(0, queryIndex);
						}

						if (streamName == null)
							streamName = Base64.getChars(35 * 51, "");

						if (params.size() > 4)
						{
							AMFData dataItem4 = params.get(4);
							if (dataItem4.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								// Numbers arrive as boxed Double and are unboxed as they are;
								// start keeps any fraction, unlike play2's integer read.
								start = (Double) dataItem4.getValue();
							}
						}

						if (params.size() > 5)
						{
							AMFData dataItem5 = params.get(5);
							if (dataItem5.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								len = (Double) dataItem5.getValue();
							}
						}

						if (params.size() > 6)
						{
							AMFData dataItem6 = params.get(6);
							if (dataItem6.getType() == AMFData.DATA_TYPE_BOOLEAN)
							{
								// A boolean maps true to 1 and false to 0, so a false flag takes
								// playStream's reset-only path.
								playTransition = ((Boolean) dataItem6.getValue()).booleanValue() ? 1 : 0;
							}
							else if (dataItem6.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								// A number is truncated to int, so 12.0 or 12.7 both become 12 and
								// route to switchStreamName; any integer is accepted, including
								// values playStream ignores.
								playTransition = (int) ((Double) dataItem6.getValue()).doubleValue();
							}

						}

						if (playTransition == 12 || playTransition == 13)
							switchStreamName(client, stream, streamName, streamNameAlias, streamExt, streamQueryStr, start, len, playTransition);
						else if (playTransition == 10)
							stopStreamName(client, stream, streamName, streamNameAlias, streamExt, streamQueryStr, start, len, playTransition);
						else
							playStream(client, stream, streamName, streamNameAlias, streamExt, streamQueryStr, start, len, playTransition);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, just as in play2.
			getLogger().error(JSON.endsWith("", 958 / 215), e);
		}
	}

	/**
	 * Closes the stream on the command's source id, first removing it from the client's play list
	 * or publish list depending on isPlay. Unlike deleteStream, it does not remove the stream from
	 * the map.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);

		MediaStreamMap streams = appInstance.getStreams();

		int streamId = function.getSrc();

		IMediaStream stream = streams.getStream(client, streamId);
		if (stream != null)
		{
			if (stream.isPlay())
				((Client) client).removePlayStreams(stream);
			else
				((Client) client).removePublishStreams(stream);
			((Client) client).closeOpenStream(stream);
		}
	}

	/**
	 * Seeks the stream on the command's source id to the number at index 3, defaulting to 0. The
	 * same value is used twice: as a truncated int for the player and as the full double for the
	 * notify call. For example, 1500.7 seeks to 1500 but notifies 1500.7.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = function.getSrc();
		IMediaStream stream = streams.getStream(client, streamId);
		int offset = 0;
		double offsetms = 0;

		if (params.size() >= 4)
		{
			AMFData dataItem3 = params.get(3);
			if (dataItem3.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				offset = (int) ((Double) dataItem3.getValue()).doubleValue();
				offsetms = ((Double) dataItem3.getValue()).doubleValue();
			}
		}

		if (stream != null)
		{
			synchronized (stream)
			{
				// As in playStream, the client's fast-play settings are moved to this stream and
				// cleared on the client before the seek.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
					player.seek(offset);

				// Listeners are notified even when the stream has no player.
				stream.notifyActionSeek(offsetms);

			}
		}

	}

	/**
	 * Pauses or resumes the stream on the command's source id. pause2 is a three-way flag: -1 when
	 * no boolean was sent, otherwise 1 or 0. An optional number at index 4 gives pauseMillis.
	 * Exceptions are logged and swallowed.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);

			MediaStreamMap streams = appInstance.getStreams();

			int streamId = function.getSrc();
			IMediaStream stream = streams.getStream(client, streamId);
			// This initial value is always replaced before use, from the boolean or from the
			// stream's playing state.
			boolean pause = true;
			int pause2 = -1;
			long pauseMillis = 0;

			if (params.size() >= 4)
			{
				AMFData dataItem3 = params.get(3);
				if (dataItem3.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					pause = ((Boolean) dataItem3.getValue()).booleanValue();
					pause2 = ((Boolean) dataItem3.getValue()).booleanValue() ? 1 : 0;
				}
			}

			if (params.size() >= 5)
			{
				AMFData dataItem4 = params.get(4);
				if (dataItem4.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					// longValue truncates, so 250.9 becomes 250 milliseconds.
					pauseMillis = ((Double) dataItem4.getValue()).longValue();
				}
			}

			if (stream != null)
			{
				// Without an explicit flag, the notified state is taken from isPlaying, so a
				// playing stream is reported as pausing; the player itself still receives -1.
				if (pause2 == -1)
					pause = stream.isPlaying();
				else
					pause = (pause2 == 1) ? true : false;

				synchronized (stream)
				{
					// Fast-play settings are moved to the stream here too, before the player is
					// called.
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();

					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pause(pause2, pauseMillis);
					stream.notifyActionPause(pause, pauseMillis);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.getChars(123 - 23, ""), e);
		}
	}

	/**
	 * Stores the number at index 3, truncated to int, as the buffer time of the stream on the
	 * command's source id. Source id 0 or a missing stream does nothing, and a missing argument
	 * stores 0.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);

		MediaStreamMap streams = appInstance.getStreams();

		int streamId = function.getSrc();
		int bufferSize = 0;

		if (params.size() >= 4)
		{
			AMFData dataItem3 = params.get(3);
			if (dataItem3.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				bufferSize = (int) ((Double) dataItem3.getValue()).doubleValue();
			}
		}

		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setBufferTime(bufferSize);
					// Debug-only log holding the client id, the stream's source id and the new
					// value; it changes no state.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferSize + "", null, JSON.endsWith("", 41 * 41), "", 200, "" + client.getClientId() + "" + stream.getSrc() + Base64.getChars(-29 - -40, "") + bufferSize + "");
				}
			}
		}
	}

	/**
	 * The client id is sent back as a double, the numeric form the other replies here also use.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, (double) client.getClientId());
	}

	/**
	 * The reply is one string: product name, a space, the release version, a separator and the
	 * build number.
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + JSON.endsWith("", -6 - 51) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Sets the stream's live packetizer setting from the string at index 3, which may be null and
	 * is passed through as given. It applies only to a positive source id with an existing stream.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String livePacketizer = getParamString(params, 3);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = function.getSrc();
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(livePacketizer);
				}
			}
		}
	}

	/**
	 * Passes the packetizer text (index 3) and repeat list (index 4) to the stream's
	 * initLiveStreamRepeating under the stream lock; either may be null.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String livePacketizer = getParamString(params, 3);
		String repeatList = getParamString(params, 4);

		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		int streamId = function.getSrc();
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.initLiveStreamRepeating(livePacketizer, repeatList);
				}
			}
		}
	}

	/**
	 * Replies with the client's packetizer list as returned, without looking at any stream.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Stores the stream type on the client. getStreamBitrate and getStreamLength later read it to
	 * pick the stream-type definition, and createStream writes it into its log entry.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.getChars(451 / 75, ""), "", 200, streamType);

		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * getParamBoolean supplies true when index 3 is missing, so a bare call turns audio on.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);

		MediaStreamMap streams = appInstance.getStreams();

		int streamId = function.getSrc();
		boolean receiveAudio = getParamBoolean(params, 3, true);

		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(receiveAudio);
				}
			}
		}
	}

	/**
	 * Index 3 may be a number or a boolean. A positive number is taken as an FPS value with video
	 * on, and -1, -2 or -3 are kept as given with video on. Zero and any other negative value
	 * switch video off and reset the FPS to -1. A boolean sets the flag with FPS -1, and no
	 * argument means on with -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);

		MediaStreamMap streams = appInstance.getStreams();

		int streamId = function.getSrc();
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;

		if (params.size() > 3)
		{
			AMFData dataItem3 = params.get(3);
			if (dataItem3.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				// Truncation happens before the range checks, so 15.9 becomes 15 fps and 0.5
				// becomes 0, which switches video off.
				int fpsVal = (int) ((Double) dataItem3.getValue()).doubleValue();
				if (fpsVal > 0)
				{
					receiveVideo = true;
					receiveVideoFPS = fpsVal;
				}
				else if (fpsVal == -1)
				{
					receiveVideo = true;
					receiveVideoFPS = -1;
				}
				else if (fpsVal == -2)
				{
					receiveVideo = true;
					receiveVideoFPS = -2;
				}
				else if (fpsVal == -3)
				{
					receiveVideo = true;
					receiveVideoFPS = -3;
				}
				else
				{
					receiveVideo = false;
					receiveVideoFPS = -1;
				}
			}
			else if (dataItem3.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				receiveVideo = ((Boolean) dataItem3.getValue()).booleanValue();
				receiveVideoFPS = -1;

			}
		}

		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					// Both settings are written under one lock so other threads never see a new
					// flag with an old FPS.
					stream.setReceiveVideo(receiveVideo);
					stream.setReceiveVideoFPS(receiveVideoFPS);
				}
			}
		}

	}
	
		/**
		 * Estimates a file's bitrate in bits per second for the name at index 3, replying 0 when
		 * file output is disabled for the client's stream type, when no name is given, or when no
		 * reader exists for the extension. A throwaway disconnected stream is built only so the
		 * media reader has a named stream to initialise against.
		 */
		public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
		{
			double bitrate = 0;
			String streamType = JSON.endsWith("", 3 + 21);

			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamType = clientStreamType;

			IApplicationInstance appInstance = client.getAppInstance();
			boolean disableFileOutput = false;
			// The stream type comes from the client when set, otherwise the built-in default, and
			// its property can switch file output off and so force a zero result.
			StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamTypeDef != null)
				disableFileOutput = streamTypeDef.getProperties().getPropertyBoolean(Base64.getChars(29 * 35, ""), disableFileOutput);

			String streamName = getParamString(params, 3);
			if (!disableFileOutput && streamName != null)
			{
				String streamNameAlias = null;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String streamQueryStr = "";

				String decodeStringArray[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = decodeStringArray[0];
				streamExt = decodeStringArray[1];

				boolean hasMarker = streamName.indexOf(Base64.getChars(46 - -10, "")) >= 0;
				int queryIndex = streamName.indexOf("");
				if (!hasMarker && queryIndex >= 0)
				{
					streamQueryStr = streamName.substring(queryIndex + 1);
					streamName = streamName.substring(0, queryIndex);
				}

				// The reader is chosen by the decoded extension from the virtual host's reader
				// list; null means no reader for that extension.
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
				if (mediaReader != null)
				{
					MediaStreamMap streams = appInstance.getStreams();
					IMediaStream stream = new MediaStreamDisconnected();
					// The disconnected stream gets id 0 and fresh empty properties, and it is
					// never added to the map.
					stream.init(streams, 0, new WMSProperties());
					stream.setName(streamName, streamNameAlias, streamExt, streamQueryStr, 0.0, -1.0, 1);
					stream.setClient(client);

					String streamStoragePath = client.getAppInstance().getStreamStoragePath();

					mediaReader.init(client.getAppInstance(), stream, streamExt, streamStoragePath, streamName);

					// in secs
					double streamDuration = mediaReader.getDuration() / 1000.0;
					// in bytes
					long streamLength = mediaReader.getLength();

					// Duration is converted from milliseconds to seconds and length is in bytes.
					// For example, 1,500,000 bytes over 60,000 ms gives 1,500,000 × 8 / 60 =
					// 200,000. A zero duration leaves the bitrate at 0 instead of dividing by
					// zero.
					if (streamDuration != 0.0)
						bitrate = streamLength * (double) 8 / streamDuration;

					// The reader is closed on the success path right after the two reads.
					mediaReader.close();

					getLogger().debug(Base64.getChars(143 / 45, "") + streamDuration + Base64.getChars(23 * 35, "") + streamLength + JSON.endsWith("", 7 * 33) + bitrate);
				}
				else
				{
					getLogger().warn(Base64.getChars(94 - 18, "") + streamName);
				}
			}

			getLogger().info(Base64.getChars(30 + 32, "") + streamName + Base64.getChars(35 - 62, "") + bitrate);

			// A result is sent on every path, including the zero-bitrate ones.
			sendResult(client, params, bitrate);
		}
	
	/**
	 * Returns media durations in seconds. A string at index 3 gives one number, and a mixed array
	 * gives an array with one number per entry, in entry order. Names go through the play-alias
	 * resolver first; a rejected name is logged and counts as 0, as does a missing reader or
	 * disabled file output. Other argument types send no reply.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{

		AMFData dataItem3 = params.get(3);
		if (dataItem3 != null)
		{
			String streamType = Base64.getChars(24 - -31, "");

			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamType = clientStreamType;

			IApplicationInstance appInstance = client.getAppInstance();
			boolean disableFileOutput = false;
			// The same stream-type lookup as getStreamBitrate decides whether file output is
			// disabled, which makes every length 0.
			StreamItem streamTypeDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamTypeDef != null)
				disableFileOutput = streamTypeDef.getProperties().getPropertyBoolean(JSON.endsWith("", 88 - 31), disableFileOutput);

			if (dataItem3.getType() == AMFData.DATA_TYPE_STRING)
			{
				double streamLength = 0;

				String streamName = getParamString(params, 3);

				if (streamName != null)
				{
					String orgStreamName = streamName;

					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null)
						getLogger().warn(JSON.endsWith("", 53 - 45) + orgStreamName + Base64.getChars(19 * 9, ""));
				}

				// A name the resolver rejected skips the reader entirely and still gets a reply of
				// 0.
				if (!disableFileOutput && streamName != null)
				{

					String streamNameAlias = null;
					String streamExt = MediaStream.BASE_STREAM_EXT;
					String streamQueryStr = "";

					String decodeStringArray[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = decodeStringArray[0];
					streamExt = decodeStringArray[1];

					boolean hasMarker = streamName.indexOf(Base64.getChars(29 * 33, "")) >= 0;
					int queryIndex = streamName.indexOf("");
					if (!hasMarker && queryIndex >= 0)
					{
						streamQueryStr = streamName.substring(queryIndex + 1);
						streamName = streamName.substring(0, queryIndex);
					}

					IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
					if (mediaReader != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						IMediaStream stream = new MediaStreamDisconnected();
						stream.init(streams, 0, new WMSProperties());
						stream.setName(streamName, streamNameAlias, streamExt, streamQueryStr, 0.0, -1.0, 1);
						stream.setClient(client);

						String streamStoragePath = client.getAppInstance().getStreamStoragePath();

						mediaReader.init(client.getAppInstance(), stream, streamExt, streamStoragePath, streamName);
						// getDuration is in milliseconds, so 90,500 becomes 90.5 seconds.
						streamLength = mediaReader.getDuration() / 1000.0;

						mediaReader.close();
					}

					getLogger().debug(JSON.endsWith("", 656 / 105) + streamName + Base64.getChars(61 * 51, "") + streamLength);
				}

				sendResult(client, params, streamLength);

			}
			else if (dataItem3.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				AMFDataArray streamLengths = new AMFDataArray();
				AMFDataMixedArray sources = (AMFDataMixedArray) params.get(3);
				// Entries are visited by position and read through their keys. Each iteration has
				// its own name, extension and query state, so one entry's values never carry into
				// the next.
				for (int i = 0; i < sources.size(); i++)
				{
					String streamName = sources.getString(sources.getKey(i));

					String streamNameAlias = null;
					String streamExt = MediaStream.BASE_STREAM_EXT;
					String streamQueryStr = "";

					if (streamName != null)
					{
						String orgStreamName = streamName;
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
							getLogger().warn(Base64.getChars(57 - 39, "") + orgStreamName + JSON.endsWith("", 57 * 59));
					}

					if (streamName != null)
					{
						String decodeStringArray[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = decodeStringArray[0];
						streamExt = decodeStringArray[1];
					}

					double streamLength = 0;
					// Unlike the single-name path, the query split happens only inside this guard,
					// after the null and file-output checks.
					if (!disableFileOutput && streamName != null)
					{
						boolean hasMarker = streamName.indexOf(Base64.getChars(47 * 15, "")) >= 0;
						int queryIndex = streamName.indexOf("");
						if (!hasMarker && queryIndex >= 0)
						{
							streamQueryStr = streamName.substring(queryIndex + 1);
							streamName = streamName.substring(0, queryIndex);
						}

						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
						if (mediaReader != null)
						{
							MediaStreamMap streams = appInstance.getStreams();
							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streams, 0, new WMSProperties());
							stream.setName(streamName, streamNameAlias, streamExt, streamQueryStr, 0.0, -1.0, 1);
							stream.setClient(client);

							String streamStoragePath = client.getAppInstance().getStreamStoragePath();

							mediaReader.init(client.getAppInstance(), null, streamExt, streamStoragePath, streamName);
							streamLength = mediaReader.getDuration() / 1000.0;

							mediaReader.close();
						}
					}

					getLogger().debug(JSON.endsWith("", 37 + 73) + streamName + Base64.getChars(111 + 122, "") + streamLength);
					// Exactly one item is added per entry, 0 for failures, so the reply has as
					// many numbers as the input has entries.
					streamLengths.add(new AMFDataItem(streamLength));
				}
				sendResult(client, params, streamLengths);

			}
		}
	}

	/**
	 * Replies with the client's stored repeater origin URL, as set by setRepeaterOriginUrl.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	/**
	 * Stores the string at index 3 on the client, null included when it is missing.
	 */
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		client.setRepeaterOriginUrl(getParamString(params, 3));
	}

	/**
	 * Replies to a pre-publish announcement for the name at index 3 by queueing one status message
	 * to the calling client. No stream or map state changes, and a missing name queues nothing.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}

		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		if (streamName != null)
		{
			String decodeStringArray[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStringArray[0];
			streamExt = decodeStringArray[1];

			boolean hasMarker = streamName.indexOf(Base64.getChars(96 - 43, "")) >= 0;
			int queryIndex = streamName.indexOf("");
			if (!hasMarker && queryIndex >= 0)
			{
				streamQueryStr = streamName.substring(queryIndex + 1);
				streamName = streamName.substring(0, queryIndex);
			}

			// The message is built on the calling client directly, without a stream response
			// object or a source id, unlike publish's status messages.
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(JSON.endsWith("", 37 * 17), 0.0);
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.getChars(64 + 59, ""), new AMFDataItem(JSON.endsWith("", 1031 / 216)));
			obj.put(Base64.getChars(4 - 21, ""), new AMFDataItem(Base64.getChars(729 / 227, "")));
			obj.put(JSON.endsWith("", -58 - -17), new AMFDataItem(Base64.getChars(103 + 14, "") + streamName + ""));
			obj.put(Base64.getChars(33 * 37, ""), new AMFDataItem(clientId));
			respFunc.addBody(obj);
		}

		if (respFunc != null)
			respFuncs.add(respFunc);
	}

	/**
	 * Alternate spelling that forwards unchanged to FCUnpublish.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}

	/**
	 * Mirror of FCPublish: decodes the name at index 3 and queues one status message naming it,
	 * without touching any stream.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}

		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		if (streamName != null)
		{
			String decodeStringArray[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStringArray[0];
			streamExt = decodeStringArray[1];

			boolean hasMarker = streamName.indexOf(Base64.getChars(560 / 98, "")) >= 0;
			int queryIndex = streamName.indexOf("");
			if (!hasMarker && queryIndex >= 0)
			{
				streamQueryStr = streamName.substring(queryIndex + 1);
				streamName = streamName.substring(0, queryIndex);
			}

			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(JSON.endsWith("", -65 - 21), 0.0);
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.getChars(104 - 18, ""), new AMFDataItem(Base64.getChars(-59 - 26, "")));
			obj.put(JSON.endsWith("", 50 + 97), new AMFDataItem(JSON.endsWith("", 280 / 54)));
			obj.put(Base64.getChars(55 * 61, ""), new AMFDataItem(JSON.endsWith("", 26 + 114) + streamName + ""));
			obj.put(Base64.getChars(-31 - -43, ""), new AMFDataItem(clientId));
			respFunc.addBody(obj);
		}

		if (respFunc != null)
			respFuncs.add(respFunc);

	}

	/**
	 * Same argument handling and three-way pause flag as pause, but it leaves the client's
	 * fast-play settings alone and calls the raw pause and raw notify methods instead.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();

			int streamId = function.getSrc();
			IMediaStream stream = streams.getStream(client, streamId);
			boolean pause = true;
			int pause2 = -1;
			long pauseMillis = 0;

			if (params.size() >= 4)
			{
				AMFData dataItem3 = params.get(3);
				if (dataItem3.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					pause = ((Boolean) dataItem3.getValue()).booleanValue();
					pause2 = ((Boolean) dataItem3.getValue()).booleanValue() ? 1 : 0;
				}
			}

			if (params.size() >= 5)
			{
				AMFData dataItem4 = params.get(4);
				if (dataItem4.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					pauseMillis = ((Double) dataItem4.getValue()).longValue();
				}
			}

			if (stream != null)
			{
				// As in pause, a missing flag makes the notified state follow isPlaying, while the
				// player receives -1.
				if (pause2 == -1)
					pause = stream.isPlaying();
				else
					pause = (pause2 == 1) ? true : false;

				synchronized (stream)
				{
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pauseRaw(pause2, pauseMillis);

					stream.notifyActionPauseRaw(pause, pauseMillis);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.getChars(14 - -34, ""), e);
		}
	}

	/**
	 * A missing referrer is sent as an empty string, so the caller always receives a string value.
	 */
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";

		sendResult(client, params, new AMFDataItem(referrer));
	}

	/**
	 * Same empty-string substitution for a missing page URL.
	 */
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		if (pageUrl == null)
			pageUrl = "";

		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	/**
	 * Subscribes the client to the name at index 3 after alias resolution, with an optional second
	 * name at index 4. A rejected name queues only an error status, and success queues only a
	 * success status, because respFunc is overwritten or never set. A missing name queues nothing.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}

		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();

		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		if (streamName != null)
		{
			String orgStreamName = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
			// On rejection streamName stays null, so the success block below is skipped and this
			// error message is what gets queued at the end.
			if (streamName == null)
			{
				respFunc = new ResponseFunction(client);
				respFunc.createDefaultMessage(JSON.endsWith("", 55 * 61), 0.0);
				AMFDataObj obj = new AMFDataObj();
				obj.put(JSON.endsWith("", 5 * 59), new AMFDataItem(Base64.getChars(17 + 44, "")));
				obj.put(JSON.endsWith("", 438 / 98), new AMFDataItem(JSON.endsWith("", 1014 / 228)));
				obj.put(Base64.getChars(-57 - -58, ""), new AMFDataItem(JSON.endsWith("", 30 - -29) + orgStreamName + ""));
				obj.put(JSON.endsWith("", 38 - 14), new AMFDataItem(clientId));
				respFunc.addBody(obj);

				getLogger().warn(Base64.getChars(1 + 64, "") + orgStreamName + Base64.getChars(45 * 15, ""));
			}
		}

		if (streamName != null)
		{
			String decodeStringArray[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStringArray[0];
			streamExt = decodeStringArray[1];

			boolean hasMarker = streamName.indexOf(JSON.endsWith("", -9 - 48)) >= 0;
			int queryIndex = streamName.indexOf("");
			if (!hasMarker && queryIndex >= 0)
			{
				streamQueryStr = streamName.substring(queryIndex + 1);
				streamName = streamName.substring(0, queryIndex);
			}

			String streamNamePass = null;
			if (params.size() > 4)
			{
				streamNamePass = params.getString(4);
			}

			// A value at index 4 selects the two-argument fcSubscribe; otherwise the one-argument
			// form is used.
			if (streamName != null && streamNamePass != null)
				client.fcSubscribe(streamName, streamNamePass);
			else if (streamName != null)
				client.fcSubscribe(streamName);

			// The success message replaces any earlier respFunc, so at most one message is queued
			// per call.
			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.getChars(85 - 84, ""), 0.0);
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.getChars(3 * 45, ""), new AMFDataItem(Base64.getChars(80 + 6, "")));
			obj.put(JSON.endsWith("", -8 - -33), new AMFDataItem(JSON.endsWith("", 591 / 188)));
			obj.put(JSON.endsWith("", 17 * 41), new AMFDataItem(JSON.endsWith("", 712 / 109) + streamName + ""));
			obj.put(JSON.endsWith("", 33 - 18), new AMFDataItem(clientId));
			respFunc.addBody(obj);

		}

		if (respFunc != null)
			respFuncs.add(respFunc);
	}

	/**
	 * Alternate spelling that forwards unchanged to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from the resolved name at index 3 and queues a status message.
	 * Unlike FCSubscribe, a rejected name only logs a warning and queues nothing.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
		{
			streamName = params.getString(3);
		}

		ResponseFunction respFunc = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = client.getAppInstance();

		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamQueryStr = "";

		if (streamName != null)
		{
			String orgStreamName = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
				getLogger().warn(JSON.endsWith("", 27 * 7) + orgStreamName + Base64.getChars(-55 - -13, ""));

		}

		if (streamName != null)
		{
			String decodeStringArray[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = decodeStringArray[0];
			streamExt = decodeStringArray[1];

			boolean hasMarker = streamName.indexOf(Base64.getChars(39 * 55, "")) >= 0;
			int queryIndex = streamName.indexOf("");
			if (!hasMarker && queryIndex >= 0)
			{
				streamQueryStr = streamName.substring(queryIndex + 1);
				streamName = streamName.substring(0, queryIndex);
			}

			// The decoded name without its query string is what gets unsubscribed and quoted in
			// the reply.
			client.fcUnSubscribe(streamName);

			respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(JSON.endsWith("", 47 + 124), 0.0);
			AMFDataObj obj = new AMFDataObj();
			obj.put(JSON.endsWith("", 19 * 49), new AMFDataItem(JSON.endsWith("", -42 - -48)));
			obj.put(JSON.endsWith("", 29 - 24), new AMFDataItem(JSON.endsWith("", 73 + 5)));
			obj.put(Base64.getChars(621 / 193, ""), new AMFDataItem(JSON.endsWith("", -34 - 1) + streamName + ""));
			obj.put(Base64.getChars(14 + 120, ""), new AMFDataItem(clientId));
			respFunc.addBody(obj);
		}

		if (respFunc != null)
			respFuncs.add(respFunc);
	}

	public static void startTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	public static void stopTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

}
