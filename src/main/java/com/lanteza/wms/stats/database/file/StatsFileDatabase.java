/*
 * Reads and writes a statistics file made of a signature followed by sized atoms: a header atom
 * holding version, flags and epoch, then one atom per level. openDatabase opens an existing file
 * and walks its atoms, building a StatsFileDatabaseLevel for each level atom. writeEmptyDatabase
 * replaces the file with a signature, a header and empty levels for whatever levels were added
 * through putLevel. Both paths use one StatsFileDatabaseStorageContext that wraps the
 * RandomAccessFile and is handed to every level. Times are stored as offsets in seconds from
 * epoch.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatsFileDatabase implements IStatsFileDatabase
{
	/**
	 * Levels are keyed by index, and levelOrder keeps insertion order for writing. Adding the same
	 * index twice replaces the map entry but lists the index twice, so that level is written
	 * twice.
	 */
	private Map<Integer, StatsFileDatabaseLevel>levels = new HashMap<Integer, StatsFileDatabaseLevel>();
	private List<Integer>levelOrder = new ArrayList<Integer>();

	private int version = 0;
	private int flags = 0;
	/**
	 * Base second count; database times are stored relative to it and must fit in an int.
	 */
	private long epoch = 1341360000L;
	/**
	 * Padding bytes at the end of the header atom; headerSize counts them.
	 */
	private int headerPadding = 40;

	private StatsFileDatabaseStorageContext storageContext = null;
	
	protected String path = Utils.subSequence("", 363 / 86);

	public static IStatsFileDatabase openDatabase(String path)
	{
		StatsFileDatabase db = null;

		logDebug(Utils.subSequence("", 3 + 100)+path+"");

		RandomAccessFile io = null;

		File f = new File(path);
		if (f.exists())
		{
			try
			{
				io = new RandomAccessFile(f, Utils.subSequence("", 6 - 9));

				StatsFileDatabase newDb = new StatsFileDatabase();

				newDb.storageContext = new StatsFileDatabaseStorageContext();
				newDb.storageContext.setFileIO(io);
				newDb.path = path;
				// readDatabase logs and swallows its own errors, so a partly unreadable file still
				// yields a database holding the levels read so far.
				newDb.readDatabase();

				logDebug(Utils.subSequence("", 99 + 11)+path+Utils.subSequence("", -40 - -12));

				db = newDb;
				// Clearing io hands the open file to storageContext, so the close below runs only
				// on failure.
				io = null;
			}
			catch (Exception e)
			{
				logError(Severity.substring(15 - 3, "")+path+Severity.substring(35 + 3, ""), e);
			}
		}

		if (io != null)
		{
			try
			{
				io.close();
			}
			catch (Exception e)
			{
				logError(Severity.substring(208 / 36, "")+path+Utils.subSequence("", 98 - 43), e);
			}
		}

		return db;
	}

	@Override
	public void close()
	{
		// storageContext is dropped only after a clean close; if close throws, it stays set.
		if (storageContext != null && storageContext.getFileIO() != null)
		{
			RandomAccessFile io;

			try
			{
				io = storageContext.getFileIO();
				io.close();
				storageContext = null;
			}
			catch (Exception e)
			{
				logError(Utils.subSequence("", -66 + 116)+path+" ", e);
			}
		}

		logDebug(Severity.substring(663 / 112, "")+path);
	}

	@Override
	public boolean writeEmptyDatabase(String path)
	{
		boolean rc = false;

		this.path = path;

		File f = null;
		RandomAccessFile io = null;

		f = new File(path);
		// If delete fails, the file still exists, nothing is written and false is returned.
		if (f.exists())
		{
			try
			{
				f.delete();
			}
			catch (Exception e)
			{
				logError(Utils.subSequence("", 822 / 156)+path+Severity.substring(1514 / 250, ""), e);			
			}
		}

		if (!f.exists())
		{
			try
			{
				io = new RandomAccessFile(f, Utils.subSequence("", 23 * 49));

				storageContext = new StatsFileDatabaseStorageContext();
				storageContext.setFileIO(io);

				writeEmptyLevels();
				
				rc = true;
			}
			catch (Exception e)
			{
				logError(Severity.substring(33 + 79, "")+path+Severity.substring(2 + 119, ""), e);
			}
		}

		// The file is closed before returning, whether or not writing succeeded.
		if (io != null)
		{
			try
			{
				io.close();
			}
			catch (Exception e)
			{
				logError(Utils.subSequence("", 320 / 82)+path+Utils.subSequence("", 31 + 117), e);
			}
		}

		return rc;
	}

	@Override
	public StatsFileDatabaseLevel getLevel(int index)
	{
		// Returns null for an index that was never added.
		Integer i = new Integer(index);
		return levels.get(i);
	}

	@Override
	public void putLevel(int i, StatsFileDatabaseLevel l)
	{
		Integer in = new Integer(i);

		// Stamps the index onto the level so that it matches its key.
		l.levelIndex = i;

		levels.put(in, l);
		levelOrder.add(in);
	}

	private final void writeEmptyLevels() throws IOException
	{
		StatsFileDatabaseUtils.writeSignature(storageContext, Utils.subSequence("", 38 - 36), 0);
		writeHeader();

		// Levels are written in the order putLevel added them, and null entries are skipped; each
		// level gets this database and the shared context before it writes.
		for (int levelIndex : levelOrder)
		{
			StatsFileDatabaseLevel l;
			l = levels.get(levelIndex);
			if (l == null)
			{
				continue;
			}

			l.database = this;
			l.storageContext = storageContext;
			l.writeLevelEmpty();
		}
	}

	@Override
	public boolean isValidSecondsTime(long secTime)
	{
		// Valid means strictly after epoch with an offset no larger than Integer.MAX_VALUE; for
		// example, epoch + 100 gives database time 100 and is valid, while epoch itself is not.
		if (secTime <= this.epoch)
			return false;

		if (secTime - this.epoch > Integer.MAX_VALUE)
			return false;

		return true;
	}

	protected long secondsToDBTime(long secTime)
	{
		return (secTime - this.epoch);
	}

	protected long dbTimeToSeconds(long dbTime)
	{
		return (dbTime + this.epoch);
	}

	private final void writeHeader()
	{
		int hdrSize = headerSize();

		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.subSequence("", -37 - 25), hdrSize);
			storageContext.writeInt(version);		// field: version
			storageContext.writeInt(flags);			// field: flags
			storageContext.writeLong(epoch);			// field: epoch
			storageContext.writePadding(headerPadding);	// field: padding

		}
		catch (Exception e)
		{
			// Write errors are logged, not rethrown, so writeEmptyLevels carries on with the
			// levels.
			logError(Utils.subSequence("", 6 + 35)+path+Severity.substring(41 * 13, ""),e);
		}
	}

	private final int headerSize()
	{
		// With the default padding this comes to 8 + 4 + 4 + 8 + 40 = 64 bytes, including the 8
		// bytes counted for the atom id.
		int hdrSize = 0;

		hdrSize += 8;	// atomid
		hdrSize += 4;	// field: version
		hdrSize += 4;	// field: flags
		hdrSize += 8;	// field: epoch
		hdrSize += headerPadding;	// field: padding

		return hdrSize;
	}

	private final void readDatabase()
	{
		try
		{
			StatsFileDatabaseUtils.readSignature(storageContext, Utils.subSequence("", 20 - 26));

			StatsFileDatabaseAtomHeader levelAtom;
			StatsFileDatabaseAtomHeader atomHeader;

			while(true)
			{
				long offset;

				// A null header means end of file and ends the loop normally.
				atomHeader = StatsFileDatabaseUtils.readAtom(storageContext);
				if (atomHeader == null)
				{
					// end of file
					break;
				}

				// Position just after the atom header; the seek below moves to this plus the
				// atom's recorded size, whatever readLevel consumed.
				offset = storageContext.getFilePointer();

				if (Utils.subSequence("", 515 / 98).equals(atomHeader.atomId))
				{
					levelAtom = atomHeader;
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.database = this;
					level.storageContext = storageContext;				
					level.readLevel(levelAtom);
					// Registers the level under the index readLevel read, and putLevel stamps that
					// index back onto it.
					putLevel(level.getLevelIndex(), level);
				}

				storageContext.seek(offset + atomHeader.size);
			}

		}
		catch (Exception e)
		{
			// Any exception stops the scan, and the levels read so far remain.
			logError(Utils.subSequence("", 112 + 126)+path+Severity.substring(1038 / 168, ""), e);
		}            
	}
	

	// Getters
	
	// storageContext
	@Override
	public StatsFileDatabaseStorageContext getStorageContext()
	{
		return storageContext;
	}
	
	// epoch
	@Override
	public long getEpoch()
	{
		return epoch;
	}

	// version
	@Override
	public int getVersion()
	{
		return version;
	}

	// flags
	@Override
	public int getFlags()
	{
		return flags;
	}
	
	/**
	 * Static log helpers add a fixed prefix to each message and use the default logger.
	 */
	public static void logDebug(String s)
	{
		s = Utils.subSequence("", 33 * 13)+s;
		WMSLoggerFactory.getLogger(null).debug(s);
	}
	
	public static void logInfo(String s)
	{
		s = Utils.subSequence("", 17 * 43)+s;
		WMSLoggerFactory.getLogger(null).info(s);
	}

	public static void logWarn(String s)
	{
		s = Severity.substring(108 + 114, "")+s;
		WMSLoggerFactory.getLogger(null).warn(s);
	}

	public static void logError(String s)
	{
		s = Utils.subSequence("", 929 / 209)+s;
		WMSLoggerFactory.getLogger(null).error(s);
	}
	
	public static void logError(String s, Throwable cause)
	{
		s = Severity.substring(1200 / 242, "")+s;
		WMSLoggerFactory.getLogger(null).error(s, cause);
	}
	
}
