/*
 * Callback for the creation and destruction of an HTTP session within an application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

public interface IHTTPSessionNotify
{
	void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);

	void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
}
