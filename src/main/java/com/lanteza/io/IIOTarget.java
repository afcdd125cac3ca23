package com.lanteza.io;

/**
 * Does the input/output of an IO request on a thread of the IO scheduler.
 */
public interface IIOTarget
{
	/**
	 * IORequest.run calls this between setting state 2 and resetting it to 0.
	 */
	public void executeIORequest();
}
