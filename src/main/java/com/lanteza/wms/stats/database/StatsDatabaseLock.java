package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.database.file.IStatsFileDatabase;

/**
 * The shared open file database of one statistics file and the count of its users.
 */
public class StatsDatabaseLock
{
	private IStatsFileDatabase db = null;
	private int refCount = 0;

	public IStatsFileDatabase getDb()
	{
		return db;
	}

	public void setDb(IStatsFileDatabase db)
	{
		this.db = db;
	}

	public int getRefCount()
	{
		return refCount;
	}

	/**
	 * Both return the new count; nothing here keeps it from going below zero.
	 */
	public int incrementRefcount()
	{
		return ++refCount;
	}

	public int decrementRefCount()
	{
		return --refCount;
	}
}
