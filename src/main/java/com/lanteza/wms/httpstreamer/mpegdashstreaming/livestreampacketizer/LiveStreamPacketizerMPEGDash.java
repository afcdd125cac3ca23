/*
 * Bridges a live stream into MPEG-DASH chunking by owning one MPEGDashWriterHandler at a time and
 * forwarding packets, chunk boundaries and playlist queries to it. init reads manifest and naming
 * options from stream and application properties, creates a random session string and, when a
 * valid CencInfo is found, derives repeater key bytes from its encryption key. Stream start and
 * reset each replace the writer handler, and resetStream keeps the old one in
 * previousWriterHandler until repeaterItemsMPEGDashflushed releases it. While no handler exists,
 * the delegating queries return null, 0 or -1, and the shared lock serialises resetStream with the
 * repeater and chunk-id reads.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.Arrays;
import java.util.List;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
	public static final int STREAMMODE_TS=1;
	public static final int STREAMMODE_MP3=2;
	public static final int STREAMMODE_AAC=3;
	public static final int MAXCHUNKLOGCOUNT=10;
	public static final int CHUNKDURATIONTOLERANCE=500;
	public static final int PLAYSTARTTOLERANCE=500;
	public static final int AUDIOGROUPCOUNT=3;
	public static final int WAITFORCODECTIME=8000;

	protected static final Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
	protected static final String CLASSNAME = "";
	
	protected WMSProperties props;
	protected WMSProperties appProps;
	
	/**
	 * The current handler receives all delegated calls; it is replaced by createWriterHandler on
	 * start, reset and lazily in startChunk.
	 */
	private MPEGDashWriterHandler writerHandler=null;
	/**
	 * Holds the handler that resetStream retired, keeping it referenced until
	 * repeaterItemsMPEGDashflushed clears it.
	 */
	private MPEGDashWriterHandler previousWriterHandler=null;
	/**
	 * Monitor handed out by getLock; it guards mediaStream, the codec fields and the handler reads
	 * and swaps done inside synchronized blocks.
	 */
	private Object lock=new Object();
		
	private IMediaStream mediaStream=null;
	private int audioCodec=-1;
	private int videoCodec=-1;

	protected String randomSessionStr=null;
	private boolean randomizeMediaName=false;
	
	protected String liveRepeaterEncryptionSharedSecret=null;
	protected String originRepeaterContext=null;
	
	private IHTTPStreamerApplicationContext appContext=null;
	
	private CencInfo cencInfo=null;
	
	/**
	 * Stays -1 unless the stream properties set it.
	 */
	private long minimumUpdatePeriod=-1;
	private boolean mpdPublishTime=false;
	private boolean strictSpecComplianceForAST=false;
	private boolean hbbtvLiveProfileEnabled=false;
	private String additionalLiveProfiles=null;
	
	
	public LiveStreamPacketizerMPEGDash()
	{
	}

	public void init(String streamName,String contextName,IApplicationInstance appInstance,LiveStreamPacketizerItem liveStreamPacketizer)
	{
		super.init(streamName,contextName, appInstance, liveStreamPacketizer);
		this.props=getProperties();
		this.appProps=appInstance.getProperties();

		appContext=appInstance.getHTTPStreamerApplicationContext(Base64.getChars(19*3,""), true);
		
		// Each property read passes the field's current value as its default, so an absent key
		// keeps the initial value.
		minimumUpdatePeriod=props.getPropertyLong(Base64.getChars(13-61,""), minimumUpdatePeriod);
		mpdPublishTime=props.getPropertyBoolean(Base64.getChars(15*9,""),mpdPublishTime);
		strictSpecComplianceForAST=props.getPropertyBoolean(JSON.endsWith("",936/193),strictSpecComplianceForAST);

		hbbtvLiveProfileEnabled=props.getPropertyBoolean(JSON.endsWith("",86+74),hbbtvLiveProfileEnabled);
		additionalLiveProfiles=props.getPropertyStr(Base64.getChars(57*49,""),additionalLiveProfiles);

		// Eight random characters chosen once per packetizer; getRandomSessionStr hands the same
		// value out for its lifetime.
		randomSessionStr=HTTPStreamerUtils.getRandomString(8);
		
		// The four reads alternate stream and application properties, each taking the previous
		// result as default, so the last key that is present wins and an application-level value
		// read last overrides the stream ones.
		randomizeMediaName=props.getPropertyBoolean(Base64.getChars(-7-(-34),""), randomizeMediaName);
		randomizeMediaName=appProps.getPropertyBoolean(Base64.getChars(1013/233,""), randomizeMediaName);
		randomizeMediaName=props.getPropertyBoolean(Base64.getChars(49+124,""), randomizeMediaName);
		randomizeMediaName=appProps.getPropertyBoolean(Base64.getChars(90+5,""), randomizeMediaName);
		
		// The application-level secret is read second and so overrides the stream-level one when
		// both are set.
		liveRepeaterEncryptionSharedSecret=props.getPropertyStr(Base64.getChars(39*21,""),liveRepeaterEncryptionSharedSecret);
		liveRepeaterEncryptionSharedSecret=appProps.getPropertyStr(JSON.endsWith("",-12-(-33)),liveRepeaterEncryptionSharedSecret);
		
		// Server GUID joined with this packetizer's context string, passed with the shared secret
		// when deriving repeater key bytes.
		originRepeaterContext=LiveRepeaterKey.getServerGUID()+""+getContextStr();
		
		// A target duration of -1 and no previous CencInfo are passed on this first lookup,
		// whereas updateCencInfo passes both.
		cencInfo=MPEGDashUtils.getCencInfo(appInstance, streamName, this, -1, null);
		// Repeater bytes are derived and the key ID logged only when the lookup gave valid
		// CencInfo.
		if (cencInfo != null && cencInfo.isValid())
		{
			updateRepeaterBytes();	
		
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(JSON.endsWith("",12+67)+getContextStr()+JSON.endsWith("",1248/199)+cencInfo.getKID());
		}
	}
	
	/**
	 * Requires a non-null cencInfo, which both callers check before calling.
	 */
	private final void updateRepeaterBytes()
	{
		byte[] encRepeaterBytes=null;
		byte[] encKeyToUse=cencInfo.getEncKeyBytes();
		byte[] encRepeaterBytesTemp=LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encKeyToUse, liveRepeaterEncryptionSharedSecret, originRepeaterContext);
		// When derivation returns null, the CencInfo keeps whatever repeater bytes it already
		// held.
		if (encRepeaterBytesTemp != null)
		{
			encRepeaterBytes=encRepeaterBytesTemp;
			cencInfo.setEncRepeaterBytes(encRepeaterBytes);
		}	
	}

	/**
	 * Refreshes CencInfo for the given target duration and recomputes repeater bytes only when the
	 * encryption key changed.
	 */
	public CencInfo updateCencInfo(long durationTarget)
	{
		byte[] encBytesPrevious=null;
		
		if (cencInfo != null && cencInfo.isValid())
		{
			// Cloned so the comparison below uses a snapshot that stays fixed even if the array
			// inside the object passed to getCencInfo is changed.
			encBytesPrevious=cencInfo.getEncKeyBytes().clone();
		}
		
		cencInfo=MPEGDashUtils.getCencInfo(appInstance, streamName, this, durationTarget, cencInfo);
		// With no previous key the snapshot is null, so Arrays.equals is false for any non-null
		// new key and the first valid key always triggers an update.
		if (cencInfo != null && cencInfo.isValid() && !Arrays.equals(cencInfo.getEncKeyBytes(), encBytesPrevious))
		{
			updateRepeaterBytes();
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(JSON.endsWith("",179/58)+getContextStr()+Base64.getChars(17*63,"")+durationTarget+JSON.endsWith("",1112/242)+cencInfo.getKID());
		}

		return cencInfo;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket) 
	{
		// Activity is marked with wall-clock time, not the packet's timecode.
		long timecode=System.currentTimeMillis();
		touch(timecode);
		
		// Packets that arrive before any handler exists are dropped.
		if (writerHandler != null)
		{
			writerHandler.handlePacket(stream, amfPacket);
		}
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		// A fresh writer handler is created on every start before the stream is handed to it.
		initStream(stream);

		if (writerHandler != null)
		{
			writerHandler.startStream(stream);
		}
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		// A reset builds a new handler and rebinds the stream through initStream.
		WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).info(Base64.getChars(48-62,"")+stream.getContextStr()+"");
		
		initStream(stream);
	}

	/**
	 * The new handler is bound to the current cencInfo; the old one is dropped without being reset
	 * here.
	 */
	private final void createWriterHandler()
	{
		writerHandler=new MPEGDashWriterHandler();
		writerHandler.init(this,streamName,cencInfo);
	}
	
	private final void initStream(IMediaStream stream)
	{
		// The handler is created outside the lock; only the stream reference is updated under it.
		createWriterHandler();
		
		synchronized(lock)	
		{
			mediaStream=stream;
		}
	}
	
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem sis)
    {
		// Delegations without a counter parameter pass 0 as the counter argument.
		if (writerHandler != null)
			writerHandler.indexStream(sis, 0);
    }

	/**
	 * This and the other count and frame-rate getters return 0 while no handler exists.
	 */
	public int getChunkCount()
	{
		int chunkCount=0;
		
		if (writerHandler != null)
			chunkCount=writerHandler.getChunkCount(0);
		
		return chunkCount;
	}
	
	public int getChunkCountMedia()
	{
		int chunkCountMedia=0;
		
		if (writerHandler != null)
			chunkCountMedia=writerHandler.getChunkCountMedia(0);
		
		return chunkCountMedia;
	}

	public int getChunkCountVideo()
	{
		int chunkCountVideo=0;
		
		if (writerHandler != null)
			chunkCountVideo=writerHandler.getChunkCountVideo(0);
		
		return chunkCountVideo;
	}

	public int getChunkCountAudio()
	{
		int chunkCountAudio=0;
		
		if (writerHandler != null)
			chunkCountAudio=writerHandler.getChunkCountAudio(0);
		
		return chunkCountAudio;
	}

	public double getFrameRate()
	{
		double frameRate=0;
		
		if (writerHandler != null)
			frameRate=writerHandler.getFrameRate(0);
		
		return frameRate;
	}

	public void setAudioCodec(int audioCodec)
	{
		synchronized(lock)	
		{
			this.audioCodec=audioCodec;
		}
	}
	
	public void setVideoCodec(int videoCodec)
	{
		synchronized(lock)	
		{
			this.videoCodec=videoCodec;
		}
	}
	
	/**
	 * This and the other chunk, init and mime-type getters below return null while no handler
	 * exists and otherwise pass the counter straight through.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int counter,long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getAudioChunkByTime(counter, timecode);
		return null;
	}
	
	public MPEGDashDashChunk getVideoChunkByTime(int counter,long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getVideoChunkByTime(counter, timecode);
		return null;
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(int counter,long timecode)
	{
		if (writerHandler != null)
			return writerHandler.getMediaChunkByTime(counter, timecode);
		return null;
	}
	
	public MPEGDashDashChunk getAudioChunk(int counter,long chunkId)
	{
		if (writerHandler != null)
			return writerHandler.getAudioChunk(counter, chunkId);
		return null;
	}
	
	public MPEGDashDashChunk getVideoChunk(int counter,long chunkId)
	{
		if (writerHandler != null)
			return writerHandler.getVideoChunk(counter, chunkId);
		return null;
	}
	
	public MPEGDashDashChunk getMediaChunk(int counter,long chunkId)
	{
		if (writerHandler != null)
			return writerHandler.getMediaChunk(counter, chunkId);
		return null;
	}

	public MPEGDashDashChunk getAudioInit(int counter)
	{
		if (writerHandler != null)
			return writerHandler.getAudioInit(counter);
		return null;
	}
	
	public MPEGDashDashChunk getVideoInit(int counter)
	{
		if (writerHandler != null)
			return writerHandler.getVideoInit(counter);
		return null;
	}
	
	public MPEGDashDashChunk getMediaInit(int counter)
	{
		if (writerHandler != null)
			return writerHandler.getMediaInit(counter);
		return null;
	}

	public String getVideoMimeType(int counter)
	{
		if (writerHandler != null)
			return writerHandler.getVideoMimeType(counter);
		return null;
	}
	
	public String getAudioMimeType(int counter)
	{
		if (writerHandler != null)
			return writerHandler.getAudioMimeType(counter);
		return null;
	}
	
	public String getMediaMimeType(int counter)
	{
		if (writerHandler != null)
			return writerHandler.getMediaMimeType(counter);
		return null;
	}
	
	/**
	 * The bitrate getters return 0 while no handler exists.
	 */
	public long getBitrateAudio()
	{
		if (writerHandler != null)
			return writerHandler.getBitrateAudio();
		return 0;
	}
	
	public long getBitrateVideo()
	{
		if (writerHandler != null)
			return writerHandler.getBitrateVideo();
		return 0;
	}

	public long getBitrate()
	{
		if (writerHandler != null)
			return writerHandler.getBitrate();
		return 0;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoVideo();
		return null;
	}	
	
	/**
	 * Codec info set before a handler exists is not kept.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo infoVideo)
	{
		if (writerHandler != null)
			writerHandler.setCodecInfoVideo(infoVideo);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		if (writerHandler != null)
			return writerHandler.getCodecInfoAudio();
		return null;
	}
	
	public void setCodecInfoAudio(MediaCodecInfoAudio infoAudio)
	{
		if (writerHandler != null)
			writerHandler.setCodecInfoAudio(infoAudio);
	}
	
	/**
	 * Stores the passed CencInfo as the packetizer's current one, replacing the value found by
	 * init or updateCencInfo, before starting the chunk.
	 */
	public void startChunk(int counter,int type,int videoCodec,long timecode, String fileName,CencInfo cencInfo)
    {
		// Lazily creates a handler so a chunk can start even when no stream start has run.
		if (writerHandler == null)
			createWriterHandler();
		
		if (writerHandler != null)
		{
			this.cencInfo=cencInfo;
			writerHandler.startChunk(counter, type,videoCodec,timecode,fileName, this.cencInfo);
		}
    }
	
	public void endChunk(long timecode)
    {
		if (writerHandler != null)
			writerHandler.endChunk(timecode);
    }

	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
    {
		if (writerHandler != null)
			writerHandler.addToChunk(packetHolder);
    }

	/**
	 * Under the lock, the old handler is kept in previousWriterHandler, reset, and replaced by a
	 * new one; nothing happens when no handler exists.
	 */
	public void resetStream()
    {
		synchronized(lock)
		{
			if (writerHandler != null)
			{
				previousWriterHandler=writerHandler;
				writerHandler.resetStream();
				createWriterHandler();
			}
		}
	
    }
	
	/**
	 * Releases the handler retired by resetStream once its repeater items are flushed.
	 */
	public void repeaterItemsMPEGDashflushed()
	{
		if (previousWriterHandler != null)
		{
			previousWriterHandler=null;
		}
	}
	
	/**
	 * Returns -1 when no handler exists.
	 */
	public long getRepeaterLastSeqence()
	{
		long seqence=-1;
		
		synchronized(lock)
		{
			if (writerHandler != null)
			{
				seqence=writerHandler.getRepeaterLastSeqence();
			}
		}

		return seqence;
	}
	
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> holderList,long seqence)
    {
	   synchronized(lock)
	   {
		   if (writerHandler != null)
		   {
			   writerHandler.getRepeaterItemsMPEGDash(holderList, seqence);
		   }
	   }
    }

	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}

	public void setRandomizeMediaName(boolean randomizeMediaName)
	{
		this.randomizeMediaName=randomizeMediaName;
	}
	
	/**
	 * Ready only with at least two chunks: counts of 0 or 1 give false, 2 gives true.
	 */
	public boolean isPlaylistReady()
	{
		boolean playlistReady=false;
		
		int chunkCount=getChunkCount();
		
		if (chunkCount > 1)
			playlistReady=true;
		
		return playlistReady;
	}

	/**
	 * The first and last chunk-id getters read counter 0 under the lock and return -1 without a
	 * handler.
	 */
	public long getVideoChunkIdFirst()
	{
		long videoChunkIdFirst=-1;
		
		synchronized(lock)
		{
			if (writerHandler != null)
				videoChunkIdFirst=writerHandler.getVideoChunkIdFirst(0);
		}
		
		return videoChunkIdFirst;
	}
	
	public long getAudioChunkIdFirst()
	{
		long audioChunkIdFirst=-1;
		
		synchronized(lock)
		{
			if (writerHandler != null)
				audioChunkIdFirst=writerHandler.getAudioChunkIdFirst(0);
		}
		
		return audioChunkIdFirst;
	}

	public long getVideoChunkIdLast()
	{
		long videoChunkIdLast=-1;
		
		synchronized(lock)
		{
			if (writerHandler != null)
				videoChunkIdLast=writerHandler.getVideoChunkIdLast(0);
		}
		
		return videoChunkIdLast;
	}
	
	public long getAudioChunkIdLast()
	{
		long audioChunkIdLast=-1;
		
		synchronized(lock)
		{
			if (writerHandler != null)
				audioChunkIdLast=writerHandler.getAudioChunkIdLast(0);
		}
		
		return audioChunkIdLast;
	}
	
	public String getRandomSessionStr()
	{
		return randomSessionStr;
	}
	
	/**
	 * Returns -1 while no handler exists, and so does getPlaylistChunkCount.
	 */
	public int getChunkDurationTarget()
	{
		int chunkDurationTarget=-1;
		synchronized(lock)
		{
			if (writerHandler != null)
				chunkDurationTarget=writerHandler.getChunkDurationTarget();	
		}
		return chunkDurationTarget;
	}
	
	public int getPlaylistChunkCount()
	{
		int playlistChunkCount=-1;
		synchronized(lock)
		{
			if (writerHandler != null)
				playlistChunkCount=writerHandler.getPlaylistChunkCount();	
		}
		return playlistChunkCount;
	}
	
	/**
	 * Resolves the chunk duration target without a packetizer instance, starting from 10000 and
	 * letting four property lookups override in turn.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance,String streamName)
	{
		WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamProps = null;
        // Stream-specific properties come from the vhost packetizer definition matching the stream
        // name; without one only application properties apply.
        LiveStreamPacketizerItem packetizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
        if (packetizerDef != null)
        	streamProps=packetizerDef.getProperties();
		

        int defaultChunkDurationTarget = 10000;
        // Order of precedence, lowest first: stream key, application key, second stream key,
        // second application key. Example: if only the first stream key is 6000 the result is
        // 6000; if the last application key is also 4000 the result is 4000.
        if (streamProps != null)
        	defaultChunkDurationTarget=streamProps.getPropertyInt(Base64.getChars(57*5,""), defaultChunkDurationTarget);
		int chunkDurationTarget = appProps.getPropertyInt(JSON.endsWith("",712/171), defaultChunkDurationTarget);
        if (streamProps != null)
        	chunkDurationTarget=streamProps.getPropertyInt(Base64.getChars(33*13,""), chunkDurationTarget);
		
		chunkDurationTarget = appProps.getPropertyInt(JSON.endsWith("",-46-(-29)),chunkDurationTarget);

		return chunkDurationTarget;
	}

	public long	getMinimumUpdatePeriod()
	{
		return minimumUpdatePeriod;
	}
	
	public boolean getMpdPublishTime()
	{
		return mpdPublishTime;
	}

	public boolean isStrictSpecComplianceForAST()
	{
		return strictSpecComplianceForAST;
	}

	public boolean isHbbtvLiveProfileEnabled()
	{
		return hbbtvLiveProfileEnabled;
	}
	
	public String getAdditionalLiveProfiles()
	{
		return additionalLiveProfiles;
	}
	
	/**
	 * May be null or invalid when no encryption was found.
	 */
	public CencInfo getEncInfo()
	{
		return cencInfo;
	}
	
}
