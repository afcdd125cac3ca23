package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the DVR session information of an HTTP request
 */
public class DvrSessionInfo
{
	protected IApplicationInstance appInstance;
	private String dvrManagerId;
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;

	private long firstChunkIndex = 0L;

	/**
	 * Constructs a DvrSessionInfo instance.
	 * 
	 * @param appInstance
	 *            the app instance so we can get access to the stream manager
	 * @param dvrManagerId
	 *            the dvr manager id that this session is set for
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null);
	}

	/**
	 * Constructs a DvrSessionInfo instance.
	 * 
	 * @param appInstance
	 *            the app instance so we can get access to the stream manager
	 * @param dvrManagerId
	 *            the dvr manager id that this session is set for
	 * @param baseToVersionMapping
	 *            the versions that have been used for this session
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping)
	{
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}

	/**
	 * Constructs a DvrSessionInfo instance for the given parameters.
	 * @param appInstance
	 *            the app instance so we can get access to the stream manager
	 * @param dvrManagerId
	 *            the dvr manager id that this session is set for
	 * @param baseToVersionMapping
	 *            the versions that have been used for this session
	 * @param playlistRequest
	 *            the playlist portion of the URI for this request.
	 * @param playlistAlignmentId
	 *            the playlist alignment id for this request.
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (baseToVersionMapping != null)
			this.baseToVersionMapping.putAll(baseToVersionMapping);

		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public void setPlaylistRequest(DvrPlaylistRequest playlistRequest)
	{
		this.playlistRequest = playlistRequest;
	}

	/**
	 * Returns true if this session maps a base stream to the given streamVersion
	 * @param streamVersion
	 *            the stream version name
	 * @return true if the stream version is mapped; otherwise false
	 */
	public boolean hasStreamVersion(String streamVersion) {
		return baseToVersionMapping.containsValue(streamVersion);
	}
	
	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String baseStream, String streamVersion)
	{
		baseToVersionMapping.put(baseStream, streamVersion);
	}

	/**
	 * Provides the stream version name that is associated with basename.
	 * 
	 * @param baseStream
	 *            the stream name without an overlay name
	 * @param setIfNull
	 *            flag indicating if the stream name should be used as the overlay name if one is not already set
	 * @return the stream version name for the specified basename; null if the stream version is not defined
	 */
	public String getStreamVersionName(String baseStream, boolean setIfNull)
	{
		String streamName = baseToVersionMapping.get(baseStream);
		if (setIfNull && streamName == null)
		{
			IDvrStreamStore streamStore = getStreamStore(baseStream);
			if (streamStore != null)
			{
				streamName = streamStore.getStreamName();
				putStreamVersionMapping(baseStream, streamName);
			}
		}
		return streamName;
	}

	private final IDvrStreamStore getStreamStore(String baseStream)
	{
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseStream, false);
		if (streamManager == null)
			return null;

		return streamManager.getDefaultStreamingStore();
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 41 - -63), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
	}
}
