/*
 * Lifecycle callbacks for shared objects: creation, a client connecting or disconnecting, and
 * destruction.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject sharedObject);

	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client);

	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client);

	public void onSharedObjectDestroy(ISharedObject sharedObject);
}
