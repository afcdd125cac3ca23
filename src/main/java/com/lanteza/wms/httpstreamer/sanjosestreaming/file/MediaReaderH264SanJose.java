/*
 * Indexes and serves a QuickTime-atom H.264/AAC file for San Jose HTTP streaming, using the
 * container, cursor and lock it inherits. indexFile loads settings once, reads track metadata and
 * bitrates, then splits the file into index items: at video keyframes, or in fixed time slices
 * when there are no keyframes. fillChunk turns one such index item into RTMP-framed packets inside
 * a packetizer chunk. When captions are enabled, indexFile sets up a timed-text delegate and picks
 * an AMF provider, and insertCaptions uses them to splice caption data packets into a chunk's
 * packet list by timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> CLASS=MediaReaderH264SanJose.class;
	private static final Object captionsWarningFormat=JSON.endsWith("", 35 * 29);
		
	/**
	 * Milliseconds a keyframe may fall short of chunkDurationMillis and still close a chunk; with
	 * 10000 and 150, a keyframe 9850 ms after the chunk start ends it.
	 */
	private int chunkSlack = 150;
	private int chunkDurationMillis = 10000;
	/**
	 * How near the first keyframe at or after playStart must be to playStart to become the start
	 * point; otherwise the keyframe before it is used.
	 */
	private int startToleranceMillis = 500;

	/**
	 * Cleared after the first loadProperties call even when no application context exists, so
	 * later items keep whatever values were loaded or the defaults.
	 */
	private boolean propertiesPending = true;

	protected String captionsDelegateClass = JSON.endsWith("", 97 + 6);
	
	/**
	 * captionLanguage and captionProvider are set together in initTimedTextDelegates;
	 * insertCaptions does nothing while the provider is null.
	 */
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;

	@Override
	public void open(String fileName, String trackIndex)
	{
		// The cursor type is set before the base class opens the file.
		setCursorType(0);
		super.open(fileName, trackIndex);
	}

	/**
	 * Each setting is read with its current value as the default, so a later read overrides an
	 * earlier one only when that property is present. For example, chunkSlack from the HTTP
	 * streamer application properties wins over the virtual-application value. optimizeFileReads
	 * is read four times, and the last property present decides it.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem item)
	{
		if (propertiesPending)
		{
			// Requires item.getIndex() to be non-null; a missing application context leaves every
			// field at its current value.
			IHTTPStreamerApplicationContext httpStreamerAppContext = item.getIndex().getApplicationContext();
			if (httpStreamerAppContext != null)
			{
				WMSProperties virtualAppProps = httpStreamerAppContext.getProperties();
				WMSProperties timedTextProperties = httpStreamerAppContext.getAppInstance().getTimedTextProperties();
				WMSProperties appProps = httpStreamerAppContext.getAppInstance().getHTTPStreamerProperties();

				chunkSlack = virtualAppProps.getPropertyInt(JSON.endsWith("", 726 / 217), chunkSlack);
				chunkSlack = appProps.getPropertyInt(Base64.getChars(187 / 61, ""), chunkSlack);
				startToleranceMillis = appProps.getPropertyInt(Base64.getChars(19 + 71, ""), startToleranceMillis);
				
				chunkDurationMillis = virtualAppProps.getPropertyInt(Base64.getChars(44 + 75, ""), chunkDurationMillis);
				chunkDurationMillis = appProps.getPropertyInt(Base64.getChars(50 - 41, ""), chunkDurationMillis);
				super.optimizeFileReads = virtualAppProps.getPropertyBoolean(Base64.getChars(40 - 58, ""), super.optimizeFileReads);
				super.optimizeFileReads = appProps.getPropertyBoolean(Base64.getChars(18 - -64, ""), super.optimizeFileReads);
				super.optimizeFileReads = virtualAppProps.getPropertyBoolean(Base64.getChars(-34 - -23, ""), super.optimizeFileReads);
				super.optimizeFileReads = appProps.getPropertyBoolean(Base64.getChars(96 - 6, ""), super.optimizeFileReads);
				super.optimizeFileReadsBufferSize = virtualAppProps.getPropertyInt(JSON.endsWith("", 15 * 19), super.optimizeFileReadsBufferSize);
				super.optimizeFileReadsBufferSize = appProps.getPropertyInt(JSON.endsWith("", 44 - 13), super.optimizeFileReadsBufferSize);
				
				this.captionsEnabled = virtualAppProps.getPropertyBoolean(JSON.endsWith("", 13 * 31), this.captionsEnabled);
				this.captionsEnabled = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 47 * 23), this.captionsEnabled);
				this.captionsEnabled = virtualAppProps.getPropertyBoolean(Base64.getChars(98 + 69, ""), this.captionsEnabled);
				this.captionsEnabled = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 61 * 43), this.captionsEnabled);
				captionsDelegateClass = virtualAppProps.getPropertyStr(Base64.getChars(-49 - 23, ""), captionsDelegateClass);
				captionsDelegateClass = timedTextProperties.getPropertyStr(Base64.getChars(62 + 80, ""), captionsDelegateClass);
			}
			propertiesPending = false;
		}
	}
	
	/**
	 * Returns at once when captions are disabled or a delegate already exists, so repeated
	 * indexFile calls reuse the first delegate and provider.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (this.captionsEnabled)
		{
			if (captionsDelegate != null) return;
			
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest),
					captionsDelegateClass);
			
			// With no delegate, captionProvider stays null, and insertCaptions then adds nothing.
			if (captionsDelegate==null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("",
						40 - 30),
						captionsWarningFormat, captionsDelegateClass));
				return;
			}
			
			// The timed text is indexed before the languages are asked for, because the provider
			// lookup works from that index.
			captionsDelegate.indexTimedText();
			
			Map<String, IVODTimedTextProvider> providerMap = captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
			if (providerMap==null || providerMap.isEmpty())
			{
				return;
			}
			
			// use the first provider that can deliver AMF captions
			Iterator<String> keyIterator = providerMap.keySet().iterator();
			// Takes the first key, in the map's own iteration order, whose provider implements the
			// AMF interface; non-AMF providers are skipped.
			while (keyIterator.hasNext())
			{
				String provKey = keyIterator.next();
				IVODTimedTextProvider providerAbst = providerMap.get(provKey);
				if (providerAbst instanceof ITimedTextProviderAMF)
				{
					this.captionProvider = (ITimedTextProviderAMF)providerAbst;
					this.captionLanguage = provKey;
					break;
				}
			}
		}
	}

	@Override
	public void indexFile(HTTPStreamerSanJoseIndexItem item)
	{
		// Settings are loaded outside the lock, before indexing reads chunkDurationMillis,
		// chunkSlack and startToleranceMillis.
		loadProperties(item);

		synchronized (lock)
		{
			try
			{
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);

				int bitsPerSecondAudio = 0;
				int bitsPerSecondVideo = 0;
				int frameWidth = -1;
				int frameHeight = -1;
				int displayWidth = -1;
				int displayHeight = -1;
				int avcLevel = -1;
				int avcProfile = -1;
				// This default MIME type is replaced only for audio-only files, where audioCodec 2
				// chooses one of two types.
				String contentType = Base64.getChars(43 * 59, "");

				// check if we have audio
				if (audioTrack != null)
				{
					double durationSeconds = 0.0;
					long timeScale = audioTrack.getMdiaAtom().getTimescale();
					// Bitrate is bytes times 8 over seconds. For example, 1,250,000 bytes over a
					// 10 s track gives 1,000,000 bits per second.
					durationSeconds = (double)audioTrack.getMdiaAtom().getDuration() / timeScale;
					long totalAudioSize = cursor.audioGetTotalTrackSize();
					if (durationSeconds >= 0)
						bitsPerSecondAudio = (int)Math.round(((double)totalAudioSize * 8) / durationSeconds);
					isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
					extractCodecInfoAudio(audioTrack, item.getCodecInfoAudio());
				}

				// check if we have video
				if (videoTrack != null)
				{
					QTAtomstbl videoAtomstbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

					double durationSeconds = 0.0;
					long timeScale = videoTrack.getMdiaAtom().getTimescale();
					durationSeconds = (double)videoTrack.getMdiaAtom().getDuration() / timeScale;
					long totalVideoSize = cursor.videoGetTotalTrackSize();

					if (durationSeconds >= 0)
						bitsPerSecondVideo = (int)Math.round(((double)totalVideoSize * 8) / durationSeconds);
					isPlayReadyEncryptedVideo=videoTrack.isPlayReadySampleInfo();
					extractCodecInfoVideo(videoTrack, item.getCodecInfoVideo());

					if (videoAtomstbl != null)
					{
						frameWidth = videoAtomstbl.getFrameWidth();
						frameHeight = videoAtomstbl.getFrameHeight();
						displayWidth = videoAtomstbl.getDisplayWidth();
						displayHeight = videoAtomstbl.getDisplayHeight();
					}
				}
				else
				{
					contentType = (audioCodec == 2 ? Base64.getChars(109 + 104, "") : Base64.getChars(17 * 37, ""));
				}

				// Metadata is stored both as raw bytes and as Base64 text on the item.
				byte[] metaDataBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaDataBytes != null)
				{
					item.setMetaDataBytes(metaDataBytes);
					String metaDataBase64 = Base64.encodeBytes(metaDataBytes, 8);
					item.setMetaData(metaDataBase64);
				}

				item.setDuration(duration);
				item.setAudioBitrate(bitsPerSecondAudio);
				item.setVideoBitrate(bitsPerSecondVideo);
				item.setCalculatedBitrate(bitsPerSecondAudio + bitsPerSecondVideo);
				// Only positive values are recorded, so the -1 defaults leave the item's width,
				// height and display size unset.
				if (frameWidth > 0)
					item.setWidth(frameWidth);
				if (frameHeight > 0)
					item.setHeight(frameHeight);
				if (displayWidth > 0)
					item.setDisplayWidth(displayWidth);
				if (displayHeight > 0)
					item.setDisplayHeight(displayHeight);
				if (avcLevel > 0)
					item.setAvcLevel(avcLevel);
				if (avcProfile > 0)
					item.setAvcProfile(avcProfile);
				item.setMimeType(contentType);

				// index the file
				long videoTimecode = 0;
				// Despite their names, the start and previous "timecode" variables hold
				// milliseconds, while the sample variables hold video sample numbers.
				long videoInterval = chunkDurationMillis;
				long playStart = item.getPlayStart();
				long playDuration = item.getPlayDuration();
				long playSeek = item.getPlaySeek();
				long indexItemStartTimecode = 0;
				long indexItemStartSample = 0;
				long previousIndexItemTimecode = 0;
				long previousIndexItemSample = 0;
				boolean indexComplete = false;
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();

				// warn if video is present but no keyframes
				if (videoKeyFrameCount <= 0 && videoTrack != null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(29 * 39, "") + stream.getContextStr() + JSON.endsWith("", -58 - -11));
				}
				
				// video + audio || video-only
				if (videoKeyFrameCount > 0)
				{
					int indexCount = 0;
					boolean isStarted = false;

					// Each keyframe closes the current chunk once it is at least
					// chunkDurationMillis minus chunkSlack past the chunk start. With keyframes
					// every 2000 ms, 10000 and 150, the keyframe at 10000 closes item [0,10000]
					// and starts the next one at 10000.
					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						long sample = cursor.getVideoKeyFrameSample(i);
						// Keyframe entries with a negative sample number are skipped.
						if (sample < 0)
							continue;
						videoTimecode = cursor.videoSampleToTimecode(sample);
						long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);

						// Runs only until the first usable keyframe. With playStart 5000,
						// keyframes at 4000 and 6000, and a tolerance of 500, 6000 is 1000 away,
						// so the item starts at the keyframe at 4000. With no earlier keyframe,
						// the start stays at 0 ms, sample 0.
						if (!isStarted && playStart > 0)
						{
							if (videoTimeMillis < playStart)
							{
								previousIndexItemTimecode = videoTimeMillis;
								previousIndexItemSample = sample;
								continue;
							}
							else
							{
								if (Math.abs(videoTimeMillis - playStart) < startToleranceMillis)
								{
									indexItemStartTimecode = videoTimeMillis;
									indexItemStartSample = sample;
								}
								else
								{
									indexItemStartTimecode = previousIndexItemTimecode;
									indexItemStartSample = previousIndexItemSample;
								}
							}
						}
						
						isStarted = true;

						// the requested play range ends here: close it with a final item
						if (playDuration > 0 && videoTimeMillis >= playStart + playDuration)
						{
							HTTPStreamerSanJoseIndexItemH264 indexItemH264 = new HTTPStreamerSanJoseIndexItemH264();
							indexItemH264.setIndex(++indexCount);
							indexItemH264.setStartTimecode(indexItemStartTimecode);
							indexItemH264.setStopTimecode(Math.min(playStart + playDuration, duration));
							indexItemH264.setStartVideoSample(indexItemStartSample);
							indexItemH264.setLastVideoSample(-2L);
							item.addIndexItem(indexItemH264);
							indexComplete = true;
							break;
						}

						// The first keyframe, at 0 ms with no playStart, gives a difference of 0,
						// so it starts a chunk rather than closing one.
						if (videoTimeMillis - indexItemStartTimecode >= videoInterval - chunkSlack)
						{
							HTTPStreamerSanJoseIndexItemH264 indexItemH264 = new HTTPStreamerSanJoseIndexItemH264();
							indexItemH264.setIndex(++indexCount);
							indexItemH264.setStartTimecode(indexItemStartTimecode);
							indexItemH264.setStopTimecode(videoTimeMillis);
							indexItemH264.setStartVideoSample(indexItemStartSample);
							indexItemH264.setLastVideoSample(sample);
							item.addIndexItem(indexItemH264);

							indexItemStartTimecode = videoTimeMillis;
							indexItemStartSample = sample;
						}
					}

					// Covers the keyframes left after the loop up to the end of the file, or up to
					// the end of the play range. A last sample of -1 marks it as running to the
					// end.
					if (!indexComplete && videoKeyFrameCount > 0)
					{
						HTTPStreamerSanJoseIndexItemH264 indexItemH264 = new HTTPStreamerSanJoseIndexItemH264();
						indexItemH264.setIndex(++indexCount);
						indexItemH264.setStartTimecode(indexItemStartTimecode);
						if (!(playDuration > 0))
							indexItemH264.setStopTimecode(duration);
						else
							indexItemH264.setStopTimecode(Math.min(playStart + playDuration, duration));

						indexItemH264.setStartVideoSample(indexItemStartSample);
						indexItemH264.setLastVideoSample(-1L);
						item.addIndexItem(indexItemH264);
					}

				}
				// audio only
				else
				{
					// Audio-only files are cut into chunkDurationMillis slices from playStart to
					// min(duration, playStart+playDuration), and the last slice is shorter. A
					// 25000 ms file with 10000 ms chunks gives [0,10000], [10000,20000],
					// [20000,25000], each with both samples at -1.
					long startTime = 0;
					if (playStart > 0)
						startTime = playStart;

					int indexCount=0;
					long totalDuration=duration;
					if (playDuration > 0)
						totalDuration = Math.min(duration, playStart + playDuration);
					while(true)
					{
						long dur = chunkDurationMillis;
						if (startTime+dur>totalDuration)
							dur=totalDuration-startTime;
						
						// A start at or past the end gives a zero or negative slice, so no items
						// are added; for example, playStart beyond the duration.
						if (dur<=0)
							break;
						
						HTTPStreamerSanJoseIndexItemH264 indexItemH264 = new HTTPStreamerSanJoseIndexItemH264();
						indexItemH264.setIndex(++indexCount);
						indexItemH264.setStartTimecode(startTime);
						indexItemH264.setStopTimecode(startTime+dur);
						indexItemH264.setStartVideoSample(-1L);
						indexItemH264.setLastVideoSample(-1L);
						item.addIndexItem(indexItemH264);
						startTime += dur;
						if (startTime>=totalDuration)
							break;
					}
				}

				// The file length and duration, converted from milliseconds to seconds, are
				// registered with the session under the stream name.
				IHTTPStreamerSession session = item.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(), length, duration / 1000.0);
					session.putFileInfo(item.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Any failure is only logged, so the item may keep the index items added before
				// the error.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(33 * 9, ""), e);
			}
		}

		// Caption setup runs after the lock is released and stores the index's caption request on
		// the reader.
		if (captionsEnabled)
		{
			captionRequest = item.getIndex().getCaptionRequest();
			initTimedTextDelegates(item.getIndex().getCaptionRequest());
		}
	}

	@Override
	public void fillChunk(HTTPStreamerSanJoseIndexItem item, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int maxBitsPerSecond)
	{
		// Copies the index item's time range and sample bounds into a MediaReaderH264Chunk, lets
		// the inherited fillChunk read the packets, then frames each packet with an RTMP header
		// and footer. The cast expects the H264 index items that indexFile creates; any other type
		// throws and is caught below.
		synchronized (lock)
		{
			try
			{
				IHTTPStreamerSession session = null;
				IHTTPStreamerSanJoseIndex index = item.getIndex();
				// The session stays null when the item has no index.
				if (index != null)
					session = index.getHttpStreamerSession();
				MediaReaderH264Chunk mediaReaderH264Chunk = new MediaReaderH264Chunk();
				mediaReaderH264Chunk.timecodeStart = indexItem.getStartTimecode();
				mediaReaderH264Chunk.timecodeDuration = indexItem.getStopTimecode() - mediaReaderH264Chunk.timecodeStart;
				mediaReaderH264Chunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getStartVideoSample();
				mediaReaderH264Chunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getLastVideoSample();
				mediaReaderH264Chunk.chunkDurationTarget = chunkDurationMillis;
				mediaReaderH264Chunk.bitrate = maxBitsPerSecond;

				fillChunk(session, mediaReaderH264Chunk);
				// A failed fill only marks the chunk as unsuccessful; any packets that were read
				// are still added.
				if (!mediaReaderH264Chunk.successful)
				{
					chunk.setFillSuccessful(false);
				}

				Iterator<MediaReaderH264Packet> packets = mediaReaderH264Chunk.packets.iterator();
				while (packets.hasNext())
				{
					MediaReaderH264Packet mediaReaderH264Packet = packets.next();
					int packetType = mediaReaderH264Packet.getPacketType();
					AMFPacket amfPacket = mediaReaderH264Packet.getPacket();
					long chunkTimecode = amfPacket.getAbsTimecode();
					byte[] packetData = amfPacket.getData();
					int packetLen = packetData.length;
					// Offset 0 means each packet's whole data buffer is written as one block.
					int offset = 0;
					int len = packetLen - offset;
					chunk.addRTMPHeader(packetType, len, chunkTimecode);
					chunk.addBlock(packetData, offset, len);
					chunk.addRTMPFooter(len);
				}
				chunk.setStartTimecode(mediaReaderH264Chunk.timecodeStart);
				chunk.setDuration(mediaReaderH264Chunk.timecodeDuration);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(14 - 43, ""), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
	}
	
	/**
	 * Fetches the captions for the chunk's time range and inserts each one before the first packet
	 * whose timecode is at or after the caption start, counting from the previous packet's
	 * timecode. With packets at 0, 40 and 80 ms and a caption at 50 ms, it goes at index 2, before
	 * the packet at 80.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> chunkPackets, MediaReaderH264Chunk mediaChunk)
	{
		if (captionsDelegate==null)
			return;
		
		if (captionProvider==null)
			return;
		
		long startTime = mediaChunk.timecodeStart;
		long endTime = mediaChunk.timecodeStart+mediaChunk.timecodeDuration;
		// Stream index 99 is used when the provider has no rendition for the language.
		int streamIndex = 99;
		
		TimedTextLanguageRenditionAMF languageRendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
		if (languageRendition!=null)
			streamIndex = languageRendition.getTrackIndex();
		
		TimedTextAMFDataSet dataSet = captionProvider.getTimedTextAMF(captionLanguage, startTime, endTime);
		if (dataSet==null)
			return;
		
		// The TreeMap orders the captions by key so that firstKey yields them in ascending order.
		TreeMap<Long, TimedTextAMF> dataSetMap = new TreeMap<Long, TimedTextAMF>();
		dataSetMap.putAll(dataSet.getTimedTextMap());
		if (dataSetMap.isEmpty())
			return;
		
		Long clipKey = dataSetMap.firstKey();
		TimedTextAMF clippedAMF = dataSetMap.remove(clipKey);
		long clipTime = clippedAMF.getStartTime();
		
		// insert positions are collected first and applied from the end so earlier indexes stay valid
		TreeMap<Integer, MediaReaderH264Packet> packetAdds = new TreeMap<Integer, MediaReaderH264Packet>();
		
		int i=0;
		long previousTimecode = -1;
		
		Iterator<MediaReaderH264Packet> packets = chunkPackets.iterator();
		while (packets.hasNext())
		{
			MediaReaderH264Packet packet = packets.next();
			AMFPacket amfPacket = packet.getPacket();
			long chunkTimecode = amfPacket.getAbsTimecode();
			
			// After a caption is placed, the next caption is checked from the next packet onward,
			// so each packet position gets at most one caption.
			if ((previousTimecode == -1 && clipTime<=chunkTimecode) ||
				(clipTime>=previousTimecode && clipTime<=chunkTimecode))
			{
				MediaReaderH264Packet mediaPacket = buildCaptionPacket(clippedAMF, clipTime, streamIndex);
				packetAdds.put(i, mediaPacket);
				clippedAMF = null;
				
				if (dataSetMap.isEmpty())
					break;
				
				clipKey = dataSetMap.firstKey();
				clippedAMF = dataSetMap.remove(clipKey);
				clipTime = clippedAMF.getStartTime();
			}
			previousTimecode = chunkTimecode;
			i++;
		}
		
		// The caption still pending when the packets run out is added at the end of the list.
		if (clippedAMF!=null)
		{
			MediaReaderH264Packet mediaPacket = buildCaptionPacket(clippedAMF, clipTime, streamIndex);
			packetAdds.put(i, mediaPacket);
		}
		
		// Inserting from the highest index down keeps the lower, collected indexes pointing at the
		// right packets.
		while (!packetAdds.isEmpty())
		{
			Integer index = packetAdds.lastKey();
			MediaReaderH264Packet mediaPacket = packetAdds.remove(index);
			chunkPackets.add(index.intValue(), mediaPacket);
		}
	}
	
	/**
	 * Wraps the AMF caption list in an RTMP data message, type 18, at the caption's millisecond
	 * timecode. The second constructor argument is that timecode times 90, so 1000 ms gives 90000,
	 * which matches a 90 kHz clock.
	 */
	private final MediaReaderH264Packet buildCaptionPacket(TimedTextAMF captionAMF, long timecode, int streamIndex)
	{
		AMFDataList amfList = buildCaptionData(captionAMF, streamIndex);
		byte[] amfbuff = amfList.serialize(0);
		
		AMFPacket amfPacketCaption = new AMFPacket();
		amfPacketCaption.setType(18);
		amfPacketCaption.setAbsTimecode(timecode);
		amfPacketCaption.setDataBuffer(amfbuff);
		
		return new MediaReaderH264Packet(amfPacketCaption, timecode*90, -1, 0, false);
	}
	
	/**
	 * Builds a list holding the caption's text type, followed by an object with the caption text,
	 * the stream index and the language id under three property keys.
	 */
	private final AMFDataList buildCaptionData(TimedTextAMF captionAMF, int streamIndex)
	{
		AMFDataList captionList = new AMFDataList();
		AMFDataObj captionDataObj = new AMFDataObj();
		
		captionList.add(new AMFDataItem(captionAMF.getTextType()));
		captionList.add(captionDataObj);

		captionDataObj.put(Base64.getChars(59 * 45, ""), new AMFDataItem(captionAMF.getText()));
		captionDataObj.put(JSON.endsWith("", 17 * 31), new AMFDataItem(streamIndex));
		captionDataObj.put(Base64.getChars(40 - -7, ""), new AMFDataItem(captionAMF.getLanguageId()));
		
		return captionList;
	}

}
