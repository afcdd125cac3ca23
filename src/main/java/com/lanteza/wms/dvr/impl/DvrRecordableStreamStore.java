/*
 * Keeps a recording stream's DVR chunks and manifest on disk and holds them within a time window.
 * initializeStorageSystem builds the file system for the container of the application instance and
 * stream, and puts the manifest writer on top of it. createManifest then hands that writer to a
 * new manifest, so it has to run after initialization. New entries go into the in-memory manifest
 * and are then written as a record. The purge controller passes entries older than the window to
 * the stream manager, and removeArtifacts deletes the files of removed entries and purges the
 * manifests of their containers.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * DVR store of a recording origin: chunks and manifest records are written to the DVR storage folder
 * (storage dir / application instance / versioned stream name) through the store's file system and
 * manifest persister, and chunks older than the DVR window are purged.
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;

	/**
	 * Tracks the newest DVR time stored and purges the entries that fall out of the DVR window.
	 */
	class WindowPurgeController implements IDvrPurgeController
	{
		/**
		 * Newest DVR time reported, in milliseconds, as the window arithmetic below shows; it is
		 * read by other threads through the synchronized getters.
		 */
		private long currentTime = 0;
		/**
		 * Start of the window at the last purge that found entries; it stays 0 until the first
		 * such purge.
		 */
		private long lastPurgeTime = 0;

		@Override
		public synchronized long getCurrentTime()
		{
			return currentTime;
		}

		@Override
		public synchronized long getLastPurgeTime()
		{
			return lastPurgeTime;
		}

		@Override
		public void setCurrentDvrTime(long dvrTime)
		{
			// Only the field updates hold this monitor; the manifest lookup and the manager call
			// run outside it.
			synchronized(this)
			{
				currentTime = dvrTime;
			}

			int windowSeconds = getDvrStorageWindowSeconds();
			// A window of zero or less turns purging off, and without a manifest there is nothing
			// to purge.
			if (windowSeconds <= 0 || manifest == null)
				return;

			// Example: a 60 s window and dvrTime 90,000 give windowStart 30,000, and the manifest
			// chooses the entries to purge against it; dvrTime 50,000 gives -10,000, so nothing is
			// purged while the recording is shorter than the window.
			long windowStart = dvrTime - (windowSeconds * 1000L);
			if (windowStart <= 0)
				return;

			DvrManifestEntryRangeGroup group = manifest.getEntriesToPurge(windowStart);
			if (group == null || group.isEmpty())
				return;

			synchronized(this)
			{
				lastPurgeTime = windowStart;
			}
			dvrManager.purgeManifestEntries(streamName, group);
		}
	}

	/**
	 * Starts able to record and play, not recording, live or paused, with the manifest already
	 * counted as loaded.
	 */
	public DvrRecordableStreamStore(IDvrStreamManager dvrStreamManager, String streamName)
	{
		super(dvrStreamManager, streamName);

		super.canRecord = true;
		super.canPlay = true;
		super.isRecording = false;
		super.isLive = false;
		super.isRecordingPaused = false;
		super.isManifestLoaded = true;
	}

	@Override
	protected void initializeStorageSystem()
	{
		IApplicationInstance appInstance = dvrManager.getApplicationInstance();
		// Container path is the context string, the separator, then the stream name, so context
		// "ctx" and stream "s" give "ctx/s".
		String container = appInstance.getContextStr() + IDvrFileSystem.separator + streamName;

		this.fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), container);
		if (this.fileSystem == null)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: no DVR file system for " + container);
			return;
		}

		// The folder is created only when missing, and a failure is only logged: setup goes on and
		// the manifest writer is still built.
		if (!this.fileSystem.doesFileSystemExist() && !this.fileSystem.createFileSystem())
			WMSLoggerFactory.getLogger(logClass).error("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: cannot create " + this.fileSystem.getBasePath());

		this.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, manifestPersisterClass, this.fileSystem, this);
	}

	@Override
	protected void initPurgeController()
	{
		// The controller uses this store's manifest, dvrManager and streamName, so purging does
		// nothing until a manifest exists.
		this.purgeController = new WindowPurgeController();
	}

	@Override
	public void createManifest()
	{
		DvrManifestBase dvrManifest = new DvrManifestBase();
		dvrManifest.setContextStr(getContextStr());
		// The writer comes from initializeStorageSystem; if it has not run or failed, the manifest
		// gets no usable persister.
		dvrManifest.setPersister(this.manifestWriter);
		this.manifest = dvrManifest;

		// the main manifest marks the folder as a store that the recordings loader finds again
		if (this.manifestWriter != null)
			this.manifestWriter.persistMainManifest(false);
	}

	@Override
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		// The in-memory manifest takes the entries even when no writer exists to persist them.
		super.addManifestEntries(entries);

		if (this.manifestWriter != null)
			this.manifestWriter.persistManifestRecord(entries);
	}

	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
	{
		DvrChunkArtifact artifact = entry.getDvrArtifact();
		if (artifact == null || this.fileSystem == null)
			return null;

		DvrChunk chunk = DvrChunkReaderUtils.retrieveChunk(this, dvrManager.getApplicationInstance(), artifact.getPath());
		if (chunk == null)
			return null;

		// A chunk read without timing (negative DVR start) takes its start, duration, packet start
		// and UTC start from its manifest entry, and the long duration is narrowed to int.
		// Encryption info always comes from the entry.
		if (chunk.getDvrStart() < 0)
		{
			chunk.setDvrStart(entry.getStartTimecode());
			chunk.setDuration((int)entry.getDuration());
			chunk.setPacketStart(entry.getPacketStartTime());
			chunk.setUtcStart(entry.getUtcStartTime());
		}
		chunk.setEncrypts(entry.getEncryptions());
		return chunk;
	}

	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> entriesToRemove)
	{
		if (entriesToRemove == null || this.fileSystem == null)
			return;

		// The sorted set keeps each container once, so each container's manifest is purged once
		// even when many removed chunks share it.
		SortedSet<String> containers = new TreeSet<String>();
		for (DvrManifestEntry entry : entriesToRemove)
		{
			DvrChunkArtifact artifact = null;
			// Only chunk and onMetadata entries carry artifacts; entries of other types, and
			// entries without an artifact, are skipped.
			if (entry instanceof DvrManifestChunkEntry)
				artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			else if (entry instanceof DvrManifestOnMetadataEntry)
				artifact = ((DvrManifestOnMetadataEntry)entry).getDvrArtifact();

			if (artifact == null)
				continue;

			this.fileSystem.delete(artifact.getPath());
			containers.add(artifact.container);
		}

		if (this.manifestWriter != null && !containers.isEmpty())
			this.manifestWriter.purgeIndividualManifests(containers);
	}
}
