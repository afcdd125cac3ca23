package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * A push publish session that pushes over RTP.
 */
public class PushPublishSessionRTP extends PushPublishSessionBase
{
	public PushPublishSessionRTP()
	{
		// Type 2 marks an RTP session. RTMP sessions use 1.
		this.type = 2;
	}
}
