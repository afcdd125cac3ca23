/*
 * DataType built with the string type constant and the given default value.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

public class StringType extends DataType
{
	public StringType(String defaultValue)
	{
		super(DataType.STRING_TYPE, defaultValue);
	}
}
