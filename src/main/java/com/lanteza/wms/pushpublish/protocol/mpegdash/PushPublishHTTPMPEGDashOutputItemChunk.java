package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * An MPEG-DASH segment to push: audio or video, init segment or media segment.
 */
public class PushPublishHTTPMPEGDashOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	/**
	 * Track of this segment; defaults to VIDEO, so an audio chunk must set it explicitly.
	 */
	public int type = PushPublishHTTPMPEGDashAkamai.VIDEO;
	public boolean isInitSegment = false;
}
