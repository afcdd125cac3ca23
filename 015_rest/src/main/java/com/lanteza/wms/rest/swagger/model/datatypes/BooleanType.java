package com.lanteza.wms.rest.swagger.model.datatypes;

import java.util.ArrayList;
import java.util.Arrays;

public class BooleanType extends DataType
{
	/** enumValues: the allowed values separated by commas, or null. */
	public BooleanType(String enumValues)
	{
		super(DataType.BOOLEAN_TYPE);
		if (enumValues != null && !enumValues.isEmpty())
			this.enumValues = new ArrayList<String>(Arrays.asList(enumValues.split(",")));
	}
}
