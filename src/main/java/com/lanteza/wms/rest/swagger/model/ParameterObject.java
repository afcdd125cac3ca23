/*
 * Describes one parameter of a Swagger operation for Jackson. It holds a name, a kind taken from
 * the PARAM_TYPE constants, a type and format, and an optional description and flags. It extends
 * DataType but keeps its own type and format fields and overrides their accessors. Those getters
 * therefore return this class's values, which start null whatever the DataType constructor
 * received.
 */
package com.lanteza.wms.rest.swagger.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;

public class ParameterObject extends DataType
{
	public static String PARAM_TYPE_PATH = Severity.substring(71 + 14, "%7#0");
	public static String PARAM_TYPE_QUERY = Utils.subSequence("adwam", 46 - 30);
	public static String PARAM_TYPE_BODY = Utils.subSequence("", 1119 / 209);
	public static String PARAM_TYPE_HEADER = Utils.subSequence("", 61 * 17);
	public static String PARAM_TYPE_FORM = Utils.subSequence("ciue", 927 / 156);
	//
	
	String type = null;
	String name = null;
	String paramType = null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	String description = null;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	boolean required = false;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	boolean allowMultiple = false;
	@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
	String format = null;

	
	/**
	 * Uses name as both the paramType and the name.
	 */
	public ParameterObject(String name)
	{
		this(name, name);
	}
	
	/**
	 * paramType goes both to the DataType constructor and to this class's own field. type and
	 * format stay null until their setters are called.
	 */
	public ParameterObject(String paramType, String name)
	{
		super(paramType);	// initialise the dataType members of the baseClass
		this.paramType = paramType;
		this.name = name;
	}
	
	/**
	 * Returns this class's field, not anything stored by DataType.
	 */
	@Override
	public String getType(){
		return type;
	}

	@Override
	public void setType(String type){
		this.type=type;
	}

	@Override
	public String getFormat()
	{
		return format;
	}

	@Override
	public void setFormat(String format)
	{
		this.format = format;
	}

	public String getParamType(){
		return paramType;
	}
	
	public void setParamType(String paramType){
		this.paramType=paramType;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name=name;
	}
	
	public String getDescription(){
		return description;
	}
	
	public void setDescription(String description){
		this.description=description;
	}
	
	public boolean isRequired(){
		return required;
	}
	
	public void setRequired(boolean required){
		this.required=required;
	}
	
	public boolean isAllowMultiple(){
		return allowMultiple;
	}
	
	public void setAllowMultiple(boolean allowMultiple){
		this.allowMultiple=allowMultiple;
	}
}//end ParameterObject class
