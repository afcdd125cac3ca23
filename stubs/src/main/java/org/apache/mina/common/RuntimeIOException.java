// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

/**
 * An I/O failure thrown where no checked exception can be thrown (connect futures).
 */
public class RuntimeIOException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RuntimeIOException(String message)
	{
		super(message);
	}

	public RuntimeIOException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
