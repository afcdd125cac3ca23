package com.lanteza.io;

/**
 * A request run by the IO scheduler. State: 0 idle, 1 scheduled, 2 running.
 */
public interface IIORequest
{
	public void setState(int state);
}
