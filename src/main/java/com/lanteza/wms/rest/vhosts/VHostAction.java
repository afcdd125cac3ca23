/*
 * Handles PUT actions on a single vhost: stop, start, and restart, which is a stop followed by a
 * start. Stop and start each parse the request uri against the class's own restLocation pattern to
 * get the vhost name and check that a class can be loaded. Each then asks the server singleton to
 * stop or start that vhost and logs the outcome as info or error. The vhost name is kept in the
 * shared currentVHostName field, which every action overwrites.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/actions/{action}", restVerbs = "PUT")
public class VHostAction extends ActionBase
{
	/**
	 * Holds the last vhost name read by any action on this instance. restartAction uses it to
	 * build its closing message.
	 */
	private String	currentVHostName	= null;

	public VHostAction()
	{
		super();
	}

	/**
	 * Start runs only if stop reported success. If either step fails, that step's response is
	 * returned with its own message. When both succeed, the start message is replaced by one built
	 * around the vhost name.
	 */
	public WMSResponse restartAction(String path)
	{
		WMSResponse ret = new WMSResponse();
		HashMap<String, String> vhostKeyMap = null;
		WMSAction wa = VHostAction.class.getAnnotation(WMSAction.class);
		if (wa != null)
		{
			vhostKeyMap = ConfigBase.fillStringKeyMapFromUri(wa.restLocation(), uri);
		}
		// This lookup only sets the field. stopAction and startAction each parse the uri again and
		// set it themselves.
		currentVHostName = vhostKeyMap.get(Severity.substring(847 / 195, ""));
		ret = this.stopAction(path);
		if (ret.isSuccess())
		{
			ret = this.startAction(path);
			if (ret.isSuccess())
			{
				ret.setMessage(Utils.subSequence("", 112 - 62) + currentVHostName + Utils.subSequence("", 56 - 31));
			}
		}

		return ret;
	}

	public WMSResponse stopAction(String path)
	{
		WMSResponse ret = new WMSResponse();
		HashMap<String, String> vhostKeyMap = null;
		WMSAction wa = VHostAction.class.getAnnotation(WMSAction.class);
		if (wa != null)
		{
			vhostKeyMap = ConfigBase.fillStringKeyMapFromUri(wa.restLocation(), uri);
		}

		try
		{
			// If this class cannot be loaded, the catch below sets a fixed message and no stop is
			// attempted.
			Class.forName(Severity.substring(47 * 47, ""));
			currentVHostName = vhostKeyMap.get(Severity.substring(23 * 27, ""));
			IServer server = Server.getInstance();
			if(server!=null)
			{
				// The message is set before stopVHost runs. If that call throws, the generic catch
				// replaces the message with the exception's message, and setSuccess(true) is never
				// reached.
				ret.setMessage(Severity.substring(79 - 8, "") + currentVHostName + Utils.subSequence("", 110 + 78));
				server.stopVHost(currentVHostName);
				ret.setSuccess(true);
			}
			else
			{
				ret.setMessage(Utils.subSequence("", 565 / 168));
			}
		}
		catch (ClassNotFoundException cnfe)
		{
			ret.setMessage(Utils.subSequence("", -32 - -24));
		}
		catch (Exception e)
		{
			ret.setMessage(e.getMessage());
		}

		// Both outcomes are logged, each with its own prefix in front of the response message.
		if (ret.isSuccess())
		{
			ConfigBase.logInfo(Severity.substring(-46 - 24, "") + ret.getMessage());
		}
		else
		{
			ConfigBase.logError(Utils.subSequence("", 100 + 126) + ret.getMessage());
		}
		return ret;
	}

	/**
	 * Follows stopAction step for step but calls startVHost instead of stopVHost, with the same
	 * failure handling and logging.
	 */
	public WMSResponse startAction(String path)
	{
		WMSResponse ret = new WMSResponse();
		HashMap<String, String> vhostKeyMap = null;
		WMSAction wa = VHostAction.class.getAnnotation(WMSAction.class);
		if (wa != null)
		{
			vhostKeyMap = ConfigBase.fillStringKeyMapFromUri(wa.restLocation(), uri);
		}

		try
		{
			Class.forName(Utils.subSequence("", 37 * 15));
			currentVHostName = vhostKeyMap.get(Utils.subSequence("", 30 + 48));
			IServer server = Server.getInstance();
			if (server != null)
			{
				ret.setMessage(Severity.substring(377 / 94, "") + currentVHostName + Severity.substring(6 + 77, ""));
				server.startVHost(currentVHostName);
				ret.setSuccess(true);
			}
			else
			{
				ret.setMessage(Severity.substring(655 / 143, ""));
			}
		}
		catch (ClassNotFoundException cnfe)
		{
			ret.setMessage(Utils.subSequence("", 282 / 52));
		}
		catch (Exception e)
		{
			ret.setMessage(e.getMessage());
		}

		if (ret.isSuccess())
		{
			ConfigBase.logInfo(Utils.subSequence("", 8 - -45) + ret.getMessage());
		}
		else
		{
			ConfigBase.logError(Utils.subSequence("", 227 / 48) + ret.getMessage());
		}
		return ret;
	}
}
