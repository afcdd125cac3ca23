package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/**
 * One network session of a VHost (VHostSessionMap): its session, when it was opened (negative once its
 * protocol is known), the protocol, the client and the idle handler that serves it.
 */
public class VHostSessionHolder
{
	/**
	 * Plain public fields, neither volatile nor guarded by a lock; each starts null or zero.
	 */
	public BaseIoSession session = null;
	public IVHost vhost = null;
	public long startTime = 0;
	public int protocol = 0;
	public Client client = null;
	public IIdleNotify idleNotify = null;
}
