/*
 * Declares the last time a connection was rejected for a given reason code, as a raw stamp, a Date
 * and string forms.
 */
package com.lanteza.wms.client;

import java.util.Date;

public abstract class ConnectionCounterBase
{
	public abstract String getLastConnectRejectedByReasonStampString(int reason);

	public abstract long getLastConnectRejectedByReasonStamp(int reason);

	public abstract Date getLastConnectRejectedByReasonTime(int reason);

	public abstract String getLastConnectRejectedByReasonTimeString(int reason);
}
