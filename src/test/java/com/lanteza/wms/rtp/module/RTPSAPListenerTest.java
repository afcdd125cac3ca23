package com.lanteza.wms.rtp.module;

import static org.junit.Assert.*;

import org.junit.Test;

/** The SAP announcement listener thread. */
public class RTPSAPListenerTest
{
	@Test
	public void listenerWhoseGroupCannotBeJoinedStops() throws Exception
	{
		RTPSAPListener listener = new RTPSAPListener();
		listener.setPort(0);
		listener.setAddress("127.0.0.1"); // no multicast group: the join fails
		listener.setDaemon(true);
		listener.start();
		try
		{
			listener.join(5000);
			assertFalse(listener.isAlive());
			assertFalse(listener.isRunning());
		}
		finally
		{
			listener.quit();
		}
	}
}
