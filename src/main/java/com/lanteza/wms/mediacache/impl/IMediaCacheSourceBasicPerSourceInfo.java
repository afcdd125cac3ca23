/*
 * Per-source record of a basic media cache source, exposing only a name.
 */
package com.lanteza.wms.mediacache.impl;

public interface IMediaCacheSourceBasicPerSourceInfo
{
	public String getName();
}
