package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one AMF read: the current object encoding (0: AMF0, 3: AMF3), the reference tables of AMF0
 * (objects) and AMF3 (objects, strings, traits), and a header read ahead of the reader of a complex type.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<AMFData> objects0 = new ArrayList<AMFData>();
	private List<AMFData> objects3 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<Object[]> traits = new ArrayList<Object[]>();
	private boolean intDataSet = false;
	private int intData = 0;

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	/**
	 * AMF0 and AMF3 references are counted separately. The table used depends on the encoding at
	 * the time of the call.
	 */
	public void addObject(AMFData obj)
	{
		(isAMF0() ? objects0 : objects3).add(obj);
	}

	public AMFData getObject(int index)
	{
		return (isAMF0() ? objects0 : objects3).get(index);
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		return strings.get(index);
	}

	/**
	 * Traits of an AMF3 object: { class name, dynamic flag, sealed member names }.
	 */
	public void addTraits(Object[] trait)
	{
		traits.add(trait);
	}

	/**
	 * An index out of range throws from List.get.
	 */
	public Object[] getTraits(int index)
	{
		return traits.get(index);
	}

	public void setIntData(int intData)
	{
		this.intData = intData;
		this.intDataSet = true;
	}

	public boolean isIntData()
	{
		return intDataSet;
	}

	/**
	 * Hands the header out once. The flag is cleared so that the next reader reads its own header.
	 */
	public int clearIntData()
	{
		intDataSet = false;
		return intData;
	}
}
