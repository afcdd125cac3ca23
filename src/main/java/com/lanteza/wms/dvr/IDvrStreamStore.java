package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import java.util.List;

/**
 * Declares one DVR stream store. The store has capability flags for recording, playing and
 * encryption, and a recording lifecycle of start, pause, resume, stop and reset. Chunk storage and
 * lookup go through the manifest, and purging takes a range group. The store also exposes its time
 * mapper, purge controller, chunker, file system, properties and manager. Chunk listeners
 * registered here receive the add and purge notifications declared in IDvrStoreChunkListener.
 */
public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean isLive();
	public boolean isLoaded();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	public void reset();
	/**
	 * Takes a duration and packet holder for each of video, audio and data in one call.
	 * DvrDebugUtils.logChunk takes exactly this argument shape for logging.
	 */
	public DvrChunkStorageInfo storeChunks(int vDur, DvrPacketHolder vHolder, int aDur, DvrPacketHolder aHolder, int dDur, DvrPacketHolder dHolder);
	public boolean storeOnMetadata(long code, long utcTime, AMFPacket packet);
	/**
	 * Three chunk lookups: at a time, near a time within a range, and by index, each for one media
	 * type.
	 */
	public DvrChunk getDvrChunkAtTime(int type, long requestedTime);
	public DvrChunk getDvrChunkNearTime(int type, long requestedTime, long timeRange);
	public DvrChunk getDvrChunkByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByIndex(int channelID, int index);
	public DvrManifestEntry getRecordedEntryByTime(int channelID, long time);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channelID, long startTime, int limit);
	public long getClosestStartTime(int channel, long startTime);
	public void purgeEntries(DvrManifestEntryRangeGroup entryGroupToPurge);
	public void addDvrChunkListener(IDvrStoreChunkListener listener);
	public void removeDvrChunkListener(IDvrStoreChunkListener listener);
	public String getStreamName();
	public String getContextStr();
	/**
	 * The returned DvrTimeMapper answers -1 for packet times until it holds a mapping.
	 */
	public DvrTimeMapper getTimeMapper();
	public IDvrPurgeController getPurgeController();
	public int getDvrStorageWindowSeconds();
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	/**
	 * DvrTimeScaleUtils treats a null manifest here as nothing to convert and returns the request
	 * unchanged.
	 */
	public IDvrManifest getManifest();
	public IDvrStreamManager getDvrManager();
	public void addManifestEntries(List<DvrManifestEntry> entries);
}
