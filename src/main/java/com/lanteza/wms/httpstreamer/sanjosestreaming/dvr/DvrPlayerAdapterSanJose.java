/*
 * Turns DVR recordings into the segmented HTTP streaming outputs named "SanJose" here: binary
 * bootstrap atoms that list fragment timings, XML-style text manifests (F4M) for one stream or for
 * several bitrates, and media chunks built from stored DVR audio, video and data. Public entry
 * points look up manifest entries for a request, convert its times to the DVR time scale, map
 * entries to shifted entries through the base class, and then either write atoms into a
 * random-access buffer or build text in a StringBuffer. Chunk building parses stored chunks into
 * AMF packets, wraps each one in a packet holder, then a TS holder, optionally encrypts it and
 * appends it to a chunk object that keeps audio, video and key-frame counts. Settings come from a
 * context object built fresh from the DVR properties on each call, and the only state shared
 * across calls is the bootstrap sequence counter and the optional encryptor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";		

	/**
	 * Optional; when set, appendTSHolder encrypts every block before it is added to a chunk.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Counter written into each bootstrap atom and then incremented, so successive bootstraps from
	 * this adapter carry increasing values until the int wraps. Instances shared across threads
	 * update it without synchronization.
	 */
	private int sequence = 0;
	
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		// Precedence runs from weakest to strongest: the base class default, then the application
		// property, then the application instance's DVR property. Each lookup uses the previous
		// result as its default, so a setting that is absent leaves the earlier value in place.
		boolean debug = super.isDebug(appContext);
		if (appContext != null)
		{
			debug = appContext.getProperties().getPropertyBoolean(Base64.getChars(18 + 54, ""), debug);
			if (appContext.getAppInstance() != null)
				debug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.getChars(71 + 54, ""), debug);
		}
		return debug;
	}
	   	
	/**
	 * Routes a packet holder by type: 8 for audio, 9 for video, any other type for data.
	 * Codec-config audio and video holders are dropped here. Configuration reaches the chunk only
	 * through the holders built by generateVideoConfigHolder and generateAudioConfigHolder, which
	 * are created with isCodecConfig false so that they pass this filter.
	 */
	private final void appendPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder packetHolder)
	{
		byte[] block = null;
		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				// holderToRTMPBlock can return null, and in that case the packet is skipped
				// without being counted.
				block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					// dataLen keeps the payload size of the original packet, not the size of the
					// framed block. It feeds chunk.incDataSize and is not changed by later
					// encryption.
					tsHolder.setDataLen(packetHolder.getDataLen());
					appendTSHolder(chunk, tsHolder);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (!packetHolder.isCodecConfig())
			{
				block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					if (packetHolder.getType() == 9)
						tsHolder.setKey(packetHolder.isKey());
					appendTSHolder(chunk, tsHolder);	
				}
			}
		}		
		else
		{
			block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (block != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				appendTSHolder(chunk, tsHolder);
			}
		}
	}

	/**
	 * Encryption replaces the holder's block with a new array that starts at offset 0 and has the
	 * encrypted length. When encryptChunk returns null, the unencrypted block is added unchanged.
	 * A null tsHolder is ignored.
	 */
	private final void appendTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		if (tsHolder != null)
		{
			byte[] block = null;
			if (encryptor != null)
			{
				block = tsHolder.getBlock();
				int blockOffset = tsHolder.getOffset();
				int blockLength = tsHolder.getLen();
				byte[] encryptedBlock = encryptor.encryptChunk(block, blockOffset, blockLength, true);
				if (encryptedBlock != null)
				{
					tsHolder.setBlock(encryptedBlock);
					tsHolder.setOffset(0);
					tsHolder.setLen(encryptedBlock.length);
				}
			}
			
			addBlockToChunk(chunk, tsHolder);
		}
	}
	
	/**
	 * Counts by type (8 audio, 9 video, and a key count for video frames flagged as key) before
	 * appending the bytes. Other types, such as the type-18 header block, add bytes and data size
	 * but raise no count. A null chunk is ignored.
	 */
	private final void addBlockToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
	{
		if (chunk != null)
		{
			byte[] block = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (tsHolder.isKey())
						chunk.incVideoKeyCount();
					break;
				default:
					break;
			}
			chunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
			chunk.incDataSize(tsHolder.getDataLen());
		}
	}
		
	/**
	 * Groups bootstrap bytes with the start and stop timecodes they cover; -1 marks a timecode
	 * that has not been set.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long startTimecode = -1;
		long stopTimecode = -1;
	}
	
	/**
	 * The bootstrap for one rendition of a multi-bitrate set. It differs from getPlaylistAbst in
	 * two ways: getEntries is called with false as its third argument, and the alignment is passed
	 * on so that entries are shifted against the other renditions. A missing store, a missing
	 * manifest or no entries yields null, and any exception is logged and also yields null.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		try
		{
			if (dvrStore == null)
				return null;

			if (mbrPlaylistAlignment != null)
				mbrPlaylistAlignment.get(dvrStore.getStreamName());
			
			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest != null)
			{
				// Entry lookup uses the request converted to the manifest's time map. buildAbst
				// still receives the original request, which it uses for the live flag and for
				// shifting.
				DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
				List<DvrManifestEntry> entries = getEntries(dvrStore, dvrRequest, false);
				if (entries != null && !entries.isEmpty())
				{
					return buildAbst(appContext, dvrStore, entries, dvrStore.getStreamName(), request, mbrPlaylistAlignment);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(547 / 117, ""), Base64.getChars(54 - 23, ""), dvrStore.getContextStr()), e);
		}
		return null;
	}
	
	/**
	 * Single-stream bootstrap: the same path as the multi-bitrate version but with no alignment,
	 * so entries are shifted on their own. Returns null when the store, the manifest or the entry
	 * list is missing or empty.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		try
		{
			if (dvrStore == null)
				return null;

			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest == null)
				return null;

			DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), request);
			List<DvrManifestEntry> entries = getEntries(dvrStore, dvrRequest, true);
			if (entries != null && !entries.isEmpty())
			{
				return buildAbst(appContext, dvrStore, entries, dvrStore.getStreamName(), request, null);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(951 / 194, ""), JSON.endsWith("", 37 * 25), dvrStore.getContextStr()), e);
		}
		
		return null;
	}
	
	/**
	 * Writes one bootstrap atom with two nested atoms: the first holds the segment table and the
	 * second holds the timescale and fragment table. Sizes are first written as placeholders and
	 * filled in by writeAtomSize once each atom's content is complete. Inner atoms are closed
	 * before the outer one, and that order is what keeps each size correct. Returns null when
	 * there are no entries, when shifting produces nothing, or when writing throws.
	 */
	private final byte[] buildAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, List<DvrManifestEntry> entries, String playlistName, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		boolean debug = isDebug(appContext);

		if (CollectionUtils.isEmpty(entries) || dvrStore == null)
			return null;

		DvrPlayerAdapterContextSanJose context = createContext(appContext);
		// The value named timeoutMillis is written below as the atom timescale, and adjustment
		// converts millisecond times into units of that timescale. Example: a timescale of 1000
		// gives an adjustment of 1.0, so 5000 ms is written as 5000; a timescale of 90000 gives
		// 90.0, so 5000 ms becomes 450000.
		double adjustment = (1.0 * context.timeoutMillis / 1000.0);
		
		List<DvrMbrShiftedEntry> localShiftedEntries = dvrEntriesToShiftedEntries(appContext, dvrStore, entries, request, mbrPlaylistAlignment);
		if (CollectionUtils.isEmpty(localShiftedEntries))
		{
			if (isMbrDebugOnEmptyShiftedEntries(appContext))
			{
				logDetailsWhenShiftingFails(dvrStore, entries, request, mbrPlaylistAlignment);
			}
			
			return null;
		}
		int availableCount = localShiftedEntries.size();
		// Live output needs both the request to ask for live and the store to still be live. If
		// either is not live, the flags byte below omits the live bit.
		boolean isLive = request.isLiveRequest();
		if (dvrStore != null)
		{
			isLive = isLive && dvrStore.isLive();
		}
		
		long firstTimecode = -1;
		long lastTimecode = -1;
								
		SanJoseRandomAccessBuffer buffer = null;
		try
		{
			String streamName = playlistName;
			String namePrefix = JSON.endsWith("", 15*31);
			
			String committedMetadata = "";
			String uncommittedMetadata = "";
			String defaultMetadata = "";
			
			String locationURL = ""; 
			
			DvrMbrShiftedEntry firstEntry = localShiftedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = localShiftedEntries.get(availableCount-1);

			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(623 / 104, ""), dvrStore.getContextStr(), firstEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 12 - -51), dvrStore.getContextStr(), lastEntry));
			}
			
			// One segment run and one section are written. segmentIndex numbers segments starting
			// at 1.
			int stringCount = 1;
			int sectionCount = 1;
			int segmentIndex = 1;
			
			// estimated size of the atom
			int dlen = 0;
			
			dlen += 8; // atom size and type
			dlen += 4; // version and flags

			dlen += 4; // sequence
			dlen += 1; // flags
			
			dlen += 4; // timescale
			dlen += 8; // current media time
			dlen += 8;
			
			dlen += SanJoseUtilities.getABSTStringLength(streamName);
			dlen += 1; // number of server entries
			dlen += 1;
			dlen += 1; // number of quality entries
			
			dlen += SanJoseUtilities.getABSTStringLength(namePrefix);
			
			dlen += SanJoseUtilities.getABSTStringLength(committedMetadata) + SanJoseUtilities.getABSTStringLength(uncommittedMetadata);
			
			dlen += 1;
			dlen += 8;
			dlen += 4;
			dlen += 1;
			
			dlen += SanJoseUtilities.getABSTStringLength(locationURL);
			
			dlen += 4;
			
			// Each segment row takes 8 bytes: a 4-byte segment number and a 4-byte fragment count.
			dlen += (stringCount << 3);
			
			dlen += 1;
			dlen += 8;
			dlen += 4;
			dlen += 4;
			dlen += 1;
			dlen += SanJoseUtilities.getABSTStringLength(defaultMetadata);
			dlen += 4; // fragment entry count

			// Each fragment row takes 16 bytes: a 4-byte id, an 8-byte timestamp and a 4-byte
			// duration. Because buildFragmentEntries never returns more rows than there are
			// shifted entries, this is an upper bound. For example, 10 entries reserve 160 bytes.
			dlen += (availableCount << 4);
						
			buffer = new SanJoseRandomAccessBuffer(dlen);
			
			byte[] bA = new byte[4];
			byte[] bL = new byte[8];
			
			long startPosition = buffer.getFilePointer();
			// Size placeholder. It is overwritten by writeAtomSize(startPosition) after every
			// nested atom has been written.
			buffer.write(bA); //atom size
			buffer.write(Base64.getChars(-42 - -38, "").getBytes());
			
			BufferUtils.longToByteArray(1, bA, 0, 1);
			buffer.write(bA, 0, 1); // version
			
			BufferUtils.longToByteArray(0, bA, 0, 3);
			buffer.write(bA, 0, 3); // flags

			BufferUtils.intToByteArray(sequence++, bA, 0, 4);
			buffer.write(bA);

			int outputFormatType = 0;
			boolean includeData = true;

			// Packs the flags byte: the format type goes in the top bits, 0x20 marks live and 0x01
			// marks included data. With type 0 and data included, a live bootstrap writes 0x21 and
			// a recorded one writes 0x01.
			int flags = (outputFormatType << 6) + (isLive ? 0x20 : 0x00) + (includeData ? 0x01 : 0x00);
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 45 * 47), dvrStore.getContextStr(), outputFormatType, isLive, includeData, flags));

			BufferUtils.intToByteArray(flags, bA, 0, 1); // flags
			buffer.write(bA, 0, 1);

			BufferUtils.longToByteArray(context.timeoutMillis, bL, 0, 4);
			buffer.write(bL, 0, 4); // timescale

			// The current media time is the start of the last shifted entry, scaled to the
			// timescale, so it marks the newest fragment's start rather than its end.
			long currentMediaTime = Math.round(adjustment * lastEntry.start);
			BufferUtils.longToByteArray(currentMediaTime, bL, 0, 8);
			buffer.write(bL);
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 119 + 13), dvrStore.getContextStr(), currentMediaTime));
			
			BufferUtils.longToByteArray(0L, bL, 0, 8);
			buffer.write(bL);

			// Strings are written as their raw bytes followed by a single 0x00 terminator. That
			// layout is what getABSTStringLength has to match for the size estimate to hold.
			buffer.write(streamName.getBytes());
			buffer.write(0x00); // null terminated string

			// A count of one server entry, followed by a zero byte.
			buffer.write(0x01); // server entry count
			buffer.write(0x00);
			
			buffer.write(0x01); // quality entry count
			
			buffer.write(namePrefix.getBytes());
			buffer.write(0x00);
			
			buffer.write(committedMetadata.getBytes());
			buffer.write(0x00);

			buffer.write(uncommittedMetadata.getBytes());
			buffer.write(0x00);
			
			// Count byte for the nested atom that follows; exactly one is written.
			buffer.write(0x01);

			long aboStartPosition = buffer.getFilePointer();
			// Size placeholder for the first nested atom, filled in by
			// writeAtomSize(aboStartPosition).
			buffer.write(bA);
			buffer.write(Base64.getChars(77 - 17, "").getBytes());

			BufferUtils.longToByteArray(1, bA, 0, 1);
			buffer.write(bA, 0, 1); // version

			BufferUtils.longToByteArray(includeData ? 1 : 0, bA, 0, 3);
			buffer.write(bA, 0, 3); // flags

			buffer.write(0x01);
			buffer.write(locationURL.getBytes());
			buffer.write(0x00); // null terminated string

			BufferUtils.longToByteArray(stringCount, bA, 0, 4);
			buffer.write(bA); // string count
			// Writes a single run saying that segment 1 contains availableCount fragments, so
			// every shifted entry is placed in one segment.
			for (int i = 0; i < stringCount; i++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(1114 / 165, ""), dvrStore.getContextStr(), i, segmentIndex, availableCount));
				BufferUtils.longToByteArray(segmentIndex, bA, 0, 4);
				buffer.write(bA);
				BufferUtils.longToByteArray(availableCount, bA, 0, 4);
				buffer.write(bA);
				segmentIndex++;
			}
			buffer.writeAtomSize(aboStartPosition); //size of this atom

			// Count byte for the second nested atom, which carries the timescale and the fragment
			// table.
			buffer.write(0x01);
			long asrtStartPosition = buffer.getFilePointer();
			buffer.write(bA);
			buffer.write(Base64.getChars(21 + 120, "").getBytes());
			
			BufferUtils.longToByteArray(sectionCount, bA, 0, 1);
			// The version byte is taken from sectionCount, which is 1.
			buffer.write(bA, 0, 1); // version

			BufferUtils.longToByteArray(includeData ? 1 : 0, bA, 0, 3);
			buffer.write(bA, 0, 3); // flags

	        BufferUtils.intToByteArray(context.timeoutMillis, bA, 0, 4);
	        buffer.write(bA);
			
			buffer.write(0x01);
			buffer.write(defaultMetadata.getBytes());
			buffer.write(0x00); // null terminated string

			// context.maxRetries is passed as the duration tolerance that decides when a new
			// fragment row starts.
			FragmentEntries fragmentEntries = buildFragmentEntries(localShiftedEntries, context.maxRetries);
			
			// The count written here is the number of rows after run-length merging. It can be
			// smaller than availableCount.
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), bA, 0, 4);
			buffer.write(bA); // fragment count
			for (FragmentEntry entry : fragmentEntries.entries)
			{
				BufferUtils.longToByteArray(entry.id, bA, 0, 4);
				buffer.write(bA);
				
				// Each row's start and duration are scaled and rounded separately. With an
				// adjustment of 1.5, a row starting at 3333 ms and lasting 1001 ms becomes 5000
				// and 1502.
				long ts = Math.round(adjustment * entry.startTime);
				int duration = (int)Math.round(adjustment * entry.duration);
				
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 57*5), dvrStore.getContextStr(), entry.id, entry.startTime, ts, entry.duration, duration));
				
				BufferUtils.longToByteArray(ts, bL, 0, 8);
				buffer.write(bL);
				
				BufferUtils.intToByteArray(duration, bA, 0, 4);
				buffer.write(bA);
			}

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 11 * 31), dvrStore.getContextStr(), fragmentEntries.totalDuration));
			
			// Closing order is inner first: the fragment atom here, then the outer atom. Each
			// writeAtomSize call computes its size from its own start position.
			buffer.writeAtomSize(asrtStartPosition);

			buffer.writeAtomSize(startPosition);
			buffer.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(33*21, ""), Base64.getChars(32 + 60, ""), playlistName), ex);
			return null;
		}

		if (buffer != null)
		{
			ABSTData abstData = new ABSTData();
			abstData.bytes = buffer.toArray();
			abstData.startTimecode = firstTimecode;
			abstData.stopTimecode = lastTimecode;

		}
		
		// The returned bytes come straight from the buffer. The ABSTData built above is not used
		// for the result.
		return buffer.toArray();
	}
	
	/**
	 * Run-length encodes fragment durations. A row is added only for the first entry and for any
	 * entry whose duration differs from the last row's duration by more than maxRetries. Following
	 * entries are implied by that row's duration. Example: durations 4000, 4000, 4001 and 6000
	 * with a tolerance of 2 give two rows, one at the first entry lasting 4000 and one at the
	 * fourth lasting 6000. Row ids are entry.index + 1. totalDuration adds up every entry, merged
	 * or not.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> bitrateEntries, int maxRetries)
	{
		FragmentEntries fragmentEntries = new FragmentEntries();
		
		long fragmentDuration = -1;
		
		long fragmentTimestamp;
		long chunkDuration;
		long totalDuration = 0;
				
		for (DvrMbrShiftedEntry entry : bitrateEntries)
		{
			chunkDuration = (entry.stop - entry.start);
			totalDuration += chunkDuration;

			// The comparison is always against the duration of the last row written, not against
			// the previous entry. This means small drifts inside the tolerance can add up across a
			// run without a new row starting.
			if (fragmentDuration == -1 || Math.abs(chunkDuration - fragmentDuration) > maxRetries)
			{
				fragmentTimestamp = entry.start;
				fragmentDuration = chunkDuration;
				
				FragmentEntry fragmentEntry = new FragmentEntry(entry.index+1, fragmentTimestamp, fragmentDuration);
				fragmentEntries.entries.add(fragmentEntry);
			}
		}
		
		fragmentEntries.totalDuration = totalDuration;
		
		return fragmentEntries;
	}
	
	/**
	 * Rows from buildFragmentEntries together with the summed duration of all input entries,
	 * including those merged into earlier rows.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;
		
		@Override
		public String toString()
		{
			return String.format(JSON.endsWith("", -30 - 50), entries.size(), totalDuration);
		}
	}
	
	/**
	 * One fragment row. id is the 1-based fragment number, and startTime and duration are in
	 * milliseconds before scaling to the timescale.
	 */
	protected class FragmentEntry
	{
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		public long id;
		public long startTime;
		public long duration;
		
		@Override
		public String toString()
		{
			return String.format(Base64.getChars(102 - 1, ""), id, startTime, duration);
		}
	}
	
	/**
	 * Builds one output chunk from matching stored video, audio and data chunks. It returns null
	 * when neither audio nor video has both an entry and a chunk. The chunk's start and duration
	 * come from the video entry when there is one, and from the audio entry otherwise. Output
	 * order is a header block, then a video config holder, then an audio config holder, then every
	 * media and data packet sorted by time. The first four bytes of the header are overwritten at
	 * the end with the finished chunk size.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, int chunkIndex, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntry, DvrChunk dataChunk, long timecodeOffset)
	{
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(appContext);		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(119 - 90, ""), Base64.getChars(580 / 94, ""), dvrStore.getContextStr(), chunkIndex, videoEntry, audioEntry, dataEntry, timecodeOffset));

		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;
		// Stream mode 1 is stored on the chunk as is.
		int streamMode = 1;
		
		if (videoEntry != null && videoChunk != null)
			hasVideo = true;
		if (audioEntry != null && audioChunk != null)
			hasAudio = true;
		if (dataEntry != null && dataChunk != null)
			hasData = true;
		
		if (!hasAudio && !hasVideo)
			return null;
		
		long timecode = 0;
		long startTimecode = 0;
		long stopTimecode = 0;
		
		if (hasVideo)
		{
			if (videoEntry != null)
			{
				startTimecode = videoEntry.getStartTimecode();
				stopTimecode = videoEntry.getStopTimecode();
				timecode = startTimecode;									
			}
		}	
		else if (hasAudio)
		{
			if (audioEntry != null)
			{
				startTimecode = audioEntry.getStartTimecode();
				stopTimecode = audioEntry.getStopTimecode();			
				timecode = startTimecode;			
			}
		}
		
		LiveStreamPacketizerSanJoseChunk sanJoseChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);

		// Duration comes from the entry that provided the timing, not from the packets. Example:
		// an entry from 10000 to 14000 gives 4000.
		long duration = stopTimecode - startTimecode;
		
		sanJoseChunk.setStartTimecode(timecode + timecodeOffset);
		sanJoseChunk.setCacheable(false);
		
		sanJoseChunk.setEncUrl(null);
		sanJoseChunk.setEncRepeaterBytes(null);
		
		sanJoseChunk.setStreamMode(streamMode);
		sanJoseChunk.setDuration(duration);
		boolean isAudioEncoded = false;
		
		if (audioChunk != null)
		{
			MediaCodecInfoAudio mediaCodecInfoAudio = audioChunk.getMediaInfoAudio();
			sanJoseChunk.setCodecInfoAudio(mediaCodecInfoAudio);
			// Codec id 2 (the id that createPacketHolder decodes with the MP3 header parser) turns
			// on the length filter in the packet loop below.
			if (mediaCodecInfoAudio != null && mediaCodecInfoAudio.getCodecId() == 2)
				isAudioEncoded = true;
		}
		
		if (videoChunk != null)
		{
			sanJoseChunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		}

		// The 8-byte header block has four zero bytes, which are later overwritten with the chunk
		// size, followed by four bytes taken from a constant. It is added as type 18, so
		// addBlockToChunk counts neither audio nor video for it.
		byte[] b = new byte[8];
		System.arraycopy(Base64.getChars(160 / 53, "").getBytes(), 0, b, 4, 4);
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, b, 0, b.length, timecode+timecodeOffset);
		appendTSHolder(sanJoseChunk, tsHolder);
		
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
		{				
			// The parser applies timecodeOffset to each packet. For that reason every later call
			// to createPacketHolder passes an offset of 0, so the offset is not added twice.
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timecodeOffset);
		}

		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
		{		
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timecodeOffset);		
		}

		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
		if (dataChunk != null)
		{				
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, timecodeOffset);
		}
		
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// Only the first packet of each stream is examined. A config holder is produced only
			// when that packet is itself a codec-config packet, because createPacketHolder
			// attaches codec info only for those.
			SanJosePacketHolder videoConfigPacketHolder = generateVideoConfigHolder(timecode+timecodeOffset, videoPackets.get(0));
			if (videoConfigPacketHolder != null)
				appendPacketHolder(sanJoseChunk, videoConfigPacketHolder);
		}
		
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			SanJosePacketHolder audioConfigPacketHolder = generateAudioConfigHolder(timecode+timecodeOffset, audioPackets.get(0));
			if (audioConfigPacketHolder != null)
				appendPacketHolder(sanJoseChunk, audioConfigPacketHolder);
		}
				
		List<AMFPacket> allPackets = new ArrayList<AMFPacket>();
		if (audioPackets != null && !audioPackets.isEmpty())
			allPackets.addAll(audioPackets);				
		if (videoPackets != null && !videoPackets.isEmpty())
			allPackets.addAll(videoPackets);	
		if (dataPackets != null && !dataPackets.isEmpty())
			allPackets.addAll(dataPackets);	
		// Sorting interleaves audio, video and data by time. Ties are ordered by
		// PacketTimeComparator.
		Collections.sort(allPackets, new DvrPlayerAdapterBase.PacketTimeComparator());	
			
		if (allPackets != null && !allPackets.isEmpty())
		{		
			SanJosePacketHolder packetHolder = null;

			for (int i=0;i<allPackets.size();i++)
			{
				AMFPacket amfPacket = allPackets.get(i);
				// For codec-2 audio, any packet with five or fewer data bytes is left out. All
				// other packets, including video and data, always go through appendPacketHolder,
				// which drops codec-config audio and video.
				if (!isAudioEncoded || amfPacket.getData().length > 5)
				{
					packetHolder = createPacketHolder(amfPacket, (long)0);
					appendPacketHolder(sanJoseChunk, packetHolder);
				}
			}	
		}
		
		// The first block in the list is the header added above. Its four leading bytes receive
		// getSize() as it stands after every block has been appended.
		LiveStreamingSanJoseBlock block = sanJoseChunk.getBlockList().get(0);
		BufferUtils.longToByteArray(sanJoseChunk.getSize(), block.getBuffer(), block.getOffset(), 4);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(1583 / 230, ""), Base64.getChars(25*55, ""), dvrStore.getContextStr(), sanJoseChunk.getAudioCount(), sanJoseChunk.getVideoCount(), sanJoseChunk.getBlockCount(), sanJoseChunk.getDataSize()));
				
		return sanJoseChunk;
	}

	/**
	 * Builds a new video config packet of type 9 from the codec info that createPacketHolder
	 * decoded. The layout is 0x17 at byte 0, 0 at byte 1, zeros at bytes 2 to 4, and the stored
	 * config from byte 5 on. The holder is created with isCodecConfig false so that
	 * appendPacketHolder keeps it. Returns null when the codec is not 7 or no config was decoded.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket videoPacket)
	{
		SanJosePacketHolder videoConfigPacketHolder = null;		
		SanJosePacketHolder parsePacketHolder = createPacketHolder(videoPacket, (long)0);
		if (parsePacketHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo mci = (MediaCodecInfoVideo)parsePacketHolder.getCodecInfo();
			if (mci != null)
			{
				byte[] codecConfig = mci.getCodecConfig();
				if (codecConfig != null)
				{
					byte[] videoConfigData = new byte[5+codecConfig.length];
					videoConfigData[0] = 0x17;
					videoConfigData[1] = 0;
					System.arraycopy(codecConfig, 0, videoConfigData, 5, codecConfig.length);
					AMFPacket videoConfigAMFPacket = new AMFPacket(9, 0, videoConfigData.length);
					videoConfigAMFPacket.setAbsTimecode(timecode);
					videoConfigAMFPacket.addData(videoConfigData, 0, videoConfigData.length);
					videoConfigPacketHolder = new SanJosePacketHolder(videoConfigAMFPacket, 9, 7, false, timecode);
				}
			}
		}		
		return videoConfigPacketHolder;
	}

	/**
	 * The audio counterpart for codec 10. It writes a two-byte header, 0xAF and 0, then the stored
	 * config from byte 2, into a new type-8 packet. Returns null when the codec differs or no
	 * config was decoded.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket audioPacket)
	{
		SanJosePacketHolder audioConfigPacketHolder = null;		
		SanJosePacketHolder parsePacketHolder = createPacketHolder(audioPacket, (long)0);
		if (parsePacketHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio mci = (MediaCodecInfoAudio)parsePacketHolder.getCodecInfo();
			if (mci != null)
			{
				byte[] codecConfig = mci.getCodecConfig();
				if (codecConfig != null)
				{
					byte[] audioConfigData = new byte[2+codecConfig.length];
					audioConfigData[0] = (byte) 0xAF;
					audioConfigData[1] = 0;
					System.arraycopy(codecConfig, 0, audioConfigData, 2, codecConfig.length);
					AMFPacket audioConfigAMFPacket = new AMFPacket(8, 0, audioConfigData.length);
					audioConfigAMFPacket.setAbsTimecode(timecode);
					audioConfigAMFPacket.addData(audioConfigData, 0, audioConfigData.length);
					audioConfigPacketHolder = new SanJosePacketHolder(audioConfigAMFPacket, 8, 10, false, timecode);
				}
			}
		}		
		return audioConfigPacketHolder;
	}
		
	/**
	 * Wraps a packet in a holder with its type, codec, config flag, key flag and the absolute
	 * timecode plus the offset. For config packets it also decodes codec details: AVC
	 * configuration read from byte 5 for video codec 7, and AAC configuration read from byte 2 for
	 * audio codec 10. The config bytes kept on the holder are everything after those header bytes.
	 * Packets of any other type get codec 0.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long timecodeOffset)
	{
		SanJosePacketHolder sanJosePacketHolder = null;
		
		long timecode = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);

		int type =  packet.getType();
		int codec = 0;
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);
		
		sanJosePacketHolder = new SanJosePacketHolder(packet, type, codec, isCodecConfig, timecode+timecodeOffset);
		
		if (type == 9)
		{
			boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			sanJosePacketHolder.setKey(FLVUtils.isVideoKeyFrame(packet));

			if (isVideoCodecConfig && codec == 7)
			{				
				H264CodecConfigInfo configInfo = null;
				// Packets of five bytes or fewer hold no configuration after the header, so
				// decoding is skipped and no codec info is attached.
				if (packet.getSize() > 5)
				{
					configInfo = H264Utils.decodeAVCC(packet.getData(), 5);
				}
				
				if (configInfo != null)
				{
					byte[] codecConfig = new byte[packet.getSize()-5];
					System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
					
					MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
					codecInfo.setCodecId(7);
					codecInfo.setVideoLevel(configInfo.levelIDC);
					codecInfo.setVideoProfile(configInfo.profileIDC);
					codecInfo.setVideoWidth(configInfo.width);
					codecInfo.setVideoHeight(configInfo.height);
					codecInfo.setDisplayWidth(configInfo.displayWidth);
					codecInfo.setDisplayHeight(configInfo.displayHeight);
					codecInfo.setFrameRate(configInfo.frameRate);
					codecInfo.setCodecConfig(codecConfig);

					sanJosePacketHolder.setCodecInfo(codecInfo);
				}
			}
		}
		else if (type == 8)
		{
			if (FLVUtils.isAudioCodecConfig(packet) && codec == 10)
			{
				AACFrame aacFrame = null;
				// Decoding needs at least two configuration bytes after the two-byte header, hence
				// the minimum size of 4.
				if (packet.getSize() >= 4)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
				}
				
				if (aacFrame != null)
				{
					byte[] codecConfig = new byte[packet.getSize()-2];
					System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
			
					MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(10);
					codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
					codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
					codecInfo.setAudioChannels(aacFrame.getChannels());
					codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					codecInfo.setCodecConfig(codecConfig);
					
					sanJosePacketHolder.setCodecInfo(codecInfo);
				}
				
			}
			
			if (codec == 2)
			{
				// The four header bytes are read from bytes 1 to 4, after the one-byte audio tag
				// header, so at least five bytes are needed.
				if (packet.getSize() >= 5)
				{
					byte[] mp3header = new byte[4];
									
					MP3HeaderData headerData = new MP3HeaderData();			
					System.arraycopy(packet.getData(), 1, mp3header, 0, 4);
					
					int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3header, headerData);
					if (syncHeader != 0)
					{
						MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);
							
						int audioChannels = 2;
						// Modes 0 to 2 map to two channels and mode 3 maps to one. Any other value
						// keeps the default of two.
						switch (headerData.h_mode)
						{
							case 0:
								audioChannels = 2;
								break;
							case 1:
								audioChannels = 2;
								break;
							case 2:
								audioChannels = 2;
								break;
							case 3:
								audioChannels = 1;
								break;
							default:
								break;
						}
						
						MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(2);
						codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
						codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
						codecInfo.setAudioChannels(audioChannels);
						codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
					}
				}
			}
		}
		
		return sanJosePacketHolder;
	}

	/**
	 * Single-stream manifest. Unlike the bootstrap path, it passes the request to getEntries
	 * without time-scale conversion. Codec and metadata entries are looked up at the first entry's
	 * start timecode, and an entry of the wrong subtype is treated as absent. Returns null on a
	 * missing store, no entries, or an exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		if (dvrStore == null)
			return null;

		boolean debug = isDebug(appContext);
		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStore, request, true);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 24 + 94), JSON.endsWith("", 55*31), dvrStore.getContextStr()));
				return null;
			}
			
			long requestTimecode = entries.get(0).getStartTimecode();
			
			IDvrManifest manifest = dvrStore.getManifest();
			DvrManifestEntry codecEntry = manifest.getCodecEntryForTime(requestTimecode);
			
			DvrManifestCodecEntry dvrManifestCodecEntry = null;
			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
			{
				dvrManifestCodecEntry = (DvrManifestCodecEntry) codecEntry;
			}
			
			DvrManifestEntry metadataEntry = manifest.getMetadataEntryForTime(requestTimecode);
			
			DvrManifestOnMetadataEntry dvrManifestOnMetadataEntry = null;
			if (metadataEntry != null && metadataEntry instanceof DvrManifestOnMetadataEntry)
			{
				dvrManifestOnMetadataEntry = (DvrManifestOnMetadataEntry) metadataEntry;
			}
			
			String playlistF4M = getPlaylistF4M(appContext, dvrStore, dvrStore.getStreamName(), entries, dvrManifestCodecEntry, dvrManifestOnMetadataEntry, request);
						
			if (debug)
				System.out.println(Base64.getChars(13 * 55, "") + playlistF4M);
			
			return playlistF4M;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(51*35, ""), Base64.getChars(63 - 18, ""), dvrStore.getContextStr()), e);
			return null;
		}
	}

	/**
	 * Wraps the stored metadata bytes in a new AMF packet that holds its own copy of the bytes.
	 * When the data is null or empty, the packet has no data buffer set. mdEntry must not be null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry mdEntry)
	{
		int size = 0;	
		byte[] data = null;
		AMFPacket packet = new AMFPacket();
		data = mdEntry.getData();
		if (data != null)
		{
			size = data.length;
			if (size > 0) 
			{
				byte[] copy = new byte[size];
				System.arraycopy(data, 0, copy, 0, size);
				packet.setDataBuffer(copy);
			}
		}
		
		return packet;
	}
	
	/**
	 * Frames the metadata as a type-18 block and records the range that holds the AMF body: the 11
	 * leading bytes and the 4 trailing bytes are left out. Example: a 200-byte block gives boffset
	 * 11 and bsize 185. Returns null when there is no metadata entry.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry onMetadataEntry, long timecode)
	{
		MetaBlockHolder mbh = new MetaBlockHolder();
		if (onMetadataEntry == null)
			return null;

		AMFPacket metadataPacket = createAMFPacketFromMetadataRecord(onMetadataEntry);
		if (metadataPacket == null)
			return null;

		long adjustedTimecode = timecode;
		SanJosePacketHolder sanJosePacketHolder = new SanJosePacketHolder(metadataPacket, 18, -1, false, adjustedTimecode);
		mbh.block = SanJoseUtilities.holderToRTMPBlock(sanJosePacketHolder);
		mbh.boffset = 11;
		mbh.bsize = mbh.block.length - 11 - 4;
		
		int aofs = 0;
		if (mbh.block[mbh.boffset+aofs] == 0x00)
			aofs++;

		return mbh;
	}
	
	/**
	 * Reads width and height from the second AMF value, which may be an object (type 3) or a mixed
	 * array (type 8). If the AMF parse fails, the list has fewer than two values, or the value is
	 * any other type, the result is 0 by 0.
	 */
	private final DimensionHolder parseDimensions(MetaBlockHolder mbh)
	{
		DimensionHolder dims = new DimensionHolder(0, 0);
		if (mbh == null || mbh.block == null)
			return dims;

		AMFDataList amfData = null;
		try
		{
			amfData = new AMFDataList(mbh.block, mbh.boffset, mbh.bsize);
			
		}
		catch(Exception ex)
		{
		}
			
		if (amfData != null && amfData.size() >= 2)
		{
			int type = amfData.getType(1);
			if (type == 3)
			{
				AMFDataObj obj = (AMFDataObj)amfData.get(1);
				dims.width = obj.getInt(JSON.endsWith("", -26 - -59));
				dims.height = obj.getInt(JSON.endsWith("", 5*41));
			}
			else if (type == 8)
			{
				AMFDataMixedArray obj = (AMFDataMixedArray)(Object)amfData.get(1);
				dims.width = obj.getInt(Base64.getChars(577/141, ""));
				dims.height = obj.getInt(JSON.endsWith("", 17*49));
			}
		}
		return dims;
	}

	/**
	 * Builds the manifest text for one stream. The start time, stop time and duration are whole
	 * seconds taken from the first and last entries, and are computed only when there are at least
	 * two entries; with a single entry all three stay 0. Dimensions come from the codec entry's
	 * video info, or from the metadata block when that info gives no positive size. The live flag
	 * selects the prefix and decides whether a window value or a duration line is written.
	 * Exceptions are logged and yield null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, String playlistName, List<DvrManifestEntry> entries, DvrManifestCodecEntry dvrManifestCodecEntry, DvrManifestOnMetadataEntry dvrManifestOnMetadataEntry, DvrPlaylistRequest request)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;

		boolean debug = false;
		if (appContext != null)
			debug = isDebug(appContext);
		
		DvrPlayerAdapterContextSanJose context = createContext(appContext);
		try
		{
			long startTimecode = 0;
			// dvrStore and request are both used here before the null check on request below, so
			// both must be non-null on this path.
			boolean isLive = dvrStore.isLive() && request.isLiveRequest();
			if (request != null)
				startTimecode = request.getPlaylistStart();
			
			String prefix = isLive ? context.manifestPrefix : context.chunkPrefix;

			long startTime = 0;
			long stopTime = 0;
			int duration = 0;
			
			int totalFiles = entries.size();
			if (totalFiles > 1)
			{
				DvrManifestEntry entry = entries.get(0);
				// Integer division truncates toward zero. Example: 12000 ms to 72500 ms gives 12
				// and 72 seconds, for a duration of 60.
				startTime = entry.getStartTimecode() / 1000;
				
				entry = entries.get(totalFiles-1);
				stopTime = entry.getStopTimecode() / 1000;
				duration = (int)(stopTime - startTime);
				
				if (debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(53 * 55, ""), entries.get(0)));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(31*5, ""), entries.get(entries.size()-1)));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 21 * 59), startTime, stopTime, duration));
				}
			}
						
			StringBuffer sb = new StringBuffer();

			DimensionHolder dims = new DimensionHolder(0,0);
			
			String mime = Base64.getChars(27 - -56, "");
			if (dvrManifestCodecEntry != null)
			{
				MediaCodecInfoVideo mediaCodecInfoVideo = dvrManifestCodecEntry.getVideoCodec();
				if (mediaCodecInfoVideo != null && mediaCodecInfoVideo.isVideo())
				{
					dims.width = mediaCodecInfoVideo.getVideoWidth();
					dims.height = mediaCodecInfoVideo.getVideoHeight();
				}
			}

			if (request != null)
			{
				// The playlist start converted to the DVR time scale replaces the raw value as the
				// timecode given to the metadata block.
				DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, request);
				if (dvrPlaylistRequest != null)
					startTimecode  = dvrPlaylistRequest.getPlaylistStart();				
			}
			
			MetaBlockHolder mbh = createMetaBlockHolder(dvrManifestOnMetadataEntry, startTimecode);
			// Dimensions are read from the metadata only when the codec info gave a width or
			// height of zero or less.
			if ((dims.height <= 0 || dims.width <= 0) && hasBlock(mbh))
			{
				dims = parseDimensions(mbh);
			}
			
			String encodedMetaBlock = null;
			// The encoded metadata body is embedded in the manifest whenever a non-empty block
			// exists.
			if (hasBlock(mbh))
				encodedMetaBlock = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);
			
			sb.append(JSON.endsWith("", 767 / 217));
			sb.append(JSON.endsWith("", -2 - -34) + context.indexSuffix + JSON.endsWith("", -43 - -38) + "\n");

			if (playlistName != null)
				sb.append(Base64.getChars(20 - -13, "") + passThrough(playlistName) + Base64.getChars(37 * 29, "") + "\n");

			if (dims.width > 0 && dims.height > 0)
			{
				sb.append(Base64.getChars(357 / 53, "") + dims.width + Base64.getChars(86 + 96, "") + "\n");
				sb.append(JSON.endsWith("", 340 / 88) + dims.height + Base64.getChars(1372 / 252, "") + "\n");
			}
			
			sb.append(Base64.getChars(84 + 119, "") + context.mediaPrefix + Base64.getChars(1584 / 241, "") + "\n");
			sb.append(JSON.endsWith("", 55 + 102) + prefix + JSON.endsWith("", 125 + 114) + "\n");
			sb.append(Base64.getChars(1199 / 222, "") + context.fileExtension + JSON.endsWith("", 436 / 83) + "\n");
			
			String metaValue = JSON.endsWith("", -26 - 2);
			if (!Base64.getChars(1055/194, "").equals(context.indexSuffix))
			{
				// A window of zero or less is written as -1.
				int window = dvrStore.getDvrStorageWindowSeconds();
				if (window <= 0)
					window = -1;
				
				metaValue = String.format(JSON.endsWith("", 13 * 45), window);
			}
			
			if (isLive)
				sb.append("\t" + metaValue + "\n");
			else
				sb.append(Base64.getChars(21*9, "") + duration + JSON.endsWith("", 1058 / 213) + "\n");

			String type = "";
			String name = "";
			if (dims.width > 0 && dims.height > 0)
				name = JSON.endsWith("", 7 - -6) + dims.width + JSON.endsWith("", 26 - -55) + dims.height + JSON.endsWith("", 60 - -56);
			
			// A single fixed bitrate of 125000 is filled into the stream template and the time
			// template.
			int currentBitrate = 125000;
			sb.append(Base64.getChars(32 - -38, "") + name + type + Base64.getChars(20 + 54, "") + fillStreamTemplate(JSON.endsWith("", -6 - -33).replace("", getRandomString(dvrStore)), currentBitrate) + Base64.getChars(19 + 125, "") + "\n");
	
			if (encodedMetaBlock != null)
				sb.append(Base64.getChars(20 - -35, "") + encodedMetaBlock + Base64.getChars(35 * 15, "") + "\n");

			sb.append(JSON.endsWith("", 74 + 62));
			sb.append(JSON.endsWith("", 957 / 193) + mime + Base64.getChars(1065 / 157, "") + fillTimeTemplate(Base64.getChars(102 + 33, ""), startTime, currentBitrate) + JSON.endsWith("", 715 / 108) + "\n");
			sb.append(JSON.endsWith("", 5 + 98));
				
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(11 + 49, ""), sb.toString()));
			
			return sb.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.getChars(-63 - 5, ""), Base64.getChars(446 / 97, ""), playlistName), e);
			return null;
		}
	}
		
	/**
	 * A new context is built on every call from the DVR properties of the application context, so
	 * property changes take effect on the next request.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = getDvrProperties(appContext);
		
		return new DvrPlayerAdapterContextSanJose(dvrProperties, appContext);
	}
	
	/**
	 * Substitutes the bitrate for one token in the template. The timecode argument is not used in
	 * the substitution.
	 */
	private final String fillTimeTemplate(String tmpl, long timecode, long bitrate)
	{
		tmpl = tmpl.replace(JSON.endsWith("", 7 * 53), "" + bitrate);
		return tmpl;
	}
	
	/**
	 * Puts the bitrate in place of one token and removes a second token.
	 */
	private final String fillStreamTemplate(String tmpl, long bitrate)
	{
		tmpl = tmpl.replace(Base64.getChars(21 - 24, ""), "" + bitrate);
		tmpl = tmpl.replace(Base64.getChars(41 * 7, ""), "");
		return tmpl;
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	private final String passThrough(String tag)
	{
		return tag;
	}

	/**
	 * Builds one manifest covering several bitrates. For each stream name, at the same index as
	 * the bitrate list, it resolves the versioned DVR store, gets and shifts entries, and writes a
	 * per-stream block into bloc. Header values aggregate across streams: the largest width and
	 * the largest height (taken separately), the smallest playlist duration, the smallest positive
	 * storage window, and live only if every store is live. The header is written after the loop,
	 * followed by the collected blocks. A missing store, or any stream with no entries or no
	 * shifted entries, makes the whole method return null.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext, String vhostName, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String registerPlaylistName, IHTTPStreamerSanJoseIndex sanJoseIndex, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{	
		boolean isLive = true;
		if (playlistRequest != null)
			isLive = playlistRequest.isLiveRequest();
		
		boolean debug = isDebug(appContext);
		
		DvrPlayerAdapterContextSanJose context = createContext(appContext);
		StringBuffer sb = new StringBuffer();
		
		if (debug)
		{
			// appInstance is dereferenced here whenever debug is on.
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(10 + 76, ""), Base64.getChars(3*37, ""), playlistRequest, appInstance.getName(), dvrSessionInfo, registerPlaylistName));
		}

		long playlistDuration = -1;
		try
		{
			DimensionHolder dims = new DimensionHolder(0, 0);
													
			List<Long> bitrateList = sanJoseIndex.getBitrates();
			List<String> streamNameList = sanJoseIndex.getStreamNames();
			
			int windowDuration = 0;
						
			IDvrStreamStore dvrStore = null;
			int count = streamNameList.size();			
			DimensionHolder currentDim = null;

			StringBuffer bloc = new StringBuffer();
			
			String streamName = null;
			String streamVersionName = null;
			
			for (int i = 0; i < count; i++)
			{
				currentDim = new DimensionHolder(0,0);
				streamName = streamNameList.get(i);
				
				// The second argument to getStreamVersionName is true. The resulting versioned
				// name selects the store under this session's DVR manager.
				streamVersionName = dvrSessionInfo.getStreamVersionName(streamName, true);
				dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), streamVersionName);
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 35 - 15), Base64.getChars(110 + 11, ""), streamName));
					return null;
				}
				
				if (!dvrStore.isLive())
					isLive = false;
				
				if (mbrPlaylistAlignment != null)
					mbrPlaylistAlignment.get(dvrStore.getStreamName());
				IDvrManifest manifest = dvrStore.getManifest();
				
				DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
				
				List<DvrManifestEntry> entries = getEntries(dvrStore, dvrPlaylistRequest, true);
				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(127 - 50, ""), Base64.getChars(-12 - -21, ""), dvrStore.getContextStr()));
					return null;
				}
				
				List<DvrMbrShiftedEntry> localShiftedEntries = dvrEntriesToShiftedEntries(appContext, dvrStore, entries, playlistRequest, mbrPlaylistAlignment);
				if (CollectionUtils.isEmpty(localShiftedEntries))
				{
					if (isMbrDebugOnEmptyShiftedEntries(appContext))
					{
						logDetailsWhenShiftingFails(dvrStore, entries, playlistRequest, mbrPlaylistAlignment);
					}
					
					return null;
				}
				
				DvrManifestCodecEntry dvrManifestCodecEntry = null;
				DvrManifestEntry codecEntry = manifest.getCodecEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				{
					dvrManifestCodecEntry = (DvrManifestCodecEntry) codecEntry;
				}
				
				DvrManifestEntry metadataEntry = manifest.getMetadataEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				
				DvrManifestOnMetadataEntry dvrManifestOnMetadataEntry = null;
				if (metadataEntry != null && metadataEntry instanceof DvrManifestOnMetadataEntry)
				{
					dvrManifestOnMetadataEntry = (DvrManifestOnMetadataEntry) metadataEntry;
				}
				
				String mime = JSON.endsWith("", 966/181);
				if (dvrStore.hasVideo() && dvrManifestCodecEntry != null)
				{
					MediaCodecInfoVideo mediaCodecInfoVideo = dvrManifestCodecEntry.getVideoCodec();
					if (mediaCodecInfoVideo != null && mediaCodecInfoVideo.isVideo())
					{
						currentDim.width = mediaCodecInfoVideo.getVideoWidth();
						currentDim.height = mediaCodecInfoVideo.getVideoHeight();
					}
				}
				
				MetaBlockHolder mbh = createMetaBlockHolder(dvrManifestOnMetadataEntry, dvrPlaylistRequest.getPlaylistStart());			
				// For a video store, metadata dimensions replace the codec dimensions only when
				// they are wider.
				if (dvrStore.hasVideo() && (currentDim.height <= 0 || currentDim.width <= 0) && hasBlock(mbh))
				{
					DimensionHolder temp = parseDimensions(mbh);
					if (temp.width > currentDim.width)
					{
						currentDim.width = temp.width;
						currentDim.height = temp.height;
					}
				}
				
				String encodedMetaBlock = null;
				if (hasBlock(mbh))
					encodedMetaBlock = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);
				
				long start = 0;
				long stop = 0;
				long duration = 0;				
				
				int totalfiles = localShiftedEntries.size();
				// Start and duration are taken from the shifted entries in milliseconds and
				// truncated to whole seconds by long division. Math.round on a long value does not
				// change it. With one entry both stay 0.
				if (totalfiles > 1)
				{
					DvrMbrShiftedEntry mbrShiftedEntry = localShiftedEntries.get(0);
					start = mbrShiftedEntry.start;

					mbrShiftedEntry = localShiftedEntries.get(totalfiles-1);
					stop = mbrShiftedEntry.stop;
					
					duration = Math.round((stop - start) / 1000);					
					start = Math.round(start) / 1000;
				}

				// The first stream sets the duration. Later streams can only lower it, and once it
				// is 0 it stays 0. Example: 120 and 118 give 118.
				if (playlistDuration == -1)
					playlistDuration = duration;
				
				if (playlistDuration > 0)
					playlistDuration = Math.min(playlistDuration, duration);
				
				long bps = bitrateList.get(i);
				String tag = "";
				
				// The bitrate in units of 1024 bits per second, never below 1. Example: 800000
				// gives 781, and 500 gives 1.
				long bitrate = (bps / 1024);
				if (bitrate <= 0)
					bitrate = 1;
				
				tag = bps + "";
				String tag2 = bitrate + "";
				String resolution = "";
				if (currentDim.width > 0 && currentDim.height > 0)
				{
					resolution = Base64.getChars(326 / 55, "") + currentDim.width + JSON.endsWith("", 827 / 162) + currentDim.height + JSON.endsWith("", 500 / 143);
										
					if (currentDim.width > dims.width)
						dims.width = currentDim.width;
					
					if (currentDim.height > dims.height)
						dims.height = currentDim.height;
				}
							
				// Only positive windows take part, so a store without a window does not reduce the
				// minimum.
				int windowSecs = dvrStore.getDvrStorageWindowSeconds();
				if (windowSecs > 0)
					if (windowDuration == 0)
						windowDuration = windowSecs;
					else
						windowDuration = Math.min(windowDuration, windowSecs);
								
				String value = Base64.getChars(258 / 42, "") + tag;
					
				// Per-stream blocks are built in bloc, separate from sb, so that the header
				// written after the loop can use values aggregated over every stream.
				bloc.append(Base64.getChars(-9 - 37, "") + value + Base64.getChars(29 + 13, "") + mime + JSON.endsWith("", 85 + 22) + fillTimeTemplate(JSON.endsWith("", 43 * 41), start, bps) + JSON.endsWith("", 102 + 69) + "\n");
				bloc.append(String.format(JSON.endsWith("", 57*47), value, resolution, tag2, fillStreamTemplate(JSON.endsWith("", 54 + 39).replace("", getRandomString(dvrStore)), bps)) + "\n");
				
				if (encodedMetaBlock != null)
					bloc.append(Base64.getChars(466 / 141, "") + encodedMetaBlock + Base64.getChars(13 - 18, "") + "\n");				
				
				bloc.append(Base64.getChars(9 + 35, ""));								
			}
			
			sb.append(JSON.endsWith("", -10 - -53));

			sb.append(JSON.endsWith("", 45 * 35) + context.indexSuffix + JSON.endsWith("", 538 / 112) + "\n");

			if (registerPlaylistName != null)
				sb.append(Base64.getChars(85 + 46, "") + passThrough(registerPlaylistName) + Base64.getChars(65 - 57, "") + "\n");
			
			if (dims.width > 0 && dims.height > 0)
			{
				sb.append(JSON.endsWith("", 112 + 57) + dims.width + JSON.endsWith("", -19 - -45) + "\n");
				sb.append(Base64.getChars(17 - -8, "") + dims.height + Base64.getChars(47 * 43, "") + "\n");
			}
			
			sb.append(JSON.endsWith("", -26 - 12) + context.mediaPrefix +JSON.endsWith("", 5*37) + "\n");
			
			String prefix = isLive ? context.manifestPrefix : context.chunkPrefix; 
						
			sb.append(Base64.getChars(59 + 90, "") + prefix + Base64.getChars(-35 - 19, "") + "\n");
			sb.append(JSON.endsWith("", 21 + 28) + context.fileExtension + JSON.endsWith("", 45*15) + "\n");
			
			String metaValue = JSON.endsWith("", -63 + 127);
			if (!JSON.endsWith("", 61*59).equals(context.indexSuffix))
			{
				// If no store reported a positive window, -1 is written.
				if (windowDuration <= 0)
					windowDuration = -1;
				
				metaValue = String.format(Base64.getChars(1264 / 198, ""), windowDuration);
			}
			
			if (isLive)
				sb.append("\t" + metaValue + "\n");
			else
				sb.append(JSON.endsWith("", 574/ 121) + playlistDuration + JSON.endsWith("", 69 + 120) + "\n");
						
			sb.append(bloc);
			
			sb.append(Base64.getChars(35 - 47, ""));
			
			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 23 - -10), sb.toString()));
			}
						
			return sb.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", -39 - -18), JSON.endsWith("", 110 + 109), vhostName), e);
			return null;
		}
	}	
	
	/**
	 * Requires the store to be a DvrStreamStoreBase, since any other implementation throws
	 * ClassCastException here. A null store gives an empty string.
	 */
	private final String getRandomString(IDvrStreamStore dvrStore)
	{
		String randomString = "";
		if (dvrStore != null)
			randomString = ((DvrStreamStoreBase)dvrStore).getSanJoseRandomString();
		return randomString;
	}
	
	/**
	 * True only when there is a holder with a block and a positive body size. Callers use it
	 * before parsing or encoding metadata.
	 */
	private final boolean hasBlock(MetaBlockHolder mbh)
	{
		return (mbh != null && mbh.block != null && mbh.bsize > 0);
	}
			
	/**
	 * Metadata as a framed block. boffset and bsize mark the AMF body inside it.
	 */
	class MetaBlockHolder
	{
		public int boffset;
		public int bsize;
		public byte[] block;
	}
	
	class DimensionHolder
	{
		/**
		 * The arguments are height first, then width, which is the reverse of the field order in
		 * most callers' reading.
		 */
		public DimensionHolder(int h, int w)
		{
			this.height = h;
			this.width = w;
		}
		public int height;
		public int width;
	}
	
}
