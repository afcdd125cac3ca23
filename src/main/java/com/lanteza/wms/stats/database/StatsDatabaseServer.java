/*
 * Statistics database for server entries; the constructor only sets className for the inherited
 * StatsDatabase code.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryServer;

public class StatsDatabaseServer extends StatsDatabase<StatsEntryServer>
{
	public StatsDatabaseServer()
	{
		className = Utils.subSequence("\r:27'1", 34 + 60);
	}
}
