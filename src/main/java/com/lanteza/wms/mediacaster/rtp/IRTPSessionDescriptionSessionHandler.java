package com.lanteza.wms.mediacaster.rtp;

/**
 * Told by a session description provider when the connection that carries the session drops.
 */
public interface IRTPSessionDescriptionSessionHandler
{
	/**
	 * Handed to getSessionDescriptionData, so the provider can report the drop later.
	 */
	public void onDisconnect();
}
