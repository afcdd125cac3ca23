/*
 * Callback told when per-source info entries are added or removed.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheSourceBasicPerSourceInfoListener
{
	public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo info);

	public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo info);
}
