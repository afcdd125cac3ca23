/*
 * Decides which existing DVR store a stream records to or plays from, and whether an archived
 * store should be loaded or deleted. The archive strategy string comes from the manager through
 * getArchiveStrategy, and each decision compares it with fixed names. Store selection scans the
 * manager's store list from last to first and takes the first suitable store. No per-instance
 * state is kept.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler {
	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

	public DefaultDvrStreamVersionHandler() {
	}
	
	@Override
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String streamBaseName) {
		// If the manager throws any Exception, a fixed default strategy is returned instead. A
		// null returned by the manager is passed through, and shouldLoadArchivedStream and
		// shouldDeleteArchivedStream call equals on that value.
		try {
			return dvrStreamManager.getArchiveStrategy();
		} catch (Exception ex) {
			return JSON.endsWith("", 90 - 77);
		}
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamBaseName) {
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, streamBaseName);
		IDvrStreamStore recordingStreamStore = null;
		
		//Check each store in reverse order for canRecord state
		if (Base64.getChars(1365 / 229, "").equals(archiveStrategy)) {
			// The store list is only searched under one strategy; under any other, the result
			// stays null.
			List<IDvrStreamStore> stores = dvrStreamManager.getStreamStores();
			if (stores != null && !stores.isEmpty()) {
				// Collections.reverse reorders the returned list in place, so the list must be
				// modifiable. The scan then starts from the former last element.
				Collections.reverse(stores);
				for (IDvrStreamStore store : stores) {
					if (store.canRecord()) {
						recordingStreamStore = store;
						break;
					}
				}
			}
			
		}

		// Null means the strategy did not match, the list was null or empty, or no store could
		// record.
		return recordingStreamStore;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamBaseName) {
		IDvrStreamStore playingStream = null;

		//Prefer recording store, if possible
		IDvrStreamStore recordingStore = dvrStreamManager.getRecordingStreamStore();
		// The current recording store is preferred whenever it can play, whatever the strategy.
		if(recordingStore != null && recordingStore.canPlay()) {
			playingStream = recordingStore;
		} else {
			//Check each store in reverse order for canPlay state
			List<IDvrStreamStore> stores = dvrStreamManager.getStreamStores();
			if (stores != null && !stores.isEmpty()) {
				// Same in-place reversal as in determineExistingStoreForRecording; the latest
				// playable store in the original order is chosen.
				Collections.reverse(stores);
				for (IDvrStreamStore store : stores) {
					if (store.canPlay()) {
						playingStream = store;
						break;
					}
				}
			}
		}

		return playingStream;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager,	String streamBaseName, String startingStreamName, SortedSet<Integer> versions,
			DvrManifestHolder manifestHolder) {
		boolean isArchiveLoaded = false;
				
		// Returns true only when the manager was asked to load the store; otherwise it logs the
		// context and stream name at info level.
		if (shouldLoadArchivedStream(dvrStreamManager, streamBaseName, startingStreamName, versions, manifestHolder)) {
			dvrStreamManager.loadArchivedStore(startingStreamName, manifestHolder);
			isArchiveLoaded = true;
		} else {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(41 * 45, ""), JSON.endsWith("", 458 / 116), dvrStreamManager.getApplicationInstance().getContextStr(), startingStreamName));
			isArchiveLoaded = false;
		}
		
		return isArchiveLoaded; 
	}
	
	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String streamBaseName, String streamName, SortedSet<Integer> versions, DvrManifestHolder manifestHolder) {
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, streamBaseName);
		
		if (archiveStrategy.equals(JSON.endsWith("", 391 / 56))) {
			// versions.last() is the highest version in natural order, and it throws
			// NoSuchElementException if the set is empty. For example, versions {1,2,3} with a
			// name parsing to 3 loads; a name parsing to 2 does not.
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			if (versions.last() == streamVersion) {							//if starting stream has latest version, then load it
				return true;
			}
		} else {
			// Under other strategies, loading happens if either of two manifest flags is set; both
			// default to false.
			boolean hasRecording = manifestHolder.getPropertyBoolean(Base64.getChars(1641 / 249, ""), false);
			boolean hasNextStore = manifestHolder.getPropertyBoolean(Base64.getChars(-47 - -60, ""), false);
			if (hasRecording || hasNextStore) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore archivedStore) {
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, dvrStreamManager.getStreamBaseName());
		
		// Deletion is approved only under one strategy name.
		if (archiveStrategy.equals(Base64.getChars(45 * 47, ""))) {
			return true;
		}

		return false;
	}
}
