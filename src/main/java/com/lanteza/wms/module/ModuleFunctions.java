/*
 * Keeps three registries for a module: ordinary functions grouped by name in lists, event handlers
 * in lists pre-created for each entry of SPECIALFUNCTIONS, and custom components that pair a class
 * name with named functions and lazily built instances. An ordinary call by name runs the last
 * function added under that name. invokePrevious steps back from a given target to the function
 * added just before it, which lets handlers chain to earlier ones. Each public on* event method
 * passes its arguments to a private invokeSpecial overload, which runs every handler registered
 * under that event's key in the order they were added. A component must be registered with
 * addComponentClass before addComponentFunction can attach functions to it, and before
 * invokeComponent can build instances of it.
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
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the ModuleFunction objects of a module: functions called by name, special event
 * functions and custom component functions.
 */
public class ModuleFunctions
{
	/**
	 * This class is used to reference custom component instances.
	 */
	class ComponentInstance
	{
		/**
		 * Key under which this instance is stored in its ComponentItem's instances map.
		 */
		public String name = null;
		/**
		 * Object created by reflection from the owning item's class name; it becomes the target
		 * when one of the component's functions is invoked.
		 */
		public Object instance = null;
		
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
	
	/**
	 * This class is used to reference custom components.
	 */
	class ComponentItem
	{
		/**
		 * Component name, which is also this item's key in the outer components map.
		 */
		public String name = null;
		/**
		 * Fully qualified class name, loaded with Class.forName the first time an instance with a
		 * new instance name is needed.
		 */
		public String classStr = null;
		/**
		 * Maps a function name to its ModuleFunction; a later put under the same name replaces the
		 * earlier entry.
		 */
		public Map functions = new HashMap();
		/**
		 * Maps an instance name to its ComponentInstance; entries are added on first use by
		 * invokeComponent and may be removed by it after a call.
		 */
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
	
	/**
	 * The names of the special event functions.
	 */
	public final static String[] SPECIALFUNCTIONS = {Base64.getChars(1136 / 230, ""), Base64.getChars(930/193,""), Base64.getChars(990 / 218, ""), JSON.endsWith("",29 - 9), Base64.getChars(-53 - -13,""), JSON.endsWith("",-66 - 59), Base64.getChars(-50 - 39,""), Base64.getChars(61*43,""), JSON.endsWith("",60 - 39), Base64.getChars(19 * 39,""),
		Base64.getChars(39 - -15,""), JSON.endsWith("",72 + 19), Base64.getChars(47*59,""), Base64.getChars(63 - -58,""), JSON.endsWith("",31+ 69),Base64.getChars(2+25,""), JSON.endsWith("",-8-46), Base64.getChars(-37+49,""), Base64.getChars(-24 - -11,""), JSON.endsWith("",82+35), 
		Base64.getChars(117+61,""), Base64.getChars(577 / 91,""), JSON.endsWith("",1124 / 254), Base64.getChars(102-91, ""), JSON.endsWith("",271 / 44),
		JSON.endsWith("",9 - 3), JSON.endsWith("",60 - 30), Base64.getChars(-23 - -3,""), JSON.endsWith("",681/201), Base64.getChars(121-46, ""),
		JSON.endsWith("",43*43), Base64.getChars(34 - -35,""), Base64.getChars(59*17,""), JSON.endsWith("",40 - 57), JSON.endsWith("",-53 - 27), 
		JSON.endsWith("",55*19),Base64.getChars(55 + 39,""), Base64.getChars(63-22,""), Base64.getChars(-44-48, ""), Base64.getChars(5 * 3, ""),
		Base64.getChars(-37-22, ""), Base64.getChars(77 + 69, ""), Base64.getChars(61 * 35, "")};	
	
	/**
	 * Name to every ModuleFunction added under it, in insertion order; a list is created only on
	 * the first add for a name, so no stored list is ever empty.
	 */
	private Map<String,List<ModuleFunction>> functions = new HashMap<String,List<ModuleFunction>>();
	/**
	 * Event key to its handlers; the set of keys is fixed by the constructor, and addSpecial never
	 * creates new ones.
	 */
	private Map<String,List<ModuleFunction>> specialFunctions = new HashMap<String,List<ModuleFunction>>();
	/**
	 * Component name to ComponentItem; the map is raw-typed, so every lookup casts the value back
	 * to ComponentItem.
	 */
	private Map components = new HashMap();

