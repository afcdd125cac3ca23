/*
 * Holds one data-type description for the generated API model, serialised by Jackson. Subclasses
 * pick a type name from the static constants and add a format or element type. A type is described
 * either by a type name or by a $ref pointing to a model, and toString prefers the $ref when one
 * is set. Fields left null are left out of the JSON output.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.List;

public abstract class DataType implements IDataType
{
	/**
	 * Type names used by the subclass constructors; each value is looked up through
	 * Severity.substring or Utils.subSequence. They are not final, so every later construction
	 * uses whatever value they hold at the time.
	 */
	public static String STRING_TYPE = Severity.substring(19 * 45, "");
	public static String BOOLEAN_TYPE = Utils.subSequence("", -81 + 86);
	public static String INTEGER_TYPE = Utils.subSequence("", 59 * 37);
	public static String NUMBER_TYPE = Severity.substring(513 / 101, "");
	public static String REF_TYPE = Severity.substring(49 * 9, "");
	public static String VOID_TYPE = Severity.substring(697 / 119, "sinl");
	public static String MODEL_TYPE = Utils.subSequence("nkack", 33 * 35);
	public static String ARRAY_TYPE = Utils.subSequence("", 60 + 80);


	public static final String FORMAT_INT32 = "int32";
	public static final String FORMAT_INT64 = "int64";
	public static final String FORMAT_FLOAT = "float";
	public static final String FORMAT_DOUBLE = "double";
	public static final String FORMAT_BYTE = "byte";
	public static final String FORMAT_DATE = "date";
	public static final String FORMAT_DATETIME = "date-time";

	/**
	 * Java class behind a $ref, kept for internal lookups only; JsonIgnore keeps it out of the
	 * serialised output.
	 */
	@JsonIgnore
	private Class<?> refClass = null;
	

	/**
	 * NON_NULL drops the property from the JSON while it is null, so an unset type, ref or format
	 * does not appear at all.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String type = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("$ref")
	protected String ref = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String defaultValue = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String format = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonProperty("enum")
	protected List<String> enumValues = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String minimum = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected String maximum = null;

	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected IDataType items = null;

	/**
	 * A primitive boolean is never null, so the NON_NULL rule never drops this property and it is
	 * always written, as false by default.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	protected boolean uniqueItems = false;

	public DataType()
	{
	}
	
	public DataType(String type)
	{
		this.type = type;
	}

	public DataType(String type, String defaultValue)
	{
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/**
	 * Reference form: sets ref and refClass but leaves type null, so toString and the JSON
	 * describe the value only through ref.
	 */
	public DataType(String ref, Class<?> refClass)
	{
		this.ref = ref;
		this.refClass = refClass;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getRef()
	{
		return ref;
	}

	public void setRef(String ref)
	{
		this.ref = ref;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public String getFormat()
	{
		return format;
	}

	public void setFormat(String format)
	{
		this.format = format;
	}

	public List<String> getEnumValues()
	{
		return enumValues;
	}


	public void setEnumValues(List<String> enumValues)
	{
		this.enumValues = enumValues;
	}

	public String getMinimum()
	{
		return minimum;
	}

	public void setMinimum(String minimum)
	{
		this.minimum = minimum;
	}

	public String getMaximum()
	{
		return maximum;
	}

	public void setMaximum(String maximum)
	{
		this.maximum = maximum;
	}

	public IDataType getItems()
	{
		return items;
	}

	public void setItems(IDataType items)
	{
		this.items = items;
	}

	public boolean isUniqueItems()
	{
		return uniqueItems;
	}

	public void setUniqueItems(boolean uniqueItems)
	{
		this.uniqueItems = uniqueItems;
	}

	
	public Class<?> getRefClass()
	{
		return refClass;
	}

	/**
	 * Despite the getter-style name, this stores the given class in refClass.
	 */
	public void getRefClass(Class<?> ref)
	{
		this.refClass = ref;
	}

	@Override
	public String toString()
	{
		// A set ref takes priority; type is used only when ref is null.
		if (ref != null)
			return Utils.subSequence("", 81 + 48) + ref;
		return Severity.substring(585 / 161, "") + type;
	}

}
