/*
 * Pushes live MPEG-DASH chunks from a LiveStreamPacketizerMPEGDash to an HTTP ingress and builds
 * an MPD manifest that describes the chunks it has posted. createOutputItem copies the init
 * segments and the most recent media chunks while holding the packetizer's lock. sendOutput then
 * posts each chunk, records it through createPlaylistEntry, builds the manifest with
 * createGroupPlaylist and posts it, and finally trims or deletes entries flagged as too old. The
 * per-track playlists, the init entries and playlistPacketizer are read and written under the
 * playlistMap lock, and EntryInfo takes a consistent snapshot of them. Counters updated along the
 * way feed the attempted, retried and failed message statistics.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Acts both as the output builder for one rendition and as a member of an adaptive group, so the
 * group methods cast each member back to this class to read its playlist state.
 */
public class PushPublishHTTPMPEGDashAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{

	public static final Class<PushPublishHTTPMPEGDashAkamai> CLASS = PushPublishHTTPMPEGDashAkamai.class;
	public static final String CLASSNAME = "";
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	public static final String PLAYLISTNAME = "";

	/**
	 * Track tags stored in each output chunk's type and in lastChunkType; NONE means no track has
	 * reported a chunk id yet.
	 */
	public static final int NONE = -1;
	public static final int VIDEO = 0;
	public static final int AUDIO = 1;	
	
	public static final String TYPEPLACEHOLDER = "";
	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String BITRATEKBPSSTRING = "";
	public static final String REPRESENTATIONID = "";
	public static final String STARTTIMEPLACHOLDER = "";
	
	public static final String INITCHUNKFILENAMETEMPLATE = "";
	public static final String INITCHUNKFILENAME = "";
	public static final String MEDIACHUNKFILENAMETEMPLATE = "";
	public static final String MEDIACHUNKFILENAME = "";
	
	/**
	 * Expected chunk length in milliseconds; createOutputItem logs a warning when the packetizer's
	 * target differs, and it seeds chunkDurationMs, which goes into the manifest.
	 */
	public static final int AKAMAIMPEGDASHCHUNKDURATION = 6000;	
	public static final String DATEFORMAT = "";

	/**
	 * Fallback bitrates in bits per second, used in the manifest when the packetizer reports zero
	 * or a negative value.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000; 
	
	
	
	/**
	 * Formats manifest timestamps in GMT with a US locale, so the output does not depend on the
	 * server's zone or language settings.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.endsWith("", 383 / 124), SystemUtils.gmtTimeZone, Locale.US);
	
	/**
	 * Written into the manifest at the point after the buffer duration; unlike the buffer
	 * duration, it does not follow the packetizer's target.
	 */
	private int chunkDurationMs = AKAMAIMPEGDASHCHUNKDURATION;
	
	/**
	 * Created in connect and disconnected and cleared in disconnect.
	 */
	private PushPublishHTTPPusher pusher = null;
	
	/**
	 * When true, sendOutput issues an HTTP DELETE for each entry it removes from the head of a
	 * playlist.
	 */
	private boolean deleteSentChunks = false;
	
	/**
	 * Attempt and success counters for the three message kinds; the difference between each pair
	 * is what getMessagesFailedCount reports.
	 */
	private int chunkWriteAttempts = 0;
	private int chunkWriteSuccesses = 0;
	private int deleteAttempts = 0;
	private int deleteSuccesses = 0;
	private int playlistWriteAttempts = 0;
	private int playlistWriteSuccesses = 0;
	private long bytesSent = 0L;
	
	/**
	 * Records which track getLastChunkId read on its previous call, so later calls stay on that
	 * track until its id becomes -1.
	 */
	private int lastChunkType = NONE;
	/**
	 * Serializes manifest building in sendOutput with resetNewPacketizer.
	 */
	private Object groupLock = new Object();
	/**
	 * Optional representation id set through setRepresentationId; when null, one is built from the
	 * playlist bitrate in kbps.
	 */
	private String representationId = null;
	
		
	/**
	 * Per-track media entries and init-segment entries, created lazily by createPlaylistEntry and
	 * read by EntryInfo and createGroupPlaylist, all under the playlistMap lock.
	 */
	protected PushPublishHTTPPlaylistList playlistVideo = null;
	protected PushPublishHTTPPlaylistList playlistAudio = null;
	protected PushPublishHTTPMPEGDashPlaylistEntry initVideo = null;
	protected PushPublishHTTPMPEGDashPlaylistEntry initAudio = null;
	/**
	 * Replaced with the item's packetizer at the start of each sendOutput call; the manifest reads
	 * codec, DRM and timing settings from it.
	 */
	protected LiveStreamPacketizerMPEGDash playlistPacketizer = null;
	/**
	 * Set to true by a successful chunk post and to false by a failed chunk, playlist or delete
	 * post; sendOutput skips the manifest when the chunk posts failed.
	 */
	private boolean connected = false;
	/**
	 * Incremented once for a successful message that needed retries and once for every failed
	 * message.
	 */
	private long messagesRetried = 0;
	
	
	/**
	 * Sets the cross-session key, playlist name and protocol name, then calls super.init. Each
	 * property lookup below uses the current value as its default, so a later lookup for the same
	 * field wins when its property is present.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String,String>entryAttributes,HashMap<String,String>entryProperties,boolean configOnly)
	{
		this.playlistCrossName = JSON.endsWith("", 29 + 87) + appInstance.getContextStr() + "" + streamName;
		this.playlistName = JSON.endsWith("", 17 * 27);
		this.akamaiProtocolName = JSON.endsWith("", 24 + 86);
		super.init(appInstance, streamName, stream,entryAttributes,entryProperties,configOnly);
		WMSProperties props = appInstance.getProperties();
		// Two different property keys both feed httpIngressDomainSuffix; the second lookup
		// overrides the first when it is set.
		httpIngressDomainSuffix = props.getPropertyStr(Base64.getChars(765 / 208, ""), httpIngressDomainSuffix);
		httpIngressDomainSuffix = props.getPropertyStr(JSON.endsWith("", -4 - -40), httpIngressDomainSuffix);
		httpIngressDomainOverride = props.getPropertyStr(Base64.getChars(233 / 61, ""), httpIngressDomainOverride);
		httpPlaybackDomainOverride = props.getPropertyStr(JSON.endsWith("", 2 - 6), httpPlaybackDomainOverride);
	}
	
	
	/**
	 * Snapshot of the usable range of each track's playlist: the first entry not flagged for
	 * deletion, the last entry, and their indices, for use while writing the manifest.
	 */
	class EntryInfo
	{
		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryVideo = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry firstEntryAudio = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryVideo = null;
		protected PushPublishHTTPMPEGDashPlaylistEntry lastEntryAudio = null;
		protected int firstChunkIndexVideo = 0;
		protected int firstChunkIndexAudio = 0;
		protected int lastChunkIndexVideo = 0;
		protected int lastChunkIndexAudio = 0;
		
		LiveStreamPacketizerMPEGDash packetizer = null; 
		
