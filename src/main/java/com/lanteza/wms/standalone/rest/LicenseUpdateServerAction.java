package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(restLocation = "/v2/servers/{serverName}/actions/{action}", restVerbs = "PUT")
public class LicenseUpdateServerAction extends ActionBase
{

	public class ExitThreadClass implements Runnable
	{

		private int exitCode;

		public ExitThreadClass(int exitCode)
		{
			this.exitCode = exitCode;
		}

		public void run()
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{

			}
			System.exit(exitCode);

		}

	}

	public WMSResponse restartAction(String action)
	{
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.setSuccess(true);
		wmsResponse.setMessage(Severity.substring(37 * 27, ""));

		// Define seperate class to handle actual service stopage call (so we can return a response to client before
		// system shutdown takes effect)
		Runnable r = new ExitThreadClass(400);
		Thread t = new Thread(r);
		t.start();

		ConfigBase.logInfo(Severity.substring(85 - 48, ""));
		return wmsResponse;
	}

}
