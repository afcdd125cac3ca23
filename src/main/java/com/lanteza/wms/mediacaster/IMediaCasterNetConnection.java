package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.INetConnection;

/**
 * A media caster that pulls its stream over an RTMP net connection.
 */
public interface IMediaCasterNetConnection
{
	/**
	 * Implemented together with IMediaCaster by casters that read from an RTMP connection.
	 */
	public INetConnection getNetConnection();
}
