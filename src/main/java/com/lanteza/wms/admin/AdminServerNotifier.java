/*
 * Sends JMX notifications about connection license limits. A single shared instance, created
 * lazily by `getInstance`, is the source of every notification. `sendConnectionLicenseLimit`
 * copies the client's vhost, application, instance, IP and referrer into a
 * `ConnectionLicenseLimit`, uses its `toString` as the message, and sends it with the caller's
 * event type and the next sequence number. `getNotificationInfo` describes four notification types
 * to JMX clients.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	/**
	 * Type strings for warnings and errors at the server-wide and the per-vhost license limits.
	 */
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit"; //$NON-NLS-1$
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit"; //$NON-NLS-1$

	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit"; //$NON-NLS-1$
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit"; //$NON-NLS-1$

	public static AdminServerNotifier instance = null;

	/**
	 * Counts notifications sent through `sendConnectionLicenseLimit`; post-increment makes the
	 * first one 0, the second 1, and so on.
	 */
	private int sequence = 0;

	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		// Lists the four notification types this broadcaster advertises to listeners.
		String[] types = new String[] { Base64.getChars(125 - 25, ""), Base64.getChars(398 / 77, ""), JSON.endsWith("", 409 / 72), Base64.getChars(23 + 91, "") }; //$NON-NLS-1$
		return new MBeanNotificationInfo[] { new MBeanNotificationInfo(types, JSON.endsWith("", 919 / 203), "Media Server License Limit Notifier") }; //$NON-NLS-1$
	}

	/**
	 * Creates the instance on first call and returns the same object afterwards.
	 */
	public static AdminServerNotifier getInstance()
	{
		if(instance == null)
		{
			instance = new AdminServerNotifier();
		}
		return instance;
	}

	public static void sendConnectionLicenseLimit(IClient client, String eventType)
	{
		// A null client sends nothing.
		if(client != null)
		{
			ConnectionLicenseLimit licenseLimit = new ConnectionLicenseLimit();
			licenseLimit.setVhostName(client.getVHost().getName());
			// Both application and instance names are null when the client has no app instance.
			licenseLimit.setApplicationInstanceName(client.getAppInstance() != null ? client.getAppInstance().getName() : null);
			licenseLimit.setApplicationName(client.getAppInstance() != null ? client.getApplication().getName() : null);
			licenseLimit.setIpAddress(client.getIp());
			licenseLimit.setReferrer(client.getReferrer());

			String message = licenseLimit.toString();
			AdminServerNotifier notifier = getInstance();
			// The event type is passed through unchecked as the notification type; the message is
			// the license-limit object's text form.
			notifier.sendNotification(new Notification(eventType, message, notifier.sequence++));
		}
	}
}
