/*
 * Wraps a file-backed, multi-level stats store behind create, open, read, write, delete and close
 * calls, with one shared file database per filename. A static map holds a reference-counted lock
 * object per filename. Create, read, write and delete each acquire that lock, synchronize on it,
 * work on the file database cached in it, then release it. open() keeps its reference, so the
 * cached database stays alive until the matching close(), which shuts the file only when its
 * reference is the last. Rows are returned as entries of the subclass's generic type, each holding
 * integer fields decoded from fixed-size byte fields.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.database.file.IStatsFileDatabase;
import com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabase;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseTime;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Meant to be extended directly with a concrete entry type, because getTypeParameterClass reads
 * the type argument from the runtime class's direct superclass.
 */
public abstract class StatsDatabase<T extends StatsEntry> implements IStatsDatabase<T>
{
	/**
	 * Shared by all instances and keyed by filename, so two objects that open the same file share
	 * one lock and one open database. Every access to the map goes through synchronized (locks).
	 */
	private static volatile Map<String, StatsDatabaseLock> locks = new HashMap<String, StatsDatabaseLock>();
	
	private String filename = null;
	private boolean debugLogging = false;
	
	/**
	 * Prefix for every log line written by this object; subclasses overwrite it in their
	 * constructors.
	 */
	protected String className = Utils.subSequence("",535/133);

	@Override
	public String getFilename()
	{
		return this.filename;
	}

	@Override
	public void setFilename(String filename)
	{
		this.filename = filename;
	}
	
	/**
	 * Create a new stats database and put an empty structure in it.
	 * @param filename - stats database filename
	 * @param fieldCount - number of fields in each row
	 * @return true - created successfully, false - create failed
	 */
	@Override
	public boolean create(String filename, int fieldCount)
	{
		boolean success = false;

		// The reference taken here is dropped at the end of this block; nothing stays cached in
		// the lock after create.
		StatsDatabaseLock dbLock = acquireLock(filename);
		
		synchronized (dbLock)
		{
			StatsFileDatabase statsDb = new StatsFileDatabase();
			
			try
			{
				// Assigned before any later use because the release call below and the error paths
				// all use this.filename rather than the parameter.
				this.filename = filename;

				// Builds the four levels; the default branch cannot be reached while the bound
				// stays 4.
				for (int levelIndex = 0; levelIndex < 4; levelIndex++)
				{
					StatsFileDatabaseLevel statsDbLevel = new StatsFileDatabaseLevel();
					statsDbLevel.setFieldCount(fieldCount);

					logDebug(Utils.subSequence("",-10 - -2) + this.filename + Utils.subSequence("",966/154) + StatsUtilsStrings.getLevelName(levelIndex));

					switch (levelIndex)
					{
					case 0:
						// Each level holds rows times increment seconds: 8640 x 5 s = 12 hours
						// here, then 4320 x 60 s = 3 days, 720 x 3600 s = 30 days and 365 x 86400
						// s = 365 days. Level 0 has one table, the others three.
						statsDbLevel.setRowCountMax(8640);
						statsDbLevel.setTableCount(1);
						statsDbLevel.setTimeIncrement(5);
						break;

					case 1:
						statsDbLevel.setRowCountMax(4320);
						statsDbLevel.setTableCount(3);
						statsDbLevel.setTimeIncrement(60);
						break;

					case 2:
						statsDbLevel.setRowCountMax(720);
						statsDbLevel.setTableCount(3);
						statsDbLevel.setTimeIncrement(3600);
						break;

					case 3:
						statsDbLevel.setRowCountMax(365);
						statsDbLevel.setTableCount(3);
						statsDbLevel.setTimeIncrement(86400);
						break;

					default:
						logError(Severity.substring(117 + 104,"") + this.filename + Utils.subSequence("",673/98) + levelIndex);
						statsDbLevel = null;
					}

					if (statsDbLevel != null)
						statsDb.putLevel(levelIndex, statsDbLevel);
				}
					
				success = statsDb.writeEmptyDatabase(this.filename);
				statsDb.close();
				// Nulling the reference after a normal close tells the finally block that nothing
				// needs cleaning up.
				statsDb = null;
				if (success)
					logInfo(Utils.subSequence("",53*41) + this.filename + Utils.subSequence("",2-5));
			}
			catch (Exception e)
			{
				logError(Severity.substring(214/44,"") + filename + Severity.substring(1225/199,"") + e);
			}
			finally
			{
				// Reached with a non-null database only when an exception was thrown before the
				// close above; the partly written file is then closed and deleted so no broken
				// database is left behind.
				if (statsDb != null)
				{
					try
					{
						statsDb.close();
						File file = new File(this.filename);
						if (file.exists())
							file.delete();
					}
					catch (Exception de)
					{
						logError(Severity.substring(240/36,"") + this.filename + Utils.subSequence("",1196/221));
					}
				}
			}

			releaseLock(this.filename);
		}
		return success;
	}

