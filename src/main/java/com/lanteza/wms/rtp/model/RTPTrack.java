/*
 * Keeps the state of one media track of an RTP stream and moves its packets in and out. That state
 * is the codec parameters taken from the track's attributes, the transport settings agreed at
 * setup, and the UDP ports or interleaved channels in use. Incoming packets reach two inner
 * handlers. Under the owning stream's lock, each handler touches the stream and passes the packet
 * to the depacketizer, then counts the bytes. The usual order is announce, which picks a
 * depacketizer name, then setup, which parses the transport and creates the depacketizer or picks
 * output channels. After that, record or play calls bind to open ports, and shutdown unbinds and
 * releases them. Outgoing packets go either framed onto the RTSP output stream or as UDP datagrams
 * to the cached out addresses.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor needs a track id, and the owning stream must be attached with setStream before
 * any lock-guarded accessor is used, because those accessors lock on stream.getStreamLock().
 */
public class RTPTrack
{
	// stream info params names

	public static final String STREAMINFO_SAMPLETYPE                 = "sample-type";
	public static final String STREAMINFO_TIMESCALE                  = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT               = "channel-count";

	public static final String STREAMINFO_PARAMETERSETS              = "sprop-parameter-sets";
	public static final String STREAMINFO_PARAMETERSETS_VPS          = "sprop-vps";
	public static final String STREAMINFO_PARAMETERSETS_SPS          = "sprop-sps";
	public static final String STREAMINFO_PARAMETERSETS_PPS          = "sprop-pps";

	public static final String STREAMINFO_CLIPRECT                   = "cliprect";

	public static final String STREAMINFO_CONFIG                     = "config";
	public static final String STREAMINFO_CONFIGURATION              = "configuration";
	public static final String STREAMINFO_PROFILELEVELID             = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA      = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH    = "auxiliarydatasizelength";

	public static final String STREAMINFO_CONSTANTSIZE               = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION           = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT            = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE     = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH                 = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH                = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH           = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH             = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH             = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION     = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION      = "streamstateindication";

	// sample constants
	public static final int SAMPLES_PERFRAME = 1024;

	//rtpmap types
	public static final int RTPMAPTYPE_MP3 = 14; // audio
	/**
	 * 14 is a static RTP payload number, while 96 and 97 lie in the dynamic range that a session
	 * description maps to a codec.
	 */
	public static final int RTPMAPTYPE_H264 = 96; // video
	public static final int RTPMAPTYPE_AAC = 97;  // audio

