/*
 * Abstract base for a media stream: it holds per-stream state (name, play/record/append flags,
 * timecodes, packet sizes, properties) and builds the status messages a client receives for play,
 * seek, pause, stop and switch. Every send method builds ResponseFunction objects with AMFDataObj
 * bodies; with a null OutputStream they are queued on the client's ResponseFunctions, otherwise
 * written at once, and the bytes written are returned. Outgoing data messages either go straight
 * to handleCallback or are queued and later flushed by processSendDirectMessages, once no data
 * packet is half assembled. Listener and callback sets each have their own monitor and are copied
 * before iteration, so listeners run without that monitor held. Subclasses supply publish and trim
 * and may override the many empty hooks.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for media streams.
 */
public abstract class MediaStream implements IMediaStream
{
	public static final String FLV_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	public static final String NGRP_STREAM_EXT = "";
	public static final String AMLST_STREAM_EXT = "";
	/**
	 * Non-final and computed once when the class loads; it is the initial value of ext and the
	 * extension that the short setName overloads pass on.
	 */
	public static String BASE_STREAM_EXT = Base64.getChars(11 + 8, "");

	/**
	 * One queued direct message: the serialized bytes and the encoding they were serialized with.
	 * processSendDirectMessages later chooses data type 15 when encoding is above zero, else 18.
	 */
	class SendDirectMessage
	{
		byte[] bytes = null;
		int encoding = 0;

		public SendDirectMessage(byte[] bytes, int encoding)
		{
			super();
			this.bytes = bytes;
			this.encoding = encoding;
		}
	}

	/**
	 * Selectors for sendControlBytes. Only these four values pick a byte array; any other value,
	 * including 2, makes sendControlBytes send nothing and return 0.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Stream id given by init or setSrc; it is stamped on every response and request function
	 * built here and is part of getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = "";
	/**
	 * Expected total size of the audio, video and data packets now being assembled; they are
	 * paired with audioBytes, videoBytes and dataBytes and guarded by lock.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Latest audio, video and data timecodes. The larger of audioTC and videoTC becomes the
	 * timecode of messages dispatched by processSendDirectMessages and sendInternal.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Message type for the data packet in progress; processSendDirectMessages overwrites it for
	 * each queued message.
	 */
	protected int dataType = 18;
	/**
	 * Owning stream map. setName for non-play streams, shutdown, sendInternal, getCacheName,
	 * getContextStr and the file methods all dereference it, so init must run first.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;

	/**
	 * Record, append and play flags, read and written under lock. isPlay decides whether setName
	 * and shutdown register or clear the name with parent.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	protected double playStart = 0;
	/**
	 * Play window passed to the player by setName; the short setName overloads reset playStart to
	 * -2 and playLen to -1.
	 */
	protected double playLen = -1;
	protected String ext = BASE_STREAM_EXT;
	protected int playTransition = 0;
	/**
	 * Starts true; only setIsPlaying changes it, and nothing else in this class reads it.
	 */
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;
	/**
	 * Play-side delegate. Buffer time, name changes, close, length, size, logging and repeating
	 * setup are forwarded to it when it is non-null; shutdown clears it.
	 */
	protected IMediaStreamPlay player = null;
	/**
	 * Filled by init from the passed properties and then from the application instance's stream
	 * properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = JSON.endsWith("", 14 - -26);
	/**
	 * A null value means normal play. buildFastPlayObj reads multiplier, start timecode plus
	 * offset, and direction from it when it is set.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	/**
	 * These three receive settings are guarded by this object's monitor, not by lock; -1 is the
	 * initial frame rate.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	/**
	 * Maps a message method name to the single callback run for it; the map itself is the monitor.
	 * A second registration under the same name replaces the first.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	/**
	 * Hash sets, so registering the same listener twice keeps one entry; each set is its own
	 * monitor and is copied before listeners are called.
	 */
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	protected Set<IMediaStreamLivePacketNotify> livePacketListeners = new HashSet<IMediaStreamLivePacketNotify>();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far for the packet in progress; the add*Data methods reset a counter to 0
	 * when it exactly equals the matching size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	protected String queryStr = "";
	/**
	 * Time since this stream was created, reported in seconds by updateLoggingDuration.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Created lazily under sendDirectLock; null means nothing is queued. isSendDirectMessages
	 * relies on the flush setting it back to null.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	/**
	 * Guards the lazily created transcoderMap; dvrLock does the same for dvrMap.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	protected boolean isTranscodeResult = false;
	protected boolean isPublisherStream = false;

	protected long tss = 0;
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	/**
	 * Receives the DVR repeating setup from initDvrRepeating.
	 */
	protected IMediaStreamPlay dvrPlayer = null;
	/**
	 * Guards the packet sizes, byte counters, timecodes, name and the record, play and append
	 * flags.
	 */
	protected Object lock = new Object();


	/**
	 * Hook run at the end of close; empty here, so subclasses clear their own state.
	 */
	protected void reset()
	{
	}

	/**
	 * Sets parent and src and loads properties, first from props and then from the application
	 * instance's stream properties when there is one. isAppend is then read from a boolean
	 * property and keeps its current value when the property is absent.
	 */
	public void init(MediaStreamMap streams, int streamid, WMSProperties props)
	{
		parent = streams;
		src = streamid;

		WMSProperties.cloneProperties(props, properties);

		IApplicationInstance appInstance = streams.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);

