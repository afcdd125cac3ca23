package com.lanteza.wms.stats.database;

/**
 * Opens (creating where needed) and deletes the statistics databases of the machine, the server, vhosts and applications.
 * The databases are answered as raw types: their entry type follows from the method called.
 */
@SuppressWarnings("rawtypes")
public interface IStatsDatabaseManager
{
	/**
	 * Every get method answers a raw IStatsDatabase, and the caller uses it with the entry type
	 * that belongs to that scope.
	 */
	public void setStorageRoot(String storageRoot);

	public boolean isStorageAvailable();

	public IStatsDatabase applicationGetDatabase(String vhostName, String applicationName);

	public IStatsDatabase vhostGetDatabase(String vhostName);

	public IStatsDatabase serverGetDatabase();

	public IStatsDatabase machineGetDatabase();

	public void serverDeleteDatabase();

	public void machineDeleteDatabase();

	public void vhostDeleteDatabase(String vhostName);

	public void applicationDeleteDatabase(String vhostName, String appName);

	public void setDebugLogging(boolean debugLogging);

	public void checkStorage();
}