	/**
	 * Open the stats database
	 * @return true - database opened successfully, false - database failed to open
	 */
	@Override
	public boolean open()
	{
		boolean success = false;

		if (this.filename != null)
		{
			// On success this reference is deliberately not released; it is what keeps the cached
			// database alive until close().
			StatsDatabaseLock dbLock = acquireLock(this.filename);

			synchronized (dbLock)
			{
				logDebug(Severity.substring(1110/204,"") + dbLock.getRefCount() + " " + this.filename);

				// Another instance has already opened this file, so the shared database is reused
				// rather than opened twice.
				if (dbLock.getDb() != null)
				{
					success = true;
				}
				else
				{
					try
					{
						dbLock.setDb(StatsFileDatabase.openDatabase(this.filename));
						if (dbLock.getDb() != null)
							success = true;
						else
							logError(Severity.substring(45*47,"") + this.filename);
					}
					catch (Exception e)
					{
						logException(Utils.subSequence("",51 - -33) + this.filename + " ", e);
						// Drops the reference taken above so a failed open does not keep the lock
						// entry alive.
						releaseLock(this.filename);
					}
				}
			}
		}
		else
		{
			logError(Utils.subSequence("",45*29));
		}
		
		return success;
	}
	
	/**
	 * Read the requested data from the stats database's underlying stats file database
	 * @param levelIndex - index of the level for the read
	 * @param tableIndex - index of the table requested
	 * @param dateTimeStart - date/time of the first row requested
	 * @param dateTimeEnd - optional date/time of the last row requested
	 * @return List of stats entries stored in the requested level and table, an empty list if there is no data
	 */
	@Override
	public List<T> read(int levelIndex, int tableIndex, DateTime dateTimeStart, DateTime dateTimeEnd)
	{
		List<T> statsData = new LinkedList<T>();

		// The reference is held only for this call; the database itself must already be cached by
		// an earlier open().
		StatsDatabaseLock dbLock = acquireLock(this.filename);

		synchronized (dbLock)
		{
			try
			{
				IStatsFileDatabase statsDb = dbLock.getDb();
				if (statsDb != null)
				{
					IStatsFileDatabaseLevel statsDbLevel = statsDb.getLevel(levelIndex);
					if (statsDbLevel != null)
					{
						// Rounds the start time down to the level's granularity so it can match a
						// stored row time.
						switch (levelIndex)
						{
						case 0:
							dateTimeStart = StatsUtilsDateTime.getNormalizedToSeconds(dateTimeStart);
							break;
						case 1:
							dateTimeStart = StatsUtilsDateTime.getNormalizedToMinutes(dateTimeStart);
							break;
						case 2:
							dateTimeStart = StatsUtilsDateTime.getNormalizedToHours(dateTimeStart);
							break;
						case 3:
							dateTimeStart = StatsUtilsDateTime.getNormalizedToDays(dateTimeStart);
							break;
						default:
							break;
						}
						
						StatsFileDatabaseTime lastTime = new StatsFileDatabaseTime();
						// A start later than the newest stored row is pulled back to that row, so
						// the read still begins at a real row.
						if (statsDbLevel.getLastTime(lastTime))
						{
							if (StatsUtilsDateTime.compare(dateTimeStart, toDateTime(lastTime.time)) > 0)
								dateTimeStart = toDateTime(lastTime.time);
						}
						
						StatsFileDatabaseTime dbTime = new StatsFileDatabaseTime();
						if (statsDbLevel.findTime(toEpochSeconds(dateTimeStart), dbTime))
						{
							int rowStart = dbTime.row;
							int rowEnd = -1;
							
							if (dateTimeEnd != null)
							{
								// The end row is made exclusive by adding one; if no end is given
								// or it is not found, reading runs to the current row count.
								if (statsDbLevel.findTime(toEpochSeconds(dateTimeEnd), dbTime))
									rowEnd = dbTime.row + 1;
							}
							
							int rowsCurrent = statsDbLevel.getRowCountCurrent();
							if (rowsCurrent == statsDbLevel.getRowCountMax() && lastTime.row == 0)
								rowsCurrent = statsDbLevel.getRowCountMax();
							
							if (rowEnd == -1)
								rowEnd = rowsCurrent;
								
							int rowsRequested;
							int rowsMax = statsDbLevel.getRowCountMax();
							
							// The level's rows form a ring, so an end before the start wraps past
							// the last row. Example with 720 rows, start 700 and end 20: 720 -
							// (700 - 20) = 40 rows, which are rows 700 to 719 and then 0 to 19.
							if (rowEnd < rowStart)
								rowsRequested = rowsMax - (rowStart - rowEnd);
							else
								rowsRequested = rowEnd - rowStart;

							logDebug(Severity.substring(-9 - -31,"") + rowStart + Utils.subSequence("",96 - 36) + rowEnd + Utils.subSequence("",26 - -62) + rowsRequested);

							long[] dateTimeArrayEpochSeconds = new long[rowsRequested];
							
							// The number of rows actually found, not the number requested, sizes
							// the byte buffer and the loop below.
							int rowsFound = statsDbLevel.getTimes(rowStart, rowsRequested, dateTimeArrayEpochSeconds);
							
							int tableRowBytes = statsDbLevel.getRowStorageSize();
							int totalTableSize = rowsFound * tableRowBytes;
							int fieldBytes = statsDbLevel.getBytesPerField();
							
							byte[] buffer = new byte[totalTableSize];
							if (statsDbLevel.readRows(tableIndex, rowStart, rowsFound, buffer, 0))
							{
								int bufferOffset = 0;
									
								for (int r = 0; r < rowsFound; r++)
								{
									try
									{
										DateTime dateTimeMS = toDateTime(dateTimeArrayEpochSeconds[r]);
										
										// Each entry is built through its no-argument constructor,
										// found by reflection.
										T statsEntry = getTypeParameterClass().newInstance();
									
										statsEntry.setDateTime(dateTimeMS);
									
										// Row storage is split evenly into fields. For example, a
										// 16-byte row with 4 bytes per field gives 4 integers.
										int fieldCount = tableRowBytes / fieldBytes;
										int[] fieldData = new int[fieldCount];
										
										for (int f = 0; f < fieldCount; f++)
										{
											fieldData[f] = BufferUtils.byteArrayToInt(buffer, bufferOffset, fieldBytes);
											bufferOffset += fieldBytes;
										}
										
										statsEntry.setFieldData(fieldData);
										
										logDebug(Severity.substring(119 - 94,"") + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Severity.substring(33*31,"") + dateTimeStart + Utils.subSequence("",665/153) + statsEntry + Severity.substring(-29 - 63,"") + this.filename);
										
										statsData.add(statsEntry);
									}
									catch (Exception e)
									{
										logException(Severity.substring(-19 - 45,"") + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Utils.subSequence("",22 + 4) + dateTimeStart + Utils.subSequence("",271/45), e);
									}
								}
							}
							else
							{
								logError(Severity.substring(388/76,"") + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Utils.subSequence("",817/166) + dateTimeStart + Severity.substring(188/43,"") + rowStart + Severity.substring(7*5,"") + rowsFound + Utils.subSequence("",119 + 62) + tableRowBytes + Severity.substring(66 + 110,"") + totalTableSize + Severity.substring(-51 - 10,"") + fieldBytes);
							}
						}
						else
						{
							logError(Utils.subSequence("",20 - 2) + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Severity.substring(593/148,"") + dateTimeStart + Severity.substring(125 + 91,"") + this.filename);
						}
					}
					else
					{
						logError(Utils.subSequence("",-61 - 29) + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Severity.substring(274/54,"") + this.filename);
					}
				}
				else
				{
					logError(Utils.subSequence("",1679/244) + this.filename);
				}
			}
			catch (Exception e)
			{
				logException(Severity.substring(49*23,"") + StatsUtilsStrings.getTableAndLevelName(levelIndex, tableIndex) + Severity.substring(1029/249,"") + dateTimeStart + Severity.substring(21*23,"") + dateTimeEnd + Utils.subSequence("",47*25) + this.filename + " ", e);
			}
			
			releaseLock(this.filename);
		}
		
		// Empty when the database is not open, the level or start time is not found, or the byte
		// read fails.
		return statsData;
	}
	
