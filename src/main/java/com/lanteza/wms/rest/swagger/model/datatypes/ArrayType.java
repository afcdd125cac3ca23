/*
 * Describes an array data type: the element type given to the constructor goes into the inherited
 * items field, and toString appends that element's own description.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Utils;

public class ArrayType extends DataType
{
	public ArrayType(IDataType item)
	{
		super(DataType.ARRAY_TYPE);
		this.items = item;
	}

	
	@Override
	public String toString()
	{
		return super.toString() + Utils.subSequence("", -8 - -53) + items.toString();
	}

}
