package com.lanteza.wms.pushpublish.model;

/**
 * State that push sessions share across restarts (kept in the virtual host's push publish context).
 */
public interface IPushPublishCrossSession
{
	/**
	 * False once the shared state has expired; see PushPublishHTTPPlaylistMap.
	 */
	public boolean isSessionValid();
}