	/**
	 * Write a row of stats data to the stats database using the stats levels date/time increment
	 * @param levelIndex - level to store the data in = 0: seconds, 1: minutes, 2: hours, 3: days
	 * @param statsDataArray - array of stats data to store
	 * @return true - data written successfully, false -  failed writing the data 
	 */
	@Override
	public boolean write(int levelIndex, StatsEntry[] statsDataArray)
	{
		boolean success = false;

		// Held for the whole write; deleteTimeRows below takes the same monitor again, which Java
		// allows on the same thread.
		StatsDatabaseLock dbLock = acquireLock(this.filename);

		synchronized (dbLock)
		{
			try
			{
				IStatsFileDatabase statsDb = dbLock.getDb();
				if (statsDb != null)
				{
					IStatsFileDatabaseLevel statsDbLevel = statsDb.getLevel(levelIndex);
					if (statsDbLevel != null)
					{
						StatsFileDatabaseTime dbTime = null;

						int offsetStartRow = 0;

						// check if the requested time is > the last inserted time
						long lastNewTimeEpochSeconds = statsDbLevel.getLastWriteTime();
						// A negative value is taken to mean nothing has been written yet, so there
						// is nothing to replace.
						if (lastNewTimeEpochSeconds >= 0)
						{
							DateTime lastNewDateTime = toDateTime(lastNewTimeEpochSeconds);
							int diffMS = StatsUtilsDateTime.compare(lastNewDateTime, statsDataArray[0].getDateTime());
							// When the new time is not after the last write, any rows already
							// stored at that time are deleted first so the write replaces them; a
							// warning is logged only when the new time is strictly older.
							if (diffMS >= 0)
							{
								// if this is less than the most recent write, then delete the rows that are
								// about to be replaced
								if (diffMS > 0)
									logWarn(Severity.substring(558/126,"") + StatsUtilsStrings.getLevelName(levelIndex) + Severity.substring(1 + 112,"") + this.filename);
								
								deleteTimeRows(levelIndex, statsDataArray[0].getDateTime(), Utils.subSequence("",16 + 8));
							}
						}

						// now write the new row change
						int[][] dataArray = new int[statsDataArray.length][statsDataArray[0].getFieldData().length];
						for (int r = 0; r < statsDataArray.length; r++)
							dataArray[r] = statsDataArray[r].getFieldData();
						
						int newTimeEpochSeconds = toEpochSeconds(statsDataArray[0].getDateTime());
						success = statsDbLevel.writeRow(newTimeEpochSeconds, dataArray);
						
						if (success)
						{
							logDebug(Severity.substring(-41 - -45,"") + StatsUtilsStrings.getLevelName(levelIndex) + Utils.subSequence("",116 - 62) + statsDataArray.length + Utils.subSequence("",268/49) + this.filename);
							
							for (int t = 0; t < statsDataArray.length; t++)
							{
								logDebug(Severity.substring(38 - -38,"") + StatsUtilsStrings.getTableAndLevelName(levelIndex, t) + Severity.substring(-63 - -32,"") + statsDataArray[t].toString());
							}
						}
						else
						{
							logError(Severity.substring(47 + 20,"") + StatsUtilsStrings.getLevelName(levelIndex) + Utils.subSequence("",1082/241) + this.filename);
						}
					}
					else
					{
						logError(Utils.subSequence("",17*19) + StatsUtilsStrings.getLevelName(levelIndex) + Utils.subSequence("",5 + 51) + this.filename);
					}
				}
				else
				{
					logError(Severity.substring(1315/213,"") + StatsUtilsStrings.getLevelName(levelIndex) + Severity.substring(39*51,"") + this.filename);
				}
			}
			catch (Exception e)
			{
				logException(Severity.substring(13*43,"") + this.filename + " ", e);
			}

			releaseLock(this.filename);
		}
		return success;
	}
	
