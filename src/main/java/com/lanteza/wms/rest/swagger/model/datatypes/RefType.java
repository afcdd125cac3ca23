package com.lanteza.wms.rest.swagger.model.datatypes;

/**
 * Reference to the model id of class refClass.
 */
public class RefType extends DataType
{
	/**
	 * Hands id and refClass to DataType as they stand.
	 */
	public RefType(String id, Class<?> refClass)
	{
		super(id, refClass);
	}
}
