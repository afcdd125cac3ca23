/*
 * Contract of a media caster as MediaCasterStreamItem drives it. The item creates it through
 * MediaCasterFactory on first use and registers and unregisters players on it. It runs the
 * caster's watchdog while the stream is in use, and shuts the caster down when it goes idle, is
 * reset or is shut down. The other members expose stream, timeout, reconnect and connection state.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

/**
 * A media caster: pulls a stream in from a source and publishes it as a live stream.
 */
public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public Object getLock();
	public void setStreamRunning(boolean streamIsRunning);
	public long getStreamRunningIndex();
	public boolean isStreamIsRunning();
	public IVHost getVHost();
	public String getMediaCasterId();
	public void setMediaCasterId(String mediaCasterId);
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);
	public MediaCasterItem getMediaCasterDef();
	public void setMediaCasterDef(MediaCasterItem mediaCasterDef);
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public int getIdleTimeout();
	public void forceReset();
	/**
	 * MediaCasterStreamItem calls this on each of its own watchdog passes that do not end idle,
	 * and ignores the result.
	 */
	public boolean doWatchdog();
	public int getStreamTimeout();
	public void setStreamTimeout(int streamTimeout);
	public long getStreamMissingTime();
	public long getStreamLastSeq();
	public int getStreamTimeoutReason();
	public long getStreamTimeoutLastTime();
	public long getStreamTimeoutLastReset();
	public boolean isSession();
	public boolean isStream();
	public long getConnectLastAttempt();
	public long getConnectLastSuccess();
	public long getConnectLastForceReset();
	public int getReconnectWaitTime();
	public void setReconnectWaitTime(int reconnectWaitTime);
	public int getMediaCasterType();
	public void setMediaCasterType(int mediaCasterType);
	/**
	 * Called when a player registers with the stream item, and again for every held player after a
	 * reset starts a new caster.
	 */
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	/**
	 * MediaCasterStreamItem passes false when its watchdog or a reset stops the caster, and true
	 * for a direct shutdown.
	 */
	public void shutdown(boolean waitForComplete);
}
