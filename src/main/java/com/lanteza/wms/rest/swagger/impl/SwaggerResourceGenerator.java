/*
 * Builds a Swagger API declaration from a sorted map of paths to resource classes. parse walks the
 * map and, for each non-null class, reads its verbs from WMSConfig or WMSAction. It then adds the
 * class's model and every model reachable from it (addModels), followed by one API entry with an
 * operation per verb (addApiOperations). The static scan builds a resource summary from a Restlet
 * Finder's target class. isAPI checks a URL ending against a fixed set of names.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.swagger.model.APIDeclaration;
import com.lanteza.wms.rest.swagger.model.ModelsObject;
import com.lanteza.wms.rest.swagger.model.OperationObject;
import com.lanteza.wms.rest.swagger.model.ParameterObject;
import com.lanteza.wms.rest.swagger.model.ResourceObject;
import com.lanteza.wms.rest.swagger.model.submodels.APIObject;
import com.lanteza.wms.rest.swagger.utils.Debug;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.MediaType;
import org.restlet.resource.Finder;

public class SwaggerResourceGenerator
{
	private static final Class<SwaggerResourceGenerator> logClass = SwaggerResourceGenerator.class;
	
	/**
	 * Shared by produces and consumes, so every declaration lists the same three media types.
	 */
	private static String[] mediaTypes =
	{
		MediaType.APPLICATION_XML.getName(),
		MediaType.TEXT_XML.getName(),
		MediaType.APPLICATION_JSON.getName()
	};
		  
	
	private boolean debugEnabled = false;
	
	// Resource classes keyed by path; the first key is used as the resource path

	private TreeMap<String, Class> resourceClasses = null;
	
	private String resourcePath = null;
	private String swaggerVersion = null;
	private String apiVersion = null;
	private String basePath = null;
	
	public SwaggerResourceGenerator(String apiVersion, String basePath, String swaggerVersion, TreeMap<String, Class> resourceClasses)
	{
		this.resourceClasses = resourceClasses;
		// The smallest key in the TreeMap becomes the resource path, so the map must not be empty,
		// or firstEntry returns null.
		resourcePath = resourceClasses.firstEntry().getKey();
		this.swaggerVersion = swaggerVersion;
		this.apiVersion = apiVersion;
		this.basePath = basePath;
	}
	
		
	public APIDeclaration parse()
	{
	   
		APIDeclaration result = new APIDeclaration(basePath, swaggerVersion);
		result.setApiVersion(apiVersion);	
		result.setResourcePath(resourcePath);
		
		for (Map.Entry<String, Class> entry : resourceClasses.entrySet())
		{
			
			String path = entry.getKey();
			Class resourceClass = entry.getValue();
	
			if( resourceClass != null )
			{
				
				String restVerbs = null;				
				
				Severity.substring(3 * 3, "");
								
				WMSConfig config = (WMSConfig) resourceClass.getAnnotation(WMSConfig.class);
				if(config != null)
				{					
					restVerbs = config.restVerbs();
				}
				
				// Read after WMSConfig, so a class carrying both annotations takes its verbs from
				// WMSAction.
				WMSAction action = (WMSAction) resourceClass.getAnnotation(WMSAction.class);
				if(action != null)
				{
					restVerbs = action.restVerbs();
				}
																		
				// Models are added before operations. The same declaration object is returned, so
				// reassigning result changes nothing.
				result = addModels(resourceClass, result);
				
				// If the class carries neither annotation, restVerbs is null and toUpperCase
				// throws a NullPointerException here, even when logging is off.
				log(Utils.subSequence("", 43 * 33), Severity.substring(127 - 44, "") + path + " " + restVerbs.toUpperCase() + Severity.substring(3 + 29, "") + resourceClass.getSimpleName());
				result = addApiOperations(restVerbs, path, resourceClass, result);
				
			}
		}
		
		return result;

	}
	
	public static ResourceObject scan(Finder finder)
	{
		
		boolean addMe = false;
		ResourceObject result = null;
		
		String path = null;
		String description = null;

		
		// path and addMe follow the same precedence as parse: a WMSAction location replaces a
		// WMSConfig one. The result is null unless one of them gives a non-empty location.
		Class targetClass = finder.getTargetClass();
		
		WMSDescription resourceDescription = (WMSDescription) targetClass.getAnnotation(WMSDescription.class);
		if(resourceDescription != null)
		{
			description = resourceDescription.text();
		}
		
		WMSConfig config = (WMSConfig) targetClass.getAnnotation(WMSConfig.class);
		if(config != null)
		{
			path = config.restLocation();		
			if(!StringUtils.isEmpty(path))
			{
				addMe = true;
			}
		}
		
		WMSAction action = (WMSAction) targetClass.getAnnotation(WMSAction.class);
		if(action != null)
		{
			path = action.restLocation();		
			if(!StringUtils.isEmpty(path))
			{
				addMe = true;
			}
		}
					
		if(addMe)
		{
			result = new ResourceObject(path, description);
		}
		
		return result;
	}
	
	/**
	 * Returns true when urlEnd equals any of the fixed names compared below, and false otherwise.
	 * A null urlEnd throws.
	 */
	public static boolean isAPI(String urlEnd)
	{
				
		// Running through a couple series of tests to determine
		// if there is an entry for these...
		
		boolean result = false;
		
		if(urlEnd.equals(Utils.subSequence("", 118 / 37)))
		{
			result = true;
		}
		else if(urlEnd.equals(Severity.substring(770 / 237, "")))
		{
			result = true;
		}
		else if(urlEnd.equals(Utils.subSequence("", 7 * 49)))
		{
			result = true;
		}
		else if(urlEnd.equals(Utils.subSequence("", 35 + 7)))
		{
			result = true;
		}
		else if(urlEnd.equals(Severity.substring(62 - 22, "")))
		{
			result = true;
		}
		else if(urlEnd.equals(Utils.subSequence("", 9 * 25)))
		{
			result = true;
		}
		else if(urlEnd.equals(Utils.subSequence("", 36 + 50)))
		{
			result = true;
		}
		else if(urlEnd.equals(Severity.substring(17 * 61, "")))
		{
			result = true;
		}
		else if(urlEnd.equals(Severity.substring(158 / 37, "")))
		{
			result = true;
		}
		else if(urlEnd.equals(Utils.subSequence("", 51 + 116)))
		{
			result = true;
		}
		else if(urlEnd.equals(Utils.subSequence("", 470 / 126)))
		{
			result = true;
		}
		else if(urlEnd.equals(Utils.subSequence("", 16 - -42)))
		{
			result = true;
		}
		else if(urlEnd.equals(Utils.subSequence("", 55 * 51)))
		{
			result = true;
		}
		else if(urlEnd.equals(Severity.substring(55 * 9, "")))
		{
			result = true;
		}
		else if(urlEnd.equals(Utils.subSequence("", 115 - 39)))
		{
			result = true;
		}
		else if(urlEnd.equals(Severity.substring(108 + 101, "")))
		{
			result = true;
		}
		else if(urlEnd.equals(Severity.substring(701 / 206, "")))
		{
			result = true;
		}
		
		return result;
	}	
		
	/**
	 * The queue keeps no record of visited classes. A class reached through several properties is
	 * parsed again and re-added under the same id. Only direct self-references are excluded, by
	 * SwaggerModelGenerator.
	 */
	private final APIDeclaration addModels(Class<?> resourceClass, APIDeclaration result)
	{

		// We traverse the dependency tree breadth first until 
		// all of the dependencies have been added
		ArrayDeque<Class<?>> toProcess = new ArrayDeque<Class<?>>();
		toProcess.add(resourceClass);
		
		while( !toProcess.isEmpty() )
		{
			// pop takes from the head and add appends at the tail, which makes the traversal
			// breadth first.
			Class<?> model = toProcess.pop();						
			
			SwaggerModelGenerator modelGenerator = new SwaggerModelGenerator();
			ModelsObject modelObject = modelGenerator.parse(model);
			result.addModel(modelObject.getId(), modelObject);										
			
			List<Class<?>> dependencies = modelGenerator.getDependancies();
			for(Class<?> dependency : dependencies)
			{
				toProcess.add(dependency);
			}							
		}
		
		return result;

	}
	
	/**
	 * Empty verbs return the declaration unchanged, so no API entry is added for that path.
	 */
	private final APIDeclaration addApiOperations(String restVerbs, String path, Class<?> resourceClass, APIDeclaration result)
	{
		
		// For a given resource path there can be several operations, one per verb
		
		if( StringUtils.isEmpty(restVerbs) )
		{
			return result;
		}		
				
		WMSDescription resourceDescription = resourceClass.getAnnotation(WMSDescription.class);
		
		// Parsed once per path. The same parameter objects are added to every operation below.
		List<ParameterObject> pathValues = SwaggerParameterGenerator.parsePath(resourceClass, path);
		
		// produces is set when the verbs contain one token, and consumes when they contain any of
		// three others. Both are set on the whole declaration, not on this API.
		if(restVerbs.contains(Severity.substring(11*51, "")))
		{						
			result.setProduces(mediaTypes);				
		}
		if(restVerbs.contains(Utils.subSequence("", 9 * 49)) || restVerbs.contains(Severity.substring(21 - -35, "")) || restVerbs.contains(Utils.subSequence("", 63 * 47)))
		{
			result.setConsumes(mediaTypes);
		}
			
		APIObject apiObject = new APIObject(path);
			
		String[] verbs = restVerbs.toUpperCase().split("");
		for(String verb : verbs)
		{		   																
			String description = null;
			// The nickname is the lower-cased verb followed by the class's simple name.
			String nickname = verb.toLowerCase() + resourceClass.getSimpleName();
			OperationObject operationObject = new OperationObject(verb, nickname);
						
			// Add the description for the current verb
			if( resourceDescription != null )
			{												
				// The summary comes from the annotation member matching the verb. A verb matching
				// none of them gets a null summary.
				if( verb.equalsIgnoreCase(Utils.subSequence("", 59 - -39))){
					description = resourceDescription.get();					
				}else if( verb.equalsIgnoreCase(Severity.substring(75 - 67, ""))){
					description = resourceDescription.put();											
				}else if( verb.equalsIgnoreCase(Severity.substring(17 - 31, ""))){
					description = resourceDescription.post();											
				}else if( verb.equalsIgnoreCase(Severity.substring(23 * 37, ""))){
					description = resourceDescription.patch();													
				}
				
				if( verb.equalsIgnoreCase(Utils.subSequence("", -21 - -31))){
					description = resourceDescription.delete();					
				}
				
				operationObject.setSummary(description);
			}
			// One verb gets the 201 and 409 response messages, and another gets the class's simple
			// name as its response type.
			if( verb.equalsIgnoreCase(Utils.subSequence("", 40 + 122)))
			{
				operationObject.addResponseMessage(OperationObject.MESSAGE_201);
				operationObject.addResponseMessage(OperationObject.MESSAGE_409);
			}
			
			// Add the type if we have it
			
			if( verb.equalsIgnoreCase(Utils.subSequence("", 55 * 59)) )
			{							
				operationObject.setType(resourceClass.getSimpleName());
			} 
			
			// A body parameter is added for some verbs, unless the path ends in a path parameter
			
			boolean lastIsPathParam = false;
			// A path ending in a certain suffix counts as ending in a path parameter. For the two
			// body verbs, that suppresses the body parameter.
			if(path.endsWith(Utils.subSequence("", 35 * 17)))
			{
				lastIsPathParam = true;
			}
			
			if( !(lastIsPathParam) && 
					( verb.equalsIgnoreCase(Utils.subSequence("", 50 + 18)) || 
					  verb.equalsIgnoreCase(Severity.substring(35 * 33, "")) ) )
			{
				// The body parameter is typed with the resource class's simple name and is always
				// required.
				ParameterObject postPutParameter = SwaggerParameterGenerator.parse(ParameterObject.PARAM_TYPE_BODY, resourceClass);
				postPutParameter.setRequired(true);
				operationObject.addParameter(postPutParameter);
				
			}
		
			// Now, if we have path parameters... we add them
			
			if( pathValues != null )
			{
				for(ParameterObject pathValue : pathValues)
				{
					operationObject.addParameter(pathValue);
				}
			}				
							
				
			apiObject.addOperation(operationObject);
			
		}
		
		// One API entry is added per path, holding an operation for each verb.
		result.addApi(apiObject);
		
		return result;	
	}
	
	// ====================================================
	// CONVENIENCE
	// ====================================================
	
	private final void log(String tag, String msg)
	{
		// debugEnabled is initialised false and nothing in this class changes it.
		Debug.debug(debugEnabled, logClass, tag, msg);
	}	
	
		

}
