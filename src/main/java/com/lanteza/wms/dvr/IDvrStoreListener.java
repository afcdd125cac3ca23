package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Declares store lifecycle callbacks for create, init and destroy. It also reports storage loaded
 * by a manager and storage deleted from a file system, with a flag saying whether files are
 * deleted.
 */
public interface IDvrStoreListener
{
	public void dvrStreamStoreDestroy(IDvrStreamStore store);
	public void dvrStreamStoreCreate(IDvrStreamStore store);
	public void dvrStreamStoreInit(IDvrStreamStore store);
	public void dvrStreamStorageLoaded(IDvrStreamManager mgr, IDvrStreamStore store);
	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fs, boolean deleteFiles);
}
