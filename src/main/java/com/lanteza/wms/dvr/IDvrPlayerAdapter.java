package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import java.util.List;
import java.util.Map;

/**
 * Declares the player-facing side of DVR. It works out stream versions, checks whether a playlist
 * is ready, calculates bitrates per media type and time, builds playlist requests from HTTP
 * request variables, and supplies playlist alignment for an HTTP session.
 */
public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager manager, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest playlistRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> storeGroup, DvrPlaylistRequest playlistRequest);
	public int calcBitrate(IDvrStreamStore store, int mediaType, long timecode);
	/**
	 * Each request-building and readiness check has two overloads: one for a single store and one
	 * for a group of multi-rate stores.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, Map<String, String> httpRequestVars);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> multiRateStores, Map<String, String> httpRequestVars);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
