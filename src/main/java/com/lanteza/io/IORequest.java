package com.lanteza.io;

/**
 * Runs its target's IO on a scheduler thread. Its state (0 idle, 1 scheduled, 2 running) is read and changed
 * under the request's lock; threads waiting on the request are woken when the IO is done.
 */
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public void run()
	{
		// Set under the lock before the IO starts, so getState() reports running.
		setState(2);
		try
		{
			target.executeIORequest();
		}
		finally
		{
			// Even if the IO throws, the state returns to 0 and waiters are woken, so no thread
			// waits forever.
			synchronized(this)
			{
				state = 0;
				notifyAll();
			}
		}
	}
}
