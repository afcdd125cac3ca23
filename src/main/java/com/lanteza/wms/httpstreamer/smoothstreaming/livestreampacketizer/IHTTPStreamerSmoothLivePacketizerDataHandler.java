/*
 * Callback that receives data packets while a chunk is being filled.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	void onFillChunkDataPacket(AMFPacket packet);
}
