/*
 * Checks that ModuleRTPManager.onAppStop removes from the VHost's RTP sessions every session
 * listed in the module's key-to-session-id map. Sessions are registered and entered into that map
 * by reflection, as setupRTPChannel would leave them; then the module is stopped and each id is
 * looked up.
 */
package com.lanteza.wms.rtp.module;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.ServerTestSupport;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

/** RTP channels that clients set up through ModuleRTPManager, and their end when the application stops. */
public class ModuleRTPManagerTest
{
	@AfterClass
	public static void stopServer() throws Exception
	{
		ServerTestSupport.stopServer();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void appStopShutsDownEveryOpenChannel() throws Exception
	{
		IApplicationInstance appInstance = ServerTestSupport.startAppInstance("rtpmgrvhost", "rtpmgr");
		RTPSessions rtpSessions = appInstance.getVHost().getRTPContext().getSessions();
		ModuleRTPManager module = new ModuleRTPManager();
		// The map is read after onAppStart, so the entries go into the map the started module
		// holds.
		module.onAppStart(appInstance);
		// two channels as setupRTPChannel leaves them: a session each, kept by the channel's key
		Field field = ModuleRTPManager.class.getDeclaredField("sessionIds");
		field.setAccessible(true);
		Map<String, String> sessionIds = (Map<String, String>)field.get(module);
		for (String key : new String[]{"channel1", "channel2"})
		{
			// Each channel gets a fresh id, a registered session and a map entry under its key.
			String sessionId = rtpSessions.getNextSessionId();
			rtpSessions.addSession(new RTPSession(sessionId));
			sessionIds.put(key, sessionId);
		}
		// Copied before stopping, so the ids to check don't depend on what onAppStop does to the
		// map.
		Map<String, String> opened = new HashMap<String, String>(sessionIds);

		module.onAppStop(appInstance);

		// Each session must be gone from the VHost's sessions.
		for (String sessionId : opened.values())
			assertNull(rtpSessions.getSession(sessionId));
	}
}
