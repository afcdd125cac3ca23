/*
 * Sets up a DVR stream manager for a live packetizer stream. After the base initialization, init
 * loads archived recordings only when hasStorage is set. constructStreamStore picks a recordable
 * store with storage and a repeater store without it. loadRecordings can also be called on its
 * own; without storage it only logs a warning and returns.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * Live stream packetizer specific implementation of the IDvrStreamManager interface.
 * It loads archived recordings when the stream has storage and constructs either a
 * recordable or a repeater IDvrStreamStore.
 */

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager {

	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;
	
	@Override
	public void init(String streamName, String contextStr, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamItem) {
		// The base init runs before the hasStorage test below, so that test sees whatever state
		// the base init sets.
		super.init(streamName, contextStr, appInstance, liveStreamItem);
		if (hasStorage)
			loadRecordings();
	}
	
	public void loadRecordings() {
		
		if (!hasStorage){
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(448 / 146, ""),
					JSON.endsWith("", -17 - 32), getContextStr()));
			return;
		}
		
		// The loader is built from the dvrRecordingsLoaderClass name. A null loader is skipped, so
		// nothing is loaded and no error is raised here.
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (loader != null){
			loader.loadArchivedRecordings();
		}
		
	}
	

	protected IDvrStreamStore constructStreamStore(String iName) {
		if (hasStorage)
			return new DvrRecordableStreamStore(this, iName);
		else
			return new DvrRepeaterStreamStore(this, iName);
	}

	@Override
	public String toString(){
		// Puts the manager's main fields on one line for logging: the stream name, both stores,
		// the storage and role flags, the streams and nextVersion.
		return String.format(Base64.getChars(57 * 31, ""), Base64.getChars(238 / 42, ""),
				streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}
	
}
