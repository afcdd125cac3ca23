package com.lanteza.wms.rest.swagger.model.datatypes;

/**
 * A Swagger data type: a primitive, a reference to a model or an array of items.
 */
public interface IDataType
{
	public String getType();

	public String getRef();

	/**
	 * Java class whose model getRef names, for reference types.
	 */
	public Class<?> getRefClass();
}
