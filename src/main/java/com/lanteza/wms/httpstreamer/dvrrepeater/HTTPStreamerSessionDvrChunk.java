/*
 * Configures a session subclass whose constructor stamps fixed connection-type, protocol and
 * timeout codes onto state inherited from the base session, and whose logging update adds one
 * global log value after the base class has written its own.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> thisClass = HTTPStreamerSessionDvrChunk.class;
	
	public HTTPStreamerSessionDvrChunk()
	{
		connectionHolder.setConnectionType(7);
		
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
	}

	// Logger
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.getChars(37 * 27, ""), "");
	}

	// Logger
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
}
