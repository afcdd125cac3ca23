/*
 * Plain holder for a stream name's original form, extension, resolved name and repeater name, with
 * toString formatting all four.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

/**
 * 
 * Holds the parts of a parsed stream name.
 *
 */
public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String streamExt = null;
	public String resolvedName = null;
	public String repeaterName = null;

	@Override
	public String toString()
	{
		String result = String.format(Base64.getChars(786 / 152, ""), originalName, resolvedName, streamExt, repeaterName);
		return result;
	}
}
