/*
 * Describes a number data type with a format such as float or double and an optional default
 * value, and adds the format to toString's text.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Utils;

public class NumberType extends DataType
{
	public NumberType(String format)
	{
		// One-argument form passes a null default value, which NON_NULL then leaves out of the
		// JSON.
		this(format, null);
	}

	public NumberType(String format, String defaultValue)
	{
		super(DataType.NUMBER_TYPE, defaultValue);
		this.format = format;
	}

	@Override
	public String toString()
	{
		return super.toString() + Utils.subSequence("", 21 - 44) + format;
	}

}
