package com.lanteza.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A pool of at most maxSize objects made by a factory: acquire takes an idle one (or makes one while
 * fewer than maxSize exist, or waits for one to be released); release gives it back.
 */
public class GenericPool<T>
{
	/**
	 * acquire and release both lock on this pool; wait and notify use the same monitor.
	 */
	private IGenericPoolFactory<? extends T> factory = null;
	private int maxSize = 0;
	private Deque<T> idle = new ArrayDeque<T>();
	private int createdCount = 0;
	private int activeCount = 0;
	private int waitingCount = 0;

	public GenericPool(IGenericPoolFactory<? extends T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	public T acquire() throws InterruptedException
	{
		synchronized(this)
		{
			// A loop, not an if, so a woken thread re-checks: another acquirer may have taken the
			// slot.
			while (idle.isEmpty() && createdCount >= maxSize)
			{
				waitingCount++;
				try
				{
					wait();
				}
				finally
				{
					waitingCount--;
				}
			}
			activeCount++;
			if (!idle.isEmpty())
				return idle.pop();
			// The slot is reserved under the lock but the object is built outside it, so slow
			// creation does not block release.
			createdCount++;
		}
		try
		{
			return factory.createObject();
		}
		catch (RuntimeException e)
		{
			synchronized(this)
			{
				// A failed create gives its slot back and wakes one waiter to use it.
				createdCount--;
				activeCount--;
				notify();
			}
			throw e;
		}
	}

	public synchronized void release(T obj)
	{
		activeCount--;
		// push and pop make reuse last-in first-out.
		idle.push(obj);
		notify();
	}

	public synchronized int getActiveCount()
	{
		return activeCount;
	}

	public synchronized int getWaitingCount()
	{
		return waitingCount;
	}

	public int getMaxSize()
	{
		return maxSize;
	}
}