		isAppend = properties.getPropertyBoolean(JSON.endsWith("", 15 * 57), isAppend);

	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the new value and passes it to the player, if one is set.
	 */
	public void setBufferTime(int bufferTime)
	{
		int bufferTimeSave = this.bufferTime;

		this.bufferTime = bufferTime;

		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public int getAudioSize()
	{
		synchronized (lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized (lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized (lock)
		{
			return dataSize;
		}
	}

	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	/**
	 * Called when a new packet header arrives; with audioBytes this gives getAudioMissing its
	 * result.
	 */
	public void setAudioSize(int n)
	{
		synchronized (lock)
		{
			audioSize = n;
		}
	}

	public void setVideoSize(int n)
	{
		synchronized (lock)
		{
			videoSize = n;
		}
	}

	public void setDataSize(int n)
	{
		synchronized (lock)
		{
			dataSize = n;
		}
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int n)
	{
		src = n;
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	/**
	 * Same as the full setName with ext BASE_STREAM_EXT, the query string literal, playStart -2,
	 * playLen -1 and transition 1.
	 */
	public void setName(String s)
	{
		setName(s, null, BASE_STREAM_EXT, "", -2, -1, 1);
	}

	public void setName(String s, String alternate_stream_group_name)
	{
		setName(s, alternate_stream_group_name, BASE_STREAM_EXT, "", -2, -1, 1);
	}

	/**
	 * Changes only the name: no parent registration, no player forwarding, and ext, query and play
	 * window stay as they are.
	 */
	public void setJustName(String s)
	{
		synchronized (lock)
		{
			name = s;
		}

	}

	/**
	 * switchName and stopName only forward to the player and do nothing without one; this stream's
	 * own name and fields stay unchanged.
	 */
	public void switchName(String s, String alternate_stream_group_name, String streamType, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(s, alternate_stream_group_name, streamType, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String s, String alternate_stream_group_name, String streamType, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(s, alternate_stream_group_name, streamType, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * For a non-play stream, the name is registered with parent before the fields change. All six
	 * fields are then set under lock so readers see one consistent set, and the player is told
	 * after the lock is released.
	 */
	public void setName(String s, String alternate_group_name, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (!isPlay)
			parent.setStreamName(this, s);

		synchronized (lock)
		{
			name = s;
			this.ext = ext;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}

		if (player != null)
			player.setName(s, alternate_group_name, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Steps run in a set order: removal from the application instance's play streams, then player
	 * shutdown and clearing of the player, then, for non-play streams, release of the name in
	 * parent.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}

		if (player != null)
			player.shutdown();
		player = null;

		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		synchronized (lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long tc)
	{
		synchronized (lock)
		{
			audioTC = tc;
		}
	}

	/**
	 * An absolute call replaces the timecode; otherwise tc is added as a delta, e.g. audioTC 1000
	 * and setAudioTC(40, false) gives 1040. The data and video overloads follow the same rule.
	 */
	public void setAudioTC(long tc, boolean absolute)
	{
		synchronized (lock)
		{
			if (absolute)
				audioTC = tc;
			else
				audioTC += tc;
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		synchronized (lock)
		{
			return dataTC;
		}
	}

	public void setDataTC(long tc, boolean absolute)
	{
		synchronized (lock)
		{
			if (absolute)
				dataTC = tc;
			else
				dataTC += tc;
		}
	}

	public void setDataTC(long tc)
	{
		synchronized (lock)
		{
			dataTC = tc;
		}
	}

	public long getVideoTC()
	{
		synchronized (lock)
		{
			return videoTC;
		}
	}

	public void setVideoTC(long tc, boolean absolute)
	{
		synchronized (lock)
		{
			if (absolute)
				videoTC = tc;
			else
				videoTC += tc;
		}
	}

	public void setVideoTC(long tc)
	{
		synchronized (lock)
		{
			videoTC = tc;
		}
	}

	public boolean isRecord()
	{
		synchronized (lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean r)
	{
		synchronized (lock)
		{
			isRecord = r;
		}
	}

	public boolean isPlay()
	{
		synchronized (lock)
		{
			return isPlay;
		}
	}

	public void setPlay(boolean p)
	{
		synchronized (lock)
		{
			isPlay = p;
		}
	}

	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient c)
	{
		client = c;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	/**
	 * Passing a null stream queues the message on the client, so this overload returns 0.
	 */
	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Builds one status message with four fields: two fixed values, a description that embeds
	 * streamName, and the client id as a double. A client must be attached; the direct-write path
	 * also casts it to Client to get the chunk size.
	 */
	public int sendPlayReset(OutputStream outputStream, String streamName)
	{
		int writeBytes = 0;

		String user = null, pass = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double cid = getClient().getClientId();
		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.getChars(13 - -62, ""), 0.0);
		respFunc.setSrc(src);
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.getChars(-46 - 16, ""), new AMFDataItem(JSON.endsWith("", 312 / 48)));
		obj.put(Base64.getChars(44 - 37, ""), new AMFDataItem(JSON.endsWith("", 546 / 144)));
		obj.put(JSON.endsWith("", 19 - -3), new AMFDataItem(JSON.endsWith("", 77 - 36) + streamName + ""));
		obj.put(JSON.endsWith("", -19 - 3), new AMFDataItem(cid));
		respFunc.addBody(obj);

		if (outputStream == null)
			respFunctions.add(respFunc);
		else
			writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());

		return writeBytes;
	}

	/**
	 * Returns an empty array whether sendStart is true or false.
	 */
	public byte[] getBurstStartStop(boolean sendStart)
	{
		int controlType = sendStart ? 32 : 31;
		return new byte[] {};
	}

	/**
	 * Each known code selects its byte array, which is wrapped in a ResponseFunction. The queued
	 * path skips silently when there is no client; the direct-write path casts client to Client
	 * and needs one.
	 */
	public int sendControlBytes(int controlType, OutputStream outputStream)
	{
		byte[] bytes = null;
		int writeBytes = 0;

		switch (controlType)
		{
			case SEND_CONTROL0:
				bytes = new byte[] {};
				break;
			case SEND_CONTROL1:
				bytes = new byte[] {};
				break;
			case SEND_CONTROL3:
				bytes = new byte[] {};
				break;
			case SEND_CONTROL4:
				bytes = new byte[] {};
				break;
		}

		if (bytes != null)
		{
			ResponseFunction respFunc = new ResponseFunction(getClient());
			respFunc.addBytes(bytes);

			if (outputStream == null)
			{
				IClient c = getClient();
				if (c != null)
					c.getRespFunctions().add(respFunc);
			}
			else
				writeBytes += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
		}

		return writeBytes;
	}

	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}

	/**
	 * Status message with five fields; streamName appears inside the description and again as its
	 * own field.
	 */
	public int sendStreamNotFound(OutputStream outputStream, String streamName)
	{
		int writeBytes = 0;

		String user = null, pass = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();

		double cid = getClient().getClientId();
		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(JSON.endsWith("", 764 / 169), 0.0);
		respFunc.setSrc(src);
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.getChars(50 + 62, ""), new AMFDataItem(Base64.getChars(676 / 98, "")));
		obj.put(JSON.endsWith("", -42 - -23), new AMFDataItem(JSON.endsWith("", 64 - 43)));
		obj.put(Base64.getChars(787 / 146, ""), new AMFDataItem(Base64.getChars(1645 / 250, "") + streamName + Base64.getChars(27 * 41, "")));
		obj.put(Base64.getChars(27 * 47, ""), new AMFDataItem(cid));
		obj.put(Base64.getChars(542 / 110, ""), new AMFDataItem(streamName));
		respFunc.addBody(obj);

		if (outputStream == null)
			respFunctions.add(respFunc);
		else
			writeBytes += respFunc.write(outputStream, ((Client) client).getSendChunkSize());

		return writeBytes;
	}

	public int sendPlayStop(long elapsedTime, String streamName)
	{
		return sendPlayStop(null, elapsedTime, streamName);
	}

	/**
	 * Control 1 goes out before the status. The timecode is set only when elapsedTime is 0 or
	 * more, and the same test is passed to write, so -1 sends the message with no timecode.
	 */
	public int sendPlayStop(OutputStream outputStream, long elapsedTime, String streamName)
	{
		int writeBytes = 0;

		String user = null, pass = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();

		double cid = getClient().getClientId();

		writeBytes += sendControlBytes(SEND_CONTROL1, outputStream);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.getChars(27 * 35, ""), 0.0);
		respFunc.setSrc(src);
		if (elapsedTime >= 0)
			respFunc.setTimecode(elapsedTime);
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.getChars(1155 / 200, ""), new AMFDataItem(Base64.getChars(13 - 5, "")));
		obj.put(Base64.getChars(359 / 60, ""), new AMFDataItem(JSON.endsWith("", -15 - 48)));
		obj.put(Base64.getChars(4 + 122, ""), new AMFDataItem(JSON.endsWith("", 44 - 45) + streamName + ""));
		obj.put(Base64.getChars(61 * 49, ""), new AMFDataItem(cid));
		obj.put(Base64.getChars(63 * 37, ""), new AMFDataItem(""));
		obj.put(JSON.endsWith("", 9 - -54), new AMFDataItem(streamName));
		respFunc.addBody(obj);

		if (outputStream == null)
			respFunctions.add(respFunc);
		else
			writeBytes += respFunc.write(outputStream, elapsedTime >= 0, ((Client) client).getSendChunkSize());

		return writeBytes;
	}

	/**
	 * Shared body for start-type messages: four fixed fields, then a boolean saying whether fast
	 * play is on. Only when fastPlaySettings is set are the multiplier, startTC and direction
	 * added; with startTC 5000 and offset 200 the value written is 5200. The defaults chosen for
	 * the null case are never written.
	 */
	private final AMFDataObj buildFastPlayObj(String streamName)
	{
		double cid = getClient().getClientId();
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.getChars(124 - 31, ""), new AMFDataItem(JSON.endsWith("", 35 - -59)));
		obj.put(Base64.getChars(840 / 219, ""), new AMFDataItem(Base64.getChars(82 + 6, "")));
		obj.put(Base64.getChars(1077 / 243, ""), new AMFDataItem(JSON.endsWith("", 47 - 28) + streamName + ""));
		obj.put(JSON.endsWith("", 33 - 28), new AMFDataItem(cid));

		boolean isfastPlay = (fastPlaySettings == null ? false : true);
		double multiplier = (fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier());
		long startTC = (fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset());
		int direction = (fastPlaySettings == null ? 1 : fastPlaySettings.getDirection());

		obj.put(Base64.getChars(106 + 20, ""), new AMFDataItem(isfastPlay));
		if (isfastPlay)
		{
			obj.put(Base64.getChars(-7 - -19, ""), new AMFDataItem(multiplier));
			obj.put(Base64.getChars(57 + 107, ""), new AMFDataItem(startTC));
			obj.put(JSON.endsWith("", 39 - 30), new AMFDataItem(direction));
		}

		return obj;
	}

	/**
	 * Queued form of the five-argument sendPlaySeek, with no status ids.
	 */
	public int sendPlaySeek(long elapsedTime, long startTime, String streamName)
	{
		return sendPlaySeek(null, elapsedTime, startTime, streamName, null);
	}

	public int sendPlaySeek(OutputStream outputStream, long elapsedTime, long startTime, String streamName)
	{
		return sendPlaySeek(outputStream, elapsedTime, startTime, streamName, null);
	}

	/**
	 * Sends controls 1, 4 and 0 in that order. Then it sends either the listed statuses for adds
	 * or a single seek status whose description holds elapsedTime and src. A fast-play start and,
	 * if built, the access status follow. Only the bytes of messages written here and of the
	 * control sends are summed.
	 */
	public int sendPlaySeek(OutputStream outputStream, long elapsedTime, long startTime, String streamName, List<Integer> adds)
	{
		int writeBytes = 0;

		String user = null, pass = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();

		double cid = getClient().getClientId();
		writeBytes += sendControlBytes(SEND_CONTROL1, outputStream);
		writeBytes += sendControlBytes(SEND_CONTROL4, outputStream);
		writeBytes += sendControlBytes(SEND_CONTROL0, outputStream);
		if (adds != null)
		{
			sendListedStatus(adds, outputStream, startTime, elapsedTime);
		}
		else
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.getChars(15 - 50, ""), 0.0);
			respFunc.setSrc(src);
			respFunc.setTimecode(startTime);
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.getChars(16 - -63, ""), new AMFDataItem(JSON.endsWith("", 77 + 118)));
			obj.put(JSON.endsWith("", 4 - -5), new AMFDataItem(Base64.getChars(41 + 79, "")));
			obj.put(Base64.getChars(3 * 37, ""), new AMFDataItem(JSON.endsWith("", -60 - 38) + elapsedTime + Base64.getChars(59 + 50, "") + src + Base64.getChars(46 - -17, "")));
			obj.put(Base64.getChars(55 * 49, ""), new AMFDataItem(streamName));
			obj.put(Base64.getChars(1276 / 213, ""), new AMFDataItem(cid));
			respFunc.addBody(obj);

			if (outputStream == null)
				respFunctions.add(respFunc);
			else
				writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.getChars(49 * 37, ""), 0.0);
		respFunc.setSrc(src);
		respFunc.addBody(buildFastPlayObj(streamName));

