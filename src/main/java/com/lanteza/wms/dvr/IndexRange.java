/*
 * Holds an inclusive range of integer indexes. The range is empty when the start is negative or
 * the start is past the end, and the no-argument constructor builds such an empty range.
 * Intersection combines two ranges into a new one.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class IndexRange
{
	@SuppressWarnings("unused")
	private final static Class<IndexRange> logClass = IndexRange.class;
	
	private int startIndex = -1;
	private int endIndex = -1;
	
	public IndexRange()
	{
		startIndex = -1;
		endIndex = -1;
	}
	
	/*
	 * Returns true if the input integer is within the STARTINCLUDED -> ENDINCLUDED index range.
	 */
	public boolean isInRange(int index)
	{
		if (isEmpty())
			return false;
		
		if (index < startIndex || index > endIndex)
			return false;
		
		return true;
	}
	
	/**
	 * An end smaller than the start is raised to the start, so (5, 2) becomes the single index 5.
	 */
	public IndexRange(int si, int ei)
	{
		startIndex = si;
		if (ei < startIndex)
			ei = startIndex;
		endIndex = ei;
	}
	
	public static IndexRange intersection(IndexRange range1, IndexRange range2)
	{
		if (range1.isEmpty() || range2.isEmpty())
			return new IndexRange();
		
		// The overlap runs from the larger start to the smaller end. For example, [2,8] and [5,12]
		// give [5,8], while [2,4] and [6,9] give an empty range.
		int is = Math.max(range1.getStartIndex(),range2.getStartIndex());
		int ie = Math.min(range1.getEndIndex(),range2.getEndIndex());
		if (is > ie)
			return new IndexRange();
		return new IndexRange(is, ie);
	}
	
	public boolean isEmpty()
	{
		if (startIndex < 0)
			return true;
		if (startIndex > endIndex)
			return true;
		
		return false;
	}		

	public int getStartIndex()
	{
		return startIndex;
	}
	
	public int getEndIndex()
	{
		return endIndex;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.getChars(335 / 63, ""), Base64.getChars(45 * 25, ""), startIndex, endIndex);
	}
}
