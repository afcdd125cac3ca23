/*
 * Creates the authenticator configured for an application name: it looks up the vhost's
 * AuthenticationItem, instantiates the item's base class by reflection through its public
 * no-argument constructor, and calls the init overload that matches the given context. A missing
 * item (logged as a warning), an empty class name or a null vhost gives null. Any exception is
 * logged as an error; if init itself threw, the already created instance is still returned.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String appName)
	{
		IAuthenticate retIAuthenticate = null;

		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationItem item = vhost.getAuthenticationList().getAuthenticationItem(appName);
				if (item == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.endsWith("", 42 - 31) + appName);
					return null;
				}
				
				String className = item.getBaseClass();
		
				if (className ==  null || className.length() == 0)
					return null;
				
				// The class must implement IAuthenticate; otherwise the cast throws and the catch
				// block returns null.
				retIAuthenticate = (IAuthenticate)Class.forName(className).newInstance();
				if (retIAuthenticate != null)
				{
					retIAuthenticate.init(appInstance, item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.endsWith("", -55 - -48), e);
		}

		return retIAuthenticate;
	}
	
	/**
	 * Same flow for vhost-level use, except that the vhost is passed in directly and init(IVHost,
	 * item) is called.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String appName)
	{
		IAuthenticate retIAuthenticate = null;
		
		try {
			if (vhost != null)
			{
				AuthenticationItem item = vhost.getAuthenticationList().getAuthenticationItem(appName);
				if (item == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.endsWith("", 14 + 1) + appName);
					return null;
				}
		
				String className = item.getBaseClass();
		
				if (className ==  null || className.length() == 0)
					return null;
				
				retIAuthenticate = (IAuthenticate)Class.forName(className).newInstance();
				if (retIAuthenticate != null)
				{
					retIAuthenticate.init(vhost, item);
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.endsWith("", 107 - 68), e);
		}

		return retIAuthenticate;
	}

}
