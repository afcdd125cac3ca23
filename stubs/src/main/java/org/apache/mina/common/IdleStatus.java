// Stand-in for the Apache MINA 1.x network library, written for this project from its callers.
package org.apache.mina.common;

/**
 * Which side of a session has been idle: reading, writing or both.
 */
public class IdleStatus
{
	public static final IdleStatus READER_IDLE = new IdleStatus("reader idle", 0);
	public static final IdleStatus WRITER_IDLE = new IdleStatus("writer idle", 1);
	public static final IdleStatus BOTH_IDLE = new IdleStatus("both idle", 2);

	private final String name;
	private final int index;

	private IdleStatus(String name, int index)
	{
		this.name = name;
		this.index = index;
	}

	/** Position of this status in per-status arrays (0..2). */
	public int index()
	{
		return index;
	}

	public String toString()
	{
		return name;
	}
}