	/**
	 * Delete a specified row in all tables for the specified level
	 * @param levelIndex - level to store the data in = 0: seconds, 1: minutes, 2: hours, 3: days
	 * @param dateTime - find and delete the row for this time
	 * @return true - level was found (the row is deleted if it exists), false - something was wrong
	 */
	@Override
	public boolean delete(int levelIndex, DateTime dateTime)
	{
		boolean success = false;
		
		StatsDatabaseLock dbLock = acquireLock(this.filename);

		synchronized (dbLock)
		{
			try
			{
				// Returns true whenever the level exists, even when no row matched the time.
				success = deleteTimeRows(levelIndex, dateTime, Utils.subSequence("",-25 - -28));
			}
			catch (Exception e)
			{
				logException(Severity.substring(17*23,"") + StatsUtilsStrings.getLevelName(levelIndex) + " " + dateTime + Utils.subSequence("",-12 - -42) + this.filename + " ", e);
			}
	
			releaseLock(this.filename);
		}

		return success;
	}
	
	/**
	 * Close the stats database
	 */
	@Override
	public void close()
	{
		// Looks up the lock without counting this call, so the reference count shows only the
		// opens still outstanding.
		StatsDatabaseLock dbLock = lookupLock(this.filename, false);
		
		synchronized (dbLock)
		{
			logDebug(Severity.substring(121 - 29,"") + dbLock.getRefCount() + " " + this.filename);
			
			// Only the last open reference closes the file and clears the cached database; earlier
			// closes just give up their reference.
			if (dbLock.getRefCount() == 1)
			{
				IStatsFileDatabase db = dbLock.getDb();
				if (db != null)
				{
					try
					{
						db.close();
						dbLock.setDb(null);
					}
					catch (java.lang.Exception e)
					{
						logException(Severity.substring(-34 + 113,"") + this.filename + " ", e);
					}
				}
				else
				{
					logError(Severity.substring(1281/245,"") + this.filename);
				}
			}
			else
			{
				logDebug(Severity.substring(509/145,"") + dbLock.getRefCount());
			}
		}

		// Drops the reference taken by open(); at zero the map entry is removed, so a later open
		// starts with a fresh lock.
		releaseLock(this.filename);
		
		logDebug(Severity.substring(374/63,"") + dbLock.getRefCount());
	}
	