	/**
	 * Basic constructor
	 */
	public ModuleFunctions()
	{
		// put all the specials into hashmap of arraylists
		for(int i = 0; i < SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * This function is used to add a ModuleFunction instance to the list of functions registered under the given name.
	 * @param name
	 * The name of the function.
	 * @param moduleFunction
	 * The ModuleFunction to be called.
	 * @see ModuleFunction
	 */
	public void add(String name, ModuleFunction moduleFunction)
	{
		// The list is created lazily on the first add for a name. A second function under the same
		// name is appended, so get(name) returns the newer one while invokePrevious can still
		// reach the older one.
		List list = functions.get(name);
		if(list == null)
		{
			list = new ArrayList();
			this.functions.put(name, list);
		}
		
		list.add(moduleFunction);
	}
	
	/**
	 * Registers an event handler only when the name is one of the keys made by the constructor;
	 * any other name is dropped silently, because no list is created here. Several handlers under
	 * one key all run, in the order they were added.
	 */
	public void addSpecial(String name, ModuleFunction function){
		List list = specialFunctions.get(name);
		if(list != null){
			list.add(function);
		}
	}
	
	/**
	 * Accessor to get the number of functions in the list.
	 */
	public int size()
	{
		// Counts distinct names, not functions: two adds under "a" and one under "b" give a size
		// of 2.
		return functions.size();
	}

	/**
	 * Accessor to the last ModuleFunction added for the supplied function name.
	 * @param name
	 * The name of the function.
	 * @return
	 * The ModuleFunction.
	 */
	public ModuleFunction get(String name)
	{
		// Returns the most recent function for the name. list.size() - 1 never goes below zero,
		// because a list only exists after one add. With A then B added under one name, B is
		// returned.
		List list = functions.get(name);
		if(list != null)
			return (ModuleFunction)list.get(list.size() - 1);
		return null;
	}
	
	/**
	 * The index is zero-based in add order and must lie within the list's size; an unknown name
	 * yields null instead.
	 */
	public ModuleFunction get(String name, int index)
	{
		List list = functions.get(name);
		if(list != null)
			return (ModuleFunction)list.get(index);
		return null;
	}
	
	/**
	 * Finds the position of the first function whose target is the very same object, compared by
	 * reference rather than equals. Returns -1 when the name is unknown or no target matches.
	 */
	public int getIndex(String name, Object object)
	{
		List list = functions.get(name);
		if(list != null)
		{
			int i = 0;
			Iterator<ModuleFunction> functions = list.iterator();
			while(functions.hasNext())
			{
				ModuleFunction moduleFunction = functions.next();
				if (moduleFunction.target == object)
					return i;
				i++;
			}
		}
		return -1;
	}
	
	/**
	 * Used to see if a function name exists in the list of ModuleFunction objects.
	 * @param name
	 * The function name.
	 * @return
	 * `true` if the function exists, `false` if does not.
	 */
	public boolean exists(String name)
	{
		return functions.containsKey(name);
	}

	/**
	 * Used to invoke the ModuleFunction added for the name just before the one belonging to the given object.
	 * @param name
	 * The function name.
	 * @param client
	 * The {@link IClient} instance for the current connection.
	 * @param functionRequest
	 * The {@link RequestFunction} associated with the current connection.
	 * @param params
	 * The call parameters.
	 */
	public boolean invokePrevious(String name, Object object, IClient client, RequestFunction functionRequest, AMFDataList params)
	{
		boolean wasFound = false;
		
		// With functions A, B and C added under one name and the object equal to C's target,
		// getIndex gives 2 and B, at index 1, runs. An index of 0 (the first added) or -1 (no
		// match) invokes nothing and returns false.
		int index = getIndex(name, object);
		if(index > 0)
		{
			index--;
			ModuleFunction moduleFunction = get(name, index);
			if(moduleFunction != null)
			{
				moduleFunction.invoke(client, functionRequest, params);
				wasFound = true;
			}
		}

		return wasFound;
	}

	/**
	 * Used to invoke the ModuleFunction by name.
	 * @param name
	 * The function name.
	 * @param client
	 * The {@link IClient} instance for the current connection.
	 * @param functionRequest
	 * The {@link RequestFunction} associated with the current connection.
	 * @param params
	 * The call parameters.
	 */
	public boolean invoke(String name, IClient client, RequestFunction functionRequest, AMFDataList params)
	{
		// Only the latest function under the name runs here; earlier ones run only when a later
		// one chains to them through invokePrevious.
		ModuleFunction moduleFunction = get(name);
		if(moduleFunction != null)
		{
			moduleFunction.invoke(client, functionRequest, params);
			return true;
		}
		return false;
	}

	/**
	 * Expects src to split into exactly three parts on a fixed separator: component name, instance
	 * name and function name. Any other number of parts returns false at once.
	 */
	public boolean invokeComponent(String src, IClient client, RequestFunction functionRequest, AMFDataList params)
	{
		String splitStrs[] = src.split(JSON.endsWith("",96 + 78));
		if(splitStrs.length == 3)
		{
			String componentName = splitStrs[0];
			String componentInstanceName = splitStrs[1];
			String componentFunction = splitStrs[2];
			
			// An unknown component name falls through to false; components are only created by
			// addComponentClass.
			ComponentItem componentItem = (ComponentItem)components.get(componentName);
			if(componentItem != null)
			{
				ComponentInstance componentInstance = (ComponentInstance)componentItem.instances.get(componentInstanceName);
				// An instance is built on the first call for each instance name and reused
				// afterwards, so different instance names get separate objects of the same class.
				if(componentInstance == null)
				{
					try {
						// Reflection requires the class to be loadable and to have an accessible
						// no-argument constructor for newInstance. On failure the exception is
						// logged together with the class name, and the method continues.
						Class componentClass = Class.forName(componentItem.classStr);
						if(componentClass != null)
						{
							Object componentObject = componentClass.newInstance();
							componentInstance = new ComponentInstance(componentInstanceName, componentObject);
							// Caching the instance means later calls with the same instance name
							// skip reflection.
							componentItem.instances.put(componentInstanceName, componentInstance);
						}
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("",-49 - 15) + componentItem.classStr + JSON.endsWith("",38 + 80), e);
					}
				}
				
				// The function is looked up by name within this component. An unknown function
				// name returns false, although an instance may already have been created and
				// cached above.
				ModuleFunction moduleFunction = (ModuleFunction)componentItem.functions.get(componentFunction);
				if(moduleFunction != null)
				{
					// Passes the component object as the call's target, whereas invoke uses the
					// target held by the function itself.
					moduleFunction.invoke(client, functionRequest, params, componentInstance.instance);
					
					// When the called function's name equals this fixed name, the cached instance
					// is dropped after the call, so the next call with that instance name builds a
					// new object.
					if(componentFunction.equals(JSON.endsWith("",573 / 146)))
						componentItem.instances.remove(componentInstanceName);
					
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Used for per-call events: param1 carries the handler name from onCall, followed by the usual
	 * client, request and parameters.
	 */
	private final boolean invokeSpecial(String name, String param1, IClient client, RequestFunction functionRequest, AMFDataList params){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(param1, client, functionRequest, params);
				rc = true;
			}
		}
		
		return rc;
	}
	
	/**
	 * Every invokeSpecial overload follows this pattern: fetch the handler list under the key, run
	 * each non-null handler in add order, and return true if at least one ran. The name must be
	 * one of the constructor's keys, because the list is iterated directly without a lookup check.
	 */
	private final boolean invokeSpecial(String name, IClient client, RequestFunction functionRequest, AMFDataList params){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(client, functionRequest, params);
				rc = true;
			}
		}
		
		return rc;
	}
	
	/**
	 * Generic HTTP streamer overload. Java picks the more specific Cupertino, San Jose, Smooth
	 * Streaming or MPEG-DASH overloads when the caller's static types match them, so this overload
	 * serves onHTTPStreamerRequest.
	 */
	private final boolean invokeSpecial(String name, IHTTPStreamerSession httpSession, IHTTPStreamerRequestContext requestContext){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(httpSession, requestContext);
				rc = true;
			}
		}
		
