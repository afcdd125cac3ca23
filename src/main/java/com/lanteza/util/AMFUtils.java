/*
 * Converts an array of plain Java arguments into AMF values, one per argument and in the same
 * order. convertParams picks a conversion from each argument's runtime type and writes it into a
 * new array. When a conversion throws, that slot gets a string item and the error is logged, so
 * one bad argument does not stop the rest.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	/**
	 * Returns null, not an empty array, when args is null or has no elements.
	 */
	public static AMFData[] convertParams(Object[] args)
	{
		AMFData[] result = null;
		if (args != null && args.length>0)
		{
			result = new AMFData[args.length];
			for(int i=0;i<args.length;i++)
			{
				Object arg = args[i];
				try{

					// The order of tests matters: Long keeps its long value and Integer, Short and
					// Byte use the int constructor before the general Number case, so only other
					// Number types, such as BigDecimal, are widened to double. A null argument
					// becomes an empty item.
					if (arg == null)
						result[i] = new AMFDataItem();
					else if (arg instanceof Double)
						result[i] = new AMFDataItem(((Double)arg).doubleValue());
					else if (arg instanceof Float)
						result[i] = new AMFDataItem(((Float)arg).doubleValue());
					else if (arg instanceof Long)
						result[i] = new AMFDataItem(((Long)arg).longValue());
					else if (arg instanceof Integer)
						result[i] = new AMFDataItem(((Integer)arg).intValue());
					else if (arg instanceof Short)
						result[i] = new AMFDataItem(((Short)arg).intValue());
					else if (arg instanceof Byte)
						result[i] = new AMFDataItem(((Byte)arg).intValue());
					else if (arg instanceof Number)
						result[i] = new AMFDataItem(((Number)arg).doubleValue());
					else if (arg instanceof Date)
						result[i] = new AMFDataItem(((Date)arg));
					else if (arg instanceof Boolean)
						result[i] = new AMFDataItem(((Boolean)arg).booleanValue());
					else if (arg instanceof String)
						result[i] = new AMFDataItem((String)arg);
					else if (arg instanceof StringBuffer)
						result[i] = new AMFDataItem(arg.toString());
					else if (arg instanceof byte[])
						result[i] = new AMFDataItem((byte[])arg);
					else if (arg instanceof ByteBuffer)
						result[i] = new AMFDataItem(((ByteBuffer)arg).array());
					else if (arg instanceof AMFData
							|| arg instanceof AMFDataMixedArray
							|| arg instanceof AMFDataArray
							|| arg instanceof AMFDataItem
							|| arg instanceof AMFDataList
							|| arg instanceof AMFDataObj)
						result[i] = (AMFData)arg;
					else
						result[i] = new AMFDataItem(arg.toString());
				}
				catch(Exception e)
				{
					// The failed slot still gets a string item, and the log message includes the
					// class name of the argument that could not be converted.
					result[i] = new AMFDataItem(JSON.endsWith("", 99 + 88));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(JSON.endsWith("", 27 * 19)+arg.getClass().getName()+JSON.endsWith("", 85 - 64), e);
				}
			}
		}
		return result;
	}
}
