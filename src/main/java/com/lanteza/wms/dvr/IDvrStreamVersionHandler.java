package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import java.util.SortedSet;

/**
 * Declares the policy for stream versions. It chooses the archive strategy and an existing store
 * to record into or play from, and decides how archived versions are handled, loaded or deleted.
 */
public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String streamBaseName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamBaseName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamBaseName);
	/**
	 * Gets the base name, a starting stream name, the sorted set of known versions and the loaded
	 * manifest holder.
	 */
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String streamBaseName, String startingStreamName, SortedSet<Integer> versions, DvrManifestHolder manifestHolder);
	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String streamBaseName, String streamName, SortedSet<Integer> versions, DvrManifestHolder manifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore archivedStore);
}
