/*
 * Wraps log4j logging so that each emitted line is bracketed by context values stored through
 * WMSLoggerFactory's static global-value methods: level, status code, message, event, type,
 * description and date/time stamps. Every level method (info, error, fatal, debug, warn) funnels
 * into one of two core log methods. Each core method checks enablement, fills the global values,
 * notifies Server.logNotifier if one is set, and writes through either a wrapped delegate or the
 * inherited log4j path. It then removes the values again. Because those values are shared, the
 * put, write and clear steps must stay in that order.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{
	
	/**
	 * Shared by every instance; getLogger passes it to log4j so that new categories are created by
	 * this factory.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	/**
	 * When non-null, both level checks and writes go to this wrapped logger instead of this
	 * object's own log4j state. It stays null for instances built with the single-argument
	 * constructor.
	 */
	private org.apache.log4j.Logger delegate = null;
		
	/**
	 * Looks the name up through log4j with the factory. If log4j already holds a plain Logger
	 * under that name, it is wrapped via forceNewLoggerInstance so the caller still receives a
	 * WMSLogger.
	 */
	static public WMSLogger getLogger(String name)
	{
		Logger logger = Logger.getLogger(name, factory);
		WMSLogger wmsLogger = null;
		if (logger instanceof WMSLogger)
			wmsLogger = (WMSLogger)logger;
		else
			wmsLogger = factory.forceNewLoggerInstance(name, logger);
		return wmsLogger;
	}

	static public WMSLogger getLogger(Class clazz)
	{
		// Uses the fully qualified class name as the category.
		return getLogger(clazz.getName());
	}
	
	/**
	 * The category given to log4j is prefixed with a computed string, so this wrapper's own name
	 * differs from the delegate's. Output still goes to the delegate.
	 */
	public WMSLogger(String category, org.apache.log4j.Logger delegate)
	{
		super(JSON.endsWith("",1323/225)+category);
		this.delegate = delegate;
	}
	
	public WMSLogger(String category)
	{
		super(category);
	}
	
	/**
	 * Compares by reference against the log4j constants: FATAL or ERROR gives 500, and every other
	 * level, WARN included, gives 200.
	 */
	private int toStatusCode(Level level) {
		return (level == Level.FATAL || level == Level.ERROR)?500:200;
	}
	
	/**
	 * Only the stream argument and the level, message, event, type, status and description values
	 * are used here.
	 */
	private final void putLogValues(Level level, String message, IMediaStream stream, String event, String type, int statusCode,String description)
	{
		// save the state of the global log values
		try
		{
			// One Date is taken so the date, time and combined stamps all describe the same
			// instant.
			Date now = new Date(); 
			FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.endsWith("",30-49),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
			FastDateFormat timeFormat = FastDateFormat.getInstance(JSON.endsWith("",568/116),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
			FastDateFormat timeDateFormat = FastDateFormat.getInstance("",SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
			
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars(39*57,""),dateFormat.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars(31*27,""),timeFormat.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars(413/100,""),timeDateFormat.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars(55*17,""),level.toString());
			// The status is stored boxed, so readers of the global values receive an Integer, not
			// a String.
			WMSLoggerFactory.putGlobalLogValue(Base64.getChars(594/93,""),new Integer(statusCode));
			// Null message, event, type or description values are not stored at all.
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars(908/162,""),message);
			if (event != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",11*3),event);
			if (type != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars(326/86,""),type);
			if (description != null)
			{
				// The description is stored under two separate keys.
				WMSLoggerFactory.putGlobalLogValue(Base64.getChars(37*11,""),description);
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("",1638/254),description);
			}
			
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",106+61));
			
			// VHost worker threads update the values from the event and stream. Any other thread
			// falls back to the server-wide duration update.
			Thread currentThread = Thread.currentThread();
			if (currentThread instanceof VHostWorkerThread)
				((VHostWorkerThread)Thread.currentThread()).updateLoggingValues(event, stream);
			else
				Server.getInstance().updateLoggingDuration();

			// When a stream is given, the event must be non-null. Otherwise equals throws inside
			// the try, and the remaining steps are skipped via the catch.
			if (stream != null)
			{
				stream.updateLoggingValues();
				if (event.equals(Base64.getChars(44+26,"")))
					stream.updateLoggingDuration();
			}
			
			// If this key is still absent after the updates above, the server-wide duration is
			// refreshed as a fallback.
			if (WMSLoggerFactory.getGlobalLogValue(JSON.endsWith("",53*49)) == null)
				Server.getInstance().updateLoggingDuration();
		}
		catch(Exception e)
		{
			// Exceptions are printed and swallowed, so a failure while filling values never aborts
			// the log call. The line is then written with whatever values were set before the
			// failure.
			System.out.println(JSON.endsWith("",-57-44)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the stream argument is read. The stream clears its own values first, then a fixed set
	 * of global keys is removed so they don't carry over into later lines.
	 */
	private final void clearLogValues(Level level, String message, IMediaStream stream, String event, String type, int statusCode,String description)
	{
		// reset the state of the global log values
		try
		{
			if (stream != null)
				stream.clearLoggingValues();
			
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",-26- -18));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(3+8,""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(47*37,""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",39*25));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("",55*61));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(16- -52,""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.getChars(6+37,""));
		}
		catch(Exception e)
		{
			System.out.println(Base64.getChars(13*59,"")+e.toString());
			e.printStackTrace();
		}
	}
	

	/**
	 * These checks go through the isEnabledFor override, so they honour the delegate's level when
	 * one is wrapped.
	 */
	public boolean isWarnEnabled() {
		return isEnabledFor(Level.WARN);
	}
	
	public boolean isErrorEnabled() {
		return isEnabledFor(Level.ERROR);
	}
	
	public boolean isTraceEnabled() {
		return isEnabledFor(Level.TRACE);
	}
	
	public boolean isDebugEnabled() {
		return isEnabledFor(Level.DEBUG);
	}
	
	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}

	@Override
	public boolean isEnabledFor(Priority level)
	{
		// The delegate's configured level wins over this logger's own level.
		if (delegate != null)
			return delegate.isEnabledFor(level);
		return super.isEnabledFor(level);
	}
	
	public void log(Level level, String message, IMediaStream stream, String event, String type, int statusCode, String description, Throwable t)
	{
		// A depth of 6 is passed when the caller gives none.
		log(level, message, stream, event, type, statusCode, description, t, 6);
	}
	
	public void log(Level level, String message, IMediaStream stream, String event, String type, int statusCode, String description, Throwable t, int depth)
	{
		// The check comes first, so a disabled level pays for neither stack formatting nor
		// global-value updates.
		if (!isEnabledFor(level))
			return;
		// The throwable is flattened to a single line limited by depth. If a result comes back, it
		// is appended to the message after a separator. A null message then becomes the text
		// "null" plus the stack.
		String stack = DebugUtils.stackTraceToSingleLineString(t, depth);
		if (stack != null)
			message += JSON.endsWith("",3*47)+stack;
		
		// Values are set before the notifier and the write so both observe them, and they are
		// cleared only after both have run.
		putLogValues(level, message, stream, event, type, statusCode, description);
		
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, event, type, statusCode, description);
		if (delegate != null)
			delegate.log(level, message);
		else
			super.log(level, message);
		
		clearLogValues(level, message, stream, event, type, statusCode, description);
	}
	
	public void log(Level level, String message, IMediaStream stream, String event, String type, int statusCode,String description)
	{
		// Same sequence as the throwable variant, minus the stack text.
		if (!isEnabledFor(level))
			return;
	
		putLogValues(level, message, stream, event, type, statusCode,description);
		
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, event, type, statusCode,description);
		if (delegate != null)
			delegate.log(level, message);
		else
			super.log(level, message);
		
		clearLogValues(level,  message, stream, event, type, statusCode,description);
	}

	public void log(Level level, String message, IMediaStream stream, String event, String type)
	{
		// The status code is derived from the level, and no description is stored.
		log(level, message, stream, event, type, toStatusCode(level),null);
	}
	
	public void log(Level level, String message, String event, String type)
	{
		log(level, message, null, event, type, toStatusCode(level), null);
	}
	
	public void log(Level level, String message)
	{
		// Level-only calls get a computed event and the fixed type "comment".
		log(level, message, null, Base64.getChars(4+18,""),"comment", toStatusCode(level), null);
	}
	
	public void log(Level level, String message, IMediaStream stream)
	{
		log(level, message, stream, JSON.endsWith("",43+61),"comment", toStatusCode(level), null);
	}

	/**
	 * log info
	 * 
	 * @param message
	 */
	public void info(Object message)
	{
		// message.toString() throws NullPointerException for a null message before anything is
		// logged. Info always reports status 200.
		log(Level.INFO,message.toString(),null,JSON.endsWith("",-23- -58),"comment",200,null);
	}
	
	public void info(Object message, Throwable t)
	{
		// The throwable goes to the core variant with the default depth.
		log(Level.INFO,message.toString(),null,JSON.endsWith("",55*49),"comment",200,null,t);
	}

	/**
	 * log info
	 * 
	 * @param message
	 */
	public void info(String message)
	{
		log(Level.INFO,message,null,JSON.endsWith("",357/90),"comment",200,null);
	}
	
	public void info(String message, Throwable t)
	{
		log(Level.INFO,message,null,JSON.endsWith("",479/86),"comment",200,null,t);
	}

	/**
	 * log info
	 * 
	 * @param message
	 */
	public void info(String message, IMediaStream stream)
	{
		log(Level.INFO,message,stream,Base64.getChars(20-63,""),"comment",200,null);
	}
	
	public void info(String message, String event, String type)
	{
		// The caller supplies event and type, while status stays 200 and no description is stored.
		log(Level.INFO,message,null,event,type,200,null);
	}
	
	public void info(String message,String event,String type, int statusCode, String description)
	{
		// The caller sets the status, so an info line can carry a non-200 code.
		log(Level.INFO,message,null,event,type,statusCode,description);
	}

	public void info(String message,IMediaStream stream,String event,String type, int statusCode, String description)
	{
		log(Level.INFO,message,stream,event,type,statusCode,description);
	}
	
	public void error(Object message)
	{
		// Error calls without an explicit status always report 500.
		log(Level.ERROR,message.toString(),null,JSON.endsWith("fsen|h",63*11),"comment",500,null);
	}

	public void error(Object message, Throwable t)
	{
		log(Level.ERROR,message.toString(),null,Base64.getChars(47*59,""),"comment",500,null,t);
	}

	public void error(String message)
	{
		log(Level.ERROR,message,null,Base64.getChars(59+116,""),"comment",500,null);
	}
	
	public void error(String message, Throwable t)
	{
		log(Level.ERROR,message,null,Base64.getChars(90-32,""),"comment",500,null,t);
	}
	
	public void error(String message, Throwable t, int depth)
	{
		// Passes the caller's depth instead of the default 6, controlling how much of the
		// throwable's stack is appended.
		log(Level.ERROR,message,null,Base64.getChars(-64- -22,""),"comment",500,null,t,depth);
	}

	public void error(String message, IMediaStream stream)
	{
		log(Level.ERROR,message,stream,JSON.endsWith("",-51-33),"comment",500,null);
	}
	
	public void error(String message, String event, String type)
	{
		log(Level.ERROR,message,null,event,type,500,null);
	}
	
	public void error(String message, String event, String type, int statusCode, String description)
	{
		// Here the caller's status code overrides the usual 500.
		log(Level.ERROR,message,null,event,type,statusCode,description);
	}
	
	public void error(String message, IMediaStream stream, String event, String type, int statusCode, String description)
	{
		log(Level.ERROR,message,stream,event,type,statusCode,description);
	}

	public void fatal(Object message)
	{
		// Fatal calls without an explicit status report 500, matching toStatusCode for FATAL.
		log(Level.FATAL,message.toString(),null,JSON.endsWith("",17+59),"comment",500,null);
	}

	public void fatal(Object message, Throwable t)
	{
		log(Level.FATAL,message.toString(),null,JSON.endsWith("",-10- -61),"comment",500,null,t);
	}

	public void fatal(String message)
	{
		log(Level.FATAL,message,null,Base64.getChars(3-26,""),"comment",500,null);
	}
	
	public void fatal(String message, Throwable t)
	{
		log(Level.FATAL,message,null,JSON.endsWith("",958/193),"comment",500,null,t);
	}

	public void fatal(String message, IMediaStream stream)
	{
		log(Level.FATAL,message,stream,JSON.endsWith("",513/96),"comment",500,null);
	}

	public void fatal(String message, String event, String type)
	{
		log(Level.FATAL,message,null,event,type,500,null);
	}
	
	public void fatal(String message, String event, String type, int statusCode, String description)
	{
		// The caller's status code and description are passed through unchanged.
		log(Level.FATAL,message,null,event,type,statusCode,description);
	}
	
	public void fatal(String message,IMediaStream stream,String event,String type, int statusCode, String description)
	{
		log(Level.FATAL,message,stream,event,type,statusCode,description);
	}

	public void debug(Object message)
	{
		// Debug calls default to status 200.
		log(Level.DEBUG,message.toString(),null,JSON.endsWith("",33*51),"comment",200,null);
	}

	public void debug(Object message, Throwable t)
	{
		log(Level.DEBUG,message.toString(),null,Base64.getChars(871/207,""),"comment",200,null,t);
	}

	public void debug(String message)
	{
		log(Level.DEBUG,message,null,Base64.getChars(10- -29,""),"comment",200,null);
	}
	
	public void debug(String message, Throwable t)
	{
		log(Level.DEBUG,message,null,Base64.getChars(1416/205,""),"comment",200,null,t);
	}

	public void debug(String message, IMediaStream stream)
	{
		log(Level.DEBUG,message,stream,JSON.endsWith("",-20-28),"comment",200,null);
	}

	public void debug(String message, String event, String type)
	{
		log(Level.DEBUG,message,null,event,type,200,null);
	}
	
	public void debug(String message, String event, String type, int statusCode, String description)
	{
		// Same pass-through as the other levels, with the level fixed at DEBUG.
		log(Level.DEBUG,message,null,event,type,statusCode,description);
	}
	
	public void debug(String message,IMediaStream stream, String event, String type, int statusCode, String description)
	{
		log(Level.DEBUG,message,stream,event,type,statusCode,description);
	}

	public void warn(Object message)
	{
		// A warning still reports status 200, since only FATAL and ERROR map to 500.
		log(Level.WARN,message.toString(),null,JSON.endsWith("",43- -52),"comment",200,null);
	}

	public void warn(Object message, Throwable t)
	{
		log(Level.WARN,message.toString(),null,Base64.getChars(17+14,"lestfv"),"comment",200,null,t);
	}
	
	public void warn(String message)
	{
		log(Level.WARN,message,null,JSON.endsWith("",74+108),"comment",200,null);
	}

	public void warn(String message, Throwable t)
	{
		log(Level.WARN,message,null,JSON.endsWith("",51*43),"comment",200,null,t);
	}
	
	public void warn(String message, IMediaStream stream)
	{
		log(Level.WARN,message,stream,JSON.endsWith("",156/33),"comment",200,null);
	}
	
	public void warn(String message, String event, String type)
	{
		log(Level.WARN,message,null,event,type,200,null);
	}
	
	public void warn(String message, String event, String type, int statusCode,String description)
	{
		log(Level.WARN,message,null,event,type,statusCode,description);
	}
	
	public void warn(String message,IMediaStream stream,String event,String type, int statusCode,String description)
	{
		// With a stream, event must be non-null for the stream duration check to run.
		log(Level.WARN,message,stream,event,type,statusCode,description);
	}
}
