package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * The player of a stream that plays a live stream of this server.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	/**
	 * Builds a LivePlayer only when none is set, so a player set beforehand is kept. This must run
	 * before super.init, which initializes whatever player is set.
	 */
	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		if (player == null)
			player = new LivePlayer(this);
		super.init(parent, streams);
	}
}
