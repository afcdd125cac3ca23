/*
 * Deletes one archived store's files through its IDvrFileSystem, then logs the outcome. Afterwards
 * it reports the store, file system and result to the manager with notifyDvrStreamStorageDeleted,
 * in both the success and failure cases.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable {
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;

	private IDvrStreamManager streamManager = null;
	protected IDvrFileSystem fileSystem = null;
	protected IDvrStreamStore store = null;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem) {
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}
	
	@Override
	public void run() {
		boolean isDeleted = false;
				
		// delete store files	
		try {
			// Any exception counts as not deleted and is logged as an error with the base path and
			// message. Execution then continues to the warning log and the callback.
			isDeleted = fileSystem.deleteFileSystem();
		} catch(Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 57 + 83), JSON.endsWith("", 36 - 4), streamManager.getContextStr(), fileSystem.getBasePath(), ex.getMessage()), ex);
			isDeleted = false;
		}
		        
        // log info
		if (isDeleted) {
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(49 - -2, ""), Base64.getChars(42 - -14, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		} else {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(-65 - -17, ""), Base64.getChars(-10 - -40, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		
		// callback
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, isDeleted);
	}
}
