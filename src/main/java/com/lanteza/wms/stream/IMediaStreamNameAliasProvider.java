package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Resolves the name a client plays or publishes to the name of the stream used.
 */
public interface IMediaStreamNameAliasProvider
{
	/**
	 * Play names and stream names resolve through separate methods.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String name);
	public String resolveStreamAlias(IApplicationInstance appInstance, String name);
}
