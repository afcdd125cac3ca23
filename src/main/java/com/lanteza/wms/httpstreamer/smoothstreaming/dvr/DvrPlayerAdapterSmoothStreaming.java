/*
 * Turns recorded DVR stream stores into client manifests and per-chunk fragment bytes for the
 * smoothstreaming HTTP streamer. getAbsolutePlaylist renders the manifest for one store.
 * getMultibitratePlaylist merges one audio store with one video quality level per bitrate store.
 * Both build the header, audio index, video index and an optional protection block from the build*
 * helpers, turning DVR times into 10,000,000-per-second ticks by multiplying by 10000. The
 * fragment methods find a chunk by playlist index (through the multi-bitrate alignment) or by
 * time, may encrypt its samples with a PlayReadyEncryptor, and then rewrite its atom tree to
 * remove internal atoms and refresh the read-ahead list of the chunks that follow.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase {

	/**
	 * Key passed to WMSLoggerFactory.getLogger for every message this class logs.
	 */
	private static final Class<DvrPlayerAdapterSmoothStreaming> loggerClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Fixed value passed as the first format argument of every log line, so messages from this
	 * adapter carry the same prefix.
	 */
	private static final Object logTag = Base64.getChars(1213 / 205, "");

	/**
	 * Passed unchanged as the last argument of PlayReadyUtils.encryptVideo for every type 9
	 * packet; it is protected so a subclass can set a different value.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	/**
	 * Tolerance handed to getDvrChunkNearTime when a fragment is requested by time, so the request
	 * time need not equal a chunk start exactly.
	 */
	private long nearTimeWindow = 50;

	private Object encryptorLock = new Object();

	/**
	 * Static, so shared by every instance; each logged protection-header, encryptor or embedding
	 * error adds one, and once it reaches 8 those errors are no longer logged, since nothing in
	 * this class resets it.
	 */
	private static int errorLogCount = 0;

	/**
	 * Start and length of a chunk that follows the requested one, in the manifest's DVR timecode
	 * units; buildReadAheadAtom multiplies both by 10000 before they are written into the
	 * read-ahead atom.
	 */
	public class DvrStartDuration {
		private long start;
		private long duration;

		public DvrStartDuration(long start, long duration)
		{
			this.start = start;
			this.duration = duration;
		}

		@Override
		public String toString() {
			return String.format(Base64.getChars(-7 - -48, ""), start, duration);
		}
	}

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
	{
		// The flag is resolved in three layers, each able to override the one before: the base
		// adapter value, then a boolean property of the HTTP context, then the same kind of
		// property in the application instance's DVR properties; with a null context only the base
		// value counts.
		boolean debugLog = super.isDebug(httpContext);

		if (httpContext != null)
		{
			debugLog = httpContext.getProperties().getPropertyBoolean(JSON.endsWith("", 733 / 143), debugLog);

			// read any instance overrides that may also be set
			if (httpContext.getAppInstance() != null)
				debugLog = httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.endsWith("", 17 + 32), debugLog);
		}

		return debugLog;
	}

	/**
	 * Renders the manifest for a single store and returns it encoded with the platform default
	 * charset. It returns null when the store is null, has no video, yields no video entries or no
	 * shifted entries, or when any step throws.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore stream, DvrPlaylistRequest params)
	{
		if (stream == null)
			return null;

		boolean debugLog = isDebug(httpContext);

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 11 + 81), logTag, params, stream.getContextStr()));

		// Settings are read anew from the DVR properties on every call, so a property change
		// applies to the next manifest request.
		DvrPlayerAdapterContextSmooth smooth = getSmoothContext(httpContext);

		try
		{
			// Without params the start stays 0, so the codec entry is looked up at time 0 and the
			// request counts as live.
			long playlistStart = 0L;
			boolean isLiveRequest = true;

			if (params != null)
			{
				// The request is converted to the DVR timescale only to get the start time for the
				// codec lookup; the entry lists below are fetched with the original params.
				DvrPlaylistRequest playRequest = DvrTimeScaleUtils.convertToDvrTimeScale(stream, params);
				if (playRequest != null)
					playlistStart = playRequest.getPlaylistStart();
				isLiveRequest = params.isLiveRequest();
			}
			// The manifest is marked live only when the request asks for the live position and the
			// store is still recording; otherwise the non-live header with a total duration is
			// written.
			boolean live = isLiveRequest && stream.isLive();
			int minChunks = stream.getDvrManager().getMinimumAvailableChunks();

			StringBuffer playlist = new StringBuffer();
			playlist.append(Base64.getChars(56 + 5, "")).append("\n");

			if (!stream.hasVideo())
			{
				// A store without video gives no manifest at all, even if it has audio, because
				// the first stream index built here is always the video one.
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(36 - 43, ""), logTag, stream));
				return null;
			}

			// Type 9 selects the video entries here and type 8 the audio entries further down; the
			// same two codes choose encryptVideo and encryptAudio in the fragment methods.
			List<DvrManifestEntry> entries = getEntries(9, stream, params, true);
			if (entries == null || entries.isEmpty())
				return null;

			DvrManifestCodecEntry codecEntry = null;
			// The codec entry in effect at the playlist start supplies width, height and codec
			// config to both indexes; if the lookup gives null or a non-codec entry, codecEntry
			// stays null, the build helpers throw, and the catch returns null.
			DvrManifestEntry manifestEntry = stream.getManifest().getCodecEntryForTime(playlistStart);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry) manifestEntry;

			// No alignment is passed because only one store is involved; an empty shifted list
			// ends the request, after optional diagnostics.
			List<DvrMbrShiftedEntry> shiftedDvrEntries = dvrEntriesToShiftedEntries(httpContext, stream, entries, params, null);
			if (CollectionUtils.isEmpty(shiftedDvrEntries))
			{
				if (isMbrDebugOnEmptyShiftedEntries(httpContext))
					this.logDetailsWhenShiftingFails(stream, entries, params, null);
				return null;
			}
			// Both values are in milliseconds before scaling: a 90-second storage window becomes
			// 90,000 ms and then 900,000,000 ticks, and a 4,000 ms duration becomes 40,000,000
			// ticks.
			long duration = calculateDuration(shiftedDvrEntries);
			long dvrStorageWindow = determineDvrWindowDuration(stream.getDvrStorageWindowSeconds());

			long durationTicks = duration * 10000;
			long dvrWindowTicks = dvrStorageWindow * 10000;

			// Ticks per second written into the header; it matches the factor of 10000 applied to
			// millisecond values.
			long timeScale = 10000000L;

			if (live)
			{
				String canPause = smooth.canPause ? JSON.endsWith("", 22 - -50) : JSON.endsWith("", 308 / 84);
				String canSeek = smooth.canSeek ? Base64.getChars(166 / 36, "") : Base64.getChars(-25 - -19, "");
				playlist.append(String.format(Base64.getChars(55 * 49, ""), smooth.majorVersion, smooth.minorVersion, timeScale, canPause, canSeek));
				// The live header carries minChunks - 1, the same look-ahead count that
				// getLastAvailableChunkIndex uses for fragments, together with the storage window
				// in ticks.
				playlist.append(String.format(JSON.endsWith("", 527 / 103), minChunks - 1, dvrWindowTicks));
			}
			else
			{
				String isLinear = smooth.isLinear ? JSON.endsWith("", 482 / 109) : Base64.getChars(35 * 47, "");
				String isBranching = smooth.isBranching ? Base64.getChars(77 + 89, "") : JSON.endsWith("", 23 * 19);
				playlist.append(String.format(JSON.endsWith("", 229 / 35), smooth.majorVersion, smooth.minorVersion, timeScale, isLinear, isBranching));
				// The total duration is written only when includeDuration is set; otherwise 0 is
				// written.
				playlist.append(String.format(Base64.getChars(11 - 41, ""), smooth.includeDuration ? durationTicks : 0));
			}

			playlist.append("\n");

			// When calcBitrate gives zero or less, 400000 is advertised for video; the audio track
			// below uses 12500 the same way.
			int track1BitRate = calcBitrate(entries);
			if (track1BitRate <= 0)
				track1BitRate = 400000;

			playlist.append(buildVideoStreamIndex(stream, smooth, shiftedDvrEntries, codecEntry, track1BitRate, null));

			if (stream.hasAudio())
			{
				// shiftedDvrEntries is reassigned to the audio list, so when the store has audio
				// the protection block below is built from the audio entries.
				entries = getEntries(8, stream, params, true);
				shiftedDvrEntries = dvrEntriesToShiftedEntries(httpContext, stream, entries, params, null);

				int track2BitRate = calcBitrate(entries);
				if (track2BitRate <= 0)
					track2BitRate = 12500;

				playlist.append(buildAudioStreamIndex(stream, smooth, shiftedDvrEntries, codecEntry, track2BitRate, null));
			}

			// An empty result (no encryption delegate, no key info or a failure) leaves the
			// manifest without a protection element.
			String spk = buildPlayReadyProtection(httpContext, stream, shiftedDvrEntries);
			if (!StringUtils.isEmpty(spk))
				playlist.append(spk);

			playlist.append(Base64.getChars(22 + 81, ""));

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 45 - 5), logTag, stream.getContextStr(), playlist.toString()));

			return playlist.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 11 * 63), logTag, stream.getContextStr()), e);
		}

		return null;
	}

	/**
	 * Builds the protection element from the key info of the first listed chunk, or returns an
	 * empty string when there is no encryption delegate, the list is empty, no info is found, the
	 * info is not a PlayReadyKeyInfo, or reading the header throws.
	 */
	private String buildPlayReadyProtection(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore stream, List<DvrMbrShiftedEntry> shiftedDvrEntries)
	{
		StringBuffer buffer = new StringBuffer();

		DvrBaseEncryptionInfoDelegate encryptionInfoDelegate = getChunkEncryptionDelegate(stream);
		if (encryptionInfoDelegate != null && !shiftedDvrEntries.isEmpty())
		{
			// The first shifted entry's manifest index is the chunk index given to the delegate,
			// so the key in effect at the start of the listed window is the one advertised.
			DvrManifestEntry manifestChunkEntry = shiftedDvrEntries.get(0).entry;
			long startIndex = manifestChunkEntry.getIndex();
			IDvrEncryptionInfo encryptionInfo = encryptionInfoDelegate.getEncryptionInfo(2, (int) startIndex, manifestChunkEntry, httpContext, stream);
			if (encryptionInfo != null)
			{
				if (encryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playreadyKeyInfo = (PlayReadyKeyInfo) encryptionInfo;
					String spk = "";
					try
					{
						// If the key info returns no header bytes, spk stays empty but the
						// surrounding element is still appended.
						byte[] protectionHeaderBytes = playreadyKeyInfo.getProtectionHeaderBytes(10240);
						if (protectionHeaderBytes != null)
							spk = Base64.encodeBytes(protectionHeaderBytes, 8);
						buffer.append(JSON.endsWith("", 41 - 21));
						buffer.append(JSON.endsWith("", 36 + 73) + spk + Base64.getChars(44 - 3, "") + "\n");
						buffer.append(JSON.endsWith("", 191 / 49));
					}
					catch (Exception e)
					{
						// Failures are logged only while the shared counter is below 8; after that
						// they return an empty string silently.
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", -49 - 45), logTag, stream.getContextStr(), startIndex, encryptionInfo, e.getMessage(), manifestChunkEntry), e);
							errorLogCount++;
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 27 * 33), logTag, encryptionInfo));
			}
		}

		return buffer.toString();
	}

	/**
	 * Converts seconds to milliseconds, with 0 for zero or negative input; for example 120 becomes
	 * 120,000. The 1000L factor makes the multiplication run in long arithmetic.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowInSeconds)
	{
		long dvrStorageWindow = 0L;
		if (dvrStorageWindowInSeconds > 0)
			dvrStorageWindow = Long.valueOf(dvrStorageWindowInSeconds * 1000L);
		return dvrStorageWindow;
	}

	/**
	 * Builds one manifest from the bitrate keys of a SmoothStreamingLivePlaylist: one audio index
	 * from a chosen store, then a video index whose quality levels come one per bitrate store. Any
	 * exception, including a bitrate key that does not parse as an int, is logged and yields an
	 * empty string.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpContext, Map<String, String> vParams,
			IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String filename, boolean isLiveDvr,
			SmoothStreamingLivePlaylist livePlaylist, DvrPlaylistRequest params,
			IDvrMbrPlaylistAlignment playlistDetails)
	{

		try
		{
			StringBuffer playlist = new StringBuffer();

			boolean debugLog = isDebug(httpContext);

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(25 * 33, ""), logTag, params, appInstance.getName(), sessionInfo, filename));

			String dvrManagerName = sessionInfo.getDvrManagerId();
			IDvrStreamStore stream = null;

			DvrPlayerAdapterContextSmooth smooth = getSmoothContext(httpContext);

			boolean isLiveStream = true;

			int minChunks = -1;

			// first we search for the audio metadata stream if it's specified in the
			// stream list.. if no audio stream is specified we'll just use the first
			// overall stream
			String defaultAudioStreamName = null;
			// Audio bitrate used when no better value is found further down; the first loop
			// overwrites it.
			int audioBitrate = 12500;

			String entryAudioStreamName = livePlaylist.getAudioStreamName();
			String alternateAudioStreamName = null;
			// The first loop picks the audio stream: the first entry with a non-null name in
			// getBitrates order is the fallback, and its key becomes audioBitrate. An entry whose
			// name equals getAudioStreamName wins as the stream, but it does not change the
			// bitrate. With keys 300000 for "a" and 800000 for "b" and audio name "b", the stream
			// is "b" and audioBitrate is 300000.
			for (String playlistKey : livePlaylist.getBitrates())
			{
				int bitrate = Integer.parseInt(playlistKey);

				SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(playlistKey);

				String streamName = playlistEntry.getStreamName();
				if (streamName == null)
					continue;

				if (alternateAudioStreamName == null)
				{
					alternateAudioStreamName = streamName;
					audioBitrate = bitrate;
				}

				if (streamName.equals(entryAudioStreamName))
				{
					defaultAudioStreamName = streamName;
				}
			}

			if (defaultAudioStreamName == null)
				defaultAudioStreamName = alternateAudioStreamName;

			// A failure to resolve the audio store is only logged; stream stays null, and the next
			// loop can supply the first store that has audio.
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerName, defaultAudioStreamName, true);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 113 - 101), logTag, appInstance == null ? "" : appInstance.getContextStr(), defaultAudioStreamName));
			}
			else
			{
				String version = determineStreamVersion(streamManager, defaultAudioStreamName);

				stream = streamManager.getStreamStore(version);
				if (stream == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 336 / 80), logTag, appInstance == null ? "" : appInstance.getContextStr(), defaultAudioStreamName, version));
				}
			}

			// Maps each bitrate key to its resolved store; keys whose manager or store cannot be
			// found are left out and later skipped with a warning in the video loop.
			Map<String, IDvrStreamStore> undefinedChuckStreamManagers = new HashMap<String, IDvrStreamStore>();

			for (String playlistKey : livePlaylist.getBitrates())
			{

				SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(playlistKey);

				String streamName = playlistEntry.getStreamName();

				streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerName, streamName, true);
				if (streamManager == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(1092 / 204, ""), logTag, appInstance == null ? "" : appInstance.getContextStr(), streamName));
					continue;
				}

				String version = determineStreamVersion(streamManager, streamName);

				IDvrStreamStore dvrStore = streamManager.getStreamStore(version);
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 1024 / 192), logTag, appInstance == null ? "" : appInstance.getContextStr(), streamName, version));
					continue;
				}

				undefinedChuckStreamManagers.put(playlistKey, dvrStore);

				// A single store that is no longer live makes the whole manifest non-live.
				if (!dvrStore.isLive())
					isLiveStream = false;

				// use the first store with audio if no audio store was found yet
				if (stream == null && dvrStore.hasAudio())
					stream = dvrStore;
			}// end for each playlist

			if (params != null)
			{
				// only live if all stores are live and the request is at the live position
				isLiveStream = isLiveStream && params.isLiveRequest();
			}

			long dvrStorageDuration = 0;
			long duration = 0;

			// Holds the audio index text; it stays empty when no audio store was found, which
			// leaves a manifest with video only.
			String entries = "";
			if (stream != null && stream.hasAudio())
			{
				IDvrManifest manifest = stream.getManifest();
				// Each store converts the request through its own time map, because stores may sit
				// on different timelines.
				DvrPlaylistRequest totalTimeRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), params);

				List<DvrMbrShiftedEntry> shiftedDvrEntries;

				DvrManifestCodecEntry codecEntry = null;
				DvrManifestEntry manifestEntry = manifest.getCodecEntryForTime(totalTimeRequest.getPlaylistStart());
				if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry) manifestEntry;

				// minChunks keeps the value -1 until a store supplies it; the audio store is asked
				// first, then the first resolved video store.
				if (minChunks == -1)
					minChunks = stream.getDvrManager().getMinimumAvailableChunks();

				List<DvrManifestEntry> dvrEntries = this.getEntries(8, stream, totalTimeRequest, false);
				if (dvrEntries == null || dvrEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(45 * 15, ""), logTag, stream.getContextStr()));
				}
				else
				{
					// For a non-live DVR request the playlist's entry audio bitrate is used if
					// positive, then its parsed audio bitrate string, then the first-loop value; a
					// live DVR request measures the bitrate with calcBitrate and falls back to
					// that value when the result is zero or less.
					if (!isLiveDvr)
					{
						if (livePlaylist.getEntryBitrateAudio() > 0)
							audioBitrate = livePlaylist.getEntryBitrateAudio();
						else if (livePlaylist.getAudioBitrate() != null)
							audioBitrate = Integer.parseInt(livePlaylist.getAudioBitrate());
					}

					DvrPlaylistAlignmentEntry alignEntry = null;

					if (playlistDetails != null)
					{
						alignEntry = playlistDetails.get(stream.getStreamName());
					}

					// An empty shifted list is only logged here; buildAudioStreamIndex then
					// returns an empty string, so no audio index is written.
					shiftedDvrEntries = dvrEntriesToShiftedEntries(httpContext, stream, dvrEntries, params, playlistDetails);
					if (CollectionUtils.isEmpty(shiftedDvrEntries))
					{
						if (isMbrDebugOnEmptyShiftedEntries(httpContext))
							this.logDetailsWhenShiftingFails(stream, dvrEntries, params, playlistDetails);
					}

					int audioTrackBitrate = audioBitrate;
					if (isLiveDvr)
					{
						audioTrackBitrate = calcBitrate(dvrEntries);
						if (audioTrackBitrate <= 0)
							audioTrackBitrate = audioBitrate;
					}
					entries += buildAudioStreamIndex(stream, smooth, shiftedDvrEntries, codecEntry, audioTrackBitrate, alignEntry);
				}
			}// end if a stream is available to use

			String spk = "";
			StringBuffer videoOut = new StringBuffer();
			// The first store with entries supplies the protection block, the index header, the
			// duration, the storage window and the single chunk timeline shared by all video
			// quality levels; later stores add only a quality level.
			boolean hasFirstChunkInfo = false;

			String chunkTimeline = "";

			long firstChunkIndex = -1;

			int videoCount = 0;

			for (String playlistKey : livePlaylist.getBitrates())
			{
				int bitRate = Integer.parseInt(playlistKey);

				IDvrStreamStore dvrStore = undefinedChuckStreamManagers.get(playlistKey);

				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(8 + 54, ""), logTag, appInstance == null ? "" : appInstance.getContextStr(), playlistKey));
					continue;
				}

				if (minChunks == -1)
					minChunks = dvrStore.getDvrManager().getMinimumAvailableChunks();

				IDvrManifest manifest = dvrStore.getManifest();
				DvrPlaylistRequest totalTimeRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), params);

				List<DvrManifestEntry> dvrEntries = this.getEntries(9, dvrStore, totalTimeRequest, false);

				DvrManifestCodecEntry codecEntry = null;
				DvrManifestEntry manifestEntry = manifest.getCodecEntryForTime(totalTimeRequest.getPlaylistStart());
				if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry) manifestEntry;

				// A store with no entries adds no quality level and does not advance videoCount.
				if (dvrEntries.size() > 0)
				{
					List<DvrMbrShiftedEntry> shiftedEntries;
					DvrPlaylistAlignmentEntry alignEntry = null;

					if (playlistDetails != null)
					{
						alignEntry = playlistDetails.get(dvrStore.getStreamName());
					}

					shiftedEntries = dvrEntriesToShiftedEntries(httpContext, dvrStore, dvrEntries, params, playlistDetails);

					if (firstChunkIndex == -1 && !CollectionUtils.isEmpty(shiftedEntries))
					{
						// The first chunk index is taken from the shifted list, not the store, and
						// stored in the session only once per manifest.
						firstChunkIndex = getFirstIndex(shiftedEntries);
						sessionInfo.setFirstChunkIndex(firstChunkIndex);
					}

					if (!hasFirstChunkInfo)
					{
						spk = buildPlayReadyProtection(httpContext, dvrStore, shiftedEntries);

						// The header's quality-level count is taken from the number of stores
						// resolved in the second loop.
						videoOut.append(buildVideoStreamHeader(dvrStore, undefinedChuckStreamManagers.size(), shiftedEntries, codecEntry));
						videoOut.append("\n");

						duration = calculateDuration(shiftedEntries);
						dvrStorageDuration = determineDvrWindowDuration(dvrStore.getDvrStorageWindowSeconds());
						chunkTimeline = buildChunkTimeline(smooth, shiftedEntries);
						hasFirstChunkInfo = true;
					}

					// videoCount grows only for stores that produced entries, so quality-level
					// indexes run from 0 without gaps.
					videoOut.append(buildVideoQualityLevel(smooth, videoCount++, shiftedEntries, codecEntry, bitRate));
					videoOut.append("\n");
				}

			}// end for each playlist

			// The timeline and the closing string go after every quality level because
			// buildVideoStreamHeader emits only the opening line.
			if (!StringUtils.isEmpty(chunkTimeline))
			{
				videoOut.append(chunkTimeline);
				videoOut.append(JSON.endsWith("", 47 * 19));
				videoOut.append("\n");
			}

			long durationTicks = duration * 10000;
			long dvrWindowTicks = dvrStorageDuration * 10000;

			long timeScale = 10000000L;

			// Same header rules as getAbsolutePlaylist; minChunks comes from the first store that
			// supplied it.
			if (isLiveStream)
			{
				String canPause = smooth.canPause ? Base64.getChars(6 + 4, "") : Base64.getChars(57 * 5, "");
				String canSeek = smooth.canSeek ? Base64.getChars(85 - 19, "") : JSON.endsWith("", 87 + 81);
				playlist.append(String.format(Base64.getChars(29 * 27, ""), smooth.majorVersion, smooth.minorVersion, timeScale, canPause, canSeek));
				playlist.append(String.format(JSON.endsWith("", 185 / 39), minChunks - 1, dvrWindowTicks));
			}
			else
			{
				String isLinear = smooth.isLinear ? Base64.getChars(1291 / 195, "") : JSON.endsWith("", 252 / 55);
				String isBranching = smooth.isBranching ? Base64.getChars(113 + 5, "") : JSON.endsWith("", 3 * 33);
				playlist.append(String.format(JSON.endsWith("", 59 - 23), smooth.majorVersion, smooth.minorVersion, timeScale, isLinear, isBranching));
				playlist.append(String.format(JSON.endsWith("", 14 + 6), smooth.includeDuration ? durationTicks : 0));
			}

			// The output order is header, audio index, video index, protection block, closing
			// string.
			playlist.append("\n");
			playlist.append(entries);
			playlist.append(videoOut);

			if (!StringUtils.isEmpty(spk))
				playlist.append(spk);
			playlist.append(Base64.getChars(192 / 51, ""));

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 1 - 20), logTag, playlist.toString()));

			return playlist.toString();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 8 + 35), logTag, filename), e);
		}

		return "";
	}

	/**
	 * Emits a one-quality-level audio index made of its opening line, the level at index 0, the
	 * chunk timeline and the closing string, or an empty string when there are no entries; the
	 * chunk count equals the list size.
	 */
	private String buildAudioStreamIndex(IDvrStreamStore stream, DvrPlayerAdapterContextSmooth smooth,
			List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry codecEntry, int trackBitrate,
			DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer buffer = new StringBuffer();

		int audioPacketsSize = dvrEntries.size();
		// The store's random string from getStoreRandomString is placed between fixed attribute
		// pieces.
		String timescaleStr = getStoreRandomString(stream);

		if (audioPacketsSize > 0)
		{
			int chunkCount = audioPacketsSize;
			int qualityLevels = 1;
			String attributes = Base64.getChars(16 - -55, "")
				+ timescaleStr
				+ Base64.getChars(11 * 45, "")
				+ JSON.endsWith("", -16 + 48);
			buffer.append(String.format(Base64.getChars(1629 / 233, ""), chunkCount, qualityLevels, attributes)).append("\n");
			buffer.append(buildAudioQualityLevel(smooth, 0, dvrEntries, codecEntry, trackBitrate));
			buffer.append("\n");
			buffer.append(buildChunkTimeline(smooth, dvrEntries));
			buffer.append(JSON.endsWith("", -47 - -17)).append("\n");

		}

		return buffer.toString();
	}

	/**
	 * The caller must pass a non-empty list; the shifted index is returned, not the store's own
	 * index.
	 */
	private long getFirstIndex(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		return shiftedEntries.get(0).index;
	}

	/**
	 * Formats one audio quality level from the codec entry's audio info; codecEntry must be
	 * non-null, otherwise the call throws into the calling manifest method's catch.
	 */
	private String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth smooth, int index, List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry codecEntry, int bitRate)
	{
		String audioEntry = "";
		MediaCodecInfoAudio audioCodecInfo = codecEntry.getAudioCodec();

		int audioCodecID = audioCodecInfo.getCodecId();
		int samplingFrequency = audioCodecInfo.getAudioSampleFrequency();
		// The codec config bytes go into the level as a hex string.
		String codecPrivateData = BufferUtils.encodeHexString(audioCodecInfo.getCodecConfig());
		String fourCCName = Base64.getChars(-16 - -43, "");
		String authorName = Base64.getChars(11 * 11, "");

		// The default fourCC and author values are replaced only for codec ids 10 and 2; any other
		// id keeps the defaults.
		if (audioCodecID == 10)
		{
			fourCCName = JSON.endsWith("", 9 * 5);
			authorName = JSON.endsWith("", 83 - 34);
		}
		else if (audioCodecID == 2)
		{
			fourCCName = Base64.getChars(15 - -56, "");
			authorName = Base64.getChars(-16 - 22, "");
		}

		// build base playlist
		audioEntry = String.format(JSON.endsWith("", -15 + 64), index, bitRate, fourCCName, samplingFrequency, audioCodecInfo.getAudioChannels(), authorName, codecPrivateData);

		// add end
		audioEntry += Base64.getChars(55 - 18, "");
		return audioEntry;
	}

	@SuppressWarnings("unused")
	private String buildVideoStreamIndex(IDvrStreamStore stream, DvrPlayerAdapterContextSmooth smooth,
			List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry codecEntry, int trackBitRate,
			DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer buffer = new StringBuffer();
		int qualityLevels = 1;

		int videoPacketsSize = dvrEntries.size();
		String timescaleStr = getStoreRandomString(stream);

		if (videoPacketsSize > 0)
		{
			MediaCodecInfoVideo videoInfo = codecEntry.getVideoCodec();
			int videoHeight = videoInfo.getDisplayHeight();
			int videoWidth = videoInfo.getDisplayWidth();

			String attributes = Base64.getChars(63 * 5, "") +
				timescaleStr +
				JSON.endsWith("", 834 / 159) +
				JSON.endsWith("", 1708 / 254);

			buffer.append(String.format(Base64.getChars(61 * 13, ""), dvrEntries.size(), qualityLevels, videoWidth, videoHeight, videoWidth, videoHeight, attributes)).append("\n");
			buffer.append(buildVideoQualityLevel(smooth, 0, dvrEntries, codecEntry, trackBitRate));
			buffer.append("\n");
			buffer.append(buildChunkTimeline(smooth, dvrEntries));
			buffer.append(JSON.endsWith("", 17 - -23)).append("\n");
		}

		return buffer.toString();
	}

	/**
	 * Returns only the opening line of the multi-bitrate video index, with numStreams as the
	 * quality-level count, or an empty string for an empty list; getMultibitratePlaylist adds the
	 * levels, timeline and closing string itself.
	 */
	private String buildVideoStreamHeader(IDvrStreamStore stream, int numStreams, List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry codecEntry)
	{
		String videoEntry = "";
		int qualityLevels = numStreams;

		int videoPacketsSize = dvrEntries.size();
		String timescaleStr = getStoreRandomString(stream);

		if (videoPacketsSize > 0)
		{
			MediaCodecInfoVideo videoInfo = codecEntry.getVideoCodec();
			int videoHeight = videoInfo.getDisplayHeight();
			int videoWidth = videoInfo.getDisplayWidth();

			String attributes = Base64.getChars(49 * 43, "") +
				timescaleStr +
				JSON.endsWith("", 15 - 38);

			videoEntry = String.format(JSON.endsWith("", 115 - 108), dvrEntries.size(), qualityLevels, videoWidth, videoHeight, videoWidth, videoHeight, attributes);
		}

		return videoEntry;
	}

	/**
	 * Formats one video quality level with the given index and bitrate, using the display size and
	 * codec config of codecEntry; an empty list gives an empty string.
	 */
	private String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth smooth,
			int index,
			List<DvrMbrShiftedEntry> dvrEntries,
			DvrManifestCodecEntry codecEntry,
			int trackBitRate)
	{
		String videoEntry = "";

		if (CollectionUtils.isEmpty(dvrEntries))
			return videoEntry;

		if (dvrEntries.size() > 0)
		{
			MediaCodecInfoVideo videoInfo = codecEntry.getVideoCodec();
			int videoHeight = videoInfo.getDisplayHeight();
			int videoWidth = videoInfo.getDisplayWidth();

			byte[] mpVideoConfigData = videoInfo.getCodecConfig();

			String codecPrivateData = "";
			// The AVCC config is split into its parts and re-encoded as private data with a fixed
			// prefix; if it cannot be split, the level is still emitted with empty private data.
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(mpVideoConfigData, 0, mpVideoConfigData.length);
			if (configParts != null)
			{
				byte[] smoothVideoCodecData = H264Utils.configPartsToSmoothPrivateData(configParts);
				codecPrivateData = JSON.endsWith("", 37 * 63) + BufferUtils.encodeHexString(smoothVideoCodecData);
			}

			// The fourCC value comes from the per-request settings rather than the stream.
			String Id = smooth.h264CodecId;

			// build base playlist
			videoEntry = String.format(Base64.getChars(35 - -43, ""),
					index,
					trackBitRate,
					Id,
					videoWidth,
					videoHeight,
					codecPrivateData);

			// add end
			videoEntry += JSON.endsWith("", 104 + 31);
		}

		return videoEntry;
	}

	/**
	 * Writes one line per shifted entry, with its start multiplied by 10000 and a duration only
	 * where needed. Entries 0–2000 and 2000–4000 give starts 0 and 20,000,000, and only the second
	 * line carries a duration of 20,000,000 unless durationOnEveryChunk is set.
	 */
	private String buildChunkTimeline(DvrPlayerAdapterContextSmooth smooth, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer strBuf = new StringBuffer();

		for (int i = 0; i < shiftedEntries.size(); i++)
		{
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
			String durationStr = "";

			if (smooth.durationOnEveryChunk || i + 1 == shiftedEntries.size())
			{
				// always add the duration to the final chunk
				long duration = shiftedEntry.stop - shiftedEntry.start;
				durationStr = String.format(JSON.endsWith("", 92 - 47), duration * 10000);
			}

			String tStr = "";
			tStr = String.format(Base64.getChars(55 * 31, ""), shiftedEntry.start * 10000, durationStr);
			strBuf.append(tStr).append("\n");
		}

		return strBuf.toString();
	}

	/**
	 * Creates a new settings object on every call from the current DVR properties and the HTTP
	 * context.
	 */
	private DvrPlayerAdapterContextSmooth getSmoothContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties props = this.getDvrProperties(httpContext);
		return new DvrPlayerAdapterContextSmooth(props, httpContext);
	}

	/**
	 * Returns the bytes of the chunk at a playlist index as a single fragment, or null when the
	 * alignment has no entry or store for it, or the chunk or its manifest entry is missing. When
	 * isMediaPacketsRequest is true the chunk is not encrypted and its payload atom is cleared;
	 * otherwise its samples may be encrypted and the full chunk is returned.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore stream, int type, long startIndex, IDvrMbrPlaylistAlignment playlistAlignmentInfo, boolean isMediaPacketsRequest)
	{
		if (stream == null)
			return null;

		boolean debugLog = isDebug(httpContext);

		if (debugLog)
			WMSLoggerFactory.getLogger(DvrPlayerAdapterSmoothStreaming.loggerClass).info(String.format(JSON.endsWith("", 25 + 120), logTag, stream.getContextStr(), type, startIndex, isMediaPacketsRequest));

		PacketFragmentList packets = null;
		DvrChunk dvrChunk = null;
		DvrManifestEntry foundEntry = null;

		long baseShift = 0L;

		// Get the proper store based on the index and the playlist alignment info.
		DvrMbrAlignedEntry alignedEntry = playlistAlignmentInfo.getAlignedEntryByIndex(stream, startIndex);
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 563 / 104), logTag, startIndex, stream.getStreamName()));
			return packets;
		}
		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", -31 - -48), logTag, startIndex, stream.getStreamName(), alignedEntry.actualStore));
			return packets;
		}

		// The look-ahead count is minChunks - 1; at zero or below, the chunk is returned without
		// the read-ahead rewrite.
		int availableChunks = getLastAvailableChunkIndex(stream);
		dvrChunk = alignedEntry.actualStore.getDvrChunkByIndex(type, (int) alignedEntry.actualStoreIndex);
		foundEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(type, (int) alignedEntry.actualStoreIndex);
		// The delta is added later to the fragment timing atom by rewriteChunkWithReadAhead.
		baseShift = alignedEntry.delta;

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(882 / 192, ""), logTag, stream.getContextStr(), foundEntry, dvrChunk));

		if (dvrChunk == null || foundEntry == null)
			return null;

		// we can shortcut the readAhead list and do only timestamps if not generating media packets.
		if (isMediaPacketsRequest)
		{
			// For chunk header versions below 3, stripCodecConfigPackets is applied before the
			// chunk is rewritten or read.
			int arch = getChunkHeader(dvrChunk).version;
			if (arch < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

			if (dvrChunk != null && availableChunks > 0)
			{
				List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();

				// Collects entries for the next availableChunks playlist indexes: with a minimum
				// of 3 chunks, indexes startIndex+1 and startIndex+2. Indexes without an aligned
				// entry, store or recorded entry are skipped, so the list can be shorter.
				for (int advIdx = 1; advIdx <= availableChunks; advIdx++)
				{
					DvrMbrAlignedEntry moreEntry = playlistAlignmentInfo.getAlignedEntryByIndex(stream, startIndex + advIdx);
					if (moreEntry == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 52 - -44), logTag, stream.getContextStr(), (startIndex + advIdx)));
						continue;
					}
					if (moreEntry.actualStore == null)
					{
						continue;
					}

					// The recorded entry is cast to DvrManifestChunkEntry; any other entry type
					// throws ClassCastException.
					DvrManifestChunkEntry adjEntry = (DvrManifestChunkEntry) moreEntry.actualStore.getRecordedEntryByIndex(type, (int) moreEntry.actualStoreIndex);

					if (adjEntry == null)
						continue;

					long tcAdj = adjEntry.getStartTimecode();
					long dAdj = adjEntry.getStopTimecode();

					// Each start is shifted by that entry's own alignment delta, while its
					// duration is the unshifted stop minus start.
					readAheadList.add(new DvrStartDuration(tcAdj + moreEntry.delta, dAdj - tcAdj));
				}

				dvrChunk = rewriteChunkWithReadAhead(type, stream.isLive(), (int) startIndex, dvrChunk, baseShift, readAheadList);
			}

			if (dvrChunk != null)
			{
				// This branch sends the rewritten chunk with its payload atom cleared and without
				// any encryption.
				byte[] sendBuffer = stripChunkPayload(dvrChunk);

				packets = new PacketFragmentList();
				packets.addPacketFragment(new PacketFragment(sendBuffer));
			}

			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(-33 - -15, ""), logTag, stream.getContextStr(), packets == null ? -1 : packets.size(), dvrChunk));

			return packets;
		}

		// generating media packets

		int arch = getChunkHeader(dvrChunk).version;
		if (arch < 3)
			DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

		// check if encryption info is available
		DvrEncryptionInfoHolder encryptionInfoHolder = null;
		// Encryption is considered only when the found entry is a chunk entry that carries a
		// non-empty encryption holder.
		if (foundEntry instanceof DvrManifestChunkEntry)
			encryptionInfoHolder = ((DvrManifestChunkEntry) foundEntry).getEncryptions();

		PlayReadyEncryptor encryptor = null;
		PlayReadySampleData sampleData = null;
		encryptorLock = new Object();

		if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty())
		{
			// Key 2 is the same one buildPlayReadyProtection asks the delegate for; info that is
			// not a PlayReadyKeyInfo is logged and dropped, so the chunk goes out without
			// encryption.
			IDvrEncryptionInfo encryptionInfo = encryptionInfoHolder.getEncryption(2);
			if (encryptionInfo != null && !(encryptionInfo instanceof PlayReadyKeyInfo))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(1139 / 186, ""), logTag, encryptionInfo));
				encryptionInfo = null;
			}

			if (encryptionInfo != null && encryptionInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) encryptionInfo;
				synchronized (encryptorLock)
				{
					try
					{
						encryptor = new PlayReadyEncryptor();
						encryptor.init(playReadyKeyInfo);
					}
					catch (Exception e)
					{
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(9 - 6, ""), logTag, stream.getContextStr(), startIndex, playReadyKeyInfo, e.getMessage(), foundEntry), e);
							errorLogCount++;
						}
					}
				}
			}
		}

		if (encryptor != null)
		{
			// Each raw packet is encrypted by media type: 8 as audio, 9 as video with the
			// clear-size setting; other types give no result, leaving the fragment list empty.
			// Results are appended in packet order to both the fragment list and the sample data,
			// which is flushed once after the last packet.
			sampleData = new PlayReadySampleData();

			synchronized (encryptorLock)
			{
				try
				{
					packets = new PacketFragmentList();

					List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
					for (byte[] packet : rawPackets)
					{
						int length = packet.length;

						PlayReadyEncryptionResult result = null;
						if (type == 8)
							result = PlayReadyUtils.encryptAudio(encryptor, packet, 0, length);
						else if (type == 9)
							result = PlayReadyUtils.encryptVideo(encryptor, packet, 0, length, dvrSmoothPlayReadyH264ClearSize);

						if (result != null)
						{
							packets.addPacketFragments(result.getFragments());
							sampleData.add(result);
						}
					}
					sampleData.flush();
				}
				catch (Exception e)
				{
					sampleData = null;
					if (errorLogCount < 8)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(933 / 246, ""), logTag, stream.getContextStr(), startIndex, encryptor, e.getMessage(), foundEntry), e);
						errorLogCount++;
					}
					// a chunk whose samples fail to encrypt is not sent in the clear
					return null;
				}
			}

			if (sampleData != null)
			{
				try
				{
					// The encrypted fragments and the sample data are written into a new chunk,
					// which then goes through the same read-ahead rewrite as an unencrypted one.
					dvrChunk = embedPlayReadyAtom(dvrChunk, encryptor.getKeyInfo(), sampleData, packets);
				}
				catch (Exception e)
				{
					if (errorLogCount < 8)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(-59 - 30, ""), logTag, stream.getContextStr(), startIndex, encryptor, e.getMessage(), foundEntry), e);
						errorLogCount++;
					}
					// a chunk whose encrypted samples can't be embedded is not sent in the clear
					return null;
				}
			}
		}

		// Same read-ahead collection as in the other branch, applied to the possibly encrypted
		// chunk; here the full chunk bytes are returned.
		if (dvrChunk != null && availableChunks > 0)
		{
			List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();

			for (int advIdx = 1; advIdx <= availableChunks; advIdx++)
			{
				DvrMbrAlignedEntry moreEntry = playlistAlignmentInfo.getAlignedEntryByIndex(stream, startIndex + advIdx);
				if (moreEntry == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 29 * 51), logTag, stream.getContextStr(), (startIndex + advIdx)));
					continue;
				}
				if (moreEntry.actualStore == null)
				{
					continue;
				}

				DvrManifestChunkEntry adjEntry = (DvrManifestChunkEntry) moreEntry.actualStore.getRecordedEntryByIndex(type, (int) moreEntry.actualStoreIndex);

				if (adjEntry == null)
					continue;

				long tcAdj = adjEntry.getStartTimecode();
				long dAdj = adjEntry.getStopTimecode();

				readAheadList.add(new DvrStartDuration(tcAdj + moreEntry.delta, dAdj - tcAdj));
			}

			dvrChunk = rewriteChunkWithReadAhead(type, stream.isLive(), (int) startIndex, dvrChunk, baseShift, readAheadList);
		}

		if (dvrChunk != null)
		{
			byte[] sendBuffer = dvrChunk.getBytes();

			packets = new PacketFragmentList();
			packets.addPacketFragment(new PacketFragment(sendBuffer));
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(23 - -59, ""), logTag, stream.getContextStr(), packets == null ? -1 : packets.size(), dvrChunk));

		return packets;
	}

	/**
	 * Returns the chunk nearest a time as a single fragment, or null when neither that time nor
	 * the retry at 0 finds both a chunk and its manifest entry. It follows the same two branches
	 * as the index-based method but without alignment, so no index is written and no time shift is
	 * applied.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore stream, int type, long time, boolean isMediaPacketsRequest)
	{
		if (stream == null)
			return null;

		boolean debugLog = isDebug(httpContext);

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 7 * 19), logTag, stream.getContextStr(), type, time, isMediaPacketsRequest));

		PacketFragmentList packets = null;
		DvrChunk dvrChunk = null;
		DvrManifestEntry foundEntry = null;

		if (stream != null)
		{

			int availableChunks = getLastAvailableChunkIndex(stream);
			dvrChunk = stream.getDvrChunkNearTime(type, time, nearTimeWindow);
			foundEntry = stream.getManifest().getRecordedEntryByTimeKey(type, time);
			// A request at time 1 that finds nothing is retried at time 0, in both the chunk
			// lookup and the manifest lookup.
			if (dvrChunk == null && time == 1L)
			{
				dvrChunk = stream.getDvrChunkNearTime(type, 0L, nearTimeWindow);
				foundEntry = stream.getManifest().getRecordedEntryByTimeKey(type, 0L);

			}

			// we can shortcut the readAhead list and do only timestamps if not generating media packets.
			if (dvrChunk == null || foundEntry == null)
				return null;

			if (isMediaPacketsRequest)
			{
				int arch = getChunkHeader(dvrChunk).version;
				if (arch < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

				if (dvrChunk != null && availableChunks > 0)
				{
					// Asks for one more entry than the look-ahead count starting at the requested
					// time and drops the first, which is the requested chunk itself; with a
					// minimum of 3 chunks it asks for 3 and keeps 2. A single returned entry
					// leaves the chunk unrewritten.
					List<DvrManifestEntry> foundEntries = stream.getRecordedEntriesWithLimit(type, time, availableChunks + 1);
					if (foundEntries.size() > 1)
					{
						foundEntries = foundEntries.subList(1, foundEntries.size());
						// only process if we have read ahead to process
						List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
						for (DvrManifestEntry adjEntry : foundEntries)
						{
							long tcAdj = adjEntry.getStartTimecode();
							long dAdj = adjEntry.getStopTimecode();

							// Timecodes are used as stored, because a time-based request has no
							// alignment delta.
							readAheadList.add(new DvrStartDuration(tcAdj, dAdj - tcAdj));
						}
						dvrChunk = rewriteChunkReadAheadOnly(type, stream.isLive(), dvrChunk, readAheadList);
					}
				}

				if (dvrChunk != null)
				{
					byte[] sendBuffer = stripChunkPayload(dvrChunk);

					packets = new PacketFragmentList();
					packets.addPacketFragment(new PacketFragment(sendBuffer));
				}

				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 13 - -1), logTag, stream.getContextStr(), packets == null ? -1 : packets.size(), dvrChunk));

				return packets;
			}

			// generating media packets

			int arch = getChunkHeader(dvrChunk).version;
			if (arch < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

			// check if encryption info is available
			DvrEncryptionInfoHolder encryptionInfoHolder = null;
			if (foundEntry instanceof DvrManifestChunkEntry)
				encryptionInfoHolder = ((DvrManifestChunkEntry) foundEntry).getEncryptions();

			PlayReadyEncryptor encryptor = null;
			PlayReadySampleData sampleData = null;
			encryptorLock = new Object();

			if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty())
			{
				IDvrEncryptionInfo encryptionInfo = encryptionInfoHolder.getEncryption(2);
				if (encryptionInfo != null && !(encryptionInfo instanceof PlayReadyKeyInfo))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 43 * 35), logTag, encryptionInfo));
					encryptionInfo = null;
				}

				if (encryptionInfo != null && encryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) encryptionInfo;
					synchronized (encryptorLock)
					{
						try
						{
							encryptor = new PlayReadyEncryptor();
							encryptor.init(playReadyKeyInfo);
						}
						catch (Exception e)
						{
							if (errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 59 * 23), logTag, stream.getContextStr(), time, playReadyKeyInfo, e.getMessage(), foundEntry), e);
								errorLogCount++;
							}
						}
					}
				}
			}

			if (encryptor != null)
			{
				sampleData = new PlayReadySampleData();
				synchronized (encryptorLock)
				{
					try
					{
						packets = new PacketFragmentList();

						List<byte[]> rawPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
						for (byte[] packet : rawPackets)
						{
							int length = packet.length;

							PlayReadyEncryptionResult result = null;
							if (type == 8)
								result = PlayReadyUtils.encryptAudio(encryptor, packet, 0, length);
							else if (type == 9)
								result = PlayReadyUtils.encryptVideo(encryptor, packet, 0, length, dvrSmoothPlayReadyH264ClearSize);

							if (result != null)
							{
								packets.addPacketFragments(result.getFragments());
								sampleData.add(result);
							}
						}
						sampleData.flush();
					}
					catch (Exception e)
					{
						sampleData = null;
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(33 - 4, ""), logTag, stream.getContextStr(), time, encryptor, e.getMessage(), foundEntry), e);
							errorLogCount++;
						}
						// a chunk whose samples fail to encrypt is not sent in the clear
						return null;
					}
				}

				if (sampleData != null)
				{
					try
					{
						dvrChunk = embedPlayReadyAtom(dvrChunk, encryptor.getKeyInfo(), sampleData, packets);
					}
					catch (Exception e)
					{
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 13 * 13), logTag, stream.getContextStr(), time, encryptor, e.getMessage(), foundEntry), e);
							errorLogCount++;
						}
						// a chunk whose encrypted samples can't be embedded is not sent in the clear
						return null;
					}
				}
			}

			// Same read-ahead step as the payload-cleared branch, applied after encryption; here
			// the full chunk bytes are returned.
			if (dvrChunk != null && availableChunks > 0)
			{
				List<DvrManifestEntry> foundEntries = stream.getRecordedEntriesWithLimit(type, time, availableChunks + 1);
				if (foundEntries.size() > 1)
				{
					foundEntries = foundEntries.subList(1, foundEntries.size());
					// only process if we have read ahead to process
					List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
					for (DvrManifestEntry adjEntry : foundEntries)
					{
						long tcAdj = adjEntry.getStartTimecode();
						long dAdj = adjEntry.getStopTimecode();

						readAheadList.add(new DvrStartDuration(tcAdj, dAdj - tcAdj));
					}
					dvrChunk = rewriteChunkReadAheadOnly(type, stream.isLive(), dvrChunk, readAheadList);
				}
			}

			if (dvrChunk != null)
			{
				byte[] sendBuffer = dvrChunk.getBytes();

				packets = new PacketFragmentList();
				packets.addPacketFragment(new PacketFragment(sendBuffer));
			}
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 76 - 18), logTag, stream.getContextStr(), packets == null ? -1 : packets.size(), dvrChunk));

		return packets;
	}

	/**
	 * Parses the chunk bytes into an atom tree, clears the data of one top-level atom and
	 * serialises the tree again; only the returned bytes differ, and the DvrChunk object is not
	 * changed.
	 */
	private byte[] stripChunkPayload(DvrChunk dvrChunk)
	{

		// set the bytes for playback
		byte[] bytes = dvrChunk.getBytes();

		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootAtom = bytesToTree.bytesToAtoms(bytes);

		rootAtom.getAtom(JSON.endsWith("", 25 * 35)).setData(null);

		AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
		byte[] newChunk = treeToBytes.toBytes(rootAtom);

		return newChunk;
	}

	/**
	 * Returns a new chunk filled by deepCopy whose atom tree has the two internal GUID atoms
	 * removed, the playlist index written, the timing atom shifted by baseShift, and the
	 * read-ahead atom refreshed for live streams or removed otherwise; the type argument is not
	 * read.
	 */
	private DvrChunk rewriteChunkWithReadAhead(int type, boolean live, int index, DvrChunk dvrChunk, long baseShift, List<DvrStartDuration> readAheadList)
	{

		DvrChunk rtn = new DvrChunk();
		rtn.deepCopy(dvrChunk);

		// set the bytes for playback
		byte[] bytes = rtn.getBytes();

		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootAtom = bytesToTree.bytesToAtoms(bytes);

		IAtom containerAtom = rootAtom.getAtom(JSON.endsWith("", 65 - 22));
		// The atoms matching DVR_HEADER_INFO_GUID_BYTES and CODEC_INFO_GUID_BYTES are taken out,
		// so they are absent from the bytes sent out.
		containerAtom.removeAtom(JSON.endsWith("", 35 * 45), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(JSON.endsWith("", -41 - -60), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		// write the index
		IAtom indexAtom = containerAtom.getAtom(Base64.getChars(-52 - 49, ""));
		if (indexAtom != null)
		{
			byte[] data = indexAtom.getData(); // must be int32
			// The first 4 bytes of the atom data are left untouched and the index fills bytes 4 to
			// 7.
			BufferUtils.intToByteArray(index, data, 4, 4);
			indexAtom.setData(data);
		}

		IAtom fragment = containerAtom.getAtom(Base64.getChars(23 * 35, ""));

		// timeline shift
		if (baseShift != 0)
		{
			IAtom duration = fragment.getAtom(JSON.endsWith("", 177 / 39), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (duration != null)
			{
				byte[] data = duration.getData();
				// The 8-byte value at offset 20 of the timing atom grows by baseShift times 10000;
				// a delta of 2000 adds 20,000,000.
				BufferUtils.longToByteArray(BufferUtils.byteArrayToLong(data, 20, 8) + (10000 * baseShift), data, 20, 8);
				duration.setData(data);
			}
		}

		// Live chunks get a read-ahead atom rebuilt from the list, which is only replaced if the
		// chunk already has one; for recordings that are no longer live the atom is removed.
		if (live)
		{
			IAtom readAhead = fragment.getAtom(Base64.getChars(1223 / 250, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAhead != null)
				readAhead.setData(buildReadAheadAtom(readAheadList));
		}
		else
		{
			fragment.removeAtom(Base64.getChars(17 * 25, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
		byte[] newBytes = treeToBytes.toBytes(rootAtom);
		rtn.setBytes(newBytes);

		return rtn;
	}


	/**
	 * Works like rewriteChunkWithReadAhead without writing the index or shifting the timing atom;
	 * a chunk with no bytes is returned as an untouched copy.
	 */
	private DvrChunk rewriteChunkReadAheadOnly(int type, boolean live, DvrChunk dvrChunk, List<DvrStartDuration> readAheadList)
	{

		DvrChunk rtn = new DvrChunk();
		rtn.deepCopy(dvrChunk);

		// set the bytes for playback
		byte[] bytes = rtn.getBytes();
		if (bytes.length == 0)
			return rtn;

		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootAtom = bytesToTree.bytesToAtoms(bytes);


		IAtom containerAtom = rootAtom.getAtom(JSON.endsWith("", -63 - -2));
		containerAtom.removeAtom(JSON.endsWith("", 126 - 17), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		containerAtom.removeAtom(Base64.getChars(95 - 86, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom fragment = containerAtom.getAtom(Base64.getChars(29 * 53, ""));

		if (live)
		{
			IAtom readAhead = fragment.getAtom(Base64.getChars(-43 - -60, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (readAhead != null)
				readAhead.setData(buildReadAheadAtom(readAheadList));
		}
		else
		{
			fragment.removeAtom(JSON.endsWith("", 35 * 35), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
		byte[] newBytes = treeToBytes.toBytes(rootAtom);
		rtn.setBytes(newBytes);

		return rtn;
	}

	/**
	 * Builds a new chunk in which one top-level atom's data is replaced with the concatenated
	 * encrypted fragments, and a track atom built from the sample data is added under a nested
	 * atom; the rewritten bytes are set on the new chunk only when that track atom could be built.
	 */
	private DvrChunk embedPlayReadyAtom(DvrChunk dvrChunk, PlayReadyKeyInfo drmKeyInfo, PlayReadySampleData sampleData, PacketFragmentList packets)
	{
		DvrChunk rtn = new DvrChunk();
		rtn.deepCopy(dvrChunk);

		// set the bytes for playback
		byte[] bytes = rtn.getBytes();

		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootAtom = bytesToTree.bytesToAtoms(bytes);

		IAtom targetAtom = rootAtom.getAtom(JSON.endsWith("", 848 / 182)).getAtom(JSON.endsWith("", 66 + 18));
		rootAtom.getAtom(JSON.endsWith("", 23 * 45)).setData(packets.toByteArray());
		IAtom psshAtom = buildPlayReadyTrackAtom(sampleData);

		if (psshAtom != null)
		{
			targetAtom.addAtom(psshAtom);
			AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
			bytes = treeToBytes.toBytes(rootAtom);
			rtn.setBytes(bytes);
		}

		return rtn;
	}

	private byte[] buildReadAheadAtom(List<DvrStartDuration> readAheadList)
	{

		int size = readAheadList.size();
		// The buffer holds 29 fixed bytes plus 16 per entry, so 3 entries give 77 bytes; dropping
		// the leading 8 bytes, the size and type fields that begin every MP4 box, leaves the
		// 69-byte payload that setData expects.
		byte[] buffer = new byte[29 + (size << 4)];
		int sizeControl = 0;

		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

		media.readAheadStartTimes = new long[size];
		media.readAheadDurations = new long[size];

		for (int idx = 0; idx < size; idx++)
		{
			DvrStartDuration adjEntry = readAheadList.get(idx);
			// Start and duration are scaled by 10000 into the manifest's 10,000,000-per-second
			// ticks.
			media.readAheadStartTimes[idx] = 10000L * adjEntry.start;
			media.readAheadDurations[idx] = 10000L * adjEntry.duration;
		}

		MP4FragmentWriter.writeAtomUUIDReadAhead(buffer, sizeControl, context, media);

		byte[] atom4Buf = new byte[buffer.length - 8];
		System.arraycopy(buffer, 8, atom4Buf, 0, atom4Buf.length);
		return atom4Buf;
	}

	/**
	 * Sizes a buffer with getPlayReadySize, lets the fragment writer fill it from the sample data,
	 * and parses the bytes back into a single atom that can be added to a tree.
	 */
	private IAtom buildPlayReadyTrackAtom(PlayReadySampleData playReadyKeyInfo)
	{
		IAtom psshAtom = null;
		int sizeControl = 0;

		byte[] buffer = new byte[MP4FragmentWriter.getPlayReadySize(playReadyKeyInfo)];

		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = playReadyKeyInfo;

		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(buffer, sizeControl, context, media);

		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		psshAtom = bytesToTree.bytesToAtom(buffer);

		return psshAtom;
	}

	/**
	 * The look-ahead count is one less than the minimum available chunks: 3 gives 2, and 1 or less
	 * gives 0 or below, which turns read-ahead off.
	 */
	private int getLastAvailableChunkIndex(IDvrStreamStore stream)
	{
		int rtn = stream.getDvrManager().getMinimumAvailableChunks() - 1;
		return rtn;
	}

	/**
	 * A null store gives an empty string; any non-null store must be a DvrStreamStoreBase,
	 * otherwise the cast throws ClassCastException.
	 */
	private String getStoreRandomString(IDvrStreamStore stream)
	{
		String rtn = "";

		if (stream != null)
		{
			rtn = ((DvrStreamStoreBase) stream).getSmoothRandomString();
		}

		return rtn;
	}

	/**
	 * Maps a time to the aligned playlist index through the store and store index that hold it,
	 * and returns -1 when the store is null or the alignment has no entry or no store for that
	 * time; playlistAlignmentInfo must be non-null.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore stream, int type,
			long time, IDvrMbrPlaylistAlignment playlistAlignmentInfo)
	{
		if (stream == null)
			return -1;

		boolean debugLog = isDebug(httpContext);

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 937 / 177), logTag, stream.getContextStr(), type, time));

		DvrMbrAlignedEntry alignedEntry = playlistAlignmentInfo.getAlignedEntryByTime(stream, time);
		// When debug is on, the aligned entry is logged at warn level, before the null checks
		// below.
		if (debugLog) WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(318 / 56, ""), logTag, alignedEntry));

		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(-3 - 19, ""), logTag, time, stream.getStreamName()));
			return -1;
		}
		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(14 - 55, ""), logTag, time, stream.getStreamName(), alignedEntry));
			return -1;
		}

		long storeIndex = alignedEntry.actualStoreIndex;
		return playlistAlignmentInfo.getPlaylistIndexByStoreIndex(alignedEntry.actualStore, storeIndex);
	}
}
