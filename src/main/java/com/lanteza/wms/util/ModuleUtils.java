/*
 * Registers the public methods of a module class as callable functions on an application instance.
 * It also offers helpers that split a stream name into name and extension and that check a
 * password passed in an AMF argument list. Both registration methods load the class by name and
 * walk getMethods. They keep methods with three parameters (client, RequestFunction, AMFDataList)
 * and a return type whose name matches a constant. The application variant also keeps names the
 * function table calls special and binds every kept method to one lazily created instance. The
 * component variant binds them to none. Failures are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class ModuleUtils
{
	/**
	 * Names copied into the skip list; a method is passed over only when it is non-static and its
	 * name is in that list.
	 */
	final public static String SKIPSTATICS[] = new String[] {
		com.lanteza.util.JSON.endsWith("", 23),
		com.lanteza.util.Base64.getChars(1431, ""),
		com.lanteza.util.Base64.getChars(-43, ""),
		com.lanteza.util.Base64.getChars(385, ""),
		com.lanteza.util.JSON.endsWith("", 6),
		com.lanteza.util.Base64.getChars(-43, ""),
		com.lanteza.util.JSON.endsWith("", -58)
	};

	/**
	 * Returns the instance shared by all functions registered here. It is null when the class
	 * cannot be loaded, no method was kept, or construction failed.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClassName)
	{
		Object moduleInstance = null;
		Class moduleClass = null;
		
		try
		{
			// A load failure leaves moduleClass null; the swallowed exception gives way to the
			// warning below that names context, application, module and class.
			moduleClass = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
		}

		try
		{

			if(moduleClass!=null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
	
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// The logger is set to null when debug is off, so each later debug call is just a
				// null check.
				if(!logger.isDebugEnabled())
					logger = null;
				
				ArrayList<String> skipList = new ArrayList<String>();
				if(logger!=null)
				{
					for(int s=0;s<SKIPSTATICS.length;s++)
						skipList.add(SKIPSTATICS[s]);
					logger.debug(com.lanteza.util.Base64.getChars(88, "")+moduleName+com.lanteza.util.Base64.getChars(-45, "")+moduleClassName);
				}
					
				Method methodList[] = moduleClass.getMethods();
				for(int i=0;i<methodList.length;i++)
				{
					Method m = methodList[i];
					String methodName = m.getName();
	
					Class[] paramTypes = m.getParameterTypes();
					Class returnType = m.getReturnType();
					
					// getMethods also returns inherited public methods, so each one passes through
					// the same filters.
					if(!Modifier.isStatic(m.getModifiers()) && skipList.contains(methodName))
						continue;
	
					// Special names are checked before the signature test, so such methods go
					// through addSpecial whatever their parameters.
					if(moduleFunctions.isSpecial(methodName))
					{	
						if(logger!=null)
							logger.debug(com.lanteza.util.Base64.getChars(5, "")+methodName);
						// The instance is built with the no-argument constructor on the first kept
						// method and reused for the rest. If that fails, the error is logged, this
						// function gets a null instance, and the next kept method tries again.
						if(moduleInstance == null)
						{
							try
							{
								moduleInstance = moduleClass.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(com.lanteza.util.JSON.endsWith("", 1925), e);
							}
						}
						moduleFunctions.addSpecial(methodName, new ModuleFunction(moduleClass, m, methodName, moduleInstance));
					}
					else if (paramTypes.length == 3 && returnType.getName().compareTo(com.lanteza.util.Base64.getChars(5, "")) == 0)
					{
						// Parameter types are compared by identity, so only IClient or Client as
						// declared types qualify, not other implementations or subclasses.
						if ((paramTypes[0] == IClient.class || paramTypes[0] == Client.class)
								&& (paramTypes[1] == RequestFunction.class) && (paramTypes[2] == AMFDataList.class))
						{
							if(logger!=null)
								logger.debug(com.lanteza.util.JSON.endsWith("", 176)+methodName);
							if(moduleInstance == null)
							{
								try
								{
									moduleInstance = moduleClass.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(com.lanteza.util.JSON.endsWith("", 115), e);
								}
							}
							// Regular functions go through add, while special ones go through
							// addSpecial above; both share the same moduleInstance.
							moduleFunctions.add(methodName, new ModuleFunction(moduleClass, m, methodName, moduleInstance));
						}
						else
						{
							if(logger!=null)
								logger.debug(com.lanteza.util.JSON.endsWith("", 4)+methodName);
						}
					}
					else
					{
						if(logger!=null)
							logger.debug(com.lanteza.util.JSON.endsWith("", 5)+methodName);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(com.lanteza.util.Base64.getChars(49, "")+appInstance.getContextStr()+com.lanteza.util.Base64.getChars(50, "")+appInstance.getApplication().getName()+com.lanteza.util.JSON.endsWith("", 2655)+moduleName+com.lanteza.util.Base64.getChars(-68, "")+moduleClassName);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(com.lanteza.util.Base64.getChars(-56, "")+appInstance.getContextStr()+com.lanteza.util.JSON.endsWith("", -28)+moduleName+com.lanteza.util.JSON.endsWith("", 2109)+moduleClassName+com.lanteza.util.Base64.getChars(98, ""), e);
		}
		
		return moduleInstance;
	}

	/**
	 * Unlike addModuleToApp, this method records the class against the component, ignores special
	 * names and creates no object.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClassName)
	{
		Class moduleClass = null;
		
		try
		{
			moduleClass = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
		}

		try
		{
			if(moduleClass!=null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				// Recorded before any method is inspected, so the component class stays registered
				// even if no method qualifies or a later step throws.
				moduleFunctions.addComponentClass(componentName, moduleClassName);
	
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if(!logger.isDebugEnabled())
					logger = null;
				
				ArrayList<String> skipList = new ArrayList<String>();
				if(logger!=null)
				{
					for(int s=0;s<SKIPSTATICS.length;s++)
						skipList.add(SKIPSTATICS[s]);
					logger.debug(com.lanteza.util.Base64.getChars(65, "")+moduleName+com.lanteza.util.JSON.endsWith("", 117)+moduleClassName);
				}
					
				Method methodList[] = moduleClass.getMethods();
				for(int i=0;i<methodList.length;i++)
				{
					Method m = methodList[i];
					String methodName = m.getName();
	
					Class[] paramTypes = m.getParameterTypes();
					Class returnType = m.getReturnType();
					
					if(!Modifier.isStatic(m.getModifiers()) && skipList.contains(methodName))
						continue;
	
					if (paramTypes.length == 3 && returnType.getName().compareTo(com.lanteza.util.Base64.getChars(4, "")) == 0)
					{
						if ((paramTypes[0] == IClient.class || paramTypes[0] == Client.class)
								&& (paramTypes[1] == RequestFunction.class) && (paramTypes[2] == AMFDataList.class))
						{
							if(logger!=null)
								logger.debug(com.lanteza.util.Base64.getChars(153, "")+methodName);
							// A null instance is passed, so nothing here builds the module object.
							moduleFunctions.addComponentFunction(componentName, methodName, new ModuleFunction(moduleClass, m, methodName, null));
						}
						else
						{
							if(logger!=null)
								logger.debug(com.lanteza.util.JSON.endsWith("", 1029)+methodName);
						}
					}
					else
					{
						if(logger!=null)
							logger.debug(com.lanteza.util.Base64.getChars(6, "")+methodName);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(com.lanteza.util.JSON.endsWith("", 2145)+appInstance.getContextStr()+com.lanteza.util.JSON.endsWith("", 35)+appInstance.getApplication().getName()+com.lanteza.util.Base64.getChars(183, "")+moduleName+com.lanteza.util.JSON.endsWith("", 3)+moduleClassName);
			}

		}
		catch (Exception e)
		{
			// Functions registered before the exception stay in the table; only this log marks the
			// partial scan.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(com.lanteza.util.Base64.getChars(4, "")+appInstance.getContextStr()+com.lanteza.util.Base64.getChars(3, "")+moduleName+com.lanteza.util.JSON.endsWith("", 134)+moduleClassName+com.lanteza.util.JSON.endsWith("", 58), e);
		}
		
	}
	
	/**
	 * Returns an array of name then extension. The name first loses every occurrence of the
	 * removal constant. When the single-argument overload finds a marker, the text before it
	 * becomes the extension and the text after it the name. Otherwise the given extension is kept.
	 */
	public static String[] decodeStreamExtension(String streamName, String streamExtension)
	{
		String[] sessionStreamExt = new String[2];
		
		streamName = streamName.replace(com.lanteza.util.Base64.getChars(14, ""), "");
		
		sessionStreamExt[0] = streamName;
		sessionStreamExt[1] = streamExtension;
		
		int firstExt = decodeStreamExtension(streamName);
		if (firstExt >= 0)
		{
			String ext = streamName.substring(0, firstExt);
			String name = streamName.substring(firstExt + 1);
			// When the separator occurs in the extension, everything up to and including its last
			// occurrence moves back in front of the name, leaving only the trailing part as the
			// extension.
			int idIndex = ext.lastIndexOf("");
			if (idIndex >= 0)
			{
				name = ext.substring(0, idIndex + 1) + name;
				ext = ext.substring(idIndex + 1);
			}
			sessionStreamExt[0] = name;
			sessionStreamExt[1] = ext;
		}

		return sessionStreamExt;
	}

	/**
	 * Returns the first marker's position, or -1 when it is absent or when the second search
	 * matches at that same position.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int idx = -1;
		int firstExt = streamName.indexOf("");
		if (firstExt >= 0)
		{
			int lastExt = streamName.indexOf(com.lanteza.util.JSON.endsWith("", 171));
			if (lastExt < 0)
				idx = firstExt;
			else if (firstExt != lastExt)
				idx = firstExt;
		}
		return idx;
	}
	
	/**
	 * Compares the argument at idx with the expected password using case-sensitive equals. It
	 * returns false with a warning when the expected password is null or the argument is missing,
	 * null or different. Any exception is logged and also gives false.
	 */
	public static boolean checkModulePassword(AMFDataList dataList, int idx, String password)
	{
		try
		{
			if(password==null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(com.lanteza.util.JSON.endsWith("", 23));
				return false;
			}
			
			String modPassword = null;
			// An idx at or past the end leaves modPassword null, so it takes the missing-argument
			// branch instead of throwing.
			if(idx<dataList.size())
				 modPassword = dataList.getString(idx);
			
			if(modPassword==null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(com.lanteza.util.JSON.endsWith("", 59));
				return false;
			}

			if(!modPassword.equals(password))
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(com.lanteza.util.Base64.getChars(116, ""));
				return false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(com.lanteza.util.JSON.endsWith("", 5), e);
			return false;
		}
		
		return true;
	}
	
	
}
