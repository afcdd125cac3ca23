package com.lanteza.wms.rest.swagger.model.datatypes;

import java.util.ArrayList;
import java.util.Arrays;

public class StringType extends DataType
{
	/** enumValues: the allowed values separated by commas, or null. */
	public StringType(String enumValues)
	{
		super(DataType.STRING_TYPE);
		if (enumValues != null && !enumValues.isEmpty())
			this.enumValues = new ArrayList<String>(Arrays.asList(enumValues.split(",")));
	}
}
