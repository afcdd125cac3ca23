/*
 * Statistics manager contract: enabled check, database manager access, debug logging and stopping.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.stats.database.IStatsDatabaseManager;

public interface IStatsManager
{
	public boolean isEnabled();

	public IStatsDatabaseManager getStatsDatabaseManager();

	public void setDebugLogging(boolean enabled);

	public void stopManager();
}
