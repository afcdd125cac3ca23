/*
 * Declares a map keyed by String whose values are AMFData, with an extra put overload that takes a
 * plain String value.
 */
package com.lanteza.wms.amf;

public interface IAMFDataObj
{
	public AMFData get(String key);

	public void put(String key, AMFData data);

	public void put(String key, String value);

	public AMFData remove(String key);
}
