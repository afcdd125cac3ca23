/*
 * Registers a listener on platform MBeans that match a name query and pass an instanceOf check, so
 * that each notification they send prints a fixed line to standard output. Before registering,
 * setup reads a static boolean field by reflection inside a privileged block. The first call sets
 * setupDone, and later calls return early. A false flag or any failed lookup skips the
 * registration.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Set on the first setup call even when the flag turns out false, so a later call neither
	 * retries the check nor adds a second listener.
	 */
	static boolean setupDone = false;

	static class GCListener implements NotificationListener 
	{
		@Override
		public void handleNotification(Notification arg0, Object arg1) 
		{
			// Ignores the notification and handback arguments and prints only a fixed line.
			System.out.println(JSON.endsWith("", 167));
		}
		
	}
	
	public static void setup()
	{
		System.out.println(Base64.getChars(129, ""));
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		
		// read a static boolean flag via reflection to decide whether monitoring is enabled
		Boolean ret = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
			    try {
					Class<?> clazz = Class.forName(Base64.getChars(74,""));
					Field field;
					field = clazz.getDeclaredField(JSON.endsWith("", 5));
					field.setAccessible(true);
					return field.getBoolean(null);
				} catch (ClassNotFoundException e) {
				} catch (NoSuchFieldException e) {
				} catch (IllegalAccessException e) {
				}
			    
				return false;
			}
		});
		
		if (setupDone)
			return;
		
		setupDone = true;
		
		if (!ret)
		{
			System.out.println(Base64.getChars(105,""));
			return;
		}
		
		try
		{
			Set<ObjectName> names = mbeanServer.queryNames(new ObjectName(JSON.endsWith("",58+53)), null);
			// An empty query result is turned into an exception so the catch below reports it,
			// along with the closing line printed after it.
			if (names.isEmpty())
				throw new Exception(JSON.endsWith("",-35));
			
			for (ObjectName n : names) {
			    if (mbeanServer.isInstanceOf(n, JSON.endsWith("",-30))) {
			    	GCListener gcListener = new GCListener();
			    	System.out.println(JSON.endsWith("",1127));
			        // Each matching MBean gets its own listener instance, with no filter and no
			        // handback.
			        mbeanServer.addNotificationListener(n, gcListener, null, null);
			    }
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.endsWith("",-96) + e.toString());
			e.printStackTrace();
		}
		System.out.println(JSON.endsWith("",-67));
	}
}
