/*
 * Collects machine, server, virtual host and application statistics on one daemon scheduler thread
 * every five seconds, aligned to wall-clock boundaries, and stores them through a stats database
 * manager. Each collection pass builds one entry per source and adds it to a shared pending list.
 * The first add made while no worker is scheduled submits a StatsManagerWorker to the server's
 * handler thread pool. The worker drains the list, writes each entry to level 0 of the database
 * matching its entry type, and then calls rollup to fold min, max and average values up through
 * levels 1 to 3. startManager must run first, since it sets the database manager, thread pool and
 * scheduler that run and addEntry use.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.machine.monitoring.CurrentMachineStatistics;
import com.lanteza.wms.rest.server.monitoring.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class StatsManager implements IStatsManager, Runnable
{
	/**
	 * True only between a startManager call with monitoring enabled and stopManager. run checks
	 * it, so a pass that was already scheduled does nothing after a stop; isEnabled reports it.
	 */
	private boolean running = false;
	private IServer server = null;
	private IStatsDatabaseManager statsDatabaseManager = null;
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> scheduledTask = null;

	/**
	 * Created lazily by getInstance and never reset, so a restart after stopManager reuses the
	 * same object and its scheduler.
	 */
	private static IStatsManager instance = null;

	private boolean debugLogging = false;
	private ThreadPool handlerThreadPool = null;
	/**
	 * Guarded by synchronizing on the list itself. Collectors append at the end and the worker
	 * removes from index 0, so entries are written in the order they were collected.
	 */
	private List<StatsEntry> pendingEntries = new ArrayList<StatsEntry>();
	/**
	 * Set in addEntry under the pendingEntries lock and cleared by the worker when it exits, so
	 * that later adds can submit a new worker.
	 */
	private boolean workerScheduled = false;

	public static IStatsManager getInstance()
	{
		WMSLoggerFactory.getLogger(null).debug(Utils.subSequence("", -2 - -18));

		if (instance == null)
			instance = new StatsManager();
		return instance;
	}
	
	public void startManager(IServer server)
	{
		// Configuration is reloaded on every call, so calling this again while running still
		// refreshes both debug flags, even though the scheduling block below is skipped.
		MonitoringConfig monitoringConfig = new MonitoringConfig();
		monitoringConfig.loadObject();

		if (!running)
		{
			this.server = server;

			if (statsDatabaseManager == null)
			{
				statsDatabaseManager = new StatsDatabaseManager();
			}
			
			handlerThreadPool = server.getHandlerThreadPool();

			// The scheduler survives stopManager, so a restart reuses the same single thread
			// instead of creating another.
			if (scheduler == null)
			{
        		ThreadFactory threadFactory = new ThreadFactory() 
        		{
        			public Thread newThread(Runnable r) 
        			{
        				final Thread thread = Executors.defaultThreadFactory().newThread(r);
        				// Daemon threads keep a pending collection from holding the JVM open at
        				// exit.
        				thread.setDaemon(true);
        				thread.setName(Severity.substring(1636 / 252, ""));
        				return thread;
        			}
      			};
      			
				scheduler = Executors.newScheduledThreadPool(1, threadFactory);
			}

			// With monitoring disabled, nothing is scheduled and running stays false, although the
			// database manager, thread pool and scheduler are still set up.
			if (monitoringConfig.isEnabled())
			{
				// The first pass fires at the next 5-second boundary. run then reschedules itself,
				// giving a chain of one-shot tasks whose delay is recomputed against the clock
				// each time, instead of a fixed-rate schedule.
				scheduledTask = scheduler.schedule(this, getMillisToNextInterval(), TimeUnit.MILLISECONDS);
				running = true;
			}
		}
		
		statsDatabaseManager.setDebugLogging(monitoringConfig.isStatsDatabaseManagerDebugEnabled());
		setDebugLogging(monitoringConfig.isStatsManagerDebugEnabled());

		logInfo(Severity.substring(104 + 35, "")+monitoringConfig.isEnabled());
	}

	public void stopManager()
	{
		if (running)
		{
			running = false;
			if (scheduledTask != null)
			{
				// If a pass is already running, it may still reschedule itself at its end, but
				// that next pass sees running as false and returns without rescheduling.
				scheduledTask.cancel(true);
				scheduledTask = null;
			}
			logInfo(Severity.substring(115 + 83, ""));
		}
	}

	public void setStatsDatabaseManager(IStatsDatabaseManager statsDatabaseManager)
	{
		this.statsDatabaseManager = statsDatabaseManager;
	}

	public IStatsDatabaseManager getStatsDatabaseManager()
	{
		return statsDatabaseManager;
	}

	@SuppressWarnings("unchecked")
	public void run()
	{
		// Returning here also ends the self-rescheduling chain.
		if (!running)
		{
			logError(Severity.substring(-39 - 27, ""));
			return;
		}
		
		// When storage is unavailable, collection is skipped but the next pass is still scheduled
		// at the end of run, so collection resumes once storage is back.
		if (statsDatabaseManager.isStorageAvailable())
		{
			// Every entry of this pass shares one timestamp truncated to whole seconds, so the
			// machine, server, vhost and application rows from the same pass line up.
			DateTime now = StatsUtilsDateTime.getNow();
			
			// normalize current time to seconds
			DateTime currentDateTime = StatsUtilsDateTime.getNormalizedToSeconds(now);
			
			// collect machine stats
			collectMachineStats(currentDateTime);
			
			// collect server stats
			collectServerStats(currentDateTime);
							
			// collect vhost stats
			for (String vhostName : (List<String>)(List<?>)VHostSingleton.getVHostNames())
			{
				// A listed name may have no instance; such vhosts are skipped along with all their
				// applications.
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
					continue;

				// collect vhost stats
				collectVHostStats(currentDateTime, vhost);
				
				// collect application stats
				for (String appName : (List<String>)(List<?>)vhost.getApplicationFolderNames())
				{

					IApplication application = null;
					// An application that has a folder but is not loaded gets a new Application
					// built from the folder name and vhost, so it still produces a row each pass.
					if (vhost.isApplicationLoaded(appName))
					{
						application = vhost.getApplication(appName);
					}
					else
					{
						application = new Application(appName, vhost);
					}
					if (application == null)
						continue;

					collectApplicationStats(currentDateTime, vhostName, application);
				}
			}
		}
		
		// schedule next stats collection
		scheduledTask = scheduler.schedule(this, getMillisToNextInterval(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Collect Machine stats
	 */
	private final void collectMachineStats(DateTime currentInterval)
	{
		// Disk and memory figures are divided by 1,048,576 and truncated to int, e.g.
		// 5,368,709,120 becomes 5120. CPU usage is the user CPU value as loaded.
		StatsEntryMachine entry = new StatsEntryMachine();
		entry.setDateTime(currentInterval);

		CurrentMachineStatistics currentMachineStatistics = new CurrentMachineStatistics();
		currentMachineStatistics.loadObject();
		
		entry.setCPUUsage(currentMachineStatistics.getCpuUser());
		
		entry.setDiskUsage((int)(currentMachineStatistics.getDiskUsed()/(1024*1024)));
		
		entry.setMemoryUsage((int)(currentMachineStatistics.getMemoryUsed()/(1024*1024)));
		
		addEntry(entry);
	}

	/**
	 * Collect Application stats
	 */
	private final void collectApplicationStats(DateTime currentInterval, String vhostName, IApplication application)
	{
		StatsEntryApplication applicationEntry = new StatsEntryApplication();
		applicationEntry.setVHost(vhostName);

		applicationEntry.setApplicationName(application.getName());
		applicationEntry.setDateTime(currentInterval);

		// Byte rates are divided by 1024.0 and truncated toward zero, e.g. a rate of 2,560 gives 2
		// and a rate of 1,000 gives 0.
		applicationEntry.setBandwidthIn((int)(application.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0));
		applicationEntry.setBandwidthOut((int)(application.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0));
		// Each protocol setter reads its own connection counter index, 0 through 6, and casts the
		// current count to int.
		applicationEntry.setCupertinoConnectionCount((int)application.getConnectionCounter(2).getCurrent());
		applicationEntry.setMPEGDashConnectionCount((int)application.getConnectionCounter(6).getCurrent());
		applicationEntry.setSanJoseConnectionCount((int)application.getConnectionCounter(4).getCurrent());
		applicationEntry.setSmoothConnectionCount((int)application.getConnectionCounter(3).getCurrent());
		applicationEntry.setRTMPConnectionCount((int)application.getConnectionCounter(0).getCurrent());
		applicationEntry.setRTSPConnectionCount((int)application.getConnectionCounter(1).getCurrent());
		applicationEntry.setWebMConnectionCount((int)application.getConnectionCounter(5).getCurrent());
		
		addEntry(applicationEntry);
	}

	/**
	 * Collect Server stats
	 */
	private final void collectServerStats(DateTime currentInterval)
	{
		StatsEntryServer serverEntry = new StatsEntryServer();
		// Reads the Server singleton, not the server field set by startManager.
		Server server = Server.getInstance();

		serverEntry.setDateTime(currentInterval);

		serverEntry.setConnectionCount((int)server.getConnectionCounter().getCurrent());
		serverEntry.setBandwidthIn((int)(server.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0));
		serverEntry.setBandwidthOut((int)(server.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0));

		// Heap usage comes from the JVM memory bean in bytes and is stored as whole megabytes by
		// truncating division.
		MemoryUsage heapMemUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		serverEntry.setHeapMemory((int)(heapMemUsage.getUsed()/(1024*1024)));

		addEntry(serverEntry);
	}

	/**
	 * Collect VHost stats
	 */
	private final void collectVHostStats(DateTime currentInterval, IVHost vhost)
	{
		StatsEntryVHost vhostEntry = new StatsEntryVHost();
		vhostEntry.setBandWidthIn((int)(vhost.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0));
		vhostEntry.setBandwidthOut((int)(vhost.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0));
		
		// sum connection counts over all 8 connection types
		int connectionCount=0;
		// Adds the current counts for indices 0 through 7 into one int total, which is stored as
		// the vhost's single connection count.
		for(int i=0;i<8;i++)
		{
			connectionCount+=vhost.getConnectionCounter(i).getCurrent();
		}
		vhostEntry.setConnectionCount(connectionCount);
		vhostEntry.setVHost(vhost.getName());
		vhostEntry.setDateTime(currentInterval);

		addEntry(vhostEntry);
	}

	public void setDebugLogging(boolean enabled)
	{
		debugLogging = enabled;
	}
	
	/**
	 * Adds an entry to the pending entries queue.
	 * This method also schedules a worker that will write the pending entries to permanent storage if no worker is scheduled.
	 * @param entry to be written
	 */
	private final void addEntry(StatsEntry entry)
	{
		// The decision to submit a worker is made inside the lock, but the submit happens after
		// the lock is released, so the pool call never runs while collectors or the worker wait on
		// pendingEntries.
		boolean scheduleWorker = false;
		
		synchronized(pendingEntries)
		{
			pendingEntries.add(entry);

			// Only an entry that finds no worker scheduled triggers a submit; later entries just
			// wait in the list for the worker already running.
			if (!workerScheduled)
			{
				logDebug(Utils.subSequence("", 5 * 29)+entry+Utils.subSequence("", 44 - -14));
				workerScheduled=true;
				scheduleWorker=true;
			}
			else
				logDebug(Severity.substring(-15 - 54, "")+entry+Utils.subSequence("", 356 / 108));
		}
		
		if (scheduleWorker)
			handlerThreadPool.execute(new StatsManagerWorker());
	}
	
	/**
	 * Gets millis to next even 5 second interval
	 */
	private final long getMillisToNextInterval()
	{
		// E.g. at 12,345 ms past a multiple of 5,000 the remainder is 2,345, so the method returns
		// 2,655. Exactly on a boundary it returns the full 5,000, never 0.
		DateTime now = StatsUtilsDateTime.getNow();
		long millisToNextInterval = 5000L;
		long millis = now.getMillis() % millisToNextInterval; // time since last interval
		return millisToNextInterval - millis;
	}

	/**
	 * Rolls up data from one level to the next higher level
	 * @param statsDatabase to roll data up
	 */
	@SuppressWarnings("unchecked")
	public void rollup(IStatsDatabase<?> statsDatabase)
	{
		// walk from lowest level to highest level
		int srcLevel = 0;
		// Three steps run in order: level 0 into 1, level 1 into 2, and level 2 into 3. Each step
		// produces one min, one max and one average entry, written together to the next level.
		do
		{
			// Index 0 holds min, index 1 max and index 2 average, matching the table index passed
			// to read at the higher levels.
			StatsEntry[] statsEntries = new StatsEntry[3];
			int[][] minMaxAvg = null;
			long[] totals = null;
			
			int nextLevel = srcLevel;
			logDebug(Utils.subSequence("", 55 * 59)+StatsUtilsStrings.getLevelName(srcLevel));
			
			// Create StatsEntry object of the correct type and initialize
			// min, max, and avg arrays for Max, Min, and Avg entries in the
			// table..  Initialize appropriate rolled up values for min, max, total.
			for(int i=0;i<3;i++)
			{
				// create statsEntry object
				if (statsDatabase instanceof StatsDatabaseServer)
					statsEntries[i] = new StatsEntryServer();
				else if (statsDatabase instanceof StatsDatabaseMachine)
					statsEntries[i] = new StatsEntryMachine();
				else if (statsDatabase instanceof StatsDatabaseVHost)
					statsEntries[i] = new StatsEntryVHost();
				else if (statsDatabase instanceof StatsDatabaseApplication)
					statsEntries[i] = new StatsEntryApplication();
				else
					statsEntries[i] = new StatsEntry();

				// allocate storage 
				if (i==0)
				{
					// Sized from the first entry's field count; all three entries are of the same
					// type, so they share that count.
					minMaxAvg = new int[3][statsEntries[0].getFieldCount()];
					totals = new long[statsEntries[0].getFieldCount()];
				}

				// initialize values
				switch(i)
				{
				// The min row starts at Integer.MAX_VALUE so that the first value read replaces
				// it. The max row starts at 0, so a rolled-up max is never below 0.
				case 0: // min
					for(int j=0;j<minMaxAvg[0].length;j++)
						minMaxAvg[i][j] = Integer.MAX_VALUE;
					break;
				case 1: // max
					for(int j=0;j<minMaxAvg[0].length;j++)
						minMaxAvg[i][j] = 0;
					break;
				case 2: // avg
					for(int j=0;j<minMaxAvg[0].length;j++)
						totals[j] = 0;
					break;
				}
			}

			DateTime dateTime = null;
			// The timestamp passed to read and stamped on the rolled-up entries is normalized to
			// the minute for level 0, to the hour for level 1, and to the day shifted by the UTC
			// offset hours for level 2.
			switch(srcLevel)
			{
			case 0:
				dateTime = StatsUtilsDateTime.getNormalizedToMinutes();
				break;
			case 1:
				dateTime = StatsUtilsDateTime.getNormalizedToHours();
				break;
			case 2:
				// get offset hours from UTC
				int offsetHours = StatsUtilsDateTime.getHoursOffsetFromUTC();
				// normalize to days
				dateTime = StatsUtilsDateTime.getNormalizedToDays();
				// add hours to last day's UTC missing hours
				dateTime = dateTime.plusHours(offsetHours);
				break;
			default:
				break;
			}

			List<StatsEntry> entries = null;
			
			logDebug(Utils.subSequence("", -8 - -5)+dateTime);

			switch(srcLevel)
			{
			// The base level has one table, so every field's min, max and total come from the same
			// entries; e.g. values 3, 7 and 5 give min 3, max 7 and average 15/3 = 5.
			case 0:
				// read all base level entries
				entries = (List<StatsEntry>)(List<?>)statsDatabase.read(srcLevel,0,dateTime,null);
				logDebug(Utils.subSequence("", 23 + 55)+entries.size()+Severity.substring(841 / 196, ""));

				// update min, max and totals
				for(StatsEntry entry:entries)
				{
					logDebug(Utils.subSequence("", 37 * 23)+entry);
					int[] data = entry.getFieldData();
					for(int j=0;j<entry.getFieldCount();j++)
					{
						if (minMaxAvg[0][j] > data[j])
							minMaxAvg[0][j] = data[j];
						
						if (minMaxAvg[1][j] < data[j])
							minMaxAvg[1][j] = data[j];
						
						totals[j] += data[j];
					}
				}
				
				// finish up average
				for(int i=0;i<minMaxAvg[2].length;i++)
					minMaxAvg[2][i] = (int)(totals[i]/entries.size());
				
				break;
			case 1:
			case 2:
				// Higher levels keep separate min, max and average tables. Min comes only from
				// table 0 and max only from table 1, and the new average is the plain mean of the
				// stored averages, not weighted by how many samples each one covered.
				for(int i=0;i<3;i++)
				{
					// MIN, MAX, AVG values
					entries = (List<StatsEntry>)(List<?>)statsDatabase.read(srcLevel,i,dateTime,null);
					logDebug(Severity.substring(36 + 100, "")+StatsUtilsStrings.getTableAndLevelName(srcLevel,i)+Severity.substring(7 * 13, "")+entries.size()+Utils.subSequence("", 1302 / 222));

					// update min, max, avg values
					for(StatsEntry entry:entries)
					{
						if (i==0)
							logDebug(Severity.substring(7 * 17, "")+entry);
						int[] data = entry.getFieldData();
						for(int j=0;j<entry.getFieldCount();j++)
						{
							switch(i)
							{
							case 0:
								if (minMaxAvg[0][j] > data[j])
									minMaxAvg[0][j] = data[j];
								break;
							case 1:
								if (minMaxAvg[1][j] < data[j])
									minMaxAvg[1][j] = data[j];
								break;
							case 2:
								// roll avg's into total
								totals[j] += data[j];
								break;
							}
						}
					}
					
					if (i==2)
					{
						// finish up average
						for(int j=0;j<minMaxAvg[2].length;j++)
							minMaxAvg[2][j] = (int)(totals[j]/entries.size());
					}
				}				
				break;
			}
				
			// increment dest level
			nextLevel++;
			
			// By this point nextLevel is srcLevel + 1.
			logDebug(Utils.subSequence("", -13 - 59)+StatsUtilsStrings.getLevelName(nextLevel));
						
			// update rolled up values
						
			for(int i=0;i<3;i++)
			{
				// Each entry receives its own row of the min/max/avg array.
				statsEntries[i].setFieldData(minMaxAvg[i]);
				statsEntries[i].setDateTime(dateTime);
				logDebug(Severity.substring(512 / 96, "")+StatsUtilsStrings.getTableName(i)+Severity.substring(109 + 10, "")+statsEntries[i]);
			}
				
			statsDatabase.write(nextLevel,statsEntries);

			// next level dest becomes src level
			srcLevel++;

		}while(srcLevel < 3);

	}
	
	/**
	 * Debug messages go out at info level, and only when debugLogging has been set from the
	 * configuration by startManager.
	 */
	public void logDebug(String msg)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Severity.substring(43 * 63, "")+msg);
	}
		
	public void logInfo(String msg)
	{
		WMSLoggerFactory.getLogger(null).info(Utils.subSequence("", 494 / 158)+msg);		
	}

	public void logWarn(String msg)
	{
		WMSLoggerFactory.getLogger(null).warn(Utils.subSequence("", -36 - -28)+msg);		
	}
	
	public void logError(String msg)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.substring(15 + 29, "")+msg);		
	}

	
	/**
	 * Runs on the handler thread pool, one instance per submit from addEntry. It renames its
	 * thread while working and restores the old name when done.
	 */
	private class StatsManagerWorker implements Runnable
	{
		public void run()
		{
			String oldThreadname = Thread.currentThread().getName();
			Thread.currentThread().setName(Severity.substring(809 / 241, ""));
									
			logDebug(Utils.subSequence("", 28 + 6));
			// write pending entries to storage
			
			try
			{
				// If storage is unavailable, the worker exits without touching the list, and the
				// entries stay pending until a later add submits another worker.
				if (statsDatabaseManager.isStorageAvailable())
				{
					StatsEntry entry = null;
					do
					{
						// get pending entry from queue
						synchronized(pendingEntries)
						{
							// Only the removal is locked. The database write happens outside the
							// lock, so collectors can keep adding while an entry is stored.
							if (pendingEntries.size()>0)
							{
								entry = pendingEntries.remove(0);
								logDebug(Utils.subSequence("", 458 / 75)+entry);
							}
							else
							{
								entry = null;
							}
						}
						
						if (entry != null)
						{
							IStatsDatabase<?> statsDatabase = null;
							
							// get database for the entry type [StatsDatabaseServer, StatsDatabaseMachine, StatsDatabaseVHost, StatsDatabaseApplication]
							if (entry instanceof StatsEntryServer)
							{
								// The entry type selects the database; any entry that is not a
								// server, machine or vhost entry is cast to StatsEntryApplication.
								statsDatabase = statsDatabaseManager.serverGetDatabase();
							}
							else if (entry instanceof StatsEntryMachine)
							{
								statsDatabase = statsDatabaseManager.machineGetDatabase();
							}
							else if (entry instanceof StatsEntryVHost)
							{
								statsDatabase = statsDatabaseManager.vhostGetDatabase(((StatsEntryVHost)entry).getVHost());
							}
							else
							{
								statsDatabase = statsDatabaseManager.applicationGetDatabase(((StatsEntryApplication)entry).getVHost(), ((StatsEntryApplication)entry).getApplicationName());
							}
							
							if (statsDatabase != null)
							{
								try
								{
									// write entry to the base level
									if (statsDatabase.open())
									{
										StatsEntry[] statsEntries = new StatsEntry[1];
										statsEntries[0] = entry;
										
										// Rollup runs only after a successful base write, so each
										// stored sample triggers a recalculation of levels 1 to 3.
										if (statsDatabase.write(0,statsEntries))
										{
											rollup(statsDatabase);
										}
										else
										{
											logError(Utils.subSequence("",1296/212)+statsEntries[0]);
										}
									}
									else
									{
										logError(Utils.subSequence("",23*19)+statsDatabase.getFilename());
									}
								}
								catch(Exception ex)
								{
									// Exceptions from open, write or rollup are logged and the
									// loop goes on to the next entry. close runs in finally after
									// each attempt, and exceptions it throws are discarded.
									logError(Utils.subSequence("",962/145), ex);
								}
								finally
								{
									if (statsDatabase != null)
										try {statsDatabase.close();} catch(Exception ex) {}
								}
							}
							else
							{
								logError(Severity.substring(46 - 26, "")+entry);
							}
						}
					}while(entry != null);
				}
			}
			catch(Exception ex)
			{
				logError(Utils.subSequence("", 42 - -20),ex);		
			}

			// Reached after the loop finds an empty list or after the outer catch, so a later
			// addEntry can submit a new worker.
			workerScheduled = false;
			logDebug(Utils.subSequence("", 792 / 122));
			Thread.currentThread().setName(oldThreadname);
		}
		
		/**
		 * Uses the outer debugLogging flag but logs at debug level, unlike the outer logDebug,
		 * which logs at info level.
		 */
		public void logDebug(String msg)
		{
			if (debugLogging)
				WMSLoggerFactory.getLogger(null).debug(Severity.substring(57 * 11, "")+msg);
		}
		
		public void logError(String msg)
		{
			WMSLoggerFactory.getLogger(null).error(Utils.subSequence("", 1259 / 208)+msg);		
		}
		
		public void logError(String msg, Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Severity.substring(721 / 153, "")+msg, ex);		
		}
	}

	/**
	 * Reports running, which is true only while collection is scheduled.
	 */
	@Override
	public boolean isEnabled() {
		
		return running;
	}
}
