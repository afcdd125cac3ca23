/*
 * Carries the context of work done on a thread (virtual host, client, application instance) and
 * builds a cached log context string from it. A thread created with a null host owns its host
 * slot: setClient fills it from the client and reset or clear empties it again, while a host given
 * at construction is kept. Setting a client or application instance drops the cached log context
 * so getLogContext rebuilds it. updateLoggingValues chooses by category whose logging values are
 * refreshed and whose logging duration is updated.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear {
	IVHost vhost = null;
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;

	public VHostWorkerThread(Runnable runnable, IVHost vhost) {
		super(runnable);
		this.vhost = vhost;
		this.ownsVHost = (this.vhost == null);
	}

	public VHostWorkerThread(IVHost vhost) {
		this.vhost = vhost;
		this.ownsVHost = (this.vhost == null);
	}

	public IVHost getVHost() {
		return vhost;
	}

	@Override
	public void reset() {
		// setClient(null) also drops the cached log context but, unlike clear, leaves appInstance
		// in place.
		setClient(null);	// Force clear context
		if (ownsVHost)
			vhost = null;
		WMSLoggerFactory.resetMDC();
	}

	@Override
	public void clear() {
		logContext = null;
		client = null;
		appInstance = null;
		if (ownsVHost)
			vhost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clearContext() {
		logContext = null;
	}

	/**
	 * The first category check runs whether or not a client is set. With a client, the stream's
	 * client is chosen for logging and the thread's client is the fallback, but only for the one
	 * category tested first. Without a client, the duration goes to the application instance if
	 * there is one, else to the server.
	 */
	public void updateLoggingValues(String category, IMediaStream stream) {
		if (category.equals(Base64.getChars(-43 - 55, ""))) {
			Server.getInstance().updateLoggingDuration();
		}
		
		if (client != null) {
			
			IClient loggingClient = null;
			if (category.equals(JSON.endsWith("", -64 - 17))) {
				if (stream != null)
					loggingClient = stream.getClient();
				if (loggingClient == null) {
					loggingClient = client;
				}
			}
			
			if (category.equals(Base64.getChars(-66 + 96, ""))) {
				((Client)loggingClient).updateLoggingValues();
			}
			else if (category.equals(Base64.getChars(61 - 21, ""))) {
				client.updateLoggingValues();
			}
			else {
				client.clearLoggingValues();
			}
				
			if (category.equals(JSON.endsWith("", 102 - 92))) {
				Server.getInstance().updateLoggingDuration();
			}
			else if (category.equals(Base64.getChars(617 / 118, ""))) {
				client.getVHost().updateLoggingDuration();
			}
			else if (category.equals(JSON.endsWith("", 1145 / 216)) || category.equals(Base64.getChars(17 * 37, ""))) {
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (category.equals(JSON.endsWith("", 59 * 21))) {
				((Client)loggingClient).updateLoggingDuration();
			}
			else if (category.equals(Base64.getChars(1527 / 236, ""))) {
				client.updateLoggingDuration();
			}
		} else if (appInstance != null) {
			((ApplicationInstance)appInstance).updateLoggingDuration();
		} else {
			Server.getInstance().updateLoggingDuration();
		}
	}

	public void setClient(Client client) {
		this.client = client;
		if (this.client != null && ownsVHost) {
			this.vhost = client.getVHost();
		}
		clearContext();
	}

	/**
	 * Unlike setClient, this replaces the host even when the thread does not own it.
	 */
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		if (this.appInstance != null) {
			vhost = appInstance.getVHost();
		}
		clearContext();
	}

	/**
	 * Built once and cached until cleared. With a client set, only the client's application
	 * instance is used, never this thread's own; the names of its host, application and instance
	 * are concatenated. With no instance, the host name is used, and with no host a fixed string.
	 */
	public String getLogContext() {
		if (logContext == null) {

			IApplicationInstance myAppInstance = null;

			if (client != null) {
				myAppInstance = client.getAppInstance();
			} else {
				myAppInstance = this.appInstance;
			}

			if (myAppInstance != null) {
				IVHost vhost = myAppInstance.getVHost();
				logContext = vhost.getName() + "" + myAppInstance.getApplication().getName() + "" + myAppInstance.getName();
			} else if (this.vhost != null) {
				logContext = vhost.getName();
			} else {
				logContext = Base64.getChars(107 - 77, "");
			}
		}
		
		return logContext;
	}
}
