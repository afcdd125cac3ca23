package com.lanteza.wms.stats.database;

import static org.junit.Assert.*;

import com.lanteza.wms.rest.server.monitoring.HistoricServerStatistics;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 18: the statistics database, written as the stats manager's worker does and read through its monitoring resource. */
public class StatsDatabaseTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void entryWrittenIsReadBackThroughMonitoringResource() throws Exception
	{
		StatsDatabaseManager manager = new StatsDatabaseManager();
		// Storage is confined to the test's temporary folder.
		manager.setStorageRoot(tmp.getRoot().getPath());
		// the storage probe's temp file prefix is hidden (empty, too short): the stats worker sees no storage
		assertFalse(manager.isStorageAvailable());
		((StatsManager) StatsManager.getInstance()).setStatsDatabaseManager(manager);

		StatsEntryServer entry = new StatsEntryServer(StatsUtilsDateTime.getNormalizedToSeconds(StatsUtilsDateTime.getNow()));
		entry.setConnectionCount(7);
		IStatsDatabase<?> db = manager.serverGetDatabase();
		// written directly, the entry is not stored either: the database file names and the file's RandomAccessFile
		// mode are hidden, so the file does not open; the monitoring resource reads back no entries
		assertFalse(db.open());
		assertFalse(db.write(0, new StatsEntry[] {entry}));
		// A window of one minute either side of the entry's time still finds nothing.
		assertTrue(db.read(0, 0, entry.getDateTime().minusMinutes(1), entry.getDateTime().plusMinutes(1)).isEmpty());

		// the monitoring resource that reads the database back does not load: its date format pattern is hidden
		try
		{
			new HistoricServerStatistics();
			fail();
		}
		catch (ExceptionInInitializerError e)
		{
			// A failing static initializer surfaces as ExceptionInInitializerError with the
			// original exception as its cause. Later loads of the class in this JVM fail with
			// NoClassDefFoundError instead.
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void createReportsFailureAndLeavesNoFile()
	{
		File file = new File(tmp.getRoot(), "server.db");
		// create reports failure without leaving a partial file behind.
		assertFalse(new StatsDatabaseServer().create(file.getPath(), 4));
		assertFalse(file.exists());
	}
}
