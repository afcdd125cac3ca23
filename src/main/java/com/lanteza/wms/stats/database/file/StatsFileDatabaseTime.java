package com.lanteza.wms.stats.database.file;

/**
 * A row of a database level and its time (epoch seconds); -1 when not found.
 */
public class StatsFileDatabaseTime
{
	/**
	 * Both stay -1 until a lookup sets them, so -1 in either field means no matching row was
	 * found.
	 */
	public int row = -1;
	public long time = -1;
}