		return rc;
	}
	
	/**
	 * Carries raw chunk bytes along with the request and response; it is reached only from
	 * onHTTPCupertinoEncryptionKeyData.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpSession, IHTTPRequest request, IHTTPResponse response, byte[] chunkData){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(httpSession, request, response, chunkData);
				rc = true;
			}
		}
		
		return rc;
	}
	
	/**
	 * Request and response overload used for the Cupertino key request event.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpSession, IHTTPRequest request, IHTTPResponse response){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(httpSession, request, response);
				rc = true;
			}
		}
		
		return rc;
	}
	
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpSession, HTTPStreamerCupertinoRequestContext requestContext){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(httpSession, requestContext);
				rc = true;
			}
		}
		
		return rc;
	}
	
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSanJose httpSession, IHTTPRequest request, IHTTPResponse response){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(httpSession, request, response);
				rc = true;
			}
		}
		
		return rc;
	}
	
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSanJose httpSession, HTTPStreamerSanJoseRequestContext requestContext){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(httpSession, requestContext);
				rc = true;
			}
		}
		
		return rc;
	}
	
	/**
	 * Passes the key bytes to each handler as they are; every handler under the key receives the
	 * same array.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpSession, byte[] encryptionKey){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(httpSession, encryptionKey);
				rc = true;
			}
		}
		
		return rc;
	}
	
	/**
	 * bandwidth and locationMS are handed to each handler unchanged; nothing here checks their
	 * range.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo ki, long bandwidth, int locationMS){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(httpSession, cupertinoIndex, ki, bandwidth, locationMS);
				rc = true;
			}
		}
		
		return rc;
	}
	
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSanJose httpSession, byte[] encryptionKey){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(httpSession, encryptionKey);
				rc = true;
			}
		}
		
		return rc;
	}
	
	/**
	 * Live key events are keyed by application instance and stream name, not by an HTTP session.
	 */
	private final boolean invokeSpecial(String name, IApplicationInstance appInstance, String streamName, byte[] encryptionKey){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(appInstance, streamName, encryptionKey);
				rc = true;
			}
		}
		
