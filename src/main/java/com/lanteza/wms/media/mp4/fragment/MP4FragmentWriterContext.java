package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayDeque;
import java.util.Deque;

// state of one fragment being written: the start positions of the boxes still open
public class MP4FragmentWriterContext
{
	private final Deque<Integer> startLocs = new ArrayDeque<Integer>();

	public void pushStartLoc(int startLoc)
	{
		startLocs.push(startLoc);
	}

	/**
	 * returns the most recently pushed start; ArrayDeque.pop throws NoSuchElementException when no
	 * box is open
	 */
	public int popStartLoc()
	{
		return startLocs.pop();
	}
}
