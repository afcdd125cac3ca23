package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Manifest of a DVR repeater edge store: filled with the entries the origin announces, never persisted.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	/**
	 * Only the context string is taken from the store, so store must not be null.
	 */
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super();
		setContextStr(store.getContextStr());
	}
}