	/**
	 * Set the debug logging flag to true or false
	 * @param debugLogging - true to enable debug messages, false to disable
	 */
	@Override
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}
	
	/**
	 * Returns the class of the type parameter used by the template
	 * @return Class
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getTypeParameterClass()
	{
		// Works when the runtime class directly extends this class with a concrete type, as the
		// subclasses in this package do. A deeper subclass would not get a parameterized
		// superclass here, and the cast would fail.
		ParameterizedType type = (ParameterizedType)getClass().getGenericSuperclass();
		return (Class<T>) type.getActualTypeArguments()[0];
	}
	
	@Override
	public int getRefCount()
	{
		// Acquiring adds one for this call, so one is subtracted to report only the other holders
		// before releasing again.
		int refCount = acquireLock(this.filename).getRefCount() - 1;
		
		releaseLock(this.filename);
		
		return refCount;
	}
	
	// Singleton lock controller
	private final StatsDatabaseLock acquireLock(String fileName)
	{
		return lookupLock(fileName, true);
	}
	
	/**
	 * Creates the lock on first use of a filename. The increment flag lets close() inspect the
	 * count without changing it.
	 */
	private final StatsDatabaseLock lookupLock(String fileName, boolean increment)
	{
		synchronized (locks)
		{
			StatsDatabaseLock lock = locks.get(fileName);
			
			if (lock == null)
			{
				lock = new StatsDatabaseLock();
				locks.put(fileName, lock);
			}
			
			if (increment)
				lock.incrementRefcount();
			
			return lock;
		}
	}
	
	private final int releaseLock(String fileName)
	{
		synchronized (locks)
		{
			// Removing the entry at zero means the next acquire creates a new lock with no cached
			// database.
			int newCount = locks.get(fileName).decrementRefCount();
			
			if (newCount < 0)
				logError(Severity.substring(17 + 25,"") + fileName + Utils.subSequence("",34 + 33));
			
			if (newCount == 0)
				locks.remove(fileName);

			return newCount;
		}
	}
	
	/**
	 * Callers already hold this lock, and the nested acquire and release keep the count balanced.
	 * Returns true once the level exists, whether or not a row was found and deleted.
	 */
	private final boolean deleteTimeRows(int levelIndex, DateTime dateTime, String debugPrefix)
	{
		boolean success = false;

		StatsDatabaseLock dbLock = acquireLock(filename);
		
		synchronized (dbLock)
		{
			IStatsFileDatabase statsDb = dbLock.getDb();
			if (statsDb != null)
			{
				IStatsFileDatabaseLevel statsDbLevel = statsDb.getLevel(levelIndex);
				if (statsDbLevel != null)
				{
					StatsFileDatabaseTime dbTime = new StatsFileDatabaseTime();
					if (statsDbLevel.findTime(toEpochSeconds(dateTime), dbTime))
					{
						statsDbLevel.deleteRows(dbTime.row);
						logDebug(debugPrefix + "" + StatsUtilsStrings.getLevelName(levelIndex) + Severity.substring(25*35,"") + dateTime + Utils.subSequence("",93 + 75) + dbTime.row + Severity.substring(1169/215,"") + filename);
					}
					else
					{
						logWarn(debugPrefix + "" + StatsUtilsStrings.getLevelName(levelIndex) + Severity.substring(231/40,"") + dateTime + Utils.subSequence("",87 + 72) + filename);
					}
					success = true;
				}
				else
				{
					logError(debugPrefix + "" + StatsUtilsStrings.getLevelName(levelIndex) + Utils.subSequence("",552/147) + filename);
				}
			}
			else
			{
				logError(debugPrefix + "" + StatsUtilsStrings.getLevelName(levelIndex) + Utils.subSequence("",687/104) + filename);
			}

			releaseLock(filename);

			return success;
		}
	}
	
	private final int toEpochSeconds(DateTime dateTime)
	{
		// Integer division drops the milliseconds, so 1500 ms becomes 1 s; this matches the
		// second-based times stored in the file.
		return (int)(dateTime.getMillis() / 1000);
	}
	
	private final DateTime toDateTime(long epochSeconds)
	{
		// Times read back from the file are always treated as UTC.
		return new DateTime(epochSeconds * 1000, DateTimeZone.UTC);
	}
	
	private final void logDebug(String message)
	{
		// Debug output is written at info level and only while the flag set by setDebugLogging is
		// on.
		if (this.debugLogging)
		{
			WMSLoggerFactory.getLogger(null).info(Severity.substring(284/47,"") + className + "" + message);
		}
	}
	
	private final void logInfo(String message)
	{
		WMSLoggerFactory.getLogger(null).info(Severity.substring(1104/184,"") + className + "" + message);
	}
	
	private final void logWarn(String message)
	{
		WMSLoggerFactory.getLogger(null).warn(Utils.subSequence("",254/73) + className + "" + message);
	}
	
	private final void logError(String message)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.substring(7*15,"") + className + "" + message);
	}
	
	private final void logException(String message, Exception e)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.substring(-39 - -8,"") + className + "" + message, e);
	}
	
	@Override
	public String toString()
	{
		return Utils.subSequence("",13*15) + this.filename;
	}
	
	@Override
	public void dumpDebug()
	{
		// Logs all four levels at info level whatever the debug flag is set to, and needs the
		// database to be open already.
		StatsDatabaseLock dbLock = acquireLock(this.filename);
		IStatsFileDatabase db = dbLock.getDb();
		for (int i = 0; i < 4; i++)
		{
			IStatsFileDatabaseLevel l = db.getLevel(i);
			logInfo(l.toString());
		}
		releaseLock(this.filename);
	}
}
