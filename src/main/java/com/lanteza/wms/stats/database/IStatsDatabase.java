package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A statistics database file of entries of type T, in levels of seconds, minutes, hours and days.
 */
public interface IStatsDatabase<T extends StatsEntry>
{
	public String getFilename();

	public void setFilename(String filename);

	public boolean create(String filename, int fieldCount);

	public boolean open();

	/**
	 * Level index 0 to 3 picks seconds, minutes, hours or days. The implementation accepts a null
	 * dateTimeEnd and then reads up to the last row.
	 */
	public List<T> read(int levelIndex, int tableIndex, DateTime dateTimeStart, DateTime dateTimeEnd);

	public boolean write(int levelIndex, StatsEntry[] statsDataArray);

	public boolean delete(int levelIndex, DateTime dateTime);

	public void close();

	public void setDebugLogging(boolean debugLogging);

	public int getRefCount();

	public void dumpDebug();
}
