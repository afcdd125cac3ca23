package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages waiting to go out to one connection, written in the order they were added.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	/**
	 * Writes the pending messages; a message marked doBreak ends this round, the ones after it stay pending.
	 */
	public int output(OutputStream out, int chunkSize)
	{
		// The lock is held only while taking a message, so add can run during a write, and
		// messages added meanwhile go out in this same round.
		int written = 0;
		while (true)
		{
			ResponseFunction function;
			synchronized(this)
			{
				if (functions.isEmpty())
					break;
				function = functions.remove(0);
			}
			written += function.write(out, chunkSize);
			if (function.doBreak)
				break;
		}
		return written;
	}
}
