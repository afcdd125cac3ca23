/*
 * Contract for a transcoder worker that can be deactivated and destroyed and can report its state.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker
{
	public boolean deactivate();

	public void destroy();

	public String getContextStr();

	public boolean isEncoderInUse();

	public boolean isRunning();
}
