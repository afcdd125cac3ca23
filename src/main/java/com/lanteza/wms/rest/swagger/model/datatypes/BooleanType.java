/*
 * DataType built with the boolean type constant and the given default value.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

public class BooleanType extends DataType
{
	public BooleanType(String defaultValue)
	{
		super(DataType.BOOLEAN_TYPE, defaultValue);
	}
}
