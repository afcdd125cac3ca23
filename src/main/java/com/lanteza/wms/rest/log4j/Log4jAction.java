/*
 * Serves PUT actions on a single log4j logger named in the request path. doInit stores that name,
 * and each level method looks the logger up, sets its level and reports the outcome in a
 * WMSResponse. Success is set only when the step works, and the message otherwise explains the
 * failure. reloadAction ignores the logger name and reconfigures all of log4j from a classpath
 * resource.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSDescription(text = "Actions for the log4j system", put = "Tells the specified log4j logger to perform an action")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j/{loggerName}/actions/{action}", restVerbs ="PUT")
public class Log4jAction extends ActionBase 
{
	/**
	 * Set in doInit from the request attributes and read by every level method, so doInit must run
	 * before any of them.
	 */
	private String loggerName;

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		loggerName =(String)getRequestAttributes().get(Severity.substring(276/44, ""));
	}
	
	public WMSResponse reloadAction(String action)
	{
		WMSResponse result = new WMSResponse();
		try 
		{
			// The reset comes before the resource lookup, so if the resource is missing or
			// configuring throws, log4j keeps the reset configuration.
			LogManager.resetConfiguration();
			
			// Looked up through the class loader, so the name is a classpath resource path, not a
			// file path.
			URL url = this.getClass().getClassLoader().getResource(Severity.substring(501/163, ""));
			if(url!=null)
			{
				PropertyConfigurator.configure(url);
				result.setSuccess(true);
				result.setMessage(Severity.substring(31*43, ""));
			}
			else
				result.setMessage(Severity.substring(79+4, ""));
		}
		catch (Exception e) 
		{
			// The exception's message becomes the response message, and success is not set.
			result.setMessage(e.getMessage());
		}
	
		return(result);
	}
	
	public WMSResponse debugAction(String action)
	{
		WMSResponse result = new WMSResponse();
				
		// exists returns null for a logger that log4j does not yet know instead of creating one,
		// so an unknown name is reported and no new logger is added.
		Logger logger = LogManager.exists(loggerName);
		if(logger==null)
		{
			result.setMessage(Utils.subSequence("", -65 - -37) + loggerName + Severity.substring(42+11, ""));
		}
		else
		{
			// Sets an explicit level on this logger only; child loggers without a level of their
			// own inherit it through the hierarchy.
			logger.setLevel(Level.DEBUG);
			result.setSuccess(true);
			result.setMessage(Utils.subSequence("", 28 - -11) + loggerName + Utils.subSequence("", -16 - -49));
		}
		return(result);
	}
	
	public WMSResponse infoAction(String action)
	{
		WMSResponse result = new WMSResponse();
				
		Logger logger = LogManager.exists(loggerName);
		if(logger==null)
		{
			result.setMessage(Utils.subSequence("", 41-4) + loggerName + Utils.subSequence("", 462/92));
		}
		else
		{
			// Same lookup and reporting as debugAction, with INFO as the level.
			logger.setLevel(Level.INFO);
			result.setSuccess(true);
			result.setMessage(Utils.subSequence("", 453/78) + loggerName + Severity.substring(451/99, ""));
		}
		return(result);
	}
	
	public WMSResponse warnAction(String action)
	{
		WMSResponse result = new WMSResponse();
				
		Logger logger = LogManager.exists(loggerName);
		if(logger==null)
		{
			result.setMessage(Severity.substring(17*25, "") + loggerName + Utils.subSequence("", 1666/239));
		}
		else
		{
			// Same pattern as debugAction, with WARN.
			logger.setLevel(Level.WARN);
			result.setSuccess(true);
			result.setMessage(Severity.substring(251/37, "") + loggerName + Utils.subSequence("", 94-78));
		}
		return(result);
	}
	
	public WMSResponse errorAction(String action)
	{
		WMSResponse result = new WMSResponse();
				
		Logger logger = LogManager.exists(loggerName);
		if(logger==null)
		{
			result.setMessage(Utils.subSequence("", 810/130) + loggerName + Utils.subSequence("", 43 - -24));
		}
		else
		{
			// Same pattern as debugAction, with ERROR.
			logger.setLevel(Level.ERROR);
			result.setSuccess(true);
			result.setMessage(Utils.subSequence("", 385/88) + loggerName + Utils.subSequence("", 103-88));
		}
		return(result);
	}
	
	public WMSResponse fatalAction(String action)
	{
		WMSResponse result = new WMSResponse();
				
		Logger logger = LogManager.exists(loggerName);
		if(logger==null)
		{
			result.setMessage(Severity.substring(-1-6, "") + loggerName + Severity.substring(1129/172, ""));
		}
		else
		{
			// Same pattern as debugAction, with FATAL.
			logger.setLevel(Level.FATAL);
			result.setSuccess(true);
			result.setMessage(Severity.substring(982/212, "") + loggerName + Severity.substring(15*59, ""));
		}
		return(result);
	}
}
