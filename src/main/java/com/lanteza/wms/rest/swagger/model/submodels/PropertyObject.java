/*
 * A DataType that also carries a description. The Jackson NON_NULL inclusion leaves the
 * description out of the JSON while it is null.
 */
package com.lanteza.wms.rest.swagger.model.submodels;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;

/**
 * A property of a model: its data type and description.
 */
public class PropertyObject extends DataType
{
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String description = null;

	/**
	 * Sets nothing itself; the description starts null until setDescription is called.
	 */
	public PropertyObject()
	{
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
