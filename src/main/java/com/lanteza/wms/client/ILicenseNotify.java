/*
 * Licence counterpart of the connection callbacks. The wasAccepted flag on disconnect matches the
 * second value LicenseHolder.releaseConnection returns.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long concurrent);

	public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long concurrent);

	public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean wasAccepted, Date date, long concurrent);
}
