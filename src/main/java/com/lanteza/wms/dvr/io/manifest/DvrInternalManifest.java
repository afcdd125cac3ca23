package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * Manifest that only lives in memory: the one read from storage by DvrManifestReader before it is imported
 * into a store, and the one carried to DVR repeater edges.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	/**
	 * Adds no state to DvrManifestBase.
	 */
	public DvrInternalManifest()
	{
		super();
	}
}
