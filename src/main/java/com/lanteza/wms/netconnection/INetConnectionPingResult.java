/*
 * Gets the outcome of a ping: elapsed time, result code and whether valid.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long elapsedTime, int resultCode, boolean isValid);
}
