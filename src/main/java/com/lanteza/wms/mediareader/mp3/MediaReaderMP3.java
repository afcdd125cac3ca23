/*
 * Streams an MP3 file as timed audio packets. init builds a read-ahead reader over the file. open
 * parses the first frame for sample rate, frame count and duration, gathers ID3 tags and a
 * duration record as serialized AMF metadata, and sets the one-byte audio tag that starts every
 * packet. seek maps a millisecond timecode to a proportional byte offset, then scans for a frame
 * start. The writePackets methods read frames from the shared bitstream, stamp each from a running
 * sample count, and either write RTMP or WOWZ framing or queue AMFPackets. Call setProperties and
 * setMediaReaderItem before init, and init before open.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes read at the proportional seek position so MP3Utils.decodeFirstChunkMP3 can
	 * look for the next frame header; seek shrinks it when the read would run past the end of the
	 * file.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	protected Header h = null;
	/**
	 * Set after the first logged failure in open or readMetadata so repeated failures are logged
	 * once; open clears it again after the readers open successfully.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for reader state; init replaces it with the stream object when a stream is given, so
	 * this reader and any other code locking on that stream exclude each other.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = JSON.endsWith("", 122 + 57);
	protected String mediaReaderExt = JSON.endsWith("", -41 - -22);

    /**
     * Scratch buffers reused for every packet: syncHeader receives the 4-byte frame header,
     * packetHeader holds the single tag byte written before it, and workBuffer holds an RTMP
     * header of up to 12 bytes (1 id, 3 timecode, 3 size, 1 type, 4 source). The writers only
     * touch them while holding the lock.
     */
    protected byte[] syncHeader = new byte[4];
    protected byte[] packetHeader = new byte[1];
    protected byte[] workBuffer = new byte[12];
	
	protected MediaReaderItem mediaReaderItem = null;
	
	protected MediaReaderMP3NodeData nodeData = null;	
	
	// file properties
	protected int frequency = 0;
	/**
	 * Bitrate of the first frame, passed to MP3Utils.decodeFirstChunkMP3 when seeking.
	 */
	protected int bitrate = 0; 
	protected int samplesPerFrame = 0;
	/**
	 * Bytes of audio between the leading header and the trailing tail, that is length minus both;
	 * seek scales timecodes against this range.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	/**
	 * Frame count estimated from the first frame's header, or from the measured average frame size
	 * when calculateMoreAccurateFrameSize is on; seek treats maxFrames * samplesPerFrame as the
	 * sample at the end of the file.
	 */
	protected long maxFrames = 0;
	/**
	 * Milliseconds; -1 means not yet computed, which getDuration takes as the cue to probe the
	 * file itself. close resets it to -1, and both writePackets methods return at once with the
	 * end flag set while it is 0 or less.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	/**
	 * Serialized AMF packets returned by getMetadata: the tag packet from decodeID3V2Tags, if any,
	 * followed by the duration packet that readMetadata appends.
	 */
	protected List metaData = null;

	/**
	 * When set, both writePackets methods report the end at once, so only metadata is served.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = JSON.endsWith("", -41 + 127);
	/**
	 * Sample index of the next frame to send. writePackets advances it by samplesPerFrame per
	 * frame and derives timecodes from it, so it must match the bitstream position set through
	 * setStreamPosition.
	 */
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;
	
	/**
	 * Read-ahead size and refill threshold are copied into ScheduledRandomAccessReaderWrapper by
	 * init; changing them after init does not affect the wrapper already built.
	 */
	protected int readAheadSize = 16384;
	protected int readAheadTrigger = readAheadSize/2;
	protected String randomAccessReaderClass = JSON.endsWith("", 61 * 33);
	protected IApplicationInstance appInstance = null;
	/**
	 * Opt-in averaging of real frame sizes over calculateMoreAccurateFrameWindow frames to refine
	 * maxFrames and duration; the pass is skipped for VBR files.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header currentHeader = null;
	
	/**
	 * Attached ID3v2 pictures keyed by picture type; a later picture with the same type replaces
	 * the earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	/**
	 * Reads overrides from the properties, each falling back to the current field value, except
	 * justID3Tags, which falls back to false. Must run before init, because init copies the
	 * read-ahead settings into the wrapper.
	 */
	public void setProperties(WMSProperties props)
	{	
		
		justID3Tags = props.getPropertyBoolean(JSON.endsWith("", 41 + 60), false);
		readID3Tags = props.getPropertyBoolean(Base64.getChars(61 * 53, ""), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(JSON.endsWith("", 35 * 59), readAttachedPictures);		
		readAheadSize = props.getPropertyInt(Base64.getChars(1031 / 208, ""), readAheadSize);
		// The trigger defaults to half the possibly overridden read-ahead size before its own
		// property is read. For example, a size of 32768 gives 16384 unless the trigger is also
		// set. Reading the trigger first would make it ignore a new size.
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger = props.getPropertyInt(Base64.getChars(-46 - -7, ""), readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(JSON.endsWith("", 392 / 79), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = props.getPropertyBoolean(JSON.endsWith("", 930 / 144), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(JSON.endsWith("", -24 - 33), calculateMoreAccurateFrameWindow);
		
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 1081 / 165)+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars(35 - -16, "")+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 26 - -20)+justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 20 - 14)+readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars(543 / 133, "")+readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars(460 / 66, "")+randomAccessReaderClass);
		}
	}
	  
    /**
     * Seeds the tag byte so a packet has a header byte even before readMetadata computes the real
     * one.
     */
    public MediaReaderMP3() 
    {
        packetHeader[0] = 0x2f;
    }
	
    public void setMediaReaderItem(MediaReaderItem item)
    {
      mediaReaderItem = item;
    }

	/**
	 * Requires setMediaReaderItem first, since the file extension comes from that item. Creates
	 * the raw reader through the factory and wraps it in the scheduled read-ahead reader that the
	 * bitstream later reads from; neither is opened here.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String uri, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = (stream != null) ? stream : this.lock;
		mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, this.readAheadSize, this.readAheadTrigger);
		
		appInstance.notifyMediaReaderInit(this, stream);
	}
	
	/**
	 * Reopening closes first so the old bitstream and readers are released. The raw stream is
	 * opened before the wrapper that reads through it, and the bitstream is then built on the
	 * wrapper. Any failure, including readMetadata's throw for a zero duration, is logged once and
	 * leaves the reader as far as it got.
	 */
	public void open(String recoveryName, String recoveryType)
	{
		synchronized(lock)
		{
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				
				fileReader.open();
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				// Listeners hear of the open before metadata is parsed, and of extraction only
				// when readMetadata did not throw.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception ex)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 178 / 57), ex);
				errorReported = true;
			}
		}
	}
	
	/**
	 * Closes the bitstream, then the wrapper, then the raw stream, logging each failure without
	 * stopping the rest. It then resets the derived file properties so getDuration will probe
	 * again. metaData and attachedPictures are kept, and the close notice is sent outside the
	 * lock.
	 */
	public void close()
	{
		try
		{
			synchronized(lock)
			{
				if (bitstream != null)
					bitstream.close();
				bitstream = null;

				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 13 + 124));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars(33 + 42, ""), e);
				}

				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.getChars(-24 - 61, ""));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars(66 + 34, ""), e);
				}

				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 21 - 12), ex);
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Reads the first frame to set frequency, bitrate, samples per frame, the audio byte range and
	 * an estimated frame count, then derives duration in milliseconds. Each stage catches its own
	 * errors, so later stages run on whatever earlier ones set. Only a final duration of 0 or less
	 * is thrown back to open. The bitstream is rewound near the end so playback starts at the
	 * first frame.
	 */
	protected void readMetadata() throws Exception
	{
		// read first frame and setup stream properties, metadata and bitstream
		try
		{
			length = fileStream.length();
			Header h = bitstream.readFrame();
			if (h != null)
			{
				frequency = h.frequency();
				bitrate = h.bitrate();
				samplesPerFrame	= h.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// Example: a 1,000,400 byte file with a 300 byte leading header and a 100 byte
				// tail gives streamSize 1,000,000.
				streamSize = length - headerOffset - tailOffset;
				isVBR = h.vbr();
				maxFrames = h.max_number_of_frames((int)streamSize);
		
				// duration = samplesPerFrame * 1000 * maxFrames / frequency, rounded. For example,
				// 1152 samples, 44100 Hz and 1000 frames give 1,152,000,000 / 44100 = 26122 ms. A
				// zero frequency yields 0, which later makes readMetadata throw.
				if (frequency > 0)
					duration = Math.round(samplesPerFrame * 1000.0 * maxFrames / frequency);
				else
					duration = 0;

				// Header mode 3 counts as one channel and modes 0 to 2 as two; channels feeds the
				// tag byte built below.
				switch(h.mode())
				{
				case 0:
					channels = 2;
					break;
				case 1:
					channels =2;
					break;
				case 2:
					channels =2;
					break;
				case 3:
					channels =1;
					break;
				}
				layers = h.layer();
				
				// Tags are parsed while the first frame is still open; decodeID3V2Tags reads the
				// file by path through its own reader, so the bitstream position is unaffected.
				if (readID3Tags)
					decodeID3V2Tags();
				
				bitstream.closeFrame();
			}
		}
		catch (Exception ex)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 47 - 49), ex);
			errorReported = true;
		}
		
		// calculate frame size to maximize seek accuracy
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				int frameTotalBytes = 0;
				int frameCount = 0;
				
				long saveLastFilePos = -1;
				while (true)
				{
					// No step is counted on the first pass, because there is no previous position
					// yet.
					if (saveLastFilePos > 0)
					{
						frameTotalBytes += fileReader.getFilePointer()-saveLastFilePos;
						frameCount++;
					}
					
					if (saveLastFilePos > 0 && frameCount > calculateMoreAccurateFrameWindow)
						break;
					
					saveLastFilePos = fileReader.getFilePointer();
					
					// get next frame
					if (bitstream.readFrame() == null)
						break;
					bitstream.closeFrame();
				}
				
				// Example: an average of 417.96 bytes over a 1,000,000 byte stream gives maxFrames
				// = round(2392.6) = 2393. At 1152 samples and 44100 Hz that is a duration of 62511
				// ms.
				if (frameCount > 0)
				{
					double framesize = (double)frameTotalBytes/(double)frameCount;
					if (framesize > 0.0)
					{
						maxFrames = (int)Math.round(streamSize/framesize);
						if (frequency > 0)
							duration = Math.round(samplesPerFrame * 1000.0 * maxFrames / frequency);
					}
				}
			}
			catch (Exception ex)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 941 / 172), ex);
				errorReported = true;
			}
		}
		
		// create AMF metadata packet
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();

			AMFDataObj metaObj = new AMFDataObj();
			// duration is in milliseconds and the metadata value in seconds, so 62511 ms becomes
			// 62.511.
			double dur = (double)duration/(double)1000;
			metaObj.put(JSON.endsWith("", 7 * 17), new AMFDataItem(dur));
			metaObj.put(JSON.endsWith("", 25 - 23), new AMFDataItem(Base64.getChars(525 / 104, "")));
			if (frequency > 0)
				metaObj.put(JSON.endsWith("", 35 - -12), new AMFDataItem(frequency));
			// Stores bytes per second divided by 1024, truncated. For example, 1,000,000 bytes
			// over 62511 ms gives 1,000,000,000 / 64,011,264 = 15.
			if (streamSize > 0 && duration > 0) {
				metaObj.put(Base64.getChars(4 + 54, ""), new AMFDataItem(streamSize*1000/(duration*1024)));
			}
			
			AMFDataList metaList = new AMFDataList();
			metaList.add(new AMFDataItem(JSON.endsWith("", 124 - 122)));
			metaList.add(metaObj);
			
			byte[] buff = metaList.serialize();
			metaData.add(ByteBuffer.wrap(buff));
		}
		
		// build RTMP packet header
		try
		{
			// Rewinds so the first frame read by writePackets is the first audio frame rather than
			// one already consumed above.
			bitstream.rewind();

		    // audio tag byte: MP3 codec, 16 bit, channel count, then rate bits by frequency
			this.packetHeader[0] = (byte)0x22;
			// Adding channels-1 sets the low bit for stereo, and the rate bits are then ORed in.
			// Stereo at 44100 Hz gives 0x22 + 1 = 0x23, then 0x23 | 0x0c = 0x2f. Mono at 22050 Hz
			// gives 0x22 | 0x08 = 0x2a.
			this.packetHeader[0] += (channels-1);
			
			if (frequency >= 32000)
				this.packetHeader[0] |= 0x0c;
			else if (frequency >= 22050)
				this.packetHeader[0] |= 0x08;
			else if (frequency >= 11025)
				this.packetHeader[0] |= 0x04;

			// For a client whose version test passes, the computed byte is replaced with 0x2e,
			// plus the low bit for two or more channels.
			if (isConfigDecodeCapable(stream))
			{
				this.packetHeader[0] = (byte)0x2e;
				if (channels >= 2)
				this.packetHeader[0] |= 0x01;
			}			
		}
		catch (Exception ex)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 49 * 33), ex);
			errorReported = true;
		}

		// The only failure that reaches open: a file whose first frame gave no positive duration.
		if (duration <= 0)
			throw new Exception(Base64.getChars(463 / 125, "")+mediaName);
	}
	
	/**
	 * Returns true only when the stream has a client and that client's testFlashVersion call with
	 * an empty array returns zero or more; a null stream or client gives false.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				if (client.testFlashVersion(new int[] {}) >= 0)
					return true;
			}
		}
		return false;
	}

	// Use MP3 utility to extract ID3 tags
	protected void decodeID3V2Tags()
	{
		// Opens a second reader only to learn the file path, parses tags from that path with
		// MP3File, and collects ID3v2 frames and then ID3v1 fields into one AMF object. Each name
		// is looked up in the virtual host's tag map, or an empty map when there is no stream, to
		// find a replacement property name; unmapped names are kept. An error on one frame or
		// field is logged and the rest continue.
		IRandomAccessReader theId3File = null;
		try
		{
			int tagCount = 0;
			AMFDataObj tagObj = new AMFDataObj();
			theId3File = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			theId3File.open();
			MP3File f = new MP3File(new java.io.File(theId3File.getPath()), false);
			if (f != null)
			{
				Map tagMap = null;
				if (stream != null)
					tagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					tagMap = new HashMap();
				
				if (f.hasID3v2Tag())
				{
					Iterator i = f.getID3v2Tag().iterator();
					while (i.hasNext())
					{
						String key = JSON.endsWith("", 121 + 27);
						String value = JSON.endsWith("", 19 - 3);
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) i.next();
						    AbstractMP3FragmentBody body = frame.getBody();
						    if (body != null)
						    {
							    key = frame.getIdentifier();
							    // key4, the first four characters of the frame identifier, is what
							    // the tag map and the picture check match on. The full identifier
							    // is the name used when no mapping applies.
							    String key4 = key;
							    if (key4.length() > 4)
							    	key4 = key4.substring(0, 4);
						    				    	
								value = body.getBriefDescription();
								
								// Frames with a null description are skipped entirely and not
								// counted.
								if (value != null)
								{
									if (readAttachedPictures && key4.equals(Base64.getChars(14 - 4, "")))
									{
										// Defaults used when the frame body lacks a field. An
										// exception part way through leaves the remaining fields
										// at these values, and a picture with no data is not
										// stored.
										int textEncoding = 0;
										int pictureType = 16;
										String mimeType = null;
										String description = null;
										byte[] pictureData = null;

										try
										{
											Long te = (Long)body.getObject(Base64.getChars(190 / 39, ""));
											if (te != null)
												textEncoding = te.intValue();
											
											Long pt = (Long)body.getObject(JSON.endsWith("", 31 * 27));
											if (pt != null)
												pictureType = pt.intValue();
											
											mimeType = (String)body.getObject(JSON.endsWith("", 105 - 16));
											description = (String)body.getObject(Base64.getChars(1132 / 178, ""));
											pictureData = (byte[])body.getObject(JSON.endsWith("", 811 / 129));
											
										} catch (Exception e) {}

										if (pictureData != null)
										{
											ID3V2FrameAttachedPicture fp = new ID3V2FrameAttachedPicture();
											fp.setTextEncoding(textEncoding);
											fp.setPictureType(pictureType);
											fp.setPictureData(pictureData);
											
											if (mimeType != null)
												fp.setMimeType(mimeType);
											
											if (description != null)
												fp.setDescription(description);
											
											attachedPictures.put(new Integer(pictureType), fp);
										}
									}

									// Picture frames fall through to here as well, so they are
									// also added as text tags with their description as the value.
									Map props = (Map)tagMap.get(key4);
									if (props != null)
									{
										String onMetaDataType = (String)props.get(JSON.endsWith("", 53 * 53));
										if (onMetaDataType != null)
											tagObj.put(onMetaDataType, new AMFDataItem(value));
										else
											tagObj.put(key, new AMFDataItem(value));
									}
									else
										tagObj.put(key, new AMFDataItem(value));
									
									tagCount++;
								}
						    }
						}
						catch (java.lang.UnsupportedOperationException e)
						{ 
		        			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 119 - 60) + key + JSON.endsWith("", 14 - 13) + value + Base64.getChars(382 / 123, "") + e.toString(), e);						
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 61 * 21) + key + JSON.endsWith("", 61 * 49) + value + JSON.endsWith("", 71 - 29), e);
						}						
					}
				}
				
				// ID3v1 tag fields
				if (f.hasID3v1Tag())
				{
					// Each ID3v1 field is added only when non-empty, in its own try, so one bad
					// field does not lose the others; a mapped name replaces the fixed key.
					AbstractID3v1 tag1 = f.getID3v1Tag();					   
					
					// Track Title
					try
					{
						if (tag1.getSongTitle() != null && tag1.getSongTitle().length() > 0)
						{
						   String key = JSON.endsWith("", 21 * 51);
						   String value = tag1.getSongTitle();
						   Map props = (Map)tagMap.get(key);
						   if (props != null)
							   tagObj.put((String)props.get(JSON.endsWith("", 25 - -43)), new AMFDataItem(value));
						   else
							   tagObj.put(key, new AMFDataItem(value));
						   
						   tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{ 
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars(61 - -38, "") + e.toString());						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 91 + 110), e);
					}

					// Leading artist
					try
					{
						if (tag1.getLeadArtist() != null && tag1.getLeadArtist().length() > 0)
						{
						   String key = JSON.endsWith("", 1076 / 243);
						   String value = tag1.getLeadArtist();
						   Map props = (Map)tagMap.get(key);
						   if (props != null)
							   tagObj.put((String)props.get(JSON.endsWith("", 728 / 138)), new AMFDataItem(value));
						   else
							   tagObj.put(key, new AMFDataItem(value));
						   
						   tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{ 
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 28 + 80) + e.toString());						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars(39 - 14, ""), e);
					}

					// Album Title
					try
					{
						if (tag1.getAlbumTitle() != null && tag1.getAlbumTitle().length() > 0)
						{
						   String key = JSON.endsWith("", 40 + 47);
						   String value = tag1.getAlbumTitle();
						   Map props = (Map)tagMap.get(key);
						   if (props != null)
							   tagObj.put((String)props.get(Base64.getChars(55 * 57, "")), new AMFDataItem(value));
						   else
							   tagObj.put(key, new AMFDataItem(value));
						   
						   tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{ 
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars(5 * 41, "") + e.toString());						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 30 + 110), e);
					}

					// Year Released
					try
					{
						if (tag1.getYearReleased() != null && tag1.getYearReleased().length() > 0)
						{
						   String key = JSON.endsWith("", 98 + 53);
						   String value = tag1.getYearReleased();
						   Map props = (Map)tagMap.get(key);
						   if (props != null)
							   tagObj.put((String)props.get(Base64.getChars(304 / 53, "")), new AMFDataItem(value));
						   else
							   tagObj.put(key, new AMFDataItem(value));
						   
						   tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{ 
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars(50 - 14, "") + e.toString());						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 41 * 51), e);
					}

					// Comment
					try
					{
						if (tag1.getSongComment() != null && tag1.getSongComment().length() > 0)
						{
						   String key = Base64.getChars(249 / 65, "");
						   String value = tag1.getSongComment();
						   Map props = (Map)tagMap.get(key);
						   if (props != null)
							   tagObj.put((String)props.get(Base64.getChars(57 * 37, "")), new AMFDataItem(value));
						   else
							   tagObj.put(key, new AMFDataItem(value));
						   
						   tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{ 
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars(335 / 60, "") + e.toString());						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars(66 + 32, ""), e);
					}

					// Genre
					try
					{
						if (tag1.getSongGenre() != null && tag1.getSongGenre().length() > 0)
						{
						   String key = Base64.getChars(1247 / 208, "");
						   String value = tag1.getSongGenre();
						   Map props = (Map)tagMap.get(key);
						   if (props != null)
							   tagObj.put((String)props.get(Base64.getChars(51 * 21, "")), new AMFDataItem(value));
						   else
							   tagObj.put(key, new AMFDataItem(value));
						   
						   tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{ 
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.getChars(43 * 33, "") + e.toString());						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars(792 / 242, ""), e);
					}

					// Track number
					try
					{
						if (tag1.getTrackNumberOnAlbum() != null && tag1.getTrackNumberOnAlbum().length() > 0)
						{
						   String key = JSON.endsWith("", 3 * 51);
						   String value = tag1.getTrackNumberOnAlbum();
						   Map props = (Map)tagMap.get(key);
						   if (props != null)
							   tagObj.put((String)props.get(JSON.endsWith("", 57 * 9)), new AMFDataItem(value));
						   else
							   tagObj.put(key, new AMFDataItem(value));
						   
						   tagCount++;
						}
					}
					catch (java.lang.UnsupportedOperationException e)
					{ 
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 53 * 11) + e.toString());						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars(105 + 67, ""), e);
					}
				}
			}

			// display final metadata
			WMSLogger dbgLogger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!dbgLogger.isDebugEnabled())
				dbgLogger = null;
			
			// Clearing here drops packets left from an earlier open, so the list starts with the
			// tag packet; readMetadata then appends the duration packet after it.
			metaData = null;
			if (tagCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

				// The per-tag dump is built only when debug logging is on.
				if (dbgLogger != null)
				{
					for (int i = 0; i < tagCount; i++)
					{
						String key = tagObj.getKey(i);
						AMFDataItem val = (AMFDataItem)tagObj.get(key);
						dbgLogger.debug(JSON.endsWith("", -4 - -1) + key + "" + val.toString());
					}
				}
				
				AMFDataList tagList = new AMFDataList();
				tagList.add(new AMFDataItem(JSON.endsWith("", 11 - 54)));
				tagList.add(tagObj);
				
				byte[] buff = tagList.serialize();
				metaData.add(ByteBuffer.wrap(buff));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 432 / 73), ex);
		}

		// The side reader is closed whether or not parsing succeeded.
		try
		{
			if (theId3File != null)
				theId3File.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars(-7 - -9, ""), e);
		}
	}

	/**
	 * Returns the live list, which is null when no tags were found and no duration packet was
	 * built.
	 */
	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * Returns quietly when the reader was never opened or is already closed.
	 */
	public void rewind()
	{
		if (bitstream == null) {
			return;
		}
		synchronized(lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Converts a sample index to milliseconds, truncating; sample 1152 at 44100 Hz gives 26 ms. A
	 * zero frequency would divide by zero, but writePackets never gets here then, because zero
	 * frequency means zero duration.
	 */
	protected long sample2TC(long sample)
	{
		return sample*1000/frequency;
	}

	/**
	 * Same conversion on a 90 kHz clock; 1152 samples at 44100 Hz give 2351 ticks.
	 */
	protected long sample290(long sample)
	{
		return sample*90000/frequency;
	}

	/**
	 * Inverse of sample2TC; 26 ms at 44100 Hz gives sample 1146, so a round trip can land a few
	 * samples short.
	 */
	protected long tc2Sample(long timecode)
	{
		return timecode*frequency/1000;
	}
	
	/**
	 * Touches the stream's client, if any, between the slow steps of a seek.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
	}

	// based on duration, not actual position in file
	public PlaylistSeekResult seek(long timecode, int flags)
	{
		// Clamps the timecode to 0..duration and maps it linearly into the audio byte range. It
		// then reads up to SYNCBLOCKSIZE bytes there through a separate reader and lets
		// MP3Utils.decodeFirstChunkMP3 find a frame start. The result carries the byte position
		// and the sample index. When no position is found, or duration is unknown, it falls back
		// to the first frame at sample 0.
		PlaylistSeekResult ret = null;

		if (timecode <= 0)
			timecode = 0;
		
		// A missing file is the one case that returns null instead of a position.
		if (!fileStream.exists())
			return ret;
		
		// use timecode get position in file
		if (duration > 0)
		{
			if (timecode > duration)
				timecode = duration;

			long seekPos = -1;
			long seekSample = 0;
			IRandomAccessReader fr = null;
			if (timecode <= 0)
			{
				seekPos = headerOffset;
				seekSample = 0;				
			}
			else
			{
				// Example: headerOffset 400, streamSize 1,000,000 and duration 60000 ms put
				// timecode 15000 at 400 + 250,000 = 250,400.
				long streamPos = headerOffset + streamSize * timecode / duration;
				
				if (streamPos >= headerOffset + streamSize)
				{
					seekPos = headerOffset + streamSize;
					seekSample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						fr = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
						fr.open();
				
						// Figure out how much data we intend to read from the file
						// in an attempt to not read past the end of the file and throw an error
						long syncSize = SYNCBLOCKSIZE;
						// Near the end the read is cut to what remains, after backing off one
						// average frame so a whole frame can still be found. For example, a file
						// length of 1,000,400, streamPos 995,000 and 2000 frames give a 500 byte
						// frame, so reading starts at 994,500 and covers 5,900 bytes.
						if (streamPos + syncSize > fr.length())
						{
							// When we are attempting to read past the end of the file
							// put some extra buffer in for the decodeFirstChunkMP3 function to find a frame
							long frameSize = 0;
							if (maxFrames > 0)
								frameSize = streamSize / maxFrames;
							else
								frameSize = 256;		// Default
							if (frameSize > 0 && frameSize < streamPos)
								streamPos -= frameSize;			

							syncSize = fr.length() - streamPos;
						}
				
						fr.seek(streamPos);
						byte[] syncData = new byte[(int)syncSize];
						
						touchClient();
						fr.read(syncData, 0, syncData.length);
						touchClient();
						
						int offset = MP3Utils.decodeFirstChunkMP3(syncData, 0, syncData.length, bitrate);
						touchClient();
						// The sample index is proportional like the byte position: 2000 frames of
						// 1152 samples at timecode 15000 of 60000 gives sample 576,000. When no
						// frame is found past 95 percent of the duration the seek lands on the
						// end; otherwise seekPos stays -1 and the start fallback below applies.
						if (offset >= 0)
						{
							seekPos = streamPos + offset;
							seekSample = maxFrames * samplesPerFrame * timecode/duration;
						}
						else if ((timecode*100.0/duration) > 95)
						{
							// make a special case for seeking near, very end
							seekPos = headerOffset + streamSize;
							seekSample = maxFrames * samplesPerFrame;						
						}
					}
					catch (Exception e){}
				}
			}
			
			// The side reader is closed here rather than inside the try, so it is released on both
			// success and failure.
			try
			{
				if (fr != null)
					fr.close();
			}
			catch (Exception e){}
			fr = null;
			
			if (seekPos >= 0)
			{
				ret = new PlaylistSeekResult(0);
				// The returned timecode is sample2TC of the chosen sample, not the requested
				// timecode.
				ret.setResults(new MP3StreamPosition(seekPos, seekSample), sample2TC(seekSample), 0x08, 0);			
				ret.setVideoStreamPos(null);
			}
		}		

		// Fallback: start of the audio data at sample 0.
		if (ret == null)
		{
			ret = new PlaylistSeekResult(0);
			ret.setResults(new MP3StreamPosition(headerOffset, 0l), 0, 0x08, 0);			
			ret.setVideoStreamPos(null);
		}
		
		return ret;
	}

	/**
	 * Captures currentSample together with the raw stream's file pointer; errors are logged and
	 * the position is returned with whatever was set.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition fpos = new MP3StreamPosition();
		
		try
		{
			fpos.setSample(currentSample);
			if (fileStream != null)
				fpos.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars(17 * 43, ""), e);
		}

		return fpos;
	}

	/**
	 * Restores a position from getStreamPosition or seek. The wrapper is moved to the byte offset
	 * and currentSample to the matching sample, so the next frame's timecode continues from there.
	 * The argument must be an MP3StreamPosition, or the cast fails outside the try.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		MP3StreamPosition fpos = (MP3StreamPosition)pos;
		
		try
		{
			if (fileReader != null)
				fileReader.seek(fpos.getFilePos());
			currentSample = fpos.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 698 / 169), e);
		}
		
	}
	
	/**
	 * Writes nothing and returns 0, as do writeGeneratedKeyFrame and sendZeroLengthPacket below.
	 */
	public int rewriteLastPacket(int streamid, long adjustTC, boolean keyFramesOnly, IMediaStream stream, OutputStream outs, AMFObj curObj, PlaylistCursor cursor, long[] outStats, FastPlaySettings playSettings)
	{
		 return 0;
	}

	public void startPlayback()
	{
	}
	
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream transport, AMFObj nextVideoObj, AMFObj nextAudioObj, AMFObj aggregateObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults outStatus, long[] outStats, FastPlaySettings playSettings, boolean forceAbsoluteTimecode)
	{
		return 0;
	}
	
	/**
	 * Writes frames straight to the transport until one packet is sent (max TC 0) or the running
	 * audio timecode reaches the control's max. Each frame becomes one audio message of framesize
	 * + 5 bytes: the tag byte, the 4-byte frame header and the frame body, wrapped in WOWZ session
	 * framing or RTMP chunks. outStats[1] counts packets, and the end flag is set when the
	 * bitstream runs out of frames.
	 */
	public int writePackets(IMediaStream stream, OutputStream transport, AMFObj nextAudioObj, AMFObj nextVideoObj, AMFObj aggregateObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults outStatus, long[] outStats, FastPlaySettings playSettings, boolean zeroTimecode)
	{
		int writtenSize = 0;
		if (justID3Tags)
		{
			outStatus.setHitEnd(true);
			return writtenSize;
		}

		if (duration <= 0)
		{
			outStatus.setHitEnd(true);
			return writtenSize;
		}

		// The null check is under the lock so a concurrent close is seen; readFrame in the loop
		// condition runs before the per-frame lock is taken.
		synchronized(lock)
		{
			if (bitstream == null) {
				outStatus.setHitEnd(true);
				return writtenSize;
			}
		}

		Header h = null;

		int packetsWritten = 0;
		long endAtTC = control.getMaxTC();
	    long manLastAudioTC = cursor.getLastAudioTC();
	    // Works on local copies and publishes them to the cursor and currentSample after each
	    // frame.
	    long localCurrentSample = currentSample;

		try
		{
		    while ((h = bitstream.readFrame()) != null) 
		    {
		    	synchronized (lock)
		    	{
		    		if (cursor.isBreakLoop())
			    		break;
			    	
		    		boolean hasAbsoluteTimecode = cursor.isSendAbsAudioTC();

			    	if (bitstream.framesize > 0)
			    	{
						int protocol = IFasterByteArrayOutputStream.getProtocol(transport);
						int objid = nextAudioObj.getId();						
						int src = this.stream.getSrc();
						int size = bitstream.framesize+5;
						int type = 0x08;
						boolean wasNew = nextAudioObj.isNew();
						boolean sentSetSrc = wasNew | hasAbsoluteTimecode;
						                       
						// packets we send with timecodes
						long objtc = 0;

				        nextAudioObj.setNew(false);
				        // After a reposition the first frame carries an absolute timecode that
				        // includes the start offset; a negative result drops that frame and tries
				        // the next. Otherwise the delta from the last sent timecode is sent.
				        // Because it is taken from the frame's absolute start time, rounding never
				        // drifts: at 44100 Hz and 1152 samples, times run 0, 26, 52, 78 ... 208,
				        // 235, so deltas are 26 with an occasional 27.
				        if (cursor.isSendAbsAudioTC())
				        {
				        	cursor.setSendAbsAudioTC(false);
				        	objtc = sample2TC(localCurrentSample) + cursor.getStartTCOffset();
				        	if (objtc < 0)
				        	{
				        		bitstream.closeFrame();
				        		continue;
				        	}
				        }
				        else
				        	objtc = sample2TC(localCurrentSample) - manLastAudioTC;
	
						manLastAudioTC += objtc;
						localCurrentSample += samplesPerFrame;

						cursor.setLastAudioTC(manLastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(manLastAudioTC);
						
						currentSample = localCurrentSample;
						outStatus.setLastTC(manLastAudioTC);
						outStatus.incAudioPackets();
						packetsWritten++;
						
						int hdrLen = 0;
						boolean writeExtendedTimecode = false;
	
						// zeroTimecode blanks only what goes on the wire; the cursor and status
						// already hold the true timecode.
						if (zeroTimecode)
							objtc = 0;
						
						// WOWZ transport: session framing around the packet
						if (protocol == 4) 
						{
							// WOWZ path: the header records the absolute flag, size, type and
							// source. The tag byte, frame header and body are then written between
							// sendStart and sendStop, with the body in pieces no larger than the
							// write control's chunk size.
							WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(transport); 
							WOWZHeader wowzHeader = new WOWZHeader();
							
							wowzHeader.cid = objid;
							wowzHeader.timecode = objtc;
							wowzHeader.isTimecodeAbs = sentSetSrc;
							wowzHeader.size = size;
							wowzHeader.type = type;
							wowzHeader.src = src;
							wowzHeader.updateFlags();
							
							nextAudioObj.setSize(size);
							nextAudioObj.setType(type);
							nextAudioObj.setTimecode(objtc);
							nextAudioObj.setLastSentAbsTimecode(wasNew);
							nextAudioObj.setSrc(src);
							
							writtenSize += session.sendStart(transport);
							writtenSize += session.writeHeader(transport, wowzHeader);
							h.getSyncHeader(syncHeader);
							transport.write(packetHeader, 0, 1);
							writtenSize += 1;
							transport.write(syncHeader, 0, 4);
							writtenSize += 4;
							outStats[1]++;
							if (size > 0)
							{
								int bufferLen = bitstream.framesize;
								int bufferOffset = 0;
								do
								{
									int writeLen = cursor.getWriteControl().getChunkSize();
									if (writeLen > (bufferLen-bufferOffset))
										writeLen = (bufferLen-bufferOffset);
									// A failed piece is logged, and the offset still advances, so
									// the loop ends even when bytes are lost.
									try
									{
										transport.write(bitstream.frame_bytes, bufferOffset, writeLen);
										writtenSize += writeLen;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars(7 + 18, "")+bufferOffset+""+writeLen+Base64.getChars(33 * 21, ""), e);
									}
									bufferOffset += writeLen; 
								} while (bufferOffset != bufferLen);
							}
							writtenSize += session.sendStop(transport);
						}
						else
						{
							// RTMP chunk header
							
							int offset = 0;
							// RTMP header: chunk id, 3-byte timecode, 3-byte size, 1-byte type,
							// and a 4-byte source when needed, giving hdrLen 8 or 12. Timecodes of
							// 0xffffff or more write 0xffffff here and send the real value as a
							// 4-byte extended timestamp after the header.
							workBuffer[offset++] = (byte)(objid & 0xff);			
							if (objtc >= 0xffffff)
							{
								workBuffer[offset++] = (byte)0xff;
								workBuffer[offset++] = (byte)0xff;
								workBuffer[offset++] = (byte)0xff;						
								writeExtendedTimecode = true;
							}
							else
							{
								workBuffer[offset++] = (byte)((objtc >> 16)&0xff);
								workBuffer[offset++] = (byte)((objtc >> 8)&0xff);
								workBuffer[offset++] = (byte)(objtc&0xff);						
							}
							workBuffer[offset++] = (byte)((size >> 16)&0xff);
							workBuffer[offset++] = (byte)((size >> 8)&0xff);
							workBuffer[offset++] = (byte)(size&0xff);
							workBuffer[offset++] = (byte)(type&0xff);
							hdrLen = offset;
							nextAudioObj.setSize(size);
							nextAudioObj.setType(type);
					        nextAudioObj.setTimecode(objtc);
					        
							// The source goes little-endian, and only for a new or absolute packet
							// or a changed source; this is what makes the 12-byte full header.
							if (sentSetSrc || nextAudioObj.getSrc() != src)
							{
					        	workBuffer[offset++] = (byte)(src&0xff);
					        	workBuffer[offset++] = (byte)((src >> 8)&0xff);
					        	workBuffer[offset++] = (byte)((src >> 16)&0xff);
					        	workBuffer[offset++] = (byte)((src >> 24)&0xff);
					        	hdrLen += 4;
					        	nextAudioObj.setSrc(src);
							}
						
							// check for extended header
							if (objid >= 64)
							{
								byte[] xhdr = new byte[2];
								if (hdrLen < 12)
									xhdr[0] = (byte)(64);
								xhdr[1] = (byte)((objid-64)&0xff);								
								transport.write(xhdr, 0, 2);
								transport.write(workBuffer, 1, hdrLen-1);
								writtenSize += (hdrLen+1); 
							}
							else
							{
								if (hdrLen < 12)
									workBuffer[0] |= (byte)64;
								transport.write(workBuffer, 0, hdrLen);
								writtenSize += hdrLen;
							}

							// The extended timestamp follows the header and is repeated on every
							// continuation chunk below.
							if (writeExtendedTimecode) 
							{
								workBuffer[0] = (byte)((objtc >> 24)&0xff);
								workBuffer[1] = (byte)((objtc >> 16)&0xff);
								workBuffer[2] = (byte)((objtc >> 8)&0xff);
								workBuffer[3] = (byte)(objtc&0xff);
								transport.write(workBuffer, 0, 4);
								writtenSize += 4;
							}
							h.getSyncHeader(syncHeader);
							transport.write(packetHeader, 0, 1);
							writtenSize += 1;
							transport.write(syncHeader, 0, 4);
							writtenSize += 4;
		
							outStats[1]++;
	
							// The first chunk carries chunkSize - 5 body bytes, because the tag
							// byte and frame header fill its first 5. Later chunks get a 0xc0
							// continuation header of one byte, or two for objid 64 and up, and a
							// full chunkSize. For example, a chunk size of 128 and a 417-byte body
							// send 123, 128, 128 and 38 bytes.
							if (size > 0)
							{
								int bufferLen = bitstream.framesize;
								int bufferOffset = 0;
								int bl = 5;
								
								do
								{
									if (bl == 0) {
										if (objid >= 64)
										{
											offset = 0;
											workBuffer[offset++] = (byte)0xc0;
											workBuffer[offset++] = (byte)((objid-64)&0xff);
											transport.write(workBuffer, 0, offset);
											writtenSize += offset;
										}
										else
										{
											offset = 0;
											workBuffer[offset++] = (byte)((objid & 0xff) | 0xc0);								
											transport.write(workBuffer, 0, offset);
											writtenSize += offset;
										}
									
										if (writeExtendedTimecode) 
										{
											workBuffer[0] = (byte)((objtc >> 24)&0xff);
											workBuffer[1] = (byte)((objtc >> 16)&0xff);
											workBuffer[2] = (byte)((objtc >> 8)&0xff);
											workBuffer[3] = (byte)(objtc&0xff);
											transport.write(workBuffer, 0, 4);
											writtenSize += 4;
										}
									}
				
									int writeLen = cursor.getWriteControl().getChunkSize() - bl;
									if (writeLen > (bufferLen-bufferOffset))
										writeLen = (bufferLen-bufferOffset);
									try
									{
										transport.write(bitstream.frame_bytes, bufferOffset, writeLen);
										writtenSize += writeLen;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 18 + 49)+bufferOffset+""+writeLen+JSON.endsWith("", 517 / 105), e);
									}
									bufferOffset += writeLen; 
									bl = 0;
								} while (bufferOffset != bufferLen);
							}
						}
						// Releases the frame before the stop check so the next readFrame starts
						// cleanly.
						bitstream.closeFrame();
						
						// A max timecode of 0 means one frame per call. Otherwise frames are sent
						// until the running timecode reaches the limit, so the last one may pass
						// it by up to one frame.
						if (endAtTC == 0)
						{
							if ( packetsWritten > 0 )
								break;
						}
						else if (manLastAudioTC >= endAtTC ) 
							break;
			    	}
			    	else
			    	{
						// A frame with no size stops the call, and the error is logged only once
						// per reader.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars(265 / 42, "")+bitstream.framesize+Base64.getChars(97 - 31, ""));
				        	bitrateErrorSent = true;
						}
						break;
			    	}
		    	}
		    }
		    
			// Only a null readFrame marks the end; a break for the limit, a cursor break, a
			// zero-size frame or an exception leaves the flag unset.
			if (h == null)
				outStatus.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars(1413 / 249, ""), e);
		}

		outStatus.setTotalSize(writtenSize);
		outStats[0] += writtenSize;
		return writtenSize;
	}
	
	// get accurate duration by analyzing file
	public long getDuration()
	{
		// Returns the cached duration when it is 0 or more. Otherwise it probes the file with its
		// own reader and decoder, using locals that shadow the fields so the reader's state is
		// untouched. Errors give 0. The refinement pass mirrors readMetadata's, and any failure
		// there keeps the first estimate.
		long ret = 0l;
		
		if (duration >= 0)
			return duration;
		
		int frequency = 0; 
		int samplesPerFrame	= 0;
		long streamSize = 0;
		int maxFrames = 0;
		boolean isVBR = false;
		long duration = 0l;

		Bitstream decoder = null;
		IRandomAccessReader file = null;
		try
		{
			file = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
			file.open();
			decoder = new Bitstream(file);
			Header h = decoder.readFrame();
			if (h != null)
			{
				frequency = h.frequency();
				samplesPerFrame	= h.samples_per_frame();
				long headerOffset = decoder.header_pos();
				long tailOffset = decoder.tail_size();
				streamSize = file.length() - headerOffset - tailOffset;
				isVBR = h.vbr();
				maxFrames = h.max_number_of_frames((int)streamSize);
		
				if (frequency > 0)
					duration = Math.round(samplesPerFrame * 1000.0 * maxFrames / frequency);
				else
					duration = 0;

				decoder.closeFrame();
			}
			
			decoder.close();
			file.close();

			ret = duration;
		}
		catch (Exception ex)
		{
		}

		// calculate frame size to maximize seek accuracy
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				decoder.rewind();
				int frameTotalBytes = 0;
				int frameCount = 0;
				
				long saveLastFilePos = -1;
				while (true)
				{
					if (saveLastFilePos > 0)
					{
						frameTotalBytes += file.getFilePointer()-saveLastFilePos;
						frameCount++;
					}
					
					if (saveLastFilePos > 0 && frameCount > calculateMoreAccurateFrameWindow)
						break;
					
					saveLastFilePos = file.getFilePointer();
					
					// get next frame
					Header h = decoder.readFrame();
					if (h == null)
						break;
					decoder.closeFrame();
				}
				
				if (frameCount > 0)
				{
					double framesize = (double)frameTotalBytes/(double)frameCount;
					if (framesize > 0.0)
					{
						maxFrames = (int)Math.round(streamSize/framesize);
						if (frequency > 0)
						{
							duration = Math.round(samplesPerFrame * 1000.0 * maxFrames / frequency);
						}
						ret = duration;
					}
				}
			}
			catch (Exception ex)
			{				
			}	
		}
		
		try
		{
			if (file != null)
				file.close();
		}
		catch (Exception e)
		{
		}

		file = null;

		return ret;

	}	
	
	/**
	 * Length of the raw stream, or 0 before init.
	 */
	public long getLength()
	{
		if (fileStream != null)
			return fileStream.length();
		return 0;
	}
	
	/**
	 * Requires init, since fileStream is null before it.
	 */
	public String getPath()
	{
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public int sendZeroLengthPacket(int streamid, int audioobjid, boolean hasVideo, IMediaStream stream, OutputStream outs, AMFObj aggregateObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults outStatus, long[] outStats, boolean sendCachedOnly)
	{
		return 0;
	}

	/**
	 * Same frame loop and timecode rules as the transport writer, but each frame becomes an
	 * AMFPacket that is appended to packetList instead of being written. Packet sizes are added to
	 * outStats[0] inside the loop.
	 */
	public int writePackets(List<AMFPacket> packetList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults outStatus, long[] outStats, FastPlaySettings playSettings)
	{
		int totalSize = 0;
		if (this.justID3Tags)
		{
			outStatus.setHitEnd(true);
			return totalSize;
		}

		if (this.duration <= 0)
		{
			outStatus.setHitEnd(true);
			return totalSize;
		}

		synchronized(lock)
		{
			if (bitstream == null) {
				outStatus.setHitEnd(true);
				return totalSize;
			}
		}

		Header h = null;

		int packetsWritten = 0;
		long endAtTC = writeControl.getMaxTC();
	    long manLastAudioTC = cursor.getLastAudioTC();
	    long localCurrentSample = currentSample;

		try
		{
		    while ((h = bitstream.readFrame()) != null) 
		    {
		    	synchronized (lock)
		    	{
		    		if (cursor.isBreakLoop())
			    		break;

			    	if (bitstream.framesize > 0)
			    	{
						// packets we send with timecodes
						long newTC = 0;

				        if (cursor.isSendAbsAudioTC())
				        {
				        	cursor.setSendAbsAudioTC(false);
				        	newTC = sample2TC(localCurrentSample) + cursor.getStartTCOffset();
				        	if (newTC < 0)
				        	{
				        		bitstream.closeFrame();
				        		continue;
				        	}
				        }
				        else
				        	newTC = sample2TC(localCurrentSample) - manLastAudioTC;
	
						manLastAudioTC += newTC;
						localCurrentSample += samplesPerFrame;

						cursor.setLastAudioTC(manLastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(manLastAudioTC);
						
						currentSample = localCurrentSample;
						outStatus.setLastTC(manLastAudioTC);
						outStatus.incAudioPackets();
						packetsWritten++;
						
						// The packet carries the running absolute timecode, not the delta used on
						// the wire.
						AMFPacket packet = createPacket(h);
						packet.setAbsTimecode(manLastAudioTC);
						packetList.add(packet);
						
						int packetSize = packet.getSize();
						totalSize += packetSize;
						outStats[0] += packetSize;
						outStats[1] ++;
						
						bitstream.closeFrame();
						
						if (endAtTC == 0)
						{
							if ( packetsWritten > 0 )
								break;
						}
						else if (manLastAudioTC >= endAtTC ) 
							break;
			    	}
			    	else
			    	{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.getChars(766 / 208, "")+bitstream.framesize+Base64.getChars(27 + 8, ""));
				        	bitrateErrorSent = true;
						}
						break;
			    	}
		    	}
		    }
		    
			if (h == null)
				outStatus.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 121 - 19), e);
		}
		
		outStatus.setTotalSize(totalSize);
		outStats[0] += totalSize;
		return totalSize;
	}
	
	/**
	 * Builds one audio packet of framesize + 5 bytes: the tag byte first, then the 4-byte frame
	 * header from getSyncHeader, then the body of the bitstream's current frame. Must be called
	 * before closeFrame, while frame_bytes and framesize still describe the frame behind h.
	 */
	protected AMFPacket createPacket(Header h)
	{
		AMFPacket packet = new AMFPacket(0x08, 0, bitstream.framesize+4+1);

		try
		{
			packet.getData()[0] = packetHeader[0];
			h.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 65 - 35), e);				    		
	    }
		
		return packet;
	}

}
