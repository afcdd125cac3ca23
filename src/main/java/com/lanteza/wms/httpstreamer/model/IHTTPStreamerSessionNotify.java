/*
 * Callback for the creation and destruction of an HTTP streamer session.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerSessionNotify
{
	void onHTTPStreamerSessionCreate(IHTTPStreamerSession httpStreamerSession);

	void onHTTPStreamerSessionDestroy(IHTTPStreamerSession httpStreamerSession);
}
