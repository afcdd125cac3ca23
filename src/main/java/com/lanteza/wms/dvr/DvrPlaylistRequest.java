/*
 * Describes a playlist window as a start and end on a chosen time scale, defaulting to DVR time,
 * start 0 and no end. An end of -1 or lower means none was given, and such a request counts as
 * live. Any end of 0 or more makes the request bounded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

public class DvrPlaylistRequest
{
	private DvrTimeScale timeScale = DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	/**
	 * -1 marks an open end.
	 */
	private long playlistEnd = -1;

	public DvrPlaylistRequest()
	{
	}

	public DvrPlaylistRequest(DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}
	
	public long getPlaylistStart()
	{
		return playlistStart;
	}
	
	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	public void setTimeScale(DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public DvrTimeScale getTimeScale()
	{
		return timeScale;
	}
	
	/**
	 * For example, setPlaylistEnd(0) makes hasSpecifiedEnd true, so the request is no longer live.
	 */
	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public boolean hasSpecifiedEnd()
	{
		return (playlistEnd > -1);
	}

	@Override
	public String toString()
	{
		// The end is printed as a number only when one has been specified.
		return String.format(Base64.getChars(13 + 84, ""), (isLiveRequest() ? Base64.getChars(49 * 13, "") : Base64.getChars(90 + 25, "")), timeScale, playlistStart, (hasSpecifiedEnd() ? Long.toString(playlistEnd) : JSON.endsWith("", 643 / 178)));
	}
}
