package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Hands the HTTP streamers the encryption info recorded with a chunk for the asked encryption type
 * (1: Cupertino, 2: PlayReady). Subclasses may decide otherwise.
 */
public class DvrBaseEncryptionInfoDelegate
{
	/**
	 * Returns null for entries that are not chunk entries or that have no encryption holder. The
	 * index, context and store are not used here.
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry entry, IHTTPStreamerApplicationContext ctx, IDvrStreamStore store)
	{
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;

		DvrEncryptionInfoHolder holder = ((DvrManifestChunkEntry)entry).getEncryptions();
		if (holder == null)
			return null;

		return holder.getEncryption(encryptionType);
	}
}
