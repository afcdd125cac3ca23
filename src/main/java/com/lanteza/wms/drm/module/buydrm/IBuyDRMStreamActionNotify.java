/*
 * Callbacks carrying a BuyDRMKeyInfo for Smooth Streaming PlayReady creation, Cupertino PlayReady
 * creation and MPEG-DASH chunk encryption keys. Each comes in a VOD form, given the HTTP streamer
 * session, and a live form, given the stream name.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamActionNotify
{
	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, BuyDRMKeyInfo buyDRMKeyInfo);

	public void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, BuyDRMKeyInfo buyDRMKeyInfo);

	/**
	 * The DASH callbacks are named per chunk, unlike the creation callbacks of the other two
	 * formats.
	 */
	public void onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, BuyDRMKeyInfo buyDRMKeyInfo);

	public void onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo);

	public void onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo);

	public void onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buyDRMKeyInfo);
}
