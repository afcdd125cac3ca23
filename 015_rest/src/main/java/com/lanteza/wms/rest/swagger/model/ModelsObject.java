package com.lanteza.wms.rest.swagger.model;

import com.lanteza.wms.rest.swagger.model.submodels.PropertyObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Swagger model: its id and its properties by name.
 */
public class ModelsObject
{
	String id = null;
	Map<String, PropertyObject> properties = new LinkedHashMap<String, PropertyObject>();

	public ModelsObject(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public Map<String, PropertyObject> getProperties()
	{
		return properties;
	}
}
