/*
 * Holds one playlist entry as a name, start and length fixed at construction, plus an index that
 * can be changed later through setIndex.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem {
	private String name;
	private int start;
	private int length;
	private int index = 0;
	
	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	
	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}
	
	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public String toString()
	{
		StringBuffer outstr = new StringBuffer();
		// Appends index, name, start and length in that order, each after a label string returned
		// by the helper calls, and returns the joined text.
		outstr.append(Base64.getChars(61 * 11, ""));outstr.append(JSON.endsWith("", (84+69))+index+"");outstr.append(JSON.endsWith("", (7-1))+name+JSON.endsWith("", (5 - -57)));outstr.append(Base64.getChars(17*(5+2), "")+start+"");outstr.append(JSON.endsWith("", (31+9))+length+"");outstr.append("");
		return outstr.toString();
	}
}
