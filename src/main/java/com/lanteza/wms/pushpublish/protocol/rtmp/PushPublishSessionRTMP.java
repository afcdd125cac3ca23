package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * A push publish session that pushes over RTMP.
 */
public class PushPublishSessionRTMP extends PushPublishSessionBase
{
	public PushPublishSessionRTMP()
	{
		// Type 1 marks an RTMP session. RTP sessions use 2.
		this.type = 1;
	}
}