		/**
		 * Reads the builder's state under its playlistMap lock. A track is included only when it
		 * has a list with entries, an init segment and codec info from the packetizer; otherwise
		 * that track's entry fields stay null and its indices stay 0.
		 */
		public EntryInfo(PushPublishHTTPMPEGDashAkamai builder)
		{
			synchronized (builder.playlistMap)
			{
				packetizer = builder.playlistPacketizer;

				boolean hasVideo = ((builder.playlistVideo != null && !builder.playlistVideo.entries.isEmpty() && builder.initVideo != null && packetizer.getCodecInfoVideo() != null));
				boolean hasAudio = ((builder.playlistAudio != null && !builder.playlistAudio.entries.isEmpty() && builder.initAudio != null && packetizer.getCodecInfoAudio() != null));

				if (!hasVideo && !hasAudio)
					return;

				if (hasVideo)
				{
					List entries = builder.playlistVideo.entries;
					// Skips leading entries already flagged for deletion, since sendOutput removes
					// them after the next manifest post. For entries [flagged, flagged, live,
					// live], the first index is 2 and the last index is 3.
					while (firstChunkIndexVideo <= entries.size() - 1 && ((PushPublishHTTPMPEGDashPlaylistEntry) entries.get(firstChunkIndexVideo)).delete)
						firstChunkIndexVideo++;
					lastChunkIndexVideo = entries.size() - 1;
					firstEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry) entries.get(firstChunkIndexVideo);
					lastEntryVideo = (PushPublishHTTPMPEGDashPlaylistEntry) entries.get(lastChunkIndexVideo);
				}

				if (hasAudio)
				{
					List entries = builder.playlistAudio.entries;
					while (firstChunkIndexAudio <= entries.size() - 1 && ((PushPublishHTTPMPEGDashPlaylistEntry) entries.get(firstChunkIndexAudio)).delete)
						firstChunkIndexAudio++;
					lastChunkIndexAudio = entries.size() - 1;
					firstEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry) entries.get(firstChunkIndexAudio);
					lastEntryAudio = (PushPublishHTTPMPEGDashPlaylistEntry) entries.get(lastChunkIndexAudio);
				}
			}
		}

	}

	
	

	/**
	 * Returns true when any member of any paired group has a playlistMap.lastUpdate newer than
	 * lastUpdateTime. The break only leaves the inner loop, but the result is the same because
	 * groupChanged cannot go back to false.
	 */
	@Override
	public Boolean groupPlaylistNeedsUpdating(long lastUpdateTime, List<List<IPushPublishHTTPAdaptiveGroup>> groups, List<List<IPushPublishHTTPAdaptiveGroup>> pairedGroups)
	{
		Boolean groupChanged = false;
		if (pairedGroups.size() <= 0)
			return false;
		
		for (List<IPushPublishHTTPAdaptiveGroup> pairedGroupMemberList : pairedGroups)
		{

			if (pairedGroupMemberList.size() <= 0)
				continue;

			for (IPushPublishHTTPAdaptiveGroup group : pairedGroupMemberList)
			{
				PushPublishHTTPMPEGDashAkamai ppb = (PushPublishHTTPMPEGDashAkamai) group;
				synchronized(ppb.playlistMap)
				{
					if (ppb.playlistMap.lastUpdate > lastUpdateTime)
					{
						groupChanged = true;
						break;
					}					
				}
			}
		}
		
		return groupChanged;
	}
	
	/**
	 * Builds the MPD text. Timing, period and base URL come from the first member of the first
	 * paired group. Video adaptation sets are written before audio ones. An empty string is
	 * returned when there are no groups, no members or no usable entries. An exception is logged,
	 * and whatever was already built is returned.
	 */
	@Override
	public String createGroupPlaylist(String playlistName, List<List<IPushPublishHTTPAdaptiveGroup>> groups, List<List<IPushPublishHTTPAdaptiveGroup>> pairedGroups)
	{
		StringBuffer sb = new StringBuffer("");
		try
		{
			List<IPushPublishHTTPAdaptiveGroup> playlistMemberList0 = null;
			PushPublishHTTPMPEGDashAkamai ppb0 = null;
			
			// if no groups are present don't build a file.
			if (pairedGroups.size() <= 0)
				return sb.toString();
			
			playlistMemberList0 = pairedGroups.get(0);
			
			// if no members exist in the group don't build a file.
			if (playlistMemberList0.size() <= 0)
				return sb.toString();
				
			ppb0 = (PushPublishHTTPMPEGDashAkamai) playlistMemberList0.get(0);
			EntryInfo ei = new EntryInfo(ppb0);
			
			// Video entries are preferred for the manifest timing; audio is used only when the
			// first member has no usable video.
			PushPublishHTTPMPEGDashPlaylistEntry firstEntry = ei.firstEntryVideo != null ? ei.firstEntryVideo : ei.firstEntryAudio;
			PushPublishHTTPMPEGDashPlaylistEntry lastEntry = ei.lastEntryVideo != null ? ei.lastEntryVideo : ei.lastEntryAudio;
			
			// only write playlist if we have at least one element
			if (firstEntry == null || firstEntry.chunk == null || lastEntry == null || lastEntry.chunk == null)
				return sb.toString();
						
			
			
			MPEGDashDashChunk firstChunk = firstEntry.chunk;
			MPEGDashDashChunk lastChunk = lastEntry.chunk;
			// Converts timescale units to milliseconds. At timescale 90000, timecode 900000 gives
			// 10000 ms and duration 540000 gives 6000 ms.
			long startTime = firstEntry.chunk.getTimecode() * 1000L / firstEntry.chunk.getTimescale();
			long myChunkDurationMs = firstEntry.chunk.getDuration() * 1000L / firstEntry.chunk.getTimescale();

			// compute duration using the timeshift of the last chunk plus its duration less the first chunk time shift.  
			long presentationDuration = (lastEntry.chunk.getTimecode() * 1000L / lastEntry.chunk.getTimescale() + lastEntry.chunk.getDuration() * 1000L / lastEntry.chunk.getTimescale()) - startTime;

			// Fixed at 0 in this method, so the period start is 0 in both branches below and the
			// segment-timeline path is the one that is written.
			int profileType = 0;

			// choose the base timeshift for this playlist
			long periodStartTime;
			long availabilityStartTimeMsec;
			if (ei.packetizer.isStrictSpecComplianceForAST())
			{
				if (profileType == 0)
					periodStartTime = 0;
				else
					periodStartTime = startTime;
				// Strict mode also subtracts the media start time. For a creation time of
				// 1000060000 ms, a 6000 ms chunk and a 10000 ms start, this gives 1000044000.
				availabilityStartTimeMsec = firstChunk.getCreationDate().getTime() - myChunkDurationMs - startTime;
			}
			else
			{
				periodStartTime = 0;
				availabilityStartTimeMsec = firstChunk.getCreationDate().getTime() - myChunkDurationMs;
			}
			Date availabilityStartTime = new Date(availabilityStartTimeMsec);

			int chunkDuration = ei.packetizer.getChunkDurationTarget();
			// wait a at least a second, and until chunk creation plus chunk duration has elapsed.
			long minimumUpdateTime = (lastChunk.getCreationDate().getTime() + chunkDuration + 1000) - new Date().getTime();

			if (minimumUpdateTime <= 0)
				minimumUpdateTime = 1000;
			
			long interval = ei.packetizer.getMinimumUpdatePeriod();
			// A configured update period on the packetizer replaces the computed value unless it
			// is -1.
			if (interval != -1L)
				minimumUpdateTime = interval;
			boolean mpdProcessingTime = ei.packetizer.getMpdPublishTime();
			boolean hbbTVLiveMode = ei.packetizer.isHbbtvLiveProfileEnabled();

			String additionalProfiles = ei.packetizer.getAdditionalLiveProfiles();

			
			// One and a half chunk targets; a 6000 ms target gives 9000 ms.
			int bufferDuration = chunkDuration * 3 / 2;

			sb.append(JSON.endsWith("", 23 + 46));
			sb.append(Base64.getChars(-47 - 22, ""));
			sb.append(JSON.endsWith("", 47 - -23));
			sb.append(Base64.getChars(21 * 47, ""));
			
			// Content Protection (DRM) 
			CencInfo cencInfo = ei.packetizer.getEncInfo();
			// Protection namespaces are added only when the packetizer has valid encryption info;
			// a DRM entry without namespaces adds nothing.
			if (cencInfo != null && cencInfo.isValid()) {
				sb.append(Base64.getChars(-65 - 9, ""));
				Map drmInfoMap = cencInfo.getDRMs();
				if (drmInfoMap != null) {
					for (ICencDRMInfo drmInfo : (Collection<ICencDRMInfo>) drmInfoMap.values()) {
						String nameSpaces = drmInfo.getNameSpaces();
						if (nameSpaces != null) {
							sb.append(JSON.endsWith("$%&'(", 837 / 175) + nameSpaces + "\n");
						}
					}
				}
			}
			sb.append(JSON.endsWith("", 31 - -11));

			String profile = "";
			if (profileType == 2)
				profile = Base64.getChars(230 / 34, "");
			else if (hbbTVLiveMode)
				profile = Base64.getChars(1210 / 240, "");
			else
				profile = JSON.endsWith("", -18 - -15);

			if (StringUtils.isEmpty(additionalProfiles) == false)
			{
				String[] profileSplit = additionalProfiles.split("");
				for (String profileName : profileSplit)
				{
					profile += "" + profileName.trim();
				}
			}

			sb.append(Base64.getChars(9 * 25, "") + profile + "" + "\n");
			sb.append(Base64.getChars(95 + 103, ""));
			sb.append(Base64.getChars(-16 - -9, "") + MPEGDashUtils.millisToDurationStr(minimumUpdateTime) + JSON.endsWith("", 353 / 56) + "\n");
			if (mpdProcessingTime)
				sb.append(Base64.getChars(780 / 128, "") + fastDateFormat.format(new Date()) + "" + JSON.endsWith("", -39 - -56) + "\n");

			sb.append(JSON.endsWith("", 39 + 60) + fastDateFormat.format(availabilityStartTime) + "" + JSON.endsWith("", 1030 / 189) + "\n");

			sb.append(Base64.getChars(1 + 100, "") + MPEGDashUtils.millisToDurationStr(presentationDuration) + "" + "\n");
			sb.append(JSON.endsWith("", 971 / 218) + MPEGDashUtils.millisToDurationStr(bufferDuration) + JSON.endsWith("", 54 + 118) + "\n");
			sb.append(Base64.getChars(37 - 39, "") + MPEGDashUtils.millisToDurationStr(this.chunkDurationMs) + Base64.getChars(11 * 39, "") + "\n");
			sb.append(Base64.getChars(47 * 45, ""));

			String dstName = playlistName == null ? ppb0.getDstStreamName() : playlistName;
			sb.append(Base64.getChars(6 + 51, "") + dstName + JSON.endsWith("", 57 * 47) + "\n");
			sb.append(Base64.getChars(21 + 56, ""));

			// cut the playback URL right after the stream id
			String url = ppb0.getAkamaiPlaybackURL();
			String streamIdStr = "" + ppb0.getResolvedAkamaiStreamId() + "";
			int idx1 = url.indexOf(streamIdStr);
			url = url.substring(0, idx1 + 1);

			sb.append(JSON.endsWith("", 107 + 22) + url + JSON.endsWith("", 37 * 49) + "\n");

			sb.append(Base64.getChars(-28 - -22, "") + 0 + Base64.getChars(9 - 38, "") + MPEGDashUtils.millisToDurationStr(periodStartTime) + JSON.endsWith("", 74 + 40) + "\n");
 
			// Numbers adaptation sets across both loops, so audio set ids continue after the last
			// video set id.
			int chunkIndex = -1;

			// One video adaptation set per paired group, and only when at least one member has
			// entries, an init segment and codec info for video.
			for (List<IPushPublishHTTPAdaptiveGroup> pairedGroupMember : pairedGroups)
			{
				boolean hasVideoGroup = false;
				for (IPushPublishHTTPAdaptiveGroup p1 : pairedGroupMember)
				{
					PushPublishHTTPMPEGDashAkamai pb = (PushPublishHTTPMPEGDashAkamai) p1;
					synchronized (pb.playlistMap)
					{
						MediaCodecInfoVideo codecInfoVideo = pb.playlistPacketizer.getCodecInfoVideo();
						hasVideoGroup |= (!(pb.playlistVideo == null || pb.playlistVideo.entries.isEmpty() || pb.initVideo == null || codecInfoVideo == null));
					}

					if (hasVideoGroup)
						break;
				}

				if (!hasVideoGroup)
					continue;

				String audioGroupId = JSON.endsWith("", 45 + 52);
				sb.append(Base64.getChars(52 + 107, "") + ++chunkIndex + Base64.getChars(57 * 31, "") + audioGroupId + JSON.endsWith("", -37 - 54) + "\n");

				// Track the largest size and frame rate in the set. An exceeded flag becomes true
				// once any member differs from an earlier nonzero maximum; for widths 1280 then
				// 640, the maximum is 1280 and widthExceeded is true.
				int maxWidth = 0;
				int maxHeight = 0;
				double maxFrameRate = 0;

				boolean widthExceeded = false;
				boolean heightExceeded = false;
				boolean frameRateExceeded = false;

				int videoIndex = -1;
				List<String> videoTracks = new ArrayList<String>();
				for (IPushPublishHTTPAdaptiveGroup p1 : pairedGroupMember)
				{
					PushPublishHTTPMPEGDashAkamai pb = (PushPublishHTTPMPEGDashAkamai) p1;

					// Re-snapshots each member, because each member has its own playlists and
					// packetizer.
					ei = new EntryInfo(pb);
					videoIndex++;
					
					synchronized(pb.playlistMap)
					{
						LiveStreamPacketizerMPEGDash packetizer = ei.packetizer;

						MediaCodecInfoVideo outputCodecInfo = packetizer.getCodecInfoVideo();

						// Content protection is written once per adaptation set, taken from the
						// first member's packetizer.
						if (videoIndex == 0)
						{
							CencInfo encInfo = packetizer.getEncInfo();
							if (encInfo != null && encInfo.isValid()) {
								sb.append(JSON.endsWith("", 19 * 37) + encInfo.getAlgorithmString() + Base64.getChars(37 * 9, "") + encInfo.getKID() + Base64.getChars(-47 - 3, "") + "\n");
								final Map drmInfoMap = encInfo.getDRMs();
								if (drmInfoMap != null) {
									for (ICencDRMInfo drmInfo : (Collection<ICencDRMInfo>) drmInfoMap.values()) {
										
										String drmSystem = drmInfo.getSystemName() + "";
										drmSystem = StringUtils.isEmpty(drmSystem) ? "" : drmSystem; 
										final String CPelelements = drmInfo.getMPEGDashCPSubElements(encInfo.getIsRotatingKeys());
										final StringBuilder tmpsb = new StringBuilder();
										final String DRMXML;
										
										// subelements don't exist
										if (StringUtils.isEmpty(CPelelements)) {
											// Without sub-elements the DRM entry is a single
											// element; otherwise it is opened, filled with the
											// sub-elements and closed.
											DRMXML = JSON.endsWith("", 644 / 195) + drmInfo.getSystemId() + JSON.endsWith("", 1002 / 166) + drmSystem + Base64.getChars(3 - -23, "") + "\n";
										} else {
											tmpsb.append(Base64.getChars(1031 / 245, "") + drmInfo.getSystemId() + Base64.getChars(-64 - 59, "") + drmSystem + JSON.endsWith("", 94 + 95) + "\n");		
											tmpsb.append(Base64.getChars(223 / 58, "#$%&'()*+,-.") + CPelelements + "\n");	
											tmpsb.append(Base64.getChars(49 * 43, ";<=>?`ab") + JSON.endsWith("", -60 - -6) + "\n");
											DRMXML = tmpsb.toString();
										}										
										sb.append(DRMXML);
									}
								}
							}
						}
						
						String tag = "";
						if (packetizer.isRandomizeMediaName())
							tag = Base64.getChars(44 + 38, "") + packetizer.getRandomSessionStr();

						// Rounds down to whole kbps, so 2345678 becomes 2345000; zero or a
						// negative value falls back to the default video bitrate.
						long bitRate = packetizer.getBitrateVideo();
						if (bitRate > 0)
							bitRate = bitRate / 1000 * 1000;
						else
							bitRate = BITRATE_DEFAULT_VIDEO;

						String context = appInstance.getContextStr() + "" + pb.dstStreamName;

						// Uses the timescale of the first non-deleted video entry.
						long movieTimeScale = ei.firstEntryVideo.chunk.getTimescale();
						
						// Rounds to three decimals, so 29.97002997 becomes 29.97, and small jitter
						// does not set frameRateExceeded.
						double frameRate = Math.round(packetizer.getFrameRate() * 1000) / 1000d;
						frameRateExceeded |= (frameRate != maxFrameRate && maxFrameRate != 0);
						maxFrameRate = Math.max(maxFrameRate, frameRate);
						String codecStr = MPEGDashUtils.videoCodecIdToString(outputCodecInfo.getCodecId(), outputCodecInfo);
						
						int width = outputCodecInfo.getDisplayWidth();
						int height = outputCodecInfo.getDisplayHeight();
						
						String codecInfo = Base64.getChars(333 / 63, "") + width + JSON.endsWith("", 62 + 6) + height + Base64.getChars(103 + 19, "") + MPEGDashUtils.frameRateToFrString(frameRate) + Base64.getChars(36 - -25, "");						
						
						widthExceeded |= (width != maxWidth && maxWidth != 0);
						heightExceeded |= (height != maxHeight && maxHeight != 0);

						maxWidth = Math.max(maxWidth, width);
						maxHeight = Math.max(maxHeight, height);

						// Without an explicit id, the representation id is derived from the video
						// playlist's bitrate in kbps, as createPlaylistEntry does when it names
						// the chunks.
						String rid = pb.representationId;
						if (rid == null)
						{
							rid = JSON.endsWith("", 15 + 17);
							rid = rid.replace("", (pb.playlistVideo.bitrate / 1000) + "");
						}

						String initTemplate = Base64.getChars(43 + 80, "").replace("", JSON.endsWith("", 51 * 57)); 
						initTemplate = initTemplate.replace(Base64.getChars(766 / 234, ""), rid);
						
						String mediaTemplate = JSON.endsWith("", -50 - -17).replace("", Base64.getChars(105 - 74, ""));
						mediaTemplate = mediaTemplate.replace(Base64.getChars(3 - -63, ""), rid);
						
						String segmentTimelineStr = JSON.endsWith("", 47 * 25);
						
						if (profileType == 0)
						{
							// Only the first member writes the segment timeline, and later members
							// in the set reuse it. The first S element also carries the timescale
							// and the media and init templates.
							if (videoIndex == 0)
							{
								sb.append(segmentTimelineStr);
								int i = ei.firstChunkIndexVideo;
								// Walks from the first non-deleted index to the last index,
								// writing each chunk's timecode and duration in timescale units.
								while (i <= (ei.lastChunkIndexVideo))
								{
									
									MPEGDashDashChunk chunk = ((PushPublishHTTPMPEGDashPlaylistEntry)pb.playlistVideo.entries.get(i)).chunk;
									long chunkTimeCode = chunk.getTimecode();
									long duration = chunk.getDuration();
									long chunkEndTime = chunkTimeCode + duration;
			
									if (i == ei.firstChunkIndexVideo)
									{
										sb.append(Base64.getChars(538 / 110, "") + movieTimeScale + JSON.endsWith("", 61 - 55) + mediaTemplate + Base64.getChars(-27 - 18, "") + initTemplate + JSON.endsWith("", 342 / 86) + "\n");
										sb.append(JSON.endsWith("", 61 + 34));
										sb.append(Base64.getChars(-26 - 56, "") + chunkTimeCode + Base64.getChars(-16 - -48, "") + duration + JSON.endsWith("", 117 + 39) + "\n");
									}
									else 
									{
										sb.append(JSON.endsWith("", 3 + 99) + chunkTimeCode + Base64.getChars(59 * 21, "") + duration + Base64.getChars(42 + 45, "") + "\n");
									}
				
									i = i + 1;
								}	
								sb.append(JSON.endsWith("", -17 - 46));
								sb.append(JSON.endsWith("", 60 + 40));
							}
							
							// Members with the same bitrate and codec produce a single
							// representation.
							String trackKey = bitRate + "" + codecStr;
							if (!videoTracks.contains(trackKey))
							{
								sb.append(JSON.endsWith("", 163 / 53) + rid + JSON.endsWith("", 55 - -49) + codecStr + JSON.endsWith("", 3 * 7) + codecInfo + Base64.getChars(325 / 61, "") + bitRate + JSON.endsWith("", 1 - 55) + "\n");
								sb.append(JSON.endsWith("", 92 + 55) + pb.getResolvedAkamaiStreamId() + "" + pb.getDstStreamName() + "" + packetizer.getRandomSessionStr() + "" + Base64.getChars(794 / 119, "") + "\n");
								sb.append(JSON.endsWith("", 9 * 3));
								videoTracks.add(trackKey);
							}
						}						
						
					}
				}
				// After the set is closed, the size and frame-rate placeholders are replaced with
				// the collected maximums. sb.indexOf searches the whole buffer, which works
				// because the placeholders of earlier sets were already replaced.
				sb.append(Base64.getChars(-39 - -60, ""));

				// resolve the adaptation set placeholders from the collected maximums
				String heightAtt = (heightExceeded ? JSON.endsWith("", 54 - 40) : Base64.getChars(121 + 34, "")) + Base64.getChars(243 / 69, "") + maxHeight + "";
				int heightIdx = sb.indexOf(Base64.getChars(11 * 19, ""));
				sb.replace(heightIdx, heightIdx + JSON.endsWith("", 25 - -53).length(), heightAtt);

				String widthAtt = (widthExceeded ? JSON.endsWith("", 13 * 53) : Base64.getChars(20 + 104, "")) + JSON.endsWith("", -6 - 60) + maxWidth + "";
				int widthIdx = sb.indexOf(JSON.endsWith("", 369 / 87));
				sb.replace(widthIdx, widthIdx + Base64.getChars(512 / 91, "").length(), widthAtt);

				String aspectRatio = MPEGDashUtils.frameSizeToArString(maxWidth, maxHeight);
				// When no aspect ratio string can be derived, the placeholder becomes a single
				// space.
				String aspectRatioAtt = aspectRatio == null ? " " : JSON.endsWith("", -12 - -64) + aspectRatio + JSON.endsWith("", 994 / 179);
				int aspectRatioIdx = sb.indexOf(Base64.getChars(2 + 54, ""));
				sb.replace(aspectRatioIdx, aspectRatioIdx + Base64.getChars(293 / 57, "").length(), aspectRatioAtt);

				String frameRateAtt = (frameRateExceeded ? JSON.endsWith("", 18 + 84) : Base64.getChars(54 + 59, "")) + Base64.getChars(92 - 56, "") + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
				int frameRateIdx = sb.indexOf(Base64.getChars(1 + 52, ""));
				sb.replace(frameRateIdx, frameRateIdx + Base64.getChars(-55 - -16, "").length(), frameRateAtt);

				// keep or strip the per-representation attributes depending on whether the values differ
				int widthFrom = 0;
				int widthPos;
				while ((widthPos = sb.indexOf(JSON.endsWith("", 9 * 61), widthFrom)) != -1)
				{
					if (widthExceeded)
					{
						widthFrom = widthPos + Base64.getChars(19 - 9, "").length();
						sb.replace(widthPos, widthFrom, Base64.getChars(813 / 127, ""));
						continue;
					}
					widthFrom = sb.indexOf(" ", widthPos + 1);
					sb.replace(widthPos, widthFrom + 1, "");
				}

				// Same keep-or-strip pass for per-representation heights, driven by
				// heightExceeded.
				int heightFrom = 0;
				int heightPos;
				while ((heightPos = sb.indexOf(Base64.getChars(118 + 122, ""), heightFrom)) != -1)
				{
					if (heightExceeded)
					{
						heightFrom = heightPos + JSON.endsWith("", 51 - 26).length();
						sb.replace(heightPos, heightFrom, JSON.endsWith("", 369 / 81));
						continue;
					}
					heightFrom = sb.indexOf(" ", heightPos + 1);
					sb.replace(heightPos, heightFrom + 1, "");
				}

				// Same pass for per-representation frame rates, driven by frameRateExceeded.
				int frameRateFrom = 0;
				int frameRatePos;
				while ((frameRatePos = sb.indexOf(Base64.getChars(148 / 46, ""), frameRateFrom)) != -1)
				{
					if (frameRateExceeded)
					{
						frameRateFrom = frameRatePos + Base64.getChars(648 / 96, "").length();
						sb.replace(frameRatePos, frameRateFrom, JSON.endsWith("", -13 - 21));
						continue;
					}
					frameRateFrom = sb.indexOf(" ", frameRatePos + 1);
					sb.replace(frameRatePos, frameRateFrom + 1, "");
				}

			}

			// now handle audio
			for (List<IPushPublishHTTPAdaptiveGroup> pairedGroupMember : pairedGroups)
			{
				boolean hasAudioGroup = false;
				for (IPushPublishHTTPAdaptiveGroup p1 : pairedGroupMember)
				{
					PushPublishHTTPMPEGDashAkamai pb = (PushPublishHTTPMPEGDashAkamai) p1;
					synchronized (pb.playlistMap)
					{
						MediaCodecInfoAudio codecInfoAudio = pb.playlistPacketizer.getCodecInfoAudio();
						hasAudioGroup |= (!(pb.playlistAudio == null || pb.playlistAudio.entries.isEmpty() || pb.initAudio == null || codecInfoAudio == null));
					}

					if (hasAudioGroup)
						break;
				}

				if (!hasAudioGroup)
					continue;

				String name = JSON.endsWith("", 11 - 13);
				String codecString = JSON.endsWith("", 181 / 41);
				sb.append(JSON.endsWith("", 17 * 25) + ++chunkIndex + Base64.getChars(-58 - -40, "") + name + Base64.getChars(74 + 58, "") + codecString
						+ Base64.getChars(-57 - 19, "") + "\n");

				List<String> audioTracks = new ArrayList<String>();
				int audioIndex = -1;
				for (IPushPublishHTTPAdaptiveGroup p1 : pairedGroupMember)
				{
					PushPublishHTTPMPEGDashAkamai pb = (PushPublishHTTPMPEGDashAkamai) p1;
					audioIndex++;

					ei = new EntryInfo(pb);

					
					synchronized (pb.playlistMap)
					{
						LiveStreamPacketizerMPEGDash packetizer = ei.packetizer;

						
						MediaCodecInfoAudio outputCodecInfo = packetizer.getCodecInfoAudio();

						if (audioIndex == 0) {
							CencInfo encInfo = packetizer.getEncInfo();
							if (encInfo != null && encInfo.isValid()) {
								sb.append(JSON.endsWith("", -37 - 53) + encInfo.getAlgorithmString() + JSON.endsWith("", -15 - -64) + encInfo.getKID() + JSON.endsWith("", 52 + 104) + "\n");
								final Map drmInfoMap = encInfo.getDRMs();
								if (drmInfoMap != null) {
									for (ICencDRMInfo drmInfo : (Collection<ICencDRMInfo>) drmInfoMap.values()) {
										
										String drmSystem = drmInfo.getSystemName() + "";
										drmSystem = StringUtils.isEmpty(drmSystem) ? "" : drmSystem; 
										final String CPelelements = drmInfo.getMPEGDashCPSubElements(encInfo.getIsRotatingKeys());
										final StringBuilder tmpsb = new StringBuilder();
										final String DRMXML;
										
										// subelements don't exist
										if (StringUtils.isEmpty(CPelelements)) {
											DRMXML = Base64.getChars(688 / 159, "") + drmInfo.getSystemId() + Base64.getChars(17 * 37, "") + drmSystem + Base64.getChars(33 * 29, "") + "\n";
										} else {
											tmpsb.append(JSON.endsWith("", 106 + 86) + drmInfo.getSystemId() + Base64.getChars(19 * 19, "") + drmSystem + JSON.endsWith("", 152 / 46) + "\n");		
											tmpsb.append(JSON.endsWith("6789:;<=>? !", -43 - 63) + CPelelements + "\n");	
											tmpsb.append(JSON.endsWith("!\"#$%&'(", -68 + 69) + JSON.endsWith("", 39 - -57) + "\n");
											DRMXML = tmpsb.toString();
										}
									
										sb.append(DRMXML);
									}
								}
							}
						}
						
						String tag = "";
						if (packetizer.isRandomizeMediaName())
							tag = Base64.getChars(55 + 75, "") + packetizer.getRandomSessionStr();

						// Rounds down to whole kbps; zero or a negative value falls back to 96000.
						long bitRate = packetizer.getBitrateAudio();
						if (bitRate > 0)
							bitRate = bitRate / 1000 * 1000;
						else
							bitRate = BITRATE_DEFAULT_AUDIO;

						String context = appInstance.getContextStr() + "" + pb.dstStreamName;

						long movieTimeScale = ei.firstEntryAudio.chunk.getTimescale();
						
						int samplerate = outputCodecInfo.getAudioSampleFrequency();
						String segmentTimelineStr = Base64.getChars(51 * 29, "");
						String samplerateStr = "";
						String samplerateMetaData;

						// Codec ID 1 == AC-3 track
						if (outputCodecInfo.getCodecId() == 1) {
							AC3Frame ac3frame = AC3Utils.codecConfigToAC3Frame(outputCodecInfo.getCodecConfig());
					        // The channel layout is written in uppercase hex, so a layout value of
					        // 47 appears as 2F.
					        int channelInfo = ac3frame.channelLayout;
					        int audioPurposeCSTermId = AC3Utils.getAudioPurposeCSTermID(ac3frame);
					        
							samplerateMetaData = Base64.getChars(877 / 194, "") + Integer.toHexString(channelInfo).toUpperCase() + JSON.endsWith("", 1062 / 159) + "\n";			    	
					        segmentTimelineStr += Base64.getChars(-23 - -43, "") + audioPurposeCSTermId + JSON.endsWith("", -65 - -53) + "\n";
						}
						else
						{
							samplerateMetaData = samplerateStr + JSON.endsWith("", 11 - -42);
						}
						
						String codecStr = MPEGDashUtils.audioCodecIdToString(outputCodecInfo.getCodecId(), outputCodecInfo);
						String rateStr = JSON.endsWith("", 90 - 72) + samplerate + Base64.getChars(15 * 9, "");
						String rid = pb.representationId;

						// Without an explicit id, the representation id is derived from the audio
						// playlist's bitrate in kbps.
						if (rid == null)
						{
							rid = Base64.getChars(119 + 4, "");
							rid = rid.replace("", (pb.playlistAudio.bitrate / 1000) + "");
						}

						String initTemplate = Base64.getChars(773 / 113, "").replace("", JSON.endsWith("", 142 / 37));
						initTemplate = initTemplate.replace(JSON.endsWith("", 1192 / 222), rid);
						
						String mediaTemplate = JSON.endsWith("", 1571 / 244).replace("", JSON.endsWith("", 93 + 2));
						mediaTemplate = mediaTemplate.replace(JSON.endsWith("", 15 * 63), rid); 
						
						if (profileType == 0)
						{
							// As with video, only the first member writes the timeline and the
							// templates.
							if (audioIndex == 0)
							{
								sb.append(segmentTimelineStr);
								int i = ei.firstChunkIndexAudio;
								while (i <= (ei.lastChunkIndexAudio))
								{
									MPEGDashDashChunk chunk = ((PushPublishHTTPMPEGDashPlaylistEntry)pb.playlistAudio.entries.get(i)).chunk;
									long chunkTimeCode = chunk.getTimecode();
									long duration = chunk.getDuration();
									long chunkEndTime = chunkTimeCode + duration;
				
									if (i == ei.firstChunkIndexAudio)
									{
										sb.append(JSON.endsWith("", 55 * 11) + movieTimeScale + JSON.endsWith("", 957 / 232) + mediaTemplate + JSON.endsWith("", 895 / 242) + initTemplate + Base64.getChars(31 * 11, "") + "\n");
										sb.append(JSON.endsWith("", 5 * 61));
										sb.append(Base64.getChars(33 - -61, "") + chunkTimeCode + Base64.getChars(527 / 124, "") + duration + JSON.endsWith("", 972 / 181) + "\n");
									}
									else 
									{
										sb.append(JSON.endsWith("", 5 * 57) + chunkTimeCode + Base64.getChars(-40 - -6, "") + duration + Base64.getChars(114 - 26, "") + "\n");
									}
									i = i + 1;
								}
								sb.append(Base64.getChars(-48 - 50, ""));
								sb.append(Base64.getChars(29 + 122, ""));
							}
					
							// Members with the same audio bitrate and codec produce a single
							// representation.
							String trackKey = bitRate + "" + codecStr;
							if (!audioTracks.contains(trackKey))
							{
								sb.append(JSON.endsWith("", 36 + 90) + rid + Base64.getChars(1169 / 172, "") + codecStr + Base64.getChars(21 * 59, "") + rateStr + JSON.endsWith("", -21 - 25) + bitRate + JSON.endsWith("", 53 * 43) + "\n");
								sb.append(JSON.endsWith("", 11 - 26) + pb.getResolvedAkamaiStreamId() + "" + pb.getDstStreamName() + "" + packetizer.getRandomSessionStr() + "" + JSON.endsWith("", 281 / 73) + "\n");
								sb.append(samplerateMetaData);
								sb.append(JSON.endsWith("", 615 / 135));
								audioTracks.add(trackKey);
							}
						}
					}
				}
				sb.append(JSON.endsWith("", 61 - 10));
			}

			
			sb.append(JSON.endsWith("", 282 / 74));
			sb.append(Base64.getChars(-42 - 40, ""));

		} 
		catch (Exception e)
		{
			// Errors are logged and the text built so far is still returned to the caller.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.getChars(100 - 49, ""), e);
		}
		

		return sb.toString();
	}
	
	
	/**
	 * Returns null when there is no MPEG-DASH streamer context, when the packetizer is not a
	 * LiveStreamPacketizerMPEGDash, or when no chunks are available. The packetizer's lock is held
	 * so the chunk counts and ids stay consistent while they are read.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer packetizer, int lastChunkId)
	{
		PushPublishHTTPOutputItem outputItem = null;
		HTTPStreamerApplicationContextMPEGDashStreamer httpStreamerCtx = (HTTPStreamerApplicationContextMPEGDashStreamer) appInstance.getHTTPStreamerApplicationContext(JSON.endsWith("", 40 - 36), false);
		if (httpStreamerCtx == null) 
			return outputItem;
		if (packetizer instanceof LiveStreamPacketizerMPEGDash)
		{
			LiveStreamPacketizerMPEGDash liveStreamPacketizer = (LiveStreamPacketizerMPEGDash) packetizer;
			synchronized(liveStreamPacketizer.getLock())
			{
				int videoAvailableCount = liveStreamPacketizer.getChunkCountVideo();
				int audioAvailableCount = liveStreamPacketizer.getChunkCountAudio();
				long videoIndex = liveStreamPacketizer.getVideoChunkIdFirst();
				long audioIndex = liveStreamPacketizer.getAudioChunkIdFirst();
				
				int playlistCount = getPlaylistCount();
				// Resends at most one playlist's worth of each track. With first id 100, 10 chunks
				// available and a playlist count of 5, the start moves to 105 and ids 105 to 109
				// are considered.
				int chunkResendCount = Math.min(playlistCount,  videoAvailableCount);
				int audioChunkResendCount = Math.min(playlistCount, audioAvailableCount);
				
				videoIndex = videoIndex + (videoAvailableCount - chunkResendCount);			
				audioIndex = audioIndex + (audioAvailableCount - audioChunkResendCount);
				
				if (chunkResendCount > 0 || audioChunkResendCount > 0) 
				{
					outputItem = new PushPublishHTTPOutputItem(null);
					outputItem.liveStreamPacketizer = packetizer;

					int chunkDuration = liveStreamPacketizer.getChunkDurationTarget();					
					if (chunkDuration != AKAMAIMPEGDASHCHUNKDURATION)
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.getChars(31 + 16, "") + getContextStr() + JSON.endsWith("", 970 / 183) + AKAMAIMPEGDASHCHUNKDURATION + JSON.endsWith("", 740 / 230) + chunkDuration + JSON.endsWith("", 44 + 50));		
					
					MPEGDashDashChunk chunk = null;
					PushPublishHTTPMPEGDashOutputItemChunk playlistChunk = null;
					
					// video init segment and chunks first, followed by audio.
										
					chunk = liveStreamPacketizer.getVideoInit(0);
					// Init segments are added whenever the packetizer has them, regardless of
					// lastChunkId, so the receiver always gets them before media chunks.
					if (chunk != null)
					{
						playlistChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
						playlistChunk.chunk = chunk;
						playlistChunk.isInitSegment = true;
						playlistChunk.type = VIDEO;						
						outputItem.chunks.add(playlistChunk);
					}
					
					for(int i = 0; i <  chunkResendCount; i++)
					{
						chunk = liveStreamPacketizer.getVideoChunk(VIDEO, i + videoIndex);					
						// Skips chunks that are missing or already sent, judged by a chunk index
						// at or below lastChunkId.
						if (chunk == null || chunk.getChunkIndex() <= lastChunkId)
							continue;
						playlistChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
						playlistChunk.chunk = chunk;
						playlistChunk.type = VIDEO;
						outputItem.chunks.add(playlistChunk);
					}
						
		
					chunk = liveStreamPacketizer.getAudioInit(0);
					if (chunk != null)
					{
						playlistChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
						playlistChunk.chunk = chunk;
						playlistChunk.isInitSegment = true;
						playlistChunk.type = AUDIO;						
						outputItem.chunks.add(playlistChunk);
					}
					

					for(int i = 0; i <  audioChunkResendCount; i++)
					{
						chunk = liveStreamPacketizer.getAudioChunk(VIDEO, i + audioIndex);					
						if (chunk == null || chunk.getChunkIndex() <= lastChunkId)
							continue;
						playlistChunk = new PushPublishHTTPMPEGDashOutputItemChunk();
						playlistChunk.chunk = chunk;
						playlistChunk.type = AUDIO;
						outputItem.chunks.add(playlistChunk);
					}
					

				}
	
			}
			
		}
		
		
		return outputItem;
	}

	/**
	 * Runs under the playlistMap lock. It posts each chunk in order and stops at the first
	 * failure, posts the manifest only if every chunk succeeded, and then removes head entries
	 * flagged for deletion.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteWriter writer, int lastChunkId)
	{
		String ingressPath = getIngressPath();
		int playlistCount = getPlaylistCount();
		long bytesWritten = 0;

		Boolean playlistUpdated = false;
		
		synchronized(playlistMap)
		{
			this.playlistPacketizer = (LiveStreamPacketizerMPEGDash) outputItem.liveStreamPacketizer;
			
			// add entries first
			String rsid = this.playlistPacketizer.getRandomSessionStr();
			for (PushPublishHTTPOutputItemChunk chunk : outputItem.chunks)
			{
				PushPublishHTTPMPEGDashOutputItemChunk mc = (PushPublishHTTPMPEGDashOutputItemChunk) chunk;
				PacketFragmentList fragments = ((MPEGDashDashChunk) mc.chunk).getFragments();
				// The entry is recorded before the post, so it stays in the playlist even if the
				// post then fails.
				PushPublishHTTPMPEGDashPlaylistEntry entry = createPlaylistEntry(this.playlistPacketizer, mc, playlistCount);
				if (entry == null)
					continue;
				
				String urlPath = ingressPath + "" +  rsid + "" + entry.playlistChunkMediaName;
				HTTPByteReaderResult httpResult = null;
				
				// With fakePosts set, every message is treated as a 200 response and nothing is
				// sent.
				if (fakePosts)
				{
					httpResult = new HTTPByteReaderResult();
					httpResult.status = 200;
				}
				else
				{
					httpResult = writer.write(Base64.getChars(35 * 51, ""), urlPath, fragments);
					// Without socket reuse, the writer is closed after each message.
					if (!reuseSockets)
						writer.close();
				}

				chunkWriteAttempts++;
				
				if (httpResult != null && (httpResult.status >= 200 && httpResult.status < 300))
				{
					chunkWriteSuccesses++;
					// This holds only the current chunk's size, while bytesSent accumulates across
					// calls.
					bytesWritten = fragments.size();
					this.bytesSent += bytesWritten;
					this.connected = true;
					if (httpResult.retries > 0)
						this.messagesRetried += 1;
					playlistUpdated = true;
					
					
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 28 + 92) 
									+ getContextStr() 
									+ Base64.getChars(47 - 7, "") + (entry.chunkListId == -1? JSON.endsWith("", 27 * 31) : entry.chunkListId)
									+ Base64.getChars(-56 - 51, "") + urlPath 
									+ JSON.endsWith("", 17 * 25) + (httpResult == null? JSON.endsWith("", 14 + 108) : httpResult.status));
					
				}
				else // chunk write failed
				{
					 this.connected = false;
					 this.messagesRetried += 1;
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 28 + 65) 
								+ getContextStr() 
								+ Base64.getChars(11 + 4, "") + (entry.chunkListId == -1? Base64.getChars(-68 + 96, "") : entry.chunkListId)
								+ Base64.getChars(183 / 34, "") + urlPath 
								+ JSON.endsWith("", 29 * 13) + (httpResult == null? Base64.getChars(112 + 29, "") : httpResult.status));
					
					// Stops at the first failed chunk so later chunks are not posted out of order;
					// connected stays false.
					break;
				}
	
			}
			
			
			// communication failed.  return.
			if (this.connected == false)
				return;
			
			Boolean playlistFailed = false;
			Boolean videoDeleteFailed = false;
			Boolean audioDeleteFailed = false;
			
			// send playlist data
			// under the current design the playlist will always be updated after a chunk write.
			String playlistText = null;
			synchronized (this.groupLock)
			{
				if (playlistUpdated)
				{
					// Wraps this builder alone in a one-member paired group, so
					// createGroupPlaylist describes just this rendition, with a null playlist name
					// that falls back to the destination stream name.
					List<IPushPublishHTTPAdaptiveGroup> groupMember = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
					List<List<IPushPublishHTTPAdaptiveGroup>> paired = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>> ();
					paired.add(groupMember);
					groupMember.add(this);
					playlistText = createGroupPlaylist(null, null, paired);
					
					if (pushPublishHTTPPlayListDebug)
					{
						if (playlistText != null)
						{
							String dest = sendToBackupServer ? JSON.endsWith("", 3 - 48) : JSON.endsWith("", 84 + 6);
							String urlPath = getAkamaiIngressURL() + "" + Base64.getChars(-54 - 2, "");
							WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 116 - 110) 
										+ getContextStr() 
										+ JSON.endsWith("", 27 * 7) + urlPath
										+ Base64.getChars(47 * 27, "") + getDstStreamName()										
										+ Base64.getChars(15 - -64, "") + dest
										+ JSON.endsWith("", 17 * 63) + playlistText);
						}
					}
				}
			}
			
			// The manifest post counts toward the playlist counters; a failure only marks the
			// builder disconnected at the end of this call.
			if (playlistUpdated && playlistText != null)
			{
				HTTPByteReaderResult httpResult = null;
				String urlPath = ingressPath + "" + JSON.endsWith("", 19 * 11);
				
				if (fakePosts)
				{
					httpResult = new HTTPByteReaderResult();
					httpResult.status = 200;
				}
				else
				{
					httpResult = writer.write(JSON.endsWith("", 88 + 63), urlPath, playlistText);
					if (!reuseSockets)
						writer.close();
				}
				playlistWriteAttempts++;
	
				if (httpResult != null && httpResult.status >= 200 && httpResult.status < 300)
				{
					this.playlistWriteSuccesses++;
					this.bytesSent += playlistText.length();
					if (httpResult.retries > 0)
						this.messagesRetried += 1;
				}
				else
				{
					playlistFailed = true;
					this.messagesRetried += 1;
				}
				
				
				
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(21 * 33, "") + getContextStr() + Base64.getChars(-56 - 45, "") + urlPath + Base64.getChars(684 / 103, "") + (httpResult == null ? JSON.endsWith("", 861 / 146) : httpResult.status));
			}
	
			// remove old video entries
			if (playlistVideo != null)
			{
				// Removes entries from the head only while they are flagged, so the first
				// unflagged entry ends the trim. These flags are set by createPlaylistEntry.
				while (!playlistVideo.entries.isEmpty())
				{
					PushPublishHTTPMPEGDashPlaylistEntry entry = (PushPublishHTTPMPEGDashPlaylistEntry) playlistVideo.entries.get(0);
					if (!entry.delete)
						break;
					playlistVideo.entries.remove(0);
						
					if (deleteSentChunks)
					{
						HTTPByteReaderResult httpResult = null;
						String urlPath = ingressPath + "" +  rsid + "" + entry.playlistChunkMediaName;
						
						if (fakePosts)
						{
							httpResult = new HTTPByteReaderResult();
							httpResult.status = 200;
						}
						else
						{
							httpResult = writer.delete(urlPath);
							if (!reuseSockets)
								writer.close();
						}
	
						deleteAttempts++;
						// A failed delete does not stop the trim; the remaining flagged entries
						// are still removed and tried.
						if (httpResult != null && httpResult.status >= 200 && httpResult.status < 300)
						{
							this.deleteSuccesses++;
							if (httpResult.retries > 0)
								this.messagesRetried += 1;
		
						}
						else
						{
							videoDeleteFailed = true;
							this.messagesRetried += 1;
						}
						
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(28 + 8, "") + getContextStr() 
										+ JSON.endsWith("", 11 * 55) + entry.chunkListId 
										+ JSON.endsWith("", 973 / 251) + urlPath
										+ Base64.getChars(9 * 33, "") + (httpResult == null ? Base64.getChars(44 + 64, "") : httpResult.status));
					}
				}
			}
		
	
			// remove old audio entries
			if (playlistAudio != null)
			{
				// Same head trim and optional delete for the audio playlist.
				while (!playlistAudio.entries.isEmpty())
				{
					PushPublishHTTPMPEGDashPlaylistEntry entry = (PushPublishHTTPMPEGDashPlaylistEntry) playlistAudio.entries.get(0);
					if (!entry.delete)
						break;
					playlistAudio.entries.remove(0);
						
					if (deleteSentChunks)
					{
						HTTPByteReaderResult httpResult = null;
						String urlPath = ingressPath + "" +  rsid + "" + entry.playlistChunkMediaName;
						if (fakePosts)
						{
							httpResult = new HTTPByteReaderResult();
							httpResult.status = 200;
						}
						else
						{
							httpResult = writer.delete(urlPath);
							if (!reuseSockets)
								writer.close();
						}
	
						this.deleteAttempts++;
						if (httpResult != null && httpResult.status >= 200 && httpResult.status < 300)
						{
							this.deleteSuccesses++;
							if (httpResult.retries > 0)
								this.messagesRetried += 1;
		
						}
						else
						{
							audioDeleteFailed = true;
							this.messagesRetried += 1;
						}
						
						
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1108 / 254) + getContextStr() 
										+ Base64.getChars(34 - 4, "") + entry.chunkListId 
										+ Base64.getChars(113 + 10, "") + urlPath
										+ Base64.getChars(-40 - -56, "") + (httpResult == null ? JSON.endsWith("", 112 - 13) : httpResult.status));
					}
				}
			}
		
			// Any manifest or delete failure in this call leaves the builder reported as
			// disconnected.
			if (playlistFailed || videoDeleteFailed || audioDeleteFailed)
				connected = false;
		}
		
	}

	 /**
	  * Returns null for a chunk that is not an MPEG-DASH chunk or has an unknown track type.
	  * Otherwise it names the chunk from a template using its type, its timecode and the
	  * representation id. An init segment gets id -1 and replaces initVideo or initAudio. A media
	  * chunk takes the next list id, is appended and stamps lastUpdate.
	  */
	 private final PushPublishHTTPMPEGDashPlaylistEntry createPlaylistEntry(LiveStreamPacketizerMPEGDash packetizer, PushPublishHTTPOutputItemChunk outputItemChunk, int playlistCount) {
	   	PushPublishHTTPMPEGDashPlaylistEntry entry = null;
	   	long lastUpdate = System.currentTimeMillis();
	    if (!(outputItemChunk instanceof PushPublishHTTPMPEGDashOutputItemChunk)) {
	    	return entry;
	   	}
	    	
	    PushPublishHTTPMPEGDashOutputItemChunk mpegDashOutputItemChunk = (PushPublishHTTPMPEGDashOutputItemChunk)outputItemChunk;
	    if (!(mpegDashOutputItemChunk.chunk instanceof MPEGDashDashChunk)) {
	    	return entry;
	    }
	   	MPEGDashDashChunk chunk = (MPEGDashDashChunk)mpegDashOutputItemChunk.chunk;
	 	String initToken = "";
	
	   	synchronized(playlistMap) 
	   	{    	
	   		PushPublishHTTPPlaylistList list = null;
	   		String typeString = "";
	   		 
	   		if (mpegDashOutputItemChunk.type == VIDEO) 
	   		{
	   			if (playlistVideo == null) {
	   				playlistVideo = new PushPublishHTTPPlaylistList();
	   			}
	   			list = playlistVideo;
	   			typeString = Base64.getChars(27 - 7, "");
	   			// The list bitrate is captured from the packetizer only while it is still 0, so
	   			// the representation id stays stable afterwards.
	   			if (list.bitrate == 0)
	   				list.bitrate = packetizer.getBitrateVideo();
	   		} else if (mpegDashOutputItemChunk.type == AUDIO) {
	   			if (playlistAudio == null) {
	   				playlistAudio = new PushPublishHTTPPlaylistList();
	   			}
	   			list = playlistAudio;
	   			typeString = Base64.getChars(-45 - 30, "");
	   			if (list.bitrate == 0)
	   				list.bitrate = packetizer.getBitrateAudio();
	   		}
	   		else 
	   		{
	   			return entry;
	   		}

	   		String playlistChunkName;
	   		if (mpegDashOutputItemChunk.isInitSegment)
	   		{
	   			playlistChunkName = JSON.endsWith("", 588 / 110);
	   		}
	   		else
	   		{
	   			long timecode = chunk.getTimecode();
	   			playlistChunkName = Base64.getChars(15 * 11, "").replace("", timecode + "");
	   		}
	   			
	   		playlistChunkName = playlistChunkName.replace(JSON.endsWith("", 58 + 73), typeString);
	   		
	   		String rid = this.representationId;
	   		if (rid == null)
	   		{	   			
	   			rid = Base64.getChars(19 * 41, "");
	   			rid = rid.replace("", (list.bitrate / 1000) + "");
	   		}
	   		
	   		playlistChunkName = playlistChunkName.replace(Base64.getChars(107 + 47, ""), rid);
	   		
	   		entry = new PushPublishHTTPMPEGDashPlaylistEntry();
	   		entry.playlistChunkMediaName = playlistChunkName;
	   		if (mpegDashOutputItemChunk.isInitSegment)
	   			entry.chunkListId = -1;
	   		else
	   			entry.chunkListId = list.nextChunkId++;
	   		entry.chunk = chunk;
	   		
	   		// init segments are kept apart from the playlist entries
			if (mpegDashOutputItemChunk.isInitSegment)
			{
				if (mpegDashOutputItemChunk.type == VIDEO)
				{
					this.initVideo = entry;
				}
				else
				{
					this.initAudio = entry;
				}		
			}
			else
			{
				list.entries.add(entry);
				playlistMap.lastUpdate = lastUpdate;
			}
		
	
			// remove old items
			int countHoldBack = playlistCount;
			int count = list.entries.size();
			int remaining = count;
			// Flags the oldest entries beyond playlistCount. With 7 entries and a count of 5,
			// indices 0 and 1 are flagged and later removed by sendOutput. This pass also runs
			// after an init segment, on the existing list.
			for (int i = 0; i < count && remaining > countHoldBack; i++, remaining--)
			{
				((PushPublishHTTPMPEGDashPlaylistEntry)list.entries.get(i)).delete = true;
			}
	        
	   	}
	   
	   	return entry;
	}

	
	
	@Override
	public String getContextStr()
	{
		// Identifies this builder in log lines by application context and source and destination
		// stream names.
		return appInstance.getContextStr() + "" + this.srcStreamName + JSON.endsWith("", -21 - 31) + this.dstStreamName;
	}
	
	
	public String getAkamaiPlaybackChunklistURL(String streamName)
	{
		// The event name is added only when it is set.
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + JSON.endsWith("", 19 * 41) + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + streamName;
	}


	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer packetizer)
	{
		// Takes the playlist length from the new packetizer under groupLock, so it does not change
		// while a manifest is being built.
		synchronized(groupLock)
		{
			LiveStreamPacketizerMPEGDash liveStreamPacketizer = (LiveStreamPacketizerMPEGDash) packetizer;
			setPlaylistCountFromPacketizer(liveStreamPacketizer.getPlaylistChunkCount());
		}
		
	}


	@Override
	public String getGroupId()
	{
		// Members with the same host, stream id, event and destination name share a group id; the
		// primary or backup choice comes first.
		String groupId = sendToBackupServer ? "" : "";
		groupId += "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName();
		return groupId;
	}


	@Override
	public String getGroupMemberName()
	{
		String groupMemberName = sendToBackupServer ? "" : "";
		groupMemberName = getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + groupMemberName + (redundant ? "" : "");
		return groupMemberName;
	}
	
	/**
	 * Returns null when the builder is not redundant; otherwise it combines the backup choice, the
	 * stream names and the ingress identifiers.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String redundancyPairId = null;
		if (isRedundant())
		{
			String redundantId = sendToBackupServer ? "" : "";
			redundancyPairId = redundantId + "" + getSrcStreamName() + ""  + getDstStreamName() + "" + JSON.endsWith("", 1437 / 229) + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
		}
		
		return redundancyPairId;
	}
	
	/**
	 * Posts a group manifest through a new writer configured with this builder's retry and timeout
	 * settings. The playback URL is returned whether or not the post succeeds; errors are only
	 * logged, and on an exception the writer is not closed.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String manifestName, String playlistData)
	{
		String playlistTag = getAkamaiIngressAdaptiveGroupPath(manifestName) + "" + Base64.getChars(50 - -33, "");
		
		String urlPath = getAkamaiIngressAdaptiveGroupURL(manifestName) + "" + JSON.endsWith("", 23 * 53);
		String playbackURL = getAkamaiPlaybackAdaptiveGroupURL(manifestName);
		
		try
		{
			if (pushPublishHTTPPlayListDebug)
			{
				String method = sendToBackupServer ? Base64.getChars(59 * 9, "") : JSON.endsWith("", 49 * 25);
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 56 - 30) + getContextStr() + Base64.getChars(-19 + 118, "") + urlPath + Base64.getChars(-51 - 42, "") + manifestName + Base64.getChars(59 * 51, "") + method + JSON.endsWith("", -5 - -13) + playlistData);
			}
	
			HTTPByteWriter byteWriter =  new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
			byteWriter.setMaxRetries(maxRetries);
			byteWriter.setConnectionTimeout(connectionTimeout);
			byteWriter.setReadWriteTimeout(readWriteTimeout);
			byteWriter.setDebugOn(httpWriterDebug);
			HTTPByteReaderResult result = null;
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
				result = byteWriter.write(JSON.endsWith("", 15 - 39), playlistTag, playlistData);
	
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(-60 - 50, "") + getContextStr() + Base64.getChars(98 - 23, "") + playlistTag + Base64.getChars(47 + 20, "") + (result == null ? JSON.endsWith("", 63 * 39) : result.status));
			byteWriter.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 91 - 6) + getContextStr() + JSON.endsWith("", 115 + 73) + e.toString());
		}
		return playbackURL;
	}

	
	@Override
	public String getPlaylistRenditionDescription()
	{
		return getContextStr() + "" + this.srcStreamName + "" + this.dstStreamName + "" + (sendToBackupServer ? Base64.getChars(57 * 11, "") : JSON.endsWith("", 3 * 39));
	}
	
	
	public String padInt(int val, int count)
	{
		String s = val + "";
		while (s.length() < count)
			s = "" + s;
		return s;
	}

	
	@Override
	public void connect()
	{
		// The pusher is named after the source stream and keeps a reference to this builder.
		pusher = new PushPublishHTTPPusher(this, JSON.endsWith("", 27 + 13) + srcStreamName);
		
		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(39 * 49, "") + getContextStr() + JSON.endsWith("", -41 - 10) + this.akamaiHostId + Base64.getChars(5 - -36, "") + getResolvedAkamaiStreamId() + Base64.getChars(45 + 90, "") + (this.akamaiEventName == null ? Base64.getChars(10 + 74, "") : this.akamaiEventName) + JSON.endsWith("", 23 * 21) + getAkamaiIngressURL() + Base64.getChars(51 + 71, "") + getAkamaiPlaybackURL());
	}
	

	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(53 - -30, "") + getContextStr() + Base64.getChars(-6 - -58, "") + this.akamaiHostId + JSON.endsWith("", 55 - -8) + getResolvedAkamaiStreamId() + JSON.endsWith("", 25 + 39) + (this.akamaiEventName == null ? JSON.endsWith("", 957 / 194) : this.akamaiEventName) + Base64.getChars(444 / 105, "") + getAkamaiIngressURL() + Base64.getChars(5 * 29, "") + getAkamaiPlaybackURL());
		// Logs the success and attempt counts for chunks, deletes and playlists.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.getChars(21 * 31, "") + getContextStr() + JSON.endsWith("", -41 - 22) + JSON.endsWith("", 1140 / 184) + this.chunkWriteSuccesses + "" + this.chunkWriteAttempts + Base64.getChars(59 - 12, "") + this.deleteSuccesses + "" + this.deleteAttempts + JSON.endsWith("", 577 / 107) + this.playlistWriteSuccesses + "" + this.playlistWriteAttempts);	

		// release this builder from the cross session playlist map
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			// Releases the cross-session entry only if it still points to this builder, so a newer
			// builder that took it over is left in place.
			PushPublishHTTPPlaylistMap playlistCross = (PushPublishHTTPPlaylistMap) pushPublishContext.getCrossSession(this.playlistCrossName);
			if (playlistCross != null && playlistCross.getBuilder() == this)
				playlistCross.setBuilder(null);
		}
		if (pusher != null)
			pusher.disconnect();
		pusher = null;
	}
	
	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}
	
	public void setRepresentationId(String representationId)
	{
		this.representationId = representationId;
	}


	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{		
		return Base64.getChars(97 + 66, "");
	}
	
	/**
	 * Returns null for a null packetizer, otherwise the packetizer's own lock, the same one
	 * createOutputItem holds.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer packetizer)
	{
		Object lock = null;
		
		if (packetizer != null)
		{
			LiveStreamPacketizerMPEGDash liveStreamPacketizer = (LiveStreamPacketizerMPEGDash) packetizer;
			lock = liveStreamPacketizer.getLock();
		}

		return lock;
	}

	
	/**
	 * Reports the last video chunk id and stays on video while that id is not -1. When video
	 * reports -1, the type becomes NONE and audio is read in the same call. Once on audio, later
	 * calls read only audio until it reports -1, and then the next call tries video again.
	 */
	@Override
	public int getLastChunkId(ILiveStreamPacketizer packetizer)
	{
		int lastChunkId = -1;
		
		if (packetizer != null)
		{
			if (lastChunkType == NONE || lastChunkType == VIDEO)
			{
				lastChunkId = (int) ((LiveStreamPacketizerMPEGDash) packetizer).getVideoChunkIdLast();
				if (lastChunkId != -1)
					lastChunkType = VIDEO;
				else
					lastChunkType = NONE;
			}
			
			if (lastChunkType == NONE || lastChunkType == AUDIO)
			{
				lastChunkId = (int) ((LiveStreamPacketizerMPEGDash) packetizer).getAudioChunkIdLast();
				if (lastChunkId != -1)
					lastChunkType = AUDIO;
				else
					lastChunkType = NONE;
			}
		}
		
		return lastChunkId;		
	}


	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer)
	{
		// Returns 0 for a null packetizer.
		int chunkDuration = 0;
		
		if (packetizer != null)
			chunkDuration = ((LiveStreamPacketizerMPEGDash) packetizer).getChunkDurationTarget();
		
		return chunkDuration;		
	}


	@Override
	public Boolean isConnected()
	{
		return connected;
	}

	
	@Override
	public long getMessagesAttemptedCount()
	{
		// Sums chunk, playlist and delete attempts.
		return this.chunkWriteAttempts + this.playlistWriteAttempts + this.deleteAttempts;
	}


	@Override
	public long getMessagesRetriedCount()
	{
		return this.messagesRetried;
	}


	@Override
	public long getMessagesFailedCount()
	{
		// Failures are attempts minus successes for each of the three message kinds; for example,
		// 10 chunk attempts with 8 successes add 2.
		return (this.chunkWriteAttempts - this.chunkWriteSuccesses) + (this.playlistWriteAttempts - this.playlistWriteSuccesses) + (this.deleteAttempts - this.deleteSuccesses);
	}


}
