/*
 * Rewrites a playlist request into DVR time through the store manifest's time map and returns a
 * new DVR_TIME request. A missing store, manifest, time map or request, or a request already in
 * DVR time, comes back as the same object.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time into the DVR time scale of a store.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || store.getManifest() == null)
			return request;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		// A time that maps before the start of the DVR timeline is clamped to 0, so a start
		// mapping to -1500 becomes 0. The end is converted the same way only when one was
		// specified; otherwise the new request has no end.
		dvrRequest.setPlaylistStart(Math.max(0, timeMap.toDvr(request.getPlaylistStart(), request.getTimeScale())));
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(Math.max(0, timeMap.toDvr(request.getPlaylistEnd(), request.getTimeScale())));
		return dvrRequest;
	}
}