	/**
	 * Inner, non-static class, so it reads the enclosing track's current dePacketizer field each
	 * time a packet arrives rather than a copy taken at construction.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		/**
		 * The track whose stream lock, depacketizer and counters this handler uses; it is set once
		 * in the constructor.
		 */
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		@Override
		public void handleMessage(SocketAddress inputAddress, byte[] buffer, int offset, int length)
		{
			// The same stream lock guards the track's accessors, so depacketizing never overlaps a
			// codec-config or track-info change.
			RTPStream stream = track.getRTPStream();
			Object lock = stream.getStreamLock();
			synchronized (lock)
			{
				stream.touch();
				
				// dePacketizer stays null until setup creates one in publish mode, so packets that
				// arrive earlier are counted but not decoded.
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(inputAddress, track, buffer, offset, length);
			}

			// Counters are updated outside the lock, after the packet has been handled.
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			
			IMediaStream mediaStream = stream.getStream();
			
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				// Direct-message processing takes the lock again so that it cannot run at the same
				// time as another packet's depacketizing.
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized (lock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
					
				}
			}

		}
	}

	/**
	 * Follows the same path as the RTP handler, but passes packets to handleRTCPPacket so that
	 * control reports reach the depacketizer separately from media.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;

		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}

		@Override
		public void handleMessage(SocketAddress inputAddress, byte[] buffer, int offset, int length)
		{
			RTPStream stream = track.getRTPStream();
			Object lock = stream.getStreamLock();
			synchronized (lock)
			{
				stream.touch();
				
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(inputAddress, track, buffer, offset, length);
			}
			
			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			
			IMediaStream mediaStream = stream.getStream();
			
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized (lock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}

		}
	}

	// track vars
	private String							trackId					= JSON.endsWith("", 1260 / 247);
	/**
	 * Owning stream; its lock guards most fields below, and several getters fall back to its host,
	 * out host and context.
	 */
	private RTPStream						stream					= null;
	/**
	 * Track attributes keyed by name; a later addTrackInfo with the same key replaces the earlier
	 * value.
	 */
	private Map<String, String>				trackInfo				= new HashMap<String, String>();
	/**
	 * The type predicates below read 0 as a stream track, 8 as audio and 9 as video, so a new
	 * track counts as a stream track.
	 */
	private int								trackType				= 0;
	private int 							frameWidth 				= 0;
	private int 							frameHeight 			= 0;
	private int 							displayWidth 			= 0;
	private int 							displayHeight 			= 0;
	/**
	 * Created once per track and reused for UDP ports and interleaved session registration alike.
	 */
	private HandleRTPMessage				rtpMessageHandler		= new HandleRTPMessage(this);
	private HandleRTCPMessage				rtcpMessageHandler		= new HandleRTCPMessage(this);

	/**
	 * Set by setup only in publish mode, and cleared by shutdown.
	 */
	private IRTPDePacketizer				dePacketizer			= null;
	private String							dePacketizerName		= null;

	private int								timescale				= 0;
	private int								channelCount			= 1;
	private String							sampleType				= "";
	private String							announceData			= "";
	private boolean							interleaved				= false;
	private boolean							interleaveAutoAllocated = false;
	
	/**
	 * Raw codec configuration, plus the VPS, SPS and PPS units derived from it or from the track
	 * attributes.
	 */
	private byte[]							codecConfig				= null;
	private byte[]							vps						= null;
	private byte[]							sps						= null;
	private List<byte[]>					spsMulti				= null;
	private List<byte[]>					pps						= null;

	private int								samplesPerFrame			= SAMPLES_PERFRAME;

	/**
	 * setup sets this true only for a non-interleaved RTSP publish bound to a multicast address.
	 */
	private boolean							waitForFirstEnd			= true;

	private String							host					= null;
	/**
	 * When non-null, this replaces the stream's out host in getOutHost.
	 */
	private String							outHostOverride			= null;
	private long							ssrc					= 0;
	/**
	 * 1500 - 60 - 2 = 1438 bytes per packet unless changed.
	 */
	private int								maxPacketSize			= 1500 - 60 - 2;
	private int 							rtpMapType 				= -1;
	private int 							mmapType 				= -1;
	private int 							bitrate 				= -1;
	
	/**
	 * True means the next send failure will be logged; each send path clears it after logging, and
	 * bind sets it again, so at most one error is logged per bind for each channel.
	 */
	private boolean							rtpSendErrorLogged 		= true;
	private boolean							rtcpSendErrorLogged 	= true;

	private RTPPort							rtpPort 				= null;
	private RTPPort							rtcpPort 				= null;
	/**
	 * -1 means not yet known. The out numbers are the peer's ports, or the interleaved channel
	 * numbers; the in numbers are local UDP ports.
	 */
	private int								rtpOutPortNum 			= -1;
	private int								rtcpOutPortNum 			= -1;
	private int								rtpInPortNum 			= -1;
	private int								rtcpInPortNum			= -1;
	/**
	 * Multicast TTLs, overridden by connection data or a transport TTL parameter.
	 */
	private int								rtpTTL 					= 63;
	private int								rtcpTTL 				= 63;
	private int								rtpAddressCount			= 1;
	private int								rtcpAddressCount		= 1;
	/**
	 * Cleared when the transport gives only one port or channel, which stops RTCP ports from
	 * binding and drops the RTCP part from the transport reply.
	 */
	private boolean							rtcp 					= true;
	/**
	 * For MPEG-TS output, setup picks wrapped or raw from the transport profile, and bind copies
	 * the flag to the packetizer.
	 */
	private boolean							rtpWrapped 				= true;
	/**
	 * True when setup adopted the stream's RTP destination; bind then opens no ports, and the
	 * transport reply describes that destination.
	 */
	private boolean							usesRTPDestination 		= false;
	private String							rtspSetupURL 			= null;
	
	private InetSocketAddress				rtpOutAddress 			= null;
	private InetSocketAddress				rtcpOutAddress 			= null;
	
	private IRTPPacketizer					rtpPacketizer 			= null;
	
	/**
	 * True until the first profile-level-id decode has been checked, so its warnings appear at
	 * most once per track.
	 */
	private boolean 						profileLevelIdChecked 	= true;

	// stream vars
	private long							rtpInfoSeq 				= -1;
	/**
	 * Set and read only through its accessors in this class.
	 */
	private long							rtpInfoNTPTime 			= -1;
	
	/**
	 * Each track gets its own SSRC from the shared generator; stream is still null here.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	// track methods

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	// track accessors
	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Returns the stream's out host unless setOutHost stored an override, so a null override means
	 * the stream's value is used.
	 */
	public String getOutHost()
	{
		return outHostOverride == null ? stream.getOutHost() : outHostOverride;
	}

	public void setOutHost(String outHost)
	{
		outHostOverride = outHost;
	}

	/*
	 * Falls back to the stream's host when no host is set on the track
	 */
	public String getHost()
	{
		return host == null ? stream.getHost() : host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * The type is copied under the stream lock and compared outside it; the same pattern is used
	 * in isAudio, isVideo and getTrackType.
	 */
	public boolean isStreamTrack()
	{
		int trackType = 0;
		synchronized (stream.getStreamLock())
		{
			trackType = this.trackType;
		}
		return trackType == 0;
	}

	public boolean isAudio()
	{
		int trackType = 0;
		synchronized (stream.getStreamLock())
		{
			trackType = this.trackType;
		}
		
		return trackType == 8;
	}

	public boolean isVideo()
	{
		int trackType = 0;
		synchronized (stream.getStreamLock())
		{
			trackType = this.trackType;
		}
		return trackType == 9;
	}

	public int getTrackType()
	{
		int trackType = 0;
		synchronized (stream.getStreamLock())
		{
			trackType = this.trackType;
		}
		return trackType;
	}
	
	public void setTrackType(int trackType)
	{
		synchronized (stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Copies the keys under the lock, so callers can iterate without holding it while other
	 * threads add info.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keys = new ArrayList<String>();
		synchronized (stream.getStreamLock())
		{
			keys.addAll(trackInfo.keySet());
		}
		return keys;
	}

	public void addTrackInfo(String key, String value)
	{
		synchronized (stream.getStreamLock())
		{
			trackInfo.put(key, value);
		}
	}

	public String getTrackInfo(String key)
	{
		String ret = null;
		synchronized (stream.getStreamLock())
		{
			ret = trackInfo.get(key);
		}
		return ret;
	}
	
	/**
	 * Returns -1 when no media stream is attached yet; setCodecConfig and
	 * loadDimensionsFromCodecConfig depend on this id to choose a parser.
	 */
	public int getVideoCodecId()
	{
		int codecId = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			codecId = mediaStream.getPublishVideoCodecId();
		
		return codecId;
	}

	public int getAudioCodecId()
	{
		int codecId = -1;
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			codecId = mediaStream.getPublishAudioCodecId();
		
		return codecId;
	}
	
	/**
	 * Parses the video codec config with the media stream's codec id and fills all four dimensions
	 * at once. Nothing changes when the track is not video, there is no config, or parsing yields
	 * null. Callers already hold the stream lock, and Java monitors are re-entrant, so the nested
	 * synchronized block does not deadlock.
	 */
	private final void loadDimensionsFromCodecConfig()
	{
		if (isVideo() && codecConfig != null)
		{
			ICodecConfigInfoVideo codecConfigInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
			if (codecConfigInfoVideo != null)
			{
				synchronized (stream.getStreamLock())
				{
					frameWidth = codecConfigInfoVideo.getFrameWidth();
					frameHeight = codecConfigInfoVideo.getFrameHeight();
					displayWidth = codecConfigInfoVideo.getDisplayWidth();
					displayHeight = codecConfigInfoVideo.getDisplayHeight();
				}
			}
		}
			
	}

	/**
	 * Loads dimensions lazily on first use. When the display width stays 0 it falls back to the
	 * frame width; for example, display 0 and frame 1280 returns 1280.
	 */
	public int getDisplayWidth()
	{
		int dw = 0;
		synchronized (stream.getStreamLock())
		{
			if (displayWidth <= 0)
				loadDimensionsFromCodecConfig();
			
			dw = displayWidth > 0 ? displayWidth : frameWidth;
		}
		return dw;
	}

	/**
	 * Returns 0 when no usable codec config has been set yet, because the lazy load leaves the
	 * field unchanged.
	 */
	public int getFrameWidth()
	{
		int w = 0;
		synchronized (stream.getStreamLock())
		{
			if (frameWidth <= 0)
				loadDimensionsFromCodecConfig();
			w = frameWidth;
		}
		return w;
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized (stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		synchronized (stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}

	public int getDisplayHeight()
	{
		int dh = 0;
		synchronized (stream.getStreamLock())
		{
			if (displayHeight <= 0)
				loadDimensionsFromCodecConfig();
			
			dh = displayHeight > 0 ? displayHeight : frameHeight;
		}
		return dh;
	}

	public int getFrameHeight()
	{
		int h = 0;
		synchronized (stream.getStreamLock())
		{
			if (frameHeight <= 0)
				loadDimensionsFromCodecConfig();
			h = frameHeight;
		}
		return h;
	}

	public void setDisplayHeight(int displayHeight)
	{
		synchronized (stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		synchronized (stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	/**
	 * Reports only whether a config array is present, not whether it parsed.
	 */
	public boolean isCodecConfig()
	{
		boolean codecConfig = false;
		synchronized (stream.getStreamLock())
		{
			codecConfig = this.codecConfig != null;
		}
		return codecConfig;
	}

	/**
	 * Returns the stored array itself, so a caller that modifies it changes the track's copy.
	 */
	public byte[] getVPS()
	{
		byte[] vps = null;
		synchronized (stream.getStreamLock())
		{
			vps = this.vps;
		}
		return vps;
	}

	public byte[] getSPS()
	{
		byte[] sps = null;
		synchronized (stream.getStreamLock())
		{
			sps = this.sps;
		}
		return sps;
	}

	public List<byte[]> getSPSMulti()
	{
		List<byte[]> spss = null;
		synchronized (stream.getStreamLock())
		{
			spss = this.spsMulti;
		}
		return spss;
	}

	public List<byte[]> getPPS()
	{
		List<byte[]> pps = null;
		synchronized (stream.getStreamLock())
		{
			pps = this.pps;
		}
		return pps;
	}
	
	public byte[] getCodecConfig()
	{
		byte[] codecConfig = null;
		synchronized (stream.getStreamLock())
		{
			codecConfig = this.codecConfig;
		}
		return codecConfig;
	}

	/**
	 * Replacing the config first clears sps and pps, then derives them again. Codec id 12 is
	 * parsed as HVCC and any other id as AVCC. If parsing returns null, both stay null. vps and
	 * spsMulti are not touched here.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized (stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			pps=null;
			sps=null;
			if (this.codecConfig != null)
			{
				H264CodecConfigParts configParts = null;
				
				// codec id 12 carries an HVCC config
				if (getVideoCodecId() == 12)
				{
					configParts = H265Utils.breakApartHVCC(this.codecConfig, 0, this.codecConfig.length);
				}
				else
				{
					configParts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				}
				
				if (configParts != null)
				{
					pps = configParts.ppss;
					sps = configParts.sps;
				}
			}
		}
	}

	/**
	 * Returns null when the attribute is absent; otherwise it returns the attribute's hex text
	 * decoded to bytes.
	 */
	public byte[] getConfigBytes()
	{
		byte[] decoded = null;
		String hexStr = getTrackInfo(JSON.endsWith("", -66 - 3));
		if (hexStr != null)
		{
			decoded = BufferUtils.decodeHexString(hexStr);
		}
		return decoded;
	}

	/**
	 * Hex-decodes the profile-level-id attribute unless the stream says to ignore it; a decode
	 * failure returns null. The first successful decode is checked once. With 3 bytes, byte 0 is
	 * the profile and byte 2 the level; for example, 42 E0 1F gives profile 66 and level 31. Any
	 * other length triggers a length warning. A failed check only logs a warning, and the decoded
	 * bytes are still returned.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] decoded = null;
		String hexStr = getTrackInfo(JSON.endsWith("", 46 - 37));
		RTPStream rtpStream = getStream();
		// With no stream attached, the value is treated as not ignored.
		boolean ignoreProfileLevelId = rtpStream == null ? false : rtpStream.isRTPIgnoreProfileLevelId();

		if (!ignoreProfileLevelId && hexStr != null)
		{			
			try
			{
				decoded = BufferUtils.decodeHexString(hexStr.replace("", "").replace("", ""));
			}
			catch(Exception e)
			{
				decoded = null;
			}
			
			if (decoded != null && profileLevelIdChecked)
			{
				// The flag is cleared before the checks, so a later call skips the validation even
				// if this one only logged warnings.
				profileLevelIdChecked =false;
				
				if (decoded.length == 3)
				{
					// Masking with 0xFF turns the signed byte into 0..255 before validation.
					int profile = decoded[0] & 0xFF;
					int level = decoded[2] & 0xFF;
					boolean isValidProfile = H264Utils.isValidProfile(profile);
					boolean isValidLevel = H264Utils.isValidLevel(level);

					if (!isValidProfile)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.getChars(-29 - 29, "")+profile+Base64.getChars(25 * 47, "")+BufferUtils.encodeHexString(decoded));
			
					if (!isValidLevel)
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.getChars(91 + 74, "")+level+JSON.endsWith("", 468 / 118)+BufferUtils.encodeHexString(decoded));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.getChars(43 - 19, "")+BufferUtils.encodeHexString(decoded));
				}
			}
		}
		return decoded;
	}
	
	/**
	 * Builds codecConfig and parameter sets from the track attributes. For video, it first tries
	 * the combined Base64 parameter-set list and then the separate VPS, SPS and PPS lists; a
	 * complete second set replaces the first result. For audio, a Base64 config is used when the
	 * sample type matches, and a hex config, when present, takes precedence. codecConfig is stored
	 * only if something was found, but for video vps, sps, spsMulti and pps are always
	 * overwritten. The host, TTL and address count are then read from connection data.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;
		byte[] vps = null;
		byte[] sps = null;
		List<byte[]> spsMulti = null;
		List<byte[]> pps = null;

		
		if (isVideo())
		{
			if (codecConfig == null)
			{
				// first try the H.264 parameter sets
				String parameterSetsStr = getTrackInfo(JSON.endsWith("", 756 / 165));
				
				// When the stream is set to ignore the combined parameter-set attribute, parsing
				// starts directly with the separate lists.
				if (stream.isRTPIgnoreSPropParameterSets())
					parameterSetsStr = null;
				
				if(parameterSetsStr != null)
				{
					String[] parameterSets = parameterSetsStr.split(JSON.endsWith("", 923 / 212));
					
					int ppsCount = 0;
					
					for(int i=0; i<parameterSets.length;i++)
					{
						if (parameterSets[i].trim().length() > 0)
						{
							byte[] nalUnit = Base64.decode(parameterSets[i].trim());
							if (nalUnit != null)
							{
								// The low five bits of an H.264 NAL header give its type; for
								// example, 0x67 & 0x1F = 7, which marks an SPS, and 8 marks a PPS.
								int naluType = nalUnit[0] & 0x1F;
									
								if ( naluType == 7)
								{
									// When several SPS units appear, the last one becomes sps,
									// while all are kept in order in spsMulti.
									sps = nalUnit;
									if (spsMulti == null)
										spsMulti = new ArrayList<byte[]>();
									spsMulti.add(nalUnit);
								}
								else if ( naluType == 8)
								{
									if (pps == null)
										pps = new ArrayList<byte[]>();
									pps.add(nalUnit);
									ppsCount++;
								}
							}
						}
					}
					
					// An AVCC-style config needs at least one SPS and one PPS; otherwise only
					// warnings are logged and no config comes from this list.
					if (sps != null && ppsCount > 0)
					{
						// build codec config from the sps and pps
						try
						{
							// A build failure is logged, and codecConfig stays null, so the
							// VPS/SPS/PPS path or the stored config can still apply.
							codecConfig = RTPUtils.formatH264CodecConfig(sps, pps, getProfileLevelIdBytes());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.endsWith("", 1337 / 231), e);
						}
					}
					else
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.getChars(41 + 126, ""));
						
						if (pps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.endsWith("", 8 + 8));
						else if (pps.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.getChars(850 / 130, ""));							
					}
				}
					
				// then try the vps, sps and pps parameter sets
				String vpsStr = getTrackInfo(JSON.endsWith("", 23 * 19));
				// Second source: three separate attributes, all of which must be present before
				// any of them is decoded.
				String spsStr = getTrackInfo(JSON.endsWith("", -52 - -23));
				String ppsStr = getTrackInfo(JSON.endsWith("", 41 + 81));
				
				if(vpsStr != null && spsStr != null && ppsStr != null)
				{
					RTPPacketCodecConfigInfo fullCodecConfig = new RTPPacketCodecConfigInfo();
					
					// load vps
					fullCodecConfig.vps = Base64.decode(vpsStr);
						
					// load spss
					if(spsStr != null)
					{
						String[] parameterSets = spsStr.split(Base64.getChars(33 * 49, ""));
						
						for(int i=0; i<parameterSets.length;i++)
						{
							if (parameterSets[i].trim().length() > 0)
							{
								byte[] nalUnit = Base64.decode(parameterSets[i].trim());
								if (nalUnit != null)
								{
									// the first sps is also kept on its own
									if (fullCodecConfig.psps == null)
									{
										fullCodecConfig.psps =new ArrayList<byte[]>();
										fullCodecConfig.sps = nalUnit;
									}
									fullCodecConfig.psps.add(nalUnit);
								}
							}
						}
					}

					// load ppss
					if(ppsStr != null)
					{
						String[] parameterSets = ppsStr.split(Base64.getChars(50 - -24, ""));
						
						for(int i=0; i<parameterSets.length;i++)
						{
							if (parameterSets[i].trim().length() > 0)
							{
								byte[] nalUnit = Base64.decode(parameterSets[i].trim());
								if (nalUnit != null)
								{
									if (fullCodecConfig.ppss == null)
										fullCodecConfig.ppss =new ArrayList<byte[]>();
									fullCodecConfig.ppss.add(nalUnit);
								}
							}
						}
					}
					
											
					// Only when VPS, SPS and PPS all decoded do the HVCC config and its units
					// replace the H.264 results.
					if (fullCodecConfig.vps != null && fullCodecConfig.sps != null && fullCodecConfig.psps != null && fullCodecConfig.ppss != null)
					{
						// build codec config from the vps sps pps parameter sets
						codecConfig = H265Utils.codecConfigInfoToHVCC(fullCodecConfig);
						vps = fullCodecConfig.vps;
						sps = fullCodecConfig.sps;
						spsMulti = fullCodecConfig.psps;
						pps = fullCodecConfig.ppss;
					}
				}
			}
		}
		else if (isAudio())
		{
			// Audio config comes from Base64 only when the sample-type attribute matches a
			// specific name, compared without regard to case.
			String infoValue = getTrackInfo(Base64.getChars(-15 - 20, ""));
			if (infoValue != null)
			{
				if (infoValue.equalsIgnoreCase(JSON.endsWith("", 42 + 42)))
				{
					String base64ConfigStr = getTrackInfo(JSON.endsWith("", 446 / 148));
					if (base64ConfigStr != null)
					{
						codecConfig = Base64.decode(base64ConfigStr);
					}
				}
			}
			
			// A hex config attribute, when present, overrides the Base64 result found above.
			String hexStr = getTrackInfo(JSON.endsWith("", 45 * 17));
			if (hexStr != null)
				codecConfig = BufferUtils.decodeHexString(hexStr);
		}
		
		// When nothing was found, the previously stored codecConfig is kept.
		if (codecConfig != null)
			this.codecConfig = codecConfig;
		
		// For video, these fields are replaced even with null, so a failed parse clears units set
		// by an earlier parse.
		if (isVideo())
		{
			this.vps = vps;
			this.sps = sps;
			this.spsMulti = spsMulti;
			this.pps = pps;
		}
		
		{
			// A track-level connection attribute takes precedence over the stream-level one.
			String addressInfo = getTrackInfo(JSON.endsWith("", 37 - -42));
			if (addressInfo == null)
				addressInfo = getStream().getStreamInfo(Base64.getChars(33 * 35, ""));
			if (addressInfo != null)
			{
				// third part holds the host, optionally followed by ttl and address count
				String[] parts = addressInfo.split(Base64.getChars(985 / 179, ""));
				if (parts.length >= 3)
				{
					String hostPart = parts[2];
					
					if (hostPart.indexOf("") >= 0)
					{
						String[] hostArray = hostPart.split("");
						if (hostArray.length > 0)
							host = hostArray[0];
						// The second sub-field is a TTL applied to both RTP and RTCP; a negative
						// or unparsable value leaves the TTLs unchanged.
						if (hostArray.length > 1)
						{
							int ttl = -1;
							try
							{
								ttl = Integer.parseInt(hostArray[1]);
							}
							catch(Exception e)
							{
							}
							if (ttl >= 0)
							{
								rtpTTL=ttl;
								rtcpTTL=ttl;
							}
						}
						// The third sub-field sets both address counts; for example, host, 16 and
						// 2 give TTL 16 and address count 2.
						if (hostArray.length > 2)
						{
							int addrCount = -1;
							try {addrCount = Integer.parseInt(hostArray[2]);}catch(Exception e){}
							if (addrCount >= 0)
							{
								rtpAddressCount=addrCount;
								rtcpAddressCount=addrCount;
							}
						}
					}
					else
					{
						host = hostPart;
					}
				}
			}
		}
		
	}

	/**
	 * Out port accessors synchronize on the track itself, not on the stream lock that guards the
	 * other fields.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return this.rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return this.rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}

	public IVHost getVHost()
	{
		return stream.getVHost();
	}

	/**
	 * Returns null when the stream has no vhost; bind, unbind and addPorts call methods on the
	 * result without checking it.
	 */
	public RTPContext getRTPContext()
	{
		RTPContext rtpContext = null;
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			rtpContext = vhost.getRTPContext();
		return rtpContext;
	}
	
	// RTPPort methods
	public void bind()
	{
		// bind always passes rtpWrapped to the packetizer, even when no socket is opened.
		IRTPPacketizer rtpPacketizer = getRTPPacketizer();
		if (rtpPacketizer != null)
		{
			rtpPacketizer.setRTPWrapped(rtpWrapped);
		}
		
		// An adopted RTP destination or an interleaved transport needs no local sockets, so bind
		// only resets the error-log flags.
		if (!usesRTPDestination && !interleaved)
		{
			String bindAddress = resolveBindAddress();

			String outHost = getOutHost();
			if (outHost == null)
				outHost = getRTPStream().getOutHost();

			boolean isMulticast = false;
			
			// When publishing, multicast is judged from the local bind address; when playing, from
			// the destination host.
			if (getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			else
				isMulticast = NetworkUtils.isAddressMulticast(outHost);
			
			// Unicast tracks without a local port acquire a pair from the context, with RTCP on
			// the next number; for example, 6970 gives RTCP 6971.
			if (!isMulticast && rtpInPortNum < 0)
			{
				int rtpPort = -1;
				rtpPort = getRTPContext().acquireUDPPortPair();
				rtpInPortNum = rtpPort;
				rtcpInPortNum = rtpPort + 1;
			}
			// Bind type 1 is used when publishing, and 2 otherwise.
			int bindType = getRTPStream().isModePublish() ? 1 : 2;
			// Existing port objects are reused, but handler, TTL and address count are applied
			// again on every bind.
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress, rtpInPortNum, outHost, rtpOutPortNum, isMulticast);
				rtpPort.setTrack(this);
			}
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(bindType);
			}
			// RTCP is bound only while RTCP is enabled; a transport with a single port turns it
			// off.
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, outHost, rtcpOutPortNum, isMulticast);
					rtcpPort.setTrack(this);
				}
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(bindType);
				}				
			}
		}
		
		rtpSendErrorLogged = true;
		rtcpSendErrorLogged = true;
	}
	
	
	/**
	 * Shuts down both ports and then returns the local port numbers to the context. An even RTP
	 * port with RTCP directly above is released as one pair; for example, 5000/5001 makes one
	 * call. Any other layout, such as 5001/5002, releases each number separately.
	 */
	public void unbind()
	{
		if (rtpPort != null)
		{
			rtpPort.shutdown();
		}
		rtpPort = null;
		
		if (rtcpPort != null)
		{
			rtcpPort.shutdown();
		}
		rtcpPort = null;
		
		if (rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
			
			if (rtpInPortNum % 2 == 0 && rtpInPortNum + 1 == rtcpInPortNum)
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		// Resetting to -1 lets a later addPorts or bind acquire fresh ports.
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}

	/**
	 * The depacketizer is shut down with this track before its reference is dropped, after the
	 * ports are closed.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		
		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		
		dePacketizer = null;
	}


	/**
	 * For a multicast host or a non-RTSP stream, the track host is the bind address; otherwise the
	 * stream's RTSP bind IP is used. The result can be null.
	 */
	private final String resolveBindAddress()
	{
		String bindAddress = null;
		boolean isMulticast = false;
		
		String host = getHost();
		if (host != null && host.length()>0)
			isMulticast = NetworkUtils.isAddressMulticast(host);
		
		if (isMulticast || !stream.isRTSP())
		{
			bindAddress = getHost();
		}
		else
		{
			// bind address
			bindAddress = stream.getRTSPBindIpAddress();
		}					
		
		return bindAddress;
	}
	
	/**
	 * Does nothing when either local port is already positive. A value of 0 does not count as set,
	 * which setup relies on to force a new pair.
	 */
	public void addPorts()
	{
		if ((rtpInPortNum > 0 || rtcpInPortNum > 0))
			return;
		
		int rtpPort = -1;
		int rtcpPort = -1;
		rtpPort = getRTPContext().acquireUDPPortPair();
		rtcpPort = rtpPort + 1;
		rtpInPortNum = rtpPort;
		rtcpInPortNum = rtcpPort;
	}
	
	/**
	 * These setters bypass the stream lock; bind and unbind read the fields directly.
	 */
	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}

	public int getRTPInPortNum()
	{
		return this.rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return this.rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return this.rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return this.rtcpPort;
	}
	
	// RTPSession methods
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		// Only interleaved tracks register, keyed by their RTP and RTCP channel numbers, so that
		// framed packets on the session reach this track's handlers.
		if (interleaved)
		{
			rtmpSessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			rtmpSessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		rtmpSessionInfo.clearRTPInterleaveHandler();
	}
	
	/**
	 * Ports are bound only when this is not a client response.
	 */
	public void record(RTPRequestStatus status, boolean clientResponse)
	{
		if (!clientResponse)
		{
			bind();
		}
	}

	public void play(RTPRequestStatus status, boolean clientResponse)
	{
		if (!clientResponse)
			bind();
	}
	
	/**
	 * Pausing leaves ports and depacketizer untouched.
	 */
	public void pause(RTPRequestStatus requestStatus)
	{
		
	}
	
	
	// init track
	public int getTimescale()
	{
		int timescale = 0;
		synchronized (stream.getStreamLock())
		{
			timescale = this.timescale;
		}
		
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		synchronized (stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		int channelCount = 0;
		synchronized (stream.getStreamLock())
		{
			channelCount = this.channelCount;
		}
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		synchronized (stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String sampleType = null;
		synchronized (stream.getStreamLock())
		{
			sampleType = this.sampleType;
		}
		return sampleType;
	}

	public void setSampleType(String sampleType)
	{
		synchronized (stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return this.stream;
	}

	/**
	 * Drops the port references without shutting them down, and keeps the local port numbers for
	 * reuse.
	 */
	public void clearPorts()
	{
		synchronized (stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}		
	}
	
	/**
	 * Parses the chosen transport's parameters, then, under the stream lock, either creates the
	 * depacketizer when publishing or prepares output for play, and finally reserves local ports
	 * when needed. Errors in the locked part are caught without logging, while errors during
	 * parsing are logged.
	 */
	public void setup(RTPRequestStatus status, String transportStr)
	{
		try
		{
			String transport = null;
			
			boolean isTrackMulticast = false;
			if (transportStr != null)
			{
				
				String[] transportArray = getRTPStream().transportFindBestMatch(transportStr).split(JSON.endsWith("", 94 - 80));
				for(int i=0; i<transportArray.length;i++)
				{
					String transportVar = transportArray[i].trim();
					if (transportVar.length() > 0)
					{
						// The first non-empty entry is kept as the transport profile, which later
						// drives the raw-or-wrapped and auto-interleave choices.
						if (i==0)
							transport = transportVar;
						
						// Prefix matches set the multicast flag; when both forms appear, the later
						// entry wins.
						if (transportVar.startsWith(Base64.getChars(90 + 5, "")))
						{
							isTrackMulticast = true;
						}
						else if (transportVar.startsWith(JSON.endsWith("", 37 - 31)))
						{
							isTrackMulticast = false;
						}
						else if (transportVar.startsWith(Base64.getChars(33 * 5, "")))
						{
							// Trailing options are cut off, the value after the separator is
							// taken, and it is split into port numbers; a single number means RTP
							// only.
							int pos = transportVar.indexOf("");
							if (pos >= 0)
								transportVar = transportVar.substring(0,pos);
								
							int posEq = transportVar.indexOf("");
							
							if (posEq < 0)								
								posEq = transportVar.indexOf("");
							
							if (posEq >= 0)
							{
								transportVar = transportVar.substring(posEq+1);
								String[] port = transportVar.split(JSON.endsWith("", 27 * 3));
								if (port.length >= 2)
								{
									try
									{
										// If the second number fails to parse, rtpOutPortNum keeps
										// the first value and rtcpOutPortNum is unchanged.
										this.rtpOutPortNum = Integer.parseInt(port[0]);
										this.rtcpOutPortNum = Integer.parseInt(port[1]);
									}
									catch(Exception e)
									{
										
									}
								}
								else if (port.length >= 1)
								{
									// only rtp port, rtcp disabled
									try
									{
										this.rtpOutPortNum = Integer.parseInt(port[0]);
										setRTCP(false);

									}
									catch(Exception e)
									{
										
									}
								}
							}
						}
						else if (transportVar.startsWith(JSON.endsWith("", 39 * 37)))
						{
							// A TTL parameter sets both TTLs, but only when it parses to a
							// positive number.
							int pos = transportVar.indexOf("");
							// parse ttl
							if (pos >= 0)
							{
								transportVar = transportVar.substring(pos+1);
								
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(transportVar);
								}
								catch(Exception e)
								{}

								if (ttl > 0)
								{
									rtpTTL=ttl;
									rtcpTTL=ttl;
								}
							}
						}						
						else if (transportVar.startsWith(Base64.getChars(53 * 41, "40+esnfescc5")))
						{
							// The track becomes interleaved as soon as the prefix matches, even if
							// no channel numbers follow.
							interleaved = true;
							int pos = transportVar.indexOf("");
							
							if (pos < 0)
								pos = transportVar.indexOf("");
							
							// parse interleaved port
							if (pos >= 0)
							{
								transportVar = transportVar.substring(pos+1);
								String[] port = transportVar.split(Base64.getChars(27 * 27, ""));
								
								if (port.length >= 2)
								{
									try
									{
										this.rtpOutPortNum = Integer.parseInt(port[0]);
										this.rtcpOutPortNum = Integer.parseInt(port[1]);
									}
									catch(Exception e)
									{
										
									}
								}
								else if (port.length >= 1)
								{
									// only rtp port, rtcp disabled
									try
									{
										this.rtpOutPortNum = Integer.parseInt(port[0]);
										setRTCP(false);

									}
									catch(Exception e)
									{
										
									}
								}
							}
						}
					}
				}
			}
			
			
			RTPContext rtpContext = getRTPStream().getRTPContext();
			
			// Exceptions inside the locked block are caught here without logging, so setup still
			// returns normally.
			try
			{
				synchronized (stream.getStreamLock())
				{

					// create depacketizer for a publish request
					if (getRTPStream().isModePublish())
					{
						RTPDePacketizerItem rtpdePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							String bindAddress = resolveBindAddress();
							boolean isBindMulticast = false;
							if (bindAddress != null)
								isBindMulticast = NetworkUtils.isAddressMulticast(bindAddress);
							// Waiting for the first end is enabled only for a non-interleaved bind
							// to a multicast address.
							setWaitForFirstEnd(!isInterleaved() && isBindMulticast);
						}
						
						if (rtpdePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpdePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.endsWith("", -26 - -27) + getSampleType() + "");
						
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}	
					else if (transport != null)
					{
						
						// determine out port numbers
						RTPStream rtpStream = getRTPStream();
						// The stream's RTP destination is kept only when its multicast flag
						// matches the transport's; otherwise it is cleared on the stream.
						RTPDestination rtpDestination = rtpStream.getRTPDestination();
						if (rtpDestination != null)
						{
							if (isTrackMulticast != rtpDestination.isMulticast())
							{
								// the RTP destination does not match the transport, drop it
								rtpDestination = null;
								rtpStream.setRTPDestination(rtpDestination);
							}
							else
							{
								usesRTPDestination = true;
								// set track ttls
								if (rtpDestination.isMulticast())
								{
									getRTPPort().setTTL(rtpDestination.getTTL());
									getRTCPPort().setTTL(rtpDestination.getTTL());									
								}
							}
						}
						
							
						if (!usesRTPDestination)
						{	
							// set data format rtp or udp
							if (rtpStream.isMPEGTSOut())
							{
								if (transport.startsWith(JSON.endsWith("", 53 + 37)))
									rtpWrapped = false;
								else if (transport.startsWith(Base64.getChars(-62 - 45, "")))
									rtpWrapped = true;
							}
							
							// auto-allocate interleave ports
							if (transport.endsWith(Base64.getChars(61 * 49, "")) && !interleaved)
							{
								int interleavePort = getRTPStream().getAutoAllocateInterleavePorts();
								interleaved = true;
								interleaveAutoAllocated=true;
								rtpOutPortNum = interleavePort;
								rtcpOutPortNum = interleavePort+1;
							}
						}

					}
					
					// bind a port

					if (!usesRTPDestination && !interleaved)
					{
						boolean isMulticast = false;
						
						String host = getHost();
						if (host != null && host.length()>0)
							isMulticast = NetworkUtils.isAddressMulticast(host);

						// For unicast RTSP not limited to the SDP ports, the local ports are set
						// to 0 so that addPorts acquires a new pair.
						if (!isMulticast && (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts()))
						{
							// drop the current ports so new ones are acquired
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}
						
						addPorts();
					}
					
				} // lock
			}
			catch (Exception e)
			{
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.endsWith("", 308 / 96), e);
		}		
	}
	
	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer dePacketizer = null;
		synchronized (stream.getStreamLock())
		{
			dePacketizer = this.dePacketizer;
		}
		return dePacketizer;
	}

	public String getRTPDePacketizerName()
	{
		String dePacketizerName = null;
		synchronized (stream.getStreamLock())
		{
			dePacketizerName = this.dePacketizerName;
		}
		return dePacketizerName;
	}

	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}
	
	/**
	 * Resolves the depacketizer name from the context when none was set. If it is still null, the
	 * request status becomes 461, the RTSP code for an unsupported transport.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			
			if (dePacketizerName == null)
				RTSPStatics.setStatus(status, 461, Base64.getChars(79 - 22, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.getChars(59 - -56, ""), e);
		}		
	}
	
	/**
	 * Builds the transport reply from the best-matching request entry. It adds the adopted
	 * destination, the auto-allocated channels, or the local ports, and in mode 1 it also adds the
	 * SSRC as uppercase hex.
	 */
	public String getTransportStr(String requestedTransport)
	{
		RTPStream rtpStream = getRTPStream();
		
		String ret = "";
		
		ret = rtpStream.transportFindBestMatch(requestedTransport);

		String ssrcStr = "";
		if (rtpStream.getMode() == 1)
		{
			String str = Long.toHexString(getSSRC());
			while(str.length()<8)
				str = "" + str;
			str = str.toUpperCase();
			ssrcStr=Base64.getChars(29 * 63, "")+str;
		}
		
		if (usesRTPDestination)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				// A stream-level destination uses one host and port; otherwise the video or audio
				// host and port are chosen by track type, with RTCP on port + 1.
				String destinationStr = rtpDestination.isStream() ? rtpDestination.getHost() : isVideo() ? rtpDestination.getVideoHost() : rtpDestination.getAudioHost();
				int destinationPortInt = rtpDestination.isStream() ? rtpDestination.getStreamPort() : isVideo() ? rtpDestination.getVideoPort() : rtpDestination.getAudioPort();
				
				ret=ret+JSON.endsWith("", 29 * 63)+destinationStr+JSON.endsWith("", 475 / 97)+destinationPortInt+""+(destinationPortInt+1)+JSON.endsWith("", 63 + 51)+rtpDestination.getTTL()+ssrcStr;
			}
		}
		else if (interleaveAutoAllocated)
		{
			// The RTCP channel is added only while RTCP is enabled.
			ret = ret+JSON.endsWith("", 111 - 59)+rtpOutPortNum+(isRTCP() ? "" + rtcpOutPortNum : "")+ssrcStr;
		}
		else if (!interleaved)
		{
			// When the stream has no RTSP connection address, or it equals one fixed value, the
			// track host is reported instead.
			String connectionAddress = getStream().getRTSPConnectionIpAddress();			
			if (connectionAddress == null)
				connectionAddress = getHost();
			else if (connectionAddress.equals(JSON.endsWith("", 1472 / 224)))
				connectionAddress = getHost();

			// For a non-interleaved track, the reply reports the local in ports, with RTCP only
			// while enabled.
			ret = ret+Base64.getChars(37 - 35, "")+connectionAddress+JSON.endsWith("", 9 * 7)+getRTPInPortNum()+(isRTCP() ? "" + getRTCPInPortNum() : "")+ssrcStr;
		}

		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.getChars(30 - -26, "")+ret);

		return ret;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized (stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean i = false;
		synchronized (stream.getStreamLock())
		{
			i = this.interleaved;
		}
		return i;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	public void checkSendMetadata(long timecode)
	{
		stream.checkSendMetadata(timecode, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}
	
	public void setSSRC(long ssrc)
	{
		this.ssrc=ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}
	
	public int getMMapType()
	{
		return mmapType;
	}

	public void setMMapType(int mMapType)
	{
		this.mmapType = mMapType;
	}
	
	/**
	 * A positive MPEG-TS bitrate on the stream overrides the track's own value; for example,
	 * 500000 with a stream audio bitrate of 128000 returns 128000.
	 */
	public int getBitrate()
	{
		int bitrate = this.bitrate;
		
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			if (isAudio())
			{
				int mpegtsBitrate = rtpStream.getMPEGTSAudioBitrate();
				if (mpegtsBitrate > 0)
					bitrate = mpegtsBitrate;
			}
			else if (isVideo())
			{
				int mpegtsBitrate = rtpStream.getMPEGTSVideoBitrate();
				if (mpegtsBitrate > 0)
					bitrate = mpegtsBitrate;
			}
		}
	
		return bitrate;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Built once from the stream's out host and then cached; with no positive out port it stays
	 * null and is retried on the next call. Port changes after caching are not picked up.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String outHost = getRTPStream().getOutHost();
			int rtpOutPortNum = getRTPOutPortNum();
			
			if (rtpOutPortNum > 0)
				rtpOutAddress = new InetSocketAddress(outHost, rtpOutPortNum);
		}
		
		return rtpOutAddress;
	}

	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String outHost = getRTPStream().getOutHost();
			int rtcpOutPortNum = getRTCPOutPortNum();
			
			if (rtcpOutPortNum > 0)
				rtcpOutAddress = new InetSocketAddress(outHost, rtcpOutPortNum);
		}
		
		return rtcpOutAddress;
	}
		
	/**
	 * Interleaved packets get a 4-byte header: '$', the channel number masked to 7 bits, and two
	 * bytes of length, followed by the payload. For example, channel 130 is sent as 2.
	 */
	public void sendRTPMessage(OutputStream oStream, byte[] buffer, int offset, int size)
	{
		if (interleaved)
		{
			try
			{
				// send interleaved rtp over rtsp
				byte[] interleaveWriteData = new byte[4];
				interleaveWriteData[0] = '$';
				interleaveWriteData[1] = (byte) (rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(size, interleaveWriteData, 2, 2);
				oStream.write(interleaveWriteData, 0, interleaveWriteData.length);
				oStream.write(buffer, offset, size);
			}
			catch(Exception e)
			{
				// Only the first failure after each bind is logged.
				if (rtpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.getChars(78 + 122, ""), e);
				
				rtpSendErrorLogged = false;
			}
		}
		else
		{
			// With no out address, nothing is sent, but the counters below still advance.
			InetSocketAddress rtpAddress = getRTPOutAddress();
			
			if (rtpAddress != null)
			{
				// send rtp over udp
				getRTPPort().sendResponse(buffer, offset, size, rtpAddress);
			}			
		}
		
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(size, 1);
		
		IMediaStream mediaStream = stream.getStream();
		
		if (mediaStream != null)
		{
			mediaStream.getMediaIOPerformance().incrementMessagesOut(size, 1);
		}
		
	}
	
	/**
	 * Returns the bytes written only on the interleaved path, for example 4 + 100 = 104; UDP sends
	 * return 0.
	 */
	public int sendRCTPMessage(OutputStream oStream, byte[] buffer, int offset, int size)
	{
		int bytesWritten = 0;
		if (interleaved)
		{
			try
			{
				// send interleaved rtcp over rtsp
				byte[] interleaveWriteData = new byte[4];
				interleaveWriteData[0] = '$';
				interleaveWriteData[1] = (byte) (rtcpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(size, interleaveWriteData, 2, 2);
				oStream.write(interleaveWriteData, 0, interleaveWriteData.length);
				oStream.write(buffer, offset, size);
				bytesWritten = interleaveWriteData.length+size;
			}
			catch(Exception e)
			{
				if (rtcpSendErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.getChars(1 + 92, ""), e);
				rtcpSendErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress rtcpAddress = getRTCPOutAddress();

			if (rtcpAddress != null)
			{
				// send rtcp over udp
				getRTCPPort().sendResponse(buffer, offset, size, rtcpAddress);
			}
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(size, 1);
		
		IMediaStream mediaStream = stream.getStream();
		
		if (mediaStream != null)
		{
			mediaStream.getMediaIOPerformance().incrementMessagesOut(size, 1);
		}
		return bytesWritten;
		
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}
	
	public boolean isRTCP()
	{
		return rtcp;
	}
	
	public void setRTCP(boolean rtcpEnabled)
	{
		this.rtcp = rtcpEnabled;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Does nothing until a media stream is attached to the RTP stream.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream !=null)
			{
				mediaStream.setPublishVideoCodecId(codecId);
			}
		}
	}

	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream !=null)
			{
				mediaStream.setPublishAudioCodecId(codecId);
			}
		}
		
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}
	
	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL=rtspSetupURL;
	}
	
	
	// stream/play code
	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}

	public void setRTPInfoSeq(long rtpInfoSeq)
	{
		this.rtpInfoSeq = rtpInfoSeq;
	}

	public long getRTPInfoNTPTime()
	{
		return rtpInfoNTPTime;
	}

	public void setRTPInfoNTPTime(long rtpInfoNTPTime)
	{
		this.rtpInfoNTPTime = rtpInfoNTPTime;
	}
	
}
