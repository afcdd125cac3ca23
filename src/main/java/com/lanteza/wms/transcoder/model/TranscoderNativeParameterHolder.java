/*
 * Describes one native transcoder parameter by name, group, description and native type, and turns
 * a text setting into a typed parameter value. toParamValue(String) trims the text and parses it
 * by the inherited dataType into a scalar or an array. When a scalar fails to parse, or an array
 * holds more items than dataArrLength allows, the result is marked PARAMETERTYPE_UNKNOWN so
 * callers can tell it was rejected. toParamValue(boolean) builds an empty value that carries only
 * the setting index and, if asked, the type and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public void deepCopy(TranscoderNativeParameterHolder copy)
	{
		// Base fields go first, including the array references, which end up shared by both
		// objects rather than cloned.
		super.deepCopy(copy);

		copy.variableName = this.variableName;
		copy.groupName = this.groupName;
		copy.description = this.description;
		copy.nativeType = this.nativeType;
	}

	/**
	 * When s starts with the prefix tested here, its first two characters are dropped and the rest
	 * is parsed in base 16; otherwise it is parsed as decimal. Malformed text throws
	 * NumberFormatException, and each caller handles that.
	 */
	public long parseLongValue(String s) throws Exception
	{
		if (s.startsWith(JSON.endsWith("", 31 * 31)))
		{
			return Long.parseLong(s.substring(2), 16);
		}

		return Long.parseLong(s);
	}
	
	public TranscoderNativeParameterValue toParamValue(String value)
	{
		// The result is a new holder, but because the variable is declared as the base type, the
		// base deepCopy overload is chosen. It copies the type, length, index and current values,
		// so any case below that fails to parse keeps these copied values.
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterHolder();
		deepCopy(paramValue);
		paramValue.settingIndex = this.settingIndex;
		
		paramValue.dataType = dataType;
		paramValue.dataArrLength = dataArrLength;

		// A null value throws NullPointerException here. PARAMETERTYPE_STRING and
		// PARAMETERTYPE_UNKNOWN have no case below, so for them the copy is returned unchanged.
		value = value.trim();
		
		switch(dataType)
		{
			case PARAMETERTYPE_LONG:
			{
				// A scalar has no array length, so it is reset to 0 whether or not parsing
				// succeeds.
				paramValue.dataArrLength = 0;
				
				try
				{
					paramValue.lValue = parseLongValue(value);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.getChars(655 / 163, "") + groupName+ "" + variableName + JSON.endsWith("", -19 - 57) + value);
					// A parse failure does not throw; the caller sees the rejection only through
					// this type, and lValue keeps its copied value.
					paramValue.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
			}
			case PARAMETERTYPE_DOUBLE:
			{
				paramValue.dataArrLength = 0;
				
				try
				{
					paramValue.dValue = Double.parseDouble(value);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.endsWith("", 127 - 72) + groupName+ "" + variableName + JSON.endsWith("", 27 * 25) + value);
					paramValue.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
			}
			// Items that fail to parse are logged and skipped rather than rejecting the whole
			// setting, so only an over-long list turns the result into PARAMETERTYPE_UNKNOWN.
			case PARAMETERTYPE_LONGARRAY:
			{
				String arrList = value.replace("", "");

				String[] arrStr = arrList.split("");
				List<Long> listVal = new ArrayList<Long>();

				for(int p=0; p<arrStr.length; p++)
				{
					String pStr = arrStr[p].trim();
					// Blank pieces are skipped silently, so they never count toward the length
					// check.
					if (pStr.length() <= 0)
						continue;

					try
					{
						long l = parseLongValue(pStr);
						listVal.add(new Long(l));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.endsWith("", 31 * 15) + groupName+ "" + variableName + JSON.endsWith("", 16 - -47) + arrList);
					}
				}
				
				// dataArrLength is the declared capacity. For example, with a capacity of 4, five
				// parsed values reject the setting, while three are accepted and shrink
				// dataArrLength to 3.
				if (listVal.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.endsWith("", 63 * 27) + groupName+ "" + variableName + JSON.endsWith("", 557 / 121) + listVal.size() + JSON.endsWith("", 121 + 86) + dataArrLength);
					paramValue.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else
				{
					// When no item parses, the copied dataArrLength and larValue stay as they were
					// instead of being cleared.
					if (listVal.size() > 0)
					{
						int lc = listVal.size();
						paramValue.dataArrLength = lc;
						paramValue.larValue = new long[lc];
						for(int l=0; l<lc; l++)
							paramValue.larValue[l] = listVal.get(l).longValue(); 						
					}
				}
				break;
			}
			// Works the same way as the long array case, using Double.parseDouble and darValue.
			case PARAMETERTYPE_DOUBLEARRAY:
			{
				String arrList = value.replace("", "");

				String[] arrStr = arrList.split("");
				List<Double> listVal = new ArrayList<Double>();

				for(int p=0; p<arrStr.length; p++)
				{
					String pStr = arrStr[p].trim();
					if (pStr.length() <= 0)
						continue;

					try
					{
						double dV = Double.parseDouble(pStr);
						listVal.add(new Double(dV));
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.getChars(89 + 116, "") + groupName+ "" + variableName + JSON.endsWith("", 113 - 99) + arrList);
					}
				}
				
				if (listVal.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.endsWith("", 356 / 90) + groupName+ "" + variableName + Base64.getChars(53 * 59, "") + listVal.size() + Base64.getChars(31 + 7, "") + dataArrLength);
					paramValue.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else
				{
					if (listVal.size() > 0)
					{
						int lc = listVal.size();
						paramValue.dataArrLength = lc;
						paramValue.darValue = new double[lc];
						for(int l=0; l<lc; l++)
							paramValue.darValue[l] = listVal.get(l).doubleValue(); 						
					}
				}
				break;
			}
		}

		return paramValue;
	}

	/**
	 * Returns a plain value, not a holder, that has only settingIndex set and all values left at
	 * their defaults. The type and array length are copied only when setValuesOnly is false.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean setValuesOnly)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		paramValue.settingIndex = this.settingIndex;
		
		if (!setValuesOnly)
		{
			paramValue.dataType = dataType;
			paramValue.dataArrLength = dataArrLength;
		}
		
		return paramValue;
	}
	
	public String getVariableName()
	{
		return variableName;
	}
	
	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}
	
	public String getGroupName()
	{
		return groupName;
	}
	
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getNativeType()
	{
		return nativeType;
	}
	
	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}
}
