package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.nio.file.Files;

/**
 * A VHost in a temporary home with one application folder, started as VHostSingleton starts it, and the
 * application instance the VHost creates for it. The stream types file is named by a hidden string, so the
 * stream type that Publisher asks for is registered directly.
 */
public class LiveAppFixture
{
	public final File home;
	public final IVHost vhost;
	public final IApplicationInstance appInstance;
	private final String vhostName;

	public LiveAppFixture(String vhostName) throws Exception
	{
		this.vhostName = vhostName;
		// A temporary home prefixed with the VHost name; shutdown deletes it.
		home = Files.createTempDirectory(vhostName).toFile();
		// The application folder exists before the VHost starts the "live" application from this
		// home.
		new File(home, "live").mkdirs();
		vhost = VHostSingleton.getInstance(vhostName, true);
		// The home path is passed with a trailing separator.
		VHostSingleton.init(vhostName, home.getPath() + File.separator);
		vhost.startApplicationInstance("live", "_definst_");
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
	}

	/** a Publisher of the application instance whose stream type is served by the given stream and player classes */
	public Publisher publisher(Class<?> streamClass, Class<?> playClass)
	{
		Publisher publisher = Publisher.createInstance(appInstance);
		// The definition is registered under the Publisher's own stream type, so publish builds
		// streamClass. playClass may be null for a stream with no player.
		String type = publisher.getStreamType();
		vhost.getStreamTypes().getStreamDefs().put(type, new StreamItem(type, streamClass.getName(), playClass == null ? null : playClass.getName()));
		return publisher;
	}

	public Publisher publishLive(String streamName)
	{
		Publisher publisher = publisher(MediaStreamLive.class, MediaStreamLivePlay.class);
		publisher.publish(streamName);
		return publisher;
	}

	public void shutdown()
	{
		// The VHost is stopped before its home folder is deleted.
		VHostSingleton.shutdown(vhostName);
		FileUtils.deleteFolder(home);
	}
}
