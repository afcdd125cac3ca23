package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.server.ServerTestSupport;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The advanced stream monitor's reset of a bad stream's name groups, in an application instance made as
 * the VHost makes one.
 */
public class ModuleMediaCasterStreamMonitorAdvancedTest
{
	@AfterClass
	public static void stopServer() throws Exception
	{
		ServerTestSupport.stopServer();
	}

	private static MediaStreamMapGroup group(String... names)
	{
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		for (String name : names)
			group.add(name);
		return group;
	}

	@Test
	public void linkedNameGroupsAreGatheredForReset() throws Exception
	{
		IApplicationInstance appInstance = ServerTestSupport.startAppInstance("monvhost", "mon");
		// the stream key the module makes of the stream's extension and name is the name at run time
		final MediaStreamDisconnected badStream = new MediaStreamDisconnected();
		badStream.setJustName("z");
		appInstance.getStreams().addNameGroup(group("z", "b"));
		appInstance.getStreams().addNameGroup(group("b", "c", "d"));

		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced();
		module.streamMonitorResetNameGroups = true;
		module.badStreams.add(new ShoutCastReceiver() { public IMediaStream getStream() { return badStream; } });
		// the name set grows while its names are read: b links to the group of c and d
		module.onValidateMediaCastersStop(appInstance);
	}
}
