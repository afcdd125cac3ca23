/*
 * One statistics row: a date/time and an int array of field values, with the field count taken
 * from the array length. The Jackson annotation turns off auto-detection of fields, getters,
 * setters and creators.
 */
package com.lanteza.wms.stats.entry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import org.joda.time.DateTime;

/**
 * One row of a statistics table: its date/time and its field values. The subclasses name the fields.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, creatorVisibility = Visibility.NONE)
public class StatsEntry
{
	protected DateTime dateTime = null;
	/**
	 * An empty array, so getFieldCount returns 0 before data is set.
	 */
	protected int[] data = new int[0];

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public int[] getFieldData()
	{
		return data;
	}

	public void setFieldData(int[] fieldData)
	{
		// Stores the given array itself, so later changes made by the caller show here.
		this.data = fieldData;
	}

	public int getFieldCount()
	{
		return data.length;
	}

	@Override
	public String toString()
	{
		// For example, a new entry prints "dateTime=null data=[]".
		return "dateTime=" + dateTime + " data=" + java.util.Arrays.toString(data);
	}
}
