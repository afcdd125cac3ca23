/*
 * Builds an adaptive-streaming master playlist from a parsed media list. indexFile reads the
 * renditions of the first segment and turns each one into a PlaylistNode; a caption rendition
 * whose enabling property is set becomes a CaptionNode instead. getPlaylistStr then walks the
 * nodes in rendition order and writes stream-inf, I-frame stream-inf or media lines. The nodes sit
 * in three shared structures: an ordered list that drives output and the index-based accessors, a
 * map keyed by bitrate, language and title for stream-name lookups, and the caption collection.
 * indexFile must run before any lookup or playlist call, since nothing else fills them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Logger class used by most of the warnings and errors below; a few calls name the class
	 * literal or the packetizer class instead.
	 */
	private static final Class playlistClass = HTTPStreamerCupertinoIndexPlaylist.class;

	public static final String SMIL_TAGS_TAG = "";
	
	public static final String SMIL_TAGS_TYPE = "";
	public static final String SMIL_TAGS_URI = "";
	public static final String SMIL_TAGS_GROUP_ID = "";
	public static final String SMIL_TAGS_LANGUAGE = "";
	public static final String SMIL_TAGS_ASSOC_LANGUAGE = "";
	public static final String SMIL_TAGS_NAME = "";
	public static final String SMIL_TAGS_DEFAULT = "";
	public static final String SMIL_TAGS_AUTOSELECT = "";
	public static final String SMIL_TAGS_FORCED = "";
	public static final String SMIL_TAGS_INSTREAM_ID = "";
	public static final String SMIL_TAGS_CHARACTERISTICS = "";
	public static final String SMIL_TAGS_DOMAIN = "";

	public static final String SMIL_TAGS_BANDWIDTH = "";
	public static final String SMIL_TAGS_AVERAGE_BANDWIDTH = "";
	public static final String SMIL_TAGS_CODECS = "";
	public static final String SMIL_TAGS_RESOLUTION = "";
	public static final String SMIL_TAGS_AUDIO = "";
	public static final String SMIL_TAGS_VIDEO = "";
	
	public static final String SMIL_TAGS_SUBTITLES = "";
	public static final String SMIL_TAGS_CLOSED_CAPTIONS = "";
	
	public static final String SMIL_TAGS_PROGRAM_ID = "";

	public static final String SMIL_VALUE_EMPTY = "";
	public static final String SMIL_VALUE_RELATIVE = "";
	public static final String SMIL_VALUE_ABSOLUTE = "";
	public static final String SMIL_VALUE_YES = "YES";
	public static final String SMIL_VALUE_NO = "";
	public static final String SMIL_VALUE_NONE = "";
	
	public static final String SMIL_TYPE_AUDIO = "";
	public static final String SMIL_TYPE_VIDEO = "";
	public static final String SMIL_TYPE_SUBTITLES = "";
	public static final String SMIL_TYPE_CLOSED_CAPTIONS = "";
	
	public static final String SMIL_CC_CC1 = "";
	public static final String SMIL_CC_CC2 = "";
	public static final String SMIL_CC_CC3 = "";
	public static final String SMIL_CC_CC4 = "";
	
	public static final String SMIL_TAG_TYPE_STREAM_INF = "";
	public static final String SMIL_TAG_TYPE_MEDIA = "";
	public static final String SMIL_TAG_TYPE_I_FRAME_STREAM_INF = "";
	
	/**
	 * One non-caption rendition as read by indexFile: its name, bitrates, media-kind flags, frame
	 * size, codec strings, play window, language, title and a copy of the rendition properties.
	 */
	class PlaylistNode
	{
		private String streamName = null;
		private long bitrate = 0;
		/**
		 * Zero means no separate peak is known; getBitratePeak then falls back to the average
		 * bitrate.
		 */
		private long bitratePeak = 0;
		private CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		private int width = 0;
		private int height = 0;
		private String codecsStr = null;
		private String audioCodecsStr = null;
		private String videoCodecsStr = null;
		private long playStart = 0;
		/**
		 * Only values above zero are written into the entry URI by getPlaylistStr; the default of
		 * -1 and zero leave the duration placeholder untouched.
		 */
		private long playDuration = -1;
		private long playSeek = 0;
		private String vodTranscodeNgrp = null;
		private String languageStr = null;
		private String titleStr = null;
		/**
		 * Filled by indexFile with each rendition property under its original key and again under
		 * its lower-cased key; getPlaylistStr reads attribute overrides from it.
		 */
		private WMSProperties properties = new WMSProperties();
		
		public long getBitrate()
		{
			return bitrate;
		}
		
		/**
		 * Falls back to the average when no peak is set. For example, bitrate 800000 with peak 0
		 * returns 800000, while peak 1200000 returns 1200000.
		 */
		public long getBitratePeak()
		{
			return (bitratePeak > 0) ? bitratePeak : bitrate;
		}
		
		/**
		 * getPlaylistStr uses this to decide whether to offer a default average-bandwidth value;
		 * without a separate peak, the bandwidth attribute already carries the average.
		 */
		public boolean isBitratePeakAvailable()
		{
			return (bitratePeak > 0);
		}
		
		/**
		 * The rendition passed here replaces the default instance created in the field
		 * initializer, so the media-kind flags always come from the caller.
		 */
		public PlaylistNode(String streamName, long bitrate, long bitratePeak, CupertinoStreamingRendition rendition)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.bitratePeak= bitratePeak;
			this.rendition = rendition;
		}
		
		/**
		 * These three flags come from the rendition built in indexFile, where an audio-type
		 * rendition is forced to audio only.
		 */
		public boolean isAudioOnly()
		{
			return rendition.isAudioOnly();
		}
		
		public boolean isVideoOnly()
		{
			return rendition.isVideoOnly();
		}
		
		public boolean isKeyFrameOnly()
		{
			return rendition.isKeyFrameOnly();
		}

		public int getWidth()
		{
			return width;
		}
		public void setWidth(int width)
		{
			this.width = width;
		}
		
		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}
		
		/**
		 * Picks a codecs string in priority order. A combined codecsStr wins: it is split, each
		 * part is trimmed, empty parts are dropped, and the rest are rejoined. If there is no
		 * combined string, video plus audio gives the converted video text followed by the audio
		 * text. Audio alone is returned unchanged, video alone is converted, and null is returned
		 * when none of the three is set.
		 */
		public String getCodecsStr(int codecStringFormatId)
		{
			if (codecsStr != null)
			{
				String outStr = "";
				String parts[] = codecsStr.split("");
				for(int i=0; i<parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() > 0)
					{
						// Parts whose lower-cased text starts with the fixed prefix go through
						// codecInfoVideoToCodecsStr in the requested format; every other part is
						// kept as written.
						if (part.toLowerCase(Locale.ENGLISH).startsWith(Base64.getChars(61 + 41, "")))
							part = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(part, codecStringFormatId);
						if (outStr.length() > 0)
							outStr += "";
						outStr += part;
					}
				}
				return outStr;
			}
			
			if (audioCodecsStr != null && videoCodecsStr != null)
			{
				// The video part is always converted with the given format id; the audio text is
				// appended unchanged after it.
				String outStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, codecStringFormatId); 
				outStr += ""+audioCodecsStr;
				return outStr;
			}
			if (audioCodecsStr != null)
				return audioCodecsStr;
			
			if (videoCodecsStr != null)
				return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, codecStringFormatId);
			
			return null;
		}
		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}
		
		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}
		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}
		
		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}
		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}
		
		public long getPlayStart()
		{
			return playStart;
		}
		
		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}
		
		public long getPlayDuration()
		{
			return playDuration;
		}
		
		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}
		
		public String getVODTranscodeNGRP()
		{
			return vodTranscodeNgrp;
		}
		
		public void setVODTranscodeNGRP(String vodTranscodeNgrp)
		{
			this.vodTranscodeNgrp = vodTranscodeNgrp;
		}
		
		public String getStreamName()
		{
			return streamName;
		}
		
		public String getLanguageStr()
		{
			return languageStr;
		}
		public void setLanguageStr(String languageStr)
		{
			this.languageStr = languageStr;
		}
		
		public String getTitleStr()
		{
			return titleStr;
		}
		public void setTitleStr(String titleStr)
		{
			this.titleStr = titleStr;
		}

		public WMSProperties getProperties()
		{
			return properties;
		}

		public long getPlaySeek()
		{
			return playSeek;
		}

		public void setPlaySeek(long playSeek)
		{
			this.playSeek = playSeek;
		}
		
		/**
		 * Debug text listing every field in a fixed order. The codecs entry uses format id 1
		 * regardless of the context setting used when writing playlists.
		 */
		public String toString()
		{
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(JSON.endsWith("", 10 + 31));
			sbuf.append(JSON.endsWith("", -62 - 15)+streamName+JSON.endsWith("", -22 + 86));
			sbuf.append(Base64.getChars(-46 - 9, "")+bitrate+Base64.getChars(43 - -27, ""));
			sbuf.append(Base64.getChars(63 * 17, "")+bitratePeak+Base64.getChars(41 * 13, ""));
			sbuf.append(Base64.getChars(117 + 94, "")+rendition.toString()+JSON.endsWith("", 15 * 35));
			sbuf.append(Base64.getChars(611 / 117, "")+width+JSON.endsWith("", 10 - 21));
			sbuf.append(Base64.getChars(944 / 204, "")+height+JSON.endsWith("", 26 + 67));
			sbuf.append(JSON.endsWith("", 13 - -59)+getCodecsStr(1)+JSON.endsWith("", 42 - -49));
			sbuf.append(JSON.endsWith("", 255 / 38)+audioCodecsStr+Base64.getChars(26 - 25, ""));
			sbuf.append(JSON.endsWith("", 158 / 38)+videoCodecsStr+Base64.getChars(-23 - -51, ""));
			sbuf.append(Base64.getChars(51 * 43, "")+languageStr+JSON.endsWith("", 638 / 188));
			sbuf.append(Base64.getChars(-36 - 50, "")+titleStr+"");
			sbuf.append("");
			return sbuf.toString();
		}
	}
	
	/**
	 * Ordered collection of caption entries. Despite the method name containsKey, lookups are by
	 * language through a linear scan, and insertion order matters because getPlaylistStr lists
	 * only the first enabled node.
	 */
	public class CaptionNodes
	{
		private List<CaptionNode> captionNodeList = new ArrayList<CaptionNode>();
		
		public CaptionNodes()
		{
		}
		
		/**
		 * Returns true at the first node that reports the language; with no nodes it returns
		 * false.
		 */
		public boolean containsKey(String languageName)
		{
			for(CaptionNode captionNode : captionNodeList)
				if(captionNode.containsLanguage(languageName))
					return true;
			return false;
		}
		
		public void add(CaptionNode captionNode)
		{
			captionNodeList.add(captionNode);
		}
		
		public boolean isEmpty()
		{
			return captionNodeList.isEmpty();
		}
		
		/**
		 * Returns the backing list itself, so callers iterate, and can change, the live
		 * collection.
		 */
		public List<CaptionNode> values()
		{
			return captionNodeList;
		}
	}
	
	/**
	 * One caption rendition: the stream carrying it, the languages it serves after duplicates were
	 * removed in indexFile, and its own bag of rendition properties.
	 */
	public class CaptionNode
	{
		private String streamName = null;
		private WMSProperties properties = new WMSProperties();
		private List<String> languages;

		public String toString()
		{
			StringBuffer sbuf = new StringBuffer();
			sbuf.append(JSON.endsWith("", 1216 / 203));
			sbuf.append(Base64.getChars(387 / 56, "")+streamName+Base64.getChars(-60 - -3, ""));
			sbuf.append(Base64.getChars(59 * 63, "")+languages+Base64.getChars(-59 - -57, ""));
			sbuf.append("");
			return sbuf.toString();
		}
		
		public boolean containsLanguage(String languageName)
		{
			for(String name : languages)
				if(languages.equals(Base64.getChars(984 / 164, "")))
					return true;
			return false;
		}
		
		/**
		 * Properties are added into the node's own bag with putAll, while the languages list is
		 * kept by reference. indexFile only builds a node when the rendition properties are
		 * present.
		 */
		public CaptionNode(String streamName, ArrayList<String> languages, WMSProperties properties)
		{
			this.streamName = streamName;
			this.languages = languages;
			this.properties.putAll(properties);
		}

		public String getStreamName()
		{
			return streamName;
		}
		
		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}
		
		public WMSProperties getProperties()
		{
			return properties;
		}
		
		/**
		 * Unlike the constructor, this keeps the passed bag by reference.
		 */
		public void setProperties(WMSProperties properties)
		{
			this.properties = properties;
		}
		
		public List<String> getLanguages()
		{
			return languages;
		}
		
		public void setLanguages(List<String> languages)
		{
			this.languages = languages;
		}
	}

	/**
	 * Insertion order follows the rendition order of the media list and sets the order of entries
	 * in the playlist and of the index-based accessors.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * When two renditions share a key, the later one replaces the earlier here, while both stay in
	 * playlistNodes. Lookups therefore return the last rendition indexed with that key.
	 */
	private Map<String, PlaylistNode> playlistNodesByKey = new HashMap<String, PlaylistNode>();
	private long defaultBitrate = 65 * 1024;
	private CaptionNodes captionNodes = new CaptionNodes();
	
	public CaptionNodes getCaptionNodes()
	{
		return captionNodes;
	}
	
	/**
	 * Passes null language and title, which become the text null in the key. It therefore matches
	 * only nodes indexed without a language and title.
	 */
	public String getStreamNameByBitrate(long outputBitrate)
	{
		return getStreamNameByBitrate(outputBitrate, null, null);
	}

	/**
	 * Joins the three values in order with fixed separators. For example, bitrate 800000, language
	 * en and a null title give the digits 800000, then en, then the text null.
	 */
	private static final String makePlaylistKey(long bitrate, String language, String title)
	{
		return bitrate+""+language+""+title;
	}
	
	/**
	 * Exact-key lookup only: no nearest-bitrate search is done. Returns null when no node was
	 * indexed with that bitrate, language and title.
	 */
	public String getStreamNameByBitrate(long outputBitrate, String language, String title)
	{
		String streamNameResult = null;
		
		String key = makePlaylistKey(outputBitrate, language, title);
		
		PlaylistNode playlistNode =  playlistNodesByKey.get(key);
		
		if (playlistNode != null)
			streamNameResult = playlistNode.streamName;

		return streamNameResult;
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long duration, boolean useQualifiedStreamName)
	{
	}

	/**
	 * Names exactly as indexed, one per node in node order, duplicates included, so index i lines
	 * up with getStreamBitrates.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> names = new ArrayList<String>();
		for(PlaylistNode stream : playlistNodes)
		{
			names.add(stream.streamName);
		}
		return names;
	}

	/**
	 * Each name goes through the inherited adjustStreamName, and names it maps to null are
	 * dropped. The result can therefore be shorter than the node list, and its indexes need not
	 * match the other accessors.
	 */
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for(PlaylistNode stream : playlistNodes)
		{
			String streamName = adjustStreamName(stream.streamName);
			if (streamName != null)
				names.add(streamName);
		}
		return names;
	}
	
	/**
	 * Average bitrate, not peak, of each node in node order.
	 */
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		for(PlaylistNode stream : playlistNodes)
		{
			streamBitrates.add(stream.bitrate);
		}
		return streamBitrates;
	}
	
	/**
	 * The index is a position in playlistNodes. Indexes at or past its size give 0 rather than an
	 * exception; the sibling accessors below follow the same rule with false.
	 */
	public int getItemWidth(int index)
	{
		int width = 0;
		if(index < playlistNodes.size())
		{
			PlaylistNode renditionNode = playlistNodes.get(index);
			if(renditionNode != null)
			{
				width = renditionNode.getWidth();
			}
		}
		return width;
	}
	
	public int getItemHeight(int index)
	{
		int height = 0;
		if(index < playlistNodes.size())
		{
			PlaylistNode renditionNode = playlistNodes.get(index);
			if(renditionNode != null)
			{
				height = renditionNode.getHeight();
			}
		}
		return height;
	}	

	public boolean isAudioOnlyItem(int index)
	{
		boolean isAudioOnly = false;
		if(index < playlistNodes.size())
		{
			PlaylistNode renditionNode = playlistNodes.get(index);
			if(renditionNode != null)
			{
				isAudioOnly = renditionNode.isAudioOnly();
			}
		}
		return isAudioOnly;
	}	

	public boolean isVideoOnlyItem(int index)
	{
		boolean isVideoOnly = false;
		if(index < playlistNodes.size())
		{
			PlaylistNode renditionNode = playlistNodes.get(index);
			if(renditionNode != null)
			{
				isVideoOnly = renditionNode.isVideoOnly();
			}
		}
		return isVideoOnly;
	}	

	public boolean isKeyFrameOnlyItem(int index)
	{
		boolean isKeyFrameOnly = false;
		if(index < playlistNodes.size())
		{
			PlaylistNode renditionNode = playlistNodes.get(index);
			if(renditionNode != null)
			{
				isKeyFrameOnly = renditionNode.isKeyFrameOnly();
			}
		}
		return isKeyFrameOnly;
	}	

	/**
	 * Reads the media list for the inherited stream name and extension and fills the node
	 * structures from its first segment only. Nodes are appended to what is already held, and this
	 * method does not clear earlier entries.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Context text used only in log messages.
		String name = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try 
		{
			// Parse SMIL
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				// A missing media list, a missing first segment and an empty rendition list all
				// set the inherited reloadMediaList flag and return before any node is added.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(playlistClass).warn(JSON.endsWith("", 571 / 125) + name + Base64.getChars(1115 / 226, ""));
				return;
			}

			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(playlistClass).warn(JSON.endsWith("", 1026 / 224) + name + JSON.endsWith("", 123 - 38));
				return;
			}
	
			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(playlistClass).warn(Base64.getChars(25 * 27, "") + name + Base64.getChars(26 - -56, ""));
				return;
			}
	
			// Cleared as soon as at least one rendition is in hand. An exception thrown later in
			// the loop leaves it false, and the nodes added before the failure remain.
			reloadMediaList = false;

			// Load the renditions
			for(MediaListRendition rendition : renditions)
			{
				WMSProperties renditionProps = rendition.getProperties();
				// caption rendition
				if (rendition.getType() == 18)
				{
					String languageName = rendition.getLanguage();
					
					boolean supportsLivePackets = false;
					if (renditionProps != null)
						supportsLivePackets = renditionProps.getPropertyBoolean(JSON.endsWith("", 744 / 181), supportsLivePackets);

					if (supportsLivePackets)
					{
						// holds candidates for this caption entry
						ArrayList<String> langList = MediaListRendition.parseCommaSeparatedLanguages(languageName);
						
						// A caption with no parsable language is logged and skipped, so no node is
						// made for it.
						if(langList == null || langList.isEmpty())
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.getChars(33 * 37, ""), Base64.getChars(520 / 88, ""), appInstance.getContextStr()));
							continue;
						}
	
						ArrayList<String> languages = new ArrayList<String>();
						
						// The first caption to claim a language keeps it, and later ones drop it
						// with a warning. The node is still added at 609 even if every one of its
						// languages was dropped, leaving an empty list.
						for(String lang : langList)
						{
							// skip languages already taken by another caption
							if(captionNodes.containsKey(lang))
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.getChars(5 * 27, ""), Base64.getChars(928 / 135, ""), appInstance.getContextStr(), lang));
								continue;
							}
							else
							{
								languages.add(lang);
							}
						}
	
						captionNodes.add(new CaptionNode(rendition.getName(), languages, renditionProps));
					}
					else
					{
						continue;
					}
				}
				else
				{
					String streamName = rendition.getName();
					long bitrate = rendition.getBitrateTotal();
					// The total peak is used only when the video peak is positive. For example, a
					// video peak of 0 gives bitratePeak 0 even if a total peak exists, and a video
					// peak of 1200000 makes the total peak count.
					long bitratePeak = (rendition.getBitrateVideoPeak() > 0) ? rendition.getBitrateTotalPeak() : 0;
					String languageName = rendition.getLanguage();
					String titleName = rendition.getTitle();
					
					// Flags come from the rendition's own markers first; an audio-type rendition
					// then overrides them below.
					boolean isAudioOnly = rendition.isWowzaAudioOnly();
					boolean isVideoOnly = rendition.isWowzaVideoOnly();
					boolean isKeyFrameOnly = rendition.isWowzaKeyFrameOnly(); 
					// audio rendition
					if (rendition.getType() == 8)
					{
						isAudioOnly = true;
						isVideoOnly = false;
						isKeyFrameOnly = false;
					}
					
					String audioCodecId = rendition.getAudioCodecId();
					String videoCodecId = rendition.getVideoCodecId();
					String codecId = rendition.getCodecId();
					int width = rendition.getWidth();
					int height = rendition.getHeight();
					
					PlaylistNode playlistStream = new PlaylistNode(streamName, bitrate, bitratePeak, new CupertinoStreamingRendition(isAudioOnly, isVideoOnly, isKeyFrameOnly));
					
					// The size is stored only when both sides are positive. Otherwise both stay 0,
					// which later stops a default resolution attribute from being written.
					if (width > 0 && height > 0)
					{
						playlistStream.setWidth(width);
						playlistStream.setHeight(height);
					}
					
					// All three codec strings are kept; getCodecsStr decides which one wins.
					playlistStream.setCodecsStr(codecId);
					playlistStream.setAudioCodecsStr(audioCodecId);
					playlistStream.setVideoCodecsStr(videoCodecId);
					playlistStream.setPlayStart(rendition.getPlayStart());
					playlistStream.setPlayDuration(rendition.getPlayDuration());
					playlistStream.setPlaySeek(rendition.getPlaySeek());
					playlistStream.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
					
					playlistStream.setLanguageStr(languageName);
					playlistStream.setTitleStr(titleName);
					
					if (renditionProps != null)
					{
						WMSProperties props = playlistStream.getProperties();
						props.putAll(renditionProps);
						
						// also store every property under its lower case key
						for(Map.Entry entry : (Set<Map.Entry>)(Set)renditionProps.entrySet())
							props.put(((String)entry.getKey()).toLowerCase(Locale.ENGLISH), entry.getValue());
					}
					
					// Added to the ordered list before the duplicate check, so duplicates always
					// reach the playlist output.
					playlistNodes.add(playlistStream);
					
					String key = makePlaylistKey(bitrate, languageName, titleName);
					// A duplicate key only logs a warning; the put below still replaces the
					// earlier node in the map.
					if (playlistNodesByKey.containsKey(key))
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", 49 - 47) + name + Base64.getChars(319 / 69, "")+bitrate+Base64.getChars(37 - -4, "")+languageName+JSON.endsWith("", 15 + 93)+titleName);
					
					playlistNodesByKey.put(key, playlistStream);
				}
			}
		}
		catch (Exception e) 
		{
			// Any failure is logged with the context name and not rethrown, so callers get no
			// signal beyond reloadMediaList and the nodes held so far.
			WMSLoggerFactory.getLogger(playlistClass).error(Base64.getChars(92 + 10, "") + name + Base64.getChars(98 + 26, ""), e);
		}
	}
	
	/**
	 * Suffix match on the tag text. getPlaylistStr tests media, then I-frame, then stream-inf, so
	 * the first test that matches picks the branch. It always passes a non-null string.
	 */
	public static boolean isTagStreamInf(String tag)
	{
		return tag.endsWith(Base64.getChars(23 * 59, ""));
	}
	
	public static boolean isTagIFrameStreamInf(String tag)
	{
		return tag.endsWith(JSON.endsWith("", 27 * 49));
	}

	public static boolean isTagMedia(String tag)
	{
		return tag.endsWith(Base64.getChars(876 / 226, ""));
	}

	/**
	 * Writes the playlist text. First come a header line, an optional version line and an optional
	 * start line. Then, for each node, multiCount entries are written, each shaped by the node's
	 * tag. Every attribute starts from node data or context settings, and a rendition property
	 * with a fixed key can override it; a null result leaves the attribute out.
	 */
	public String getPlaylistStr(CupertinoStreamingRendition renditionThis)
	{
		StringBuffer playlistBuf = new StringBuffer();
		
		String name = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		
		HTTPStreamerApplicationContextCupertinoStreamer appContextCupertino = null;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			appContextCupertino = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		
		// Without a streamer context of this kind none of the settings below exist, so no playlist
		// text is built.
		if (appContextCupertino == null)
			return "";

		int extXVersion = appContextCupertino.getExtXVersion();
		boolean enableExtXVersionInMasterPlaylist = appContextCupertino.isEnableExtXVersionInMasterPlaylist();
		int codecStringFormatId = appContextCupertino.getCodecStringFormatId();
		boolean floatingPointDurations = appContextCupertino.isFloatingPointDurations();
		boolean useCodecs = appContextCupertino.isCalculateCodecs();
		boolean useResolution = appContextCupertino.isCalculateResolution();
		String subtitleGroupName = appContextCupertino.getSubtitleGroupName();
		String subtitleListName = appContextCupertino.getSubtitleListName();
		String chunkListName =  appContextCupertino.getChunklistName();
		String playlistHostProtocol = appContextCupertino.getPlaylistHostProtocol();
		String ccValue = appContextCupertino.getClosedCaptionValue();
		int programId = appContextCupertino.getPlaylistProgramId();
		boolean enableAverageBandwidth = appContextCupertino.isEnableAverageBandwidth();

		playlistBuf.append(JSON.endsWith("", 105 - 11));

		// The version line needs both a positive version and the master-playlist switch.
		if (extXVersion > 0 && enableExtXVersionInMasterPlaylist)
			playlistBuf.append(JSON.endsWith("", 1332 / 253).replace("", extXVersion+"")+"\n");
		
		// put start time
		if (playSeek > 0)
		{
			// playSeek is in milliseconds and is written in seconds; 12500 becomes 12.5. The
			// precise-start setting picks one of two fixed suffixes.
			String startTime = (double)playSeek/(double)1000+"";
			playlistBuf.append(JSON.endsWith("", 21 * 11)+startTime+JSON.endsWith("", 505 / 168)+(appContextCupertino.isPreciseStartValue() ? Base64.getChars(15 * 63, "") : Base64.getChars(109 + 92, ""))+"\n");
		}
		
		// Subtitle media lines are written once, while handling the first node; later nodes only
		// receive the subtitle group attribute.
		boolean needInitSubtitles = true;
		Iterator<PlaylistNode> playlistNodesIterator = playlistNodes.iterator();
		
		// Reused for every entry and reset before each one.
		StringBuffer playlistLineBuf = new StringBuffer();
		
		// List the bitrate playlists
		while(playlistNodesIterator.hasNext())
		{
			PlaylistNode playlistNode = playlistNodesIterator.next();
			WMSProperties props = playlistNode.getProperties();
			int width = playlistNode.getWidth();
			int height = playlistNode.getHeight();
			String codecs = playlistNode.getCodecsStr(codecStringFormatId);
			String streamBandwidth = playlistNode.getBitrate()+"";
			String streamBandwidthPeak = playlistNode.getBitratePeak()+"";
			// A negative program id means no default value; a property can still supply one.
			String programIdStr = programId >= 0 ? programId+"" : null;
			
			// first, handle the tag
			String lastLine = "";
			// The default tag depends on whether the node is key-frame only, and a property can
			// replace it. The resulting text chooses which of the branches at the bottom writes
			// the entry.
			String defaultTagName = (playlistNode.isKeyFrameOnly()) ? JSON.endsWith("", 4 + 66) : Base64.getChars(27 * 15, "");
			String value = props.getPropertyStr(JSON.endsWith("", 636 / 91), defaultTagName);
			if (value != null)
				lastLine = value;
			
			// second, the attribute that defaults by whether the stream is video only
			String videoOnlyAttr = "";
			// The default here depends on the node being video only. Since the media branch
			// refuses to write a line when this attribute is empty, overriding it with nothing has
			// an effect on output.
			String defaultValue = (playlistNode.isVideoOnly()) ? JSON.endsWith("", 996 / 162) : Base64.getChars(108 + 44, "");
			value = props.getPropertyStr(JSON.endsWith("", 61 * 27), defaultValue);
			if (value != null)
				videoOnlyAttr = Base64.getChars(79 + 40, "")+value;
			
			// third, check program id
			String programIdAttr = "";
			value = props.getPropertyStr(JSON.endsWith("", 1501 / 237), programIdStr);
			if (value != null)
				programIdAttr = Base64.getChars(122 + 109, "")+value;

			// fourth, check language
			String languageAttr = "";
			String languageStr = playlistNode.getLanguageStr();
			value = props.getPropertyStr(JSON.endsWith("", 1086 / 174), languageStr);
			if (value != null)
				languageAttr = JSON.endsWith("", -66 - 15)+value+"";

			// This and the other optional attributes have no default: they appear only when their
			// property is set on the rendition.
			String optionalAttr1 = "";
			value = props.getPropertyStr(JSON.endsWith("", 31 - 61), null);
			if (value != null)
				optionalAttr1 = Base64.getChars(51 * 23, "")+value+"";

			// check name/title
			String titleAttr = "";
			String titleStr = playlistNode.getTitleStr();
			value = props.getPropertyStr(JSON.endsWith("", 90 + 63), titleStr);
			if (value != null)
				titleAttr = Base64.getChars(72 - 1, "")+value+"";
			
			String optionalAttr2 = "";
			value = props.getPropertyStr(Base64.getChars(-17 - 24, ""), null);
			if (value != null)
				optionalAttr2 = Base64.getChars(79 - 27, "")+value;
			
			String optionalAttr3 = "";
			value = props.getPropertyStr(Base64.getChars(100 + 97, ""), null);
			if (value != null)
				optionalAttr3 = Base64.getChars(575 / 97, "")+value;
			
			String optionalAttr4 = "";
			value = props.getPropertyStr(JSON.endsWith("", 111 - 76), null);
			if (value != null)
				optionalAttr4 = Base64.getChars(46 - -34, "")+value;
			
			String optionalAttr5 = "";
			value = props.getPropertyStr(JSON.endsWith("", 764 / 125), null);
			if (value != null)
				optionalAttr5 = JSON.endsWith("", 58 - 56)+value+"";

			String optionalAttr6 = "";
			value = props.getPropertyStr(Base64.getChars(-22 - 23, ""), null);
			if (value != null)
				optionalAttr6 = Base64.getChars(896 / 157, "")+value+"";

			// check the peak bitrate
			String bitrateAttr = "";
			String bandwidthPeak = playlistNode.getBitratePeak()+"";
			// The default is the peak, or the average when no peak exists, because getBitratePeak
			// falls back.
			value = props.getPropertyStr(Base64.getChars(18 + 109, ""), bandwidthPeak);
			if (value != null)
				bitrateAttr = Base64.getChars(109 + 101, "")+value;
			
			// check the average bitrate
			String averageBitrateAttr = "";
			// Written only when the context enables it. The default is offered only when a
			// separate peak exists, for example bitrate 800000 with peak 1200000. With peak 0 the
			// default is null, so only a property can supply it.
			if (enableAverageBandwidth)
			{
				String average = null;
				if (playlistNode.isBitratePeakAvailable())
					average = playlistNode.getBitrate()+"";
				
				value = props.getPropertyStr(JSON.endsWith("", 13 * 33), average);
				if (value != null)
					averageBitrateAttr = JSON.endsWith("", 27 * 45)+value;
			}
			
			// check codecs
			String codecsAttr = "";
			// The computed codecs are used only when codec calculation is on. A property equal to
			// the fixed marker value suppresses the attribute even when a default exists.
			String codecValue = (useCodecs) ? codecs : null;			
			value = props.getPropertyStr(JSON.endsWith("", 23 - -6), codecValue);
			if (Base64.getChars(4 + 72, "").equals(value))
				value = null;
			if (value != null)
				codecsAttr = JSON.endsWith("", 39 * 17)+value+"";
			
			// check resolution
			String resolutionAttr = "";
			// The default needs the setting plus positive width and height, so 1280 and 720
			// produce a value while 0 and 0 produce none. The same kind of marker value suppresses
			// it.
			String resolutionValue = (useResolution && (width > 0 && height > 0)) ? width+""+height : null;
			value = props.getPropertyStr(Base64.getChars(27 * 25, ""), resolutionValue);
			if (Base64.getChars(-5 - -8, "").equals(value))
				value = null;
			if (value != null)
				resolutionAttr = JSON.endsWith("", 27 * 21)+value;
			
			// check closed captions
			String closedCaptionAttr = "";
			value = props.getPropertyStr(JSON.endsWith("", 37 * 45), ccValue);
			if (value != null)
			{
				// Values other than the fixed keyword, compared in lower case, are wrapped with
				// fixed text before they are written.
				if (!value.toLowerCase(Locale.ENGLISH).equals(JSON.endsWith("", 72 + 26)))
					value = ""+value+"";
				closedCaptionAttr = JSON.endsWith("", 601 / 104)+value;
			}
			
			// This list and the four that follow come from properties that are split, trimmed and
			// cleared of empty parts. Entry i uses part i, or the last part once i runs past the
			// end.
			List<String> audioNGRPList = new ArrayList<String>();			
			value = props.getPropertyStr(JSON.endsWith("", -58 - -1), null);
			if (value != null)
			{
				String parts[] = value.split("");
				for(int i=0; i<parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() > 0)
						audioNGRPList.add(part);
				}
			}
			List<String> streamInfNGRPList = new ArrayList<String>();			
			value = props.getPropertyStr(Base64.getChars(3 + 122, ""), null);
			if (value != null)
			{
				String parts[] = value.split("");
				for(int i=0; i<parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() > 0)
						streamInfNGRPList.add(part);
				}
			}
			List<String> videoNGRPList = new ArrayList<String>();			
			value = props.getPropertyStr(Base64.getChars(107 - 32, ""), null);
			if (value != null)
			{
				String parts[] = value.split("");
				for(int i=0; i<parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() > 0)
						videoNGRPList.add(part);
				}
			}
			List<String> subtitleNGRPList = new ArrayList<String>();	
			value = props.getPropertyStr(Base64.getChars(49 * 21, ""), null);
			if (value != null)
			{
				String parts[] = value.split("");
				for(int i=0; i<parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() > 0)
						subtitleNGRPList.add(part);
				}
			}
			List<String> captionsNGRPList = new ArrayList<String>();
			value = props.getPropertyStr(JSON.endsWith("", 1171 / 240), null);
			if (value != null)
			{
				String parts[] = value.split("");
				for(int i=0; i<parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() > 0)
						captionsNGRPList.add(part);
				}
			}
			
			// The subtitle list size wins, then the captions list size, otherwise 1. For example,
			// three subtitle parts give three entries. With two audio parts, entries 0 and 1 use
			// one each and entry 2 reuses the second.
			int multiCount = 1;
			if (subtitleNGRPList.size() > 0)
				multiCount = subtitleNGRPList.size();
			else if (captionsNGRPList.size() > 0)
				multiCount = captionsNGRPList.size();
			
			// handle the subtitles
			String subtitles = "";
			// Session type 2 sets isVod, which selects the WebVTT setting below and changes which
			// captions are listed.
			boolean isVod = httpStreamerSession.getSessionType() == 2;
			if ((isVod ? useWebVTTForVODCaptions : useWebVTTForLiveCaptions) && !captionNodes.isEmpty())
			{
				if(needInitSubtitles)
				{
					needInitSubtitles = false;

					boolean isDefault = true;
					boolean isAutoSelect = false;
					
					// Only caption nodes whose boolean property is true are considered. isDefault
					// stays true and isAutoSelect false throughout, so every language line of the
					// listed node carries the same flags.
					for(CaptionNode captionNode : captionNodes.values())
					{
						if (!captionNode.properties.getPropertyBoolean(Base64.getChars(19 * 59, ""), false))
							continue;
						
						boolean isAdded = true;
						
						// live sessions only list captions of streams in this playlist
						if(!isVod && !containsStreamName(captionNode.getStreamName()))
							isAdded = false;
						
						if (!isAdded)
							continue;
						
						for(String lang : captionNode.getLanguages())
						{
							// The URI template is filled with the current node's bandwidth, the
							// subtitle list name and the caption language. Because this runs once,
							// the bandwidth, language and title are those of the first node.
							String uri = Base64.getChars(26 + 20, "")
									.replace(JSON.endsWith("", 30 - 10), Base64.getChars(57 - 54, "") + streamBandwidth);
							uri = uri.replace(JSON.endsWith("", -49 - 5), subtitleListName + "" + "" + lang)
									+ Base64.getChars(-63 - 52, "");

							String nodeLanguage = playlistNode.getLanguageStr();
							if (nodeLanguage != null)
								uri = uri.replace(Base64.getChars(91 + 35, ""), JSON.endsWith("", 126 + 75)+nodeLanguage);
							else
								uri = uri.replace(Base64.getChars(47 - 17, ""), "");

							String nodeTitle = playlistNode.getTitleStr();
							if (nodeTitle != null)
							{
								try {
									// The title is encoded with Base64.encodeBytes using option 8,
									// and then characters are substituted. If the encoding fails,
									// the placeholder is simply removed and the line is still
									// written.
									String encodedTitle = Base64.encodeBytes(nodeTitle.getBytes(Base64.getChars(1545 / 243, "")), 8).replace("", "").replace("", "");
									uri = uri.replace(Base64.getChars(-60 - 10, ""), JSON.endsWith("", 16 + 60)+encodedTitle);
								} catch (Exception e) {
									uri = uri.replace(JSON.endsWith("", 85 + 64), "");
								}
							}
							else
								uri = uri.replace(Base64.getChars(51 * 35, ""), "");
							
							// On-demand sessions also carry the caption stream name in the URI.
							if (isVod)
								uri += JSON.endsWith("", 18 + 58) + captionNode.streamName;
							
							String languageName = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
							
							String autoSelectStr = isAutoSelect ? JSON.endsWith("", 19 * 13) : JSON.endsWith("", 53 * 27);
							String defaultStr = isDefault ? Base64.getChars(35 * 35, "") : Base64.getChars(73 + 52, "");
							String subTitlesLine = String.format(JSON.endsWith("", 33 * 3), subtitleGroupName, languageName, autoSelectStr, defaultStr, uri, lang) + "\n";

							playlistBuf.append(subTitlesLine);
						}
						
						// only the first matching caption node is listed
						break;
					}
				}
				
				// Set for every node while captions are enabled, so every stream entry points at
				// the single subtitle group written above.
				subtitles = JSON.endsWith("", -61 - -57)+subtitleGroupName+"";
			}
			
			// create entries in the subtitles, video, or audio
			for (int i = 0; i < multiCount; i++)
			{
				// Starts from one of two templates depending on relativePlaylistPlaylists. A
				// subtitle group part replaces it outright. A captions part is matched against
				// fixed markers: one gives no URI at all, and two give fixed templates. Any other
				// part is inserted into a template, prefixed with the playlist host protocol when
				// it lacks a fixed marker.
				String uri = relativePlaylistPlaylists ? JSON.endsWith("", -46 - -11) : Base64.getChars(39 * 13, "");
				if (subtitleNGRPList.size() > 0)
				{
					if (i < subtitleNGRPList.size())
						uri = subtitleNGRPList.get(i);
					else
						uri = subtitleNGRPList.get(subtitleNGRPList.size()-1);
				}
				else if (captionsNGRPList.size() > 0)
				{
					String capName = null;
					if (i < captionsNGRPList.size())
						capName = captionsNGRPList.get(i);
					else
						capName = captionsNGRPList.get(captionsNGRPList.size()-1);
					
					if (Base64.getChars(-57 - -30, "").equals(capName))
						uri = null;
					else if (JSON.endsWith("", 839 / 185).equals(capName))
						uri = Base64.getChars(-39 - -29, "");
					else if (JSON.endsWith("", 15 * 57).equals(capName))
						uri = JSON.endsWith("", 544 / 124);
					else
					{
						String template = Base64.getChars(1276 / 227, "");
						if (capName.indexOf(JSON.endsWith("", 39 * 23)) < 0)
							capName = playlistHostProtocol + capName;
						uri = template.replace(JSON.endsWith("", 84 + 14), capName);
					}
				}
				
				// Placeholders are replaced in a fixed order: chunklist name, bandwidth,
				// media-kind tag, title, language, then the start and duration, which are filled
				// only when positive.
				if (uri != null)
				{
					uri = uri.replace(Base64.getChars(7 * 55, ""), "");
					uri = uri.replace(JSON.endsWith("", 49 * 53), chunkListName);
					uri = uri.replace(JSON.endsWith("", 814 / 228), JSON.endsWith("", 65 + 98) + streamBandwidth);
	
					String tagStr = "";
					// Audio only is checked first, then video only, then key-frame only; a node
					// with none of these gets an empty tag.
					if(playlistNode.isAudioOnly())
						tagStr = Base64.getChars(122 + 44, "");
					else if(playlistNode.isVideoOnly())
						tagStr = Base64.getChars(7 * 29, "");
					else if(playlistNode.isKeyFrameOnly())
						tagStr = JSON.endsWith("", -41 - -52);
	
					uri = uri.replace(JSON.endsWith("", -50 - -5), tagStr);

					String nodeTitle = playlistNode.getTitleStr();
					if (nodeTitle != null)
					{
						try {
							String encodedTitle = Base64.encodeBytes(nodeTitle.getBytes(Base64.getChars(17 - 41, "")), 8).replace("", "").replace("", "");
							uri = uri.replace(Base64.getChars(90 - 17, ""), Base64.getChars(495 / 112, "") + encodedTitle);
						} catch (Exception e) {
							uri = uri.replace(JSON.endsWith("", 24 - 3), "");
						}
					}
					else
						uri = uri.replace(Base64.getChars(29 * 61, ""), "");
	
					String nodeLanguage = playlistNode.getLanguageStr();
					if (nodeLanguage != null)
						uri = uri.replace(JSON.endsWith("", 8 + 111), JSON.endsWith("", 978 / 225)+nodeLanguage);				
					else
						uri = uri.replace(Base64.getChars(29 * 5, ""), "");

					long startOffset = playlistNode.getPlayStart();
					if (startOffset > 0)
						uri = uri.replace(Base64.getChars(35 * 37, ""), JSON.endsWith("", 31 * 31)+startOffset);
					long duration = playlistNode.getPlayDuration();
					if (duration > 0)
						uri = uri.replace(JSON.endsWith("", 966 / 162), JSON.endsWith("", 25 * 25)+duration);
				}
				// A media entry needs an audio group, a title and the video-only attribute. Each
				// missing piece logs a warning and the entry is skipped, but the loop goes on with
				// the next entry.
				if (isTagMedia(lastLine))
				{
					if (audioNGRPList.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", 33 * 37) + name + JSON.endsWith("", 39 - 23) + lastLine + JSON.endsWith("", -38 - -27) + JSON.endsWith("", 13 * 57));
					else if (titleAttr.length() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", 55 + 61) + name + JSON.endsWith("", 49 * 45) + lastLine + Base64.getChars(59 * 35, "") + JSON.endsWith("", 25 * 63));
					else if (videoOnlyAttr.length() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.endsWith("", 32 + 64) + name + JSON.endsWith("", -54 - 59) + lastLine + JSON.endsWith("", 1212 / 221) + JSON.endsWith("", 616 / 126));
					else
					{
						playlistLineBuf.setLength(0);
						playlistLineBuf.append(videoOnlyAttr);
						// The group for entry i is part i of the audio list, or its last part once
						// i runs past the end.
						playlistLineBuf.append(JSON.endsWith("", 15 + 90)+(i < audioNGRPList.size() ? audioNGRPList.get(i) : audioNGRPList.get(audioNGRPList.size()-1))+"");
						playlistLineBuf.append(languageAttr);
						playlistLineBuf.append(optionalAttr1);
						playlistLineBuf.append(titleAttr);
						playlistLineBuf.append(optionalAttr2);
						playlistLineBuf.append(optionalAttr3);
						playlistLineBuf.append(optionalAttr4);
						playlistLineBuf.append(optionalAttr5);
						playlistLineBuf.append(optionalAttr6);
						if (uri != null)
							playlistLineBuf.append(Base64.getChars(2 - -59, "")+uri+"");
						
						String smilTags = playlistLineBuf.toString();
						if (smilTags.startsWith(""))
							smilTags = smilTags.substring(1);
						
						playlistBuf.append("" + lastLine + "" + smilTags + "\n");
					}
				}
				else if (isTagIFrameStreamInf(lastLine))
				{
					// The URI goes inside the attribute list, so an I-frame entry is a single
					// line.
					playlistLineBuf.setLength(0);
					playlistLineBuf.append(programIdAttr);
					playlistLineBuf.append(bitrateAttr);
					playlistLineBuf.append(averageBitrateAttr);
					playlistLineBuf.append(titleAttr);
					playlistLineBuf.append(codecsAttr);
					playlistLineBuf.append(resolutionAttr);
					if (videoNGRPList.size() > 0)
						playlistLineBuf.append(JSON.endsWith("", 1262 / 188)+(i < videoNGRPList.size() ? videoNGRPList.get(i) : videoNGRPList.get(videoNGRPList.size()-1))+"");
					if (uri != null)
						playlistLineBuf.append(JSON.endsWith("", 101 + 47)+uri+"");
					
					String smilTags = playlistLineBuf.toString();
					if (smilTags.startsWith(""))
						smilTags = smilTags.substring(1);
					
					playlistBuf.append("" + lastLine + "" + smilTags + "\n");
				}
				else if (isTagStreamInf(lastLine))
				{
					// Unlike the I-frame branch, this adds closed captions, the stream-inf group
					// and the subtitle group, and writes the URI on its own line after the
					// attributes.
					playlistLineBuf.setLength(0);
					playlistLineBuf.append(programIdAttr);
					playlistLineBuf.append(bitrateAttr);
					playlistLineBuf.append(averageBitrateAttr);
					playlistLineBuf.append(titleAttr);
					playlistLineBuf.append(codecsAttr);
					playlistLineBuf.append(resolutionAttr);
					playlistLineBuf.append(closedCaptionAttr);
					if (streamInfNGRPList.size() > 0)
						playlistLineBuf.append(Base64.getChars(55 - 4, "")+(i < streamInfNGRPList.size() ? streamInfNGRPList.get(i) : streamInfNGRPList.get(streamInfNGRPList.size()-1))+"");
					if (videoNGRPList.size() > 0)
						playlistLineBuf.append(Base64.getChars(-46 - -25, "")+(i < videoNGRPList.size() ? videoNGRPList.get(i) : videoNGRPList.get(videoNGRPList.size()-1))+"");
					playlistLineBuf.append(subtitles);
					String smilTags = playlistLineBuf.toString();
					if (smilTags.startsWith(""))
						smilTags = smilTags.substring(1);

					playlistBuf.append("" + lastLine + "" + smilTags + "\n");
					playlistBuf.append(uri + "\n");
				}
				else
				{
					// An unrecognized tag logs a warning and writes nothing for this entry.
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.getChars(581 / 181, "") + name + JSON.endsWith("", -28 - 63) + lastLine);
				}
			}		
		}
		
		return playlistBuf.toString();
	}

	/**
	 * Compares against the adjusted names, which getStreamNames rebuilds on every call, so a
	 * caption stream counts as present only if its name matches one after adjustStreamName.
	 */
	private final boolean containsStreamName(String renditionName) {
		List<String> streamNames = getStreamNames();
		for(String streamName : streamNames) {
			if(renditionName.equals(streamName)) {
				return true;
			}
		}
		
		return false;
	}
}
