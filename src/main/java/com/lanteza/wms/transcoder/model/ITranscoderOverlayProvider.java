/*
 * Contract for video overlays by layer id: add or clear a layer, tell whether an overlay is
 * available, and hand over the pending overlays.
 */
package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int layerId, TranscoderVideoOverlayFrame videoOverlayFrame);

	public void clearOverlay(int layerId);

	public boolean isOverlayAvailable();

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
