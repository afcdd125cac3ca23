/*
 * Links one RTP/RTSP session stream to a server media stream, either a live stream looked up by
 * name or a file read through a media reader. createStream obtains a clientless IMediaStream and,
 * for non-live streams, opens the reader; describe builds the SDP text and creates one RTPTrack
 * with a packetizer per media kind, using the newest audio and video packets found. play and
 * record both go through startStream, which seeks the reader, builds the RTP-Info header and
 * starts publishing or playing; idle enforces the session timeout and pulls play packets; shutdown
 * tears everything down. Most mutable state is guarded by streamLock, and the application settings
 * are applied once by initProperties. describe answers 404 for a non-live stream until
 * createStream has opened the reader.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.IoSession;

public class RTPStream {

	/**
	 * Holds one extra SDP line and the section describe appends it to: the session block, the
	 * audio media block or the video media block. A line created without a location falls back to
	 * the session block.
	 */
	class RTSPExtraLine {
		public RTSPExtraLine(int sdpLocation, String line) {
			this.sdpLocation = sdpLocation;
			this.line = line;
		}

		int sdpLocation = RTPStream.SDPLOCATION_STREAM;
		String line = null;
	}

	/**
	 * Result of getRTPInfo: the RTP-Info header text plus the sequence numbers of the audio and
	 * video packets it was based on. A value of -1 means no such packet was found, and startStream
	 * only passes values of zero or more on to the player.
	 */
	class RTPInfo {
		RTPInfo() {

		}

		String rtpInfoString = null;
		long audioPacketSeq = -1;
		long videoPacketSeq = -1;
	}

	/**
	 * Section codes checked by describe when it appends RTSPExtraLine entries; in MPEG-TS output,
	 * video-located lines are also written into the single stream media block.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * Stream direction. startStream records the mode passed by play or record only while it is
	 * still unknown, so the first call decides it, unless setMode changes it directly.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * Audio/video sync strategies. avSyncNameToId maps configuration names to these codes, and
	 * isAVSyncNonSR is true for the system clock and RTP timecode methods. startStream switches a
	 * stream with one or no tracks to the system clock on its first start.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";

	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * Tracks keyed by track id, filled by describe and switchSetupToMPEGTS. internalTracks is a
	 * separate map that getMetadataPacket reads in place of tracks whenever it holds any entries;
	 * trackIds maps a name to a track id.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	private Map<String, String> trackIds = new HashMap<String, String>();

	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;

	/**
	 * Monitor for most of this object's mutable state. createStream also hands it to the RTP
	 * player, so player work and the synchronized methods here exclude each other.
	 */
	private Object streamLock = new Object();
	/**
	 * Cached application instance, set from the created media stream in createStream and cleared
	 * in shutdown or when stream creation fails. When it is empty, getAppInstance looks the
	 * instance up by appName and appInstanceName.
	 */
	private AtomicReference<IApplicationInstance> appInstanceRef = new AtomicReference<IApplicationInstance>(null);

	private boolean resyncAudioVideoOnSR = false;

	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();

	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	private String streamType = null;
	private String host = null;
	private String outHost = null;
	/**
	 * Names getAppInstance uses to find the application and its instance through the virtual host;
	 * setters replace these starting values.
	 */
	private String appName = Base64.getChars(55*7, "");
	private String appInstanceName = JSON.endsWith("", 112-12);
	private String streamName = JSON.endsWith("", 80-61);
	private String streamNameLogging = Base64.getChars(39*57, "");
	private String streamExt = Base64.getChars(88-36, "");
	private String streamQueryStr = "";

	/**
	 * Bind address for RTSP; setRTSPBindIpAddress stores an empty string as null. The connection
	 * address and the origin address type are what describe writes into the SDP connection and
	 * origin lines.
	 */
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.getChars(63*47, "");
	private String rtspConnectionAddressType = JSON.endsWith("", 11-(-43));
	private String rtspOriginIpAddress = JSON.endsWith("", 33*57);
	private String defaultOriginAddressType = JSON.endsWith("", 838/121);
	private boolean rtspAlwaysUseSDPPorts = false;

	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;

	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	/**
	 * Created lazily by getUDPTransport and kept for the life of the stream; shutdown unbinds it
	 * and drops the reference.
	 */
	private IUDPTransport udpTransport = null;
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Starting value only: createStream replaces it with the application instance's RTCP wait
	 * setting.
	 */
	private int maxRTCPWaitTime = 10000;

	private int mpegtsVideoPid = -1;
	private int mpegtsAudioPid = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramId = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;

	private int mode = MODE_UNKNOWN;
	private String transportMode = null;

	/**
	 * Anchors for getNormalizedNTPTimecode: the first timecode seen is mapped to the wall-clock
	 * time at which this object was built.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long firstTimecode = -1;

	/**
	 * repeaterLock serves only as the monitor for locking and unlocking repeater streams,
	 * mediaCasterItems holds the acquired entries that unlockRepeaterStreams releases, and the
	 * flag makes locking happen at most once. propertiesInitialized makes initProperties do its
	 * work only once.
	 */
	private List<String> repeaterLock = new ArrayList<String>();
	private List<MediaCasterStreamItem> mediaCasterItems = new ArrayList<MediaCasterStreamItem>();
	private boolean repeaterStreamsLocked = false;
	private AtomicBoolean propertiesInitialized = new AtomicBoolean(false);

	/**
	 * When positive, isPublishStreamReady reports a live stream ready once the stream's elapsed
	 * time is past this value, even without the required packets.
	 */
	private int streamReadyTimeout = 10000;

	private String rtpMetadataProviderClass = null;
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;

	/**
	 * Which packet kinds a live stream must have before isPublishStreamReady reports it ready;
	 * lockRepeaterStreams may override both from media caster settings.
	 */
	private boolean requireAudioPacket = true;
	private boolean requireVideoPacket = true;

	private boolean refuseIncomingUDPConnections = false;
	private boolean refuseOutgoingUDPConnections = false;

	private String rtspSessionName = DEFAULT_RTSPSESSIONNAME;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();

	private boolean sendSDESEvents = true;

	/**
	 * Next interleaved channel number; getAutoAllocateInterleavePorts hands out even numbers and
	 * steps by two.
	 */
	private int interleavePortCounter = 0;

	private boolean live = false;
	private IMediaReader mediaReader = null;

	private boolean rtspVodEnabled = true;
	private int rtspSessionTimeout = 90000; // 1.5 minutes

	private boolean rtpIgnoreProfileLevelId = DEFAULT_RTPIGNOREPROFILELEVELID;
	private boolean rtpIgnoreSPropParameterSets = DEFAULT_RTPIGNORESPROPPARAMETERSETS;

	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * Activity tracking for isTimeout: touch increments touchCount, and the last seen count and
	 * the time it was seen decide whether the session has gone quiet.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTimeoutCheck = -1;

	/**
	 * paused starts true, is cleared by startStream and set again by pause. resetPlayStream is
	 * raised when an already started stream is started again without a seek, and streamStarted
	 * becomes true after the first startStream.
	 */
	private boolean paused = true;
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;

	/**
	 * VOD positions in milliseconds: where playback was started after a seek, the last position
	 * reached, and a play length that startStream sets only when the requested end matches the
	 * file duration.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;

	/**
	 * When set, describe takes multicast addresses, ports and the MPEG-TS choice from it,
	 * startStream skips VOD seeking and RTP-Info, and idle does not pull packets through the
	 * player.
	 */
	private RTPDestination rtpDestination = null;

	private String sdpLang = Base64.getChars(111/32, "");

	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;

	private boolean blockUDPOut = false;

	private RTPStreamContext rtpStreamContext = null;

	public static final boolean DEFAULT_RTPIGNOREPROFILELEVELID = false;
	public static final boolean DEFAULT_RTPIGNORESPROPPARAMETERSETS = false;
	public static final String DEFAULT_RTSPSESSIONNAME = "";

	public RTPStream(RTPContext rtpContext, String streamId) {
		super();
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext() {
		return rtpContext;
	}

	/*
	 * streamLock
	 */
	public Object getStreamLock() {
		return streamLock;
	}

	/*
	 * tracks
	 */
	public void addTrack(RTPTrack track) {
		// The track gets its back reference to this stream before it is stored; a track with the
		// same id replaces the earlier one.
		synchronized (streamLock) {
			track.setStream(this);
			this.tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId) {
		synchronized (streamLock) {
			return this.tracks.remove(trackId);
		}
	}

	/**
	 * Internal tracks are kept apart from the public map, so getTrack and the track loops never
	 * see them; only getMetadataPacket reads them.
	 */
	public void addTrackInternal(RTPTrack track) {
		synchronized (streamLock) {
			track.setStream(this);
			this.internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId) {
		synchronized (streamLock) {
			return this.internalTracks.remove(trackId);
		}
	}

	public void clearTracks() {
		synchronized (streamLock) {
			this.tracks.clear();
		}
	}

	public void incrementMediaInBytes(long sz) {
		synchronized (streamLock) {
			if (stream != null)
				stream.incrementMediaInBytes(sz);
		}
	}

	/**
	 * Finds a track by a loose request id: a match is a request id that ends with the track id or
	 * equals it ignoring case. For example a request for ".../stream/trackA" matches a track with
	 * id "trackA". The first match in hash map order is returned, so when several tracks match,
	 * which one wins is not fixed; null when none match.
	 */
	public RTPTrack sloppyGetTrack(String trackid) {
		RTPTrack rtpTrack = null;

		synchronized (streamLock) {
			Collection<RTPTrack> c = tracks.values();
			Iterator<RTPTrack> it = c.iterator();
			while (it.hasNext()) {
				RTPTrack ttrack = it.next();
				if (trackid.endsWith(ttrack.getTrackId()))
					rtpTrack = ttrack;
				else if (trackid.equalsIgnoreCase(ttrack.getTrackId()))
					rtpTrack = ttrack;

				if (rtpTrack != null)
					break;
			}
		}

		return rtpTrack;
	}

	public RTPTrack getTrack(String trackid) {
		synchronized (streamLock) {
			return this.tracks.get(trackid);
		}
	}

	public void addTrackId(String nameid, String trackId) {
		synchronized (streamLock) {
			trackIds.put(nameid, trackId);
		}
	}

	public String getTrackId(String nameid) {
		synchronized (streamLock) {
			return trackIds.get(nameid);
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate while tracks are added or
	 * removed.
	 */
	public List<String> getTrackNames() {
		List<String> trackNames = new ArrayList<String>();

		synchronized (streamLock) {
			trackNames.addAll(tracks.keySet());
		}

		return trackNames;
	}

	/*
	 * session
	 */
	public RTPSession getSession() {
		return session;
	}

	public void setSession(RTPSession session) {
		this.session = session;
	}

	public String getStreamId() {
		return streamId;
	}

	public IMediaStream getStream() {
		synchronized (streamLock) {
			return stream;
		}
	}

	/**
	 * Returns the first audio track in hash map order, or null when there is none; getVideoTrack
	 * and getStreamTrack work the same way for their kinds.
	 */
	public RTPTrack getAudioTrack() {
		RTPTrack audioTrack = null;

		synchronized (streamLock) {
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext()) {
				RTPTrack track = it.next();
				if (track.isAudio()) {
					audioTrack = track;
					break;
				}
			}
		}

		return audioTrack;
	}

	public RTPTrack getVideoTrack() {
		RTPTrack videoTrack = null;

		synchronized (streamLock) {
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext()) {
				RTPTrack track = it.next();
				if (track.isVideo()) {
					videoTrack = track;
					break;
				}
			}
		}

		return videoTrack;
	}

	public RTPTrack getStreamTrack() {
		RTPTrack streamTrack = null;

		synchronized (streamLock) {
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext()) {
				RTPTrack track = it.next();
				if (track.isStreamTrack()) {
					streamTrack = track;
					break;
				}
			}
		}

		return streamTrack;
	}

	public void addStreamInfo(String type, String msg) {
		synchronized (streamLock) {
			streamInfo.put(type, msg);
		}
	}

	public String getStreamInfo(String type) {
		synchronized (streamLock) {
			return streamInfo.get(type);
		}
	}

	public void addStreamAttribute(String name, String value) {
		synchronized (streamLock) {
			streamAttributes.put(name, value);
		}
	}

	/**
	 * Reads the session under the lock but asks it for the virtual host outside, so the lock is
	 * not held during that call.
	 */
	public IVHost getVHost() {
		RTPSession session = null;
		synchronized (streamLock) {
			session = this.session;
		}
		if (session != null)
			return session.getVHost();
		return null;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public boolean streamExists() {
		synchronized (streamLock) {
			return (stream != null);
		}
	}

	/**
	 * Reports whether a repeater stream may be served. Without a media caster type, or for a
	 * non-live stream, the answer is true at once. For a live stream the named stream must exist;
	 * it is then ready after the timeout, or once the stream itself reports ready and the newest
	 * audio and video packets satisfy the require flags. A missing application instance gives
	 * false.
	 */
	public boolean isPublishStreamReady() {
		boolean result = false;

		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
			return true;

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null) {
			boolean live = isLive();
			if (live == false)
				return true;

			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			if (live) {
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
					return result;
			} else {
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return result;
			}

			// Elapsed time wins over the packet checks: with a timeout of 10000, an elapsed value
			// of 10001 returns true even when no video has arrived, so a stream that lacks a track
			// does not wait forever.
			if (streamReadyTimeout > 0) {
				if (stream.getElapsedTime().getTime() > streamReadyTimeout) {
					return true;
				}
			}

			if (!stream.isPublishStreamReady(requireAudioPacket, requireVideoPacket))
				return result;

			AMFPacket[] streamPackets = getLastPacketsByType(stream);
			AMFPacket lastA = streamPackets[0];
			AMFPacket lastV = streamPackets[1];

			// A kind that is not required always passes. For example with audio required, video
			// not required and only an audio packet present, the result is true.
			result = (!requireAudioPacket || lastA != null) && (!requireVideoPacket || lastV != null);

		}

		return result;
	}

	/**
	 * Acquires media caster stream entries for the given names once per stream: the flag is set
	 * before any check, so a call that finds no media caster type also prevents later attempts.
	 * getMediaCasterType only returns a type when an application instance exists, so the instance
	 * used below is present.
	 */
	public void lockRepeaterStreams(List<String> mediaCasterNameList) {

		synchronized (repeaterLock) {
			if (this.repeaterStreamsLocked)
				return;
			this.repeaterStreamsLocked = true;

			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType == null)
				return;

			IApplicationInstance appInstance = getAppInstance();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);

			if (mediaCasterItem == null) {
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.endsWith("", 21-15) + mediaCasterType);
				return;
			}

			// The remap flag and packet requirements come from the media caster definition first,
			// then from the application instance's media caster properties, which override them.
			boolean useRemapName = mediaCasterItem.getProperties().getPropertyBoolean(JSON.endsWith("", 632/111), false);

			requireAudioPacket = mediaCasterItem.getProperties().getPropertyBoolean(JSON.endsWith("", -16-58), requireAudioPacket);
			requireAudioPacket = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.endsWith("", 29*51), requireAudioPacket);
			requireVideoPacket = mediaCasterItem.getProperties().getPropertyBoolean(Base64.getChars(46+104, ""), requireVideoPacket);
			requireVideoPacket = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.getChars(59*43, ""), requireVideoPacket);

			// Acquisition happens under the write lock of the instance's media caster stream map;
			// any failure is logged and the lock is still released in finally.
			WMSReadWriteLock streamsLock = mediaCasterStreams.getLock();
			streamsLock.writeLock().lock();
			try {
				for (String mediaCasterId : mediaCasterNameList) {
					// With remapping on, each name is mapped and also becomes this stream's name,
					// so with several names the last mapped one is kept.
					if (useRemapName) {
						mediaCasterId = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, mediaCasterId);
						this.setStreamName(mediaCasterId);
					}

					MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.acquire(mediaCasterId, mediaCasterItem);
					if (mediaCasterStreamItem != null) {
						mediaCasterItems.add(mediaCasterStreamItem);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.endsWith("", 51*53), e);
			} finally {
				streamsLock.writeLock().unlock();
			}
			// Logging is done after the write lock is released to keep the locked section short.
			for (String mediaCasterId : mediaCasterNameList) {
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.getChars(15*49, "") + mediaCasterId);
			}
		}
	}

	/**
	 * Releases each acquired media caster entry under the map's write lock, skipping null entries,
	 * and logs the released ids after unlocking. Nothing happens if locking never ran, nothing was
	 * acquired or no application instance is found.
	 */
	public void unlockRepeaterStreams() {

		synchronized (repeaterLock) {
			if (!repeaterStreamsLocked) {
				return;
			}

			if (mediaCasterItems.size() <= 0)
				return;

			// MediaCasterStreamItem Ref
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;
			List<String> releasedStreamNames = new ArrayList<String>();
			MediaCasterStreamMap mcsm = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mediaCasterStreamsLock = mcsm.getLock();
			mediaCasterStreamsLock.writeLock().lock();
			try {
				Iterator<MediaCasterStreamItem> itMcsItem = mediaCasterItems.iterator();
				while (itMcsItem.hasNext()) {
					MediaCasterStreamItem mediaCasterStreamItem = itMcsItem.next();
					if (mediaCasterStreamItem == null)
						continue;
					mediaCasterStreamItem.release();
					releasedStreamNames.add(mediaCasterStreamItem.getMediaCasterId());

				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.getChars(75+59, ""), e);
			} finally {
				mediaCasterStreamsLock.writeLock().unlock();
			}

			for (String streamName : releasedStreamNames) {
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.getChars(57*3, "") + streamName);
			}
		}
	}

	/**
	 * Resolves the media caster type for this stream's type, using the instance's stream type when
	 * none is set here. The stream type definition supplies a value and the instance's stream
	 * properties may override it; the result is null when there is no instance or no matching
	 * definition.
	 */
	public String getMediaCasterType() {
		String mediaCasterType = null;

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null) {
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			StreamItem streamTypeItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamTypeItem != null) {
				mediaCasterType = streamTypeItem.getProperties().getPropertyStr(Base64.getChars(59*51, ""), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(JSON.endsWith("", -60-(-42)), mediaCasterType);
			}
		}

		return mediaCasterType;
	}

	/**
	 * Picks a reader for the extension from the virtual host's reader list, initialises it with
	 * the instance's storage path and opens it only when asked. If init or open throws, the error
	 * is logged and the reader created so far is still returned.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean open) {
		IMediaReader mediaReader = null;
		try {
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null) {
				String streamStorageDir = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, streamStorageDir, streamName);
				if (open)
					mediaReader.open(streamStorageDir, streamName);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 39-(-31)), e);
		}
		return mediaReader;
	}

	public boolean createStream(RTPRequestStatus reqStatus) {
		return createStream(reqStatus, null);
	}

	/**
	 * Creates the server media stream once; if one already exists the call returns false without
	 * change. An instance passed in triggers initProperties directly, otherwise getAppInstance
	 * does, so the live flag is read from the stream type before it is used below.
	 */
	public boolean createStream(RTPRequestStatus reqStatus, IApplicationInstance appInstance) {
		boolean result = false;

		try {
			synchronized (streamLock) {
				if (stream != null)
					return result;

				if (appInstance == null) {
					appInstance = getAppInstance();
				} else {
					initProperties(appInstance);
				}
				if (appInstance != null) {
					setAVSyncMethod(appInstance.getRTPAVSyncMethod());
					setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

					MediaStreamMap streams = appInstance.getStreams();
					int nextStreamIndex = streams.getNextStreamIndex();

					String streamType = getStreamType();
					if (streamType == null) {
						streamType = appInstance.getStreamType();
					}

					// Unless the mode is already publish, a fixed stream type replaces the
					// configured one, so a publisher must call setMode before createStream to get
					// its configured type.
					if (isModePublish() == false)
						streamType = Base64.getChars(35-59, "");

					// The stream takes the next free index from the instance's stream map. On
					// success the instance is cached from the stream's own map, so later
					// getAppInstance calls skip the lookup.
					stream = streams.getStreamClientless(nextStreamIndex, streamType);
					if (stream != null) {
						appInstanceRef.set(stream.getStreams().getAppInstance());
						stream.setRTPStream(this);
						// The RTP player shares streamLock so its packet work cannot interleave
						// with state changes made here.
						RTPPlayer rtpPlayer = getRTPPlayer();
						if (rtpPlayer != null) {
							rtpPlayer.setLock(streamLock);
						}

						appInstance.getModFunctions();

						WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 715/193), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.getChars(307/49, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.getChars(-19-49, ""), appInstance.getName());

						WMSLoggerFactory.getLogger(null).info(null, this.stream, JSON.endsWith("", 413/94), "", 200, Base64.getChars(114+123, "") + streamType + Base64.getChars(61*13, "") + nextStreamIndex);

						// For non-live streams with RTSP VOD enabled, the reader is opened
						// immediately, because describe and startStream read this.mediaReader and
						// describe answers 404 without it.
						if (rtspVodEnabled && isLive() == false) {
							this.mediaReader = openMediaReader(appInstance, this.stream, getStreamName(), getStreamExt(), true);
						}

						result = true;
					} else {
						appInstanceRef.set(null);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 181/46), e);
		}

		return result;

	}

	/**
	 * Releases repeater entries first, outside streamLock, then under the lock shuts down every
	 * track, closes the reader and the media stream, removes it from the instance's stream map and
	 * unbinds the transport. Each step has its own try block, so one failure is logged and the
	 * later steps still run.
	 */
	public void shutdown(RTPRequestStatus reqStatus) {

		unlockRepeaterStreams();

		try {
			synchronized (streamLock) {

				// Works on copies of the fields so the steps below use one consistent set of
				// objects; the fields themselves are cleared at the end.
				List<RTPTrack> clonedTracks = new ArrayList<RTPTrack>();
				clonedTracks.addAll(tracks.values());
				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = this.getAppInstance();
				// Summary of the objects involved, attached to each error logged during shutdown.
				String streamInfo = JSON.endsWith("", 15+84) + mediaReader + Base64.getChars(1302/210, "") + stream + Base64.getChars(1058/227, "") + udpTransport + Base64.getChars(1172/211, "") + appInstance + "";

				Iterator<RTPTrack> tracksIt = clonedTracks.iterator();
				while (tracksIt.hasNext()) {
					RTPTrack track = tracksIt.next();
					try {
						track.shutdown(reqStatus);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(69+17, "") + streamInfo + Base64.getChars(9+120, ""), e);
					}
				}

				if (mediaReader != null) {
					try {
						mediaReader.close();
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(47*45, "") + streamInfo + Base64.getChars(851/195, ""), e);
					}
				}

				if (stream != null) {

					try {

						if (appInstance != null) {
							WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 5*37), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1298/190), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 92-69), appInstance.getName());
						}

						if (stream.isPlay()) {
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(1170/178, ""), "", 200, stream.getName());
						} else {
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(35*5, ""), "", 200, stream.getName());
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 348/75) + streamInfo + JSON.endsWith("", -65-(-21)), e);
					}

					// A publishing stream is closed, briefly marked publishing and then stopped; a
					// playing stream is removed from the instance's play streams instead.
					try {
						stream.close();
						if (stream.isPlay() == false) {
							stream.publish();
							stream.stopPublishing();
						} else if (appInstance != null) {
							appInstance.removePlayStreamByName(stream);
						}

						// The play stop event goes out only if startStream armed it, and the flag
						// is cleared first so it is not sent a second time.
						if (stream.isPlay()) {
							if (stream.isSendPlayStopLogEvent()) {
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						} else {
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
						}
					} catch (Exception e) {
						// The log entry names the class, method, file and line of the top stack
						// frame of the cause, or of the exception itself when it has no cause.
						Throwable cause = e.getCause() != null ? e.getCause() : e;
						String className = Base64.getChars(1-9, "");
						String methodName = "";
						String fileName = "";
						String lineNumber = "";
						StackTraceElement[] stackTraceElements = cause.getStackTrace();
						if (stackTraceElements != null && stackTraceElements.length > 0) {
							className = stackTraceElements[0].getClassName();
							methodName = stackTraceElements[0].getMethodName();
							fileName = stackTraceElements[0].getFileName();
							lineNumber = stackTraceElements[0].getLineNumber() + "";
						}
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(3*3, "") + streamInfo + "" + className + "" + methodName + "" + fileName + "" + lineNumber + JSON.endsWith("", 362/74), e);
					}

					try {
						if (appInstance != null)
							appInstance.getStreams().removeStream(stream.getSrc());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(-56-11, "") + streamInfo + Base64.getChars(1052/169, ""), e);
					}
				}

				try {
					if (udpTransport != null) {
						udpTransport.unbindAll();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 30-(-35)) + streamInfo + JSON.endsWith("", 1001/185), e);
				}

				// Clearing these makes streamExists false and lets createStream build a new stream
				// later; the track map is emptied as well.
				this.mediaReader = null;
				this.stream = null;
				appInstanceRef.set(null);
				this.udpTransport = null;
				tracks.clear();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(62+5, ""), e);
		}

	}

	/**
	 * Runs once per stream; getAndSet marks it done before the work starts, and a null instance is
	 * ignored without marking. The instance's RTSP defaults and its RTP properties are applied
	 * first, then any context set through setRTPStreamContext is applied on top, so its values
	 * win. Last, the live flag is read from the stream type definition, but only when the
	 * definition contains that property.
	 */
	public void initProperties(IApplicationInstance appInstance) {
		if (appInstance == null || propertiesInitialized.getAndSet(true)) {
			return;
		}
		IVHost vhost = appInstance.getVHost();
		try {
			synchronized (streamLock) {

				RTPStreamContext rtpStreamContext = new RTPStreamContext();

				rtpStreamContext.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
				rtpStreamContext.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
				rtpStreamContext.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
				rtpStreamContext.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
				rtpStreamContext.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
				rtpStreamContext.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
				rtpStreamContext.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
				//application specific
				rtpStreamContext.loadSettings(appInstance.getRTPProperties());

				applyContext(rtpStreamContext);
				applyContext(getRTPStreamContext());

				//live is flagged by stream type
				String streamType = getStreamType();
				if (streamType == null) {
					streamType = appInstance.getStreamType();
				}
				StreamItem streamDef = ((VHost) vhost).getStreamTypes().getStreamDef(streamType);
				if (streamDef != null) {
					WMSProperties props = streamDef.getProperties();
					if (props.containsKey(JSON.endsWith("", 200/49))) {
						live = props.getPropertyBoolean(Base64.getChars(108+35, ""), live);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(49*51, ""), e);
		}
	}

	/**
	 * Each context value's get returns the current field when the value is unset, so only values
	 * present in the context overwrite fields. Applying two contexts in a row therefore layers
	 * them, with the second taking precedence.
	 */
	private final void applyContext(RTPStreamContext rtpStreamContext) {
		if (rtpStreamContext == null) {
			return;
		}
		this.setRTSPBindIpAddress(rtpStreamContext.rtspBindIpAddress.get(this.getRTSPBindIpAddress()));
		this.setRTSPConnectionIpAddress(rtpStreamContext.rtspConnectionIpAddress.get(this.getRTSPConnectionIpAddress()));
		this.setRTSPConnectionAddressType(rtpStreamContext.rtspConnectionAddressType.get(this.getRTSPConnectionAddressType()));
		this.setRTSPOriginIpAddress(rtpStreamContext.rtspOriginIpAddress.get(this.getRTSPOriginIpAddress()));
		this.setRTSPOriginAddressType(rtpStreamContext.rtspOriginAddressType.get(this.getRTSPOriginAddressType()));
		this.setRTSPMaximumPendingWriteBytes(rtpStreamContext.rtspMaximumPendingWriteBytes.get(this.getRTSPMaximumPendingWriteBytes()));
		this.setRTSPSessionTimeout(rtpStreamContext.rtspSessionTimeout.get(this.getRTSPSessionTimeout()));

		this.streamReadyTimeout = rtpStreamContext.streamReadyTimeout.get(this.streamReadyTimeout);
		this.rtpMetadataProviderClass = rtpStreamContext.rtpMetadataProviderPath.get(this.rtpMetadataProviderClass);
		this.forceMPEGTSOut = rtpStreamContext.isForceMPEGTSOut.get(this.forceMPEGTSOut);
		this.forceRTSPInterleaved = rtpStreamContext.isForceRTSPInterleaved.get(this.forceRTSPInterleaved);

		this.udpManagedDeliveryDelay = rtpStreamContext.udpManagedDeliveryDelay.get(this.udpManagedDeliveryDelay);
		this.udpManagedDeliveryCount = rtpStreamContext.udpManagedDeliveryCount.get(this.udpManagedDeliveryCount);
		this.rtspSessionName = rtpStreamContext.rtspSessionName.get(this.rtspSessionName);
		this.rtspSessionDescription = rtpStreamContext.rtspSessionDescription.get(this.rtspSessionDescription);
		this.sendSDESEvents = rtpStreamContext.sendSDESEvents.get(this.sendSDESEvents);
		this.rtspVodEnabled = rtpStreamContext.enableRTSPVOD.get(this.rtspVodEnabled);
		this.rtspAlwaysUseSDPPorts = rtpStreamContext.rtspAlwaysUseSDPPorts.get(this.rtspAlwaysUseSDPPorts);
		this.rtpIgnoreProfileLevelId = rtpStreamContext.rtpIgnoreProfileLevelId.get(this.rtpIgnoreProfileLevelId);
		this.rtpIgnoreSPropParameterSets = rtpStreamContext.rtpIgnoreSPropParameterSets.get(this.rtpIgnoreSPropParameterSets);
		this.resyncAudioVideoOnSR = rtpStreamContext.resyncAudioVideoOnSR.get(this.resyncAudioVideoOnSR);

		this.blockUDPOut = rtpStreamContext.blockUDPOut.get(this.blockUDPOut);
		this.refuseIncomingUDPConnections = rtpStreamContext.refuseIncomingUDPConnections.get(this.refuseIncomingUDPConnections);
		this.refuseOutgoingUDPConnections = rtpStreamContext.refuseOutgoingUDPConnections.get(this.refuseOutgoingUDPConnections);

	}

	/**
	 * Returns the cached instance or looks it up through the session's virtual host under the
	 * host's application write lock. It returns null when there is no session, no virtual host, a
	 * missing name or no such application; in the last case a warning is logged. Each successful
	 * call passes through initProperties, which only does work the first time.
	 */
	public IApplicationInstance getAppInstance() {
		IApplicationInstance appInstance = null;

		appInstance = appInstanceRef.get();
		if (appInstance == null) {
			IVHost vhost = null;
			vhost = getVHost();

			if (vhost != null && appName != null && appInstanceName != null) {
				WMSReadWriteLock vhostLock = vhost.getApplicationLock();
				vhostLock.writeLock().lock();
				try {
					IApplication application = vhost.getApplication(appName);
					if (application != null) {
						appInstance = application.getAppInstance(appInstanceName);
					} else {
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.getChars(-55-(-50), "") + appName + Base64.getChars(29*25, ""));
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.endsWith("", -19-62), e);
				} finally {
					vhostLock.writeLock().unlock();
				}
			}
		}
		if (appInstance != null) {
			initProperties(appInstance);
		}
		return appInstance;
	}

	public boolean isPaused() {
		synchronized (streamLock) {
			return paused;
		}
	}

	/**
	 * Converts the reader's millisecond duration to seconds, for example 12500 to 12.5. Returns -1
	 * when there is no reader or the duration is zero or less.
	 */
	public double getDuration() {
		synchronized (streamLock) {
			double duration = -1;
			if (mediaReader != null) {
				long durationMillis = mediaReader.getDuration();
				if (durationMillis > 0)
					duration = durationMillis / 1000.0;
			}
			return duration;
		}
	}

	public boolean isResetPlayStream() {
		synchronized (streamLock) {
			return resetPlayStream;
		}
	}

	public void setResetPlayStream(boolean resetPlayStream) {
		synchronized (streamLock) {
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * Only a player of the RTP play type carries an internal RTP player; any other player or no
	 * stream gives null.
	 */
	private final RTPPlayer getRTPPlayer() {
		RTPPlayer rtpPlayer = null;
		IMediaStream stream = null;
		synchronized (streamLock) {
			stream = this.stream;
		}
		if (stream != null) {
			IMediaStreamPlay player = stream.getPlayer();
			if (player != null && player instanceof MediaStreamRTPPlay) {
				rtpPlayer = ((MediaStreamRTPPlay) player).getInternalPlayer();
			}
		}
		return rtpPlayer;
	}

	/**
	 * Shared body of play and record. A start of zero or more is stored on the session as the play
	 * range; a negative start reuses the session's stored range for the result. For non-live play
	 * it seeks the reader and builds the RTP-Info header, then on the first call starts publishing
	 * or playing the media stream and sends the matching log and notify events.
	 */
	private final RTPStreamPlayResult startStream(RTPRequestStatus reqStatus, int mode, double start, double end) {

		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(start);
		result.setRangeStop(end);

		IMediaStream stream = null;
		synchronized (streamLock) {
			stream = this.stream;
		}
		if (stream == null) {
			return result;
		}

		try {
			String rtpInfo = null;
			RTPInfo rtpInfoObj = null;

			synchronized (streamLock) {

				if (this.mode == RTPStream.MODE_UNKNOWN) {
					this.mode = mode;
				}

				// A negative start on a non-live stream means no new range was requested; in that
				// case only the current time is reported. Any other restart of a started stream
				// raises resetPlayStream.
				boolean shouldSeek = start < 0 && isLive() == false;
				paused = false;
				if (streamStarted && shouldSeek == false) {
					resetPlayStream = true;
				}

				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				RTPSession session = getSession();

				if (start < 0) {
					result.setRangeStart(session.getRTSPPlayRangeStart());
					result.setRangeStop(session.getRTSPPlayRangeStop());
				} else {
					session.setRTSPPlayRangeStart(start);
					session.setRTSPPlayRangeStop(end);
				}

				boolean record = false;
				boolean append = stream.isAppend();
				String alternateName = null;

				if (this.mode == RTPStream.MODE_PLAY && rtpDestination == null) {

					// Seeks only for non-live play when a start time was given. Times are rounded
					// to milliseconds, for example 12.3456 becomes 12346. The play length is kept
					// only when the requested end is within 2 ms of the file duration; a start of
					// zero or a failed seek rewinds to the beginning.
					if (!this.isLive() && shouldSeek == false) {
						vodPlayLen = 0;
						vodStartTimeTC = 0;
						IMediaReader mediaReader = getMediaReader();
						if (mediaReader != null) {
							//Get the seek position and the duration of the container.

							if (start >= 0) {
								long seekTC = Math.round(start * 1000.0);
								long endTC = Math.round(end * 1000.0);

								if (endTC > 0 && Math.abs(mediaReader.getDuration() - endTC) <= 2)
									vodPlayLen = endTC;

								if (seekTC > 0) {
									PlaylistSeekResult seekResults = mediaReader.seek(seekTC, 3);
									if (seekResults == null) {
										vodStartTimeTC = 0;
										mediaReader.rewind();
									} else {
										long resultTC = 0;
										switch (1) {
											case 1:
												// A valid video position is preferred, so playback
												// resumes at a video timecode; otherwise the general
												// position and timecode from the seek are used. The
												// timecode found becomes vodStartTimeTC.
												IMediaReaderStreamPosition streamPos = seekResults.getVideoStreamPos();
												boolean streamPosValid = streamPos == null ? false : streamPos.isValid();
												if (streamPosValid) {
													resultTC = seekResults.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResults.getVideoStreamPos());
												} else {
													resultTC = seekResults.getResultTimecode();
													mediaReader.setStreamPosition(seekResults.getStreamPos());
												}
												break;
											case 3:
												resultTC = seekResults.getResultTimecode();
												mediaReader.setStreamPosition(seekResults.getStreamPos());
												break;
											case 4:
												resultTC = seekResults.getResultTimecode();
												mediaReader.setStreamPosition(seekResults.getStreamPos());
												break;
											default:
												break;
										}
										vodStartTimeTC = resultTC;
									}
								} else {
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							} else {
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}
						vodLastTimeTC = vodStartTimeTC;
					}

					// Sequence numbers default to 1 when no RTP player exists yet; otherwise the
					// player's next numbers are used so RTP-Info matches the packets that will be
					// sent.
					int nextVideoSequence = 1;
					int nextAudioSequence = 1;
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null) {
						nextVideoSequence = rtpPlayer.getNextVideoSequence();
						nextAudioSequence = rtpPlayer.getNextAudioSequence();
					}

					// Peeks ahead in windows of 1000, 2000 and so on up to 8000 and takes the
					// timecode of the first audio or video packet found. That timecode becomes the
					// reported range start and the RTP-Info time, and VOD throttling restarts from
					// it; if none is found, no RTP-Info is set.
					if (shouldSeek) {
						//only send updated time
						long tc = -1;
						int packetTries = 8;
						Object lock = null;
						for (int i = 0; i < packetTries; i++) {
							List<AMFPacket> packetList = (List<AMFPacket>) (List) rtpPlayer.peekVODPackets(this, (i + 1) * 1000);
							for (AMFPacket amfPacket : packetList) {
								int amfType = amfPacket.getType();
								if (amfType == 8 || amfType == 9) {
									tc = amfPacket.getAbsTimecode();
									break;
								}
							}
							if (tc >= 0)
								break;
						}
						if (tc >= 0) {
							result.setRangeStart(tc / 1000.0);
							rtpInfo = formatRTPInfo(tc, nextVideoSequence, nextAudioSequence);
							rtpPlayer.resetVODThrottling(tc);
						}
					} else {
						rtpInfoObj = getRTPInfo(start, nextVideoSequence, nextAudioSequence);
						if (rtpInfoObj != null) {
							rtpInfo = rtpInfoObj.rtpInfoString;
						}
					}
					result.setRTPInfo(rtpInfo);
				}

				// Setting up the media stream happens only on the first start. A publisher gets
				// its name, extension and query string and starts publishing; a player is marked
				// open and playing and its player is reset and restarted. Later calls only log and
				// notify.
				synchronized (stream) {

					if (!streamStarted) {
						if (isModePublish()) {
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						} else {
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, alternateName, streamExt, streamQueryStr, 0, -1, 1);
							stream.setIsPlaying(true);

							IMediaStreamPlay player = stream.getPlayer();
							if (player != null) {
								player.reset(true);

								player.interruptPlay();
								player.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(Base64.getChars(19*23, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars(55+66, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.getChars(7*9, ""), appInstance.getName());

					if (isModePublish()) {
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(396/87, ""), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(787/116, ""), "", 200, streamName);
						getSession().clearLoggingValues();
						stream.notifyActionPublish(streamName, record, append);
					} else {
						// A repeated start of a non-live stream counts as a resume: it logs
						// differently and sends a seek notification at vodStartTimeTC rather than
						// a new play.
						boolean isPlayResume = streamStarted && !isLive();

						getSession().updateLoggingValues();
						if (shouldSeek) {
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 19+49), "", 200, streamName);
						} else if (isPlayResume) {
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 435/94), "", 200, streamName);
						} else {
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.getChars(125+116, ""), "", 200, streamName);
						}
						getSession().clearLoggingValues();

						stream.setSendPlayStopLogEvent(true);

						// The RTP session is registered with the instance only on the first start,
						// so repeated play requests do not register it twice.
						if (session != null) {
							if (!streamStarted) {
								appInstance.registerPlayRTPSession(session);
							}
						}

						if (isPlayResume) {
							stream.notifyActionSeek(vodStartTimeTC);
						} else {
							stream.notifyActionPlay(streamName, 0, -1, 1);
						}
					}
				}

				stream = getStream();

				// Hands the player the sequence numbers of the packets RTP-Info was built from, so
				// delivery can line up with the announced timestamps.
				if ((rtpInfoObj != null) && (stream != null)) {
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null && player instanceof MediaStreamRTPPlay) {
						if (rtpInfoObj.audioPacketSeq >= 0) {
							((MediaStreamRTPPlay) player).setRTPTargetAudioPacketSeq(rtpInfoObj.audioPacketSeq);
						}
						if (rtpInfoObj.videoPacketSeq >= 0) {
							((MediaStreamRTPPlay) player).setRTPTargetVideoPacketSeq(rtpInfoObj.videoPacketSeq);
						}
					}
				}

				// A stream with one or no tracks switches to system clock sync on its first start;
				// later starts keep whatever method is set.
				if (tracks.size() <= 1) {
					if (!streamStarted) {
						setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
					}
				}

				streamStarted = true;

			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", -46-(-13)), e);
		}

		return result;
	}

	public RTPStreamPlayResult record(RTPRequestStatus reqStatus) {
		return record(reqStatus, -1.0, -1.0);
	}

	public RTPStreamPlayResult record(RTPRequestStatus reqStatus, double start, double end) {
		return startStream(reqStatus, RTPStream.MODE_PUBLISH, start, end);
	}

	public RTPStreamPlayResult play(RTPRequestStatus reqStatus) {
		return play(reqStatus, -1.0, -1.0);
	}

	public RTPStreamPlayResult play(RTPRequestStatus reqStatus, double start, double end) {
		return startStream(reqStatus, RTPStream.MODE_PLAY, start, end);
	}

	public void attachToWMSSession(RtmpSessionInfo client) {
		synchronized (streamLock) {
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext()) {
				RTPTrack track = it.next();
				track.attachToWMSSession(client);
			}
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo client) {
		synchronized (streamLock) {
			Iterator<RTPTrack> it = tracks.values().iterator();
			while (it.hasNext()) {
				RTPTrack track = it.next();
				track.detachFromWMSSession(client);
			}
		}
	}

	/**
	 * Marks the stream paused, logs the pause and pauses each track, stopping at the first track
	 * that leaves the request status not good. Exceptions are logged and not rethrown.
	 */
	public void pause(RTPRequestStatus reqStatus) {
		try {
			synchronized (streamLock) {
				paused = true;
				IMediaStream stream = getStream();
				if (stream != null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 48-(-5)), "", 200, streamName);
				}

				Iterator<RTPTrack> it = tracks.values().iterator();
				while (it.hasNext()) {
					RTPTrack track = it.next();
					track.pause(reqStatus);
					if (!reqStatus.isGood())
						break;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(-25-(-64), ""), e);
		}

	}

	/**
	 * Unlike pause, this loop runs without taking streamLock.
	 */
	public void announce(RTPRequestStatus reqStatus) {
		Iterator<RTPTrack> it = tracks.values().iterator();
		while (it.hasNext()) {
			RTPTrack track = it.next();
			track.announce(reqStatus);
			if (!reqStatus.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR() {
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR) {
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds a serialized AMF data message: two string items followed by a mixed array of stream
	 * parameters, a per-track info array and the stream info map. Codec ids default to 10 and 7
	 * when no stream exists; 10 selects AAC config decoding and 7 and 12 select H.264 and H.265
	 * parsing below. Parameters share one map across tracks, so a second track of the same kind
	 * overwrites the first one's values. Any exception gives null.
	 */
	public byte[] getMetadataPacket() {
		byte[] bytes = null;
		try {
			AMFDataMixedArray params = new AMFDataMixedArray();
			IMediaStream stream = getStream();
			int audioCodecId = 10;
			int videoCodecId = 7;
			if (stream != null) {
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}
			AMFDataArray trackInfo = new AMFDataArray();
			// Internal tracks are described instead of the public ones whenever any exist.
			Iterator<RTPTrack> it = (internalTracks.size() > 0) ? internalTracks.values().iterator() : tracks.values().iterator();
			while (it.hasNext()) {
				RTPTrack track = it.next();
				AMFDataObj trackObj = new AMFDataObj();

				trackObj.put(Base64.getChars(1380/212, ""), new AMFDataItem(track.getTimescale()));
				trackObj.put(JSON.endsWith("", 5+37), new AMFDataItem(JSON.endsWith("", 6-28)));
				AMFDataArray sampleDescriptionList = new AMFDataArray();
				AMFDataObj sampleDescriptionObj = new AMFDataObj();
				sampleDescriptionObj.put(JSON.endsWith("", -39-(-15)), new AMFDataItem(track.getSampleType()));
				sampleDescriptionList.add(sampleDescriptionObj);
				trackObj.put(JSON.endsWith("", 312/90), sampleDescriptionList);

				int trackBitrate = track.getBitrate();
				byte[] codecConfig = track.getCodecConfig();
				// Channel count and sample rate come from the track, but a decodable AAC config
				// replaces both. Bitrate is reported in units of 1024, so 131072 becomes 128.
				if (track.isAudio()) {
					trackObj.put(JSON.endsWith("", 5-26), "");
					int channels = track.getChannelCount();
					int sampleRate = track.getTimescale();
					if (codecConfig != null) {
						trackObj.put(Base64.getChars(33-32, ""), BufferUtils.encodeHexString(codecConfig));
						if (audioCodecId == 10) {
							AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (frame != null) {
								trackObj.put(JSON.endsWith("", 16-(-26)), frame.toString());
								channels = frame.getChannels();
								sampleRate = frame.getSampleRate();
							}
						}
					}
					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);
					params.put(Base64.getChars(11*13, ""), new AMFDataItem(channels));
					params.put(JSON.endsWith("", 9*39), new AMFDataItem(sampleRate));
					params.put(Base64.getChars(-29-(-49), ""), new AMFDataItem(audioCodecStr));
					if (trackBitrate > 0) {
						int kbps = trackBitrate / 1024;
						params.put(Base64.getChars(55*17, ""), new AMFDataItem(kbps));
					}
				}
				if (track.isVideo()) {
					trackObj.put(Base64.getChars(962/219, ""), "");
					int displayWidth = track.getDisplayWidth();
					int displayHeight = track.getDisplayHeight();
					int frameWidth = track.getFrameWidth();
					int frameHeight = track.getFrameHeight();
					int sarWidth = track.getDisplayWidth();
					int sarHeight = track.getDisplayHeight();
					double frameRate = 0;

					if (codecConfig != null) {
						switch (videoCodecId) {
							case 7:
								H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								if (parts != null) {
									String profileLevelIdStr = parts.getProfileLevelIdStr();
									String spropParameterSetsStr = parts.getSpropParameterSetsStr();
									trackObj.put(Base64.getChars(67+15, ""), profileLevelIdStr);
									trackObj.put(Base64.getChars(109-33, ""), spropParameterSetsStr);
								}
								break;
							case 12:
								H265CodecConfigParts h265CodecConfig = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
								if (h265CodecConfig != null) {
									trackObj.put(JSON.endsWith("", 25*11), h265CodecConfig.getSpropVPS());
									trackObj.put(JSON.endsWith("", 33*37), h265CodecConfig.getSpropSPS());
									trackObj.put(Base64.getChars(465/103, ""), h265CodecConfig.getSpropPPS());
								}
								break;
							default:
								break;
						}
						ICodecConfigInfoVideo config = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (config != null) {
							trackObj.put(Base64.getChars(399/101, ""), config.toString());
							// Sizes from the codec config are used only when the track has neither
							// a display width nor a display height set; the aspect values are
							// filled from the display sizes.
							if (displayWidth <= 0 && displayHeight <= 0) {
								displayWidth = config.getDisplayWidth();
								displayHeight = config.getDisplayHeight();
								frameWidth = config.getFrameWidth();
								frameHeight = config.getFrameHeight();
								sarWidth = config.getDisplayWidth();
								sarHeight = config.getDisplayHeight();
							}
							frameRate = config.getFrameRate();
						}
					}
					String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					params.put(JSON.endsWith("", 50-(-60)), new AMFDataItem(videoCodecStr));

					if (displayWidth > 0 && displayHeight > 0) {
						params.put(JSON.endsWith("", 11*11), new AMFDataItem(displayWidth));
						params.put(Base64.getChars(47*51, ""), new AMFDataItem(displayHeight));
						params.put(Base64.getChars(112/32, ""), new AMFDataItem(frameWidth));
						params.put(Base64.getChars(-52-63, ""), new AMFDataItem(frameHeight));
						params.put(JSON.endsWith("", 55+62), new AMFDataItem(sarWidth));
						params.put(JSON.endsWith("", 342/102), new AMFDataItem(sarHeight));
					}

					if (frameRate > 0) {
						params.put(JSON.endsWith("", -27-(-33)), new AMFDataItem(frameRate));
					}

					if (trackBitrate > 0) {
						int kbps = trackBitrate / 1024;
						params.put(JSON.endsWith("", 599/172), new AMFDataItem(kbps));
					}

				}
				trackInfo.add(trackObj);
			}
			params.put(Base64.getChars(427/102, ""), trackInfo);

			// Entries with null values are skipped; the stream attributes are nested as one object
			// inside the stream info object.
			AMFDataObj streamInfoObj = new AMFDataObj();
			Iterator<String> itStreamInfo = streamInfo.keySet().iterator();
			while (itStreamInfo.hasNext()) {
				String key = itStreamInfo.next();
				String value = streamInfo.get(key);
				if (value == null)
					continue;
				streamInfoObj.put(key, new AMFDataItem(value));
			}
			AMFDataObj streamAttributesObj = new AMFDataObj();
			Iterator<String> itstreamAttributes = streamAttributes.keySet().iterator();
			while (itstreamAttributes.hasNext()) {
				String key = itstreamAttributes.next();
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				streamAttributesObj.put(key, new AMFDataItem(value));
			}
			streamInfoObj.put(Base64.getChars(4-18, ""), streamAttributesObj);
			params.put(Base64.getChars(29*31, ""), streamInfoObj);

			AMFDataList amfList = new AMFDataList();
			amfList.add(new AMFDataItem(Base64.getChars(-3-(-21), "")));
			amfList.add(new AMFDataItem(Base64.getChars(117+94, "")));
			amfList.add(params);

			bytes = amfList.serialize();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 815/162), e);
		}
		return bytes;
	}

	/**
	 * Loads the configured provider class by name and creates a new instance on every call. It
	 * returns null when no instance exists, no class is configured or loading fails; failures are
	 * logged.
	 */
	private final IRTPMetadataProvider createMetadataProvider() {
		IRTPMetadataProvider metadataProvider = null;

		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance != null) {
			if (this.rtpMetadataProviderClass != null) {
				try {
					Class<?> providerClass = Class.forName(this.rtpMetadataProviderClass);
					if (providerClass != null) {
						metadataProvider = (IRTPMetadataProvider) (providerClass.newInstance());
						if (metadataProvider == null) {
							WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.endsWith("", -11-(-25)) + this.rtpMetadataProviderClass);
						}
					} else {
						WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.endsWith("", 639/98) + this.rtpMetadataProviderClass);
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.endsWith("", 489/81), e);
				}
			}
		}

		return metadataProvider;
	}

	/**
	 * Uses the provider's packet when a provider is configured, otherwise the built-in one, and
	 * writes it into the media stream as data type 18 at the given timecode. Nothing is written
	 * when there is no packet or no stream.
	 */
	private final void sendMetadataPacket(long tc) {

		try {
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			byte metadataPacket[] = null;

			if (metadataProvider != null) {
				metadataPacket = metadataProvider.getMetadataPacket(this);
			} else {
				metadataPacket = getMetadataPacket();
			}

			IMediaStream stream = null;
			synchronized (streamLock) {
				stream = this.stream;
			}

			if (metadataPacket != null && stream != null) {
				stream.setDataType(18);
				stream.setDataTC(tc, true);
				stream.setDataSize(metadataPacket.length);
				stream.startDataPacket();
				stream.addDataData(metadataPacket, 0, metadataPacket.length);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 14+28), e);
		}

	}

	public void resetSentMetadataFlag() {
		synchronized (streamLock) {
			sentMetadataTrackIds.clear();
		}
	}

	/**
	 * Sends metadata once per distinct track id until resetSentMetadataFlag clears the set, so a
	 * stream with an audio and a video track sends it twice, once at each track's first packet.
	 */
	public void checkSendMetadata(long timecode, RTPTrack rtpTrack) {
		synchronized (streamLock) {
			String trackId = rtpTrack.getTrackId();
			if (!sentMetadataTrackIds.contains(trackId)) {
				sendMetadataPacket(timecode);
				sentMetadataTrackIds.add(trackId);
			}
		}
	}

	/**
	 * Runs without streamLock, so it must not overlap with changes to the track map.
	 */
	public void extractCodecConfigFromTrackInfo() {
		Iterator<RTPTrack> it = tracks.values().iterator();
		while (it.hasNext()) {
			RTPTrack track = it.next();
			track.extractCodecConfigFromTrackInfo();
		}
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamNameLogging() {
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging) {
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId() {
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId) {
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion() {
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion) {
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp() {
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp) {
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC() {
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC) {
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr() {
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr) {
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the transport on first use and returns the same one afterwards, so the multicast
	 * flag only matters on the first call. The order is: a class named in the stream properties (a
	 * different key for multicast), then the server's shared port manager, then the built-in
	 * multicast or MINA UDP transport. When an instance exists, its context string is set for
	 * logging.
	 */
	public IUDPTransport getUDPTransport(boolean multicast) {

		if (udpTransport == null) {
			String className = null;
			IMediaStream stream = getStream();
			if (stream != null) {
				className = stream.getProperties().getPropertyStr(multicast ? JSON.endsWith("", 26-19) : Base64.getChars(41-39, ""), className);
			}
			if (className != null) {
				try {
					Class<?> transportClazz = Class.forName(className);
					if (transportClazz != null) {
						udpTransport = (IUDPTransport) transportClazz.newInstance();
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.endsWith("", 63*11) + className + Base64.getChars(1163/206, ""), e);
				}
				if (udpTransport == null) {
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.endsWith("", 59*61) + className);
				}
			}
			if (udpTransport == null) {
				UDPPortSharingManager sharingMgr = Server.getInstance().getUDPPortSharingManager();
				if (sharingMgr != null) {
					udpTransport = sharingMgr.getTransport(multicast);
				}
			}
			if (udpTransport == null) {
				if (multicast) {
					udpTransport = new RTPMulticastTransport();
				} else {
					udpTransport = new RTPUDPTransportMina();
				}
			}
			if (udpTransport != null) {
				if (getAppInstance() != null) {
					udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
				}
			}
		}

		return udpTransport;
	}

	public int getAVSyncMethod() {
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod) {
		this.avSyncMethod = avSyncMethod;
	}

	public boolean isAVSyncNonSR() {
		return (avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}

	public int getMaxRTCPWaitTime() {
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime) {
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy made under the lock; getStreamAttributes does the same for the attributes.
	 */
	public Map<String, String> getStreamInfo() {
		Map<String, String> streamInfo = new HashMap<String, String>();

		synchronized (streamLock) {
			streamInfo.putAll(this.streamInfo);
		}

		return streamInfo;
	}

	public Map<String, String> getStreamAttributes() {
		Map<String, String> streamAttributes = new HashMap<String, String>();

		synchronized (streamLock) {
			streamAttributes.putAll(this.streamAttributes);
		}

		return streamAttributes;
	}

	/**
	 * Case-insensitive prefix match against three configuration names, checked in order; anything
	 * else maps to AVSYNCMETHODS_UNKNOWN.
	 */
	public static int avSyncNameToId(String s) {
		int id = AVSYNCMETHODS_UNKNOWN;

		if (s.toLowerCase().startsWith(Base64.getChars(28-50, ""))) {
			id = AVSYNCMETHODS_SENDERREPORT;
		} else if (s.toLowerCase().startsWith(Base64.getChars(-66-42, ""))) {
			id = AVSYNCMETHODS_SYSTEMCLOCK;
		} else if (s.toLowerCase().startsWith(JSON.endsWith("", 46-(-14)))) {
			id = AVSYNCMETHODS_RTPTIMECODE;
		}

		return id;
	}

	public String getMPEGTSAudioLanguage() {
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage) {
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID() {
		return mpegtsProgramId;
	}

	public void setMPEGTSProgramID(int mpegtsProgramId) {
		this.mpegtsProgramId = mpegtsProgramId;
	}

	public int getMPEGTSVideoPID() {
		return mpegtsVideoPid;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPid) {
		this.mpegtsVideoPid = mpegtsVideoPid;
	}

	public int getMPEGTSAudioPID() {
		return mpegtsAudioPid;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPid) {
		this.mpegtsAudioPid = mpegtsAudioPid;
	}

	public boolean isRTSP() {
		return rtsp;
	}

	public void setRTSP(boolean rtsp) {
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull() {
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull) {
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr() {
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr) {
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish() {
		return (mode == MODE_PUBLISH);
	}

	public boolean isModePlay() {
		return (mode == MODE_PLAY);
	}

	public boolean isModeUknown() {
		return (mode == MODE_UNKNOWN);
	}

	public String getOutHost() {
		return outHost;
	}

	public void setOutHost(String outHost) {
		this.outHost = outHost;
	}

	/**
	 * Periodic housekeeping for one RTSP session. If a positive session timeout has passed with no
	 * touch, it closes the network session and any tunnelling POST sessions and stops. Otherwise,
	 * for a playing stream that is not publishing and has no RTP destination, it lets the player
	 * push packets to the message's output stream. The code variable records how far it got for
	 * the warning logged on failure.
	 */
	public void idle(IoSession ioSession, RtmpResponseMessage message) {
		int code = 0;
		String streamInfo = Base64.getChars(23*19, "");
		try {
			synchronized (streamLock) {

				// The single-pass loop lets the timeout branch break out and skip the play step.
				do {
					if (ioSession != null) {
						code = 1;
						int sessionTimeout = getRTSPSessionTimeout();
						if (sessionTimeout > 0) {
							// Only checked when a network session exists; isTimeout itself
							// restarts its window whenever the stream was touched since the last
							// check.
							boolean timeout = isTimeout(System.currentTimeMillis(), sessionTimeout);
							code = 2;
							if (timeout) {
								RTPSession rtpSession = getSession();
								if (rtpSession != null) {
									streamInfo = rtpSession.getSessionId() + "";
								}
								IApplicationInstance appInstance = getAppInstance();
								if (appInstance != null) {
									streamInfo += appInstance.getContextStr() + "";
								}
								IMediaStream stream = getStream();
								if (stream != null) {
									streamInfo += (stream.getName());
								}
								code = 3;
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.getChars(22+37, "") + streamInfo + Base64.getChars(10+47, "") + sessionTimeout);

								try {
									ioSession.close();
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("", 55*31) + streamInfo + Base64.getChars(658/118, ""), e);
								}

								code = 4;
								if (rtpSession != null) {
									String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
									IVHost vhost = rtpSession.getVHost();
									if (rtspTunnelingSessionId != null && vhost != null) {
										RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
										if (tunnelingSession != null) {
											try {
												tunnelingSession.closeAllPOSTSessions();
											} catch (Exception e) {
												WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(JSON.endsWith("", 39*39) + streamInfo + JSON.endsWith("", 788/159), e);
											}
										}
									}
								}
								code = 5;

								break;
							}
						}
					}

					code = 6;
					if (isModePublish() == false) {
						code = 7;
						IMediaStream stream = getStream();
						if (stream != null) {
							code = 8;
							if (stream.isPlaying()) {
								code = 9;
								IMediaStreamPlay player = stream.getPlayer();
								if (player != null) {
									code = 10;
									if (rtpDestination == null) {
										// A fresh array is passed on each call for the player to
										// fill in; its contents are not read here.
										long[] seekPos = new long[8];
										player.play(message == null ? null : message.getOutputStream(), null, null, null, seekPos);
										code = 11;
									}
								}
							}
						}
					}
				} while (false);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.endsWith("", 37*53) + streamInfo + "" + code + JSON.endsWith("", 137/41), e);
		}
	}

	/**
	 * Scans the stream's play packets from newest to oldest and returns, in order, the newest
	 * audio packet, newest video packet, and the audio and video codec configs valid at their
	 * timecodes. Packets under 2 bytes are ignored. For AAC only packets whose second byte is 1
	 * count, and video codec config packets are skipped, so only media frames are picked. The scan
	 * stops once both kinds are found; missing kinds stay null.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream) {
		AMFPacket lastA = null;
		AMFPacket lastV = null;
		AMFPacket lastAHeader = null;
		AMFPacket lastVHeader = null;

		AMFPacket[] packets = new AMFPacket[4];

		int audioCodec = stream.getPublishAudioCodecId();
		int videoCodec = stream.getPublishVideoCodecId();

		List<AMFPacket> rawPlayPackets = stream.getPlayPackets();
		if (rawPlayPackets != null && rawPlayPackets.size() > 0) {
			Object lock = null;
			for (int i = rawPlayPackets.size() - 1; i >= 0; i--) {
				AMFPacket packet = rawPlayPackets.get(i);
				int packetType = packet.getType();
				if (packetType == 8) {
					if (lastA == null) {
						if (packet.getSize() >= 2) {
							int byte2 = packet.getSecondByte();
							if (audioCodec == 10 && byte2 != 0x01) {
							} else {
								lastA = packet;
								lastAHeader = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
							}
						}
					}
				} else if (packetType == 9) {
					if (lastV == null && packet.getSize() >= 2) {
						int byte2 = packet.getSecondByte();
						if (!FLVUtils.isVideoCodecConfig(packet)) {
							lastV = packet;
							lastVHeader = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}
				if (lastV != null && lastA != null) {
					break;
				}
			}
		}

		packets[0] = lastA;
		packets[1] = lastV;
		packets[2] = lastAHeader;
		packets[3] = lastVHeader;

		return packets;
	}

	/**
	 * Reads ahead from the seek point, in seconds, to find the first audio and video frames plus
	 * codec config packets (second byte 0). The window starts at startTC + 1000 and grows by 1000
	 * up to startTC + 12000, so a seek of 5.0 tries limits from 6000 to 17000. The reader position
	 * is saved first and restored afterwards, so this peek does not move playback. A negative seek
	 * starts at 0.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader reader, double seek) {
		AMFPacket lastA = null;
		AMFPacket lastV = null;
		AMFPacket lastAHeader = null;
		AMFPacket lastVHeader = null;

		AMFPacket[] packets = new AMFPacket[4];

		PlaylistCursor playbackPlaylistCursor = new PlaylistCursor();
		long[] lastTimecode = new long[8];

		PlaylistWriteControl writeControl = playbackPlaylistCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = playbackPlaylistCursor.getWriteResults();

		List<AMFPacket> rawPacketList = new ArrayList<AMFPacket>();

		long startTC = (seek < 0) ? 0 : Math.round(seek * 1000);
		long stepTC = 1000;
		long maxTC = startTC + (stepTC * 12);
		long currentTC = startTC + stepTC;
		IMediaReaderStreamPosition savedStreamPos = reader.getStreamPosition();

		do {

			rawPacketList.clear();
			writeControl.setMaxTC(currentTC);
			reader.writePackets(rawPacketList, playbackPlaylistCursor, writeControl, writeResults, lastTimecode, null);
			for (int i = 0; i < rawPacketList.size(); i++) {
				AMFPacket packet = rawPacketList.get(i);
				int packetType = packet.getType();
				if (packetType == 8) {
					if (lastA == null) {
						if (packet.getSize() >= 2) {
							int byte2 = packet.getSecondByte();
							int audioCodec = FLVUtils.getAudioCodec(packet);
							if (audioCodec == 10 && byte2 != 0x01) {
								if (byte2 == 0x00) {
									lastAHeader = packet;
								}
							} else {
								lastA = packet;
							}
						}
					}
				} else if (packetType == 9) {
					if (lastV == null && packet.getSize() >= 2) {
						int byte2 = packet.getSecondByte();
						int videoCodec = FLVUtils.getVideoCodec(packet);
						if (FLVUtils.isVideoCodecConfig(packet)) {
							if (byte2 == 0) {
								lastVHeader = packet;
							}
						} else {
							lastV = packet;
						}
					}
				}
				if (lastV != null && lastA != null) {
					break;
				}
			}
			if (lastV != null && lastA != null) {
				break;
			}
			currentTC += stepTC;
		} while (currentTC <= maxTC);

		reader.setStreamPosition(savedStreamPos);

		packets[0] = lastA;
		packets[1] = lastV;
		packets[2] = lastAHeader;
		packets[3] = lastVHeader;

		return packets;

	}

	public String describe(RTPSession session, RTPRequestStatus reqStatus) {
		return describe(session, 0, reqStatus);
	}

	/**
	 * Substitutes the host, home path, application, instance and stream name into the configured
	 * session name; when no name is set, or the expanded one is empty, the stream name is used.
	 */
	private final String expandSessionName(IApplicationInstance appInstance) {
		String sessionName = rtspSessionName;
		if (sessionName != null && !sessionName.isEmpty()) {
			Map<String, String> environment = new HashMap<String, String>();
			environment.put(Base64.getChars(13*7, ""), appInstance.getVHost().getName());
			environment.put(Base64.getChars(102+116, ""), appInstance.getVHost().getHomePath());
			environment.put(Base64.getChars(458/117, ""), appInstance.getApplication().getName());
			environment.put(Base64.getChars(-9-34, ""), appInstance.getName());
			environment.put(JSON.endsWith("", 47+3), this.getStreamName());
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, environment);
		}
		if (sessionName == null || sessionName.isEmpty()) {
			sessionName = this.getStreamName();
		}
		return sessionName;
	}

	/**
	 * Same substitution for the description, but a missing description stays null and describe
	 * then omits that line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance) {
		String sessionDescription = rtspSessionDescription;
		if (sessionDescription != null) {
			Map<String, String> environment = new HashMap<String, String>();
			environment.put(JSON.endsWith("", -34-(-22)), appInstance.getVHost().getName());
			environment.put(Base64.getChars(61*59, ""), appInstance.getVHost().getHomePath());
			environment.put(Base64.getChars(681/190, ""), appInstance.getApplication().getName());
			environment.put(JSON.endsWith("", 9*59), appInstance.getName());
			environment.put(Base64.getChars(-30-43, ""), this.getStreamName());
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, environment);
		}
		return sessionDescription;
	}

	/**
	 * For MPEG-TS output only: drops all tracks and rebuilds a single stream track whose
	 * packetizer, the stream packetizer at index 0, is fed both the newest audio and the newest
	 * video packet. It returns quietly when the instance, live stream or reader is missing; a
	 * missing packetizer only logs.
	 */
	public void switchSetupToMPEGTS() {
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return;

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		int reqTimescale = -1;

		Object lock = null;
		if (this.mpegtsOut) {
			clearTracks();

			boolean live = isLive();
			IMediaStream stream = null;
			IMediaReader mediaReader = null;

			if (live) {
				if ((stream = appInstance.getStreams().getStream(getStreamName())) == null) {
					return;
				}
			} else {
				if ((mediaReader = this.mediaReader) == null) {
					return;
				}
			}

			AMFPacket[] packets = null;
			if (live) {
				packets = getLastPacketsByType(stream);
			} else {
				packets = getLastPacketsByType(mediaReader, -1.0);
			}
			AMFPacket lastA = packets[0];
			AMFPacket lastV = packets[1];
			AMFPacket lastAHeader = packets[2];
			AMFPacket lastVHeader = packets[3];

			int i = 0;

			RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, i);
			if (packetizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 1019/192) + i);
			} else {
				IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, this.getSession());
				if (packetizer == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(1283/187, "") + i);
				} else {
					JSON.endsWith("", -62-(-22));

					RTPTrack newTrack = new RTPTrack(Base64.getChars(61*55, ""));
					addTrack(newTrack);

					newTrack.setTrackType(0);
					packetizer.extractStreamInfo(newTrack, lastA, lastAHeader);
					packetizer.extractStreamInfo(newTrack, lastV, lastVHeader);
					RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(newTrack, stream, null, null, 0, reqTimescale);

					int timescale = describeInfo.getTimescale();

					newTrack.setRTPPacketizer(packetizer);
					newTrack.setTimescale(timescale);
				}
			}
		}
	}

	/**
	 * Builds the SDP for a DESCRIBE and creates the tracks to be set up. It answers 403 with null
	 * when there is no application instance and 404 when the live stream or the VOD reader is
	 * missing. Codecs come from the newest packets found, audio tracks come before video, and
	 * track numbering starts at 1, so a video-only stream gets number 1. Tracks are added with
	 * addTrack, so repeated calls replace tracks with the same id.
	 */
	public String describe(RTPSession session, int mpegtsOut, RTPRequestStatus reqStatus) {

		StringBuffer sbSDP = new StringBuffer();
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null) {
			RTSPStatics.setStatus(reqStatus, 403);
			return null;
		}

		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		boolean multicast = false;
		String host = this.rtspConnectionIpAddress;
		String af = this.defaultOriginAddressType;
		String audioMCHost = null;
		String videoMCHost = null;
		int streamPort = 0;
		int videoPort = 0;
		int audioPort = 0;
		int ttl = -1;
		// An RTP destination overrides the caller's MPEG-TS choice. For multicast it also supplies
		// the address type, hosts, TTL and any positive ports; otherwise all ports stay 0.
		if (rtpDestination != null) {
			mpegtsOut = rtpDestination.isStream() ? 1 : -1;
			multicast = rtpDestination.isMulticast();
			if (multicast) {
				af = rtpDestination.getHostType();
				host = rtpDestination.getHost();
				audioMCHost = rtpDestination.getAudioHost();
				videoMCHost = rtpDestination.getVideoHost();
				ttl = rtpDestination.getTTL();
				if (rtpDestination.getAudioPort() > 0) {
					audioPort = rtpDestination.getAudioPort();
				}
				if (rtpDestination.getVideoPort() > 0) {
					videoPort = rtpDestination.getVideoPort();
				}
				if (rtpDestination.getStreamPort() > 0) {
					streamPort = rtpDestination.getStreamPort();
				}
			}
		}

		// A positive argument forces MPEG-TS output, a negative one turns it off, and 0 falls back
		// to the configured forceMPEGTSOut value.
		if (mpegtsOut > 0) {
			this.mpegtsOut = true;
		} else if (mpegtsOut < 0) {
			this.mpegtsOut = false;
		} else {
			this.mpegtsOut = forceMPEGTSOut;
		}

		boolean live = isLive();
		IMediaStream stream = null;
		IMediaReader mediaReader = null;

		if (live) {
			if ((stream = appInstance.getStreams().getStream(getStreamName())) == null) {
				RTSPStatics.setStatus(reqStatus, 404);
				return sbSDP.length() == 0 ? null : sbSDP.toString();
			}
		} else {
			if ((mediaReader = this.mediaReader) == null) {
				RTSPStatics.setStatus(reqStatus, 404);
				return sbSDP.length() == 0 ? null : sbSDP.toString();
			}
		}

		String proto = Base64.getChars(500/79, "");
		String ttlStr = "";
		if (multicast && ttl > 0) {
			ttlStr = "" + ttl;
		}

		// Non-live streams get the reader duration in seconds, for example 90500 ms becomes 90.5.
		String duration = Base64.getChars(734/237, "");
		if (!live)
			duration = JSON.endsWith("", 49+50) + mediaReader.getDuration() / 1000.0;

		String clientSessionId = session.getSessionId();
		String sessionName = expandSessionName(appInstance);
		String sessionDescription = expandSessionDescription(appInstance);

		sbSDP.append(JSON.endsWith("", 435/69));
		sbSDP.append(Base64.getChars(53*29, "") + clientSessionId + " " + clientSessionId + Base64.getChars(51*39, "") + this.defaultOriginAddressType + " " + this.rtspOriginIpAddress + Base64.getChars(49*61, ""));

		sbSDP.append(Base64.getChars(-62-(-44), "") + sessionName + JSON.endsWith("", 51-36));
		if (sessionDescription != null) {
			sbSDP.append(Base64.getChars(47*7, "") + sessionDescription + JSON.endsWith("", 6+10));
		}

		if (host != null) {
			sbSDP.append(JSON.endsWith("", -27-27) + af + " " + host + ttlStr + Base64.getChars(405/131, ""));
		}

		sbSDP.append(Base64.getChars(20-6, ""));
		sbSDP.append(JSON.endsWith("", 21 * 11) + sdpLang + Base64.getChars(15 + 39, ""));
		sbSDP.append(Base64.getChars(-49-(-64), "") + duration + JSON.endsWith("", 3*17));

		sbSDP.append(Base64.getChars(16-(-1), ""));


		// Session-level extra lines go after the fixed session attributes and before any media
		// block.
		if (rtspExtraLines.size() > 0) {
			Iterator<RTSPExtraLine> it = rtspExtraLines.iterator();
			while (it.hasNext()) {
				RTSPExtraLine extraLine = it.next();
				if (extraLine.sdpLocation != SDPLOCATION_STREAM)
					continue;
				sbSDP.append(extraLine.line + Base64.getChars(-42-(-38), ""));
			}
		}

		AMFPacket[] packets = null;
		if (live) {
			packets = getLastPacketsByType(stream);
		} else {
			packets = getLastPacketsByType(mediaReader, -1.0);
		}

		AMFPacket lastA = packets[0];
		AMFPacket lastV = packets[1];
		AMFPacket lastAHeader = packets[2];
		AMFPacket lastVHeader = packets[3];

		int audioCodec = -1;
		if (lastA != null) {
			audioCodec = FLVUtils.getAudioCodec(lastA);
		}
		int videoCodec = -1;
		if (lastV != null) {
			videoCodec = FLVUtils.getVideoCodec(lastV);
		}

		int reqTimescale = -1;
		int i = 0;
		IRTPPacketizer pktMpeg = null;
		// MPEG-TS output describes a single stream track whose packetizer gets both audio and
		// video; the per-kind blocks below are then skipped entirely.
		if (this.mpegtsOut) {
			RTPPacketizerItem packetizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, i);
			if (packetizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.endsWith("", 1022/168) + i);
			} else {
				pktMpeg = packetizerItem.getInstance(appInstance, session);
				if (pktMpeg == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 127-34) + i);
				} else {
					String trackId = JSON.endsWith("", 2+61);

					RTPTrack newTrack = new RTPTrack(JSON.endsWith("", 792/117));
					addTrack(newTrack);

					newTrack.setTrackType(0);
					pktMpeg.extractStreamInfo(newTrack, lastA, lastAHeader);
					pktMpeg.extractStreamInfo(newTrack, lastV, lastVHeader);
					RTPDescribeInfo describeInfo = pktMpeg.getDescribeInfo(newTrack, stream, null, null, 0, reqTimescale);

					int timescale = describeInfo.getTimescale();

					newTrack.setRTPPacketizer(pktMpeg);
					newTrack.setTimescale(timescale);

					if (rtpDestination != null)
						newTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
					sbSDP.append(JSON.endsWith("", 496/102) + streamPort + " " + proto + " " + describeInfo.getSDPTypeId() + JSON.endsWith("", 120-7));
					sbSDP.append(describeInfo.getSDPStr());

					if (rtspExtraLines.size() > 0) {
						Iterator<RTSPExtraLine> it = rtspExtraLines.iterator();
						while (it.hasNext()) {
							RTSPExtraLine extraLine = it.next();
							if (extraLine.sdpLocation != SDPLOCATION_VIDEO)
								continue;
							sbSDP.append(extraLine.line + Base64.getChars(37*35, ""));
						}
					}
					sbSDP.append(Base64.getChars(83-53, "") + trackId + JSON.endsWith("", 13+40));
				}
			}
		}

		int nextTrackNum = 1;
		// Audio is described only when an audio frame was found; a missing packetizer definition
		// or instance is logged and the audio is left out of the SDP.
		if (!this.mpegtsOut && audioCodec != -1) {
			RTPPacketizerItem packetizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audioCodec);
			if (packetizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars(121+48, "") + audioCodec + Base64.getChars(346/115, "") + FLVUtils.audioCodecToString(audioCodec));
			} else {
				IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, session);
				if (packetizer == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.getChars(15+72, "") + audioCodec + JSON.endsWith("", 777/207) + FLVUtils.audioCodecToString(audioCodec));
				} else {
					String trackId = Base64.getChars(7*7, "") + nextTrackNum++;

					RTPTrack newTrack = new RTPTrack(trackId);
					addTrack(newTrack);

					newTrack.setTrackType(8);
					packetizer.extractStreamInfo(newTrack, lastA, lastAHeader);
					RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(newTrack, stream, lastA, lastAHeader, 0, reqTimescale);

					newTrack.setRTPPacketizer(pktMpeg != null ? pktMpeg : packetizer);
					newTrack.setTimescale(describeInfo.getTimescale());
					newTrack.setChannelCount(describeInfo.getChannels());

					if (rtpDestination != null)
						newTrack.setRTPWrapped(rtpDestination.isRTPWrapped());

					if (pktMpeg == null) {
						// The media line uses the multicast audio port or 0, and a per-media
						// connection line is added only when the destination names a separate
						// audio host.
						sbSDP.append(Base64.getChars(-6-41, "") + audioPort + " " + proto + " " + describeInfo.getSDPTypeId() + Base64.getChars(11*13, ""));
						if (audioMCHost != null)
							sbSDP.append(Base64.getChars(-59-(-3), "") + af + " " + audioMCHost + ttlStr + JSON.endsWith("", 37*37));
						sbSDP.append(describeInfo.getSDPStr());

						if (rtspExtraLines.size() > 0) {
							Iterator<RTSPExtraLine> it = rtspExtraLines.iterator();
							while (it.hasNext()) {
								RTSPExtraLine extraLine = it.next();
								if (extraLine.sdpLocation != SDPLOCATION_AUDIO)
									continue;
								sbSDP.append(extraLine.line + JSON.endsWith("", 49*35));
							}
						}
						sbSDP.append(JSON.endsWith("", 1475/220) + trackId + Base64.getChars(1159/211, ""));
					}
				}
			}
		}

		// Video follows the same steps as audio with the video packetizer and, when present, the
		// destination's video host and port.
		if (!this.mpegtsOut && videoCodec != -1) {
			RTPPacketizerItem packetizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodec);
			if (packetizerItem == null) {
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.getChars(53-55, "") + videoCodec + Base64.getChars(-56-(-47), "") + FLVUtils.videoCodecToString(videoCodec));
			} else {
				IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, session);
				if (packetizer == null) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", 71-39) + videoCodec + JSON.endsWith("", 45*13) + FLVUtils.videoCodecToString(videoCodec));
				} else {
					String trackId = Base64.getChars(97-88, "") + nextTrackNum++;

					RTPTrack newTrack = new RTPTrack(trackId);
					addTrack(newTrack);

					newTrack.setTrackType(9);
					packetizer.extractStreamInfo(newTrack, lastV, lastVHeader);
					RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(newTrack, stream, lastV, lastVHeader, 0, reqTimescale);

					newTrack.setRTPPacketizer(pktMpeg != null ? pktMpeg : packetizer);
					newTrack.setTimescale(describeInfo.getTimescale());

					if (rtpDestination != null)
						newTrack.setRTPWrapped(rtpDestination.isRTPWrapped());

					if (pktMpeg == null) {
						sbSDP.append(JSON.endsWith("", 1324/201) + videoPort + " " + proto + " " + describeInfo.getSDPTypeId() + Base64.getChars(14-(-14), ""));
						if (videoMCHost != null)
							sbSDP.append(Base64.getChars(89+120, "") + af + " " + videoMCHost + ttlStr + Base64.getChars(55*3, ""));
						sbSDP.append(describeInfo.getSDPStr());

						if (rtspExtraLines.size() > 0) {
							Iterator<RTSPExtraLine> it = rtspExtraLines.iterator();
							while (it.hasNext()) {
								RTSPExtraLine extraLine = it.next();
								if (extraLine.sdpLocation != SDPLOCATION_VIDEO)
									continue;
								sbSDP.append(extraLine.line + JSON.endsWith("", 17-5));
							}
						}
						sbSDP.append(JSON.endsWith("", 5*47) + trackId + Base64.getChars(-66-9, ""));
					}
				}
			}
		}

		return sbSDP.length() == 0 ? null : sbSDP.toString();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getTransportMode() {
		return transportMode;
	}

	public void setTransportMode(String transportMode) {
		this.transportMode = transportMode;
	}

	/**
	 * Maps a stream timecode to wall-clock time: the first timecode seen is pinned to
	 * startTimeMillis. For example with startTimeMillis 1000000 and a first timecode of 500, a
	 * later 1500 maps to 1001000 before the NTP conversion.
	 */
	public long getNormalizedNTPTimecode(long tc) {
		synchronized (streamLock) {
			if (firstTimecode == -1)
				firstTimecode = tc;
			tc = startTimeMillis + (tc - firstTimecode);
		}
		return SystemUtils.toNTPTime(tc);
	}

	public boolean isForceRTSPInterleaved() {
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved) {
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Builds RTP-Info only when there is no single stream track. The time comes from the newest
	 * audio packet if one exists, otherwise from the newest video packet; for a non-live stream
	 * the packets are searched from the requested start. On a missing instance, stream or reader,
	 * or on error, the returned info has no string and sequences of -1.
	 */
	public RTPInfo getRTPInfo(double start, int nextVideoSequence, int nextAudioSequence) {
		RTPInfo info = new RTPInfo();

		long tc = -1;
		try {

			if (this.getStreamTrack() == null) {
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance == null) {
					return info;
				}

				boolean live = this.isLive();
				IMediaStream stream = null;
				IMediaReader mediaReader = null;

				if (live) {
					stream = appInstance.getStreams().getStream(getStreamName());
					if (stream == null) {
						return info;
					}
				} else {
					mediaReader = this.mediaReader;
					if (mediaReader == null) {
						return info;
					}
				}

				AMFPacket[] packets = null;
				if (live) {
					packets = getLastPacketsByType(stream);
				} else {
					packets = getLastPacketsByType(mediaReader, start);
				}
				AMFPacket lastA = packets[0];
				AMFPacket lastV = packets[1];

				if (lastA != null || lastV != null) {
					tc = -1;

					if (lastV != null) {
						tc = lastV.getAbsTimecode();
					}
					if (lastA != null) {
						tc = lastA.getAbsTimecode();
					}

					if (tc >= 0) {
						info.rtpInfoString = formatRTPInfo(tc, nextVideoSequence, nextAudioSequence);
						if (lastA != null) {
							info.audioPacketSeq = lastA.getSeq();
						}
						if (lastV != null) {
							info.videoPacketSeq = lastV.getSeq();
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.endsWith("", -49-41), e);
		}

		return info;
	}

	/**
	 * Produces one entry per track, using the track's setup URL when known and its key otherwise,
	 * with the next sequence number for its kind. The RTP time is the millisecond timecode scaled
	 * to the track clock and wrapped at 2^32: 2000 ms at 90000 gives 180000, while 50000000 ms
	 * gives 4500000000, which wraps to 205032704. Returns null when there are no tracks.
	 */
	public String formatRTPInfo(long tc, int nextVideoSequence, int nextAudioSequence) {
		String rtpInfo = null;

		Iterator<String> itKey = tracks.keySet().iterator();
		while (itKey.hasNext()) {
			String key = itKey.next();
			RTPTrack track = tracks.get(key);
			if (track == null)
				continue;

			String seqStr = key;
			String url = track.getRTSPSetupURL();
			if (url != null) {
				seqStr = url;
			}

			int seq = track.isVideo() ? nextVideoSequence : nextAudioSequence;

			int timescale = track.getTimescale();

			long timescaleTC = tc * timescale / 1000;
			long range = 0x100000000L;
			long rtpTime = timescaleTC % range;

			String delimStr = rtpInfo == null ? "" : rtpInfo + "";
			rtpInfo = delimStr + Base64.getChars(115+25, "") + seqStr + JSON.endsWith("", 174/51) + seq + JSON.endsWith("", -45-18) + rtpTime;
		}

		return rtpInfo;
	}

	public String getRTSPSessionName() {
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName) {
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription() {
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription) {
		this.rtspSessionDescription = rtspSessionDescription;
	}

	public boolean isSendSDESEvents() {
		synchronized (streamLock) {
			return sendSDESEvents;
		}
	}

	public void setSendSDESEvents(boolean sendSDESEvents) {
		synchronized (streamLock) {
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut() {
		synchronized (streamLock) {
			return mpegtsOut;
		}
	}

	public void setMPEGTSOut(boolean mpegtsOut) {
		synchronized (streamLock) {
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Chooses one transport from a client's list. Each offered entry is split into protocol and
	 * type, and the joined pair becomes the lookup key for the full entry. Keys are tried in a
	 * fixed preference order for MPEG-TS or for separate tracks, combined with the unicast or
	 * multicast type, then any key with a given prefix that contains the type. If nothing matches,
	 * the first offered entry is used, or the input itself when the list was empty.
	 */
	public String transportFindBestMatch(String transportStr) {
		String bestMatch = transportStr;

		if (transportStr.indexOf("") >= 0) {
			try {
				Map<String, String> transportMap = new HashMap<String, String>();
				List<String> unMatchedTransports = new ArrayList<String>();

				String[] transports = transportStr.split(Base64.getChars(22+37, ""));
				for (int i = 0; i < transports.length; i++) {
					String tmpTransport = transports[i].trim();
					if (tmpTransport.length() > 0) {
						unMatchedTransports.add(tmpTransport);
						try {
							// A badly formed entry is logged and skipped, and the remaining
							// entries are still considered.
							String[] transportInfo = tmpTransport.split(JSON.endsWith("", 603/102));
							if (transportInfo.length >= 2) {
								String protoStr = transportInfo[0] + "";
								String typeStr = transportInfo[1];
								transportMap.put(protoStr + typeStr, tmpTransport);
							}
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars(45*11, "") + transportStr + " ", e);
						}
					}
				}

				boolean mpegtsOut = isMPEGTSOut();
				boolean multicast = false;
				if (rtpDestination != null) {
					multicast = rtpDestination.isMulticast();
				}
				String typeStr = multicast ? Base64.getChars(55*57, "") : JSON.endsWith("", 123+32);

				bestMatch = null;
				if (mpegtsOut) {
					bestMatch = transportMap.get(JSON.endsWith("", 999/185) + typeStr);
					if (bestMatch == null) {
						bestMatch = transportMap.get(JSON.endsWith("", 89+90) + typeStr);
						if (bestMatch == null) {
							bestMatch = transportMap.get(Base64.getChars(113-107, "") + typeStr);
							if (bestMatch == null) {
								bestMatch = transportMap.get(Base64.getChars(61*53, "") + typeStr);
								if (bestMatch == null) {
									bestMatch = transportMap.get(JSON.endsWith("", 41*25) + typeStr);
									if (bestMatch == null) {
										bestMatch = transportMap.get(Base64.getChars(-18-14, "") + typeStr);
									}
									if (bestMatch == null) {
										Iterator<String> it = transportMap.keySet().iterator();
										while (it.hasNext()) {
											String mapKey = it.next();
											if (mapKey.startsWith(Base64.getChars(-27-(-59), "")) && mapKey.indexOf(typeStr) >= 0) {
												bestMatch = transportMap.get(mapKey);
												break;
											}
										}
									}
								}
							}
						}
					}
				} else {
					bestMatch = transportMap.get(Base64.getChars(263/50, "") + typeStr);
					if (bestMatch == null) {
						bestMatch = transportMap.get(Base64.getChars(205/55, "") + typeStr);
						if (bestMatch == null) {
							bestMatch = transportMap.get(JSON.endsWith("", 119-45) + typeStr);
							if (bestMatch == null) {
								bestMatch = transportMap.get(Base64.getChars(59*29, "") + typeStr);
								if (bestMatch == null) {
									Iterator<String> it = transportMap.keySet().iterator();
									while (it.hasNext()) {
										String mapKey = it.next();
										if (mapKey.startsWith(Base64.getChars(716/193, "")) && mapKey.indexOf(typeStr) >= 0) {
											bestMatch = transportMap.get(mapKey);
											break;
										}
									}
								}
							}
						}
					}
				}

				if (bestMatch == null) {
					if (unMatchedTransports.size() > 0) {
						bestMatch = unMatchedTransports.get(0);
					} else {
						bestMatch = transportStr;
					}
				}

				WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.endsWith("", 41*47) + bestMatch);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 49-(-46)) + transportStr + " ", e);
			}
		}

		return bestMatch;
	}

	/**
	 * Returns channel numbers in steps of two, 0 then 2 then 4, so each caller has an even number
	 * with the next odd one free for its pair.
	 */
	public int getAutoAllocateInterleavePorts() {
		synchronized (streamLock) {
			int portNum = interleavePortCounter;
			interleavePortCounter += 2;
			return portNum;
		}
	}

	public boolean isLive() {
		return live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public IMediaReader getMediaReader() {
		return mediaReader;
	}

	public int getRTSPSessionTimeout() {
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout) {
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes) {
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	/**
	 * The first check, and any check after touch has been called, only records the time and
	 * returns false. A timeout is reported only when no touch happened since the previous check
	 * and more than timeout has passed since then; for example with a 90000 limit, checks at 0 and
	 * 95000 with no touch between them give true.
	 */
	public boolean isTimeout(long time, int timeout) {
		boolean result = false;

		long count = 0;
		synchronized (timeoutLock) {
			if (lastTouchCount < 0 || touchCount != lastTouchCount) {
				lastTouchCount = touchCount;
				lastTimeoutCheck = time;
			} else {
				result = (time - lastTimeoutCheck) > timeout;
			}
		}

		return result;
	}

	public void touch() {
		synchronized (timeoutLock) {
			touchCount++;
		}
	}

	public String getRTSPBindIpAddress() {
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null, so callers test for null only.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress) {
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress() {
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType() {
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String connectionAddresstype) {
		this.rtspConnectionAddressType = connectionAddresstype;
	}

	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String originIpAddress) {
		this.rtspOriginIpAddress = originIpAddress;
	}

	/**
	 * Backed by defaultOriginAddressType, the address type describe writes into the SDP origin
	 * line and uses for connection lines.
	 */
	public String getRTSPOriginAddressType() {
		return defaultOriginAddressType;
	}

	public void setRTSPOriginAddressType(String originAddressType) {
		this.defaultOriginAddressType = originAddressType;
	}

	public long getVODStartTimeTC() {
		synchronized (streamLock) {
			return vodStartTimeTC;
		}
	}

	public void setVODStartTimeTC(long startTimeTC) {
		synchronized (streamLock) {
			this.vodStartTimeTC = startTimeTC;
		}
	}

	public long getVODLastTimeTC() {
		synchronized (streamLock) {
			return vodLastTimeTC;
		}
	}

	public void setVODLastTimeTC(long lastTimeTC) {
		synchronized (streamLock) {
			this.vodLastTimeTC = lastTimeTC;
		}
	}

	public long getVODPlayLen() {
		synchronized (streamLock) {
			return vodPlayLen;
		}
	}

	public void setVODPlayLen(long len) {
		synchronized (streamLock) {
			this.vodPlayLen = len;
		}
	}

	public boolean isStreamStarted() {
		synchronized (streamLock) {
			return streamStarted;
		}
	}

	public boolean isRTSPAlwaysUseSDPPorts() {
		synchronized (streamLock) {
			return rtspAlwaysUseSDPPorts;
		}
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts) {
		synchronized (streamLock) {
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}


	/**
	 * Lines are appended in call order, and describe writes them in that order into the section
	 * chosen by sdpLocation.
	 */
	public void putRTSPSessionExtraLine(int sdpLocation, String line) {
		synchronized (streamLock) {
			rtspExtraLines.add(new RTPStream.RTSPExtraLine(sdpLocation, line));
		}
	}

	public void clearRTSPSessionExtraLines() {
		synchronized (streamLock) {
			rtspExtraLines.clear();
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate without holding streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines() {
		List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();

		synchronized (streamLock) {
			rtspExtraLines.addAll(this.rtspExtraLines);
		}

		return rtspExtraLines;
	}

	public RTPDestination getRTPDestination() {
		synchronized (streamLock) {
			return rtpDestination;
		}
	}

	public void setRTPDestination(RTPDestination rtpDestination) {
		synchronized (streamLock) {
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang() {
		synchronized (streamLock) {
			return sdpLang;
		}
	}

	public void setSDPLang(String sdpLang) {
		synchronized (streamLock) {
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId() {
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId) {
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay() {
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay) {
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount() {
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount) {
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut() {
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut) {
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut() {
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut) {
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate() {
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate) {
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate() {
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate) {
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets() {
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets) {
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}

	public RTPStreamContext getRTPStreamContext() {
		synchronized (streamLock) {
			return rtpStreamContext;
		}
	}

	/**
	 * A context set here is applied by initProperties after the application defaults, so it only
	 * takes effect if set before initProperties first runs.
	 */
	public void setRTPStreamContext(RTPStreamContext rtpStreamContext) {
		synchronized (streamLock) {
			this.rtpStreamContext = rtpStreamContext;
		}
	}

	public boolean isRefuseIncomingUDPConnections() {
		return refuseIncomingUDPConnections;
	}

	public void setRefuseIncomingUDPConnections(boolean refuseIncomingUDPConnections) {
		this.refuseIncomingUDPConnections = refuseIncomingUDPConnections;
	}

	public boolean isRefuseOutgoingUDPConnections() {
		return refuseOutgoingUDPConnections;
	}

	public void setRefuseOutgoingUDPConnections(boolean refuseOutgoingUDPConnections) {
		this.refuseOutgoingUDPConnections = refuseOutgoingUDPConnections;
	}

}
