/*
 * Holds one Swagger model: an id fixed at construction, the ids of its required properties, and
 * its properties by name in first-insertion order.
 */
package com.lanteza.wms.rest.swagger.model;

import com.lanteza.wms.rest.swagger.model.submodels.PropertyObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Swagger model: its id and its properties by name.
 */
public class ModelsObject
{
	String id = null;
	List<String> required = new ArrayList<String>();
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

	public List<String> getRequired()
	{
		return required;
	}

	public void addRequired(String propertyID)
	{
		// Duplicates are skipped, so calling this twice with the same id leaves it listed once.
		if (!required.contains(propertyID))
			required.add(propertyID);
	}

	public void addProperty(String propertyID, PropertyObject property)
	{
		// A second property under the same id replaces the first and keeps its original position
		// in the map.
		properties.put(propertyID, property);
	}
}
