package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.submodels.PropertyObject;

import java.lang.reflect.Field;

/**
 * Makes the model property of a field from its data type.
 */
public class SwaggerPropertyGenerator
{
	/** The property of field, with defaultValue handed to its data type; null when the field's type gives none. */
	public static PropertyObject getProperty(Field field, String defaultValue)
	{
		IDataType dataType = SwaggerDataTypeGenerator.getDataType(field, defaultValue);
		// Only DataType results can be copied. Any other IDataType, or a field with no type, gives
		// null.
		if (!(dataType instanceof DataType))
			return null;
		DataType source = (DataType) dataType;
		PropertyObject property = new PropertyObject();
		// Every DataType attribute is copied, so the property serializes like its type.
		property.setType(source.getType());
		property.setRef(source.getRef());
		property.getRefClass(source.getRefClass());
		property.setDefaultValue(source.getDefaultValue());
		property.setFormat(source.getFormat());
		property.setEnumValues(source.getEnumValues());
		property.setMinimum(source.getMinimum());
		property.setMaximum(source.getMaximum());
		property.setItems(source.getItems());
		property.setUniqueItems(source.isUniqueItems());
		return property;
	}
}
