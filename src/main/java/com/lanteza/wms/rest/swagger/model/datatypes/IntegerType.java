/*
 * Describes an integer data type with a format such as int32 or int64 and an optional default
 * value, and adds the format to toString's text.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Utils;

public class IntegerType extends DataType
{
	public IntegerType(String format)
	{
		// One-argument form passes a null default value, which NON_NULL then leaves out of the
		// JSON.
		this(format, null);
	}

	public IntegerType(String format, String defaultValue)
	{
		super(DataType.INTEGER_TYPE, defaultValue);
		this.format = format;
	}

	@Override
	public String toString()
	{
		return super.toString() + Utils.subSequence("", 36 - 22) + format;
	}

}
