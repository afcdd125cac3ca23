package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.IQTCodecData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Registers itself as the default IQTDataDataToAMF handler through dataDataToAMFHandler, so the
 * text samples of a data track are turned into AMF by dataDataToAMF unless a caption-provider
 * cursor replaces it in tiggerNextReadAhead.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	/**
	 * Label passed as the first format argument of the warning logged when no caption delegate can
	 * be created.
	 */
	private final static Object decodedLabel = Base64.getChars(101+45,"");
	private static final Class<MediaReaderH264> thisClass = MediaReaderH264.class;
	
	public static final String H264_DATATYPE_3GPP = "";
	
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor for open and for every write loop; init swaps it for the stream object when one is
	 * given, so all code that locks on that stream also excludes these loops.
	 */
	protected Object lock = new Object();
	/**
	 * init lowercases this value and copies the result into mediaReaderExt, so both fields hold
	 * the same lowercase string once init has run.
	 */
	protected String mediaReaderType = JSON.endsWith("",-34 - -42);  
	protected String mediaReaderExt = JSON.endsWith("",42+13); 
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.getChars(874/144,"");
	protected QTMediaContainer container = null;
	protected H264Cursor cursor = null;
	/**
	 * Cursor mode passed to the playback cursors that open creates; debugPackets always uses mode
	 * 1, and the read-ahead cursor uses the constructor that takes no mode.
	 */
	protected int cursorType = 2;
	/**
	 * Second cursor that walks ahead of the playback cursor to collect file locations for the next
	 * batch; it is separate so planning a batch never moves the playback position.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * Batch whose packets are being consumed now; getReadAheadPacket retires it once it no longer
	 * holds the requested sample.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	/**
	 * Batch already scheduled from the end of currReadAhead; it is started as soon as a packet
	 * past the trigger offset is served, so its I/O overlaps with writing.
	 */
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, retired batches go into readAheadCache and are cleared and refilled instead of
	 * being allocated again.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * Target byte total of one read-ahead batch, 65536 by default; a batch stops at the first
	 * sample that pushes its total past this value, so it can overshoot by up to one sample.
	 */
	protected int readAheadSize = 1024 * 64;
	/**
	 * Offset into a batch after which serving a packet starts the next batch; half of
	 * readAheadSize, so 32768 with the defaults.
	 */
	protected int readAheadTrigger = readAheadSize/2;
	/**
	 * Index buffer size handed to the parse context, and the buffer size (with half of it as the
	 * second argument) of the scheduled reader wrapper used when bufferSeekIO is set.
	 */
	protected int indexBufferSize = 64 * 1024;
	/**
	 * Chooses whether the main width and height metadata entries use the display size or the coded
	 * frame size; both sizes are also written under their own keys either way.
	 */
	protected boolean useDisplaySize = true;
	/**
	 * Reader used for sample payloads; read-ahead requests read from it and readMetadata seeks in
	 * it directly.
	 */
	protected IRandomAccessReader videoFileStream = null;
	/**
	 * Reader used to parse the container index; open closes and drops it once the parse context
	 * reports no remaining index references.
	 */
	protected IRandomAccessReader metaFileStream = null;
	/**
	 * Holds a single ByteBuffer with the serialized metadata message while open, or null when
	 * closed or when no container was parsed.
	 */
	protected List metaData = null;
	/**
	 * Presentation length in milliseconds, -1 until readMetadata computes it; getDuration parses
	 * the file again while it is still negative.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	/**
	 * Scratch buffer for chunk headers and the FLV tag header; checkWorkBuffer only ever grows it,
	 * to the chunk size of the current write.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Per-sample values shared by the write paths: [0] message type, [1] payload length set by
	 * directOutput, [2] timecode in milliseconds (absolute or delta), [3] first FLV tag byte from
	 * getFirstByte.
	 */
	protected int[] chunkHeaderValues = null;
	/**
	 * startPlayback sets these flags; of the three, writeGeneratedKeyFrame reads and clears
	 * doSendEnhanceSeek once per playback start.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Set after the first open failure is logged, so later failed opens of the same reader stay
	 * quiet.
	 */
	protected boolean errorReported = false;
	/**
	 * First byte of each FLV audio tag; readMetadata replaces the default 0xAF (format nibble 10)
	 * with 0x2F, 0xB2 or 0x1F for other audio data types.
	 */
	protected int audioType = 0xaf;
	/**
	 * Bytes of FLV audio header written in front of each audio payload: 2 for the default codec
	 * (format byte plus packet-type byte), 1 for the codecs readMetadata switches to.
	 */
	protected int audioExtraSize = 2;
	protected String randomAccessReaderClass = JSON.endsWith("",-4 - -12);  
	protected String randomAccessReadOptimizerClass = Base64.getChars(21*13,"");
	protected IApplicationInstance appInstance = null;
	/**
	 * FLV video codec id placed in the low nibble of each video tag's first byte; readMetadata
	 * changes it from 7 to 12 when the video track has certain data types.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	/**
	 * -1 means no data track was requested: readMetadata then leaves data output disabled and sets
	 * the index to 0 so later track lookups use the first data track.
	 */
	protected int trackIndexData = -1; // auto select
	protected String trackDataCharSet = Base64.getChars(7*41,"");
	/**
	 * Sample index of the data-track sample whose contents were merged into the metadata message;
	 * the write loops skip that sample so it is not sent twice.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When set, open parses the container through a separately opened reader wrapped in a
	 * ScheduledRandomAccessReaderWrapper and closes those readers after the parse.
	 */
	protected boolean bufferSeekIO = false;
	/**
	 * Converter that new read-ahead requests use for data-track samples; tiggerNextReadAhead
	 * replaces it with the caption-provider cursor when captions are active.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	/**
	 * Master switch for captions; init may turn it off from either property set, and
	 * initTimedTextOnOpen does nothing while it is false.
	 */
	protected boolean captionsEnabled = true;
	/**
	 * Created once by initTimedTextDelegates and kept across close and reopen, since it is only
	 * built while still null.
	 */
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = JSON.endsWith("",49*11);
	private String captionLanguage = null;
	/**
	 * Set with captionLanguage to the first AMF-capable provider found; a non-null value makes
	 * open use a caption-provider cursor and makes readMetadata describe caption tracks.
	 */
	private ITimedTextProviderAMF captionProvider = null;
	protected String captionLanguageQueryParameter = JSON.endsWith("",60-23);
	protected String captionFilenameQueryParameter = Base64.getChars(43*31,"");
	/**
	 * On seek, chooses the video sample's time as the stream timecode instead of the earlier of
	 * the audio and video times.
	 */
	protected boolean onSeekUseVideoTimecode = true;
	/**
	 * Enables the bitrate entries in the metadata, derived from total track size and track
	 * duration.
	 */
	protected boolean calculateDatarate = false;
	/**
	 * Wall-clock time of the last logged write error; write errors are logged at most once every
	 * 3000 ms and -1 means none has been logged yet.
	 */
	protected long reportDirectOutputError = -1;
	
	
	public MediaReaderH264()
	{
		// Five slots, of which the write paths use indexes 0 to 3; see the field comment for their
		// meaning.
		chunkHeaderValues = new int[5];
	}
	
	public void setProperties(WMSProperties props)
	{
		// Each property keeps the current field value as its default, so a missing key leaves the
		// built-in value in place.
		readAheadSize = props.getPropertyInt(Base64.getChars(102+58,""), readAheadSize);
		// The trigger is first derived from the possibly new batch size and only then overridden
		// by its own key; with a batch size of 131072 and no trigger key the trigger becomes
		// 65536.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(Base64.getChars(489/92,""), readAheadTrigger);
		indexBufferSize = props.getPropertyInt(Base64.getChars(93-44,""), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(JSON.endsWith("",15*15),cacheReadAhead);
		randomAccessReaderClass = props.getPropertyStr(Base64.getChars(23+13,""), randomAccessReaderClass);
		randomAccessReadOptimizerClass = props.getPropertyStr(Base64.getChars(605/177,""), randomAccessReadOptimizerClass);
		useDisplaySize = props.getPropertyBoolean(Base64.getChars(627/193,""), useDisplaySize);
		bufferSeekIO = props.getPropertyBoolean(Base64.getChars(567/155,""), bufferSeekIO);
		// Two different keys feed bufferSeekIO; the second read wins whenever it is present.
		bufferSeekIO = props.getPropertyBoolean(JSON.endsWith("",1194/187), bufferSeekIO);
		onSeekUseVideoTimecode = props.getPropertyBoolean(Base64.getChars(42-26,""), onSeekUseVideoTimecode);
		calculateDatarate = props.getPropertyBoolean(JSON.endsWith("",49+29), calculateDatarate);
		
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("",1068/212) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars(-31-15,"") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("",873/251) + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("",14+48) + randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars(818/245,"") + randomAccessReadOptimizerClass);
		}
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	
	/**
	 * Must run after setMediaReaderItem, because it reads the file extension from mediaReaderItem;
	 * it creates the readers but opens nothing, which open does later.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName,String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream, the stream object itself becomes the monitor for open and the write
		// loops; without one the private object stays.
		this.lock = stream == null ? lock : stream;
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		
		// Two independent readers over the same file, so index parsing and payload reads do not
		// share a file position.
		metaFileStream 		= RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream 	= RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);

		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties props = appInstance.getProperties();

		// Each caption setting is read under two keys from the application properties and again
		// from the timed-text properties; each later read uses the value so far as its default, so
		// the last key present wins and timed-text settings override application settings.
		captionsEnabled = props.getPropertyBoolean(JSON.endsWith("",997/201),captionsEnabled);
		captionsEnabled = timedTextProps.getPropertyBoolean(JSON.endsWith("",113+78),captionsEnabled);
		captionsEnabled = props.getPropertyBoolean(JSON.endsWith("",1141/240),captionsEnabled);
		captionsEnabled = timedTextProps.getPropertyBoolean(JSON.endsWith("",27*3),captionsEnabled);
		captionsDelegateClass = props.getPropertyStr(Base64.getChars(52+121,""),captionsDelegateClass);
		captionsDelegateClass = timedTextProps.getPropertyStr(Base64.getChars(29 - -63,""),captionsDelegateClass);
		captionLanguageQueryParameter = props.getPropertyStr(Base64.getChars(-40 - -60,""),captionLanguageQueryParameter);
		captionLanguageQueryParameter = timedTextProps.getPropertyStr(JSON.endsWith("",77+1),captionLanguageQueryParameter);
		captionFilenameQueryParameter = props.getPropertyStr(Base64.getChars(10+92,""),captionFilenameQueryParameter);
		captionFilenameQueryParameter = timedTextProps.getPropertyStr(JSON.endsWith("",7*51),captionFilenameQueryParameter);

		// Notified only after the readers exist and caption settings are known, so listeners see a
		// fully initialised reader.
		appInstance.notifyMediaReaderInit(this,stream);
	}
	
	public String getContextStr()
	{
		// Builds the prefix used in log messages from the application context, extension and media
		// name; without an application instance it starts with an empty string.
		return (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaExtension + "" + mediaName;
	}
	
	/**
	 * Called from readMetadata during open; it reads the stream's query string each time so
	 * caption language and file choices can differ per playback.
	 */
	protected void initTimedTextOnOpen()
	{
		if (captionsEnabled)
		{
			String queryStr = null;
			if (stream!=null)
				queryStr = stream.getQueryStr();
			
	        // A null query string is passed on as is when there is no stream; parseCaptionRequest
	        // then looks up the language and filename parameters in the resulting map.
	        captionRequest = parseCaptionRequest(HTTPUtils.splitQueryStr(queryStr));
			initTimedTextDelegates(captionRequest);
		}
	}

	/**
	 * Builds the caption delegate at most once: it creates it through the factory, indexes the
	 * timed text, then asks which languages have AMF-capable providers for this request.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this,new TimedTextMediaReaderContext(this,randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest),captionsDelegateClass);
			// Without a delegate no caption provider is chosen, so open keeps the plain cursor and
			// readMetadata adds no caption track.
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.getChars(61*53,""),decodedLabel,captionsDelegateClass));
				return;
			}
			
			captionsDelegate.indexTimedText();
			
			Map providers = captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
			if (providers != null && !providers.isEmpty())
			{
				// take the first AMF capable provider
				for (Object key : providers.keySet())
				{
					String lang = (String) key;
					IVODTimedTextProvider provider = (IVODTimedTextProvider) providers.get(lang);
					if (provider instanceof ITimedTextProviderAMF)
					{
						captionProvider = (ITimedTextProviderAMF) provider;
						captionLanguage = lang;
						break;
					}
				}
			}
		}
	}
	
	
	/**
	 * Opens both readers, parses the container, builds the playback cursor and the metadata, all
	 * under lock; an earlier open state is closed first. On any failure container stays null,
	 * which isOpen and every other method treat as not open.
	 */
	public void open(String openBasePath,String openPath)
	{
		synchronized (lock)
		{
			// Reopening on an open reader first runs close, which resets the cursor, metadata and
			// duration before the new parse.
			if (metaFileStream.isOpen())
				close();
	
			try
			{
				metaFileStream.open();
				videoFileStream.open();
			}
			catch (Exception e)
			{
				// Open failures are logged once per reader; a missing file gets a warning naming
				// the base path and media name, other errors a warning with the exception text.
				if (!errorReported)
				{
					if (e instanceof FileNotFoundException)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(Base64.getChars(57*61,""),appInstance != null ? appInstance.getContextStr() : "",openBasePath,mediaName),e);
					}
					else
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.getChars(63*53,"") + e.toString(),null, JSON.endsWith("",86+102), "", 404, mediaName, e);
					}
					errorReported = true;
				}
			}
	
			IRandomAccessReader ra = null;
			IRandomAccessReader ra2 = null;
			
			// If the readers could not be opened, nothing is parsed and the method only runs the
			// buffered-reader cleanup below.
			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					length = metaFileStream.length();
					
					QTParseContext context = new QTParseContext();
					// The client id comes from this.stream, so this path needs a stream to have
					// been passed to init.
					context.setClientId(this.stream.getClientId());
					context.setIndexBufferSize(indexBufferSize);
					context.setParseAudioTrack(openAudioTrack);
					context.setParseVideoTrack(openVideoTrack);
					context.setIndexFilePtr(metaFileStream);
					
					ra = metaFileStream;
					ra2 = null;
					// With bufferSeekIO the parse reads through a second reader wrapped in a
					// scheduled buffer; if either step fails, parsing falls back to
					// metaFileStream.
					if (bufferSeekIO)
					{
						ra = null;
						try
						{
							ra2 = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, openBasePath, mediaName, mediaExtension, stream);
							ra2.open();
						}
						catch(Exception e)
						{
							ra2 = null;	
						}
						
						try
						{
							if (ra2 != null)
							{
								ra = new ScheduledRandomAccessReaderWrapper(stream, ra2, indexBufferSize, indexBufferSize/2);
								ra.open();
							}
						}
						catch(Exception e)
						{
							ra = null;	
						}
						
						if (ra == null)
							ra = metaFileStream;
					}
	
					// The parse covers the whole file length reported by the chosen reader.
					container = QTUtils.parseQTMediaContainer(ra, ra.length(), context);
					
					// The readers opened just for parsing are closed right after the parse, since
					// later sample reads go through videoFileStream.
					if (bufferSeekIO)
					{
						try 
						{
							if (ra != null)
								ra.close();
							ra = null;
						}
						catch (Exception e) {}
	
						try 
						{
							if (ra2 != null)
								ra2.close();
							ra2 = null;
						}
						catch (Exception e) {}
					}
					
					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this,stream);
	
						// Track indexes choose which video, audio and data track the cursor
						// interleaves; they must be set before open to take effect.
						QTAtomtrak videoTrak = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrak = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
						cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, cursorType);
						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}
	
						// readMetadata runs before the caption cursor is built because it calls
						// initTimedTextOnOpen, which is what sets captionProvider; it also scans
						// the plain cursor for a leading metadata sample.
						readMetadata();
	
						// With a caption provider the cursor is rebuilt without the file's data
						// track and the sample counts are taken from that cursor.
						if (captionProvider != null)
						{
							cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoTrak, audioTrak, cursorType);
							if (cursor != null)
							{
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
						}
	
						appInstance.notifyMediaReaderExtractMetaData(this,stream);
	
						// When no index data is still referenced, the metadata reader is released;
						// methods that read index data later through metaFileStream then get null.
						if (context.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}
	
					// A parse that returns null leaves the reader closed for playback and logs
					// once.
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.endsWith("",749/179), null, Base64.getChars(30-20,""),"",500,mediaName);
						errorReported = true;
					}
				}
				catch (Exception e)
				{
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.endsWith("",5+91) + e.toString(),null, Base64.getChars(-39-30,""), "", 404, mediaName, e);
					errorReported = true;
					container = null;
				}
			}
			
			// Second cleanup of the parse readers; after the earlier close both are already null,
			// so this only matters when an exception skipped it.
			if (bufferSeekIO)
			{
				try 
				{
					if (ra != null)
						ra.close();
					ra = null;
				}
				catch (Exception e) {}
	
				try 
				{
					if (ra2 != null)
						ra2.close();
					ra2 = null;
				}
				catch (Exception e) {}
				
			}
		}
	}
	
	public boolean isOpen()
	{
		// Open means a container was parsed; the file streams can be open while this is false
		// after a failed parse.
		return container != null;
	}
	
	/**
	 * Clears the container first so isOpen reports false, closes both readers and the cursor, then
	 * resets every per-file value to its not-open state. A failing close is logged and the resets
	 * still run.
	 */
	public void close()
	{
		container = null;
		
		try 
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();

			if (cursor != null)
				cursor.close();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("",68+22)+getContextStr()+ Base64.getChars(558/130,""), e);
		}
		
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;
		
		// Listeners are notified even when close follows a failed open.
		appInstance.notifyMediaReaderClose(this,stream);
	}
	
	///////////////////////////////////////
	
	protected void readMetadata()
	{
		// Without a container there is nothing to describe; metaData becomes null so getMetadata
		// reports no metadata.
		if (container == null)
		{
			metaData = null;
			return;
		}
		
		// Caption setup comes first so captionProvider and captionLanguage are known when the
		// track list is built below.
		initTimedTextOnOpen();
		
		boolean dataIsEnabled = false;
		long dataTrackId = -1;
		
		// An explicit data track index enables data output and resolves that track's id, used
		// below to pick which text track to describe.
		if (trackIndexData != -1)
		{
			dataIsEnabled = true;
			dataTrackId = getTrackDataTrackId(trackIndexData);
		}
		else
		{
			trackIndexData = 0;
		}
		
		metaData = new ArrayList();
		AMFDataMixedArray metaObj = new AMFDataMixedArray();
		
		QTAtommoov moov = container.getMoovAtom();
		
		QTAtomtrak vTrack = moov.getVideoTrack(trackIndexVideo); 
		QTAtomstbl vStbl = vTrack == null ? null : vTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak aTrack = moov.getAudioTrack(trackIndexAudio);
		QTAtomstbl aStbl = aTrack == null ? null : aTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		// Looks for a metadata message stored as a data-track sample at time 0 and merges its
		// properties into this metadata, so they are sent once up front instead of as a data
		// packet.
		if (cursor != null)
		{
			// look for a metadata packet at the start of the data track
			if (cursor.getDataSampleCount()>0 && hasMatchingDataType(moov, trackIndexData))
			{
				// The scan moves the playback cursor, so its position is saved here and restored
				// after the scan.
				IMediaReaderStreamPosition oldStreamPos = getStreamPosition();
				// At most 10 samples are examined, and the scan stops at the first sample with a
				// time above 0, so only samples at the very start are considered.
				for (int j=0; j<10; j++)
				{
					int cursorCurrentType = cursor.getCurrentType();
					long cursorTime = cursor.getTimeMillis();
					if (cursorTime > 0)
						break;
					if (cursorCurrentType == 18 || cursorCurrentType == 15)
					{
						try
						{
							long pos = cursor.getFileLoc();
							long size = cursor.getSize();
							if (size > 0)
							{
								// The whole sample is read into memory; the size is cast to int,
								// so this expects metadata samples far smaller than 2 GB.
								byte[] buffer = new byte[(int)size];
								int offset = 0;
								int readCount = 0;
								
								// The seek and read must not interleave with other users of
								// videoFileStream, so the pair runs under that reader's monitor.
								synchronized (videoFileStream)
								{
									videoFileStream.seek(pos);
									readCount = videoFileStream.read(buffer, offset, (int)size);
								}
								
								// A short read leaves the sample unparsed and the scan moves on.
								if (readCount == size)
								{
									AMFDataList list = new AMFDataList(buffer);
									// AMF type 2 is a string; a leading string equal to the first
									// constant is removed so the check below sees the message name
									// first.
									if (list.size() > 1 && list.get(0).getType() == 2)
									{
										if (list.getString(0).equals(Base64.getChars(45*61,"")))
										{
											list.remove(0);
										}
										if (list.size() > 1 && list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(JSON.endsWith("",33*21)))
										{
											int type = list.get(1).getType();
											// AMF0 type 3 is an object and type 8 an ECMA array;
											// in both cases every key is copied into metaObj,
											// overwriting earlier values with the same key.
											if (type == 3 || type == 8)
											{
												if (type == 3)
												{
													AMFDataObj obj = (AMFDataObj) list.get(1);
													for(String k : obj.getKeys())
														metaObj.put(k, obj.get(k));
												}
												else if (type == 8)
												{
													AMFDataMixedArray obj = (AMFDataMixedArray) list.get(1);
													for(String k : obj.getKeys())
														metaObj.put(k, obj.get(k));
												}

												// Recording the sample both ends the scan and makes
												// every write loop skip this sample.
												onMetadataSample = cursor.getSample();	// skip this sample when writing packets
											}
										}
									}
								}
							}
						}
						catch (Exception e)
						{}
					}
					
					if (onMetadataSample >= 0)
						break;

					cursor.moveNextSample();
					if (cursor.isAtEnd())
						break;
				}
				setStreamPosition(oldStreamPos);
			}
		}

		// Builds one entry per track with language, timescale, duration and a list of handler
		// entries, one for each data type in the track's sample table.
		int trackIndex = 0;
		boolean tx3gDataAtomFound = false;
		AMFDataArray amfTrackArray = new AMFDataArray();
		int atomCnt = moov.getTrakCount();
		for (int i=0; i<atomCnt; i++)
		{
			QTAtomtrak atom = moov.getTrak(i);
			if (atom == null)
				continue;
			
			String language = atom.getLanguageStr();
			// An empty language is replaced by a fixed default string before it is stored.
			if (language.length() <= 0)
				language = JSON.endsWith("",945/191);

			// handler details for each track
			AMFDataObj amfTrackObj = new AMFDataObj();
			amfTrackObj.put(Base64.getChars(112+80,""), new AMFDataItem(language));
			amfTrackObj.put(JSON.endsWith("",59*5), new AMFDataItem(atom.getMdiaAtom().getTimescale()));
			amfTrackObj.put(JSON.endsWith("",16-32), new AMFDataItem(atom.getMdiaAtom().getDuration()));
			
			AMFDataArray dataTypes = new AMFDataArray();
			boolean dType = false;
			for(String ht : atom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes())
			{
				// Keeps the index of the last track visited; a synthesized caption track below
				// takes this index plus one.
				trackIndex = atom.getTrackIndex();
				boolean addThisTrack = true;
				
				AMFDataObj amfHandlerObj = new AMFDataObj();
				// Tracks with this data type are described only when data output is enabled or a
				// caption provider exists; otherwise they are left out of the list.
				if (ht.equals(JSON.endsWith("",-5 - -42)))
				{
					if (!dataIsEnabled && captionProvider == null)
						continue;
					
					if (captionProvider != null)
					{
						// With captions, a track with a non-empty language other than the caption
						// language is listed with a fixed entry instead of its handler type; an
						// empty language counts as a match.
						if (!StringUtils.isEmpty(language) && !language.equals(captionLanguage))
							addThisTrack = false;
						else
						{
							TimedTextLanguageRenditionAMF rendition = captionProvider.getLanguageRenditionAMF(language);
							if (rendition!=null)
								rendition.setTrackIndex(trackIndex);
							amfHandlerObj = tx3gSampleObj(atom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), ht);
							tx3gDataAtomFound = true;
						}
					}
					else
					{
						// Without captions, only the data track chosen by trackIndexData gets the
						// full text-sample description; other text tracks get the fixed entry.
						if (dataTrackId == atom.getTrackId())
						{
							amfHandlerObj = tx3gSampleObj(atom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), ht);
							tx3gDataAtomFound = true;
						}
						else
							addThisTrack = false;
					}
				}
				
				if (addThisTrack)
					amfHandlerObj.put(JSON.endsWith("",105+2), new AMFDataItem(ht));
				else
					amfHandlerObj.put(JSON.endsWith("",-52-15), new AMFDataItem(JSON.endsWith("",685/221)));

				dataTypes.add(amfHandlerObj);
				dType = true;
			}
			
			// Tracks with no data types add nothing to the track list.
			if (dType)
			{
				amfTrackObj.put(Base64.getChars(1145/172,""), dataTypes);
				amfTrackArray.add(amfTrackObj);
			}
		}
		
		// no captions and no data track requested: stop the cursor from reading the data track
		if (captionProvider == null && !dataIsEnabled && containsDataTypeToSkip(moov, trackIndexData))
		{
			// Also drops the cursor's data-track references, so later reads of the data track find
			// nothing.
			cursor.setDataAtEnd();
			cursor.dCursor = null;
			cursor.dataTrackAtom = null;
		}

		// When the caption provider supplies captions that match no text track in the file, a
		// track entry is synthesized with timescale 1000 and a duration of 1000 times the
		// rendition duration, e.g. 90 becomes 90000.
		if (captionProvider != null && !tx3gDataAtomFound)
		{
			TimedTextLanguageRenditionAMF rendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
			if (rendition!=null)
			{
				rendition.setTrackIndex(trackIndex+1);

				AMFDataObj amfTrackObj = new AMFDataObj();
				amfTrackObj.put(JSON.endsWith("",53+24), new AMFDataItem(captionLanguage));
				amfTrackObj.put(Base64.getChars(24+80,""), new AMFDataItem(1000));
				amfTrackObj.put(JSON.endsWith("",-36-51), new AMFDataItem(1000L*rendition.getDuration()));
				
				AMFDataArray dataTypes = new AMFDataArray();
				AMFDataObj amfHandlerObj = new AMFDataObj();
				amfHandlerObj.put(JSON.endsWith("",47*45), new AMFDataItem(Base64.getChars(45*25,"")));
				dataTypes.add(amfHandlerObj);
				amfTrackObj.put(JSON.endsWith("",21*59), dataTypes);
				amfTrackArray.add(amfTrackObj);
			}
		}
		metaObj.put(JSON.endsWith("",3*19), amfTrackArray);

		if (aStbl != null)
		{
			metaObj.put(JSON.endsWith("",-63-15), new AMFDataItem(aStbl.getAudioChannels()));
			metaObj.put(Base64.getChars(59-22,""), new AMFDataItem(aTrack.getMdiaAtom().getTimescale()));
			// Bitrate is bytes times 8 divided by seconds times 1024: 1,280,000 bytes over 80 s
			// gives 10,240,000 / 81,920 = 125.
			if (calculateDatarate)
			{
				long timescale = aTrack.getMdiaAtom().getTimescale();
				double dur = (double)aTrack.getMdiaAtom().getDuration() / timescale;
				if (dur >= 0.0)
				{
					int bps = (int)Math.round(cursor.audioGetTotalTrackSize() * 8L / (dur * 1024.0));
					metaObj.put(JSON.endsWith("",318/105), new AMFDataItem(bps));
				}
			}
		}

		if (vStbl != null)
		{
			long timescale = vTrack.getMdiaAtom().getTimescale();
			double fps = 0.0;
			// The frame rate is the timescale divided by the value at (0,1) of the time-to-sample
			// table; with a timescale of 90000 and a value of 3750 it is 24.0.
			if(vStbl.getTimeToSample() != null)
				fps = (double)timescale / (long)vStbl.getTimeToSample().get(0, 1);

			metaObj.put(Base64.getChars(-63 - -31,""), new AMFDataItem(fps));
			if (calculateDatarate)
			{
				double dur = (double)vTrack.getMdiaAtom().getDuration() / timescale;
				if (dur >= 0.0)
				{
					int bps = (int)Math.round(cursor.videoGetTotalTrackSize() * 8L / (dur * 1024.0));
					metaObj.put(JSON.endsWith("",388/88), new AMFDataItem(bps));
				}
			}
		}

		// A constant entry with the value 2.0.
		metaObj.put(JSON.endsWith("",37*3), new AMFDataItem(2.0));

		if (vStbl != null)
		{
			AVCCData avccData = vStbl.getAVCCData();
			if(avccData != null)
			{
				metaObj.put(Base64.getChars(104+113,""), new AMFDataItem(avccData.getLevel()));
				metaObj.put(Base64.getChars(666/97,""), new AMFDataItem(avccData.getProfile()));
			}
		}

		if (aStbl != null)
			metaObj.put(JSON.endsWith("",8-37), new AMFDataItem(aStbl.getDataTypes().get(0)));
		if (vStbl != null)
			metaObj.put(Base64.getChars(33*61,""), new AMFDataItem(vStbl.getDataTypes().get(0)));
		
		if (vStbl != null)
		{
			List<String> dataTypes = vStbl.getDataTypes();
			// Either of the two data types switches the FLV video codec id to 12, which every
			// later video tag's first byte then carries.
			if (dataTypes.contains(Base64.getChars(45-48,"")) || dataTypes.contains(JSON.endsWith("",905/207)))
				videoCodec = 12;
		
			// The main width and height keys follow useDisplaySize; frame and display sizes are
			// still published under their own keys below.
			if (useDisplaySize)
			{
				metaObj.put(JSON.endsWith("",44-39), new AMFDataItem(vStbl.getDisplayWidth()));
				metaObj.put(Base64.getChars(650/116,""), new AMFDataItem(vStbl.getDisplayHeight()));
			}
			else
			{
				metaObj.put(Base64.getChars(47+95,""), new AMFDataItem(vStbl.getFrameWidth()));
				metaObj.put(Base64.getChars(1364/208,""), new AMFDataItem(vStbl.getFrameHeight()));
			}
			metaObj.put(JSON.endsWith("",649/200), new AMFDataItem(vStbl.getFrameWidth()));
			metaObj.put(Base64.getChars(57*23,""), new AMFDataItem(vStbl.getFrameHeight()));
			
			metaObj.put(Base64.getChars(63*19,""), new AMFDataItem(vStbl.getDisplayWidth()));
			metaObj.put(JSON.endsWith("",1219/176), new AMFDataItem(vStbl.getDisplayHeight()));
				
			double frameRate = vStbl.getFrameRate();
			if (frameRate > 0)
				metaObj.put(JSON.endsWith("",-36+60), new AMFDataItem(frameRate));   
		}
		
		// moov atom start offset
		metaObj.put(Base64.getChars(40-31,""), new AMFDataItem(container.getMoovAtom().getOffset() + 8));   
		
		double trakAudioDuration = 0;
		if (aTrack != null)
		{
			long timescale = aTrack.getMdiaAtom().getTimescale();
			long duration = aTrack.getMdiaAtom().getDuration();
			// Each duration is track units divided by the track's timescale, e.g. 5,292,000 /
			// 44,100 = 120.0 s.
			trakAudioDuration = (double)duration / timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars(12+26,"") + trakAudioDuration + "" + timescale + "" + duration);
		}
		
		double trakVideoDuration = 0;
		if (vTrack != null)
		{
			long timescale = vTrack.getMdiaAtom().getTimescale();
			long duration = vTrack.getMdiaAtom().getDuration();
			trakVideoDuration = (double)duration / timescale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars(78-54,"") + trakVideoDuration + "" + timescale + "" + duration);
		}
		
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars(740/155,"") + Math.max(trakAudioDuration, trakVideoDuration));
		double maxDuration = Math.max(trakAudioDuration, trakVideoDuration);
		// The longer of the audio and video durations becomes the cached duration in milliseconds:
		// 120.0 s becomes 120000.
		this.duration = Math.round(maxDuration*1000.0);
		metaObj.put(Base64.getChars(-21-43,""), new AMFDataItem(maxDuration));

		// The metadata message is a two-item AMF list, a name string followed by the mixed array,
		// stored serialized and wrapped in a ByteBuffer.
		AMFDataList dataList = new AMFDataList();
		dataList.add(new AMFDataItem(JSON.endsWith("",33*51)));
		dataList.add(metaObj);
		byte[] buf = dataList.serialize();
		metaData.add(ByteBuffer.wrap(buf));
		
		if (aStbl != null)
		{
			List<String> dataTypes = aStbl.getDataTypes();
			
			// The codec config of sample description 0 decides the branches below: a missing
			// config sends some audio types to the alternative FLV formats.
			byte[] esdsData = getAudioCodecConfig(0);

			// The first matching branch wins; each sets a one-byte audio header and puts sound
			// format 2, 11 or 1 in the high nibble of the tag byte.
			if (dataTypes.contains(JSON.endsWith("",794/178)) || (dataTypes.contains(JSON.endsWith("",596/166)) && esdsData == null))
			{
				audioType = 0x2F;
				audioExtraSize = 1;
				audioCodec = 2;
			}
			else if (dataTypes.contains(Base64.getChars(661/134,"")) && esdsData == null)
			{
				audioType = 0xB2;
				audioExtraSize = 1;
				audioCodec = 11;
			}
			else if ((dataTypes.contains(JSON.endsWith("",503/155)) || dataTypes.contains(Base64.getChars(50 - -62,""))) && esdsData == null)
			{
				audioType = 0x1F;
				audioExtraSize = 1;
				audioCodec = 1;
			}
		}
	}
	
	/**
	 * True when any data type of the chosen data track contains either constant, compared in
	 * lowercase; a missing track or sample table gives false.
	 */
	private final boolean hasMatchingDataType(QTAtommoov moov, int trackIndexData)
	{
		boolean match = false;

		QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);
		QTAtomstbl dataStbl = dataTrak == null ? null : dataTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStbl != null)
		{
			for(String dataType : dataStbl.getDataTypes())
			{
				if (dataType.toLowerCase().indexOf(Base64.getChars(579/119,""))>=0 || dataType.toLowerCase().indexOf(Base64.getChars(30 - -5,""))>=0)
				{
					match = true;
					break;
				}
			}
		}
		
		return match;
	}

	/**
	 * Same lowercase substring test as hasMatchingDataType but with a single constant;
	 * readMetadata uses it to decide whether to stop the cursor from reading the data track.
	 */
	private final boolean containsDataTypeToSkip(QTAtommoov moov, int trackIndexData)
	{
		boolean match = false;

		QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);
		QTAtomstbl dataStbl = dataTrak == null ? null : dataTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (dataStbl != null)
		{
			for(String dataType : dataStbl.getDataTypes())
			{
				if (dataType.toLowerCase().indexOf(Base64.getChars(39*15,""))>=0)
				{
					match = true;
					break;
				}
			}
		}
		
		return match;
	}

	/**
	 * Turns a text sample entry into an AMF description: handler type always, and when the entry
	 * exists also display flags, justification, background colour, text box, default style and
	 * font table.
	 */
	private final AMFDataObj tx3gSampleObj(QTTX3GData tx3gData, String handlerType)
	{
		AMFDataObj amfHandlerObj = new AMFDataObj();
		amfHandlerObj.put(JSON.endsWith("",47+85), new AMFDataItem(handlerType));
		if (tx3gData != null)
		{
			AMFDataObj samplePropObj = new AMFDataObj();
			amfHandlerObj.put(Base64.getChars(122+81,""), samplePropObj);
			AMFDataObj textSampleObj = new AMFDataObj();
			amfHandlerObj.put(JSON.endsWith("",9*17), textSampleObj);
			amfHandlerObj.put(Base64.getChars(25*7,""), new AMFDataItem(tx3gData.displayFlags));
			amfHandlerObj.put(JSON.endsWith("",82+87), new AMFDataItem(tx3gData.justificationHoriz));
			amfHandlerObj.put(JSON.endsWith("",726/133), new AMFDataItem(tx3gData.justificationVert));
			amfHandlerObj.put(Base64.getChars(38 - -5,""), new AMFDataItem(tx3gData.backgroundColor));
			// The text box array is read as top 0, left 1, bottom 2, right 3, as the inline
			// comments mark.
			textSampleObj.put(Base64.getChars(44-43,""), new AMFDataItem(tx3gData.textBox[0])); // top
			textSampleObj.put(Base64.getChars(1512/250,""), new AMFDataItem(tx3gData.textBox[3])); // right
			textSampleObj.put(Base64.getChars(15*19,""), new AMFDataItem(tx3gData.textBox[1])); // left
			textSampleObj.put(Base64.getChars(11*41,""), new AMFDataItem(tx3gData.textBox[2])); // bottom
			samplePropObj.put(JSON.endsWith("",35*61), new AMFDataItem(tx3gData.startChar));
			samplePropObj.put(Base64.getChars(31*5,""), new AMFDataItem(tx3gData.endChar));
			samplePropObj.put(JSON.endsWith("",7*49), new AMFDataItem(tx3gData.fontId));
			samplePropObj.put(Base64.getChars(104+110,""), new AMFDataItem(tx3gData.faceStyleFlags));
			samplePropObj.put(JSON.endsWith("",46 - -25), new AMFDataItem(tx3gData.fontSize));
			samplePropObj.put(JSON.endsWith("",17*29), new AMFDataItem(tx3gData.textColor));
			
			if (tx3gData.fonts.size()>0)
			{
				AMFDataObj fontMapObj = new AMFDataObj();
				amfHandlerObj.put(Base64.getChars(35+101,""), fontMapObj);
				// Fonts are keyed by their id converted to a string, each mapped to the font name.
				for(Integer k : tx3gData.fonts.keySet())
				{
					QTTX3GFont font = tx3gData.fonts.get(k);
					fontMapObj.put(font.fontId + "", new AMFDataItem(font.fontName));
				}
			}
		}
		
		return amfHandlerObj;
	}
	
	/**
	 * Returns the cached duration when open has computed it; otherwise parses the file again with
	 * a temporary reader. Any failure yields 0, and the temporary reader is always closed.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;
		
		double trakDuration = 0;
		IRandomAccessReader fileStream = null;
		try
		{
			fileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fileStream.open();
			
			QTParseContext context = new QTParseContext();
			// Like open, this path takes the client id from the stream, so it needs the stream
			// given to init.
			context.setClientId(stream.getClientId());
			context.setIndexFilePtr(fileStream);
			QTMediaContainer containerTmp = QTUtils.parseQTMediaContainer(fileStream, fileStream.length(),context);
			
			QTAtomtrak vTrack = containerTmp.getMoovAtom().getVideoTrack(trackIndexVideo); 
			QTAtomtrak aTrack = containerTmp.getMoovAtom().getAudioTrack(trackIndexAudio);
			
			double trakAudioDuration = 0;
			if (aTrack != null)
			{
				long timescale = aTrack.getMdiaAtom().getTimescale();
				long duration = aTrack.getMdiaAtom().getDuration();
				trakAudioDuration = (double)duration / timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("",47*49) + trakAudioDuration + "" + timescale + "" + duration);
			}
			double trakVideoDuration = 0;
			if (vTrack != null)
			{
				long timescale = vTrack.getMdiaAtom().getTimescale();
				long duration = vTrack.getMdiaAtom().getDuration();
				trakVideoDuration = (double)duration / timescale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.getChars(139/36,"") + trakVideoDuration + "" + timescale + "" + duration);
			}
			trakDuration = Math.max(trakAudioDuration, trakVideoDuration);
		}
		catch(Exception e)
		{}
		
		if (fileStream != null)
		{
			try { fileStream.close(); } catch (Exception e) {}
		}
		
		// Seconds are rounded to milliseconds, e.g. 59.9996 s gives 60000.
		return Math.round(trakDuration*1000.0);
	}
	
	////////////////////////////////////////////
	
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();  // invalid

		long audioSample = cursor.getAudioSample();
		long videoSample = cursor.getVideoSample();
		// A data track already at its end is stored as -1, which setStreamPosition turns back into
		// the at-end state.
		long dataSample = cursor.isAtDataEnd() ? -1 : cursor.getDataSample();

		return new H264StreamPosition(audioSample, videoSample, dataSample);
	}

	/**
	 * Restores a position from getStreamPosition or a seek result; it must be an
	 * H264StreamPosition. Negative audio or video samples leave that track where it is, while a
	 * negative data sample marks the data track ended.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		if (container == null )
			return;

		H264StreamPosition h264StreamPos = (H264StreamPosition)streamPos;
		
		long audioSample = h264StreamPos.getAudioSample();
		long videoSample = h264StreamPos.getVideoSample();
		long dataSample = h264StreamPos.getDataSample();

		// -1 is invalid
		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	
	public long getLength()
	{
        // Reads the length from the video reader each call instead of the length field filled in
        // by open.
        return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public List getMetadata()
	{
		return metaData;
	}
	
	public String getPath()
	{
		return videoFileStream.getPath();
	}

	////////////////////////////////////////////

	public void rewind() 
	{
		// Does nothing when not open; otherwise all three tracks go back to sample 0.
		if (container == null )
			return;

		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}
	
	public PlaylistSeekResult seek(long timecode, int seekState)
	{
		// Zero and negative times both seek to the start.
		if (timecode <= 0) // negative timecodes seek to the start
			timecode = 0;
		
		return internalSeek(timecode, seekState);
	}
	
	/**
	 * Works out sample positions for a time in milliseconds: audio and data go to the sample at
	 * that time, video to the sample at that time and, for seek states 1 to 3, to a key sample.
	 * The result holds the exact positions, the key-frame positions and the timecodes playback
	 * resumes from.
	 */
	protected PlaylistSeekResult internalSeek(long timecode, int seekState)
	{
		PlaylistSeekResult searchRet = new PlaylistSeekResult(timecode);

		if (container == null)
			return searchRet;
		
		long audioSample = -1;
		long keySample = -1;
		long videoSample = -1;
		long dataSample = -1;
		
		if (cursor.containsAudio())
			audioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(timecode));
		
		if (cursor.containsData())
		{
			dataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(timecode));
			if (dataSample >= 0)
			{
				// Moves forward at most 10 data samples until one starts at or after the requested
				// time; if the next sample is invalid the data track gets no position (-1).
				for(int i=0;i<10; i++)
				{
					long dataSampleTimecode = cursor.dataSampleToTimecode(dataSample);
					if (cursor.dataTimecodeToTimeMillis(dataSampleTimecode) >= timecode)
						break;
					if (!cursor.getDataSampleValid(dataSample+1))
					{
						dataSample = -1;
						break;
					}
					dataSample++;
				}
			}
		}

		if (cursor.containsVideo())
		{
			videoSample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(timecode));

			// The seek state is passed through to the cursor's key-sample search; any other state
			// leaves keySample at -1, so no key-frame position is produced.
			switch (seekState)
			{
	            case 1:
	            	keySample = cursor.videoFindKeySample(videoSample, 1);
	                break;

	            case 2:
	            	keySample = cursor.videoFindKeySample(videoSample, 2);
	                break;

	            case 3:
	            	keySample = cursor.videoFindKeySample(videoSample, 3);
	                break;

	            default:
	                break;
			}
		}
		
		if (keySample >= 0)
		{
			long keyTimecode = cursor.videoSampleToTimecode(keySample);
			long keyTimecodeMillis = cursor.videoTimecodeToTimeMillis(keyTimecode);

			// Audio and data positions are derived again from the key frame's time so that
			// playback from the key frame stays in sync.
			long keyAudioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(keyTimecodeMillis));
			long keyDataSample = cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(keyTimecodeMillis));
			
			if (keyDataSample >= 0)
			{
				for(int i=0;i<10; i++)
				{
					long dataSampleTimecode = cursor.dataSampleToTimecode(keyDataSample);
					if (cursor.dataTimecodeToTimeMillis(dataSampleTimecode) >= keyTimecodeMillis)
						break;
					if (!cursor.getDataSampleValid(keyDataSample+1))
					{
						keyDataSample = -1;
						break;
					}
					keyDataSample++;
				}
			}

			long keyAudioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			
			// step to the next audio sample when the audio starts before the key frame
			if (cursor.audioTimecodeToTimeMillis(keyAudioTimecode) < keyTimecodeMillis && cursor.getAudioSampleValid(keyAudioSample+1))
			{
				keyAudioSample++;
				keyAudioTimecode = cursor.audioSampleToTimecode(keyAudioSample);
			}

			searchRet.setVideoStreamPos(new H264StreamPosition(keyAudioSample,keySample,keyDataSample));

			if (audioSample >= 0)
				searchRet.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(keyAudioTimecode), keyTimecodeMillis));
			else
				searchRet.setResultVideoTimecode(keyTimecodeMillis);

			cursor.resetVideoAtEnd();
		}
		else
		{
			// Without a key sample the video position is all -1, which setStreamPosition treats as
			// leave audio and video unchanged and data at end.
			searchRet.setVideoStreamPos(new H264StreamPosition(-1,-1,-1));  // invalid
		}
		
		
		long streamTimecode = 0;
		
		if (audioSample >= 0 && videoSample >= 0)
		{
			long audioTimecodeMillis = cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(audioSample));
			long videoTimecodeMillis = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(videoSample));

			// E.g. audio at 9980 ms and video at 10010 ms gives 10010 when the video timecode is
			// used and 9980 otherwise.
			if (onSeekUseVideoTimecode)
				streamTimecode = videoTimecodeMillis;
			else
				streamTimecode = Math.min(audioTimecodeMillis, videoTimecodeMillis);

			// Clearing the at-end flags lets playback restart after a seek from the end of the
			// file.
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (videoSample >= 0)
		{
			streamTimecode = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(videoSample));
			cursor.resetVideoAtEnd();
		}
		else if (audioSample >= 0)
		{
			streamTimecode = cursor.audioTimecodeToTimeMillis(cursor.audioSampleToTimecode(audioSample));
			cursor.resetAudioAtEnd();
		}

		if (dataSample >= 0)
			cursor.resetDataAtEnd();

		// The timecode is recorded as both the result and the stream timecode, and the requested
		// time as the search time.
		searchRet.setResults(new H264StreamPosition(audioSample,videoSample,dataSample), streamTimecode, 8, 1);
		searchRet.setResultTimecode(streamTimecode);
		searchRet.setSearchTimecode(timecode);

		return searchRet;
	}
	
	
	
	/**
	 * Allocates chunkWorkBuffer when missing or smaller than chunkSize; it never shrinks, and its
	 * old contents are not kept.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean allocWrkBuffer = false;
		if (chunkWorkBuffer == null)
			allocWrkBuffer = true;
		else if (chunkWorkBuffer.length < chunkSize)
			allocWrkBuffer = true;
		if (allocWrkBuffer)
			chunkWorkBuffer = new byte[chunkSize];
	}
	
	//////////////////////////////////////////
	
	
	public void startPlayback()
	{
		// Marks a new playback start; writeGeneratedKeyFrame reads doSendEnhanceSeek and clears
		// it.
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}
	
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		// Without a client it returns false; otherwise the answer comes from the client's version
		// test, true when that test returns 0 or more.
		IClient client = stream.getClient();
		if (client != null)
		{
			int flashVer[] = new int[0];
			return client.testFlashVersion(flashVer) >= 0;
		}
		
		return false;
	}
	
	/**
	 * Prefers the sample description recorded in the read-ahead packet, which also makes the
	 * sample's bytes available for the write that follows; it falls back to the cursor when no
	 * read-ahead packet is found. The lookup may block until a batch's I/O is complete.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int packetType)
	{
		long sampleDesc = 0;
		
		H264ReadAheadPacket aheadPacket = getReadAheadPacket(packetType, sample);
		if (aheadPacket != null)
			sampleDesc = aheadPacket.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();

		return sampleDesc;
	}
	
	
	//////////////////////////////////////////
	
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistResults, long results[], FastPlaySettings fastPlaySettings, boolean useZeroTimecode)
	{
		if (container == null)
			return 0;
		
		int writeCount = 0;
		int videoPacketCount = 0;
		// The flag is consumed here, so the enhanced-seek commands are sent at most once per
		// startPlayback.
		boolean doSendEnhanceSeekFlag = doSendEnhanceSeek;
		doSendEnhanceSeek = false;
		// Target video sample from the seek start position; -1 when there is none.
		long targetSample = playlistCursor.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition)playlistCursor.getSeekStartStreamPos()).getVideoSample();
		int seekTarget = playlistCursor.getSeekTarget();
		// The forced time is taken once and cleared on the cursor, so later writes use the file's
		// own timecodes.
		long generatedFrameAbsTC = playlistCursor.getForceVideoTC();
		playlistCursor.setForceVideoTC(-1);
		boolean sendSeekFrame = playlistWriteControl.isWriteGeneratedKeyFrameSendSeekFrame();

		boolean useEnhancedSeek = isEnhancedSeekCapable(stream);

 		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
 
		checkWorkBuffer(chunkSize);

		// Payload reads go forward, even if a fast-play pass set the reader to reverse.
		videoFileStream.setDirecton(1);
			
		boolean isFirst = true;
		boolean doSendEnhancedSeekInfo = false;
		while(true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				
				if (cursor.isAtEnd())
				{
					playlistResults.setHitEnd(true);
					break;
				}

				long timeMillis = cursor.getTimeMillis();
				chunkHeaderValues[2] = (int) timeMillis;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);

				switch (chunkHeaderValues[0])
				{
					case 9:
						{
							if (!stream.isReceiveVideo())
								break;
	
							boolean sendAbsVideoTC = playlistCursor.isSendAbsVideoTC();
							
							if (sendAbsVideoTC)
							{
	        					// Only the first frame carries an absolute time, the forced time
	        					// plus the start offset; every later frame is sent with a delta of
	        					// 0.
	        					chunkHeaderValues[2] = (int)(generatedFrameAbsTC + playlistCursor.getStartTCOffset());
	        					playlistCursor.setSendAbsVideoTC(false);
							}
							else
								chunkHeaderValues[2] = 0;
							
							playlistCursor.setLastVideoTC(generatedFrameAbsTC);
							playlistCursor.incVideoPacketCount();

							if (useZeroTimecode)
								chunkHeaderValues[2] = 0;

							if (isFirst)
							{
								// send enhanced seek info (0x50: video info/command frame)
								if (useEnhancedSeek && doSendEnhanceSeekFlag)
								{
									// The command's first byte is the info/command frame type with
									// the codec id; its second byte 0 marks the start, and the
									// matching end command below sends 1.
									writeCount += writeEnhancedCmd(0x50 | videoCodec, 0, chunkHeaderValues[2], sendAbsVideoTC, stream, outStream, amfVideoObj, results, chunkSize);
								}
								isFirst = false;
							}

							// The codec config is considered only when the sample description
							// changes, and sent only when the config bytes differ from the last
							// ones; after a send the frame goes out as a zero delta without the
							// absolute flag.
							if (sampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte vCodecData[] = getVideoCodecConfig(sampleDesc);

								// if codec config data has changed send it
								if (!playlistCursor.compareAndSetVideoCodecConfig(vCodecData) && sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, stream, outStream, amfVideoObj, playlistCursor, playlistWriteControl, playlistResults, results, useZeroTimecode, vCodecData) > 0)
								{
									sendAbsVideoTC = false;
									chunkHeaderValues[2] = 0;
								}

								playlistCursor.setVideoSampleDesc(sampleDesc);
							}
							
							// The offset shifts the composition time by how far the sample lies
							// from the forced time: sample at 10040 ms, forced time 10000 ms and
							// composition offset 80 ms give 120 ms.
							int size = directOutput(chunkHeaderValues, sample, sendAbsVideoTC, stream.getSrc(), outStream, amfVideoObj, chunkWorkBuffer, chunkSize, cursor, false, timeMillis - generatedFrameAbsTC);
							writeCount += size;
	
							playlistResults.incVideoPackets();
							playlistResults.setLastTC(generatedFrameAbsTC);
	
							results[2] += size;
							results[3] += 1;
							
							videoPacketCount++;
						} 
						break;

					default:
						break;
				} // switch

				cursor.moveNextSample();

				// For targets other than 4 the loop ends after the first video packet; for target
				// 4 it runs until the cursor passes the target sample.
				if (seekTarget != 4)
				{
					if (videoPacketCount > 0)
						break;
				}
				else
				{
					long currSample = cursor.getVideoSample();
					if (sendSeekFrame)
					{
						// With the seek frame flag set, the end command is sent as soon as the
						// cursor stands on the target sample, then frames continue until the
						// cursor is past it.
						if (currSample == targetSample && !isFirst && useEnhancedSeek && doSendEnhanceSeekFlag && !doSendEnhancedSeekInfo)
						{
							writeCount += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, outStream, amfVideoObj, results, chunkSize);
							doSendEnhancedSeekInfo = true;
						}
						
						if (currSample > targetSample)
							break;
					}
					else if (currSample >= targetSample)
						break;
				}
			}
		}
		
		// send enhanced seek info if info hasnt been sent
		if (!isFirst && useEnhancedSeek && doSendEnhanceSeekFlag && !doSendEnhancedSeekInfo)
			writeCount += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, outStream, amfVideoObj, results, chunkSize);
		
		playlistResults.setTotalSize(writeCount);
		return writeCount;
	}
	
	/**
	 * Builds the first FLV tag byte for the cursor's current sample: audio uses audioType, video
	 * puts frame type 1 (key) or 2 (inter) above the codec id, so a key frame with codec 7 gives
	 * 0x17, and data samples use 0.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte chunkTypeFirst = 0;
		
		switch (cursor.getCurrentType())
		{
			case 8:
				chunkTypeFirst = (byte)audioType;
				break;
				
			case 9:
				// frame type 1 (key frame) or 2 (inter frame) in the high nibble
				chunkTypeFirst = (byte)((cursor.isKeyFrame() ? 0x10 : 0x20) | videoCodec);
				break;
				
			case 15:
			case 18:
				chunkTypeFirst = 0;
				break;

			default:
				break;
		}
		
		return chunkTypeFirst;
	}

	/**
	 * Sends a two-byte video message holding codecId and the start/end flag, framed by
	 * directOutputBuf with the given timecode; without a client nothing is written and 0 is
	 * returned.
	 */
	protected int writeEnhancedCmd(int codecId, int useGenFrame, int timecode, boolean sendAbsVideoTC, IMediaStream stream, OutputStream outStream, AMFObj amfVideoObj, long results[], int chunkSize)
	{
		int writeCount = 0;
		IClient client = stream.getClient();
		if (client == null)
			return 0;

		try
		{
			int packetHeaderFirstVals[] = new int[5];
			packetHeaderFirstVals[1] = 0; 
			packetHeaderFirstVals[2] = timecode;
			packetHeaderFirstVals[0] = 9;

			byte[] cmdArray = new byte[2];
			cmdArray[0] = (byte) codecId;
			cmdArray[1] = (byte)(0xFF & useGenFrame);
			
			packetHeaderFirstVals[1] = 2; 
			int size = directOutputBuf(packetHeaderFirstVals, sendAbsVideoTC, stream.getSrc(), outStream, amfVideoObj, chunkWorkBuffer, chunkSize, cmdArray);

			writeCount += size;
			// Counted in the video byte and packet totals, slots 2 and 3 of results.
			results[2] += size;
			results[3] += 1;
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.getChars(28 - -15,"") + getContextStr()+ JSON.endsWith("",41*17),e);
		}
	
		return writeCount;
	}
	
	/**
	 * For video, sends a five-byte key-frame tag with packet type 2 and zero composition time,
	 * i.e. a header with no frame data; any other packet type writes nothing and returns 0.
	 */
	public int sendZeroLengthPacket(int packetType, int packetReplayTime, boolean sendAbsTimecode, IMediaStream stream, OutputStream outStream, AMFObj amfVideoObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistResults, long results[], boolean useZeroTimecode)
	{
		int writeCount = 0;
		
		switch (packetType)
		{
			case 9:
			{
				int chunkSize = playlistCursor.getWriteControl().getChunkSize();

				checkWorkBuffer(chunkSize);

				byte b[] = new byte[5];

				int packetHeaderFirstVals[] = new int[5];
				packetHeaderFirstVals[1] = 0; 
				packetHeaderFirstVals[2] = packetReplayTime;
				packetHeaderFirstVals[0] = 9;
				
				b[0] = (byte) (0x10 | videoCodec);
				b[1] = 0x02;
				b[2] = 0;
				b[3] = 0;
				b[4] = 0;
				packetHeaderFirstVals[1] = 5;

				int size = directOutputBuf(packetHeaderFirstVals, sendAbsTimecode, stream.getSrc(), outStream, amfVideoObj, chunkWorkBuffer, chunkSize, b);

				writeCount += size;
				results[2] += size;
				results[3] += 1;
			} 
			break;

			default:
				break;
		}

		return writeCount;
	}

	///////////////////////////////////////////////////////////////////////////////////
	
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] codecSpecificBytes = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak videoTrackAtom = moov.getVideoTrack(trackIndexVideo);
			if (videoTrackAtom != null)
			{
				QTAtommdia mdiaAtom = videoTrackAtom.getMdiaAtom();
				if (mdiaAtom != null)
				{
					QTAtomminf minfAtom =  mdiaAtom.getMinfAtom();
					if (minfAtom != null)
					{
						QTAtomstbl stblAtom =  minfAtom.getStblAtom();
						if (stblAtom != null)
						{
							IQTCodecData codecData = stblAtom.getCodecSpecificData((int)sampleDesc);
							if (codecData != null)
							{
								codecSpecificBytes = codecData.getCodecSpecificBytes();
							}
						}
					}
				}
			}
		}

		return codecSpecificBytes;
	}

	
	/**
	 * Sends the video codec config as one FLV sequence-header tag: key frame with codec id, packet
	 * type 0, zero composition time, then the config bytes, so a 40-byte config gives a 45-byte
	 * payload. A null config writes nothing and returns 0.
	 */
	public int sendVideoTrakData(int packetReplayTime, boolean sendAbsTimecode, IMediaStream stream, OutputStream outStream, AMFObj amfVideoObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistResults, long results[], boolean useZeroTimecode, byte[] videoCodecData)
	{
		int writeCount = 0;
		boolean sendTwice = false;

		int chunkSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		byte b[] = new byte[5 + (videoCodecData == null ? 0 : videoCodecData.length)];

		int packetHeaderFirstVals[] = new int[5];
		packetHeaderFirstVals[1] = 0; 
		packetHeaderFirstVals[2] = packetReplayTime;
		packetHeaderFirstVals[0] = 9;
		
		if (videoCodecData != null)
		{
			b[0] = (byte)(0x10 | videoCodec);
			b[1] = 0x00;
			b[2] = 0;
			b[3] = 0;
			b[4] = 0;
			System.arraycopy(videoCodecData, 0, b, 5, videoCodecData.length);
			packetHeaderFirstVals[1] = videoCodecData.length + 5;
			// The config is always written with a zero delta and without the absolute flag,
			// whatever the caller passed.
			packetHeaderFirstVals[2] = 0;

			boolean sendAbsTimecodeFlag = false;
			for (int k = 0; k < (sendTwice ? 2 : 1); k++)
			{
				int size = directOutputBuf(packetHeaderFirstVals, sendAbsTimecodeFlag, stream.getSrc(), outStream, amfVideoObj, chunkWorkBuffer, chunkSize, b);
    	
				writeCount +=size;
				results[2] += size;
				results[3] += 1;
			}
		}
		
		return writeCount;
	}
	
	/**
	 * Returns the codec-specific data from the esds entry of the given audio sample description,
	 * or null when any atom on the way is missing.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] esdsData = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak audioTrackAtom = moov.getAudioTrack(trackIndexAudio);
			if (audioTrackAtom != null)
			{
				QTAtommdia mdiaAtom = audioTrackAtom.getMdiaAtom();
				if (mdiaAtom != null)
				{
					QTAtomminf minfAtom =  mdiaAtom.getMinfAtom();
					if (minfAtom != null)
					{
						QTAtomstbl stblAtom =  minfAtom.getStblAtom();
						if (stblAtom != null)
						{
							ESDSData esds = stblAtom.getESDSData((int)sampleDesc);
							if (esds != null)
								esdsData = esds.specData;
						}
					}
				}
			}
		}

		return esdsData;
	}
	
	/**
	 * Sends the audio codec config as one tag with header bytes 0xAF and 0 followed by the config,
	 * e.g. a 2-byte config gives a 4-byte payload; unlike the video config, the caller's
	 * absolute-timecode flag is used.
	 */
	public int sendAudioTrakData(int packetReplayTime, boolean sendAbsTimecode, IMediaStream stream, OutputStream outStream, AMFObj amfAudioObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistResults, long results[],boolean useZeroTimecode, byte[] esdsData)
	{
		int writeCount = 0;

		if (esdsData != null)
		{
			int chunkSize = playlistCursor.getWriteControl().getChunkSize();
			
			checkWorkBuffer(chunkSize);
			
            int packetHeaderFirstVals[] = new int[5];
            packetHeaderFirstVals[1] = 0; 
            packetHeaderFirstVals[2] = packetReplayTime;
            packetHeaderFirstVals[0] = 8;
				
			byte b[] = new byte[2 + esdsData.length];

			b[0] = (byte)0xaf;
			b[1] = (byte)0x00;
			System.arraycopy(esdsData, 0, b, 2, esdsData.length);
			packetHeaderFirstVals[1] = esdsData.length + 2;

			int size = directOutputBuf(packetHeaderFirstVals, sendAbsTimecode, stream.getSrc(), outStream, amfAudioObj, chunkWorkBuffer, chunkSize, b);
			
			writeCount +=size;
			results[0] += size;
			results[1] += 1;
		}

		return writeCount;
	}
	
	/**
	 * Chooses the writer: no fast-play settings or a negative direction use the normal
	 * sample-by-sample writer, other directions use writePacketsFastPlay.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistResults, long results[], FastPlaySettings fastPlaySettings, boolean useZeroTimecode)
	{
		if (container == null)
			return 0;
			
		if (fastPlaySettings != null)
		{
			// reverse play mode 
			if (fastPlaySettings.getDirection() < 0)    
				return writePackets(stream, outStream, amfAudioObj, amfVideoObj, amfDataObj, playlistCursor, playlistWriteControl, playlistResults, results, useZeroTimecode);
			
			// fast play mode 
			return writePacketsFastPlay(stream, outStream, amfAudioObj, amfVideoObj, amfDataObj, playlistCursor, playlistWriteControl, playlistResults, results, fastPlaySettings,useZeroTimecode);
		}
		
		// normal playback mode 
		return writePackets(stream, outStream, amfAudioObj, amfVideoObj, amfDataObj, playlistCursor, playlistWriteControl, playlistResults, results,useZeroTimecode);
	}
	
	static long cachedSample = -1;

	/**
	 * Normal playback: writes samples in cursor order, turning each into an audio, video or data
	 * message with its timecode as a delta from the last one on the same track, or absolute when
	 * the cursor asks for it. Without a time limit it writes one video frame or at most 21 packets
	 * per call.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistResults, long results[], boolean useZeroTimecode)
	{
		int writeCount = 0;
		boolean wroteVideoFrame = false;
		int writePacketCount = 0;

		long maxTimecode = playlistWriteControl.getMaxTC();

		// Payload reads go forward for normal playback.
		videoFileStream.setDirecton(1);
		
		int chunkSize = playlistCursor.getWriteControl().getChunkSize();

		checkWorkBuffer(chunkSize);

		while(true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
	
				if (cursor.isAtEnd())
				{
					playlistResults.setHitEnd(true);
					break;
				}
	
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				
				// The cursor time is treated as an unsigned 32-bit value.
				long timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;
				// A sample at or past the limit is not written and the cursor is not advanced, so
				// it comes first on the next call.
				if (maxTimecode > 0 && timecode >= maxTimecode)
					break;

				switch (chunkHeaderValues[0])
				{
					case 8:
						{
							// A break inside the switch leaves only the switch: the skipped sample
							// is still counted and the cursor still advances past it.
							if (!stream.isReceiveAudio() || playlistWriteControl.isSkipAudio() || playlistWriteControl.isAudioFilter())
								break;
                            
							boolean sendAbsAudioTC = playlistCursor.isSendAbsAudioTC();
							if (playlistCursor.isSendAbsAudioTC())
							{
                                // The first audio packet after a start is absolute, shifted by the
                                // start offset; a result below zero drops the sample and keeps the
                                // absolute flag for the next one.
                                chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + playlistCursor.getStartTCOffset());
                                
        			            if (chunkHeaderValues[2] < 0)
                                	break;
        			            
								playlistCursor.setSendAbsAudioTC(false);
							}
							else
								chunkHeaderValues[2] = (int)((timecode - playlistCursor.getLastAudioTC()) & 0xFFFFFFFFL);

							if (chunkHeaderValues[2] >= 0)
							{
								if (useZeroTimecode)
									chunkHeaderValues[2] = 0;

								// The audio config is sent when the sample description changes and
								// its bytes differ from the last ones; if sent, the audio packet
								// itself goes out with a delta of 0.
								if (sampleDesc != playlistCursor.getAudioSampleDesc())
								{
									byte aCodecData[] = getAudioCodecConfig(sampleDesc);
									
									// send the codec config data when it differs from the last one
									if (!playlistCursor.compareAndSetAudioCodecConfig(aCodecData) && sendAudioTrakData(chunkHeaderValues[2], sendAbsAudioTC, stream, outStream, amfAudioObj, playlistCursor, playlistWriteControl, playlistResults, results, useZeroTimecode, aCodecData) > 0)
									{
										sendAbsAudioTC = false;
										chunkHeaderValues[2] = 0;
									}
									playlistCursor.setAudioSampleDesc(sampleDesc);
								}
								
								playlistCursor.setLastAudioTC(timecode);
								playlistCursor.incAudioPacketCount();

								int outputSize = directOutput(chunkHeaderValues, sample, sendAbsAudioTC, stream.getSrc(), outStream, amfAudioObj, chunkWorkBuffer, chunkSize, cursor, false);
								writeCount += outputSize;
								
								playlistResults.incAudioPackets();
								results[0] += outputSize;
								results[1] += 1;
							}
						} //case
						break;

					case 9:
						{
							// Video is skipped when not received, unless the codec id is 7 or 12,
							// in which case headers are still sent with no payload further down.
							if (!stream.isReceiveVideo() && videoCodec != 7 && videoCodec != 12)
								break;

							// After a seek or start, inter frames are dropped until the first key
							// frame arrives.
							if (playlistCursor.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
									break;
								playlistCursor.setWaitForKeyFrame(false);
							}
							
							boolean sendAbsVideoTC = playlistCursor.isSendAbsVideoTC();
							
							if (playlistCursor.isSendAbsVideoTC())
							{
                                // A forced video time replaces the sample's own time for this
                                // first absolute packet and becomes the base for later deltas.
                                long forceVideoTC = playlistCursor.getForceVideoTC();
                                if (forceVideoTC >= 0)
                                {
                                	chunkHeaderValues[2] = (int)(forceVideoTC + playlistCursor.getStartTCOffset());
                                	timecode = forceVideoTC;
                                }
                                else
                                	chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + playlistCursor.getStartTCOffset());
                                
                                if (chunkHeaderValues[2] < 0)
                                	break;

                                playlistCursor.setForceVideoTC(-1);
								playlistCursor.setSendAbsVideoTC(false);
							}
							else
								chunkHeaderValues[2] = (int)((timecode - playlistCursor.getLastVideoTC()) & 0xFFFFFFFFL);
							
							// The write control can filter frames by their tag byte; filtered
							// frames are tallied in slots 6 and 7 of results instead of being
							// written.
							boolean testVideoFrame = playlistWriteControl.testVideoFrame(chunkHeaderValues[3]);
							if (chunkHeaderValues[2] >= 0 && testVideoFrame)
							{
								if (useZeroTimecode)
									chunkHeaderValues[2] = 0;

								if (sampleDesc != playlistCursor.getVideoSampleDesc())
								{
									byte vCodecData[] = getVideoCodecConfig(sampleDesc);
									
									// send the codec config data when it differs from the last one
									boolean skipSetSampleDesc = playlistCursor.compareAndSetVideoCodecConfig(vCodecData);
									if (!skipSetSampleDesc)
									{
										// Config bytes written here are added to writeCount, and a
										// successful send turns the frame into a zero delta
										// without the absolute flag.
										int bytesWritten = sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTC, stream, outStream, amfVideoObj, playlistCursor, playlistWriteControl, playlistResults, results, useZeroTimecode,vCodecData);
										if (bytesWritten > 0)
										{
											sendAbsVideoTC = false;
											chunkHeaderValues[2] = 0;
										}
										writeCount += bytesWritten;
									}
									playlistCursor.setVideoSampleDesc(sampleDesc);
								}
									
								playlistCursor.setLastVideoTC(timecode);
								playlistCursor.incVideoPacketCount();

								// without video reception only the headers of H.264/HEVC frames are sent
								boolean omitPayload = !stream.isReceiveVideo() && (videoCodec == 7 || videoCodec == 12);
								int outputSize = directOutput(chunkHeaderValues, sample, sendAbsVideoTC, stream.getSrc(), outStream, amfVideoObj, chunkWorkBuffer, chunkSize, cursor, omitPayload);
								writeCount += outputSize;
	
								playlistResults.incVideoPackets();
	
								// On the last video sample, the same header is sent again with no
								// payload; it counts as a video packet but not in the byte totals
								// of results.
								if(videoSampleCount > 0 && sample == videoSampleCount - 1)
								{
									// send an empty copy of the last packet
									writeCount += directOutput(chunkHeaderValues, sample, sendAbsVideoTC, stream.getSrc(), outStream, amfVideoObj, chunkWorkBuffer, chunkSize, cursor, true);
									playlistResults.incVideoPackets();
								}
								
								wroteVideoFrame = true;
								results[2] += outputSize;
								results[3] += 1;
								break;
							}

							if (!testVideoFrame)
							{
								results[6] += chunkHeaderValues[1];
								results[7] += 1;
							}
						} //case
						break;
					
					case 15:
					case 18:
						{
							// The data sample already merged into the metadata message by
							// readMetadata is not sent again.
							if (onMetadataSample >= 0 && sample == onMetadataSample)
								break;  // skip this

							boolean sendAbsBroadcastTC = playlistCursor.isSendAbsBroadcastTC();
							
							if (playlistCursor.isSendAbsBroadcastTC())
							{
                                // The first data packet is absolute, shifted by the start offset;
                                // later ones are deltas from the last data time.
                                chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + playlistCursor.getStartTCOffset());

                                if (chunkHeaderValues[2] < 0)
                                	break;

								playlistCursor.setSendAbsBroadcastTC(false);
							}
							else
								chunkHeaderValues[2] = (int)((timecode - playlistCursor.getLastBroadcastTC()) & 0xFFFFFFFFL);
							
							playlistCursor.setLastBroadcastTC(timecode);
							playlistCursor.incDataPacketCount();

							if (useZeroTimecode)
								chunkHeaderValues[2] = 0;

							int outputSize = directOutput(chunkHeaderValues, sample, sendAbsBroadcastTC, stream.getSrc(), outStream, amfDataObj, chunkWorkBuffer, chunkSize, cursor, false);
							writeCount += outputSize;
							results[4] += outputSize;
							results[5] += 1;
						}
						break;

					default:
						break;
				} // switch (current packetType)

				playlistResults.setLastTC(timecode);
				writePacketCount++;
				
				// Advancing happens for every sample, written or skipped, so the loop always makes
				// progress.
				this.cursor.moveNextSample();
				
				// Without a time limit, a written video frame or a 21st packet ends the call; with
				// a limit, the call ends once a sample at or past it has been handled.
				if(maxTimecode == 0)
				{
					// stop after a video frame or more than 20 packets
					if(wroteVideoFrame || writePacketCount > 20)
						break;
				}
				else if (timecode >= maxTimecode)
					break;
			} // synch
			
		} // top while(true)

		playlistResults.setTotalSize(writeCount);
	
		return writeCount;
	}
	
	/**
	 * Fast forward or reverse: only video and data samples are sent, and after the first frame
	 * only key frames are sent, with times compressed by the multiplier; audio samples are passed
	 * over. The cursor steps backwards when the direction is negative.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistResults, long results[], FastPlaySettings fastPlaySettings, boolean useZeroTimecode)
	{
		int writeCount = 0;
		boolean wroteFrame = false;
		double playMultipler = fastPlaySettings.getMultiplier();
		int playDirection = fastPlaySettings.getDirection();
		long frameIncrement = Math.round(1000.0 / fastPlaySettings.getFps());
		long playStartTC = fastPlaySettings.getStartTC();
		
		// The payload reader is told the play direction before any reads.
		videoFileStream.setDirecton(playDirection);
		
		// turn off sending P and B frames in reverse mode
		if (playDirection < 0)
		{
			playlistCursor.setVideoCanDFrame(false);
			playlistCursor.setVideoCanPFrame(false);
		}
		
		int chunkSize = playlistCursor.getWriteControl().getChunkSize();

		checkWorkBuffer(chunkSize);

		long maxTimecode = playlistWriteControl.getMaxTC();
  		  
		while(true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
	
				if (cursor.isAtEnd())
				{
					playlistResults.setHitEnd(true);
					break;
				}
	
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				
				long timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;
				if (maxTimecode > 0 && timecode >= maxTimecode)
					break;

				switch (chunkHeaderValues[0])
				{
					case 9:
						{
							int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
							
							if (playlistCursor.isWaitForKeyFrame())
							{
								if (frameType != 1)
									break;
								playlistCursor.setWaitForKeyFrame(false);
							}

							boolean sendFrame = true;
							boolean sendAbsVideoTC = playlistCursor.isSendAbsVideoTC();
							// A separate copy of the absolute flag, because a config send clears
							// it while sendAbsVideoTC still decides which timing branch was taken.
							boolean sendAbsVideoTCFlag = playlistCursor.isSendAbsVideoTC();

							if (sendAbsVideoTC)
							{
                                long forceVideoTC = playlistCursor.getForceVideoTC();
                                
                                if (forceVideoTC >= 0)
                                {
                                	chunkHeaderValues[2] = (int)(forceVideoTC + playlistCursor.getStartTCOffset());
                                	timecode = forceVideoTC;
                                }
                                else
                                	chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + playlistCursor.getStartTCOffset());
                                
                                if (chunkHeaderValues[2] < 0)
                                	break;

                                playlistCursor.setForceVideoTC(-1);
								playlistCursor.setSendAbsVideoTC(false);
								// The first frame's time becomes the base for the compressed
								// timeline.
								playlistCursor.setLastVideoFastTC(timecode);
							}
							else
							{
								// scale the elapsed time by the multiplier, only key frames are sent
								long lastPlayTimeFast = playlistCursor.getLastVideoFastTC() - playStartTC;
								// Delta is the distance from the start divided by the multiplier,
								// minus the time already sent: start 0, multiplier 4, key frame at
								// 8000 ms and 1000 ms already sent give 8000/4 - 1000 = 1000, and
								// the sent time becomes 2000.
								long targetTimeDuration = Math.round(Math.abs(playStartTC - timecode) / playMultipler) - lastPlayTimeFast;
								sendFrame = frameType == 1;
								
								if (sendFrame)
								{
									chunkHeaderValues[2] = (int)(targetTimeDuration & 0xFFFFFFFFL);
									playlistCursor.incLastVideoFastTC(targetTimeDuration);
								}
							}
							
							if (sendFrame)
							{
								if (useZeroTimecode)
									chunkHeaderValues[2] = 0;
						
								if (sampleDesc != playlistCursor.getVideoSampleDesc())
								{
									byte vCodecData[] = getVideoCodecConfig(sampleDesc);
									
									// send the codec config data when it differs from the last one
									if (!playlistCursor.compareAndSetVideoCodecConfig(vCodecData) && sendVideoTrakData(chunkHeaderValues[2], sendAbsVideoTCFlag, stream, outStream, amfVideoObj, playlistCursor, playlistWriteControl, playlistResults, results, useZeroTimecode, vCodecData) > 0)
									{
										sendAbsVideoTCFlag = false;
										chunkHeaderValues[2] = 0;
									}
									playlistCursor.setVideoSampleDesc(sampleDesc);
								}

								playlistCursor.setLastVideoTC(timecode);
								playlistCursor.incVideoPacketCount();
				
								int outputSize = directOutput(chunkHeaderValues, sample, sendAbsVideoTCFlag, stream.getSrc(), outStream, amfVideoObj, chunkWorkBuffer, chunkSize, cursor, false);
								writeCount += outputSize;
								
								wroteFrame = true;
								results[2] += outputSize;
								results[3] += 1;
								playlistResults.incVideoPackets();
								
								// Forward: after a sent frame P frames are allowed again, and D
								// frames too after a key frame; a frame not sent switches them off
								// below.
								if (playDirection > 0)
								{
									playlistCursor.setVideoCanPFrame(true);
									
									if (frameType == 1)  
										playlistCursor.setVideoCanDFrame(true);	
								}
								break;
							}

							if (playDirection > 0)
							{
								playlistCursor.setVideoCanPFrame(false);

								if (frameType == 1)  
									playlistCursor.setVideoCanDFrame(false);
							}
						} 
						break;		

					case 15:
					case 18: 
						{
							if (onMetadataSample >= 0 && sample == onMetadataSample)
								break;  // skip this
								
							// Data packets are always absolute: the unsigned cursor time plus the
							// start offset, adjusted by the playlist cursor; a negative sum drops
							// the sample.
							long dataTC = (chunkHeaderValues[2] & 0xFFFFFFFFL) + playlistCursor.getStartTCOffset();
							
	        	            if (dataTC < 0) // negative timecodes are not allowed
	        	            	break;
	        	            
							chunkHeaderValues[2] = (int)(playlistCursor.calcTCAdj(dataTC) & 0xFFFFFFFFL);
							
							if (useZeroTimecode)
								chunkHeaderValues[2] = 0;		

							int size = directOutput(chunkHeaderValues, sample, true, stream.getSrc(), outStream, amfDataObj, chunkWorkBuffer, chunkSize, cursor,false);
							writeCount += size;

							playlistCursor.setLastBroadcastTC(timecode);
							playlistCursor.incDataPacketCount();
							
							results[4] += size;
							results[5] += 1;
						} //case
						break;

					default:
						break;
				} // SWITCH

				playlistResults.setLastTC(timecode);

				// advance to the next sample: forward or reverse mode
				if (playDirection < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();

				// next packet break
				if (wroteFrame && (maxTimecode == 0 || playlistCursor.calcTCAdj(timecode) >= maxTimecode))
					break;
			} // sync(lock)
			
		} // top while(true)
 
		playlistResults.setTotalSize(writeCount);
		
		return writeCount;
	}

	
	protected int directOutput(int[] chunkHeaderValues, long sample, boolean sendAbsTimecode, int src, OutputStream os, AMFObj amfObj, byte[] workBuf, int chunkSize, H264Cursor cursor, boolean omitPayload)
	{
		// Same as the full form with a composition-time offset of 0.
		return directOutput(chunkHeaderValues, sample, sendAbsTimecode, src, os, amfObj, workBuf, chunkSize, cursor, omitPayload,0);
	}	
	
	
	/**
	 * Writes one sample as a message: it takes the payload from the read-ahead packet, puts the
	 * FLV tag header (5 bytes for video, audioExtraSize for audio, none for data) in front, and
	 * frames the result for the output stream's protocol. It returns the bytes written including
	 * framing; errors are logged with throttling and the bytes counted so far are returned.
	 */
	protected int directOutput(int[] chunkHeaderValues, long sample, boolean sendAbsTimecode, int src, OutputStream os, AMFObj amfObj, byte[] workBuf, int chunkSize, H264Cursor cursor, boolean omitPayload, long tOffset)
	{
		int size = 0;
		
		try
		{
			long timecode = (chunkHeaderValues[2] & 0xFFFFFFFFL);
			int type = chunkHeaderValues[0];
			int dataSize = 0;
			byte[] buf = null;
			int boffset = 0;
			
			H264ReadAheadPacket aheadPacket = getReadAheadPacket(type, sample);
			// Without a read-ahead packet for this sample the payload length is 0 and only the
			// headers are sent.
			if (aheadPacket != null)
			{
				buf = aheadPacket.getBuffer();
				boffset = aheadPacket.getBufferOffet();

				int asize = (int)aheadPacket.getSize();

 				// A data message whose payload starts with a zero byte is sent as type 15 instead.
 				if (asize > 0 && (type == 18 || type == 15) && buf[boffset] == 0)
 				{
 					type = 15;
 				}

				dataSize = asize;
			}
			
			// if we are omitting the payload
			if (omitPayload)
				dataSize = 0;
			
			// The payload length is stored back into the shared values, where the video filter
			// tally in writePackets reads it later.
			chunkHeaderValues[1] = dataSize; 

			// flv tag header bytes written in front of the payload
			int firstVideoHdrSize = 0;

			if (type == 8)
				firstVideoHdrSize = audioExtraSize;
			else if (type == 9)
				firstVideoHdrSize = 5;

			// Message length is payload plus tag header, e.g. a 1200-byte video sample gives 1205.
			int lengthB = dataSize + firstVideoHdrSize;
			
			int protocol = IFasterByteArrayOutputStream.getProtocol(os);
	
			//Id for the output stream
			int id = amfObj.getId();
			// A message object that has not been used yet forces an absolute timecode, and is
			// marked used right after.
			boolean absTimecode = amfObj.isNew();
			boolean forceAbsTimecode = (absTimecode | sendAbsTimecode);
			boolean extTimecode = false;
			
			amfObj.setNew(false);
	
			// Protocol 4 frames the message with a WOWZSession header and writes the body in
			// chunk-sized slices with no per-chunk headers.
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);
	
				WOWZHeader wowzHeader = new WOWZHeader(); 
				wowzHeader.cid = id;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = forceAbsTimecode;
				wowzHeader.size = lengthB;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();

				amfObj.setSize(lengthB);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);
				amfObj.setLastSentAbsTimecode(absTimecode);
				amfObj.setSrc(src);
				
	            size += wowzSession.sendStart(os);
				size += wowzSession.writeHeader(os,wowzHeader);

				if (lengthB > 0)
				{
					int count = 0;
					byte[] oBuf = buf;
					int boff = boffset;
					boolean writeAudioFirstDelta = true;
    	
					do
					{
						int writeSize = chunkSize;
						if (writeSize > lengthB - count)
							writeSize = lengthB - count;

						try
						{
							// The tag header is written only in the first slice, and that slice
							// carries that many fewer payload bytes, so slices still add up to
							// lengthB.
							if (firstVideoHdrSize > 0 && writeAudioFirstDelta)
							{
								workBuf[0] = getFirstByte(cursor);
								workBuf[1] = 1;
								
								if (firstVideoHdrSize >= 5 && cursor.getCurrentType() == 9)
								{
									// The composition time (plus the offset) is written as a
									// 24-bit big-endian value, e.g. 80 ms gives 00 00 50.
									int cursorCTTSMillis = (int) (cursor.getCTTSMillis() + tOffset);
									workBuf[2] = (byte)((cursorCTTSMillis>>16)&0xff);
									workBuf[3] = (byte)((cursorCTTSMillis>> 8)&0xff);
									workBuf[4] = (byte)( cursorCTTSMillis    &0xff);
								}
									
								os.write(workBuf, 0, firstVideoHdrSize);
							}
	
							if (oBuf != null)
							{
								int osze = writeAudioFirstDelta ? writeSize - firstVideoHdrSize : writeSize;
								os.write(oBuf, boff, osze);
								boff += osze;
							}

							writeAudioFirstDelta = false;
						}
						catch (Exception e)
						{
							long curTime = System.currentTimeMillis();
							// Write errors are logged at most once per 3000 ms; the loop still
							// counts the slice so it ends at lengthB.
							if (reportDirectOutputError < 0 || curTime - reportDirectOutputError >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("",881/155) + getContextStr() + JSON.endsWith("",39*19), e);
								reportDirectOutputError = curTime;
							}
						}
	    				
						size += writeSize;
						count += writeSize;
					}
					while (count != lengthB);
				}
				
	            size += wowzSession.sendStop(os);
			}
			else
			{
				// The chunk header is built in workBuf, which is why the buffer must be at least
				// 12 bytes and why it is written out before workBuf is reused for the tag header.
				byte[] headerBufTemp = workBuf;
				headerBufTemp[0] = (byte)(0xFF & id);

				// check if this uses more than 24 bits
		        if(timecode >= 0x00FFFFFF)
		        {
		            headerBufTemp[1] = (byte)0xFF;
		            headerBufTemp[2] = (byte)0xFF;
		            headerBufTemp[3] = (byte)0xFF;
		            extTimecode = true;
		        }
		        else
		        {
		            headerBufTemp[1] = (byte)(0xFF & (timecode>>16));
		            headerBufTemp[2] = (byte)(0xFF & (timecode>>8));
		            headerBufTemp[3] = (byte)(0xFF & (timecode));
		        }

		        // Three-byte big-endian message length followed by the message type.
		        headerBufTemp[4] = (byte)(0xFF & lengthB>>16);
		        headerBufTemp[5] = (byte)(0xFF & lengthB>>8);
		        headerBufTemp[6] = (byte)(0xFF & lengthB);
		        headerBufTemp[7] = (byte)type;

		        int headerBufTempSize = 8;
		        
				amfObj.setSize(lengthB);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);

				// if we have to write the source of this chunk
				if (forceAbsTimecode || amfObj.getSrc() != src)
		        {
		        	headerBufTemp[8] = (byte)(0xFF & src);
		        	headerBufTemp[9] = (byte)(0xFF & src >> 8);
		        	headerBufTemp[10]= (byte)(0xFF & src >> 16);
		        	headerBufTemp[11]= (byte)(0xFF & src >> 24);
		        	headerBufTempSize += 4; 
		        	amfObj.setSrc(src);
		        }
		        
				// Chunk stream ids of 64 and above use a two-byte basic header, or three bytes
				// when id minus 64 exceeds 255, with the low byte of id minus 64 first.
				if (id >= 64)
		        {
					int idMinus64 = id - 64;
					
					// determine if id info will be 2 or 3 bytes
					int idInfoSize = (idMinus64 > 0xFF) ? 3 : 2;
					byte[] headerBufTempExt = new byte[idInfoSize];
					
					// only set the format bits if the full header will not be written to the stream
					if(headerBufTempSize < 12)
						headerBufTempExt[0] = (byte)(0x40 + (idInfoSize - 2));
					
			        headerBufTempExt[1] = (byte)(0xFF & idMinus64);
			        
			        if (idInfoSize == 3)
			        	headerBufTempExt[2] = (byte)(0xFF & idMinus64 >> 8);
		        	
					os.write(headerBufTempExt, 0, idInfoSize);
					os.write(headerBufTemp, 1, headerBufTempSize - 1);
					size += headerBufTempSize+1;
		        }
		        else
		        {
					if(headerBufTempSize < 12)
						headerBufTemp[0] |= 0x40;
					
					os.write(headerBufTemp, 0, headerBufTempSize);
					size += headerBufTempSize;
		        }
							
				if (extTimecode)
				{
					headerBufTemp[0] = (byte)(0xFF & timecode>>24);
					headerBufTemp[1] = (byte)(0xFF & timecode>>16);
					headerBufTemp[2] = (byte)(0xFF & timecode>>8);
					headerBufTemp[3] = (byte)(0xFF & timecode);
					os.write(headerBufTemp, 0, 4);
			
					size += 4;
				}

				// Bytes 300 with chunk size 128 go out as 128, 128 and 44, the first slice holding
				// the tag header and 123 payload bytes for video.
				boolean writeAudioFirstDelta = true;

				if (lengthB > 0)
				{
					int count = 0;
					int boff = boffset;
	
					do
					{
						// Every chunk after the first starts with a format-3 basic header (0xC0
						// bits) and repeats the extended timestamp when one is in use.
						if (count > 0)
						{
							// write the marker byte and the id bytes if > 63 
							if(id >= 64)
							{
								int idMinus64 = id - 64;
								// determine if id info will be 2 or 3 bytes
								int idInfoSize = (idMinus64 > 0xFF) ? 3 : 2;
								headerBufTemp[0] = (byte)(0xC0 + (idInfoSize - 2));
						        headerBufTemp[1] = (byte)(0xFF & idMinus64);
						        
						        if (idInfoSize == 3)
						        	headerBufTemp[2] = (byte)(0xFF & idMinus64 >> 8);
								
								os.write(headerBufTemp, 0, idInfoSize);
								size += idInfoSize;
							}
							else
							{
								headerBufTemp[0] = (byte)(0xFF & id | 0xc0);
								os.write(headerBufTemp, 0, 1);
								size += 1;
							}
							
							if (extTimecode)
							{
								headerBufTemp[0] = (byte)(0xFF & timecode >> 24);
								headerBufTemp[1] = (byte)(0xFF & timecode >> 16);
								headerBufTemp[2] = (byte)(0xFF & timecode >> 8);
								headerBufTemp[3] = (byte)(0xFF & timecode);
								os.write(headerBufTemp, 0, 4);
								size += 4;
							}
						}

						int writeSize = chunkSize;
						if (writeSize > lengthB - count)
							writeSize = lengthB - count;

						try 
						{
							if (firstVideoHdrSize>0 && writeAudioFirstDelta)
							{   
								workBuf[0] = getFirstByte(cursor);
								workBuf[1] = 1;
								
								if (firstVideoHdrSize >= 5 && cursor.getCurrentType() == 9) 
								{
									int cursorCTTSMillis = (int) (cursor.getCTTSMillis() + tOffset);
									workBuf[2] = (byte)((cursorCTTSMillis>>16)&0xff);
									workBuf[3] = (byte)((cursorCTTSMillis>> 8)&0xff);
									workBuf[4] = (byte)( cursorCTTSMillis    &0xff);
								}
								
								os.write(workBuf, 0, firstVideoHdrSize);
							}
							
							if (buf != null)
							{
								int osze = writeAudioFirstDelta ? writeSize - firstVideoHdrSize : writeSize;
								os.write(buf, boff, osze);
								boff += osze;
							}

							writeAudioFirstDelta = false;
						}
						catch (Exception e)
						{
							long curTime = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || curTime - reportDirectOutputError >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.getChars(86-51,"") + getContextStr() + JSON.endsWith("",-63-53), e);
								reportDirectOutputError = curTime;
							}
						}

						size += writeSize;
						count += writeSize;
					}
					while (count != lengthB);
				}
			}
		}
		catch (Exception e)
		{
			long curTime = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || curTime - reportDirectOutputError >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("",-37 - -59) + getContextStr() + Base64.getChars(21*33,""), e);
				reportDirectOutputError = curTime;
			}
		}

		return size;
	}


	/**
	 * Frames a caller-built payload of chunkHeaderValues[1] bytes the same way as directOutput,
	 * but writes the buffer as given without adding an FLV tag header and without any read-ahead
	 * lookup.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean sendAbsTimecode,  int src, OutputStream os, AMFObj amfObj, byte[] workBuf, int chunkSize, byte[] buf)
	{
		int size = 0;
		
		try
		{
			long timecode = (chunkHeaderValues[2] & 0xFFFFFFFFL);
			int lengthB = chunkHeaderValues[1];
			int type = chunkHeaderValues[0];
			
			int protocol = IFasterByteArrayOutputStream.getProtocol(os);
			
			int id = amfObj.getId();
			boolean absTimecode = amfObj.isNew();
			boolean forceAbsTimecode = (absTimecode | sendAbsTimecode);
			boolean extTimecode = false;
			
			amfObj.setNew(false);

			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);
	
				WOWZHeader wowzHeader = new WOWZHeader(); 
				wowzHeader.cid = id;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = forceAbsTimecode;
				wowzHeader.size = lengthB;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();

				amfObj.setSize(lengthB);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);
				amfObj.setLastSentAbsTimecode(absTimecode);
				amfObj.setSrc(src);
				
	            size += wowzSession.sendStart(os);
				size += wowzSession.writeHeader(os,wowzHeader);

				if (lengthB > 0)
				{
					// In session framing the whole payload is written in one call.
					os.write(buf, 0, lengthB);
					size += lengthB;
				}
				
	            size += wowzSession.sendStop(os);
			}
			else
			{
				byte[] headerBufTemp = workBuf;
				headerBufTemp[0] = (byte)(0xFF & id);

				// check if this uses more than 24 bits
		        if(timecode >= 0x00FFFFFF)
		        {
		            headerBufTemp[1] = (byte)0xFF;
		            headerBufTemp[2] = (byte)0xFF;
		            headerBufTemp[3] = (byte)0xFF;
		            extTimecode = true;
		        }
		        else
		        {
		            headerBufTemp[1] = (byte)(0xFF & (timecode>>16));
		            headerBufTemp[2] = (byte)(0xFF & (timecode>>8));
		            headerBufTemp[3] = (byte)(0xFF & (timecode));
		        }

		        headerBufTemp[4] = (byte)(0xFF & lengthB>>16);
		        headerBufTemp[5] = (byte)(0xFF & lengthB>>8);
		        headerBufTemp[6] = (byte)(0xFF & lengthB);
		        headerBufTemp[7] = (byte)type;

		        int headerBufTempSize = 8;
		        
				amfObj.setSize(lengthB);
				amfObj.setType(type);
				amfObj.setTimecode(timecode);

				// if we have to write the source of this chunk
				if (forceAbsTimecode || amfObj.getSrc() != src)
		        {
		        	headerBufTemp[8] = (byte)(0xFF & src);
		        	headerBufTemp[9] = (byte)(0xFF & src >> 8);
		        	headerBufTemp[10]= (byte)(0xFF & src >> 16);
		        	headerBufTemp[11]= (byte)(0xFF & src >> 24);
		        	headerBufTempSize += 4; 
		        	amfObj.setSrc(src);
		        }
		        
				if (id >= 64)
		        {
					int idMinus64 = id - 64;
					
					// determine if id info will be 2 or 3 bytes
					int idInfoSize = (idMinus64 > 0xFF) ? 3 : 2;
					byte[] headerBufTempExt = new byte[idInfoSize];
					
					// only set the format bits if the full header will not be written to the stream
					if(headerBufTempSize < 12)
						headerBufTempExt[0] = (byte)(0x40 + (idInfoSize - 2));
					
			        headerBufTempExt[1] = (byte)(0xFF & idMinus64);
			        
			        if (idInfoSize == 3)
			        	headerBufTempExt[2] = (byte)(0xFF & idMinus64 >> 8);
		        	
					os.write(headerBufTempExt, 0, idInfoSize);
					os.write(headerBufTemp, 1, headerBufTempSize - 1);
					size += headerBufTempSize+1;
		        }
		        else
		        {
					if(headerBufTempSize < 12)
						headerBufTemp[0] |= 0x40;
					
					os.write(headerBufTemp, 0, headerBufTempSize);
					size += headerBufTempSize;
		        }
							
				if (extTimecode)
				{
					headerBufTemp[0] = (byte)(0xFF & timecode>>24);
					headerBufTemp[1] = (byte)(0xFF & timecode>>16);
					headerBufTemp[2] = (byte)(0xFF & timecode>>8);
					headerBufTemp[3] = (byte)(0xFF & timecode);
					os.write(headerBufTemp, 0, 4);
			
					size += 4;
				}

				// send the rest of the payload
				if (lengthB > 0)
				{
					int count = 0;
	
					do
					{
						if (count > 0)
						{
							// write the marker byte and the id bytes if > 63 
							if(id >= 64)
							{
								int idMinus64 = id - 64;
								// determine if id info will be 2 or 3 bytes
								int idInfoSize = (idMinus64 > 0xFF) ? 3 : 2;
								headerBufTemp[0] = (byte)(0xC0 + (idInfoSize - 2));
						        headerBufTemp[1] = (byte)(0xFF & idMinus64);
						        
						        if (idInfoSize == 3)
						        	headerBufTemp[2] = (byte)(0xFF & idMinus64 >> 8);
								
								os.write(headerBufTemp, 0, idInfoSize);
								size += idInfoSize;
							}
							else
							{
								headerBufTemp[0] = (byte)(0xFF & id | 0xc0);
								os.write(headerBufTemp, 0, 1);
								size += 1;
							}
							
							if (extTimecode)
							{
								headerBufTemp[0] = (byte)(0xFF & timecode >> 24);
								headerBufTemp[1] = (byte)(0xFF & timecode >> 16);
								headerBufTemp[2] = (byte)(0xFF & timecode >> 8);
								headerBufTemp[3] = (byte)(0xFF & timecode);
								os.write(headerBufTemp, 0, 4);
								size += 4;
							}
						}

						int writeSize = chunkSize;
						if (writeSize > lengthB - count)
							writeSize = lengthB - count;

						try 
						{
							// Each chunk takes the next slice of the buffer, starting at the bytes
							// already sent.
							os.write(buf, count, writeSize);
						}
						catch (Exception e)
						{
							long curTime = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || curTime - reportDirectOutputError >= 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("",57*17) + getContextStr() + Base64.getChars(649/200,""), e);
								reportDirectOutputError = curTime;
							}
						}

						size += writeSize;
						count += writeSize;
					}
					while (count != lengthB);
				}
			}
		}
		catch (Exception e)
		{
			long curTime = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || curTime - reportDirectOutputError >= 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.getChars(31*49,"") + getContextStr() + JSON.endsWith("",11*21), e);
				reportDirectOutputError = curTime;
			}
		}

		return size;
	}

	//////////////////////////////////
	//
	// for debugging only
	//
	
	public void debugPackets(int maxPacketSize)
	{
		// Walks every sample with a separate mode-1 cursor and logs each sample whose size is not
		// positive or is at least maxPacketSize, then logs the sample count at the end; the
		// container must be open.
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);

		QTAtomtrak vTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo); 
		QTAtomtrak aTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		
		H264Cursor debugCursor = new H264Cursor(vTrack, aTrack, dTrack, 1);
		
		int packetCount = 0;

		while (true)
		{
			int size = (int)debugCursor.getSize();
			debugCursor.getTimeMillis();

			if (size <= 0 || size >= maxPacketSize)
				logger.info(JSON.endsWith("",51*55) + size + "" + maxPacketSize);
	    	
			debugCursor.moveNextSample();
	    	if (debugCursor.isAtEnd())
	    	{
	    		logger.info(JSON.endsWith("",-26-25) + packetCount);
	    		return;
	    	}

	    	packetCount++;
		}
	}
	
	///////////////////
	//
	//  Read Ahead
	//
	
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest currentRequest)
	{
		H264ReadAheadRequest readAheadRequest = null;
		
		QTAtomtrak vTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak aTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		
		if (cursorReadAhead == null) 
		{
			// The read-ahead cursor is built once, with the caption provider when captions are
			// active, in which case that cursor also becomes the data-to-AMF converter for new
			// batches.
			if (captionProvider == null)
				cursorReadAhead = new H264Cursor(vTrack, aTrack, dTrack);
			else
			{
				cursorReadAhead = new H264CursorCaptionProvider(captionProvider, captionLanguage, vTrack, aTrack);
		        dataDataToAMFHandler = (IQTDataDataToAMF) cursorReadAhead; 
			}
		}

		if (currentRequest != null)
			cursorReadAhead.setCurrentPosition(currentRequest.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		
		if (!cursorReadAhead.isAtEnd())
		{
			// A cached batch is reused after clearing; it keeps the data track and converter it
			// was created with.
			if (readAheadCache.size() > 0)
			{
				readAheadRequest = readAheadCache.remove(0);
				readAheadRequest.clear();
			}
			else
			{
				readAheadRequest = new H264ReadAheadRequest();
				readAheadRequest.setDataTrack(dTrack);
				readAheadRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
			}

			readAheadRequest.setFileStream(videoFileStream);
			readAheadRequest.setReadAheadTrigger(readAheadTrigger);
			
			long readAheadTotal = 0;
			while(true)
			{
				long size = cursorReadAhead.getSize();
				int type = cursorReadAhead.getCurrentType();
                long sample = cursorReadAhead.getSample(); 
                long sampleDesc = cursorReadAhead.getSampleDesc();
                
                readAheadRequest.addPacket(type, sample, cursorReadAhead.getFileLoc(), size, sampleDesc);
                
                readAheadTotal += size;
                
				cursorReadAhead.moveNextSample();
				
				// The sample that pushes the total past the limit is still included: 60,000 bytes
				// planned plus a 10,000-byte sample gives a 70,000-byte batch.
				if (readAheadTotal <= readAheadSize && !cursorReadAhead.isAtEnd())
					continue;
				
				break;
			}	
			
			if (readAheadRequest != null)
			{
				// The end position is kept so the next batch can start exactly where this one
				// stops.
				readAheadRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());
				
				if (stream != null)
				{
					MediaStreamMap streams = stream.getStreams();
					if (streams != null)
					{
						IVHost vhost = streams.getVHost();
						if (vhost != null)
						{
							IOScheduler ioScheduler = vhost.getIOScheduler();
							if (ioScheduler != null)
							{
								// Each link of the chain can be null, and without a scheduler the
								// batch is returned without being queued.
								ioScheduler.executeRaw(readAheadRequest);
							}
						}
					}
				}
			}
		}
		
		return readAheadRequest;
	}
	

	/**
	 * Finds the bytes of a sample in three steps: the current batch, then the already scheduled
	 * next batch, then a new batch planned from the playback cursor. Each step waits for its
	 * batch's I/O, and a batch that lacks the sample is retired, going to readAheadCache when
	 * caching is on. All of this runs under readAheadLock.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int packetType, long sample)
	{
		H264ReadAheadPacket aheadPacket = null;
		
		synchronized (readAheadLock)
		{
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				
				aheadPacket = currReadAhead.getReadAheadPacket(packetType, sample);
				if (aheadPacket == null) 
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					
					currReadAhead = null;
				}
			}

			if (aheadPacket == null)
			{
				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
				
					aheadPacket = currReadAhead.getReadAheadPacket(packetType, sample);
					if (aheadPacket == null) 
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						
						currReadAhead = null;
					}
				}
				
				if (currReadAhead == null)
				{
					// A batch planned from the playback cursor's own position should start with
					// the requested sample; if it still lacks it, null is returned.
					currReadAhead = tiggerNextReadAhead(null);
					if (currReadAhead != null)
					{
						currReadAhead.waitForComplete();
							
						aheadPacket = currReadAhead.getReadAheadPacket(packetType, sample);
						if (aheadPacket == null) 
						{
							if (cacheReadAhead)
								readAheadCache.add(currReadAhead);
							
							currReadAhead = null;
						}
					}

				}
			}

			// Once a packet past the trigger offset has been handed out and no next batch exists,
			// the following batch is scheduled from the end of the current one.
			if (aheadPacket != null)
			{
				if (nextReadAhead == null)
				{
					if (aheadPacket.isAfterTrigger)
						nextReadAhead = tiggerNextReadAhead(currReadAhead);
				}
			}
		}
		
		return aheadPacket;
	}


	
	////////////////////////////////////////
	
	
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor playlistCursor, PlaylistWriteControl playlistWriteControl, PlaylistReaderWriteResults playlistResults, long results[], FastPlaySettings fastPlaySettings)
	{
		int writeCount = 0;
		boolean wroteKeyFrame = false;
		int writePacketCount = 0;

		long maxTimecode = playlistWriteControl.getMaxTC();
		
		videoFileStream.setDirecton(1);
		
		while(true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				
				// The cursor is read under lock and can be null after close, which ends the loop.
				if (this.cursor == null)
					break;
	
				if (cursor.isAtEnd())
				{
					playlistResults.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sample = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sample, chunkHeaderValues[0]);
				
				long timecode = chunkHeaderValues[2] & 0xFFFFFFFFL;
				if (maxTimecode > 0 && timecode >= maxTimecode)
					break;

				switch (chunkHeaderValues[0])
				{
					case 8:
						{
							if (!stream.isReceiveAudio() || playlistWriteControl.isSkipAudio() || playlistWriteControl.isAudioFilter())
								break;

							playlistCursor.setLastAudioTC(timecode);
							playlistCursor.incAudioPacketCount();

							// Audio config packets are built only for audio codec 10; the audio
							// sample description is updated only when a config packet was actually
							// added.
							if (audioCodec == 10 && sampleDesc != playlistCursor.getAudioSampleDesc())
							{
								byte aCodecData[] = getAudioCodecConfig(sampleDesc);
								
								// send the codec config data when it differs from the last one
								if (!playlistCursor.compareAndSetAudioCodecConfig(aCodecData))
								{
									AMFPacket aCodecPacket = audioConfigPacket(chunkHeaderValues[2], aCodecData);
									if (aCodecPacket != null)
									{
										aCodecPacket.setAbsTimecode(timecode);
										packetList.add(aCodecPacket);
										writePacketCount++;
										writeCount += aCodecPacket.getSize();
										results[0] += aCodecPacket.getSize();
										results[1] += 1;
										playlistCursor.setAudioSampleDesc(sampleDesc);
									}
								}
							}

							AMFPacket audioPacket = getFramePacket(chunkHeaderValues, sample);
							if (audioPacket != null)
							{
								audioPacket.setAbsTimecode(timecode);
								packetList.add(audioPacket);
								writePacketCount++;
								writeCount += audioPacket.getSize();
								playlistResults.incAudioPackets();
								// wroteKeyFrame is set by any video packet and cleared again by a
								// later audio or data packet, so only a video packet that ends a
								// step stops the loop.
								wroteKeyFrame = false;
								results[0] += audioPacket.getSize();
								results[1] += 1;
							}
						} //case
						break;

					case 9:
						{
							if(!stream.isReceiveVideo())
								break;

							if (playlistCursor.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
									break;
								playlistCursor.setWaitForKeyFrame(false);
							}

							boolean writeFrame = playlistWriteControl.testVideoFrame(chunkHeaderValues[3]);
							if (writeFrame)
							{
								if (sampleDesc != playlistCursor.getVideoSampleDesc())
								{
									byte vCodecData[] = getVideoCodecConfig(sampleDesc);
									
									// send the codec config data when it differs from the last one
									if (!playlistCursor.compareAndSetVideoCodecConfig(vCodecData))
									{
										AMFPacket vCodecPacket = videoConfigPacket(chunkHeaderValues[2], vCodecData);
										if (vCodecPacket != null)
										{
											vCodecPacket.setAbsTimecode(timecode);
											packetList.add(vCodecPacket);
											writePacketCount++;
											writeCount += vCodecPacket.getSize();
											playlistResults.incVideoPackets();
											results[2] += vCodecPacket.getSize();
											results[3] += 1;
											playlistCursor.setVideoSampleDesc(sampleDesc);
										}
									}
								}
									
								playlistCursor.setLastVideoTC(timecode);
								playlistCursor.incVideoPacketCount();
								
								AMFPacket videoPacket = getFramePacket(chunkHeaderValues, sample);
								if (videoPacket != null)
								{
									videoPacket.setAbsTimecode(timecode);
									packetList.add(videoPacket);
									writePacketCount++;
									writeCount += videoPacket.getSize();
									playlistResults.incVideoPackets();
									results[2] += videoPacket.getSize();
									results[3] += 1;
									wroteKeyFrame = true;
								}
								break;
							}

							// Filtered frames go to slots 6 and 7 of results, using the length
							// left in the shared values.
							if (!writeFrame)
							{
								results[6] += chunkHeaderValues[1];
								results[7] += 1;
							}
						} //case
						break;
					
					case 15:
					case 18:
						{
							if (onMetadataSample >= 0 && sample == onMetadataSample)
								break;  // skip this

							playlistCursor.incDataPacketCount();
							AMFPacket dataPacket = getFramePacket(chunkHeaderValues, sample);
							if (dataPacket != null)
							{
								dataPacket.setAbsTimecode(timecode);
								packetList.add(dataPacket);
								writePacketCount++;
								writeCount += dataPacket.getSize();
								playlistResults.incDataPackets();
								wroteKeyFrame = false;
								results[4] += dataPacket.getSize();
								results[5] += 1;
							}
						}
						break;

					default:
						break;
				} // switch (current packetType)
	
				playlistResults.setLastTC(timecode);
	
				this.cursor.moveNextSample();
				
				if (maxTimecode == 0)
				{
					// stop after a video frame or more than 20 packets
					if (wroteKeyFrame || writePacketCount > 20)
						break;
				}
				else if (timecode >= maxTimecode)
					break;
			} // synch
			
		} // top while(true)

		playlistResults.setTotalSize(writeCount);
	
		return writeCount;
	}
	
	/**
	 * Builds a video config packet: key frame with codec id, packet type 0, zero composition time,
	 * then the config bytes; null config gives null.
	 */
	private final AMFPacket videoConfigPacket(int timecode, byte[] data)
	{
		AMFPacket packet = null;
		if (data != null)
		{
			packet = new AMFPacket(9, 0, data.length+5);
			byte[] packetData = packet.getData();
			/// first 5 bytes are the header
			packetData[0] = (byte)(0x10 | videoCodec);
			packetData[1] = 0x00;
			packetData[2] = 0;
			packetData[3] = 0;
			packetData[4] = 0;
			packet.addDataEx(data,0,5,data.length);
		}
		
		return packet;
	}

	/**
	 * Builds an audio config packet with header bytes 0xAF and 0 followed by the config; null
	 * config gives null.
	 */
	private final AMFPacket audioConfigPacket(int timecode, byte[] data)
	{
		AMFPacket packet = null;
		if (data != null)
		{
			packet = new AMFPacket(8, 0, data.length+2);
			byte[] packetData = packet.getData();
			/// first 2 bytes are the header
			packetData[0] = (byte)0xaf;
			packetData[1] = (byte)0x00;
			packet.addDataEx(data,0,2,data.length);
		}
		
		return packet;
	}
	
	/**
	 * Builds one sample as an AMFPacket: payload from the read-ahead packet behind a tag header of
	 * 5 bytes for video, audioExtraSize for audio and none for data. It returns null when no
	 * payload is found or on error.
	 */
	protected AMFPacket getFramePacket(int[] packetHeaderValues, long sample)
	{
		AMFPacket packet = null;
		try
		{
			int type = packetHeaderValues[0];
			int dataSize = 0;
			H264ReadAheadPacket aheadPacket = getReadAheadPacket(type, sample);
			if (aheadPacket != null)
				dataSize = (int)aheadPacket.getSize();
			
			if (dataSize > 0)
			{
				int firstVideoHdrSize = 5;
				if (type == 8)
					firstVideoHdrSize = audioExtraSize;
				else if (type == 18 || type == 15)
					firstVideoHdrSize = 0;

				packet = new AMFPacket(packetHeaderValues[0], 0, dataSize + firstVideoHdrSize);
				byte[] packetData = packet.getData();
				// The first header byte comes from the shared chunkHeaderValues filled by the
				// calling loop, which is why this method works only inside those loops.
				packetData[0] = (byte)chunkHeaderValues[3];
				if (firstVideoHdrSize > 1)
					packetData[1] = 0x01;
				if (firstVideoHdrSize == 5)
				{
					// The composition time is taken from the playback cursor, so the cursor must
					// still stand on this sample.
					int cursorCTTSMillis =  cursor.getCTTSMillis();
					packetData[2] = (byte)((cursorCTTSMillis>>16)&0xff);
					packetData[3] = (byte)((cursorCTTSMillis>> 8)&0xff);
					packetData[4] = (byte)( cursorCTTSMillis    &0xff);
				}
				
				byte[] buf = null;
				int boffset = 0;
				if (aheadPacket != null)
				{
					buf = aheadPacket.getBuffer();
					boffset = aheadPacket.boffset;
				}
	
				packet.addDataEx(buf, boffset, firstVideoHdrSize, dataSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.getChars(-49-39,"") + getContextStr() + Base64.getChars(44 - -62,""), e);
		}
		
		return packet;
	}
	
	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	/**
	 * Track index changes take effect at the next open, which builds the cursor from these
	 * indexes.
	 */
	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}
	
	public int getTrackCountVideo()
	{
		// Track counts are 0 while no container is open.
		int ret = 0;
		
		if (container != null)
			ret = container.getMoovAtom().getVideoTrackCount();
		
		return ret;
	}

	public int getTrackCountAudio()
	{
		int ret = 0;
		
		if (container != null)
			ret = container.getMoovAtom().getAudioTrackCount();
		
		return ret;
	}

	public int getTrackCountData()
	{
		int ret = 0;
		
		if (container != null)
			ret = container.getMoovAtom().getDataTrackCount();
		
		return ret;
	}

	public String getTrackLanguageAudio(int trackIndex)
	{
		String ret = "";
		
		if (container != null)
			ret = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		
		return ret;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String ret = "";
		
		if (container != null)
			ret = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		
		return ret;
	}
	
	/**
	 * Returns the id of the data track at this index, or -1 when not open or no such track exists.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long trackId = -1;
		
		if (container != null)
		{
			QTAtomtrak atom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (atom != null)
				trackId = atom.getTkhdAtom().getTrackId();	
		}
		
		return trackId;
	}

	public long getTrackAudioTrackId(int trackIndex)
	{
		long trackId = -1;
		
		if (container != null)
		{
			QTAtomtrak atom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (atom != null)
				trackId = atom.getTkhdAtom().getTrackId();	
		}
		
		return trackId;
	}

	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak atomTrack = null;
		
		if (container != null)
			atomTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);

		return atomTrack;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak atomTrack = null;
		
		if (container != null)
			atomTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);

		return atomTrack;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak atomTrack = null;
		
		if (container != null)
			atomTrack = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);

		return atomTrack;
	}
	
	public long getTrackVideoTrackId(int trackIndex)
	{
		long trackId = -1;
		
		if (container != null)
		{
			QTAtomtrak atom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (atom != null)
				trackId = atom.getTkhdAtom().getTrackId();	
		}
		
		return trackId;
	}

	/**
	 * Width from the track header; -1 when not open or the track does not exist.
	 */
	public long getTrackVideoWidth(int trackIndex)
	{
		long width = -1;
		
		if (container != null)
		{
			QTAtomtrak atom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (atom != null)
				width = atom.getTkhdAtom().getTrackWidth();	
		}
		
		return width;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long height = -1;
		
		if (container != null)
		{
			QTAtomtrak atom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (atom != null)
				height = atom.getTkhdAtom().getTrackHeight();	
		}
		
		return height;
	}
	
	/**
	 * Charset used by dataDataToAMF to turn text-sample bytes into a string.
	 */
	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}
	
	/**
	 * Converts a text-track sample into a serialized two-item AMF list, a name string and an
	 * object holding track index, language and the text. Samples of other track types give null.
	 */
	@Override
	public byte[] dataDataToAMF(long timecode, QTAtomtrak trackAtom, byte[] data, int offset, int size)
	{
		byte[] ret = null;

		AMFDataList dataList = null;

		QTAtomstbl stblAtom = trackAtom == null ? null : trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stblAtom != null && stblAtom.getDataTrackType() == QTAtomstbl.DATATRACKTYPE_TEXT)
		{
			dataList = new AMFDataList();
			
			AMFDataObj dataObj = new AMFDataObj();
			dataList.add(new AMFDataItem(JSON.endsWith("",914/143)));
			dataList.add(dataObj);

			String language = trackAtom.getLanguageStr();
			
			dataObj.put(JSON.endsWith("",25*39), new AMFDataItem(""));
			dataObj.put(JSON.endsWith("",-2-4), new AMFDataItem(trackAtom.getTrackIndex()));
			dataObj.put(Base64.getChars(116+67,""), new AMFDataItem(language));
			
			if (size >= 2)
			{
				int byteOffset = 0;
							
				// The first two bytes of the sample hold the text length; text is decoded only
				// when that length is positive and fits in the sample.
				int len = BufferUtils.byteArrayToInt(data, offset + byteOffset, 2);
				byteOffset+=2;
				if (len > 0 && len <= size - byteOffset)
				{
					String htmlText = "";	
					
					try
					{
						// The text is decoded from after the length field to the end of the
						// sample; an unknown charset leaves it empty.
						htmlText = new String(data, offset + byteOffset, size - byteOffset, trackDataCharSet);
					}
					catch (Exception e)
					{}

					dataObj.put(JSON.endsWith("",-15 - -10), new AMFDataItem(htmlText));
				}
			}
		}

		if (dataList != null)
			ret = dataList.serialize(0);

		return ret;
	}
	
	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	/**
	 * Looks up the protection sample info of the audio track at this index through metaFileStream;
	 * the container must be open.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int audioTrackIndex)
	{
		PlayReadySampleInfo playReadySampleInfo = null;
		
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak audioAtom = moov.getAudioTrack(audioTrackIndex);
			if (audioAtom != null)
				playReadySampleInfo = audioAtom.getPlayReadySampleInfo(metaFileStream, 0);
		}
	
		return playReadySampleInfo;
	}

	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int videoTrackIndex)
	{
		PlayReadySampleInfo playReadySampleInfo = null;
		
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak videoAtom = moov.getVideoTrack(videoTrackIndex);
			if (videoAtom != null)
				playReadySampleInfo = videoAtom.getPlayReadySampleInfo(metaFileStream,  0);
		}
	
		return playReadySampleInfo;
	}
	
	/**
	 * Returns the protection info from the moov atom, or null when it has none; the container must
	 * be open.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo playReadyInfo = null;
		
		if (container.getMoovAtom() != null)
			playReadyInfo = container.getMoovAtom().getPlayReadyInfo();
		return playReadyInfo;	
	}

	/**
	 * Reads the caption language and file name from the query parameters named in the
	 * configuration. The language is lowercased and parsed into ids; if parsing fails no language
	 * is set, and empty values are ignored.
	 */
	private final TimedTextRequest parseCaptionRequest(Map<String, String> queryParams)
	{
		TimedTextRequest request = new TimedTextRequest();
        
        String languageValue = queryParams.get(captionLanguageQueryParameter);
        if(StringUtils.isNotEmpty(languageValue))
        {
        	languageValue = languageValue.toLowerCase();
        	try
        	{
            	List languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageValue);
            	
            	request.setLanguageURLRequestName(captionLanguageQueryParameter);
            	request.setLanguageRequestStr(languageValue);
            	request.setLanguageIDs(languageIDs);
        	}
        	catch(Exception e)
        	{}
        }
        
        String filenameValue = queryParams.get(captionFilenameQueryParameter);
        if(StringUtils.isNotEmpty(filenameValue))
        {
        	request.setFilenameQueryParam(captionFilenameQueryParameter);
        	request.setFilename(filenameValue);
        }
        
		return request;
	}
	
	// IMediaReaderEncInfo interface 
	public MediaReaderEncInfo getEncInfo()
	{
		return encInfo;
	}

	/**
	 * Codec ids reflect the choices readMetadata made during the last open.
	 */
	public int getVideoCodec()
	{
		return videoCodec;
	}
	
	public int getAudioCodec()
	{
		return audioCodec;
	}
}
