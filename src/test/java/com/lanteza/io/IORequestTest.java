/*
 * Checks that an IORequest handed to a two-thread IOScheduler runs its task exactly once and that
 * a thread waiting on the request sees state 0 afterwards.
 */
package com.lanteza.io;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class IORequestTest
{
	// the read-ahead protocol of the scheduled file reader: scheduled (1), running (2), done (0) with waiters woken
	@Test(timeout = 10000)
	public void runsOnTheSchedulerAndWakesTheWaiter() throws InterruptedException
	{
		IOScheduler scheduler = new IOScheduler();
		scheduler.init(2);
		AtomicInteger reads = new AtomicInteger();
		IORequest request = new IORequest(() -> reads.incrementAndGet());
		try
		{
			// Executing while holding the request's monitor lets the test reach wait() before any
			// notify on that monitor can be delivered.
			synchronized(request)
			{
				scheduler.execute(request);
				assertEquals(1, request.getState());
				// Rechecking the state after each wake-up keeps a spurious wake-up from ending the
				// wait early.
				while (request.getState() != 0)
					request.wait();
			}
			assertEquals(1, reads.get());
		}
		finally
		{
			// Terminating in finally stops the scheduler's threads even when an assertion fails.
			scheduler.terminate();
		}
	}
}
