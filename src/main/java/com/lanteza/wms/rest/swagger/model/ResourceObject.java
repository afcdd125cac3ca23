package com.lanteza.wms.rest.swagger.model;

/**
 * Entry of the resource listing: the path of an API declaration and its description.
 */
public class ResourceObject
{
	String path = null;
	String description = null;

	/**
	 * path and description are fixed here, since the class has no setters.
	 */
	public ResourceObject(String path, String description)
	{
		this.path = path;
		this.description = description;
	}

	public String getPath()
	{
		return path;
	}

	public String getDescription()
	{
		return description;
	}
}
