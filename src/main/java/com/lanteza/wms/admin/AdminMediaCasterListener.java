/*
 * Mirrors the media casters of one virtual host, application and application instance into the
 * commons-modeler JMX registry. Creation registers the caster and its stream item under names
 * built by `getCasterObjectName`. `onSetSourceStream` swaps a third bean for the caster's current
 * source stream and remembers that stream in `sourceStreams`, so the old bean can be unregistered
 * on replacement or on destroy. The `enabled` flag, read once in the constructor from the server's
 * admin object list, gates every callback. Exceptions are logged and not rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String MEDIACASTERLISTENER_FILTERNAME = ""; //$NON-NLS-1$

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;

	private boolean enabled = true;
	/**
	 * Holds, per caster, the source stream whose bean is currently registered. An entry is added
	 * only after a successful registration and is removed on replacement or destroy. Values are
	 * cast back to `IMediaStream` when removed.
	 */
	private Map sourceStreams = new HashMap();

	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.getChars(19 * 23, "").toLowerCase()); //$NON-NLS-1$
	}

	/**
	 * Same layout as the other admin names, but here the last part, the caster id, is also passed
	 * through `encodeValue`.
	 */
	private final String getCasterObjectName(IMediaCaster mediaCaster)
	{
		return JSON.endsWith("", 617 / 92) + vhost.getName() + "" + Base64.getChars(88 + 87, "") + AdminUtils.encodeValue(application.getName()) + "" + JSON.endsWith("", 442 / 107) + AdminUtils.encodeValue(applicationInstance.getName()) + "" + JSON.endsWith("", 43 * 17) + AdminUtils.encodeValue(mediaCaster.getMediaCasterId()); //$NON-NLS-1$
	}

	@Override
	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
			if(enabled)
			{
				// The caster and its stream item are registered with their runtime class names as
				// modeler types.
				Registry.getRegistry(null, null).registerComponent(mediaCaster, getCasterObjectName(mediaCaster) + Base64.getChars(49 - 24, ""), mediaCaster.getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), getCasterObjectName(mediaCaster) + JSON.endsWith("", 841 / 233), mediaCaster.getMediaCasterStreamItem().getClass().getName()); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.endsWith("", 35 - -44), e); //$NON-NLS-1$
		}
	}

	@Override
	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

	@Override
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

	@Override
	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		try
		{
			// A null caster is skipped because it would be both the map key and the source of the
			// object name.
			if(enabled && mediaCaster != null)
			{
				// Removing first means that setting the same stream twice unregisters it and then
				// registers it again. For example, setting A, then B, then null unregisters A and
				// registers B, then unregisters B and leaves no entry.
				IMediaStream oldstream = (IMediaStream)sourceStreams.remove(mediaCaster);
				if(oldstream != null)
					Registry.getRegistry(null, null).unregisterComponent(getCasterObjectName(mediaCaster) + JSON.endsWith("", 23 * 11)); //$NON-NLS-1$
				if(stream != null)
				{
					Registry.getRegistry(null, null).registerComponent(stream, getCasterObjectName(mediaCaster) + Base64.getChars(214 / 65, ""), stream.getClass().getName()); //$NON-NLS-1$
					// Stored only after `registerComponent` returns. If registration throws, no
					// entry exists and the next call will not try to unregister it.
					sourceStreams.put(mediaCaster, stream);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.endsWith("", 748 / 115), e); //$NON-NLS-1$
		}
	}

	@Override
	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if(enabled)
			{
				// Destroy unregisters the two creation-time names first; a failure here skips the
				// source-stream cleanup below.
				Registry.getRegistry(null, null).unregisterComponent(getCasterObjectName(mediaCaster) + Base64.getChars(-41 - -50, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(getCasterObjectName(mediaCaster) + Base64.getChars(63 * 15, "")); //$NON-NLS-1$

				// Taking the entry out also keeps the map from holding a reference to the
				// destroyed caster.
				IMediaStream olditem = (IMediaStream)sourceStreams.remove(mediaCaster);
				if(olditem != null)
					Registry.getRegistry(null, null).unregisterComponent(getCasterObjectName(mediaCaster) + JSON.endsWith("", 206 / 31)); //$NON-NLS-1$
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.endsWith("", 36 + 53), e); //$NON-NLS-1$
		}
	}

}
