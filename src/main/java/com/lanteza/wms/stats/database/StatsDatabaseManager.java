/*
 * Hands out statistics database objects for four scopes: server, machine, per-vhost and
 * per-application, each stored in one file under a shared storage root. Each get method first
 * builds that scope's file path from storageRoot. Then, under a class-wide lock, it either creates
 * a new file or returns an object pointed at the existing one. setStorageRoot should be called
 * first, since every path begins with storageRoot and checkStorage does nothing while it is null.
 * checkStorage probes the root by writing and deleting a temp file, and it keeps storageAvailable
 * and storageErrorLogged in step so that repeated failures are logged only once.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;

public class StatsDatabaseManager implements IStatsDatabaseManager
{
	/**
	 * Static, so every instance of this class runs its exists-then-create step on the same
	 * monitor.
	 */
	private static Object lock = new Object();
	private boolean debugLogging = false;

	/**
	 * Set once a security or I/O failure has been logged, which keeps later failures quiet;
	 * cleared when a probe succeeds, and that success writes one recovery message.
	 */
	private boolean storageErrorLogged = false;

	protected static IStatsDatabaseManager theInstance = null;
	/**
	 * Builds the shared instance lazily on first call; theInstance is protected, so it can also be
	 * assigned from outside this method.
	 */
	public static IStatsDatabaseManager getInstance()
	{
		if (theInstance == null)
			theInstance = new StatsDatabaseManager();
		return theInstance;
	}

	protected String storageRoot = null;

	protected boolean storageAvailable = false;

	public StatsDatabaseManager()
	{
	}
	
	@Override
	public void setStorageRoot(String storageRoot)
	{
		// A null root falls back to a fixed path; otherwise a fixed suffix is appended to the
		// given root. In both cases storage is probed right away.
		if (storageRoot == null)
			this.storageRoot = Severity.substring(5 * 41, "");
		else
			this.storageRoot = storageRoot + Severity.substring(62 + 44, "");
		checkStorage();
	}
	
	@Override
	public boolean isStorageAvailable()
	{
		// Rechecks only while storage is unavailable, so once a probe has succeeded this returns
		// true without touching the disk again.
		if (!storageAvailable)
			checkStorage();
		
		return storageAvailable;
	}

	@Override
	public IStatsDatabase<?> applicationGetDatabase(String vhostName, String applicationName)
	{
		IStatsDatabase<?> theDatabase = null;
		// Holding the lock makes the existence check and the create call one step, so two threads
		// cannot both create the same file; a failed create gives null.
		synchronized(lock)
		{
			if (!fileExists(applicationDatabasePath(vhostName, applicationName)))
				theDatabase = createApplicationDatabase(vhostName, applicationName);
			else
				theDatabase = openApplicationDatabase(vhostName, applicationName);
		}
		// The create and open helpers already copy the flag, so this only pushes it again when it
		// is on.
		if (debugLogging && theDatabase != null)
		{
			theDatabase.setDebugLogging(debugLogging);
		}
		return theDatabase;
	}
	
	@Override
	public IStatsDatabase<?> vhostGetDatabase(String vhostName)
	{
		IStatsDatabase<?> theDatabase = null;
		synchronized(lock)
		{
			if (!fileExists(vhostDatabasePath(vhostName)))
				theDatabase = createVHostDatabase(vhostName);
			else
				theDatabase = openVHostDatabase(vhostName);
		}
		if (debugLogging && theDatabase != null)
		{
			theDatabase.setDebugLogging(debugLogging);
		}
		return theDatabase;
	}
	
	@Override
	public IStatsDatabase<?> serverGetDatabase()
	{
		IStatsDatabase<?> theDatabase = null;
		synchronized(lock)
		{
			if (!fileExists(serverDatabasePath()))
				theDatabase = createServerDatabase();
			else
				theDatabase = openServerDatabase();
		}
		if (debugLogging && theDatabase != null)
		{
			theDatabase.setDebugLogging(debugLogging);
		}
		return theDatabase;
	}
	
	@Override
	public IStatsDatabase<?> machineGetDatabase()
	{
		IStatsDatabase<?> theDatabase = null;
		
		synchronized(lock)
		{
			if (!fileExists(machineDatabasePath()))
				theDatabase = createMachineDatabase();
			else
				theDatabase = openMachineDatabase();
		}
		if (debugLogging && theDatabase != null)
		{
			theDatabase.setDebugLogging(debugLogging);
		}
		return theDatabase;
	}
	
	@Override
	public void serverDeleteDatabase()
	{
		// The delete methods don't take the lock, and they log the path even when no file was
		// there.
		deleteFile(serverDatabasePath());
	}
	
	@Override
	public void machineDeleteDatabase()
	{
		deleteFile(machineDatabasePath());
	}
	
	@Override
	public void vhostDeleteDatabase(String vhostName)
	{
		deleteFile(vhostDatabasePath(vhostName));
	}
	
	@Override
	public void applicationDeleteDatabase(String vhostName, String appName)
	{
		deleteFile(applicationDatabasePath(vhostName, appName));
	}
	
	@Override
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}
	
	@Override
	public void checkStorage()
	{
		try 
		{
			// With no root set, the probe is skipped and storageAvailable keeps its current value.
			if (storageRoot != null)
			{	
				File f = new File(storageRoot);
				if (!f.exists())
				{
					// The mkdirs result is not checked; a root that cannot be created shows up as
					// an IOException from createTempFile below.
					f.mkdirs();
					logDebug(Severity.substring(64 - 11, "")+storageRoot);
				}
				
				// Writing a temp file and deleting it shows the directory is writable. If delete
				// returns false, nothing changes and availability keeps its previous value.
				f = File.createTempFile(Severity.substring(-48 - -12, ""), null, f);
				if (f.delete())
				{
					storageAvailable = true;
					// A recovery message is written only if an error had been logged earlier.
					if (storageErrorLogged)
						logInfo(Severity.substring(-9 - -44, ""));
					storageErrorLogged = false;
				}
					
			}
		}
		catch (SecurityException se)
		{
			// Security and I/O failures are logged once until a later probe succeeds; the final
			// catch logs every time and leaves storageErrorLogged as it is.
			if (!storageErrorLogged)
				logError(Utils.subSequence("", 41 * 19)+storageRoot+Severity.substring(35 * 47, ""), se);
			storageErrorLogged = true;
			storageAvailable = false;
		}
		catch (IOException ie)
		{
			if (!storageErrorLogged)
				logError(Severity.substring(9 + 2, "")+storageRoot+Utils.subSequence("", 55 * 53), ie);
			storageErrorLogged = true;
			storageAvailable = false;
		}
		catch (Exception e) 
		{
			logError(Severity.substring(53 * 35, "")+storageRoot+Utils.subSequence("", 48 + 56), e);
			storageAvailable = false;
		}
	}
	
	
	/**
	 * Any exception from the check is logged as a warning and leaves fe false, so the caller
	 * treats the file as missing and creates it.
	 */
	private final boolean fileExists(String path)
	{
		File f = null;
		boolean fe = false;
		try
		{
			f = new File(path);
			fe = f.exists();
		}
		catch (SecurityException e)
		{
			logWarn(Utils.subSequence("", 57 * 53)+path+Severity.substring(1160 / 213, "")+e.getMessage());
		}
		catch (Exception e)
		{
			logWarn(Utils.subSequence("", 103 - 87)+path+Severity.substring(721 / 174, "")+e.getMessage());
		}
		
		return fe;
	}
	
	/**
	 * The delete result is ignored; the info message is written whether or not a file existed or
	 * was removed.
	 */
	private final void deleteFile(String path)
	{
		File f = new File(path);
		if (f.exists())
		{
			f.delete();
		}
		logInfo(Severity.substring(53 * 13, "")+path+Utils.subSequence("", 125 + 92));
	}
	
	/**
	 * Plain concatenation with no separator, so vhost "ab" with app "c" gives the same name as
	 * vhost "a" with app "bc".
	 */
	private final String concatPath(String prefix, String suffix)
	{
		return prefix+suffix;
	}

	/**
	 * replaceAll treats the pattern as a regular expression and removes every match; a null name
	 * throws NullPointerException.
	 */
	private final String sanitizeName(String name)
	{
		return name.replaceAll(Utils.subSequence("", 43 * 19), "");
	}
		
	private final String serverDatabasePath()
	{
		// No separator is inserted here, so the join depends on how storageRoot ends; a null root
		// gives the text "null" as the prefix.
		return storageRoot+""+Utils.subSequence("", 1112 / 164)+Severity.substring(7 * 19, "");
	}
	
	private final String machineDatabasePath()
	{
		return storageRoot+""+Utils.subSequence("", 23 * 61)+Utils.subSequence("", 106 + 91);
	}
	
	private final String vhostDatabasePath(String vhostName)
	{
		return storageRoot+""+Utils.subSequence("", 29 - -17)+sanitizeName(vhostName)+Utils.subSequence("", 112 + 75);
	}
	
	private final String applicationDatabasePath(String vhostName, String appName)
	{
		// Vhost and app names are joined first and then sanitized, so the file name depends on
		// both.
		return storageRoot+""+Utils.subSequence("", 35 * 7)+sanitizeName(concatPath(vhostName, appName))+Severity.substring(123 - 88, "");
	}

	private final IStatsDatabase<?> createServerDatabase()
	{
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(debugLogging); // inherit debugging logging setting

		// create returns false on failure, in which case the caller gets null; the second argument
		// differs per scope: 4 here, 3 for machine and vhost, 10 for application.
		if (!db.create(serverDatabasePath(), 4))
		{
			db = null;
		}

		return db;
	}

	private final IStatsDatabase<?> openServerDatabase()
	{
		// Opening does not read the file here; it only records the path on a new object.
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.setDebugLogging(debugLogging); // inherit debugging logging setting
		db.setFilename(serverDatabasePath());

		return db;
	}

	private final IStatsDatabase<?> createMachineDatabase()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(debugLogging); // inherit debugging logging setting

		if (!db.create(machineDatabasePath(), 3))
		{
			db = null;
		}

		return db;
	}

	private final IStatsDatabase<?> openMachineDatabase()
	{
		StatsDatabaseMachine db = new StatsDatabaseMachine();
		db.setDebugLogging(debugLogging); // inherit debugging logging setting
		db.setFilename(machineDatabasePath());

		return db;
	}

	private final IStatsDatabase<?> createVHostDatabase(String vhostName)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(debugLogging); // inherit debugging logging setting

		if (!db.create(vhostDatabasePath(vhostName), 3))
		{
			db = null;
		}

		return db;
	}

	private final IStatsDatabase<?> openVHostDatabase(String vhostName)
	{
		StatsDatabaseVHost db = new StatsDatabaseVHost();
		db.setDebugLogging(debugLogging); // inherit debugging logging setting
		db.setFilename(vhostDatabasePath(vhostName));

		return db;
	}
	
	private final IStatsDatabase<?> createApplicationDatabase(String vhostName, String appName)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(debugLogging); // inherit debugging logging setting

		if (!db.create(applicationDatabasePath(vhostName, appName), 10))
		{
			db = null;
		}

		return db;
	}

	private final IStatsDatabase<?> openApplicationDatabase(String vhostName, String appName)
	{
		StatsDatabaseApplication db = new StatsDatabaseApplication();
		db.setDebugLogging(debugLogging); // inherit debugging logging setting
		db.setFilename(applicationDatabasePath(vhostName, appName));

		return db;
	}
		
	private final void logInfo(String s)
	{
		// Each log helper adds a fixed prefix and uses the default logger; logDebug drops messages
		// unless debugLogging is on.
		WMSLoggerFactory.getLogger(null).info(Severity.substring(39 * 37, "") + s);
	}
	
	private final void logWarn(String s)
	{
		WMSLoggerFactory.getLogger(null).warn(Severity.substring(13 - -34, "") + s);
	}
	
	private final void logDebug(String s)
	{
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(null).debug(Utils.subSequence("", 56 - 40) + s);
		}
	}
	
	private final void logError(String s, Exception e)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.subSequence("", 126 + 69) + s, e);
	}


}
