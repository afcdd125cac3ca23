package com.lanteza.wms.pushpublish.model;

import static org.junit.Assert.*;

import com.lanteza.wms.pushpublish.protocol.cupertino.PushPublishHTTPCupertinoAkamai;
import com.lanteza.wms.pushpublish.protocol.mpegdash.PushPublishHTTPMPEGDashAkamai;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class PushPublishBaseTest
{
	/**
	 * ModulePushPublish makes a map entry's push from its profile's class name. Every push (RTMP and the HTTP
	 * profiles behind the licence, RTP without it) first builds its version string from system properties whose
	 * names are hidden, so it ends there, before the licence check, and no push session is made.
	 */
	@Test
	public void pushProfilesEndAtTheHiddenVersionPropertyNames() throws Exception
	{
		for (Class<?> profile : new Class<?>[] {PushPublishRTMP.class, PushPublishHTTPCupertinoAkamai.class, PushPublishHTTPMPEGDashAkamai.class, PushPublishRTP.class})
		{
			try
			{
				// Reflection wraps an exception thrown by the constructor in
				// InvocationTargetException, so getCause is the failure itself.
				Object push = Class.forName(profile.getName()).getDeclaredConstructor().newInstance();
				fail("push made: "+push);
			}
			catch (InvocationTargetException e)
			{
				assertTrue(profile.getName(), e.getCause() instanceof IllegalArgumentException);
				// This depends on exactly two frames lying below getPushPublishVersionStr. Adding
				// or removing a call inside it moves the name to another index.
				assertEquals("getPushPublishVersionStr", e.getCause().getStackTrace()[2].getMethodName());
			}
		}
	}
}