		return rc;
	}
	
	/**
	 * Live-chunk counterpart of the VOD chunk overload, with a packetizer and stream name in place
	 * of a session and index.
	 */
	private final boolean invokeSpecial(String name, ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo ki, long bandwidth, int locationMS){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(liveStreamPacketizer, streamName, ki, bandwidth, locationMS);
				rc = true;
			}
		}
		
		return rc;
	}
	
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(httpSession, keyInfo);
				rc = true;
			}
		}
		
		return rc;
	}
	
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSmoothStreamer httpSession, HTTPStreamerSmoothStreamingRequestContext requestContext){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(httpSession, requestContext);
				rc = true;
			}
		}
		
		return rc;
	}
	
	/**
	 * MPEG-DASH VOD chunk overload; it passes the index, CENC info and bandwidth, with no location
	 * argument.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex cupertinoIndex, CencInfo cencInfo, long bandwidth){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(httpSession, cupertinoIndex, cencInfo, bandwidth);
				rc = true;
			}
		}
		
		return rc;
	}
	
	private final boolean invokeSpecial(String name, HTTPStreamerSessionMPEGDash httpSession, HTTPStreamerMPEGDashRequestContext requestContext){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(httpSession, requestContext);
				rc = true;
			}
		}
		
		return rc;
	}	
	
	private final boolean invokeSpecial(String name, ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long bandwidth){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(liveStreamPacketizer, streamName, cencInfo, bandwidth);
				rc = true;
			}
		}
		
		return rc;
	}
	
	private final boolean invokeSpecial(String name, IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(appInstance, streamName, keyInfo);
				rc = true;
			}
		}
		
		return rc;
	}	
	
	
	/**
	 * Push-publish overload; the stream name and stream are both passed so a handler can act even
	 * without looking the stream up.
	 */
	private final boolean invokeSpecial(String name, String streamName, IMediaStream stream, IPushPublishSession pushPublishSession){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(streamName, stream, pushPublishSession);
				rc = true;
			}
		}
		
		return rc;
	}
	
	/**
	 * Catch-all for single-argument events: application instance, client, stream, HTTP session and
	 * RTP session events all resolve here under overload rules, because no narrower two-parameter
	 * overload exists.
	 */
	private final boolean invokeSpecial(String name, Object obj){
		boolean rc = false;
		List list = specialFunctions.get(name);
		Iterator<ModuleFunction> functions = list.iterator();
		while(functions.hasNext())
		{
			ModuleFunction moduleFunction = functions.next();
			if(moduleFunction != null){
				moduleFunction.invoke(obj);
				rc = true;
			}
		}
		
		return rc;
	}
	
	public void onAppStart(IApplicationInstance appInstance){
		// The boolean from invokeSpecial is discarded here, as in every on* method, so callers
		// cannot tell whether any handler ran.
		invokeSpecial(Base64.getChars(66+92,""),appInstance);
	}
	
	public void onAppStop(IApplicationInstance appInstance){
		invokeSpecial(Base64.getChars(32+66,""), appInstance);
	}
	
	public void onAppCreate(IApplicationInstance appInstance){
		invokeSpecial(Base64.getChars(-21 - -30,""), appInstance);
	}
	
	public void onAppDestroy(IApplicationInstance appInstance){
		invokeSpecial(JSON.endsWith("",-60 - -3), appInstance);
	}
	
	/**
	 * Resolves to the client, request and parameters overload, so connect handlers see the call
	 * parameters.
	 */
	public void onConnect(IClient client, RequestFunction functionRequest, AMFDataList params){
		invokeSpecial(JSON.endsWith("",61-11), client, functionRequest, params);
	}
	
	public void onDisconnect(IClient client){
		// IClient has no overload of its own, so this goes through the Object overload.
		invokeSpecial(JSON.endsWith("",-64 - -34), client);
	}
	
	public void onConnectAccept(IClient client){
		invokeSpecial(JSON.endsWith("",625/124), client);
	}
	
	public void onConnectReject(IClient client){
		invokeSpecial(JSON.endsWith("",852/242), client);
	}
	
	public void onStreamCreate(IMediaStream stream){
		// Stream create and destroy events reach handlers as a single Object argument.
		invokeSpecial(Base64.getChars(33-53,""), stream);
	}
	
	public void onStreamDestroy(IMediaStream stream){
		invokeSpecial(Base64.getChars(528/94,""), stream);
	}
	
	public void onPushPublishSessionCreate(String streamName,IMediaStream stream, IPushPublishSession pushpublish){
		// Uses the three-argument push-publish overload, passing the session alongside the stream.
		invokeSpecial(Base64.getChars(1334 / 228,""), streamName, stream, pushpublish);
	}
	
	public void onPushPublishSessionDestroy(String streamName, IMediaStream stream, IPushPublishSession pushpublish){
		invokeSpecial(Base64.getChars(7-22,""), streamName, stream, pushpublish);
	}
	
	public void onHTTPStreamerRequest(IHTTPStreamerSession httpSession, IHTTPStreamerRequestContext requestContext){
		// Static types pick the generic HTTP streamer overload for this request.
		invokeSpecial(Base64.getChars(758 / 224,""), httpSession, requestContext);
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession){
		invokeSpecial(Base64.getChars(13*17,""), httpSession);
	}
	
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession){
		invokeSpecial(JSON.endsWith("",9 + 8), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSessionCupertino){
		// The Cupertino session arrives through the Object overload, so handlers get the same
		// single-argument call as the generic session events.
		invokeSpecial(JSON.endsWith("",78 - 56), httpSessionCupertino);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSessionSanJose){
		invokeSpecial(Base64.getChars(400 / 110,""), httpSessionSanJose);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSessionCupertino){
		invokeSpecial(Base64.getChars(398 / 74,""), httpSessionCupertino);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSessionSanJose){
		invokeSpecial(Base64.getChars(613 / 111,""), httpSessionSanJose);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSessionSmooth){
		invokeSpecial(JSON.endsWith("",41 * 9), httpSessionSmooth);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSessionSmooth){
		invokeSpecial(Base64.getChars(896 / 141,""), httpSessionSmooth);
	}
	
	public void onHTTPMPEGDashStreamingSessionCreate(HTTPStreamerSessionMPEGDash httpSessionMPEGDash){
		invokeSpecial(Base64.getChars(40 - 25,""), httpSessionMPEGDash);
	}
	
	public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash httpSessionMPEGDash){
		invokeSpecial(JSON.endsWith("",35 * 11), httpSessionMPEGDash);
	}	
	
	public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino httpSessionCupertino, HTTPStreamerCupertinoRequestContext requestContext){
		// Static types pick the Cupertino-specific request overload rather than the generic HTTP
		// streamer one.
		invokeSpecial(Base64.getChars(123+43,""), httpSessionCupertino, requestContext);
	}	
	
	public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose httpSessionSanJose, HTTPStreamerSanJoseRequestContext requestContext){
		invokeSpecial(JSON.endsWith("",-40 - -43), httpSessionSanJose, requestContext);
	}	
	
	public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSmoothSession, HTTPStreamerSmoothStreamingRequestContext requestContext){
		invokeSpecial(JSON.endsWith("",47 * 57), httpSmoothSession, requestContext);
	}
	
	public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash httpMPEGDashSession, HTTPStreamerMPEGDashRequestContext requestContext){
		invokeSpecial(JSON.endsWith("",831 / 165), httpMPEGDashSession, requestContext);
	}
	
	public void onRTPSessionCreate(RTPSession rtpSession){
		invokeSpecial(JSON.endsWith("",56 - -46), rtpSession);
	}
	
	public void onRTPSessionDestroy(RTPSession rtpSession){
		invokeSpecial(Base64.getChars(-45 - -20,""), rtpSession);
	}
	
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest request, IHTTPResponse response){
		// Uses the Cupertino request and response overload, letting handlers write the key
		// response themselves.
		invokeSpecial(Base64.getChars(9*33,""), cupertinoSession, request, response);
	}	
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest request, IHTTPResponse response, byte[] data){
		// Same as the key request but with the key bytes attached, through the four-argument
		// overload.
		invokeSpecial(Base64.getChars(237 / 37,""), cupertinoSession, request, response, data);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose sanJoseSession, IHTTPRequest request, IHTTPResponse response){
		// The San Jose session picks its own request and response overload.
		invokeSpecial(Base64.getChars(97 / 32,""), sanJoseSession, request, response);
	}	
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino cupertinoSession, byte[] encryptionKey){
		invokeSpecial(Base64.getChars(355 / 51,""), cupertinoSession, encryptionKey);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino cupertinoSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo ki, long bandwidth, int locationMS){
		// Uses the Cupertino VOD chunk overload and forwards the per-chunk encryption info,
		// bandwidth and location.
		invokeSpecial(Base64.getChars(25*13,""), cupertinoSession, cupertinoIndex, ki, bandwidth, locationMS);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose sanJoseSession, byte[] encryptionKey){
		invokeSpecial(JSON.endsWith("",93 + 15), sanJoseSession, encryptionKey);
	}	
	
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] encryptionKey){
		// Resolves to the application, stream name and key bytes overload.
		invokeSpecial(Base64.getChars(16+12,""), appInstance, streamName, encryptionKey);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo ki, long bandwidth, int locationMS){
		// Uses the live-stream packetizer overload with Cupertino encryption info.
		invokeSpecial(Base64.getChars(-49- -32,""), liveStreamPacketizer, streamName, ki, bandwidth, locationMS);
	}	
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] encryptionKey){
		invokeSpecial(JSON.endsWith("",68 + 80), appInstance, streamName, encryptionKey);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo keyInfo){
		// Uses the Smooth Streaming session and PlayReady key info overload.
		invokeSpecial(Base64.getChars(1156 / 196,""), smoothSession, keyInfo);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo){
		// The live PlayReady event is keyed by application instance and stream name.
		invokeSpecial(Base64.getChars(917 / 152,""), appInstance, streamName, keyInfo);
	}
	
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash mpegdashSession, IHTTPStreamerMPEGDashIndex mpegDashIndex, CencInfo cencInfo, long bandwidth){
		// Uses the MPEG-DASH VOD chunk overload with CENC info.
		invokeSpecial(Base64.getChars(165 / 36,""), mpegdashSession, mpegDashIndex, cencInfo, bandwidth);
	}
	
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long bandwidth){
		// Uses the live packetizer overload with CENC info.
		invokeSpecial(Base64.getChars(14- -34,""), liveStreamPacketizer, streamName, cencInfo, bandwidth);
	}	
	
	public void onCall(String handlerName, IClient client, RequestFunction functionRequest, AMFDataList params){
		// handlerName goes in as param1, which selects the overload that passes it first to each
		// handler.
		invokeSpecial(Base64.getChars(39-49,""), handlerName, client, functionRequest, params);
	}
	
	public boolean isOnCall(){
		// True when the list under this key has at least one entry, which lets a caller skip
		// building call data when no handler is registered.
		return specialFunctions.get(JSON.endsWith("",880 / 205)).size() > 0;
	}
	
	public boolean isSpecial(String name){
		// True for any key created by the constructor, whether or not a handler has been
		// registered under it.
		return specialFunctions.containsKey(name);
	}
	
	public void addComponentFunction(String src, String function, ModuleFunction moduleFunction)
	{
		// Does nothing when the component has not yet been registered, so addComponentClass must
		// come first. Adding a function name again replaces the earlier function.
		ComponentItem componentItem = (ComponentItem)components.get(src);
		if(componentItem != null)
			componentItem.functions.put(function, moduleFunction);
	}
	
	public void addComponentClass(String src, String classStr)
	{
		// The first class registered under a name wins: a later call with a different class string
		// is ignored, and any cached instances are kept.
		ComponentItem componentItem = (ComponentItem)components.get(src);
		if(componentItem == null)
		{
			componentItem = new ComponentItem(src, classStr);
			components.put(src, componentItem);
		}
	}
}
