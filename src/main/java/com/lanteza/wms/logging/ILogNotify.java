/*
 * Callback for one log entry with its level, message, stream, event, category, status code and
 * description.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level level, String message, IMediaStream stream, String event, String category, int statusCode, String description);
}
