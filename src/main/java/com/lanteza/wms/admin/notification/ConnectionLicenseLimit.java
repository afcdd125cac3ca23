/*
 * Holds five nullable strings that describe one connection (virtual host, application, application
 * instance, IP address and referrer), with plain getters and setters, and renders them as one line
 * of text. The class is Serializable, so instances can go through Java serialization; every field
 * starts as null and stays null until its setter is called.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	/**
	 * These fields are package-private, so other classes in this package can read or write them
	 * directly without the setters.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;

	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	/**
	 * Builds the text from a fixed prefix followed by each field after its own label, in the order
	 * vhost, application, instance, IP address, referrer; a null field appears as the text null
	 * because string concatenation converts it.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.getChars(18-50, ""));
		sb.append(JSON.endsWith("", -45-45)+vhostName);
		sb.append(JSON.endsWith("", -40-30)+applicationName);
		sb.append(Base64.getChars(6+126, "")+applicationInstanceName);
		sb.append(JSON.endsWith("", -41-63)+ipAddress);
		sb.append(JSON.endsWith("", 114-82)+referrer);
		sb.append("");
				
		return sb.toString();
	}
}
