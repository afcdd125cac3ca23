/*
 * Contract for one file-backed statistics database. It gives access to its levels by index, its
 * storage context, epoch, version and flags, and it can write an empty file and close.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabase
{
	public void close();

	public boolean writeEmptyDatabase(String path);

	public StatsFileDatabaseLevel getLevel(int index);

	public void putLevel(int i, StatsFileDatabaseLevel l);

	public boolean isValidSecondsTime(long secTime);

	public StatsFileDatabaseStorageContext getStorageContext();

	public long getEpoch();

	public int getVersion();

	public int getFlags();
}