		if (outputStream == null)
			respFunctions.add(respFunc);
		else
			writeBytes += respFunc.write(outputStream, ((Client) client).getSendChunkSize());

		ResponseFunction accessStatusFunction = buildAccessStatusResponse();
		if (accessStatusFunction != null)
		{
			if (outputStream == null)
				respFunctions.add(accessStatusFunction);
			else
				writeBytes += accessStatusFunction.write(outputStream, ((Client) client).getSendChunkSize());
		}

		return writeBytes;
	}

	/**
	 * sendPlayStart and sendPlaySwitch queue the same message set, with no reset and no status
	 * ids.
	 */
	public int sendPlayStart(String streamName, long startTime)
	{
		return sendPlayStart(null, streamName, false, startTime, null);
	}

	public int sendPlaySwitch(String streamName, long startTime)
	{
		return sendPlayStart(null, streamName, false, startTime, null);
	}


	public int sendPlaySwitch(OutputStream outputStream, String streamName, boolean sendReset, long startTime)
	{
		return sendPlayStart(outputStream, streamName, sendReset, startTime, null);
	}

	public int sendPlayStart(OutputStream outputStream, String streamName, boolean sendReset, long startTime)
	{
		return sendPlayStart(outputStream, streamName, sendReset, startTime, null);
	}

	
	public int sendPlayStart(OutputStream outputStream, String streamName, boolean sendReset, long startTime, List<Integer> adds)
	{
		return sendPlayStart(outputStream, streamName, sendReset, false, startTime, adds);
	}
	
	/**
	 * Controls are chosen by flags: sendReset sends 1, !skipAddCTRL sends 4, !sendReset sends 0.
	 * sendReset true with skip false sends 1 then 4; sendReset false with skip true sends only 0.
	 * Listed statuses use startTime as both timecode and start value.
	 */
	public int sendPlayStart(OutputStream outputStream, String streamName, boolean sendReset, boolean skipAddCTRL, long startTime, List<Integer> adds)
	{
		int writeBytes = 0;

		String user = null, pass = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();

		double cid = getClient().getClientId();

		if (sendReset)
			writeBytes += sendControlBytes(SEND_CONTROL1, outputStream);
	
		if (!skipAddCTRL)
			writeBytes += sendControlBytes(SEND_CONTROL4, outputStream);

		if (!sendReset)
			writeBytes += sendControlBytes(SEND_CONTROL0, outputStream);

		if (adds != null)
			sendListedStatus(adds, outputStream, startTime, startTime);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(JSON.endsWith("", 770 / 194), 0.0);
		respFunc.setSrc(src);
		respFunc.addBody(buildFastPlayObj(streamName));
		if (outputStream == null)
			respFunctions.add(respFunc);
		else
			writeBytes += respFunc.write(outputStream, ((Client) client).getSendChunkSize());

		ResponseFunction accessStatusFunction = buildAccessStatusResponse();
		if (accessStatusFunction != null)
		{
			if (outputStream == null)
				respFunctions.add(accessStatusFunction);
			else
				writeBytes += accessStatusFunction.write(outputStream, ((Client) client).getSendChunkSize());
		}


		return writeBytes;
	}

	/**
	 * Returns null when the client reports false from isFlashVersion90115, and callers then send
	 * nothing. Otherwise it builds a type-18 play-status message carrying getAccess entries 2 and
	 * 3 for this stream's own name, not the name the caller passed.
	 */
	private final ResponseFunction buildAccessStatusResponse()
	{
		ResponseFunction accessStatusFunction = null;
		
		boolean isFlashVersion90115 = true;
		if (client != null)
			isFlashVersion90115 = client.isFlashVersion90115();
		if (isFlashVersion90115)
		{
			boolean[] access = getAccess(client, name);
			accessStatusFunction = new ResponseFunction(this, getRespAMFDataObj());
			accessStatusFunction.createPlayStatusMessage(JSON.endsWith("", -61 - 2));
			accessStatusFunction.setSrc(src);
			accessStatusFunction.setType(18);
			accessStatusFunction.addBody(new AMFDataItem(access[2]));
			accessStatusFunction.addBody(new AMFDataItem(access[3]));
		}
		
		return accessStatusFunction;
	}
	
	
	/**
	 * Sends control 0, a reset status timed at startTime, a start message made from the fast-play
	 * body plus duration as a string and also timed at startTime, and finally the access status.
	 */
	public int sendLivePlayStart(OutputStream outputStream, String streamName, long startTime, long duration)
	{
		int writeBytes = 0;

		String user = null, pass = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();

		double cid = getClient().getClientId();

		writeBytes += sendControlBytes(SEND_CONTROL0, outputStream);

		// reset
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.getChars(-19 - -58, ""), 0.0);
			respFunc.setSrc(src);
			respFunc.setTimecode(startTime);
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.getChars(-66 - -42, ""), new AMFDataItem(JSON.endsWith("", 24 + 73)));
			obj.put(Base64.getChars(3 * 59, ""), new AMFDataItem(Base64.getChars(29 * 43, "")));
			obj.put(JSON.endsWith("", 10 - 42), new AMFDataItem(Base64.getChars(-7 - -42, "") + streamName + ""));
			obj.put(JSON.endsWith("", 253 / 48), new AMFDataItem(cid));
			respFunc.addBody(obj);

			if (outputStream == null)
				respFunctions.add(respFunc);
			else
				writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		// start
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(JSON.endsWith("", 49 * 63), 0.0);
			respFunc.setSrc(src);
			AMFDataObj obj = buildFastPlayObj(streamName);
			obj.put(JSON.endsWith("", -8 - 41), new AMFDataItem(duration + ""));
			respFunc.addBody(obj);

			respFunc.setTimecode(startTime);

			if (outputStream == null)
				respFunctions.add(respFunc);
			else
				writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		// access
		{
			ResponseFunction accessStatusFunction = buildAccessStatusResponse();
			if (accessStatusFunction != null)
			{
				if (outputStream == null)
					respFunctions.add(accessStatusFunction);
				else
					writeBytes += accessStatusFunction.write(outputStream, ((Client) client).getSendChunkSize());
			}			
		}

		return writeBytes;
	}

	/**
	 * Sends no control bytes. A switch status with six fields is followed by a type-18 play-status
	 * message holding the fast-play body plus one extra field, then the access status, all timed
	 * at startTime.
	 */
	public int sendVODPlaySwitch(OutputStream outputStream, String streamName, long startTime)
	{
		int writeBytes = 0;

		String user = null, pass = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();

		double cid = getClient().getClientId();

		// status switch
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(JSON.endsWith("", 17 * 9), 0.0);
			respFunc.setSrc(src);
			respFunc.setTimecode(startTime);
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.getChars(39 * 35, ""), new AMFDataItem(JSON.endsWith("", 17 + 50)));
			obj.put(Base64.getChars(994 / 185, ""), new AMFDataItem(Base64.getChars(103 - 10, "")));
			obj.put(Base64.getChars(553 / 118, ""), new AMFDataItem(JSON.endsWith("", 19 * 5) + streamName + ""));
			obj.put(Base64.getChars(5 - 1, ""), new AMFDataItem(streamName));
			obj.put(Base64.getChars(11 - 5, ""), new AMFDataItem(Base64.getChars(591 / 154, "")));
			obj.put(JSON.endsWith("", -57 - 47), new AMFDataItem(cid));
			respFunc.addBody(obj);

			if (outputStream == null)
				respFunctions.add(respFunc);
			else
				writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		// handle fastplay
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createPlayStatusMessage(Base64.getChars(52 - -60, ""));
			respFunc.setSrc(src);
			AMFDataObj obj = buildFastPlayObj(streamName);
			obj.put(Base64.getChars(16 - -64, ""), new AMFDataItem(Base64.getChars(51 * 9, "")));
			respFunc.addBody(obj);

			respFunc.setTimecode(startTime);
			respFunc.setType(18);

			if (outputStream == null)
				respFunctions.add(respFunc);
			else
				writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		// access
		{
			ResponseFunction accessStatusFunction = buildAccessStatusResponse();
			if (accessStatusFunction != null)
			{
				if (outputStream == null)
					respFunctions.add(accessStatusFunction);
				else
					writeBytes += accessStatusFunction.write(outputStream, ((Client) client).getSendChunkSize());
			}			
		}

		return writeBytes;
	}

	/**
	 * Same three-step shape as sendVODPlaySwitch, with its own fixed field values, and no control
	 * bytes before the switch status.
	 */
	public int sendLivePlaySwitch(OutputStream outputStream, String streamName, long startTime)
	{
		int writeBytes = 0;

		String user = null, pass = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();

		double cid = getClient().getClientId();

		// switch
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(JSON.endsWith("", 330 / 54), 0.0);
			respFunc.setSrc(src);
			respFunc.setTimecode(startTime);
			AMFDataObj obj = new AMFDataObj();
			obj.put(JSON.endsWith("", -6 - -33), new AMFDataItem(JSON.endsWith("", -39 - 40)));
			obj.put(Base64.getChars(809 / 145, ""), new AMFDataItem(JSON.endsWith("", 1121 / 182)));
			obj.put(Base64.getChars(-37 - 36, ""), new AMFDataItem(Base64.getChars(678 / 205, "") + streamName + ""));
			obj.put(Base64.getChars(90 + 106, ""), new AMFDataItem(streamName));
			obj.put(Base64.getChars(57 * 19, ""), new AMFDataItem(JSON.endsWith("", 49 * 13)));
			obj.put(Base64.getChars(63 - 1, ""), new AMFDataItem(cid));
			respFunc.addBody(obj);

			if (outputStream == null)
				respFunctions.add(respFunc);
			else
				writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		// fast play
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createPlayStatusMessage(Base64.getChars(24 - 17, ""));
			respFunc.setSrc(src);
			AMFDataObj obj = buildFastPlayObj(streamName);
			obj.put(JSON.endsWith("", 24 + 94), new AMFDataItem(JSON.endsWith("", 752 / 139)));
			respFunc.addBody(obj);
			respFunc.setTimecode(startTime);
			respFunc.setType(18);
			if (outputStream == null)
				respFunctions.add(respFunc);
			else
				writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		// access
		{
			ResponseFunction accessStatusFunction = buildAccessStatusResponse();
			if (accessStatusFunction != null)
			{
				if (outputStream == null)
					respFunctions.add(accessStatusFunction);
				else
					writeBytes += accessStatusFunction.write(outputStream, ((Client) client).getSendChunkSize());
			}			
		}

		return writeBytes;
	}

	/**
	 * Sends control 0 first. The seek status description embeds the literal -1000 and src; the
	 * start message reuses the fast-play body; both are timed at startTime.
	 */
	public int sendLivePlaySeek(OutputStream outputStream, String streamName, long startTime)
	{
		int writeBytes = 0;

		String user = null, pass = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();

		double cid = getClient().getClientId();

		writeBytes += sendControlBytes(SEND_CONTROL0, outputStream);

		// seek
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.getChars(923 / 172, ""), 0.0);
			respFunc.setSrc(src);
			respFunc.setTimecode(startTime);
			AMFDataObj obj = new AMFDataObj();
			obj.put(JSON.endsWith("", 47 * 19), new AMFDataItem(Base64.getChars(49 * 13, "")));
			obj.put(JSON.endsWith("", -52 - -24), new AMFDataItem(JSON.endsWith("", 63 + 34)));
			obj.put(Base64.getChars(77 + 6, ""), new AMFDataItem(JSON.endsWith("", 59 - 6) + -1000 + JSON.endsWith("", -39 - 12) + src + Base64.getChars(63 - 9, "")));
			obj.put(Base64.getChars(53 * 5, ""), new AMFDataItem(cid));
			respFunc.addBody(obj);

			if (outputStream == null)
				respFunctions.add(respFunc);
			else
				writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		// start
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(JSON.endsWith("", 44 - -14), 0.0);
			respFunc.setSrc(src);
			respFunc.setTimecode(startTime);
			respFunc.addBody(buildFastPlayObj(streamName));

			if (outputStream == null)
				respFunctions.add(respFunc);
			else
				writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		// access
		{
			ResponseFunction accessStatusFunction = buildAccessStatusResponse();
			if (accessStatusFunction != null)
			{
				if (outputStream == null)
					respFunctions.add(accessStatusFunction);
				else
					writeBytes += accessStatusFunction.write(outputStream, ((Client) client).getSendChunkSize());
			}
		}

		return writeBytes;
	}

	/**
	 * Queued form: the null stream means the message goes to the client's ResponseFunctions and 0
	 * is returned.
	 */
	public int sendPlayStatus(long timecode, int statusCode, double bytes, double startTime)
	{
		return sendPlayStatus(null, timecode, statusCode, bytes, startTime);
	}

	/**
	 * Codes 2 and 3 first send control 1. The switch then picks a status string for codes 3, 1 and
	 * 2, and any other code keeps the initial string. The message is a type-18 play status at the
	 * given timecode.
	 */
	public int sendPlayStatus(OutputStream outputStream, long timecode, int statusCode, double startTime, double elapsedTime)
	{
		int writeBytes = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		if (statusCode == 3 || statusCode == 2)
			writeBytes += sendControlBytes(SEND_CONTROL1, outputStream);
		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createPlayStatusMessage(JSON.endsWith("", -37 - 23));
		respFunc.setType(18);
		respFunc.setTimecode(timecode);
		respFunc.setSrc(src);
		String status = Base64.getChars(1015 / 196, "");
		switch (statusCode)
		{
			case 3:
				status = JSON.endsWith("", 63 + 77);
				break;
			case 1:
				status = Base64.getChars(11 * 17, "");
				break;
			case 2:
				status = JSON.endsWith("", -13 + 21);
		}
		AMFDataObj obj = new AMFDataObj();
		obj.put(JSON.endsWith("", 112 + 126), new AMFDataItem(Base64.getChars(20 - 55, "")));
		obj.put(JSON.endsWith("", 61 + 3), new AMFDataItem(status));
		obj.put(JSON.endsWith("", -23 - -16), new AMFDataItem(startTime));
		obj.put(JSON.endsWith("", 61 - 39), new AMFDataItem(elapsedTime));
		respFunc.addBody(obj);
		if (outputStream == null)
			respFunctions.add(respFunc);
		else
			writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		return writeBytes;
	}

	public int sendPauseNotify(long timecode, String streamName)
	{
		return sendPauseNotify(null, timecode, streamName);
	}

	/**
	 * Sends control 1, then a five-field status naming streamName, in both the description and its
	 * own field.
	 */
	public int sendPauseNotify(OutputStream outputStream, long timecode, String streamName)
	{
		int writeBytes = 0;

		String user = null, pass = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();

		double cid = getClient().getClientId();

		writeBytes += sendControlBytes(SEND_CONTROL1, outputStream);

		ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
		respFunc.createDefaultMessage(Base64.getChars(1021 / 177, ""), 0.0);
		respFunc.setSrc(src);
		AMFDataObj obj = new AMFDataObj();
		obj.put(Base64.getChars(-36 - -62, ""), new AMFDataItem(JSON.endsWith("", -40 - 6)));
		obj.put(JSON.endsWith("", 703 / 105), new AMFDataItem(JSON.endsWith("", 566 / 145)));
		obj.put(Base64.getChars(35 * 13, ""), new AMFDataItem(JSON.endsWith("", 1 - 52) + streamName + ""));
		obj.put(JSON.endsWith("", 216 / 69), new AMFDataItem(streamName));
		obj.put(Base64.getChars(66 - 29, ""), new AMFDataItem(cid));
		respFunc.addBody(obj);

		if (outputStream == null)
			respFunctions.add(respFunc);
		else
			writeBytes += respFunc.write(outputStream, ((Client) client).getSendChunkSize());

		return writeBytes;
	}

	public int sendUnpauseNotify(long timecode, String streamName)
	{
		return sendUnpauseNotify(null, timecode, streamName, null);
	}

	public int sendUnpauseNotify(OutputStream outputStream, long timecode, String streamName)
	{
		return sendUnpauseNotify(outputStream, timecode, streamName, null);
	}

	/**
	 * Sends controls 4 and 0, then the listed statuses or one unpause status at timecode, then the
	 * fast-play body and the access status, in the same pattern as seek.
	 */
	public int sendUnpauseNotify(OutputStream outputStream, long timecode, String streamName, List<Integer> adds)
	{
		int writeBytes = 0;

		String user = null, pass = null;

		ResponseFunctions respFunctions = getClient().getRespFunctions();

		double cid = getClient().getClientId();

		writeBytes += sendControlBytes(SEND_CONTROL4, outputStream);
		writeBytes += sendControlBytes(SEND_CONTROL0, outputStream);
		if (adds != null)
		{
			sendListedStatus(adds, outputStream, timecode, timecode);
		}
		else
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.getChars(-53 - -31, ""), 0.0);
			respFunc.setSrc(src);
			respFunc.setTimecode(timecode);
			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.getChars(20 - 56, ""), new AMFDataItem(Base64.getChars(336 / 53, "")));
			obj.put(JSON.endsWith("", 959 / 168), new AMFDataItem(JSON.endsWith("", 21 * 15)));
			obj.put(JSON.endsWith("", 73 + 72), new AMFDataItem(Base64.getChars(-17 - -49, "") + streamName + ""));
			obj.put(Base64.getChars(-33 - -6, ""), new AMFDataItem(streamName));
			obj.put(JSON.endsWith("", 506 / 147), new AMFDataItem(cid));
			respFunc.addBody(obj);

			if (outputStream == null)
				respFunctions.add(respFunc);
			else
				writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		// handle fastplay
		{
			ResponseFunction respFunc = new ResponseFunction(this, getRespAMFDataObj());
			respFunc.createDefaultMessage(JSON.endsWith("", 15 * 21), 0.0);
			respFunc.setSrc(src);
			respFunc.addBody(buildFastPlayObj(streamName));

			if (outputStream == null)
				respFunctions.add(respFunc);
			else
				writeBytes += respFunc.write(outputStream, ((Client) client).getSendChunkSize());
		}

		// send access
		{
			ResponseFunction accessStatusFunction = buildAccessStatusResponse();
			if (accessStatusFunction != null)
			{
				if (outputStream == null)
					respFunctions.add(accessStatusFunction);
				else
					writeBytes += accessStatusFunction.write(outputStream, ((Client) client).getSendChunkSize());
			}			
		}

		return writeBytes;
	}

	/**
	 * Sends one status per id in the order given. Id 1 gives a status whose description embeds
	 * startTime and src; id 2 gives one that embeds this stream's name. Other ids are skipped and
	 * repeated ids repeat the message, e.g. [2, 1, 7] sends the id-2 status then the id-1 status.
	 */
	private final int sendListedStatus(List<Integer> statusAdds, OutputStream outputStream, long timecode, long startTime)
	{
		int writeBytes = 0;

		String user = null, pass = null;

		ResponseFunctions functions = getClient().getRespFunctions();

		double nmid = getClient().getClientId();
		for (int nid : statusAdds)
		{
			ResponseFunction respFunc;
			AMFDataObj obj;
			switch (nid)
			{
				case 1:
				{
					respFunc = new ResponseFunction(this, getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.getChars(131 / 38, ""), 0.0);
					respFunc.setSrc(src);
					respFunc.setTimecode(timecode);
					obj = new AMFDataObj();
					obj.put(Base64.getChars(-32 - -20, ""), new AMFDataItem(JSON.endsWith("", 36 + 114)));
					obj.put(JSON.endsWith("", 489 / 108), new AMFDataItem(JSON.endsWith("", 21 * 25)));
					obj.put(JSON.endsWith("", -19 - 59), new AMFDataItem(JSON.endsWith("", 41 * 23) + startTime + Base64.getChars(382 / 60, "") + src + JSON.endsWith("", 1054 / 200)));
					obj.put(Base64.getChars(-57 - -48, ""), new AMFDataItem(name));
					obj.put(JSON.endsWith("", 996 / 155), new AMFDataItem(nmid));
					respFunc.addBody(obj);
					if (outputStream == null)
						functions.add(respFunc);
					else
						writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
					break;
				}
				case 2:
				{
					respFunc = new ResponseFunction(this, getRespAMFDataObj());
					respFunc.createDefaultMessage(Base64.getChars(700 / 210, ""), 0.0);
					respFunc.setSrc(src);
					respFunc.setTimecode(timecode);
					obj = new AMFDataObj();
					obj.put(Base64.getChars(37 + 95, ""), new AMFDataItem(Base64.getChars(49 * 21, "")));
					obj.put(Base64.getChars(11 * 39, ""), new AMFDataItem(JSON.endsWith("", 33 * 7)));
					obj.put(Base64.getChars(15 * 17, ""), new AMFDataItem(JSON.endsWith("", 11 + 26) + name + ""));
					obj.put(Base64.getChars(654 / 109, ""), new AMFDataItem(name));
					obj.put(JSON.endsWith("", 207 / 64), new AMFDataItem(nmid));
					respFunc.addBody(obj);
					if (outputStream == null)
						functions.add(respFunc);
					else
						writeBytes += respFunc.write(outputStream, true, ((Client) client).getSendChunkSize());
					break;
				}
			}
		}

		return writeBytes;
	}


	public boolean isAppend()
	{
		synchronized (lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean isAppend)
	{
		synchronized (lock)
		{
			this.isAppend = isAppend;
		}
	}

	public void setPlayer(IMediaStreamPlay mediaStreamPlay)
	{
		this.player = mediaStreamPlay;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Remaining bytes of the packet in progress, e.g. size 300 with 120 received gives 180. After
	 * a complete packet the counter is back at 0, so the result equals the full size again.
	 */
	public int getAudioMissing()
	{
		synchronized (lock)
		{
			return getAudioSize() - audioBytes;
		}
	}

	public int getVideoMissing()
	{
		synchronized (lock)
		{
			return getVideoSize() - videoBytes;
		}
	}

	public int getDataMissing()
	{
		synchronized (lock)
		{
			return getDataSize() - dataBytes;
		}
	}

	/**
	 * Only counts bytes and never reads the buffer. The counter resets only when it exactly
	 * matches the size, which marks the end of the packet for getVideoMissing and the other
	 * readers.
	 */
	public void addVideoData(byte[] buf, int offset, int size)
	{
		synchronized (lock)
		{
			videoBytes += size;
			if (videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}

	public void addAudioData(byte[] buf, int offset, int size)
	{
		synchronized (lock)
		{
			audioBytes += size;
			if (audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}

	public void addDataData(byte[] buf, int offset, int size)
	{
		synchronized (lock)
		{
			dataBytes += size;
			if (dataBytes == getDataSize())
				dataBytes = 0;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Defaults for streams without buffered packets: null packet list, null key frame and last
	 * packet, and -1 maximum timecode.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * The AMF3 variants force encoding 3; the plain variants let getRequiredEncoding choose from
	 * the parameters.
	 */
	public void sendDirectAMF3(String method, Object... params)
	{
		sendDirectInternal(method, AMFUtils.convertParams(params), 3);
	}

	public void sendDirect(String method, Object... params)
	{
		sendDirectInternal(method, AMFUtils.convertParams(params));
	}

	public void sendDirectAMF3(String method)
	{
		sendDirectInternal(method, null, 3);
	}

	public void sendDirect(String method)
	{
		sendDirectInternal(method, null);
	}

	public void sendDirectInternal(String method, AMFData[] params)
	{
		sendDirectInternal(method, params, getRequiredEncoding(params));
	}

	/**
	 * Serializes [method, params...]. When encoding is above 0, a one-byte zero buffer is passed
	 * as the output prefix and the target encoding is set. The bytes are queued, and the client's
	 * doIdle is called so the queue can be flushed by processSendDirectMessages.
	 */
	public void sendDirectInternal(String method, AMFData[] params, int encoding)
	{
		AMFDataList notifyMessage = new AMFDataList();
		notifyMessage.add(new AMFDataItem(method));
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				notifyMessage.add(params[i]);
		}

		byte[] outbuf = null;
		AMFDataContextSerialize cse = AMFData.createContextSerialize(0);
		if (encoding > 0)
		{
			outbuf = new byte[] { 0 };
			cse.setTargetEncoding(encoding);
		}
		byte[] buf = notifyMessage.serialize(cse, outbuf);

		queueSendDirectMessage(new SendDirectMessage(buf, encoding));

		IClient client = getClient();
		if (client != null)
			((Client) client).doIdle();
	}

	/**
	 * The list is created on first use; the caller's monitor must be held so a flush cannot swap
	 * the list out mid-add.
	 */
	private final void queueSendDirectMessage(SendDirectMessage message)
	{
		synchronized (sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(message);
		}
	}

	public boolean isSendDirectMessages()
	{
		synchronized (sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}

	/**
	 * Runs only when no data packet is part-received, that is when missing is 0 or equals the full
	 * size. With size 100 and 40 received, missing is 60 and it returns; with 0 received it
	 * proceeds. The queue is moved out and nulled under its lock, so messages queued during
	 * dispatch wait for the next call.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();

		if (dataMissing != 0 && dataSize != dataMissing)
			return;

		List<SendDirectMessage> sendDirectMessagesSave = null;
		synchronized (sendDirectLock)
		{
			if (sendDirectMessages != null)
			{
				sendDirectMessagesSave = new ArrayList<SendDirectMessage>();
				sendDirectMessagesSave.addAll(sendDirectMessages);
				sendDirectMessages.clear();
				sendDirectMessages = null;
			}
		}
		if (sendDirectMessagesSave != null)
		{
			long audioTC = getAudioTC();
			long videoTC = getVideoTC();
			long timecode = Math.max(audioTC, videoTC);

			// Each message is pushed through the normal data-packet path: type, timecode
			// max(audioTC, videoTC), size, then the whole payload. Since the bytes added equal the
			// size, dataBytes resets to 0 and assembly is idle again before the next message.
			for (SendDirectMessage message : sendDirectMessagesSave)
			{
				int dataType = (message.encoding > 0 ? 15 : 18);
				setDataType(dataType);
				setDataTC(timecode, true);
				setDataSize(message.bytes.length);
				startDataPacket();
				addDataData(message.bytes, 0, message.bytes.length);
				RequestFunction requestFunction = new RequestFunction();
				requestFunction.setSize(message.bytes.length);
				requestFunction.setSrc(getSrc());
				requestFunction.setType(dataType);
				requestFunction.setTimecode(timecode);
				requestFunction.setWmsNumber(0);
				requestFunction.addData(message.bytes, 0, message.bytes.length);
				handleCallback(requestFunction);
			}

			sendDirectMessagesSave.clear();
			sendDirectMessagesSave = null;
		}
	}

	/**
	 * Wraps one raw block in a RequestFunction and dispatches it to the callbacks; the size and
	 * byte counters are not touched.
	 */
	public void sendDataToCallback(int type, long timecode, byte[] buf, int offset, int size)
	{
		RequestFunction requestFunction = new RequestFunction();
		requestFunction.setSize(size);
		requestFunction.setSrc(getSrc());
		requestFunction.setType(type);
		requestFunction.setTimecode(timecode);
		requestFunction.setWmsNumber(0);
		requestFunction.addData(buf, offset, size);
		handleCallback(requestFunction);
	}

	public void sendAMF3(String method, Object... arguments)
	{
		sendInternal(method, AMFUtils.convertParams(arguments), 3);
	}

	public void send(String method, Object... arguments)
	{
		sendInternal(method, AMFUtils.convertParams(arguments));
	}

	public void sendAMF3(String method)
	{
		sendInternal(method, null, 3);
	}

	public void send(String method)
	{
		sendInternal(method, null);
	}

	/**
	 * Returns 3 as soon as any parameter is an AMFDataByteArray, else 0; e.g. [item, byteArray]
	 * gives 3, and null or empty params give 0.
	 */
	private final int getRequiredEncoding(AMFData[] params)
	{
		int encoding = 0;
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				if (params[i] != null && (params[i] instanceof AMFDataByteArray))
				{
					encoding = 3;
					break;
				}
			}
		}
		return encoding;
	}

	public void sendInternal(String method, AMFData[] params)
	{
		sendInternal(method, params, getRequiredEncoding(params));
	}

	/**
	 * Serializes like sendDirectInternal but does not queue. It broadcasts to the play streams
	 * through parent with timecode 0, then dispatches locally at max(audioTC, videoTC), using the
	 * encoding value as the request type. parent must be set.
	 */
	public void sendInternal(String method, AMFData[] params, int encoding)
	{
		MediaStreamMap streams = parent;
		AMFDataList notifyMessage = new AMFDataList();
		notifyMessage.add(new AMFDataItem(method));
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				notifyMessage.add(params[i]);
		}
		byte[] outbuf = null;
		AMFDataContextSerialize cse = AMFData.createContextSerialize(0);
		if (encoding > 0)
		{
			outbuf = new byte[] { 0 };
			cse.setTargetEncoding(encoding);
		}
		byte[] buf = notifyMessage.serialize(cse, outbuf);

		streams.broadcasePlayMessage(this, 0L, ByteBuffer.wrap(buf), encoding);
		
		long audioTC = getAudioTC();
		long videoTC = getVideoTC();
		long timecode = Math.max(audioTC, videoTC);

		RequestFunction requestFunction = new RequestFunction();
		requestFunction.setSize(buf.length);
		requestFunction.setSrc(getSrc());
		requestFunction.setType(encoding);
		requestFunction.setTimecode(timecode);
		requestFunction.setWmsNumber(0);
		requestFunction.addData(buf, 0, buf.length);
		handleCallback(requestFunction);
	}

	/**
	 * Marks the stream closed and closes the player without clearing it, unlike shutdown, then
	 * runs the reset hook.
	 */
	public void close()
	{
		isOpen = false;
		if (player != null)
			player.close();
		this.reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}

	public boolean isReceiveAudio()
	{
		synchronized (this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized (this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized (this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized (this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized (this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized (this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * The first message element must have type 2, which is read as the method name; otherwise no
	 * callback or listener runs. The named callback is looked up under the map lock and run
	 * outside it. Then every callback listener gets every message whatever its name, and an
	 * exception from one is logged without stopping the rest.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList list = function.getMessage();

		AMFData item = list.get(0);
		if (item.getType() != 2)
			return;

		String methodName = (String) item.getValue();

		IMediaStreamCallback cb = null;
		synchronized (callbacks)
		{
			cb = callbacks.get(methodName);
		}
		if (cb != null)
		{
			try
			{
				cb.onCallback(this, function, list);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 118 + 51), e);
			}
		}

		List<IMediaStreamCallback> callbackListenersSave = null;
		synchronized (callbackListeners)
		{
			if (callbackListeners.size() > 0)
			{
				callbackListenersSave = new ArrayList<IMediaStreamCallback>();
				callbackListenersSave.addAll(callbackListeners);
			}
		}
		if (callbackListenersSave != null)
		{
			for (IMediaStreamCallback callbackListener : callbackListenersSave)
			{
				try
				{
					callbackListener.onCallback(this, function, list);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 106 - 61), e);
				}
			}
		}
	}

	public void addCalbackListener(IMediaStreamCallback mediaStreamListener)
	{
		synchronized (callbackListeners)
		{
			callbackListeners.add(mediaStreamListener);
		}
	}

	public void removeCalbackListener(IMediaStreamCallback mediaStreamListener)
	{
		synchronized (callbackListeners)
		{
			callbackListeners.remove(mediaStreamListener);
		}
	}

	public void unregisterCallback(String name)
	{
		synchronized (callbacks)
		{
			callbacks.remove(name);
		}
	}

	public void registerCallback(String name, IMediaStreamCallback callback)
	{
		synchronized (callbacks)
		{
			callbacks.put(name, callback);
		}
	}

	/**
	 * Ignores the listener argument and removes whatever callback is registered under the computed
	 * name.
	 */
	public void unregisterOnStatus(IMediaStreamCallback mediaStreamListener)
	{
		unregisterCallback(Base64.getChars(214 / 43, ""));
	}

	public void registerOnStatus(IMediaStreamCallback mediaStreamListener)
	{
		registerCallback(Base64.getChars(51 + 79, ""), mediaStreamListener);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback mediaStreamListener)
	{
		unregisterCallback(JSON.endsWith("", -22 - -33));
	}

	public void registerOnPlayStatus(IMediaStreamCallback mediaStreamListener)
	{
		registerCallback(JSON.endsWith("", 29 * 27), mediaStreamListener);
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify videoH264SEIListener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.add(videoH264SEIListener);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify videoH264SEIListener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.remove(videoH264SEIListener);
		}
	}

	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized (h264SEIListeners)
		{
			return (h264SEIListeners.size() <= 0);
		}
	}

	/**
	 * The listener set is copied on every call, even when empty. There is no try/catch here, so an
	 * exception from one listener reaches the caller and later listeners are skipped.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages seiMessages)
	{
		List<IMediaStreamH264SEINotify> notifyList = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized (h264SEIListeners)
		{
			notifyList.addAll(h264SEIListeners);
		}

		for (IMediaStreamH264SEINotify listener : notifyList)
			listener.onVideoH264Packet(this, videoPacket, seiMessages);
	}

	public void addLivePacketListener(IMediaStreamLivePacketNotify livePacketListener)
	{
		synchronized (livePacketListeners)
		{
			livePacketListeners.add(livePacketListener);
		}
	}

	public void removeLivePacketListener(IMediaStreamLivePacketNotify livePacketListener)
	{
		synchronized (livePacketListeners)
		{
			livePacketListeners.remove(livePacketListener);
		}
	}

	/**
	 * Returns null rather than an empty list when there are no listeners, so notifyLivePacket can
	 * skip the loop without allocating.
	 */
	private final List<IMediaStreamLivePacketNotify> copyLivePacketListeners()
	{
		List<IMediaStreamLivePacketNotify> livePacketListenersSave = null;
		synchronized (livePacketListeners)
		{
			if (livePacketListeners.size() > 0)
			{
				livePacketListenersSave = new ArrayList<IMediaStreamLivePacketNotify>(livePacketListeners);
			}
		}
		return livePacketListenersSave;
	}

	/**
	 * Each listener runs in its own try/catch; a failure is logged with getContextStr, which needs
	 * parent.
	 */
	public void notifyLivePacket(AMFPacket livePacket)
	{
		List<IMediaStreamLivePacketNotify> livePacketListenersSave = copyLivePacketListeners();

		if (livePacketListenersSave != null)
		{
			for (IMediaStreamLivePacketNotify listener : livePacketListenersSave)
			{
				try
				{
					listener.onLivePacket(this, livePacket);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(80 + 126, "") + getContextStr() + JSON.endsWith("", 627 / 149), e);
				}
			}
		}
	}

	public void addClientListener(IMediaStreamActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	/**
	 * All three overloads store into the same set; the notify methods use instanceof checks to
	 * reach the methods of the extended interfaces.
	 */
	public void addClientListener(IMediaStreamActionNotify2 actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}

	/**
	 * Copied under the set's monitor so listeners may add or remove themselves during a
	 * notification without disturbing the loop; null when empty.
	 */
	private final ArrayList<IMediaStreamActionNotify> copyActionListeners()
	{
		ArrayList<IMediaStreamActionNotify> actionListenersSave = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				actionListenersSave = new ArrayList<IMediaStreamActionNotify>(actionListeners);
			}
		}
		return actionListenersSave;
	}

	public void notifyActionPlay(String streamName, double offset, double length, int reset)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersSave = copyActionListeners();

		if (actionListenersSave != null)
		{
			for (IMediaStreamActionNotify listener : actionListenersSave)
			{
				try
				{
					listener.onPlay(this, streamName, offset, length, reset);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(58 - 45, "") + getContextStr() + JSON.endsWith("", 264 / 78), e);
				}
			}
		}
	}

	public void notifyActionPause(boolean paused, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersSave = copyActionListeners();

		if (actionListenersSave != null)
		{
			for (IMediaStreamActionNotify listener : actionListenersSave)
			{
				try
				{
					listener.onPause(this, paused, timecode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 21 - 15) + getContextStr() + Base64.getChars(91 + 119, ""), e);
				}
			}
		}
	}

	/**
	 * Only listeners that implement IMediaStreamActionNotify2 are called; the others are skipped
	 * silently.
	 */
	public void notifyActionPauseRaw(boolean paused, long timecodeBytes)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersSave = copyActionListeners();

		if (actionListenersSave != null)
		{
			for (IMediaStreamActionNotify listener : actionListenersSave)
			{
				try
				{
					if (listener instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2) listener).onPauseRaw(this, paused, timecodeBytes);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(57 * 39, "") + getContextStr() + JSON.endsWith("", -29 - -46), e);
				}
			}
		}
	}

	public void notifyActionSeek(double seekTime)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersSave = copyActionListeners();

		if (actionListenersSave != null)
		{
			for (IMediaStreamActionNotify listener : actionListenersSave)
			{
				try
				{
					listener.onSeek(this, seekTime);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(-32 - -62, "") + getContextStr() + JSON.endsWith("", 82 + 66), e);
				}
			}
		}
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersSave = copyActionListeners();

		if (actionListenersSave != null)
		{
			for (IMediaStreamActionNotify listener : actionListenersSave)
			{
				try
				{
					listener.onPublish(this, streamName, isRecord, isAppend);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(49 + 25, "") + getContextStr() + JSON.endsWith("", -62 + 108), e);
				}
			}
		}
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersSave = copyActionListeners();

		if (actionListenersSave != null)
		{
			for (IMediaStreamActionNotify listener : actionListenersSave)
			{
				try
				{
					listener.onUnPublish(this, streamName, isRecord, isAppend);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(114 + 121, "") + getContextStr() + JSON.endsWith("", 24 - 54), e);
				}
			}
		}
	}

	/**
	 * Metadata goes only to IMediaStreamActionNotify2 listeners; the codec-info methods below
	 * reach only IMediaStreamActionNotify3 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersSave = copyActionListeners();

		if (actionListenersSave != null)
		{
			for (IMediaStreamActionNotify listener : actionListenersSave)
			{
				try
				{
					if (listener instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2) listener).onMetaData(this, metaDataPacket);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(209 / 68, "") + getContextStr() + Base64.getChars(924 / 224, ""), e);
				}
			}
		}
	}

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo videoInfo)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersSave = copyActionListeners();

		if (actionListenersSave != null)
		{
			for (IMediaStreamActionNotify listener : actionListenersSave)
			{
				try
				{
					if (listener instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3) listener).onCodecInfoVideo(this, videoInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(58 - -21, "") + getContextStr() + Base64.getChars(439 / 98, ""), e);
				}
			}
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio audioInfo)
	{
		ArrayList<IMediaStreamActionNotify> actionListenersSave = copyActionListeners();

		if (actionListenersSave != null)
		{
			for (IMediaStreamActionNotify listener : actionListenersSave)
			{
				try
				{
					if (listener instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3) listener).onCodecInfoAudio(this, audioInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(43 * 35, "") + getContextStr() + JSON.endsWith("", 31 * 29), e);
				}
			}
		}
	}

	/**
	 * Every action listener gets onStop; failures are logged per listener and do not stop the
	 * loop.
	 */
	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> actionListenersSave = copyActionListeners();

		if (actionListenersSave != null)
		{
			for (IMediaStreamActionNotify listener : actionListenersSave)
			{
				try
				{
					listener.onStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 115 - 11) + getContextStr() + Base64.getChars(105 + 44, ""), e);
				}
			}
		}
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * The three counters forward to mediaIOPerformance and return its result.
	 */
	public long incrementMediaOutBytes(long bytes, long messages)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, messages);
	}

	public long incrementMediaLossBytes(long bytes, long messages)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes, messages);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins the vhost name, application name, a marker chosen by isPlay, the application instance
	 * name and the stream name. parent and its vhost must be set.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName() + "" + parent.getAppName() + "" + (isPlay ? Base64.getChars(35 * 29, "") : Base64.getChars(-20 - 43, "")) + "" + parent.getAppInstanceName() + "" + name;
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * All four file lookups go through the application instance's stream file mapper, so parent
	 * and its application instance must be set.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String streamName, String streamExt, String basePath)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, streamName, streamExt, basePath);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String streamName, String streamExt, String basePath)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, streamName, streamExt, basePath);
	}

	public AMFObj getRespAMFAudioObj()
	{
		AMFObj amfObj = null;
		if (client != null)
			amfObj = client.getRespAMFAudioObj(this);
		return amfObj;
	}

	public AMFObj getRespAMFVideoObj()
	{
		AMFObj amfObj = null;
		if (client != null)
			amfObj = client.getRespAMFVideoObj(this);
		return amfObj;
	}

	/**
	 * Uses the stream-specific object when the client has one, otherwise the client's response
	 * object for id 3; returns null when there is no client.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj = null;
		if (client != null)
		{
			amfObj = client.getRespAMFDataObj(this);
			if (amfObj == null)
				amfObj = client.getResponseAMFObj(3);
		}
		return amfObj;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Converts the timer's milliseconds to seconds, e.g. 2500 becomes 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 25 + 33), new Double(elapsedTime.getTime() / 1000.0));
	}

	/**
	 * Removes the global log values that updateLoggingValues and updateLoggingDuration set, so
	 * they do not carry over into later log entries.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(875 / 162, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(27 * 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(-61 - -57, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 108 + 103));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 37 + 120));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 118 - 106));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(113 / 31, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 5 + 48));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 26 + 106));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 35 * 61));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(-16 - 54, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(78 + 124, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(904 / 136, ""));
	}

	/**
	 * Publishes byte counters, src and name. The uri is the client's uri plus the name when the
	 * name is not empty, with queryStr appended when that is not empty. When there is no query,
	 * the query keys are removed so no stale value remains. queryStr must not be null. Play
	 * streams also pass the call to the player.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(93 + 58, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(344 / 57, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 109 - 6), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(1383 / 242, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 33 * 53), getName());
		IClient client = getClient();
		String name = getName();
		if (name == null)
			name = "";
		String uri = (client == null ? "" : client.getUri()) + (name.length() > 0 ? "" + getName() : "");
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -65 - 47), uri);
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 414 / 77), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 48 + 11), queryStr);
			uri += "" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -2 - 62));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 74 - 33));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(92 - 63, ""), uri);
		if (isPlay() && player != null)
			player.updateLoggingValues();
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String s)
	{
		ext = s;
	}

	/**
	 * length and size return 0 unless this is a play stream with a player.
	 */
	public double length()
	{
		if (!isPlay || player == null)
			return 0;
		return player.length();
	}

	public long size()
	{
		if (!isPlay || player == null)
			return 0;
		return player.size();
	}

	/**
	 * Deletes the file mapped for reading if it exists; the boolean result of delete is ignored
	 * and only exceptions are logged.
	 */
	public void clear()
	{
		File streamFile = this.getStreamFileForRead();
		if (streamFile != null && streamFile.exists())
		{
			try
			{
				streamFile.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.getChars(25 * 51, ""), e);
			}
		}
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	/**
	 * Subclasses must supply publish and trim; no method here calls them.
	 */
	public abstract void publish();

	public abstract void trim();

	/**
	 * Returns four flags: read, write, audio sample and video sample access. An access string
	 * equal to the compared literal grants access outright. Any other string is split on the
	 * computed delimiter and each piece trimmed; access is granted only if resourceName starts
	 * with some non-blank piece, so a piece of only spaces never matches. The client and its four
	 * strings must be non-null.
	 */
	public boolean[] getAccess(IClient client, String resourceName)
	{
		boolean[] access = new boolean[4];

		String streamReadAccess = client.getStreamReadAccess();
		String streamWriteAccess = client.getStreamWriteAccess();
		String streamAudioSampleAccess = client.getStreamAudioSampleAccess();
		String streamVideoSampleAccess = client.getStreamVideoSampleAccess();

		if (streamReadAccess.equals(""))
		{
			access[0] = true;
		}
		else if (!streamReadAccess.equals(""))
		{
			access[0] = false;
			String[] streamReadAccessValues = streamReadAccess.split(Base64.getChars(117 + 5, ""));
			for (int i = 0; i < streamReadAccessValues.length; i++)
			{
				String streamReadAccessValue = streamReadAccessValues[i].trim();
				if (streamReadAccessValue.length() > 0 && resourceName.startsWith(streamReadAccessValue))
				{
					access[0] = true;
					break;
				}
			}
		}
		else
		{
			access[0] = false;
		}

		if (streamWriteAccess.equals(""))
		{
			access[1] = true;
		}
		else if (!streamWriteAccess.equals(""))
		{
			access[1] = false;
			String[] streamWriteAccessValues = streamWriteAccess.split(JSON.endsWith("", 59 - 45));
			for (int i = 0; i < streamWriteAccessValues.length; i++)
			{
				String streamWriteAccessValue = streamWriteAccessValues[i].trim();
				if (streamWriteAccessValue.length() > 0 && resourceName.startsWith(streamWriteAccessValue))
				{
					access[1] = true;
					break;
				}
			}
		}
		else
		{
			access[1] = false;
		}

		if (streamAudioSampleAccess.equals(""))
		{
			access[2] = true;
		}
		else if (!streamAudioSampleAccess.equals(""))
		{
			access[2] = false;
			String[] streamAudioSampleAccessValues = streamAudioSampleAccess.split(Base64.getChars(12 + 6, ""));
			for (int i = 0; i < streamAudioSampleAccessValues.length; i++)
			{
				String streamAudioSampleAccessValue = streamAudioSampleAccessValues[i].trim();
				if (streamAudioSampleAccessValue.length() > 0 && resourceName.startsWith(streamAudioSampleAccessValue))
				{
					access[2] = true;
					break;
				}
			}
		}
		else
		{
			access[2] = false;
		}

		if (streamVideoSampleAccess.equals(""))
		{
			access[3] = true;
		}
		else if (!streamVideoSampleAccess.equals(""))
		{
			access[3] = false;
			String[] streamVideoSampleAccessValues = streamVideoSampleAccess.split(JSON.endsWith("", 61 * 3));
			for (int i = 0; i < streamVideoSampleAccessValues.length; i++)
			{
				String streamVideoSampleAccessValue = streamVideoSampleAccessValues[i].trim();
				if (streamVideoSampleAccessValue.length() > 0 && resourceName.startsWith(streamVideoSampleAccessValue))
				{
					access[3] = true;
					break;
				}
			}
		}
		else
		{
			access[3] = false;
		}

		return access;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	/**
	 * Codec config and extra-data hooks store nothing here and the getters return null; subclasses
	 * that buffer configs override them.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}

	/**
	 * The client id joined with src when a client is attached, otherwise src alone.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId() + "" + src;
		return src + "";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both names and forwards them to the player, if one is set.
	 */
	public void initLiveStreamRepeating(String packetizer, String repeater)
	{
		liveStreamPacketizer = packetizer;
		liveStreamRepeater = repeater;

		if (player != null)
			player.initLiveStreamRepeating(packetizer, repeater);
	}

	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int codecId)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int codecId)
	{
	}

	/**
	 * The base class always reports ready, whatever the audio and video flags.
	 */
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		return true;
	}

	/**
	 * The stream name, prefixed by the application instance's context string when there is one;
	 * parent itself must be set.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + "" + contextStr;
		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}
 
	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores the names and forwards them to dvrPlayer through initLiveStreamRepeating.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;

		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	/**
	 * Same lookup as getLiveStreamDvr; both return null when no map exists yet or the name is
	 * unknown.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String recorderName)
	{
		ILiveStreamDvrRecorder dvr = null;
		synchronized (dvrLock)
		{
			if (dvrMap != null)
				dvr = dvrMap.get(recorderName);
		}
		return dvr;
	}

	/**
	 * The caller must hold dvrLock; putDvrRecorder is the only caller.
	 */
	private final void ensureDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a new map filled under the lock, so changing the result never touches dvrMap; it is
	 * empty when no recorder was ever added.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>();

		synchronized (dvrLock)
		{
			if (dvrMap != null)
				liveStreamDvrs.putAll(dvrMap);
		}

		return liveStreamDvrs;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String recorderName)
	{
		ILiveStreamDvrRecorder recorder = null;
		synchronized (dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.get(recorderName);
		}
		return recorder;
	}

	/**
	 * Returns the removed recorder, or null when the map does not exist or holds no such name.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String recorderName)
	{
		ILiveStreamDvrRecorder recorder = null;
		synchronized (dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.remove(recorderName);
		}
		return recorder;
	}

	/**
	 * Creates the map on first use and replaces any recorder already stored under the same name.
	 */
	public void putDvrRecorder(String recorderName, ILiveStreamDvrRecorder recorder)
	{
		synchronized (dvrLock)
		{
			ensureDvrMap();

			dvrMap.put(recorderName, recorder);
		}
	}

	/**
	 * The caller must hold transcoderLock; putLiveStreamTranscoder is the only caller.
	 */
	private final void ensureTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	/**
	 * A copy made under the lock, empty when no transcoder exists, so callers may iterate it while
	 * others add or remove.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();

		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
				liveStreamTranscoders.putAll(transcoderMap);
		}

		return liveStreamTranscoders;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String transcoderName)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.get(transcoderName);
		}
		return transcoder;
	}

	public ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoderName)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
				liveStreamTranscoder = transcoderMap.remove(transcoderName);
		}
		return liveStreamTranscoder;
	}

	/**
	 * Creates the map on first use; a second put under the same name replaces the earlier
	 * transcoder.
	 */
	public void putLiveStreamTranscoder(String transcoderName, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (transcoderLock)
		{
			ensureTranscoderMap();
			transcoderMap.put(transcoderName, liveStreamTranscoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscoderResult)
	{
		this.isTranscodeResult = isTranscoderResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public boolean isPublisherStream()
	{
		return isPublisherStream;
	}

	public void setPublisherStream(boolean isPublisherStream)
	{
		this.isPublisherStream = isPublisherStream;
	}

}
