/*
 * Contract for queuing frame grab requests, either at the frame's own size or at a given width and
 * height, and for taking the pending requests off the queue.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult);

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height);

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
