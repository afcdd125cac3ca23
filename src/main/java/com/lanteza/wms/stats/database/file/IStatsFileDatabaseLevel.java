/*
 * Contract for one level of a file statistics database. Rows are keyed by a time in seconds, with
 * lookups of the first, last, row-indexed or searched time into a caller-supplied time object. It
 * supports raw row reads per table, int row writes and deletion. A row count limit, field, table
 * and bytes-per-field counts, a time increment and a time index factor set the level's shape.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabaseLevel
{
	public int getLevelIndex();

	public void dropIndexData();

	public boolean findTime(long secondsTime, StatsFileDatabaseTime databaseTime);

	public boolean getFirstTime(StatsFileDatabaseTime databaseTime);

	public long getLastWriteTime();

	public boolean deleteRowsAll();

	public boolean deleteRows(int rowsLeft);

	public boolean getLastTime(StatsFileDatabaseTime databaseTime);

	public boolean getTime(int row, StatsFileDatabaseTime databaseTime);

	public int getTimes(int startRow, int rows, long[] times);

	public int getRowStorageSize();

	/**
	 * Copies the rows into the caller's buffer, starting at rowDataOffset.
	 */
	public boolean readRows(int tableNumber, int startRow, int count, byte[] rowData, int rowDataOffset);

	public boolean writeRow(long secondsTime, int[] data);

	/**
	 * Takes a two-dimensional array, unlike the single int array above.
	 */
	public boolean writeRow(long secondsTime, int[][] data);

	public int getRowCountMax();

	public void setRowCountMax(int asRowCount);

	public int getFieldCount();

	public void setFieldCount(int asFieldCount);

	public int getTableCount();

	public void setTableCount(int asTableCount);

	public int getBytesPerField();

	public void setBytesPerField(int asBytesPerField);

	public int getTimeIncrement();

	public void setTimeIncrement(int asTimeIncrement);

	public int getTimeIndexFactor();

	public void setTimeIndexFactor(int asTimeIndexFactor);

	public int getRowCountCurrent();

	public int getVersion();

	public int getFlags();
}
