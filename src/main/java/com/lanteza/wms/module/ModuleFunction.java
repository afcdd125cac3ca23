/*
 * Wraps one handler method found by reflection so that server events can be sent to it. The
 * constructor stores the method, its name and a default target object. Each invoke overload puts
 * its arguments into an Object array in the same order as its parameters and passes that array to
 * Method.invoke. That order must match the handler's parameter list. Any Exception, including one
 * thrown inside the handler, is logged with the function name and not rethrown, so the caller
 * carries on and gets no result back.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class handlerClass = null;
	/**
	 * The reflected handler; every invoke overload calls it, so its parameter list must match the
	 * overload used for it.
	 */
	Method handlerMethod = null;
	/**
	 * Only used to label log entries when a call fails.
	 */
	String functionName = null;
	/**
	 * The receiver for every overload except the one that takes its own target; for a static
	 * handler Method.invoke ignores it.
	 */
	Object target = null;
	
	/**
	 * The arguments are stored as given, with no check that the method or target is non-null; a
	 * null method only shows up later as a logged failure.
	 */
	public ModuleFunction(Class handlerClassArg,Method methodArg,String functionArg,Object targetArg)
	{
		handlerClass = handlerClassArg;
		handlerMethod = methodArg;
		functionName = functionArg;
		target = targetArg;
	}

	/**
	 * Uses methodTarget instead of the stored target, so one wrapper can run the same method on
	 * different objects.
	 */
	public void invoke(IClient client,RequestFunction function,AMFDataList params,Object methodTarget)
	{
		try
		{
			// Method.invoke wraps an exception thrown by the handler in InvocationTargetException,
			// so it is caught and logged below like a bad argument or access failure.
			handlerMethod.invoke(methodTarget, new Object[] {client,function,params});
		}
		catch(Exception e)
		{
			// Errors such as OutOfMemoryError are not Exceptions, so they still reach the caller;
			// only Exceptions are logged and dropped here.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars(49 - 40, "`d}cfk'") + functionName + ")", e);
		}
	}

	/**
	 * The same call as the overload above, but it runs on the target fixed at construction.
	 */
	public void invoke(IClient client,RequestFunction function,AMFDataList params)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {client,function,params});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars(76 + 115, "v.7-(!m") + functionName + ")", e);
		}
	}

	/**
	 * Parameter order here is stream name, stream, push-publish session; a handler declared in a
	 * different order fails with IllegalArgumentException, which is logged.
	 */
	public void invoke(String streamName, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {streamName, stream, pushPublishSession});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("|xawr\u007f3", 31 * 43) + functionName + ")", e);
		}
	}

	/**
	 * The stream name comes first, ahead of the usual client, function and params; this is the
	 * only overload that takes four such request arguments.
	 */
	public void invoke(String streamName,IClient client,RequestFunction function,AMFDataList params)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {streamName,client,function,params});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("mkphcl\"", 1025 / 207) + functionName + ")", e);
		}
	}

	/**
	 * Takes the general session and context interfaces; when a call passes the Cupertino, San
	 * Jose, Smooth or MPEG-DASH types, Java picks the more specific overload instead.
	 */
	public void invoke(IHTTPStreamerSession httpSession,IHTTPStreamerRequestContext context)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {httpSession,context});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars(285 / 86, "jjsilm!") + functionName + ")", e);
		}
	}

	/**
	 * Same arity and the same request and response types as the San Jose overload; only the
	 * compile-time type of the session decides which one is called.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession,IHTTPRequest request,IHTTPResponse response)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {httpSession,request,response});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("~voupy5", 54 + 97) + functionName + ")", e);
		}
	}

	public void invoke(HTTPStreamerSessionCupertino httpSession, HTTPStreamerCupertinoRequestContext requestContext)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {httpSession, requestContext});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars(120 + 40, "iotlo`.") + functionName + ")", e);
		}
	}

	/**
	 * The byte array is passed as one element of the argument array, not spread out, so the
	 * handler must declare a byte[] parameter.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession,IHTTPRequest request,IHTTPResponse response,byte[] indexFileRef)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {httpSession,request,response,indexFileRef});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("oi~fan$", 497 / 81) + functionName + ")", e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpSession,IHTTPRequest request,IHTTPResponse response)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {httpSession,request,response});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("jjsilm!", 391 / 116) + functionName + ")", e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpSession,HTTPStreamerSanJoseRequestContext requestContext)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {httpSession, requestContext});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("&>'=81}", 55 + 56) + functionName + ")", e);
		}
	}

	/**
	 * Two arguments, like several other Cupertino overloads; passing an untyped null as the second
	 * argument would be ambiguous at compile time.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession,byte[] indexFileRef)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {httpSession,indexFileRef});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars(57 * 45, "lhqgbo#") + functionName + ")", e);
		}
	}

	/**
	 * chunkNumber and chunkDuration are boxed to Long and Integer in the array; Method.invoke
	 * unboxes them, so the handler may declare long and int or the wrapper types.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo keyInfo, long chunkNumber, int chunkDuration)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {httpSession, index, keyInfo, chunkNumber, chunkDuration});
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("lhqgbo#", 1204 / 206) + functionName + ")", e);
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpSession,byte[] streamingFileRef)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {httpSession,streamingFileRef});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("(,5+.#o", 9 * 25) + functionName + ")", e);
		}
	}

	/**
	 * The index reference goes to the handler untouched and no value comes back, so any change the
	 * handler makes can only reach the caller through the array itself.
	 */
	public void invoke(IApplicationInstance appInstance,String streamName, byte[] indexFileRef)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {appInstance,streamName,indexFileRef});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars(778 / 194, "mkphcl\"") + functionName + ")", e);
		}
	}

	/**
	 * Mirrors the Cupertino session overload above, but the handler gets a live packetizer and an
	 * index file name instead of a session and index object.
	 */
	public void invoke(ILiveStreamPacketizer liveStreampacketizer, String indexFileName, CupertinoEncInfo keyInfo, long chunkNumber, int chunkDuration)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {liveStreampacketizer, indexFileName, keyInfo, chunkNumber, chunkDuration});
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars(94 + 123, "04-36;w") + functionName + ")", e);
		}
	}

	/**
	 * The Smooth Streaming session's PlayReady key info is handed over as is; nothing here checks
	 * or copies it.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession,PlayReadyKeyInfo keyInfo)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {httpSession, keyInfo});
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("<8!72?s", 10 + 107) + functionName + ")", e);
		}
	}

	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, HTTPStreamerSmoothStreamingRequestContext requestContext)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {httpSession, requestContext});
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars(55 * 23, "8<%;>3\u007f") + functionName + ")", e);
		}
	}

	/**
	 * Unlike the Cupertino variant, this takes no chunk duration, so the handler must declare
	 * exactly four parameters.
	 */
	public void invoke(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex index, CencInfo keyInfo, long chunkNumber)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {httpSession, index, keyInfo, chunkNumber});
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars(96 + 91, "rrkqt%i") + functionName + ")", e);
		}
	}

	public void invoke(HTTPStreamerSessionMPEGDash httpSession, HTTPStreamerMPEGDashRequestContext requestContext)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {httpSession, requestContext});
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars(1053 / 157, "oi~fan$") + functionName + ")", e);
		}
	}

	/**
	 * The packetizer-side counterpart of the MPEG-DASH overload above, with the same order: key
	 * info before chunk number.
	 */
	public void invoke(ILiveStreamPacketizer liveStreampacketizer, String indexFileName, CencInfo keyInfo, long chunkNumber)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {liveStreampacketizer,indexFileName, keyInfo, chunkNumber});
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("ecx`{t:", 45 - 33) + functionName + ")", e);
		}
	}

	/**
	 * Shares its first two parameter types with the byte[] overload; the type of the third
	 * argument picks between them.
	 */
	public void invoke(IApplicationInstance appInstance,String streamName, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {appInstance,streamName,keyInfo});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.getChars(700 / 201, "jjsilm!") + functionName + ")", e);
		}
	}

	/**
	 * Declared as Object, so it only catches single-argument calls that match no more specific
	 * overload; the handler must take exactly one parameter.
	 */
	public void invoke(Object onShutdownStatsInstance)
	{
		try
		{
			handlerMethod.invoke(target, new Object[] {onShutdownStatsInstance});
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("oi~fan$", 537 / 81) + functionName + ")", e);
		}
	}
}
