/*
 * Indexes one live stream, or the live renditions listed in a playlist, and turns them into a DASH
 * manifest and media chunks. init builds a disconnected stream and fills the order list with index
 * items, either from the playlist renditions (through indexPlaylist) or from one live packetizer.
 * indexFile then indexes each item and files it into three sorted maps (all, video, audio), each
 * keyed by a map of attribute strings. getManifest assembles the manifest text from those maps,
 * and getChunk maps a representation position back to the item at that position in the same sorted
 * lists. The items monitor guards order and all three maps in indexFile, so init must run before
 * indexFile, and indexFile before manifests or chunks can find anything.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	protected static final Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME = "";
	
	public static final String DATEFORMAT = "";
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	/**
	 * Formats manifest dates in the GMT zone with US locale, so the text does not depend on the
	 * server's own zone or language settings.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.getChars(-26 - -9, ""), SystemUtils.gmtTimeZone, Locale.US);
	
	/**
	 * Written through millisToDurationStr into the manifest header on every build; nothing in this
	 * class changes it from 6000 ms.
	 */
	private int timeShiftBufferMs = 6000;
	
	/**
	 * Orders the attribute maps used as keys in the three TreeMaps, so iteration order, and with
	 * it the representation positions that getChunk relies on, follows the number parsed from each
	 * map.
	 */
	protected Comparator<Map<String, String>> renditionComparator=new Comparator<Map<String, String>>()
	{
		@Override
		public int compare(Map<String, String> r1, Map<String, String> r2)
		{
			int cmp;
			// Maps that are equal entry by entry compare as 0, so a rerun of indexFile with
			// unchanged values replaces the existing entry instead of adding a second one.
			if(r1.equals(r2))
				cmp = 0;
			else
				cmp = 1;
		
			if(cmp != 0)
			{
				// Each side reads its number from a primary key and falls back to a second key
				// when the first is absent.
				String v1 = r1.get(Base64.getChars(35 * 49, ""));
				if(v1 == null)
					v1 = r1.get(Base64.getChars(9 * 27, ""));
				
				// Long.valueOf throws NumberFormatException when neither key is present or the
				// value is not a whole number, so every key map put into these TreeMaps must carry
				// a numeric value.
				Long l1 = Long.valueOf(v1);
				
				String v2 = r2.get(Base64.getChars(1032 / 195, ""));
				if(v2 == null)
					v2 = r2.get(Base64.getChars(17 + 43, ""));
				
				Long l2 = Long.valueOf(v2);
				// Example: values "300000" and "800000" give -1, so the 300000 entry sorts first.
				cmp = l1.compareTo(l2);
				// A tie on the number between maps that differ still returns 1. Both entries are
				// kept, and the one being inserted goes after the existing one.
				if(cmp == 0)
					cmp = 1;
			}
		
			return cmp;
			
		}
	};

	/**
	 * All three maps share the comparator. Writes in indexFile happen under the items monitor,
	 * which also guards order.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	
	/**
	 * Items in the order init or indexPlaylist created them, before any filtering. The stream-name
	 * and bitrate listings and the single-item path of getChunk read this list, not the sorted
	 * maps.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
	
	/**
	 * Must run before indexFile. It leaves order holding one item per usable rendition, or a
	 * single item for a plain live stream, or nothing when no packetizer is found.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String appName, String streamExt, String streamName, long startTime, long playTime, long extraTime, TimedTextRequest captionReq, String fileExtension)
	{
		super.init(appCtx, httpSession, appName, streamExt, streamName, startTime, playTime, extraTime, captionReq, fileExtension);
		
		MediaStreamMap streamMap = this.appInstance.getStreams();
		// A disconnected stream carries the name and session here. It is not attached to a live
		// source.
		stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);
		
		// Content type 2 takes the playlist path. Any other type is treated as one live stream
		// looked up by its own name.
		if(this.appInstance.getMediaReaderContentType(streamExt) == 2)
		{
			indexPlaylist();
		}
		else
		{
			// The extension and the name are joined into one lookup name, and a fixed prefix is
			// removed when present, before the packetizer lookup.
			String wowzaStreamName = streamExt + "" + streamName;
			
			String prefix = Base64.getChars(-28 + 115, "");
			if(wowzaStreamName.startsWith(prefix))
				wowzaStreamName = wowzaStreamName.substring(prefix.length());
			
			// The final false argument is passed through to the stream map. The session's
			// live-packetizer name selects which packetizer kind is requested.
			LiveStreamPacketizerMPEGDash livePacketizer = (LiveStreamPacketizerMPEGDash)streamMap.getLiveStreamPacketizer(wowzaStreamName, httpSession.getLiveStreamingPacketizer(), false); 

			// With no packetizer the warning is logged and order stays empty. indexFile then has
			// nothing to index, and buildManifest returns null.
			if (livePacketizer == null)
			{
				String requestedStreamName = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + streamExt + "" + streamName;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(35 * 25, "") + requestedStreamName + Base64.getChars(436 / 70, "") + wowzaStreamName + Base64.getChars(17 - 26, ""));
			}
			else
			{
				// The single item takes its bitrates from its own indexing later. No bitrates are
				// set here, unlike the playlist path.
				HTTPStreamerMPEGDashLiveIndexItem indexItem = new HTTPStreamerMPEGDashLiveIndexItem(this);
				indexItem.setStreamName(wowzaStreamName);
				indexItem.setLivePacketizer(livePacketizer);
				
				// Guards order with the items monitor, the same lock that getItemList and getChunk
				// take.
				synchronized(items)
				{
					order.add(indexItem);
				}
			}
		}
	}
	
	/**
	 * Parses the session's media list and adds one index item per rendition of type 9. It sets
	 * reloadMediaList to true whenever the list, its first segment or its renditions are missing,
	 * and to false once renditions are found.
	 */
	public void indexPlaylist()
	{
		String requestedStreamName = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + this.streamExt + "" + this.streamName;
		String localStreamName = this.httpStreamerSession.getLiveStreamingPacketizer();
		
		boolean validated = this.httpStreamerSession.isValidated();
		MediaStreamMap streamMap = this.appInstance.getStreams();

		try
		{
			// Only the first segment of the parsed list is used. Renditions in later segments are
			// never indexed.
			MediaList mediaList = MediaListUtils.parseMediaList(this.appInstance, this.streamName, this.streamExt, this.httpStreamerSession);
						
			// Each of the three empty cases sets reloadMediaList to true and logs a warning, so a
			// later call can try parsing again.
			if(mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(-1 - -14, "") + requestedStreamName + JSON.endsWith("", 72 + 32));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if(mediaListSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 3 * 35) + requestedStreamName + Base64.getChars(169 / 35, ""));
				}
				else
				{
					List<MediaListRendition> renditions=mediaListSegment.getRenditions();
					
					if(renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 41 * 25) + requestedStreamName + JSON.endsWith("", 1351 / 238));
					}
					else
					{
						// Cleared before the loop, so it stays false even if every rendition is
						// later skipped for a missing packetizer.
						reloadMediaList = false;
						
						for(MediaListRendition rendition : renditions)
						{
							// Renditions of any other type are ignored.
							if(rendition.getType() == 9)
							{
								String wowzaStreamName = rendition.getName();
								// The same prefix stripping as in init, so playlist names and
								// direct names resolve to the same packetizer key.
								String prefix = Base64.getChars(392 / 79, "");
								if(wowzaStreamName.startsWith(prefix)) 
									wowzaStreamName = wowzaStreamName.substring(prefix.length());
								
								long audioBitrate = rendition.getBitrateAudio();
								long videoBitrate = rendition.getBitrateVideo();
								
								// A missing total falls back to the sum of the parts. Example:
								// audio 128000 plus video 2000000 gives 2128000.
								long totalBitrate = rendition.getBitrateTotal();
								if(totalBitrate <= 0)
									totalBitrate = audioBitrate + videoBitrate;
								
								String lang=rendition.getLanguage();
								
								LiveStreamPacketizerMPEGDash livePacketizer = null;
								
								// The packetizer is looked up only for a validated session that
								// has a packetizer name. Otherwise the item is created with a null
								// packetizer, and buildManifest later returns null if that item
								// comes first.
								if(validated && localStreamName != null)
								{
									livePacketizer = (LiveStreamPacketizerMPEGDash)streamMap.getLiveStreamPacketizer(wowzaStreamName, localStreamName, false); 
									// A validated lookup that fails skips only this rendition. The
									// remaining renditions are still indexed.
									if (livePacketizer == null)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(1069 / 218, "") + requestedStreamName + JSON.endsWith("", 1 + 66) + wowzaStreamName + JSON.endsWith("", 1023 / 180));
										continue;
									}
								}
								
								HTTPStreamerMPEGDashLiveIndexItem indexItem = new HTTPStreamerMPEGDashLiveIndexItem(this);
								indexItem.setStreamName(wowzaStreamName);
								indexItem.setBitrate(totalBitrate);
								indexItem.setBitrateAudio(audioBitrate);
								indexItem.setBitrateVideo(videoBitrate);
								indexItem.setAudioLang(lang);
								indexItem.setLivePacketizer(livePacketizer);
								
								// Only order is written here. The sorted maps are filled later by
								// indexFile, after each item has been indexed.
								synchronized(items)
								{
									order.add(indexItem);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception while parsing or building items is logged with the requested name.
			// Items already added stay in order.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", -16 - -28) + requestedStreamName + Base64.getChars(66 - 9, ""), e);
		}			
	}
	
	/**
	 * Indexes every item from a snapshot of order and registers each usable one in the all, video
	 * and audio maps. It returns true once at least one item has audio or video.
	 */
	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession, String isManaged)
	{
		boolean ok = false;
		
		boolean validated = httpSession.isValidated();
		this.appInstance.getStreams();
		
		String contextStr = this.appInstance.getContextStr() + "" + isManaged;
				
		// Iterates a copy taken under the lock, so indexStream runs without holding the items
		// monitor.
		for(HTTPStreamerMPEGDashLiveIndexItem indexItem:getItemList())
		{
			try
			{
				indexItem.indexStream(httpSession, indexItem.getStreamName());
			
				// An item with no indexed segments is skipped when the session is validated or the
				// stream is not a playlist. An unvalidated playlist item is kept even when empty.
				if(indexItem.getItemCount() < 1 && (validated || httpSession.getAppInstance().getMediaReaderContentType(streamExt) != 2))
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 57 * 35) + contextStr + JSON.endsWith("", -17 - -33));
					continue;
				}
				
				// Bitrates are floored to whole thousands so that near-equal measurements produce
				// the same key value. Example: 1234567 becomes 1234000.
				final long BITRATE_AVG_MULTIPLE = 1000L;
				
				long videoBitrate = BITRATE_AVG_MULTIPLE * (indexItem.getBitrateVideo() / BITRATE_AVG_MULTIPLE);
				long audioBitrate = BITRATE_AVG_MULTIPLE * (indexItem.getBitrateAudio() / BITRATE_AVG_MULTIPLE);
				long totalBitrate = BITRATE_AVG_MULTIPLE * (indexItem.getBitrate() / BITRATE_AVG_MULTIPLE);
				
				// Track presence is decided by the floored bitrate, not by codec info. A bitrate
				// below 1000 counts as no track.
				boolean haveVideo = videoBitrate > 0;
				boolean haveAudio = audioBitrate > 0;
				
				// A track with a bitrate but no codec info is skipped entirely, because the codec
				// string built below needs it.
				if(haveVideo && indexItem.codecInfoVideo==null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(-35 - -12, "") + contextStr + Base64.getChars(960 / 191, ""));
					continue;
				}
				
				if(haveAudio)
				{
					if(indexItem.codecInfoAudio==null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 31 - -40) + contextStr + JSON.endsWith("", 13 * 59));
						continue;
					}
					
					int sampleRate = indexItem.codecInfoAudio.getAudioSampleFrequency();
					// audio codec id 1 is only accepted at 48000 Hz
					if(indexItem.codecInfoAudio.getCodecId() == 1 && sampleRate != 48000)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(1198 / 240, "") + contextStr + JSON.endsWith("", 33 * 61) + sampleRate + JSON.endsWith("", 155 / 42));
						continue;
					}
				}
				
				// Success means at least one item passed all checks with a track. Items that fail
				// still leave ok at its previous value.
				if(haveVideo || haveAudio)
					ok = true;
				
				// Each key is a fresh HashMap. An item with both tracks goes into the video map,
				// the audio map and the all map.
				synchronized(items)
				{
					String language=indexItem.getAudioLang();
					MediaCodecInfoVideo codecInfoVideo = indexItem.getCodecInfoVideo();
					MediaCodecInfoAudio codecInfoAudio = indexItem.getCodecInfoAudio();
					
					// Defaults to 2 when there is no audio. The value is only written into audio
					// keys, which exist only when audio is present.
					int numAudioChannels = 2;
					if(haveAudio)
						numAudioChannels = indexItem.codecInfoAudio.getAudioChannels();
					
					// video
					if(haveVideo)
					{
						// The video key holds the floored video bitrate and the codec string built
						// from the video codec info.
						Map<String, String> values = new HashMap<String, String>();
	
						values.put(Base64.getChars(2 - -51, ""), videoBitrate + "");
						
						String videoCodecString = MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(), codecInfoVideo);	
						values.put(Base64.getChars(55 - 23, ""), videoCodecString);
						
						itemsVideo.put(values, indexItem);
					}
						
					// audio
					if(haveAudio)
					{
						// The audio key holds the floored audio bitrate, the channel count, the
						// language and the audio codec string.
						Map<String, String> values = new HashMap<String, String>();
	
						values.put(JSON.endsWith("", 21 * 47), audioBitrate + "");
						
						values.put(JSON.endsWith("", 35 * 61), numAudioChannels + "");
						
						values.put(JSON.endsWith("", 12 - -26), language);
						
						// codec
						String audioCodecString = MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(), codecInfoAudio);	
						values.put(Base64.getChars(41 * 21, ""), audioCodecString);
						
						itemsAudio.put(values, indexItem);
					}

					
					// all
					Map<String, String> values = new HashMap<String, String>();
					
					// The combined key always holds the total bitrate and, for each track present,
					// the same values as the per-track keys.
					values.put(JSON.endsWith("", 31 - 11), totalBitrate + "");
					
					if(haveVideo)
					{
						values.put(JSON.endsWith("", 59 * 3), videoBitrate + "");
						
						String videoCodecString = MPEGDashUtils.videoCodecIdToString(codecInfoVideo.getCodecId(), codecInfoVideo);	
						values.put(JSON.endsWith("", 70 + 56), videoCodecString);
					}
						
					if(haveAudio)
					{
						values.put(JSON.endsWith("", -34 - 12), audioBitrate + "");
						
						values.put(Base64.getChars(13 * 35, ""), numAudioChannels + "");
						
						values.put(JSON.endsWith("", 63 - 56), language);
						
						// codec
						String audioCodecString = MPEGDashUtils.audioCodecIdToString(codecInfoAudio.getCodecId(), codecInfoAudio);	
						values.put(Base64.getChars(43 * 41, ""), audioCodecString);
					}
					
					// Entries are never removed here. An item whose values changed between runs
					// leaves its old key in place next to the new one.
					items.put(values, indexItem);
				}
			}
			catch(Exception e)
			{
				// A failure on one item is logged, and the loop moves on to the next item.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 770 / 190) + contextStr + JSON.endsWith("", 45 * 35), e);
			}
		}
		
		return ok;
	}
	
	
	
	/**
	 * Counts a snapshot of order, so it includes items that indexFile skipped.
	 */
	@Override
	public int getNumStreams()
	{
		int numStreams = 0;
		for(HTTPStreamerMPEGDashLiveIndexItem indexItem:getItemList())
		{
			numStreams++;
		}
		
		return numStreams;
	}
	
	/**
	 * Stream names in order sequence, unadjusted, including items that indexFile skipped.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> val = new ArrayList<String>();
		for(HTTPStreamerMPEGDashLiveIndexItem indexItem : getItemList())
		{
			val.add(indexItem.getStreamName());
		}
		
		return val;
	}

	/**
	 * Copies order under the items monitor, so callers can iterate and call slow methods without
	 * holding the lock.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemList()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> items = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		synchronized(this.items)
		{
			items.addAll(this.order);
		}
		
		return items;
	}

	/**
	 * Names pass through adjustStreamName, and any name it maps to null is left out.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		for(HTTPStreamerMPEGDashLiveIndexItem indexItem : getItemList())
		{
			String streamName = adjustStreamName(indexItem.getStreamName());
			if(streamName != null)
				streamNames.add(streamName);
		}
		
		return streamNames;
	}
	
	/**
	 * Collects the distinct total bitrates in order sequence, before the flooring to thousands
	 * that indexFile applies.
	 */
	@Override
	public List<Long> getBitratesLongs()
	{
		List<Long> bitrates = new ArrayList<Long>();
		
		for(HTTPStreamerMPEGDashLiveIndexItem indexItem : getItemList())
		{
			// Built by parsing the decimal string of the bitrate, which gives the same value as
			// the long itself.
			Long st = new Long(indexItem.getBitrate()+"");
			if(!bitrates.contains(st))
				bitrates.add(st);
		}
		
		return bitrates;
	}

	@Override
	public List<String> getBitratesStrings()
	{
		List<String> bitrates = new ArrayList<String>();
		
		for(HTTPStreamerMPEGDashLiveIndexItem indexItem : getItemList())
		{
			String st = indexItem.getBitrate()+"";
			if(!bitrates.contains(st))
				bitrates.add(st);
		}
		
		return bitrates;
	}
	
	@Override
	public List<String> getBitratesAudio()
	{
		List<String> bitrates = new ArrayList<String>();
		
		for(HTTPStreamerMPEGDashLiveIndexItem indexItem : getItemList())
		{
			String st = indexItem.getBitrateAudio()+"";
			if(!bitrates.contains(st))
				bitrates.add(st);
		}
		
		return bitrates;
	}
	
	@Override
	public List<String> getBitratesVideo()
	{
		List<String> bitrates = new ArrayList<String>();
		
		for(HTTPStreamerMPEGDashLiveIndexItem indexItem : getItemList())
		{
			String st = indexItem.getBitrateVideo()+"";
			if(!bitrates.contains(st))
				bitrates.add(st);
		}
		
		return bitrates;
	}
	
	/**
	 * repId is a position in the sorted list for repType, the same position i that buildManifest
	 * uses in a representation id. A negative or out-of-range position returns null.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int repId, int repType)
	{
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		
		List<HTTPStreamerMPEGDashLiveIndexItem> items = getItemListByType(repType);
		// Example: with three video items, repId 2 with repType 1 returns the last item in
		// comparator order, and repId 3 returns null.
		if(repId >= 0 && repId < items.size()) 
			item = items.get(repId);
		
		return item;
	}
	
	/**
	 * Reads the all map under the items monitor. The two methods below read the audio and video
	 * maps under the same monitor.
	 */
	@Override
	public String bitrateStrToStreamName(String bitrate)
	{
		String streamName = null;
		
		String key = null;
		HTTPStreamerMPEGDashLiveIndexItem indexItem;
		synchronized(items)
		{
			indexItem = items.get(bitrate);
		}
		if(indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		
		return streamName;
	}
	
	@Override
	public String bitrateAudioStrToStreamName(String bitrate)
	{
		String streamName = null;
		
		String key = null;
		HTTPStreamerMPEGDashLiveIndexItem indexItem;
		synchronized(items)
		{
			indexItem = itemsAudio.get(bitrate);
		}
		if(indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		
		return streamName;
	}
	
	@Override
	public String bitrateVideoStrToStreamName(String bitrate)
	{
		String streamName = null;
		
		String key = null;
		HTTPStreamerMPEGDashLiveIndexItem indexItem;
		synchronized(items)
		{
			indexItem = itemsVideo.get(bitrate);
		}
		if(indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());
		
		return streamName;
	}
	
	// repType: 0 = all, 1 = video, 2 = audio
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemListByType(int repType)
	{
		// Returns a copy, so later changes to the maps do not affect callers. Any repType other
		// than 0, 1 or 2 yields an empty list.
		List<HTTPStreamerMPEGDashLiveIndexItem> items = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		
		// Case 0 locks items, while cases 1 and 2 lock the per-type map itself.
		switch(repType)
		{
			case 0:
				synchronized(this.items)
				{
					items.addAll(this.items.values());
				}
				break;
				
			case 1:
				synchronized(itemsVideo)
				{
					items.addAll(itemsVideo.values());
				}
				break;
			
			case 2:
				synchronized(itemsAudio)
				{
					items.addAll(itemsAudio.values());
				}
				break;
			
		}
		
		return items;
	}
	
	@Override
	public void close()
	{}
	
	
	@Override
	public void open()
	{	
	}
	
	public MPEGDashDashChunk getChunk(int chunkType, long sequenceNumber)
	{
		return null;
	}
	
	public byte[] getABSTData(String abstId)
	{
		return null;
	}
	
	/**
	 * Formats with the shared GMT formatter, both for the availability start time and for the
	 * publish time of the manifest.
	 */
	public String getDateString(Date date, Boolean suffixFlag)
	{
		return fastDateFormat.format(date) + (suffixFlag ? "" : "");
	}
	
	 
	/**
	 * Logs a warning naming the application context and returns null, so getManifest yields no
	 * manifest for this type.
	 */
	private final MPEGDashProfileManifest buildUnsupportedManifest(int type, boolean reqAud, boolean reqVid)
	{
		String unsupmsg= Base64.getChars(33 + 5, "") +
				appInstance.getContextStr()+
				Base64.getChars(581 / 89, "");
		WMSLoggerFactory.getLogger(CLASS).warn(unsupmsg);
		
		MPEGDashProfileManifest manifestData = null;
		
		
		return manifestData;
	}
	
	/**
	 * Builds the whole manifest text in one buffer. type selects one of three layouts (0, 1 or 2),
	 * and reqAud and reqVid select which adaptation sets are written. The header, availability
	 * times and period start come from the first item in the all list. Any missing item,
	 * packetizer or segment returns null instead of a partial manifest.
	 */
	private final MPEGDashProfileManifest buildManifest(int type, boolean reqAud, boolean reqVid)
	{
		MPEGDashProfileManifest manifestData = new MPEGDashProfileManifest();
		
		StringBuffer sb = new StringBuffer();

		// Each list is a separate snapshot. Items added between the three calls can make the lists
		// disagree with one another.
		List<HTTPStreamerMPEGDashLiveIndexItem> allItems = getItemListByType(0);
		List<HTTPStreamerMPEGDashLiveIndexItem> videoItems = getItemListByType(1);
		List<HTTPStreamerMPEGDashLiveIndexItem> audioItems = getItemListByType(2);
		
		// verify that the items are available 
		
		if(allItems.isEmpty())
			return null;
		
		// A request for one track type fails only when that type has no items. A request for both
		// needs only a non-empty all list.
		if(reqVid && !reqAud && videoItems.isEmpty())
			return null;
		
		if(reqAud && !reqVid && audioItems.isEmpty())
			return null;
		
		// The first item in comparator order supplies the packetizer, the properties, the
		// encryption header and the timing for the whole manifest.
		HTTPStreamerMPEGDashLiveIndexItem item = allItems.get(0);
		if(item==null)
			return null;
		
		// get the live packetizer from the item
		
		LiveStreamPacketizerMPEGDash livePacketizer = item.getLivePacketizer();
		// Happens when a playlist item was created for an unvalidated session, which leaves its
		// packetizer null.
		if(livePacketizer == null)
			return null;
		
		long profileDuration = item.getDuration();
		
		WMSProperties props = livePacketizer.getProperties();
		
		// Read from the packetizer properties with a default of true, and passed to getDateString
		// with the availability start time.
		Boolean dateFlag = props.getPropertyBoolean(Base64.getChars(49 * 33, ""), true);
				
		Boolean hasAudio = item.getCodecInfoAudio()!=null;    
		Boolean hasVideo = item.getCodecInfoVideo()!=null;
		
		// Index 0 and the last index bound the window of segments the manifest describes. An item
		// with no segments gives null here, which ends the build.
		IHTTPStreamerMPEGDashIndexItem firstIndexItem = item.getIndexItem(0);
		IHTTPStreamerMPEGDashIndexItem lastIndexItem = item.getIndexItem(item.getItemCount()-1);
		
		if(firstIndexItem==null || lastIndexItem==null)
			return null;
		
		// Example: first segment starting at 10000 ms and last ending at 70000 ms gives a duration
		// of 60000 ms.
		long mediaPresentationDuration = lastIndexItem.getStopTimecode() - firstIndexItem.getStartTimecode();
		
		WMSProperties sprops = null;
		long timeShiftBufferDepth = 0;
		long suggestedPresentaionDelay = 0;
		// dur is the length of the first segment, which is subtracted from its creation time so
		// that the availability start points at the segment's start.
		long availabilityStartTimeOffset = firstIndexItem.getStartTimecode();
		long dur = firstIndexItem.getStopTimecode() - availabilityStartTimeOffset;

		Date availabilityStartTime = null;
		// Example: creation 1000000 ms and first segment 10000–12000 ms. Strict mode gives 1000000
		// − 2000 − 10000 = 988000, with a period offset of 10000 for types 1 and 2 and 0 for type
		// 0.
		if(livePacketizer.isStrictSpecComplianceForAST())
		{
			// the period start is offset only for non-zero profile types
			availabilityStartTimeOffset = type == 0 ? 0 : firstIndexItem.getStartTimecode();
			availabilityStartTime = new Date(firstIndexItem.getCreationDate().getTime() - dur - firstIndexItem.getStartTimecode());	

		}
		else
		{
			availabilityStartTimeOffset = 0;
			// Non-strict mode ignores the timecode. The same example gives 998000, and the period
			// offset is 0.
			availabilityStartTime = new Date(firstIndexItem.getCreationDate().getTime() - dur);			

		}

		// The packetizer's chunk-duration target in milliseconds. It drives the update period, the
		// buffer time and the chunk duration of every representation.
		int maxSegmentDuration = livePacketizer.getChunkDurationTarget();
		
		long minimumUpdatePeriod;
		// Time left until one more segment plus one second should exist after the newest one.
		// Example: newest created 2500 ms ago with a 2000 ms target gives 2000 + 1000 − 2500 = 500
		// ms.
		minimumUpdatePeriod = lastIndexItem.getCreationDate().getTime() + maxSegmentDuration + 1000L - new Date().getTime();
		// A newest segment older than the target plus one second would give zero or less, so 1000
		// ms is used instead.
		if(minimumUpdatePeriod <= 0)
			minimumUpdatePeriod = 1000;
					
		// A packetizer setting other than -1 overrides the computed value entirely.
		long mup = livePacketizer.getMinimumUpdatePeriod();
		if(mup != -1)
			minimumUpdatePeriod = mup;
		
		boolean mpdPublishTime =  livePacketizer.getMpdPublishTime();
		
		// Only consulted when type is not 2, to choose the profile string.
		boolean isHbbTVLive = livePacketizer.isHbbtvLiveProfileEnabled();
		String additonalProfiles = livePacketizer.getAdditionalLiveProfiles();
		
		
		// ~ 1.5
		int minimumBufferTime = maxSegmentDuration * 3 / 2;
		
		sb.append(Base64.getChars(53 - -60, ""));
		sb.append(JSON.endsWith("", 48 - -24));
		sb.append(JSON.endsWith("", 33 * 23));
		sb.append(JSON.endsWith("", 49 * 59));
		
		// The header-level encryption block uses the first item only. For each DRM entry it writes
		// one line when that entry has namespaces and nothing when it has none.
		CencInfo encInfo = item.getEncInfo();
		if(encInfo!=null && encInfo.isValid())
		{
			sb.append(Base64.getChars(-65 - 58, ""));
			
			Map<String, ICencDRMInfo> encMap = encInfo.getDRMs();
			if(encMap!=null)
			{
				Iterator<ICencDRMInfo> it = encMap.values().iterator();
				while(it.hasNext())
				{
					ICencDRMInfo ed = it.next();
					String sns = ed.getNameSpaces();
					if(sns!=null)
						sb.append(Base64.getChars(15 * 13, "cdefg") + sns + "\n");
				}
			}
		}
		sb.append(Base64.getChars(766 / 205, ""));
		
		
		// Type 2 always takes its own profile string, ahead of the HbbTV setting.
		String profileStr;
		if(type == 2)
			profileStr = Base64.getChars(13 + 105, "");
		else if(isHbbTVLive)
			profileStr = JSON.endsWith("", 20 - -21);
		else
			profileStr = Base64.getChars(79 + 11, "");
		
		// append any additional profiles
		if(!StringUtils.isEmpty(additonalProfiles))
		{
			// Each piece of the split additional-profiles string is trimmed and appended to the
			// chosen profile string.
			String[] splited = additonalProfiles.split("");
			for (String element : splited)
			{
				profileStr += ""; 
				profileStr += element.trim(); 
			}
		}

		sb.append(JSON.endsWith("", 23 * 39) + profileStr + "" + "\n");
		
		sb.append(Base64.getChars(35 * 45, ""));
		
		// The header writes, in order, the update period, an optional publish time, the
		// availability start, the window duration, the buffer time and the time-shift depth, each
		// through the shared duration or date formatters.
		sb.append(Base64.getChars(33 * 15, "")+ MPEGDashUtils.millisToDurationStr(minimumUpdatePeriod)+JSON.endsWith("", 811 / 176) + "\n");
		
		if(mpdPublishTime)
			sb.append(Base64.getChars(-66 - -15, "")+getDateString(new Date(), true)+Base64.getChars(79 + 82, "") + "\n");
		
		sb.append(JSON.endsWith("", 407 / 96)+getDateString(availabilityStartTime, dateFlag)+Base64.getChars(57 * 47, "") + "\n");
		
		// duration covered by the currently indexed segments
		sb.append(JSON.endsWith("", 737 / 120)+MPEGDashUtils.millisToDurationStr(mediaPresentationDuration)+"" + "\n");

		// Example: a 2000 ms target gives 3000 ms. Integer math truncates, so 2001 gives 3001.
		sb.append(Base64.getChars(45 * 33, "")+MPEGDashUtils.millisToDurationStr(minimumBufferTime)+JSON.endsWith("", 63 * 47) + "\n");

		sb.append(Base64.getChars(25 - 58, "")+MPEGDashUtils.millisToDurationStr(timeShiftBufferMs)+Base64.getChars(18 - 21, "") + "\n");
		
		sb.append(JSON.endsWith("", 43 * 57));
		
		sb.append(JSON.endsWith("", 57 * 63)+streamName+Base64.getChars(60 + 116, "") + "\n");
		
		sb.append(JSON.endsWith("", 112 + 2));
		
		sb.append(JSON.endsWith("", 47 - 51));
		
		// A single period is written, with index 0, starting at the offset chosen above.
		int periodIndex = 0;
		
		sb.append(Base64.getChars(19 * 29, "") + periodIndex + JSON.endsWith("", -55 - -4) + MPEGDashUtils.millisToDurationStr(availabilityStartTimeOffset) + JSON.endsWith("", 55 - 32) + "\n");
		
		// Pre-incremented for each adaptation set written. Video gets 0, and audio gets 1 after
		// video or 0 when video is not written.
		int adaptIndex = -1;
		
		// segment list output is never enabled, the segment template form is always written
		int segmentListFlag = 0;
		
		// video
		if(reqVid && !videoItems.isEmpty())
		{
			String contentType = JSON.endsWith("", 28 - -9);
			sb.append(Base64.getChars(32 + 110, "")+(++adaptIndex)+Base64.getChars(532 / 137, "")+contentType+JSON.endsWith("", 1156 / 237) + "\n");
			
			int maxWidth = 0;
			int maxHeight = 0;
			double maxFrameRate = 0;
			
			boolean isSameWidth = true;
			boolean isSameHeight = true;
			boolean isSameFrameRate = true;
			
			// Positions follow the sorted video list, so representation i here is the item that
			// getItemForRepresentationId returns for repId i and type 1.
			for(int i=0; i<videoItems.size(); i++)
			{
				HTTPStreamerMPEGDashLiveIndexItem vitem = videoItems.get(i);
				if(vitem==null)
					return null;
				
				// The adaptation-set protection block comes from the first video item only. Each
				// DRM entry writes its system id and name, and adds a child block when the entry
				// returns sub-elements.
				if(i==0)
				{
					CencInfo vencInfo = vitem.getEncInfo();
					if(vencInfo!=null && vencInfo.isValid())
					{
						sb.append(Base64.getChars(270 / 70, "") + vencInfo.getAlgorithmString() +Base64.getChars(391 / 130, "") + vencInfo.getKID() + Base64.getChars(365 / 85, "")+"\n");
						
						Map<String, ICencDRMInfo> encMap = vencInfo.getDRMs();
						if(encMap!=null)
						{
							Iterator<ICencDRMInfo> it = encMap.values().iterator();
							while(it.hasNext())
							{
								ICencDRMInfo ed = it.next();
								
								String systemName = ed.getSystemName()+"";
								if(StringUtils.isEmpty(systemName))
									systemName = "";
								
								String cpsubelem = ed.getMPEGDashCPSubElements(vencInfo.getIsRotatingKeys());
								String txt1 = null;
								if(StringUtils.isEmpty(cpsubelem))
									txt1 = JSON.endsWith("", 556 / 102)+ed.getSystemId()+Base64.getChars(-24 - 36, "")+systemName+JSON.endsWith("", 3 - -1) + "\n";
								else
									txt1 = Base64.getChars(927 / 229, "")+ed.getSystemId()+Base64.getChars(33 + 36, "")+systemName+Base64.getChars(48 + 112, "") + "\n"+
											Base64.getChars(10 - 9, "!\"#$%&'()*+,") + cpsubelem + "\n"+
											Base64.getChars(71 + 10, "qrstuvwx") + JSON.endsWith("", 11 * 55) + "\n";
								
								sb.append(txt1);
							}
						}
					}
				}
				
				String extension = null;
				// With randomized names, a fixed string and eight random characters are added to
				// this representation's media name. The text changes on every manifest build.
				if(vitem.getLivePacketizer().isRandomizeMediaName())
				{
					extension = Base64.getChars(23 * 39, "")+HTTPStreamerUtils.getRandomString(8);
				}
				else
					extension = "";
				
				// An item with no measured video bitrate is advertised at 500000. A measured one
				// is floored to whole thousands.
				long videoBitrate = BITRATE_DEFAULT_VIDEO;
				long bitrate = vitem.getBitrateVideo();
				if(bitrate > 0)
				{
					final long BITRATE_AVG_MULTIPLE = 1000L;
					videoBitrate = BITRATE_AVG_MULTIPLE*(bitrate / BITRATE_AVG_MULTIPLE);
				}
				
				int width = vitem.getWidth();
				int height = vitem.getHeight();
				
				String streamName = appInstance.getContextStr() + "" + vitem.getStreamName();
				
				long timeScale = vitem.getTimescaleVideo();
				// Example: a 2000 ms target at timescale 90000 gives 2000 × 90000 / 1000 = 180000
				// ticks.
				long chunkDuration = maxSegmentDuration * timeScale / 1000L;
				
				// Rounds to three decimals. Example: 29.97002997 becomes 29970 and then 29.97.
				double frameRate = Math.round(vitem.getFrameRate() * 1000);
				frameRate /= 1000;
				
				// Each value is compared with the running maximum, not with the first one. The
				// first item always passes because the maximum starts at 0. Example: 30 then 25
				// clears the flag.
				isSameFrameRate &=(frameRate==maxFrameRate) || (maxFrameRate == 0); 
				maxFrameRate = Math.max(maxFrameRate, frameRate);
				
				String vcodec = MPEGDashUtils.videoCodecIdToString(vitem.codecInfoVideo.getCodecId(), vitem.codecInfoVideo);
				int width_dis= vitem.codecInfoVideo.getDisplayWidth();
				int height_dis= vitem.codecInfoVideo.getDisplayHeight();
				
				String vSegBaseStr = Base64.getChars(110 + 46, "")+ width_dis + JSON.endsWith("", 17 * 7) + height_dis + Base64.getChars(-19 - 37, "") + 
						MPEGDashUtils.frameRateToFrString(frameRate) + JSON.endsWith("", 18 - 61);
				
				// Display width and height, not coded size, feed both the sameness flags and the
				// maxima used for the adaptation-set values.
				isSameWidth &= width_dis == maxWidth || maxWidth == 0;
				isSameHeight &= height_dis == maxHeight || maxHeight == 0;
				
				maxWidth = Math.max(maxWidth, width_dis);
				maxHeight = Math.max(maxHeight, height_dis);
				
				// Joins the period index, the adaptation index and the list position i.
				String representationId = "" + periodIndex + "" + adaptIndex + "" + i;
				
				int videoDurTarget = vitem.getLivePacketizer().getChunkDurationTarget();
				
				// A representation whose packetizer target differs from the first item's is logged
				// as an error but still written with chunk durations from the first item's target.
				if(videoDurTarget != maxSegmentDuration)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 61 - 41) + streamName + Base64.getChars(35 * 49, "") + adaptIndex + Base64.getChars(192 / 38, "") + representationId + JSON.endsWith("", 17 + 68) + maxSegmentDuration + "" + videoDurTarget);
				}
				
				IHTTPStreamerMPEGDashIndexItem firstItem = vitem.getIndexItem(0);
				IHTTPStreamerMPEGDashIndexItem lastItem = vitem.getIndexItem(vitem.getItemCount()-1);
				
				// Segment numbers come from the first and last index items, which bound the
				// explicit segment list in type 2 and give the start number in type 1.
				long startNumber=firstItem.getIndex();
				long endNumber = lastItem.getIndex();

				// Type 2 gives each representation its own template and then one line per segment
				// number from start to end, cast to int.
				if(type==2)
				{
					sb.append(Base64.getChars(504 / 78, "")+representationId+JSON.endsWith("", 595 / 113)+vcodec+Base64.getChars(50 - 25, "")+ vSegBaseStr +JSON.endsWith("", 13 * 31)+videoBitrate+Base64.getChars(9 * 3, "") + "\n");
					
					if(segmentListFlag != 0)
					{
						sb.append(JSON.endsWith("", 23 * 23));
						sb.append(Base64.getChars(41 * 41, "")+extension+Base64.getChars(1395 / 234, "")+Base64.getChars(3 * 19, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 398 / 67)+representationId+JSON.endsWith("", -52 - -61)+Base64.getChars(13 * 31, "")+Base64.getChars(29 - 59, "")+JSON.endsWith("", -37 - 38) + 
								Base64.getChars(499 / 92, "")+JSON.endsWith("", 1183 / 178)+Base64.getChars(-50 - -41, "")+Base64.getChars(919 / 222, "")+Base64.getChars(1377 / 200, "") + "\n");
						sb.append(JSON.endsWith("", -109 + 116));
					}
					
					sb.append(Base64.getChars(182 / 41, "") + timeScale + JSON.endsWith("", 356 / 77) + chunkDuration + Base64.getChars(86 - 35, "") + startNumber + JSON.endsWith("", -23 - -24) + "\n");
					
					if(segmentListFlag == 0)
					{
						sb.append(Base64.getChars(79 - 36, "")+extension+JSON.endsWith("", 10 + 67)+JSON.endsWith("", 51 * 37)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", -50 - -14)+representationId+JSON.endsWith("", 17 * 11)+
								Base64.getChars(93 - 84, "")+JSON.endsWith("", 625 / 139)+Base64.getChars(52 - 9, "")+JSON.endsWith("", 1680 / 253)+JSON.endsWith("", 63 * 37)+Base64.getChars(-57 - -2, "")+
								JSON.endsWith("", 49 + 89)+Base64.getChars(465 / 127, "") + "\n");
					}
					
					for(int j=(int)startNumber; j<=(int)endNumber; j++)	
						sb.append(Base64.getChars(48 - 35, "")+extension+Base64.getChars(22 - -56, "")+JSON.endsWith("", 55 + 46)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.getChars(37 - 48, "")+representationId+Base64.getChars(1493 / 222, "") + j + Base64.getChars(978 / 179, "") +
								JSON.endsWith("", 25 - 54)+JSON.endsWith("", 47 * 43)+JSON.endsWith("", 13 * 31)+JSON.endsWith("", 1320 / 207)+JSON.endsWith("", 49 + 61)+JSON.endsWith("", 73 - 25)+Base64.getChars(61 * 3, "") + "\n");
					
					sb.append(Base64.getChars(-20 - 8, ""));
					sb.append(JSON.endsWith("", 440 / 129));
				}
				else if(type==1)
				{
					// Type 1 writes a single shared template, with presentation offset 0 and the
					// first representation's timescale, duration and start number, before the
					// first representation. Every representation then writes one line.
					long presentationTimeOffset = 0;
					if(i == 0)
					{
						sb.append(JSON.endsWith("", 1462 / 215)+presentationTimeOffset+JSON.endsWith("", 45 + 70)+timeScale+Base64.getChars(45 * 61, "")+chunkDuration+JSON.endsWith("", 53 * 31)+startNumber+
								Base64.getChars(935 / 176, "")+JSON.endsWith("", 43 * 45)+extension+JSON.endsWith("", 386 / 57)+JSON.endsWith("", 839 / 226)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
								Base64.getChars(990 / 168, "")+Base64.getChars(10 + 59, "")+JSON.endsWith("", -10 - 38)+Base64.getChars(1093 / 180, "")+JSON.endsWith("", 587 / 138)+JSON.endsWith("", 809 / 231)+
								Base64.getChars(44 - -62, "")+JSON.endsWith("", 198 / 39)+Base64.getChars(61 - 15, "")+JSON.endsWith("", 967 / 202)+Base64.getChars(89 + 103, "")+JSON.endsWith("", -42 - 47)+
								Base64.getChars(-13 - 58, "")+extension+JSON.endsWith("", 103 + 115)+JSON.endsWith("", 96 + 26)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
								Base64.getChars(-56 - -38, "")+Base64.getChars(33 + 48, "")+Base64.getChars(-22 - 37, "")+Base64.getChars(39 * 39, "")+Base64.getChars(846 / 236, "")+JSON.endsWith("", 784 / 177)+
								JSON.endsWith("", -44 + 50)+Base64.getChars(213 / 40, "")+JSON.endsWith("", 55 + 45)+JSON.endsWith("", 63 * 7)+JSON.endsWith("", 43 * 39) + "\n");
					}
					
					sb.append(Base64.getChars(-20 - -63, "")+representationId+JSON.endsWith("", -66 - -21)+vcodec+Base64.getChars(-55 - 11, "")+vSegBaseStr+Base64.getChars(37 * 15, "")+videoBitrate+Base64.getChars(57 * 57, "") + "\n");
				}
				else if(type==0)
				{
					// Type 0 writes one shared timeline from the first representation's segments
					// only, so the other representations must follow the same segment boundaries.
					if(i == 0)
					{
						int lastSeg = vitem.getItemCount() - 1;

						for(int segi=0; segi<=lastSeg; segi++)
						{
							IHTTPStreamerMPEGDashIndexItem curIndexItem = vitem.getIndexItem(segi);
							// Times in milliseconds are scaled to timescale ticks. Example: start
							// 10000 ms and stop 12000 ms at 90000 give a position of 900000 and a
							// duration of 1080000 − 900000 = 180000.
							long timepos = (curIndexItem.getStartTimecode() * timeScale) / 1000L;
							long segDuration = ((curIndexItem.getStopTimecode() * timeScale) / 1000L) - timepos;
							
							// Only the first timeline entry carries an explicit start position.
							// Later entries carry only durations and follow on from the one
							// before.
							if (segi == 0)
							{
								sb.append(JSON.endsWith("", 4 + 32)+timeScale+Base64.getChars(86 + 6, "")+Base64.getChars(60 + 85, "")+extension+Base64.getChars(96 - 93, "")+JSON.endsWith("", 334 / 78)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
										JSON.endsWith("", 693 / 102)+JSON.endsWith("", 55 * 55)+Base64.getChars(126 + 4, "")+Base64.getChars(16 - -16, "")+Base64.getChars(61 * 43, "")+JSON.endsWith("", -34 - -64)+
										Base64.getChars(8 + 107, "")+Base64.getChars(58 + 35, "")+Base64.getChars(1096 / 194, "")+JSON.endsWith("", 86 + 105)+JSON.endsWith("", 473 / 153)+JSON.endsWith("", 47 * 23)+
										Base64.getChars(752 / 192, "")+extension+Base64.getChars(-16 - -9, "")+JSON.endsWith("", 43 + 39)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
										Base64.getChars(29 * 19, "")+JSON.endsWith("", 665 / 206)+JSON.endsWith("", 29 * 37)+JSON.endsWith("", 31 * 19)+Base64.getChars(12 - -55, "")+JSON.endsWith("", 442 / 111)+
										JSON.endsWith("", 45 * 51)+Base64.getChars(23 * 33, "")+Base64.getChars(49 * 43, "")+Base64.getChars(51 * 39, "")+JSON.endsWith("", 344 / 66) + "\n");
								sb.append(Base64.getChars(207 / 63, ""));
								sb.append(Base64.getChars(7 * 17, "")+timepos+Base64.getChars(1011 / 214, "")+segDuration+JSON.endsWith("", 31 * 23) + "\n");
							}
							else
							{
								sb.append(Base64.getChars(919 / 247, "")+segDuration+JSON.endsWith("", 37 * 15) + "\n");
							}
						}

						sb.append(JSON.endsWith("", 1198 / 214));
						sb.append(Base64.getChars(62 - 34, ""));
					}
					
					sb.append(JSON.endsWith("", 33 + 13)+representationId+Base64.getChars(39 * 13, "")+vcodec+JSON.endsWith("", 27 * 39)+vSegBaseStr+JSON.endsWith("", -59 + 112)+videoBitrate+JSON.endsWith("", 41 * 11) + "\n");
				}
			}

			sb.append(Base64.getChars(51 * 39, "")); //close list
			
			// fill in the adaptation set level size, aspect ratio and frame rate
			String heightStr = (isSameHeight ? JSON.endsWith("", 260 / 63) : Base64.getChars(48 - -50, ""))+JSON.endsWith("", 454 / 140)+maxHeight+"";
			// The index of the first occurrence of each placeholder is replaced by the value. That
			// placeholder must have been written by the adaptation-set line above.
			int hindex = sb.indexOf(Base64.getChars(43 - -6, ""));
			sb.replace(hindex, hindex + JSON.endsWith("", 124 + 93).length(), heightStr);
							
			String widthStr = (isSameWidth ? Base64.getChars(5 - -1, "") : Base64.getChars(-63 - 16, ""))+JSON.endsWith("", 1079 / 161)+maxWidth+"";
			int windex = sb.indexOf(Base64.getChars(91 - 65, ""));
			sb.replace(windex, windex + JSON.endsWith("", 976 / 254).length(), widthStr);
			
			// When frameSizeToArString returns null, a single space takes the place of the
			// aspect-ratio placeholder.
			String arStr = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
			if(arStr != null)
				arStr = Base64.getChars(766 / 137, "")+arStr+Base64.getChars(5 * 61, "");
			else
				arStr = " ";
			int aindex = sb.indexOf(JSON.endsWith("", 85 + 87));
			sb.replace(aindex, aindex + Base64.getChars(24 + 119, "").length(), arStr);

			String frStr = (isSameFrameRate ? Base64.getChars(59 * 3, "") : JSON.endsWith("", 32 + 98))+Base64.getChars(47 - 51, "")+MPEGDashUtils.frameRateToFrString(maxFrameRate)+"";
			int frindex = sb.indexOf(JSON.endsWith("", 64 - 44));
			sb.replace(frindex, frindex + JSON.endsWith("", 19 * 23).length(), frStr);
			
			
			// resolve the per-representation placeholders: keep them when values differ, otherwise drop them
			
			int pos = 0;  
			int found;
			
			// When values differ, each per-representation token is swapped for a fixed string and
			// the search resumes after it. When all values match, the token and the text up to and
			// including the next space are deleted. Height and frame rate are handled the same way
			// below.
			while((found = sb.indexOf(JSON.endsWith("", 29 - -14), pos)) != -1)
			{
				if(!isSameWidth)
				{
					pos = found + Base64.getChars(21 * 13, "").length();
					sb.replace(found, pos, Base64.getChars(1300 / 220, ""));
				}
				else
				{
					pos = sb.indexOf(" ", found+1); 
					sb.replace(found, pos+1,"");
				}
			}
			
			pos = 0;
			while((found = sb.indexOf(JSON.endsWith("", 49 * 29), pos)) != -1)
			{
				if(!isSameHeight)
				{
					pos = found + Base64.getChars(27 * 19, "").length();
					sb.replace(found, pos, Base64.getChars(682 / 118, ""));
				}
				else
				{
					pos = sb.indexOf(" ", found+1); 
					sb.replace(found, pos+1,"");
				}
			}
			
			pos = 0;
			while((found = sb.indexOf(JSON.endsWith("", 57 * 31), pos)) != -1)
			{
				if(!isSameFrameRate)
				{
					pos = found + JSON.endsWith("", 53 * 13).length();
					sb.replace(found, pos, JSON.endsWith("", 26 + 1));
				}
				else
				{
					pos = sb.indexOf(" ", found+1); 
					sb.replace(found, pos+1,"");
				}
			}
		}

		// audio
		if(reqAud && !audioItems.isEmpty())
		{
			// The audio adaptation set is named by the language of the first item in the all list,
			// not the first audio item.
			String contentType = JSON.endsWith("", 1 + 43);
			
			String language = item.getAudioLang();
			
			// One fixed language value is mapped to another fixed value before it is written.
			if(JSON.endsWith("", 35 * 49).equals(language))
				language = JSON.endsWith("", 210 / 31);
			String name = language;
			sb.append(JSON.endsWith("", 55 * 13)+(++adaptIndex)+JSON.endsWith("", 28 + 76)+contentType+Base64.getChars(93 + 53, "")+name+JSON.endsWith("", 40 + 17) + "\n");
			// Positions follow the sorted audio list, so representation i is what
			// getItemForRepresentationId returns for repId i and type 2.
			for(int i=0; i<audioItems.size(); i++)
			{
				HTTPStreamerMPEGDashLiveIndexItem aitem = audioItems.get(i);
				
				// As for video, only the first audio item writes the protection block, and
				// sub-elements are added per DRM entry when present.
				if(i==0)
				{
					CencInfo aencInfo = aitem.getEncInfo();
					if(aencInfo!=null && aencInfo.isValid())
					{
						sb.append(JSON.endsWith("", 727 / 124) + aencInfo.getAlgorithmString() +JSON.endsWith("", 15 + 66) + aencInfo.getKID() + Base64.getChars(61 * 33, "") + "\n");
						 
						Map<String, ICencDRMInfo> encMap = aencInfo.getDRMs();
						if(encMap!=null)
						{
							Iterator<ICencDRMInfo> it = encMap.values().iterator();
							while(it.hasNext())
							{
								ICencDRMInfo ed = it.next();
								
								String systemName = ed.getSystemName()+"";
								if(StringUtils.isEmpty(systemName))
									systemName = "";
								
								String cpsubelem = ed.getMPEGDashCPSubElements(aencInfo.getIsRotatingKeys());
								String txt1 = null;
								if(StringUtils.isEmpty(cpsubelem))
									txt1 = JSON.endsWith("", 16 - -33)+ed.getSystemId()+JSON.endsWith("", 45 * 53)+systemName+Base64.getChars(31 - 25, "") + "\n";
								else
									txt1 = JSON.endsWith("", 23 * 5)+ed.getSystemId()+Base64.getChars(43 * 23, "")+systemName+JSON.endsWith("", 5 * 3) + "\n"+
									JSON.endsWith("abcdefghijkl", 38 + 59)+cpsubelem+"\n"+
									JSON.endsWith("#$%&'()*", 353 / 92) + JSON.endsWith("", 55 * 29) + "\n";
						
								sb.append(txt1);
							}
						}
					}
				}
				
				LiveStreamPacketizerMPEGDash livePacketizerLocal = aitem.getLivePacketizer();
				
				String extension = null;
				if(livePacketizerLocal.isRandomizeMediaName())
				{
					extension = Base64.getChars(-59 - -34, "")+HTTPStreamerUtils.getRandomString(8);
				}
				else
				{
					extension="";
				}
				
				// An item with no measured audio bitrate is advertised at 96000. A measured one is
				// floored to whole thousands.
				long audioBitrate = BITRATE_DEFAULT_AUDIO;
				long bitrate = aitem.getBitrateAudio();
				if(bitrate > 0)
				{
					final long BITRATE_AVG_MULTIPLE = 1000L;
					audioBitrate = BITRATE_AVG_MULTIPLE*(bitrate / BITRATE_AVG_MULTIPLE);
				}
				
				String streamName = appInstance.getContextStr() + "" + aitem.getStreamName();
				
				long timeScale = aitem.getTimescaleAudio();
				long chunkDuration = maxSegmentDuration * timeScale / 1000L;
				
				// Written into each representation line, not the adaptation set, so audio items
				// may differ in sample rate.
				int sampleRate =aitem.getSampleRate();
				
				// written ahead of the representation
				String purposeStr = Base64.getChars(13 * 47, "");
				String confPrefix = "";
				// written inside the representation
				String confStr;
				// For codec id 1, the codec config is parsed into a frame. Its channel layout is
				// written in upper-case hex, and its purpose term id is added to the purpose text.
				// Example: layout 40960 is written as A000.
				if(aitem.codecInfoAudio.getCodecId()==1)
				{
					AC3Frame f = AC3Utils.codecConfigToAC3Frame(aitem.codecInfoAudio.getCodecConfig());
					
					int channelLayout = f.channelLayout;
					int audioPurposeCSTermID = AC3Utils.getAudioPurposeCSTermID(f);
	
					confStr = JSON.endsWith("", 7 - -51) + Integer.toHexString(channelLayout).toUpperCase() + JSON.endsWith("", 123 + 119) + "\n";
					purposeStr = purposeStr + JSON.endsWith("", 34 - 31) + audioPurposeCSTermID + JSON.endsWith("", 39 * 9) + "\n";
				}
				else
				{
					confStr = confPrefix + JSON.endsWith("", 71 + 87);
				}
				
				// The purpose text is written before every audio representation, including the
				// fixed part for codecs other than codec id 1.
				sb.append(purposeStr);
				
				String acodec = MPEGDashUtils.audioCodecIdToString(aitem.codecInfoAudio.getCodecId(), aitem.codecInfoAudio);
				
				String frStr = Base64.getChars(49 - 32, "")+sampleRate+JSON.endsWith("", 58 + 21);
				String representationId =  "" + periodIndex + "" + adaptIndex + "" + i;
				
				int audioDurTarget = livePacketizerLocal.getChunkDurationTarget();
				
				// Same check as for video. A mismatched target is logged, and the representation
				// still uses the first item's chunk duration.
				if(audioDurTarget != maxSegmentDuration)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 460 / 74) + streamName + Base64.getChars(79 + 99, "") + adaptIndex + JSON.endsWith("", 35 * 13) + representationId + JSON.endsWith("", 1240 / 207) + maxSegmentDuration + "" + audioDurTarget);
				}
				
				IHTTPStreamerMPEGDashIndexItem firstItem = aitem.getIndexItem(0);
				IHTTPStreamerMPEGDashIndexItem lastItem = aitem.getIndexItem(aitem.getItemCount()-1);
				
				long startNumber=firstItem.getIndex();
				long endNumber = lastItem.getIndex();
				
				// The three audio layouts mirror the video ones, with the channel configuration
				// line placed inside each representation.
				if(type==2)
				{
					sb.append(Base64.getChars(15 * 35, "")+representationId+JSON.endsWith("", 989 / 143)+acodec+Base64.getChars(17 * 43, "")+frStr+JSON.endsWith("", 55 * 51)+audioBitrate+JSON.endsWith("", 116 - 78) + "\n");
					sb.append(confStr);
					
					if(segmentListFlag != 0)
					{
						sb.append(Base64.getChars(932 / 229, ""));
						sb.append(Base64.getChars(497 / 86, "")+extension+Base64.getChars(3 * 5, "")+JSON.endsWith("", 51 + 24)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", -26 - 22)+representationId+JSON.endsWith("", 111 + 102)+Base64.getChars(51 * 45, "")+
								JSON.endsWith("", 1462 / 253)+JSON.endsWith("", 23 * 13)+JSON.endsWith("", 27 * 49)+JSON.endsWith("", 4 + 92)+Base64.getChars(21 * 27, "")+Base64.getChars(81 - 57, "")+Base64.getChars(31 * 25, "") + "\n");
						sb.append(JSON.endsWith("", 35 * 17));
					}
					
					sb.append(Base64.getChars(11 * 31, "") + timeScale + Base64.getChars(31 * 57, "") + chunkDuration + Base64.getChars(668 / 123, "") + startNumber + Base64.getChars(19 * 13, "") + "\n");
					
					if(segmentListFlag == 0)
					{
						sb.append(Base64.getChars(63 * 35, "")+extension+JSON.endsWith("", 19 * 9)+JSON.endsWith("", 52 + 103)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.getChars(823 / 200, "")+representationId+JSON.endsWith("", -50 - 41)+
								JSON.endsWith("", 443 / 147)+JSON.endsWith("", 46 - 25)+JSON.endsWith("", 23 * 57)+JSON.endsWith("", 55 * 25)+Base64.getChars(114 + 88, "")+Base64.getChars(116 - 54, "")+JSON.endsWith("", 62 + 105)+
								Base64.getChars(58 - 11, "") + "\n");
					}
					
					for(int j=(int)startNumber; j<=(int)endNumber; j++)	
						sb.append(JSON.endsWith("", 51 * 27)+extension+Base64.getChars(111 + 70, "")+Base64.getChars(759 / 228, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 29 * 37)+representationId+JSON.endsWith("", 11 * 49) + j + Base64.getChars(122 + 68, "") +
								JSON.endsWith("", 23 * 47)+JSON.endsWith("", 112 - 23)+JSON.endsWith("", 21 * 13)+JSON.endsWith("", 125 + 78)+Base64.getChars(1342 / 251, "")+JSON.endsWith("", -38 - 7)+JSON.endsWith("", 1 + 3) + "\n");
					
					sb.append(Base64.getChars(45 * 55, ""));
					sb.append(Base64.getChars(7 * 23, "")); //close rep
				}
				else if(type==1)
				{
					// As with video, only the first representation writes the shared template with
					// offset 0, and each representation then adds its line and channel
					// configuration.
					long presentationTimeOffset = 0;
					if(i == 0)
					{
						sb.append(Base64.getChars(636 / 129, "")+presentationTimeOffset+Base64.getChars(70 + 28, "")+timeScale+Base64.getChars(31 * 51, "")+chunkDuration+JSON.endsWith("", -9 - -24)+startNumber+
								JSON.endsWith("", 670 / 134)+JSON.endsWith("", 120 + 103)+extension+JSON.endsWith("", 684 / 107)+JSON.endsWith("", 1115 / 179)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 235 / 72)+
								Base64.getChars(111 + 100, "")+Base64.getChars(783 / 120, "")+JSON.endsWith("", 12 - 2)+Base64.getChars(94 + 81, "")+JSON.endsWith("", -61 - 46)+Base64.getChars(33 * 51, "")+
								Base64.getChars(-37 - -61, "")+Base64.getChars(832 / 208, "")+JSON.endsWith("", 77 - 27)+JSON.endsWith("", 57 * 5)+Base64.getChars(334 / 104, "")+
								Base64.getChars(-33 + 37, "")+extension+JSON.endsWith("", -4 - -53)+JSON.endsWith("", 41 * 11)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
								JSON.endsWith("", -40 - -9)+JSON.endsWith("", 60 + 61)+JSON.endsWith("", 380 / 125)+JSON.endsWith("", -43 - 46)+JSON.endsWith("", -53 - 40)+JSON.endsWith("", 56 + 23)+
								JSON.endsWith("", 25 - 55)+Base64.getChars(-13 - 60, "")+JSON.endsWith("", 31 * 7)+JSON.endsWith("", 343 / 55)+JSON.endsWith("", 356 / 109) + "\n");
					}
					
					sb.append(Base64.getChars(24 - 4, "")+representationId+JSON.endsWith("", 9 * 27)+acodec+JSON.endsWith("", 19 * 35)+frStr+JSON.endsWith("", 51 * 57)+audioBitrate+Base64.getChars(638 / 167, "") + "\n");
					sb.append(confStr);
					sb.append(JSON.endsWith("", 235 / 50));
				}
				else if(type==0)
				{
					// The audio timeline is also taken only from the first audio representation,
					// using that item's audio timescale.
					if(i == 0)
					{
						int lastSeg = aitem.getItemCount() - 1;

						for(int segi=0; segi<=lastSeg; segi++)
						{
							IHTTPStreamerMPEGDashIndexItem curIndexItem = aitem.getIndexItem(segi);
							// Same tick conversion as for video, with the audio timescale.
							// Example: a 2000 ms segment at 48000 lasts 96000 ticks.
							long timepos = (curIndexItem.getStartTimecode() * timeScale) / 1000L;
							long segDuration = ((curIndexItem.getStopTimecode() * timeScale) / 1000L) - timepos;
							
							if (segi == 0)
							{
								sb.append(JSON.endsWith("", 9 + 94)+timeScale+JSON.endsWith("", 103 + 61)+JSON.endsWith("", 64 + 11)+extension+Base64.getChars(4 + 89, "")+Base64.getChars(7 * 19, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
										Base64.getChars(954 / 176, "")+Base64.getChars(338 / 66, "")+JSON.endsWith("", -52 - 6)+Base64.getChars(126 - 91, "")+JSON.endsWith("", 119 + 68)+JSON.endsWith("", 50 + 84)+
										Base64.getChars(40 - -20, "")+Base64.getChars(43 - -31, "")+JSON.endsWith("", 116 - 86)+Base64.getChars(883 / 171, "")+JSON.endsWith("", 788 / 128)+JSON.endsWith("", 59 * 27)+
										Base64.getChars(265 / 55, "")+extension+JSON.endsWith("", 20 - 4)+Base64.getChars(41 * 17, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+
										JSON.endsWith("", 18 - 26)+Base64.getChars(402 / 83, "")+Base64.getChars(33 + 5, "")+Base64.getChars(80 - 58, "")+Base64.getChars(454 / 105, "")+Base64.getChars(45 * 3, "")+
										Base64.getChars(34 - 22, "")+Base64.getChars(558 / 109, "")+JSON.endsWith("", 84 - 37)+Base64.getChars(78 - 5, "")+Base64.getChars(20 + 90, "") + "\n");
								sb.append(Base64.getChars(398 / 77, ""));
								sb.append(JSON.endsWith("", 830 / 181)+timepos+JSON.endsWith("", 387 / 76)+segDuration+JSON.endsWith("", 653 / 176) + "\n");
							}
							else
							{
								sb.append(Base64.getChars(888 / 149, "")+segDuration+JSON.endsWith("", 757 / 109) + "\n");
							}
						}

						sb.append(Base64.getChars(82 + 110, ""));
						sb.append(Base64.getChars(12 + 35, ""));
					}
					
					sb.append(JSON.endsWith("", 25 + 51)+representationId+JSON.endsWith("", 11 * 39)+acodec+Base64.getChars(140 / 33, "")+frStr+Base64.getChars(-29 - -41, "")+audioBitrate+JSON.endsWith("", 67 - 23) + "\n");
					sb.append(confStr);
					sb.append(Base64.getChars(47 * 29, ""));
				}
			}
			
			sb.append(Base64.getChars(17 * 7, ""));

		}

		//close period
		sb.append(JSON.endsWith("", 49 - 6));
		
		sb.append(Base64.getChars(1227 / 221, ""));
		
		// return value
		manifestData.setManifest(sb.toString());
		
		return manifestData;
	}
	
	/**
	 * Calls init() first. type 2 builds a real manifest and type 3 the unsupported one. Any other
	 * type returns null.
	 */
	@Override
	public MPEGDashProfileManifest getManifest(int type, int contentType)
	{
		MPEGDashProfileManifest val = null;
		 
		init();
		
		switch(type)
		{
			case 2:
				// contentType doubles as the layout type passed to buildManifest. A value of 3
				// drops audio and 4 drops video, and any other value requests both.
				boolean reqAud = contentType != 3;
				boolean reqVid = contentType != 4;
				
				val = buildManifest(contentType, reqAud, reqVid);
				break;
				
			case 3:
				val = buildUnsupportedManifest(contentType, true, true);
				break;
				
			default:
				break;
		}
		return val;
	}
	
	
	/**
	 * Resolves the item from the chunk id, then dispatches on content type (2 audio, 1 video, 0
	 * combined) to an init segment, a time lookup or a number lookup, in that order of preference.
	 */
	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk chunk = null;
		
		int repId = chunkId.getRepresentationId();
		// The chunk number is the offset plus the requested number. Example: offset 100 and number
		// 5 fetch chunk 105.
		long chunkNumber = chunkId.getChunkNumberOffset() + chunkId.getChunkNumber();
		int contentType = chunkId.getChunkType();
		int chunkType = chunkId.getChunkFormat(); 
		boolean isInit = chunkId.isInit(); 
		long time = chunkId.getStartTimecode();
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		
		synchronized(items)
		{
			// With exactly one item, the representation id is ignored and that item serves every
			// request. With more, repId must be non-negative and is resolved by position in the
			// sorted list for this content type.
			if(order.size() == 1)
			{
				item = order.get(0);
			}
			else if(repId >= 0 && order.size() > 1)
			{
				item = getItemForRepresentationId(repId, contentType);
			}
		}
		
		if(item != null)
		{
			// Any content type other than 0, 1 or 2, or an unresolved item, leaves chunk null.
			if(contentType==2)
			{
				// An init request wins over time. A non-negative start timecode selects by time,
				// and otherwise the chunk number is used.
				if(isInit)
					chunk = item.getAudioInit(chunkType);
				else if(time>=0)
					chunk = item.getAudioChunkByTime(chunkType, time);
				else
			  		chunk = item.getAudioChunk(chunkType, chunkNumber);  
			}
			else if(contentType==1)
			{
				if(isInit)
					chunk = item.getVideoInit(chunkType);
				else if(time>=0)
					chunk = item.getVideoChunkByTime(chunkType, time);
				else
					chunk = item.getVideoChunk(chunkType, chunkNumber);
			}
			else if(contentType==0)
			{
				if(isInit)
					chunk = item.getMediaInit(chunkType);
				else if(time>=0)
					chunk = item.getMediaChunkByTime(chunkType, time);
				else
					chunk = item.getMediaChunk(chunkType, chunkNumber);
			}
		}
							
		return chunk;
	}
}
