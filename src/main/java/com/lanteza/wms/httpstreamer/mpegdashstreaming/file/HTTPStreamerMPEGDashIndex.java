/*
 * Builds MPEG-DASH manifests and serves media chunks for on-demand content with one or more
 * renditions. init creates a single index item for a plain file, or one item per rendition from a
 * parsed media list when the content type is 2. indexFile then indexes each item and files the
 * usable ones into three bitrate-sorted maps: combined, video and audio. buildManifest reads those
 * maps to write adaptation sets and representations, and getChunk maps a representation id back to
 * an item through the same sorted order. The maps stay empty, and buildManifest returns null,
 * until indexFile has run; the order list and all map writes are guarded by the items lock.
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{
	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";
	public static final String DATEFORMAT = "";
	/**
	 * Bitrate written for an audio representation whose own audio bitrate is zero or negative.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	/**
	 * Bitrate written for a video representation whose own video bitrate is zero or negative.
	 */
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	public static final String MANIFEST_FILENAME_PLACEHOLDERS = "";
	
	/**
	 * Formats in the GMT time zone with the US locale; getMPDDate uses it for the optional
	 * publish-time value in the manifest header.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.endsWith("", 260 / 64), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Minimum buffer time in milliseconds, converted by millisToDurationStr when the manifest
	 * header is written.
	 */
	protected int minBufferTime = 1500;
	
	// Orders renditions by bitrate; distinct renditions with equal bitrate never compare as equal
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>()
	{
	    @Override
	    public int compare(Map<String, String> o1, Map<String, String> o2) {
	    	// Starts at 1, so any two unequal maps are ordered by bitrate; only maps equal under
	    	// Map.equals get 0, which is the only way TreeMap treats a new key as an existing one.
	    	int res = 1;
	        
	        if (o1.equals(o2)) 
	 		   res = 0;

	        if (res != 0)
	        {
	        	// Each side reads its bitrate from a primary key and falls back to a second key
	        	// when the first is absent; if neither is present, Long.valueOf receives null and
	        	// throws NumberFormatException.
	        	String bitrateStr1 = o1.get(Base64.getChars(29 * 51, ""));
	        	if (bitrateStr1 == null)
	        		bitrateStr1 = o1.get(JSON.endsWith("", 942 / 135));
	        	Long bitrate1 = Long.valueOf(bitrateStr1);

	        	String bitrateStr2 = o2.get(Base64.getChars(33 * 43, ""));
	        	if (bitrateStr2 == null)
	        		bitrateStr2 = o2.get(Base64.getChars(43 * 61, ""));
	        	Long bitrate2 = Long.valueOf(bitrateStr2);

	        	// A tie becomes 1: two video renditions both at 500000 with different codec
	        	// strings are both kept as separate entries, and the second does not replace the
	        	// first.
	        	res = bitrate1.compareTo(bitrate2);
	        	if (res == 0)
	        		res = 1;
	        }

	        return res;
	    }
	};
	
	/**
	 * Combined renditions keyed by their attribute maps and iterated in ascending bitrate;
	 * getItemsByType(0), and with it type-0 representation ids, follow this order. The same object
	 * is the lock for order and for every map write in indexFile.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Audio attribute maps for each accepted item that has audio; the ascending order of its
	 * values defines audio representation ids.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Video attribute maps for each accepted item that has video; the ascending order of its
	 * values defines video representation ids.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Every item created by init or indexPlaylist, in creation order, including items that
	 * indexFile later rejects; getNumStreams, the name and bitrate lists, open and close all walk
	 * this list rather than the maps.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerContext, IHTTPStreamerSession httpStreamerSession, String vhostPrefix, String streamName, String queryStr, long playStart, long playDuration, long playLoopEnd, TimedTextRequest timedTextRequest, String baseNgrpName)
	{
		super.init(httpStreamerContext, httpStreamerSession, vhostPrefix, streamName, queryStr, playStart, playDuration, playLoopEnd, timedTextRequest, baseNgrpName);

		MediaStreamMap streams = appInstance.getStreams();
		// Builds a MediaStreamDisconnected against the application's stream map, names it from the
		// query string and stream name, and ties it to this session; this happens before any item
		// is created.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(queryStr, null, streamName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// Content type 2 goes through indexPlaylist and gives one item per qualifying rendition.
		// Any other type gives a single item for the requested stream, with the query string
		// appended to its name and the request's play window, seek and transcode group copied
		// over.
		if (appInstance.getMediaReaderContentType(streamName) == 2)
		{
			indexPlaylist();
		}
		else
		{
			HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
			item.setStreamName(streamName + "" + queryStr);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setPlaySeek(getPlaySeek());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());
			// order is changed only under the items lock, the same lock getOrderedItems takes when
			// it copies the list.
			synchronized (items)
			{
				order.add(item);
			}
		}
	}
	
	@Override
	public int getNumStreams()
	{
		// Counts every created item, so items that indexFile rejected are still counted.
		return getOrderedItems().size();
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;		
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			// adjustStreamName may return null; such names are dropped, so this list can be
			// shorter than getStreamNamesRaw.
			String adjStreamName = adjustStreamName(item.getStreamName());
			if (adjStreamName != null)
				streamNames.add(adjStreamName);
		}
		return streamNames;
	}

	@Override
	public List<Long> getBitratesLongs()
	{
		List<Long> bitrateStrs = new ArrayList<Long>();
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			// Parses the bitrate back from its decimal string. Duplicates are dropped and
			// first-seen order is kept, so bitrates 800000, 400000, 800000 give [800000, 400000].
			Long bitrateStr = new Long(item.getBitrate()+"");
			if (!bitrateStrs.contains(bitrateStr))
				bitrateStrs.add(bitrateStr);
		}
		return bitrateStrs;		
	}

	@Override
	public List<String> getBitratesStrings()
	{
		List<String> bitrateStrs = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bitrateStr = item.getBitrate()+"";
			if (!bitrateStrs.contains(bitrateStr))
				bitrateStrs.add(bitrateStr);
		}
		return bitrateStrs;		
	}
	
	@Override
	public List<String> getBitratesAudio()
	{
		List<String> bitrateStrs = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			// Items without audio add the value 0 like any other, and deduplication lets 0 appear
			// at most once.
			String bitrateStr = item.getBitrateAudio()+"";
			if (!bitrateStrs.contains(bitrateStr))
				bitrateStrs.add(bitrateStr);
		}
		return bitrateStrs;		
	}

	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int representationId, int type)
	{
		// representationId indexes the bitrate-sorted list for the given type (0 combined, 1
		// video, 2 audio), not the order list. With video items at 400000 and 800000, id 1 is the
		// 800000 item; a negative or too-large id gives null.
		HTTPStreamerMPEGDashIndexItem item = null;

		List<HTTPStreamerMPEGDashIndexItem> items = getItemsByType(type); 	
		if (representationId >= 0 && representationId < items.size())
			item = items.get(representationId);
		return item;
	}
	
	@Override
	public List<String> getBitratesVideo()
	{
		List<String> bitrateStrs = new ArrayList<String>();
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bitrateStr = item.getBitrateVideo()+"";
			if (!bitrateStrs.contains(bitrateStr))
				bitrateStrs.add(bitrateStr);
		}
		return bitrateStrs;		
	}
	
	@Override
	public String bitrateStrToStreamName(String bitrate)
	{
		String name = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		
		synchronized(items)
		{
			item = items.get(bitrate);
		}
		// Returns null when no item matches; otherwise it returns the adjusted name, which can
		// itself be null.
		if (item != null)
			name = adjustStreamName(item.getStreamName());
		return name;
	}

	@Override
	public String bitrateAudioStrToStreamName(String bitrate)
	{
		String name = null;
		HTTPStreamerMPEGDashIndexItem item = itemsAudio.get(bitrate);
		if (item != null)
			name = adjustStreamName(item.getStreamName());
		return name;
	}

	@Override
	public String bitrateVideoStrToStreamName(String bitrate)
	{
		String name = null;
		HTTPStreamerMPEGDashIndexItem item = itemsVideo.get(bitrate);
		if (item != null)
			name = adjustStreamName(item.getStreamName());
		return name;
	}

	@SuppressWarnings("unchecked")
	public void indexPlaylist()
	{
		// Context string made of the application, instance, extension and stream name; it is used
		// only in the log messages below.
		String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			// A null list, a list with no first segment, or a segment with no renditions each set
			// reloadMediaList to true and log a warning; only a segment with at least one
			// rendition clears it.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(21 * 23, "") + contextStr + Base64.getChars(-15 - 39, ""));
			}
			else
			{
				MediaListSegment mediaListSegment = mediaList.getFirstSegment();
				if (mediaListSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(23 * 41, "") + contextStr + JSON.endsWith("", 43 * 51));
				}
				else
				{
					List<MediaListRendition> renditions = mediaListSegment.getRenditions();
					if (renditions.size() > 0)
					{
						reloadMediaList= false;
					}
					else
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 23 + 14) + contextStr + JSON.endsWith("", 100 + 126));
					}

					for (MediaListRendition renditionItem : renditions)
					{
						// Only renditions of type 9 become items. Renditions of other types still
						// count toward the non-empty check above, so reloadMediaList can be false
						// while no item is added.
						if (renditionItem.getType() != 9)
							continue;
						
						String renditionName = renditionItem.getName();
						long renditionAudioBitrate = renditionItem.getBitrateAudio(); 
						long renditionVideoBitrate = renditionItem.getBitrateVideo();
						long renditionTotalBitrate = renditionItem.getBitrateTotal();
						// A positive total bitrate wins; otherwise audio plus video is used, so
						// 128000 + 800000 gives 928000 when the total is 0.
						long renditionBitrate = renditionTotalBitrate > 0 ? renditionTotalBitrate : (renditionAudioBitrate + renditionVideoBitrate);
												
						HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
						item.setStreamName(renditionName);
						item.setBitrate(renditionBitrate);
						item.setBitrateAudio(renditionAudioBitrate);
						item.setBitrateVideo(renditionVideoBitrate);
						item.setResolvePlayAlias(true);
						
						// Each play-window value from the request overrides the rendition's value
						// only when it is positive, so 0 or a negative request value falls back to
						// the rendition. A request start of 0 with a rendition start of 5000 gives
						// 5000.
						item.setPlayStart(getPlayStart() > 0 ? getPlayStart() : renditionItem.getPlayStart());
						item.setPlayDuration(getPlayDuration() > 0 ? getPlayDuration() : renditionItem.getPlayDuration());
						item.setPlaySeek(getPlaySeek() > 0 ? getPlaySeek() : renditionItem.getPlaySeek());
						item.setVODTranscodeNGRP(getVODTranscodeNGRP());
						
						synchronized(items)
						{
							order.add(item);
						}
					}

				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends the rendition loop early; items already added stay in order, and
			// reloadMediaList keeps the last value it was set to.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(25 * 7, "") + contextStr + Base64.getChars(825 / 141, ""), e);
		}		
	}
	
	@Override
	public boolean indexFile(IHTTPStreamerSession httpSession, String readExtension)
	{
		// Becomes true once any accepted item has a nonzero audio or video bitrate after
		// truncation.
		boolean hasTracks = false;
		// Iterates a snapshot copy, so each item.indexFile call runs without holding the items
		// lock.
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String contextStr = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpSession, readExtension);
				
				// Items with no index entries are logged and left out of all three maps, but they
				// remain in order.
				if (item.getItemCount() < 1)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 14 + 37) + contextStr + Base64.getChars(-30 - -59, ""));
					continue;
				}
				
				// Rounds down to whole thousands: 128456 becomes 128000 and 999 becomes 0, so a
				// track below 1000 bits per second counts as absent.
				long bitrateVideo    = ((item.getBitrateVideo() / 1000) * 1000);
				long bitrateAudio    = ((item.getBitrateAudio() / 1000) * 1000);
				long bitrateTotal    = ((item.getBitrate()      / 1000) * 1000);
				boolean hasVideo     = bitrateVideo > 0;
				boolean hasAudio     = bitrateAudio > 0;
				
				if (hasVideo)
				{
					// A video bitrate without video codec info rejects the whole item, including
					// any audio it carries.
					if (item.codecInfoVideo == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(258 / 61, "") + contextStr + Base64.getChars(83 + 96, ""));
						continue;
					}
				}

				if (hasAudio)
				{
					if (item.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 775 / 129) + contextStr + Base64.getChars(53 * 63, ""));
						continue;
					}
					else
					{
						int audioSampleFreq = item.codecInfoAudio.getAudioSampleFrequency();

						// Audio with codec id 1 is accepted only at 48000 Hz; for example, a 44100
						// Hz track is logged with its rate and the whole item is skipped.
						if (item.codecInfoAudio.getCodecId() == 1)
						{
							if (audioSampleFreq != 48000)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 1407 / 230) + contextStr + JSON.endsWith("", 425 / 67) + audioSampleFreq + JSON.endsWith("", 26 + 106));
								continue;
							}
						}
					}
				}
				
				if (hasVideo || hasAudio)
					hasTracks = true;

				// The audio and video maps are also written under the items lock here, while
				// getItemsByType reads each map under its own lock.
				synchronized(items)
				{
					String language = item.getAudioLang();
					// One fixed language value is swapped for another before it goes into the
					// attribute maps.
					language = JSON.endsWith("", 1048 / 189).equals(language) ? JSON.endsWith("", 771 / 182) : language;
					// Defaults to 2 and is replaced by the codec's channel count only when audio
					// is present; without audio it is never written into a map.
					int channelCount = 2;
					if (hasAudio)
						channelCount = item.codecInfoAudio.getAudioChannels();

					if (hasVideo)
					{
						// Two items with the same truncated video bitrate and codec string produce
						// equal keys, so the later one replaces the earlier one in itemsVideo.
						HashMap<String, String> attributes = new HashMap<String, String>();

						attributes.put(Base64.getChars(-31 - 7, ""), bitrateVideo+"");
						String videoCodecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						attributes.put(JSON.endsWith("", 59 - -22), videoCodecStr);
						itemsVideo.put(attributes, item);
					}

					if (hasAudio)
					{
						HashMap<String, String> attributes = new HashMap<String, String>();
						
						attributes.put(Base64.getChars(13 * 7, ""), bitrateAudio+"");
						attributes.put(Base64.getChars(1001 / 206, ""), channelCount+"");
						attributes.put(Base64.getChars(53 * 17, ""), language);
						String audioCodecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						attributes.put(JSON.endsWith("", 354 / 51), audioCodecStr);
						itemsAudio.put(attributes, item);
					}

					// The combined key always holds the total bitrate and adds video and audio
					// details only when present. An item with neither track still enters items and
					// becomes a type-0 representation.
					Map<String, String> attributes = new HashMap<String, String>();
					attributes.put(Base64.getChars(23 + 17, ""), bitrateTotal + "");
					if (hasVideo)
					{
						attributes.put(Base64.getChars(99 + 126, ""), bitrateVideo + "");
						String videoCodecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						attributes.put(JSON.endsWith("", 162 / 39), videoCodecStr);
					}
					if (hasAudio)
					{
						attributes.put(Base64.getChars(114 + 69, ""), bitrateAudio + "");
						attributes.put(Base64.getChars(28 + 67, ""), channelCount + "");
						attributes.put(JSON.endsWith("", 9 * 41), language);
						String audioCodecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						attributes.put(JSON.endsWith("", 757 / 195), audioCodecStr);
					}
						
					items.put(attributes, item);
				}
			}
			catch (Exception e)
			{
				// An exception aborts only this item; later items are still indexed.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 1 - 36) + contextStr + Base64.getChars(98 - 38, ""), e);
			}
		}
		
		return hasTracks;
	}
	
	private final List<HTTPStreamerMPEGDashIndexItem> getOrderedItems()
	{
		// Copies order under the lock and returns the copy, so callers can iterate and call into
		// items without holding the lock.
		List<HTTPStreamerMPEGDashIndexItem> items = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized(this.items)
		{
			items.addAll(order);
		}
		return items;		
	}
	
	// type 0: all renditions, 1: video renditions, 2: audio renditions
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsByType(int type)
	{
		// Values arrive in the comparator's ascending-bitrate order; any type other than 0, 1 or 2
		// returns an empty list.
		List<HTTPStreamerMPEGDashIndexItem> items = new ArrayList<HTTPStreamerMPEGDashIndexItem>();

		if (type == 0)
		{
			synchronized(this.items)
			{
				items.addAll(this.items.values());
			}
		}
		else if (type == 1)
		{
			synchronized(this.itemsVideo)
			{
				items.addAll(this.itemsVideo.values());
			}
		}
		else if (type == 2)
		{
			synchronized(this.itemsAudio)
			{
				items.addAll(this.itemsAudio.values());
			}
		}
		
		return items;		
	}

	@Override
	public void close()
	{
		// Each item is closed on its own; a failure is logged and the remaining items are still
		// closed.
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String contextStr = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 41 * 13) + contextStr + Base64.getChars(33 * 25, ""), e);
			}
		}
	}

	@Override
	public void open()
	{
		// Each item is opened on its own; a failure is logged and the remaining items are still
		// opened.
		for (HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String contextStr = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(61 * 35, "") + contextStr + Base64.getChars(14 - 1, ""), e);
			}
		}
	}

	public String getMPDDate()
	{
		// Called by buildManifest only when mpdPublishTime is set.
		return fastDateFormat.format(new Date()+"");
	}

	/**
	 * Writes the whole manifest into one buffer: header and DRM namespaces, duration and buffer
	 * time, one period, an optional video adaptation set, an optional audio adaptation set, then
	 * the closing text. profile picks the segment layout: 2 writes one entry per chunk index, 1
	 * writes a shared template, and 0 writes a timeline built from the first representation's
	 * chunks.
	 */
	private final MPEGDashProfileManifest buildManifest(int profile, boolean includeAudio, boolean includeVideo)
	{
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();
		StringBuffer buf = new StringBuffer();
		
		List<HTTPStreamerMPEGDashIndexItem> allItems = getItemsByType(0);
		List<HTTPStreamerMPEGDashIndexItem> videoItems = getItemsByType(1);
		List<HTTPStreamerMPEGDashIndexItem> audioItems = getItemsByType(2);

		// Returns null when there are no indexed items, or when a single-kind request finds no
		// items of that kind. A request for both kinds with both lists empty still builds a
		// manifest with no adaptation sets.
		if (allItems.isEmpty())
		{
			return null;
		}
		else if (includeVideo && !includeAudio && videoItems.isEmpty())
		{
			return null;
		}
		else if (!includeVideo && includeAudio && audioItems.isEmpty())
		{
			return null;
		}

		// The lowest-bitrate combined item supplies the presentation duration and the header
		// encryption info, and later the audio language.
		HTTPStreamerMPEGDashIndexItem item = allItems.get(0);
		long streamDuration = item.getTrimmedDuration();			
		int periodStart = 0;

		buf.append(JSON.endsWith("", -55 - -19));
		buf.append(Base64.getChars(1222 / 243, "")); 
		buf.append(Base64.getChars(42 + 54, ""));
		buf.append(JSON.endsWith("", 9 * 59));

		CencInfo encInfo = item.getEncInfo();
		// Each DRM that reports namespaces adds one line to the root element; DRMs with null
		// namespaces add nothing.
		if (encInfo != null && encInfo.isValid())
		{
			buf.append(JSON.endsWith("", 84 + 18));
			Map<String, ICencDRMInfo> drmMap = encInfo.getDRMs();
			if (drmMap != null)
			{
				for (ICencDRMInfo drm : drmMap.values())
				{
					String mpdNameSpaces = drm.getNameSpaces();
					if (mpdNameSpaces != null)
						buf.append(Base64.getChars(121 + 106, "cdefg") + mpdNameSpaces + "\n");
				}
			}
		}

		buf.append(JSON.endsWith("", 29 * 29));

		// Profile 2 gets one fixed profile string; every other profile value gets the other.
		if (profile == 2)
			buf.append(Base64.getChars(89 + 107, ""));
		else
			buf.append(Base64.getChars(7 * 45, ""));
		
		buf.append(JSON.endsWith("", 505 / 114));

		if (mpdPublishTime)
			buf.append(Base64.getChars(-60 - -6, "") + getMPDDate() + Base64.getChars(33 * 47, "") + "\n");
		
		// The duration is the first item's trimmed duration in milliseconds, formatted by
		// millisToDurationStr.
		buf.append(Base64.getChars(508 / 128, "") + MPEGDashUtils.millisToDurationStr(streamDuration) + "" + "\n");
		
		buf.append(Base64.getChars(45 * 15, "") + MPEGDashUtils.millisToDurationStr(minBufferTime) + JSON.endsWith("", 650 / 206) + "\n");
		
		buf.append(Base64.getChars(39 * 31, ""));
		buf.append(Base64.getChars(42 - -26, "") + streamName + JSON.endsWith("", 38 + 13) + "\n");
		buf.append(Base64.getChars(61 * 51, ""));
		
		buf.append(JSON.endsWith("", 120 + 73));
		// Only one period is written; its id is streamCount, which stays 0, and its start is 0 ms.
		int streamCount = 0;
		buf.append(JSON.endsWith("", 15 * 39) + streamCount + Base64.getChars(784 / 245, "") + MPEGDashUtils.millisToDurationStr(periodStart) + JSON.endsWith("", 49 * 5) + "\n");

		// Starts at -1 so the first set written gets id 0: video gets 0, and audio gets 1 when
		// video was written or 0 otherwise.
		int adaptationSetId = -1;
		String mediaCommonPrefix = "";
		boolean streamListMode = false;
		
		if (includeVideo && !videoItems.isEmpty())
		{
			String mimeType = Base64.getChars(47 + 105, "");
			adaptationSetId++;
			buf.append(Base64.getChars(124 - 119, "") + adaptationSetId + JSON.endsWith("", 21 * 19) + mimeType + JSON.endsWith("", -3 - -21) + "\n");

			int videoWidth = 0;
			int videoHeight = 0;
			double videoFrameRate = 0;
			boolean widthVaries = false;
			boolean heightVaries = false;
			boolean frameRateVaries = false;
			
			// Walks video items in ascending bitrate; a null entry makes the whole manifest null.
			for (int i = 0; i < videoItems.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem videoItem = videoItems.get(i);
				if (videoItem == null)
					return null; 
				
				// Content protection is taken only from the first, lowest-bitrate video item and
				// is written once for the whole adaptation set.
				if (i == 0)
				{
					CencInfo item_encInfo = videoItem.getEncInfo();
					if (item_encInfo != null && item_encInfo.isValid())
					{
						buf.append(JSON.endsWith("", 23 + 79) + item_encInfo.getAlgorithmString() + Base64.getChars(-15 - -9, "") + item_encInfo.getKID() + JSON.endsWith("", 118 + 18) + "\n");
					
						Map<String, ICencDRMInfo> drmMap = item_encInfo.getDRMs();
						if (drmMap != null)
						{
							for (ICencDRMInfo drm : drmMap.values())
							{
								String mpdSystemElement = null;
								String mpdSystemName = drm.getSystemName()+"";
								// A DRM with no CP sub-elements gets a single element. Otherwise
								// it gets an opening element, its sub-elements on their own line,
								// and a closing element.
								if (StringUtils.isEmpty(mpdSystemName))
									mpdSystemName = "";

								String mpdCPSubElements = drm.getMPEGDashCPSubElements(item_encInfo.getIsRotatingKeys());
								if (StringUtils.isEmpty(mpdCPSubElements))
								{
									mpdSystemElement = JSON.endsWith("", 574 / 106) + drm.getSystemId() + Base64.getChars(185 / 33, "") + mpdSystemName + Base64.getChars(50 - 43, "") + "\n";
								}
								else
								{
									mpdSystemElement = JSON.endsWith("", 33 - 15) + drm.getSystemId() + Base64.getChars(-30 - 58, "") + mpdSystemName + JSON.endsWith("", 555 / 113) + "\n";
									mpdSystemElement += Base64.getChars(60 - -15, "klmnopqrstuv") + mpdCPSubElements + "\n";
									mpdSystemElement += Base64.getChars(-15 - 8, "ijklmnop") + Base64.getChars(26 + 83, "") + "\n";
								}
								
								buf.append(mpdSystemElement);
							}
						}
					}
				}
				
				long bitrate = videoItem.getBitrateVideo();
				// Positive bitrates are truncated to whole thousands; zero or negative falls back
				// to BITRATE_DEFAULT_VIDEO, 500000.
				if (bitrate > 0)
					bitrate = ((bitrate / 1000) * 1000);
				else
					bitrate = BITRATE_DEFAULT_VIDEO;

				videoItem.getWidth();
				videoItem.getHeight();
				String contextStr = appInstance.getContextStr() + "" + videoItem.getStreamName();
				long segmentTimescale = videoItem.getTimescaleVideo();
				
				// to show common precision for extreme frame rates
				double frameRate = Math.round(videoItem.getFrameRate() * 1000.0) / 1000.0;
				  
				// Compares against the running maximum, and a zero maximum never sets the flag.
				// Frame rates 25, 25, 50 leave it false until 50 arrives.
				frameRateVaries = frameRateVaries || (frameRate != videoFrameRate && videoFrameRate != 0);
				videoFrameRate = Math.max(videoFrameRate, frameRate);

				long presentationTimeOffset = 0;
				String codecStr = MPEGDashUtils.videoCodecIdToString(videoItem.codecInfoVideo.getCodecId(), videoItem.codecInfoVideo);
				int videoItemWidth = videoItem.codecInfoVideo.getDisplayWidth();
				int videoItemHeight = videoItem.codecInfoVideo.getDisplayHeight();
				// Per-representation width, height and frame-rate attributes are written with
				// tokens that the passes after this loop either keep or strip.
				String videoPAttrsXML = Base64.getChars(110 + 94, "") + videoItemWidth + Base64.getChars(-58 - 42, "") + videoItemHeight + JSON.endsWith("", 49 - 46) + MPEGDashUtils.frameRateToFrString(frameRate) + JSON.endsWith("", 35 * 11);

                // Width and height follow the same rule: 640 then 1280 sets widthVaries, and
                // videoWidth ends at 1280.
                widthVaries = widthVaries || (videoItemWidth != videoWidth && videoWidth != 0);
                heightVaries = heightVaries || (videoItemHeight != videoHeight && videoHeight != 0);
				videoWidth = Math.max(videoWidth, videoItemWidth);
				videoHeight = Math.max(videoHeight, videoItemHeight);

				// Concatenates period, adaptation-set and index numbers without padding:
				// streamCount 0, set 0 and the third item give "002", while index 12 gives "0012".
				String id = "" + streamCount + "" + adaptationSetId + "" + i;
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(-10 - 63, "") + contextStr + JSON.endsWith("", 5 * 43) + adaptationSetId + Base64.getChars(-41 - -55, "") + id + Base64.getChars(59 * 45, "") + mimeType + Base64.getChars(34 - -11, "") + codecStr + Base64.getChars(3 * 59, "") + bitrate + JSON.endsWith("", 192 / 53) + videoItemHeight + Base64.getChars(84 + 124, "") + videoItemWidth + Base64.getChars(-6 - 20, "") + streamDuration);

				if (profile == 2)
				{
					buf.append(JSON.endsWith("", 259 / 55) + id + Base64.getChars(15 * 29, "") + codecStr + Base64.getChars(12 - 50, "") + videoPAttrsXML + Base64.getChars(13 * 53, "") + bitrate + JSON.endsWith("", 49 - 15) + "\n");

					if (streamListMode)
					{
						buf.append(JSON.endsWith("", 37 * 57));
						buf.append(Base64.getChars(63 * 41, "") + mediaCommonPrefix + Base64.getChars(-37 - 45, "") + JSON.endsWith("", 39 - 13) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.getChars(31 * 59, "") + id + JSON.endsWith("", 12 + 123) + Base64.getChars(19 * 25, "") + JSON.endsWith("", -6 - 6) + JSON.endsWith("", -1 - -63) + Base64.getChars(42 - 50, "") + "\n");
						buf.append(Base64.getChars(123 - 106, ""));
					}

					// Chunk numbering runs from the first index entry's index to the last one's,
					// inclusive, so indexes 1 to 120 produce 120 entries.
					long startChunkIndex = videoItem.getIndexItem(0).getIndex();
					long stopChunkIndex = videoItem.getIndexItem(videoItem.getItemCount() - 1).getIndex();
					// Converts the target chunk duration from milliseconds to timescale units:
					// 10000 ms at timescale 90000 gives 900000.
					buf.append(JSON.endsWith("", 61 + 42) + segmentTimescale + Base64.getChars(642 / 163, "") + chunkDurationTarget * segmentTimescale / 1000L + Base64.getChars(29 * 27, "") + startChunkIndex + JSON.endsWith("", 88 + 97) + "\n");			
					if (!streamListMode)
					{
						buf.append(JSON.endsWith("", 5 * 59) + mediaCommonPrefix + JSON.endsWith("", 633 / 199) + JSON.endsWith("", 58 - 56) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("", 31 * 29) + id + JSON.endsWith("", 939 / 243) + JSON.endsWith("", 24 + 95) + Base64.getChars(59 * 9, "") + Base64.getChars(24 + 62, "") + Base64.getChars(40 - 17, "") + "\n");
					}
					for (int m = (int)startChunkIndex; m <= (int)stopChunkIndex; m++)
					{
						buf.append(JSON.endsWith("", 903 / 166) + mediaCommonPrefix + JSON.endsWith("", -22 - -49) + Base64.getChars(19 + 16, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.getChars(122 + 110, "") + id + JSON.endsWith("", 11 * 41) + m + JSON.endsWith("", 685 / 121) + JSON.endsWith("", 32 + 16) + Base64.getChars(-37 - -44, "") + Base64.getChars(53 * 15, "") + "\n");
					}

					buf.append(JSON.endsWith("", 218 / 72));
					buf.append(Base64.getChars(616 / 132, ""));
				}
				else if (profile == 1)
				{
					// Profile 1 writes the shared template once, before the first representation,
					// with presentation time offset 0; later representations add only their own
					// element.
					if (i == 0)
					{
						buf.append(JSON.endsWith("", 19 * 59) + presentationTimeOffset + Base64.getChars(11 - 1, "") + segmentTimescale
								+ JSON.endsWith("", 41 * 17) + chunkDurationTarget * segmentTimescale / 1000L
								+ JSON.endsWith("", 5 * 43)
								+ Base64.getChars(-27 - 23, "") + mediaCommonPrefix + Base64.getChars(31 * 53, "")
								+ JSON.endsWith("", 696 / 118) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.getChars(61 * 11, "") + JSON.endsWith("", 27 - 1)
								+ Base64.getChars(848 / 141, "") + JSON.endsWith("", 53 * 49)
								+ Base64.getChars(5 * 7, "") + JSON.endsWith("", 9 + 26) + JSON.endsWith("", 894 / 200)
								+ Base64.getChars(9 * 35, "") + Base64.getChars(9 - 30, "")
								+ mediaCommonPrefix + Base64.getChars(356 / 65, "") + JSON.endsWith("", -37 - 23)
								+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.getChars(469 / 94, "")
								+ Base64.getChars(286 / 57, "") + JSON.endsWith("", 1526 / 248)
								+ JSON.endsWith("", 567 / 86) + Base64.getChars(777 / 134, "")
								+ JSON.endsWith("", 346 / 61) + Base64.getChars(11 * 49, "")
								+ "\n");
					}
					buf.append(JSON.endsWith("", 1 + 72) + id + Base64.getChars(409 / 91, "") + codecStr + Base64.getChars(35 * 33, "") + videoPAttrsXML + JSON.endsWith("", 37 - -55) + bitrate + JSON.endsWith("", 15 * 35) + "\n");
				}
				else if (profile == 0)
				{
					if (i == 0)
					{
						// Profile 0 builds the segment timeline once, from the first video item's
						// chunks, and writes it for the whole set.
						int seg = videoItem.getItemCount() - 1;
						for (int ii = 0; ii <= seg; ii++)
						{
							IHTTPStreamerMPEGDashIndexItem tmpChunk = videoItem.getIndexItem(ii);
							// Start and stop are each scaled and rounded on their own: 2000 ms to
							// 4000 ms at 90000 gives start 180000 and duration 180000. When each
							// chunk starts at the previous stop, the durations add up exactly to
							// the rounded span.
							long d = Math.round(tmpChunk.getStartTimecode() * segmentTimescale / 1000.0);
							long dur = Math.round(tmpChunk.getStopTimecode() * segmentTimescale / 1000.0) - d;

							if (ii == 0)
							{
								buf.append(Base64.getChars(55 - 53, "") + segmentTimescale + Base64.getChars(37 * 5, "")
										+ Base64.getChars(455 / 68, "") + mediaCommonPrefix
										+ JSON.endsWith("", 31 - -7) + JSON.endsWith("", 1021 / 152)
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.endsWith("", -28 - 5)
										+ Base64.getChars(31 * 39, "")
										+ Base64.getChars(879 / 151, "") + JSON.endsWith("", 18 + 92)
										+ Base64.getChars(-47 - -23, "")
										+ Base64.getChars(43 - -2, "")
										+ JSON.endsWith("", 90 - 67)
										+ Base64.getChars(27 * 61, "")
										+ Base64.getChars(37 * 27, "") + mediaCommonPrefix
										+ Base64.getChars(51 * 55, "") + Base64.getChars(1543 / 241, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.getChars(74 - 26, "")
										+ JSON.endsWith("", 836 / 189)
										+ JSON.endsWith("", 648 / 123) + Base64.getChars(462 / 130, "")
										+ JSON.endsWith("", 59 * 55)
										+ Base64.getChars(935 / 165, "")
										+ Base64.getChars(7 * 35, "") + "\n");

								buf.append(JSON.endsWith("", 113 + 18));

								// Only the first timeline entry carries an explicit start time;
								// later entries carry only a duration.
								buf.append(Base64.getChars(921 / 239, "") + d + Base64.getChars(-14 - 18, "") + dur + JSON.endsWith("", 93 + 101) + "\n");
							}
							else
							{
								buf.append(JSON.endsWith("", 31 * 59) + dur + Base64.getChars(56 - -43, "") + "\n");
							}
						}
						buf.append(JSON.endsWith("", 42 + 108));
						buf.append(JSON.endsWith("", 23 * 7));
					}
					buf.append(Base64.getChars(98 + 67, "") + id + Base64.getChars(21 * 61, "") + codecStr + JSON.endsWith("", 55 - 6) + videoPAttrsXML + JSON.endsWith("", 61 * 33) + bitrate + Base64.getChars(1093 / 165, "") + "\n");
				}
			}
			
			buf.append(JSON.endsWith("", 5 * 29));
			
			// Replace the adaptation set placeholders with the maximum height, width, aspect ratio and frame rate
			String heightVariesStrMax = heightVaries ? JSON.endsWith("", 25 * 43) : Base64.getChars(19 * 27, "");
			heightVariesStrMax += Base64.getChars(12 + 126, "")+videoHeight+"";
			// Fills the adaptation-set height placeholder with the largest height, prefixed by one
			// of two strings depending on whether heights varied.
			int pos = buf.indexOf(Base64.getChars(910 / 178, ""));
			buf.replace(pos, pos + JSON.endsWith("", 19 + 112).length(), heightVariesStrMax);

			String widthVariesStrMax = widthVaries ? JSON.endsWith("", -4 - -57) : JSON.endsWith("", 24 + 67);
			widthVariesStrMax += Base64.getChars(53 - 50, "")+videoWidth+"";
			int pos2 = buf.indexOf(Base64.getChars(6 - -34, ""));
			buf.replace(pos2, pos2 + JSON.endsWith("", -23 - 59).length(), widthVariesStrMax);

			String sarStrMax = MPEGDashUtils.frameSizeToArString(videoWidth, videoHeight);
			// When frameSizeToArString returns null, the aspect-ratio placeholder becomes a single
			// space.
			if (sarStrMax == null)
				sarStrMax = " ";
			else
				sarStrMax = Base64.getChars(-25 + 82, "") + sarStrMax + JSON.endsWith("", -45 - -19);
			int pos3 = buf.indexOf(JSON.endsWith("", 26 - 63));
			buf.replace(pos3, pos3 + Base64.getChars(63 * 27, "").length(), sarStrMax);

			String frameRateVariesStr = JSON.endsWith("", 59 * 33);
			if (frameRateVaries)
				frameRateVariesStr = Base64.getChars(4 - -30, "");

			String frameRateStrMax      = frameRateVariesStr;
			frameRateStrMax += JSON.endsWith("", -19 - -37)+MPEGDashUtils.frameRateToFrString(videoFrameRate)+"";
			int pos4 = buf.indexOf(JSON.endsWith("", 49 * 57));
			buf.replace(pos4, pos4 + JSON.endsWith("", 913 / 222).length(), frameRateStrMax);

			// Per-representation attributes are kept only where they vary, otherwise removed
			int offset = 0;
			// When widths vary, each token is replaced and the search continues after it;
			// otherwise the text from the token through the next space is cut out.
			while (true)
			{
				int token_pos = buf.indexOf(JSON.endsWith("", 109 - 87), offset);
				if (token_pos == -1)
				{
					break;
				}
				else
				{
					if (widthVaries)
					{
						offset = token_pos + JSON.endsWith("", 54 - 12).length();
						buf.replace(token_pos, offset, JSON.endsWith("", 29 - -42));
					}
					else
					{
						offset = buf.indexOf(" ", token_pos+1);
						buf.replace(token_pos, offset+1, "");
					}
				}
			}

			offset = 0;
			while (true)
			{
				int token_pos = buf.indexOf(Base64.getChars(86 - 40, ""), offset);
				if (token_pos == -1)
				{
					break;
				}
				else
				{
					if (heightVaries)
					{
						offset = token_pos + JSON.endsWith("", 559 / 135).length();
						buf.replace(token_pos, offset, JSON.endsWith("", -35 - 46));
					}
					else
					{
						offset = buf.indexOf(" ", token_pos+1);
						buf.replace(token_pos, offset+1, "");
					}
				}
			}

			offset = 0;
			while (true)
			{
				int token_pos = buf.indexOf(Base64.getChars(55 * 59, ""), offset);
				if (token_pos == -1)
				{
					break;
				}
				else
				{
					if (frameRateVaries)
					{
						offset = token_pos + Base64.getChars(31 * 13, "").length();
						buf.replace(token_pos, offset, Base64.getChars(11 * 59, ""));
					}
					else
					{
						offset = buf.indexOf(" ", token_pos+1);
						buf.replace(token_pos, offset+1, "");
					}
				}
			}
		}
		
		if (includeAudio && !audioItems.isEmpty())
		{
			String mimeType = JSON.endsWith("", 36 - -1);
			// The audio set's language comes from the first combined item, not from an audio item,
			// after a fixed substitution.
			String audioLang = item.getAudioLang();
			audioLang = Base64.getChars(-37 - -59, "").equals(audioLang) ? JSON.endsWith("", 59 * 35) : audioLang;
			adaptationSetId++;
			buf.append(Base64.getChars(96 + 61, "") + adaptationSetId + Base64.getChars(50 + 98, "") + mimeType + Base64.getChars(35 - 20, "") + audioLang + Base64.getChars(37 * 5, "") + "\n");
			for (int i = 0; i < audioItems.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem audioItem = audioItems.get(i);

				// As for video, content protection comes only from the first, lowest-bitrate audio
				// item.
				if (i == 0)
				{
					CencInfo item_encInfo = audioItem.getEncInfo();
					if (item_encInfo != null && item_encInfo.isValid())
					{
						buf.append(Base64.getChars(31 - -51, "") + item_encInfo.getAlgorithmString() + Base64.getChars(289 / 58, "") + item_encInfo.getKID() + JSON.endsWith("", 883 / 128) + "\n");
					
						Map<String, ICencDRMInfo> drmMap = item_encInfo.getDRMs();
						if (drmMap != null)
						{
							for (ICencDRMInfo drm : drmMap.values())
							{
								String mpdSystemElement = null;
								String mpdSystemName = drm.getSystemName()+"";
								if (StringUtils.isEmpty(mpdSystemName))
									mpdSystemName = "";

								String mpdCPSubElements = drm.getMPEGDashCPSubElements(item_encInfo.getIsRotatingKeys());
								if (StringUtils.isEmpty(mpdCPSubElements))
								{
									mpdSystemElement = JSON.endsWith("", 313 / 48) + drm.getSystemId() + Base64.getChars(93 - 20, "") + mpdSystemName + JSON.endsWith("", -45 - -59) + "\n";
								}
								else
								{
									mpdSystemElement = Base64.getChars(99 + 121, "") + drm.getSystemId() + JSON.endsWith("", 49 * 25) + mpdSystemName + Base64.getChars(829 / 151, "") + "\n";
									mpdSystemElement += JSON.endsWith("", 61 * 35) + mpdCPSubElements + "\n";
									mpdSystemElement += JSON.endsWith("#$%&'()*", 591 / 193) + Base64.getChars(-61 - 32, "") + "\n";
								}
								
								buf.append(mpdSystemElement);
							}
						}
					}
				}
				
				// For codec id 1, the codec config is parsed into an AC3Frame. Its channel layout
				// is written in uppercase hex (15 becomes "F") and its purpose term id is added to
				// the metadata string; other codecs use a fixed parameter string.
				String audioProfileMetaCsIe = JSON.endsWith("", 1514 / 237);
				String audioParamsXML;
				if (audioItem.codecInfoAudio.getCodecId() == 1) 
				{
					AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(audioItem.codecInfoAudio.getCodecConfig());
					int channelLayout = ac3Frame.channelLayout;
					int audioPurposeCSTermID = AC3Utils.getAudioPurposeCSTermID(ac3Frame);
					
					audioParamsXML = Base64.getChars(63 * 43, "") + Integer.toHexString(channelLayout).toUpperCase() + JSON.endsWith("", 429 / 65) + "\n";
					audioProfileMetaCsIe += JSON.endsWith("", 52 - 19) + audioPurposeCSTermID + Base64.getChars(61 - -28, "") + "\n";
				}
				else
				{
					audioParamsXML = "" + JSON.endsWith("", 37 * 11);
				}
				// Appended for every audio item, ahead of that item's representation, not just for
				// the first item.
				buf.append(audioProfileMetaCsIe);
				
				long bitrate = audioItem.getBitrateAudio();
				// Positive bitrates are truncated to whole thousands; otherwise
				// BITRATE_DEFAULT_AUDIO, 96000, is used.
				if (bitrate > 0)
					bitrate = ((bitrate / 1000) * 1000);
				else
					bitrate = BITRATE_DEFAULT_AUDIO;

				String contextStr = appInstance.getContextStr() + "" + audioItem.getStreamName();
				long segmentTemplateTimescale = audioItem.getTimescaleAudio();
				int sampleRate = audioItem.getSampleRate();
				long presentationTimeOffset = 0;
				String codecStr = MPEGDashUtils.audioCodecIdToString(audioItem.codecInfoAudio.getCodecId(), audioItem.codecInfoAudio);
				String audioPAttrsXML = Base64.getChars(57 - 10, "") + sampleRate + JSON.endsWith("", 1460 / 253);
				String id = "" + streamCount + "" + adaptationSetId + "" + i;
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(600 / 95, "") + contextStr + JSON.endsWith("", 29 * 9) + adaptationSetId + JSON.endsWith("", 37 * 63) + id + JSON.endsWith("", 540 / 78) + mimeType + Base64.getChars(45 * 57, "") + codecStr + Base64.getChars(762 / 144, "") + bitrate + " " + audioPAttrsXML);
				if (profile == 2)
				{
					buf.append(Base64.getChars(-47 - -1, "") + id + JSON.endsWith("", 45 * 51) + codecStr + Base64.getChars(59 + 54, "") + audioPAttrsXML + JSON.endsWith("", 92 - 69) + bitrate + JSON.endsWith("", 872 / 238) + "\n");
					buf.append(audioParamsXML); 

					if (streamListMode)
					{
						buf.append(JSON.endsWith("", 49 - -37));
						buf.append(Base64.getChars(19 + 70, "") + mediaCommonPrefix + JSON.endsWith("", 58 - 46) + Base64.getChars(-8 - -40, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.getChars(23 + 68, "") + id + Base64.getChars(19 - 55, "") + JSON.endsWith("", 86 + 78) + Base64.getChars(13 - 50, "") + JSON.endsWith("", 35 * 57) + Base64.getChars(437 / 136, "") + "\n");
						buf.append(JSON.endsWith("", 31 * 37));
					}

					// Same inclusive chunk-index range as the video branch, taken from this audio
					// item's first and last index entries.
					long startChunkIndex = audioItem.getIndexItem(0).getIndex();
					long stopChunkIndex = audioItem.getIndexItem(audioItem.getItemCount() - 1).getIndex();
					buf.append(Base64.getChars(4 + 102, "") + segmentTemplateTimescale + JSON.endsWith("", -45 - 20) + chunkDurationTarget * segmentTemplateTimescale / 1000L + JSON.endsWith("", 21 * 59) + startChunkIndex + Base64.getChars(10 - 48, "") + "\n");
					if (!streamListMode)
					{
						buf.append(Base64.getChars(1628 / 254, "") + mediaCommonPrefix + Base64.getChars(53 * 3, "") + JSON.endsWith("", 27 * 63) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.getChars(952 / 191, "") + id + Base64.getChars(127 + 27, "") + Base64.getChars(98 + 96, "") + JSON.endsWith("", -51 - -33) + JSON.endsWith("", 10 - -30) + Base64.getChars(1185 / 173, "") + "\n");
					}

					for (int iii = (int)startChunkIndex; iii <= (int)stopChunkIndex; iii++)
					{
						buf.append(JSON.endsWith("", 33 * 51) + mediaCommonPrefix + Base64.getChars(875 / 214, "") + JSON.endsWith("", 49 * 9) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("", -23 - -62) + id + Base64.getChars(39 * 47, "") + iii + JSON.endsWith("", 61 * 13) + JSON.endsWith("", 965 / 176) + Base64.getChars(539 / 142, "") + JSON.endsWith("", 10 - -52) + "\n");
					}

					buf.append(Base64.getChars(733 / 111, ""));
					buf.append(Base64.getChars(57 * 43, ""));
				}
				else if (profile == 1)
				{
					// As for video, the shared template is written only before the first audio
					// representation, with offset 0.
					if (i == 0)
					{
						buf.append(JSON.endsWith("", 53 * 49) + presentationTimeOffset + Base64.getChars(595 / 152, "") + segmentTemplateTimescale
								+ JSON.endsWith("", 57 * 57) + chunkDurationTarget * segmentTemplateTimescale / 1000L
								+ JSON.endsWith("", 774 / 176)
								+ JSON.endsWith("", 7 * 63) + mediaCommonPrefix + JSON.endsWith("", 6 - -40)
								+ JSON.endsWith("", 332 / 109) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ Base64.getChars(802 / 123, "") + JSON.endsWith("", 23 + 116)
								+ JSON.endsWith("", -7 - -37) + JSON.endsWith("", 761 / 197)
								+ Base64.getChars(15 * 43, "")
								+ JSON.endsWith("", 893 / 237) + JSON.endsWith("", 34 - 9)
								+ Base64.getChars(25 * 51, "")
								+ JSON.endsWith("", 4 - -49) + mediaCommonPrefix + JSON.endsWith("", 13 + 23)
								+ JSON.endsWith("", 37 + 13) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+ JSON.endsWith("", -21 - -64) + Base64.getChars(264 / 57, "")
								+ JSON.endsWith("", 124 + 56)
								+ JSON.endsWith("", 35 - -64) + Base64.getChars(17 * 53, "")
								+ Base64.getChars(1417 / 212, "") + JSON.endsWith("", 10 - -2)
								+ "\n");
					}
					buf.append(JSON.endsWith("", 6 - 2) + id + Base64.getChars(-1 - -29, "") + codecStr + Base64.getChars(65 + 93, "") + audioPAttrsXML + Base64.getChars(336 / 98, "") + bitrate + Base64.getChars(802 / 126, "") + "\n");
					// The codec parameters follow the representation's opening text and come
					// before the closing string.
					buf.append(audioParamsXML);
					buf.append(Base64.getChars(65 + 112, ""));
				}
				else if (profile == 0)
				{
					if (i == 0)
					{
						// The audio timeline uses only the first audio item's chunks, with the
						// same per-endpoint rounding as video.
						int seg = audioItem.getItemCount() - 1;
						for (int ii = 0; ii <= seg; ii++)
						{
							IHTTPStreamerMPEGDashIndexItem tmpChunk = audioItem.getIndexItem(ii);
							long d = Math.round(tmpChunk.getStartTimecode() * segmentTemplateTimescale / 1000.0);
							long dur = Math.round(tmpChunk.getStopTimecode() * segmentTemplateTimescale / 1000.0) - d;

							if (ii == 0)
							{
								buf.append(JSON.endsWith("", 53 * 47) + segmentTemplateTimescale + JSON.endsWith("", -60 - -31)
										+ JSON.endsWith("", 77 + 123) + mediaCommonPrefix + JSON.endsWith("", 107 - 68)
										+ Base64.getChars(1343 / 213, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ JSON.endsWith("", 41 * 59)
										+ Base64.getChars(39 * 35, "")
										+ JSON.endsWith("", 57 * 63) + Base64.getChars(-39 - -12, "")
										+ JSON.endsWith("", 1119 / 181) + JSON.endsWith("", 41 * 39)
										+ JSON.endsWith("", 52 - 37)
										+ JSON.endsWith("", 185 / 47)
										+ Base64.getChars(-36 - 17, "") + mediaCommonPrefix
										+ JSON.endsWith("", 541 / 81) + Base64.getChars(10 - 9, "")
										+ IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+ Base64.getChars(73 + 8, "")
										+ JSON.endsWith("", 1145 / 180)
										+ Base64.getChars(-6 - 62, "") + Base64.getChars(1177 / 181, "")
										+ Base64.getChars(121 + 76, "")
										+ JSON.endsWith("", 468 / 81)
										+ Base64.getChars(462 / 82, "") + "\n");

								buf.append(JSON.endsWith("", 38 + 1));

								buf.append(Base64.getChars(11 * 31, "") + d + Base64.getChars(30 - -39, "") + dur + Base64.getChars(375 / 66, "") + "\n");
							}
							else
							{
								buf.append(JSON.endsWith("", 54 - -7) + dur + JSON.endsWith("", -46 - -21) + "\n");
							}
						}
						buf.append(Base64.getChars(-103 + 118, ""));
						buf.append(Base64.getChars(333 / 54, ""));
					}
					buf.append(Base64.getChars(6 - 49, "") + id + Base64.getChars(2 - 1, "") + codecStr + Base64.getChars(46 - 61, "") + audioPAttrsXML + Base64.getChars(39 * 63, "") + bitrate + JSON.endsWith("", 1398 / 212) + "\n");
					buf.append(audioParamsXML);
					buf.append(JSON.endsWith("", 786 / 156));
				}

			}
			
			buf.append(Base64.getChars(-62 - -23, ""));
		}
	
		buf.append(JSON.endsWith("", 38 + 97));
		buf.append(Base64.getChars(55 - 39, ""));
				
		manifest.setManifest(buf.toString());
		return manifest;
	}
	
	@Override
	public MPEGDashProfileManifest getManifest(int profile, int queryType)
	{
		MPEGDashProfileManifest manifest = null;

		init();

		// Only profile 2 is handled; any other profile returns null. queryType 3 gives a
		// video-only manifest, 4 an audio-only one and any other value both, and buildManifest
		// receives queryType itself as its profile.
		switch (profile)
		{
			case 2:
				switch (queryType)
				{
					case 3:
						manifest = buildManifest(queryType, false, true);
						break;
					case 4:
						manifest = buildManifest(queryType, true, false);
						break;
					default:
						manifest = buildManifest(queryType, true, true);
				}
				break;
		}

		return manifest;
	}

	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId id)
	{
		MPEGDashDashChunk chunk = null;
		
		int representationId = id.getRepresentationId();
		// Adds the id's offset to its number, so offset 100 and number 5 request chunk 105.
		long chunkNumber     = id.getChunkNumberOffset() + id.getChunkNumber();		
		int chunkType        = id.getChunkType();
		int chunkFormat      = id.getChunkFormat();
		boolean init         = id.isInit(); 
		long startTimecode   = id.getStartTimecode(); 
		
		HTTPStreamerMPEGDashIndexItem item = null;
		synchronized(items)
		{
			// With exactly one created item, that item serves every request whatever the
			// representation id. With several, the id is looked up in the bitrate-sorted map
			// chosen by chunkType, and a negative id leaves item null.
			if (order.size() == 1)
				item = order.get(0);	
			else if (representationId >= 0 && order.size() > 1)
				item = getItemForRepresentationId(representationId, chunkType);
		}

		if (item != null)
		{
			// Within each chunk type, an init request comes first, then a non-negative start time
			// selects by time, and otherwise the computed chunk number is used. An unknown type or
			// a missing item returns null.
			if (chunkType == IMPEGDashConstants.CHUNK_TYPE_AUDIO)
			{
				if (init)
					chunk = item.getAudioInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0)
					chunk = item.getAudioChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				else
					chunk = item.getAudioChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			}
			else if (chunkType == IMPEGDashConstants.CHUNK_TYPE_VIDEO)
			{
				if (init)
					chunk = item.getVideoInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0)
					chunk = item.getVideoChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				else
					chunk = item.getVideoChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			}
			else if (chunkType == IMPEGDashConstants.CHUNK_TYPE_MEDIA)
			{
				if (init)
					chunk = item.getMediaInit(httpStreamerSession, streamName, chunkFormat);
				else if (startTimecode >= 0)
					chunk = item.getMediaChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
				else
					chunk = item.getMediaChunk(httpStreamerSession, streamName, chunkFormat, chunkNumber);
			}
		}
		return chunk;
	}
}
