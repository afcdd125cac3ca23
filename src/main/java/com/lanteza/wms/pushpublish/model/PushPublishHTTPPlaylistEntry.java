package com.lanteza.wms.pushpublish.model;

/**
 * One entry of a pushed chunk list; marked for delete once it has left the playlist window.
 */
public class PushPublishHTTPPlaylistEntry
{
	/**
	 * Starts false, so a new entry is kept until it is marked.
	 */
	public boolean delete = false;
}
