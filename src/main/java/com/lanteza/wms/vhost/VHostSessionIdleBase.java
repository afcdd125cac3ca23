package com.lanteza.wms.vhost;

/**
 * Base of the idle handlers of VHost sessions (one per protocol): holds the session they serve.
 */
public class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	/**
	 * Keeps the given holder as it is; a null holder is not rejected.
	 */
	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
