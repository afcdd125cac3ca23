/*
 * Lists every logger that log4j currently knows, each with its effective level, for a GET on the
 * server's log4j route. loadObject clears and refills the list on each call, so repeated loads do
 * not pile up entries. For each logger it climbs parent categories until it finds one with a level
 * set. WMSLoggerConfig is a plain name and level pair that Jackson serializes.
 */
package com.lanteza.wms.rest.log4j;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@WMSDescription(text = "Server log4j system", get = "Retrieves the Server log4j configuration")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j", restVerbs = "GET")
@XStreamAlias("")
public class Log4js extends ConfigBase
{
	/**
	 * Created in the constructor, so loadObject can clear it without a null check.
	 */
	@JsonProperty("loggers") 
	@XStreamImplicit(itemFieldName = "logger")
	private List<WMSLoggerConfig> loggers = null;

	static public  class WMSLoggerConfig extends ConfigBase
	{
		@JsonProperty("name") public String name;
		@JsonProperty("logLevel") public String logLevel;
		
		public WMSLoggerConfig(String name,String logLevel)
		{
			this.name = name;
			this.logLevel = logLevel;
		}
	}
	
	public Log4js()
	{
		super();
		loggers = new ArrayList<WMSLoggerConfig>();
	}

	@Override
	public boolean loadObject()
	{
		loggers.clear();
		
		@SuppressWarnings("unchecked")
		Enumeration<Logger> loggersEnum = LogManager.getCurrentLoggers();
		
		while(loggersEnum.hasMoreElements())
		{
			Logger logger = loggersEnum.nextElement();
			Level level = logger.getLevel();
			Category parent = logger.getParent();
			
			// walk up the hierarchy to find the effective level
			while(level==null && parent!=null)
			{
				// For example, with no level on a.b.c and WARN on a.b, the logger is reported as
				// WARN.
				level = parent.getLevel();
				parent = parent.getParent();
			}
			
			// Level stays null only when no ancestor, up to and including the root, has a level; a
			// fixed placeholder string is reported then.
			if(level==null)
				loggers.add(new WMSLoggerConfig(logger.getName(), Utils.subSequence("", 5*17)));
			else
				loggers.add(new WMSLoggerConfig(logger.getName(),level.toString()));
		}
		
		return true;
	}
}
