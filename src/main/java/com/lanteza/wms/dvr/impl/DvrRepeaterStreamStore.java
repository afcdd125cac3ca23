/*
 * Provides a DVR stream store that can play but never records. It builds a DvrRepeaterManifest,
 * while the storage, purge and artifact-removal hooks do nothing and chunk retrieval returns null.
 * Each of the four recording controls logs a warning with the store's context and returns false.
 * Once the constructor has run, only setIsLive changes any of the flags this class sets.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> logClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager dvrStreamManager, String baseStoragePath)
	{
		super(dvrStreamManager, baseStoragePath);

		// These values are assigned after the base constructor runs, so they are the ones in
		// force. The store is playable, cannot record and starts not live.
		super.canRecord = false;
		super.canPlay = true;
		super.isRecording = false;
		super.isLive = false;
		super.isRecordingPaused = false;
	}

	@Override
	public void init()
	{
		super.init();
	}

	@Override
	protected void initializeStorageSystem()
	{
	}

	@Override
	protected void initPurgeController()
	{
	}

	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
	{
		return null;
	}

	@Override
	public void createManifest()
	{
		// The manifest is given this store and initialized right away, so it is ready once
		// createManifest returns.
		super.manifest = new DvrRepeaterManifest(this);
		super.manifest.initialize();
	}

	@Override
	protected void removeArtifacts(Collection<DvrManifestEntry> arg0)
	{
	}

	public void setIsLive(boolean isLive)
	{
		super.isLive = isLive;
	}

	@Override
	public boolean startRecording()
	{
		// The store refuses to record. The warning includes getContextStr() to identify the
		// stream, and false tells the caller that nothing changed.
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(9*7, ""), Base64.getChars(-7-(-53), ""), getContextStr()));
		return false;
	}

	@Override
	public boolean pauseRecording()
	{
		
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(-35-(-29), ""), Base64.getChars(319/84, ""), getContextStr()));
		return false;
	}

	@Override
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(-48-(-57), ""), JSON.endsWith("", -47-49), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(126-15, ""), Base64.getChars(263/58, ""), getContextStr()));
		return false;
	}
}
