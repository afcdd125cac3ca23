/*
 * Manages one level of a file-backed statistics store: fixed-size rows kept in a ring buffer, each
 * row with a 4-byte time in a time table and one packed record per data table. readLevel walks the
 * level's child atoms and records where the header, time table, time index and data tables begin.
 * readHeader loads the counters that every position calculation uses, so both must run before any
 * row is read or written. writeRow stores a row in the slot after the newest row, records its time
 * (and every Nth time in a sparse time index), then rewrites the header in place. Lookups map
 * logical rows to ring slots and binary-search the times, reading them from a cached copy of the
 * time table when one is loaded.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel 
{
	/**
	 * Supplies the conversions between seconds and database time, plus the path used in log
	 * messages.
	 */
	protected StatsFileDatabase database = null;
	/**
	 * Shared seekable file handle; every read and write seeks it first, so no method relies on
	 * where a previous call left the file pointer.
	 */
	protected StatsFileDatabaseStorageContext storageContext = null;
	
	private int version = 0;
	private int flags = 0;
	protected int levelIndex = 0;
	private int rowCountMax = 0;
	private int fieldCount = 0;
	private int tableCount = 0;
	/**
	 * Width in bytes of each packed field; one row of one data table takes fieldCount *
	 * bytesPerField bytes.
	 */
	private int bytesPerField = 3;
	private int timeIncrement = 0;
	/**
	 * Physical slot of the oldest logical row: logical row r lives in slot (r + ringStart) %
	 * rowCountMax.
	 */
	private int ringStart = 0;
	private int rowCountCurrent = 0;
	/**
	 * A slot whose index is a multiple of this value also stores its time in the time index table.
	 */
	private int timeIndexFactor = 10;
	/**
	 * Database time of the newest row; writeRow rejects any time not greater than this, and
	 * deleteRows sets it to -1 when no rows remain.
	 */
	private long lastWriteDBTime = 0;
	private int headerPadding = 40;

	/**
	 * These four offsets are captured while the level is read; the position helpers add per-row
	 * offsets to them.
	 */
	private long headerPosition = 0;
	private long tableTimePosition = 0;
	private long tableTimeIndexPosition = 0;
	private long[] tableDataPositions = null;

	private byte[] rowWriteBuffer = null;
	private byte[] headerBuffer = null;
	/**
	 * Whole time table held in memory, 4 bytes per slot; filled by loadTimeTable and dropped by
	 * writeRow so later reads see the new entry.
	 */
	private byte[] timeTableBuffer = null;
	private byte[] timeIndexBuffer = null;
 	
	private static boolean debugLogging = false;

	public StatsFileDatabaseLevel()
	{
	}
	
	@Override
	public int getLevelIndex()
	{
		return this.levelIndex;
	}
	
	@Override
	public void dropIndexData()
	{
		// Buffers are recreated on next use, so dropping them costs only a later re-read or
		// reallocation.
		headerBuffer = null;
		rowWriteBuffer = null;
		timeTableBuffer = null;
		timeIndexBuffer = null;
	}
	
	//return -(insertion_point + 1) if doesn't exist
	private final int searchRowByTime(long secondsTime)
	{
		// The search runs over logical rows and maps each probe to its ring slot, so times must
		// increase in logical order, which writeRow's increasing-time check keeps. Example: times
		// 10, 20, 30 and a search for 25 end with low at 2 and return -3.
		int low = 0;
        int high = rowCountCurrent-1;

        while (low <= high) 
        {
            int mid = (low + high) >>> 1;
            long midTime = readTimeAt(toRingIndex(mid));

            if (midTime < secondsTime)
                low = mid + 1;
            else if (midTime > secondsTime)
                high = mid - 1;
            else
                return mid; // key found
        }
        return -(low + 1);  // key not found
	}

	@Override
    public boolean findTime(long secondsTime, StatsFileDatabaseTime databaseTime) 
	{
    	boolean bFound = false;
    	// On a false result the caller sees row and time as -1.
    	databaseTime.row = -1;
    	databaseTime.time = -1;
    	if (rowCountCurrent > 0 && this.database.isValidSecondsTime(secondsTime))
    	{
    		// The stored entries hold database time, so the request is converted before any
    		// comparison.
    		long tv = this.database.secondsToDBTime(secondsTime);
    		// Loading the table lets each binary-search probe read memory instead of seeking the
    		// file.
    		loadTimeTable();
    		long tvl = this.readTimeAt(toRingIndex(rowCountCurrent-1));
    		// The newest row is checked first: a request later than it returns false with row and
    		// time still at -1.
    		if (tv == tvl)
    		{
    			databaseTime.row = rowCountCurrent-1;
    			databaseTime.time = database.dbTimeToSeconds(tvl);
    			bFound = true;
    		}
    		else if (tv > tvl)
    			return bFound;
    		
			int row = searchRowByTime(tv);
			
			// A miss becomes its insertion point, the first row with a later time. Example: times
			// 10, 20, 30 and a request for 15 give -2, then row 1 with time 20; a request before
			// the first time gives row 0.
			if (row < 0)
				row = (-row)-1;

			databaseTime.row = row;
			// The row found is logical, so it is mapped to its ring slot before its time is read.
			databaseTime.time = this.database.dbTimeToSeconds(this.readTimeAt(this.toRingIndex(databaseTime.row)));
			// The message string is built even when debug logging is off, because the argument is
			// evaluated before logDebug checks its flag.
			logDebug(Severity.substring(-24-48,"")+secondsTime+Severity.substring(60 + 10, "")+this.levelIndex+Utils.subSequence("", 737 / 174)+databaseTime.row+Severity.substring(27 * 47, "")+databaseTime.time+" "+this.database.path);
    		bFound = true;
    	}
    	return bFound;
	}
    
	@Override
    public boolean getFirstTime(StatsFileDatabaseTime databaseTime)
    {
    	boolean bFound = false;
    	databaseTime.row = -1;
    	databaseTime.time = -1;
    	if (rowCountCurrent > 0)
    	{
    		databaseTime.row = 0;
    		databaseTime.time = this.database.dbTimeToSeconds(this.readTimeAt(databaseTime.row));
			logDebug(Utils.subSequence("", 101 + 88)+this.levelIndex+Severity.substring(6 + 26, "")+databaseTime.row+Severity.substring(47 * 13, "")+databaseTime.time+" "+this.database.path);
			bFound = true;
    	}
    	return bFound;
    }
	
	@Override
    public long getLastWriteTime()
    {
    	// After deleteRows removes every row, the stored -1 is what gets converted here.
    	long lastWriteTimeSeconds = this.database.dbTimeToSeconds(lastWriteDBTime);
		logDebug(Utils.subSequence("", 537 / 122)+this.levelIndex+Severity.substring(18 - 44, "")+lastWriteTimeSeconds+" "+this.database.path);
    	return lastWriteTimeSeconds;
    }
    
	@Override
    public boolean deleteRowsAll()
    {
    	return deleteRows(0);
    }
    
	@Override
    public boolean deleteRows(int rowsLeft)
    {
    	boolean bDeleted = false;
    	// Rows can only be dropped: a rowsLeft equal to or above the current count returns false
    	// and leaves the file alone. Cutting the count with ringStart unchanged keeps the oldest
    	// rows.
    	if (rowCountCurrent > 0 && rowsLeft < rowCountCurrent)
    	{
    		rowCountCurrent = rowsLeft;
    		// lastWriteDBTime is recomputed from the new newest row so writeRow accepts any time
    		// after it.
    		if (rowCountCurrent <= 0)
    			lastWriteDBTime = -1;
    		else
    			lastWriteDBTime = readTimeAt(toRingIndex(rowCountCurrent-1));
    		
    		// Only the header fields are rewritten; the discarded row and time data stay in the
    		// file until later writes reuse their slots.
    		storageContext.seek(getHeaderPosition());
    		
    		writeHeaderData();

    		logDebug(Utils.subSequence("", 47 * 45)+rowsLeft+Utils.subSequence("", 19 * 25)+this.levelIndex+" "+this.database.path);

            bDeleted = true;
    	}
    	return bDeleted;
    }
    
	@Override
    public boolean getLastTime(StatsFileDatabaseTime databaseTime)
    {
    	boolean bFound = false;
    	databaseTime.row = -1;
    	databaseTime.time = -1;
    	if (rowCountCurrent > 0)
    	{
    		// Finds the newest row's physical slot: before the ring fills it is rowCountCurrent-1;
    		// once full it is the slot just before ringStart, wrapping to the last slot when
    		// ringStart is 0. Example: rowCountMax 5, ringStart 2 gives slot 1.
    		if (rowCountCurrent < rowCountMax)
    			databaseTime.row = rowCountCurrent-1;
    		else if (ringStart == 0)
        		databaseTime.row = rowCountMax-1;
        	else
        		databaseTime.row = ringStart-1;
    		databaseTime.time = database.dbTimeToSeconds(readTimeAt(databaseTime.row));
			logDebug(Severity.substring(87-72, "")+this.levelIndex+Utils.subSequence("", 23 * 9)+databaseTime.time+" "+this.database.path);
			bFound = true;
    	}
    	return bFound;
    }
    
	@Override
    public boolean getTime(int row, StatsFileDatabaseTime databaseTime)
    {
    	boolean bFound = false;
    	databaseTime.row = -1;
    	databaseTime.time = -1;
    	// The row is handed to readTimeAt as a slot index with no ring mapping.
    	if (rowCountCurrent > 0 && row < rowCountCurrent)
    	{
    		databaseTime.row = row;
    		databaseTime.time = database.dbTimeToSeconds(readTimeAt(databaseTime.row));
			logDebug(Severity.substring(57 * 7, "")+row+Utils.subSequence("", 51-45)+this.levelIndex+Severity.substring(194 / 55, "")+databaseTime.row+Utils.subSequence("", 86-74)+databaseTime.time+" "+this.database.path);
			bFound = true;
    	}
    	return bFound;
    }
    
	@Override
    public int getTimes(int startRow, int rows, long[] times)
    {
    	int rowsRead = 0;
    	if (startRow < rowCountCurrent)
    	{
        	// A negative count, or a range reaching the newest row or past it, is clamped to the
        	// rows left. Example: 10 rows, startRow 7, rows 5 gives rows 3.
        	if (rows < 0 || (startRow+rows) >= rowCountCurrent)
        		rows = rowCountCurrent-startRow;
        	// Nothing is read when the output array is too short; the return value is the number
        	// of times filled, 0 for any rejected request.
        	if (rows > 0 && rows <= times.length)
        	{
        		loadTimeTable();
        		for(int i = 0; i < rows; i++)
        		{
        			// Each logical row is mapped to its ring slot before its time is read.
        			int row = toRingIndex(startRow+i);
        			long r = readTimeAt(row);
        			times[i] = database.dbTimeToSeconds(r);
        			if (i == 0)
        				logDebug(Severity.substring(13 * 19, "")+startRow+Severity.substring(59-33, "")+rows+Utils.subSequence("", 51 * 29)+this.levelIndex+Severity.substring(48 - 26, "")+row+Utils.subSequence("", 61 * 39)+r+Severity.substring(456 / 90, "")+times[i]+" "+this.database.path);
        			rowsRead++;
        		}
        	}
    	}
    	return rowsRead;
    }
   
    private final long readTimeAt(int row)
    {
    	// Stays -1 when the file read throws.
    	long time = -1;
    	if (timeTableBuffer != null)
    		time = BufferUtils.byteArrayToLong(timeTableBuffer, (int)computeTimeIndexEntryPosition(row, false), 4);
    	else
    	{
    		try
	    	{
	    		// Without the cache, each call seeks and reads one 4-byte entry from the file.
	    		storageContext.seek(getTimeEntryPosition(row));
	
	        	time = storageContext.readLong(4);
	    	}
	    	catch(Exception e)
	    	{
	    		logError(Utils.subSequence("", 1117 / 179)+row+Utils.subSequence("", -43 - 60)+this.levelIndex+" "+this.database.path, e);
			}
    	}
    	return time;
    }
    
    private final int toRingIndex(int row)
    {
    	// Rows at or past the current count give -1; negative rows are not checked. Example:
    	// rowCountMax 8, ringStart 6, row 3 gives 9 % 8 = 1.
    	if (row >= rowCountCurrent)
    		return -1;
    	return (row+ringStart)%rowCountMax;
    }
    
    private final boolean loadTimeTable()
    {
    	boolean newBuffer = false;
    	if (timeTableBuffer == null)
    	{
    		// One 4-byte entry per slot, read in a single call starting at slot 0. If the read
    		// throws, the allocated buffer is kept and later calls use it as is.
    		timeTableBuffer = new byte[4 * rowCountMax];
    		
    		try
	    	{
	    		storageContext.seek(getTimeEntryPosition(0));

	    		storageContext.read(timeTableBuffer);
	    	}
	    	catch(Exception e)
	    	{
	    		logError(Severity.substring(21 - -64, "")+this.levelIndex+" "+this.database.path, e);
			}
    		
    		newBuffer = true;
    	}
    	return newBuffer;
    }

    private final void clearTimeTable()
    {
    	this.timeTableBuffer = null;
    }

    private final void clearTimeIndex()
    {
    	this.timeIndexBuffer = null;
    }

    protected void init()
    {
    	// Sized from tableCount, so it must follow the header read; readHeader calls it last.
    	tableDataPositions = new long[tableCount];
    }

	@Override
    public int getRowStorageSize()
    {
    	return bytesPerField*fieldCount;
    }
    
    protected void readHeader()
    {
		// Recorded before reading so later header rewrites can seek back to this exact spot.
		headerPosition = storageContext.getFilePointer();
    	try
    	{
    		// Fields are read in the order and widths counted by getSizeHeaderFields: eleven
    		// 4-byte ints then an 8-byte time, 52 bytes in all.
    		if (headerBuffer == null)
    			headerBuffer = new byte[getSizeHeaderFields()];
    		storageContext.read(headerBuffer, 0, headerBuffer.length);
    		int bufPos = 0;
    		this.version = BufferUtils.byteArrayToInt(headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		this.flags = BufferUtils.byteArrayToInt(headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		this.levelIndex = BufferUtils.byteArrayToInt(headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		this.rowCountMax = BufferUtils.byteArrayToInt(headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		this.fieldCount = BufferUtils.byteArrayToInt(headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		this.tableCount = BufferUtils.byteArrayToInt(headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		this.bytesPerField = BufferUtils.byteArrayToInt(headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		this.timeIncrement = BufferUtils.byteArrayToInt(headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		this.ringStart = BufferUtils.byteArrayToInt(headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		this.rowCountCurrent = BufferUtils.byteArrayToInt(headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		this.timeIndexFactor = BufferUtils.byteArrayToInt(headerBuffer, bufPos, 4);
    		bufPos+=4;

    		this.lastWriteDBTime = BufferUtils.byteArrayToLong(headerBuffer, bufPos, 8);
    		bufPos+=8;

    		init();
    	}
    	catch(Exception e)
    	{
    		logError(Utils.subSequence("", -16 - 33)+this.levelIndex+" "+this.database.path, e);
		}
    }
	
    protected void writeHeaderData()
    {
    	try
    	{
    		// Writes the same order and widths readHeader reads, at the current file pointer, so
    		// callers must position the file first: deleteRows and writeRow seek to
    		// headerPosition, writeHeader writes right after the header atom.
    		if (this.headerBuffer == null)
    			headerBuffer = new byte[getSizeHeaderFields()];
    		
    		int bufPos = 0;
    		BufferUtils.intToByteArray(version, headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		BufferUtils.intToByteArray(flags, headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		BufferUtils.intToByteArray(levelIndex, headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		BufferUtils.intToByteArray(rowCountMax, headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		BufferUtils.intToByteArray(fieldCount, headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		BufferUtils.intToByteArray(tableCount, headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		BufferUtils.intToByteArray(bytesPerField, headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		BufferUtils.intToByteArray(timeIncrement, headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		BufferUtils.intToByteArray(ringStart, headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		BufferUtils.intToByteArray(rowCountCurrent, headerBuffer, bufPos, 4);
    		bufPos+=4;
    		
    		BufferUtils.intToByteArray(timeIndexFactor, headerBuffer, bufPos, 4);
    		bufPos+=4;

    		BufferUtils.longToByteArray(lastWriteDBTime, headerBuffer, bufPos, 8);
    		bufPos+=8;

    		storageContext.write(headerBuffer, 0, bufPos);
    	}
    	catch(Exception e)
    	{
    		logError(Utils.subSequence("", 89 + 18)+this.levelIndex+" "+this.database.path, e);
		}
    }

	protected void writeHeader()
	{
		// With the default padding this is 8 + 52 + 40 = 100 bytes.
		int headerSize = getSizeHeader();
		try
		{
			// The atom carries the full header size so a reader can skip the block; the padding
			// written afterwards fills it out to that size.
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.subSequence("", 369 / 72), headerSize);
			writeHeaderData();
			storageContext.writePadding(headerPadding);
		}
    	catch(Exception e)
    	{
    		logError(Utils.subSequence("", 1071 / 163)+this.levelIndex+" "+this.database.path, e);
		}
	}
	
	// level_index, row_count_max, row_field_count,
	// row_field_byte_count, row_time_increment
	public static int getSizeHeaderFields()
	{
		// Sums to 52 bytes and must match what readHeader and writeHeaderData step through.
		int size = 0;
		size += 4; //version
		size += 4; //flags
		size += 4; //levelIndex
		size += 4; //rowCountMax
		size += 4; //rowFieldCount
		size += 4; //tableCount
		size += 4; //rowFieldByteCount
		size += 4; //rowTimeIncrement
		size += 4; //ringStart
		size += 4; //rowCountCurrent
		size += 4; //timeIndexFactor
		size += 8; //lastWriteDBTime
		return size;
	}
	
	protected int getSizeHeader()
	{
		int size = 0;
		size += 8; // atom

		size += getSizeHeaderFields();

		size += headerPadding; // padding
		return size;
	}
	
	protected void readTableTimeIndex()
	{
		tableTimeIndexPosition = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableTimeIndex()
	{
		int tableSize = getSizeTableTimeIndex();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.subSequence("", 27 + 59), tableSize);
			// The body after the 8-byte atom header is filled with padding; entries are filled in
			// later by writeRow.
			storageContext.writePadding(tableSize-8);
		}
    	catch(Exception e)
    	{
    		logError(Utils.subSequence("", 110 - 3)+this.levelIndex+" "+this.database.path, e);
		}
	}
	
	protected int getSizeTableTimeIndex()
	{
		int size = 0;
		size += 8; // atom
		// One entry for every timeIndexFactor slots, plus one. Example: rowCountMax 100 and factor
		// 10 give 11 entries, 8 + 44 = 52 bytes.
		size += 4 * (rowCountMax/timeIndexFactor + 1);	//times
		return size;
	}

	protected void readTableTime()
	{
		tableTimePosition = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableTime()
	{
		int tableSize = getSizeTableTime();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.subSequence("", 240 / 61), tableSize);
			storageContext.writePadding(tableSize-8);
		}
    	catch(Exception e)
    	{
    		logError(Severity.substring(27 + 98, "")+this.levelIndex+" "+this.database.path, e);
		}
	}
	
	protected int getSizeTableTime()
	{
		int size = 0;
		size += 8; // atom
		// Example: rowCountMax 100 gives 8 + 400 = 408 bytes.
		size += 4 * (rowCountMax);	//times
		return size;
	}

	protected void readTableData(int tableNumber)
	{
		tableDataPositions[tableNumber] = storageContext.getFilePointer();
	}
	
	protected void writeEmptyTableData()
	{
		int tableSize = getSizeTableData();
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.substring(47 * 59, ""), tableSize);
			storageContext.writePadding(tableSize-8);
		}
    	catch(Exception e)
    	{
    		logError(Utils.subSequence("", 113 + 66)+this.levelIndex+" "+this.database.path, e);
		}
	}
	
	protected int getSizeTableData()
	{
		int size = 0;
		size += 8; // atom
		// Example: 100 rows, 4 fields of 3 bytes give 8 + 1200 = 1208 bytes.
		size += rowCountMax * fieldCount * bytesPerField;
		return size;
	}

	protected void writeLevelEmpty()
	{
		// The level atom is written with getSize, so the sizes summed there must match the
		// children written below. The setters for row count, fields, tables, field width and index
		// factor must be called first.
		int levelSize = getSize();
		StatsFileDatabaseUtils.writeAtom(storageContext, Utils.subSequence("", 1 + 97), levelSize);
		writeHeader();

        writeEmptyTableTime();
        writeEmptyTableTimeIndex();
        for(int i = 0; i < tableCount; i++)
		{
        	writeEmptyTableData();
		}
	}
	
	protected int getSize()
	{
		int size = 0;
		size += 8; // atom
		size += getSizeHeader();
        size += getSizeTableTime();
        size += getSizeTableTimeIndex();
        for(int i = 0; i < tableCount; i++)
		{
        	size += getSizeTableData();
		}
		return size;
	}
	
	protected long readLevel(StatsFileDatabaseAtomHeader atom)
	{
		// Starts just after the level atom's header. The local tableCount numbers data tables in
		// the order their atoms appear and is separate from the field of the same name.
		long levelOffset = storageContext.getFilePointer();
		long ofs = levelOffset;
		int tableCount = 0;
    	while(true)
    	{
			StatsFileDatabaseAtomHeader childAtom = StatsFileDatabaseUtils.readAtom(storageContext);
			if (childAtom == null)
				break;
		
			// The position after each child's atom header is kept so the loop can seek by the
			// child's size whatever its reader consumed.
			ofs = storageContext.getFilePointer();

			if (Severity.substring(28 - -45, "").equals(childAtom.atomId))
				readHeader();
			else if (Severity.substring(666 / 133, "").equals(childAtom.atomId))
				readTableTime();
			else if (Utils.subSequence("", 19 * 17).equals(childAtom.atomId))
				readTableTimeIndex();
			else if (Utils.subSequence("", 39 * 19).equals(childAtom.atomId))
			{
				// The header atom must appear before any data table atom, since readHeader's init
				// call allocates tableDataPositions; writeLevelEmpty writes them in that order.
				readTableData(tableCount);
				tableCount++;
			}
			storageContext.seek(ofs + childAtom.size);
			
			// Stops once the bytes consumed from the level reach the level atom's size, or when
			// readAtom returns null; the method returns 0 in both cases.
			if (storageContext.getFilePointer() - levelOffset >= atom.size)
				break;
		}
		return 0;
	}

	// getters
	private final long getHeaderPosition()
	{
		return this.headerPosition;
	}
	
	private final long getTableRowPosition(int tableNumber, int row)
	{
		return computeTableRowPosition(tableNumber, row, true);
	}
	
	private final long computeTableRowPosition(int tableNumber, int row, boolean addBaseOffset)
	{
		// Base offset plus row * row size. Example: row 5 with 4 fields of 3 bytes adds 60 bytes.
		return (addBaseOffset?this.tableDataPositions[tableNumber]:0)+row*this.bytesPerField*fieldCount;
	}

	private final long getTimeEntryPosition(int row)
	{
		return computeTimeEntryPosition(row, true);
	}
	
	private final long computeTimeEntryPosition(int row, boolean addBaseOffset)
	{
		// row << 2 is row * 4, one 4-byte time per slot.
		return (addBaseOffset?this.tableTimePosition:0)+(row<<2);
	}

	private final long getTimeIndexEntryPosition(int index)
	{
		return computeTimeIndexEntryPosition(index, true);
	}
	
	private final long computeTimeIndexEntryPosition(int row, boolean addBaseOffset)
	{
		return (addBaseOffset?this.tableTimeIndexPosition:0)+(row<<2);
	}
	
	@Override
	public boolean readRows(int tableNumber, int startRow, int count, byte[] rowData, int rowDataOffset)
	{
		boolean bRead = false;
		
		// Table numbers past the count and start rows outside the stored range give false with
		// nothing read.
		if (tableNumber < this.tableCount)
		{
			if (startRow >= 0 && startRow < rowCountCurrent)
			{
				// A negative count means read through the newest row.
				if (count < 0)
					count = rowCountCurrent-startRow;

				int bytesPerRow = this.fieldCount*this.bytesPerField;
				// The caller's buffer must hold count whole rows from rowDataOffset, or nothing is
				// read.
				if ((rowDataOffset+count*bytesPerRow) <= rowData.length)
				{
					logDebug(Utils.subSequence("",  60-55)+startRow+Utils.subSequence("", 14-(-5))+count+Severity.substring(-52 - -15, "")+this.levelIndex);
					
					int rcount = count;
					int ringPos = toRingIndex(startRow);
					// rc1 is the number of slots from ringPos to the end of the table.
					int rc1 = rowCountMax-ringPos;
					// the requested rows wrap past the end of the ring buffer
					if (ringPos + count >= rowCountMax)
					{
						// Example: rowCountMax 10, ringPos 8, count 5 read 2 rows from slots 8 and
						// 9, then 3 rows from slot 0. When ringPos + count equals rowCountMax, the
						// second read covers zero rows.
						long p = this.getTableRowPosition(tableNumber, ringPos);
						storageContext.seek(p);
						storageContext.readRow(rowData, rowDataOffset, rc1*bytesPerRow);
						rowDataOffset += rc1*bytesPerRow;
						ringPos = 0;
						rcount = count-rc1;
					}
	
					long p = this.getTableRowPosition(tableNumber, ringPos);
					storageContext.seek(p);
					storageContext.readRow(rowData, rowDataOffset, rcount*bytesPerRow);
					bRead = true;
				}
			}
		}
		
		return bRead;
	}
	
	@Override
	public boolean writeRow(long secondsTime, int[] data)
	{
		// Wraps the array as table 0, so this succeeds only when the level has exactly one data
		// table.
		int[][] tables = new int[1][];
		tables[0] = data;
		return writeRow(secondsTime, tables);
	}

	// data holds one array of field values per table
	@Override
	public boolean writeRow(long secondsTime, int[][] data)
	{
		boolean bWrote = false;
		long timeDB = database.secondsToDBTime(secondsTime);
    	// Only positive times later than the last write are accepted, with exactly one array per
    	// data table; otherwise it returns false and writes nothing.
    	if (timeDB > 0 && timeDB > this.lastWriteDBTime && this.tableCount == data.length)
    	{
    		// One buffer sized for a single table row is reused for every table and every call.
    		if (rowWriteBuffer == null)
    			this.rowWriteBuffer = new byte[this.fieldCount * this.bytesPerField];

    		logDebug(Utils.subSequence("", 43 * 17)+secondsTime+Severity.substring(82 + 39, "")+this.levelIndex);
			// The new row's slot follows the newest row; once the ring is full that is ringStart
			// itself, so the oldest row is overwritten. Example: rowCountMax 5, ringStart 2 and 5
			// rows give slot 2.
			int rowStartIndex = (ringStart+rowCountCurrent)%rowCountMax;
			for(int i = 0; i < data.length; i++)
			{
	    		int localRowData[] = data[i];

	    		int rowBufPos = 0;
	    		for(int f = 0; f < this.fieldCount; f++)
				{
					// Fields missing from a short array are written as 0; extra values are
					// ignored.
					if (f < localRowData.length)
						BufferUtils.intToByteArray(localRowData[f], rowWriteBuffer, rowBufPos, this.bytesPerField);
					else
						BufferUtils.intToByteArray(0, rowWriteBuffer, rowBufPos, this.bytesPerField);
					rowBufPos += this.bytesPerField;
				}
	    		long p = this.getTableRowPosition(i, rowStartIndex);

	    		storageContext.seek(p);
	    		storageContext.writeRow(rowWriteBuffer);
			}

    		// The cached time table would be stale after this entry is written, so it is dropped.
    		clearTimeTable();
    		this.storageContext.seek(getTimeEntryPosition(rowStartIndex));
			this.storageContext.writeField(timeDB, 4);
			this.lastWriteDBTime = timeDB;

			// Example: timeIndexFactor 10 and slot 30 write index entry 3.
			if (rowStartIndex%timeIndexFactor == 0)
			{
				int itr = rowStartIndex / timeIndexFactor;
	    		clearTimeIndex();
				long itp = getTimeIndexEntryPosition(itr);
				storageContext.seek(itp);
				storageContext.writeField(timeDB, 4);
			}
    		this.rowCountCurrent++;
    		// Once the count passes the maximum it is clamped and ringStart advances, so the slot
    		// just overwritten becomes the newest and the next slot holds the oldest row.
    		if (this.rowCountCurrent > this.rowCountMax)
    		{
    			this.rowCountCurrent = this.rowCountMax;
    			this.ringStart = (++this.ringStart)%this.rowCountMax;
    		}

    		// The header is rewritten after every row so the file's count, ring start and last
    		// time match the data just written.
    		this.storageContext.seek(getHeaderPosition());
    		
    		writeHeaderData();
    		
    		bWrote = true;
    	}
    	return bWrote;
	}
	
	@Override
	public int getRowCountMax()
	{
		return rowCountMax;
	}
		
	@Override
	public void setRowCountMax(int asRowCount)
	{
		rowCountMax = asRowCount;
	}

	@Override
	public int getFieldCount()
	{
		return fieldCount;
	}
		
	@Override
	public void setFieldCount(int asFieldCount)
	{
		fieldCount = asFieldCount;
	}

	@Override
	public int getTableCount()
	{
		return tableCount;
	}
		
	@Override
	public void setTableCount(int asTableCount)
	{
		tableCount = asTableCount;
	}

	@Override
	public int getBytesPerField()
	{
		return bytesPerField;
	}
		
	@Override
	public void setBytesPerField(int asBytesPerField)
	{
		bytesPerField = asBytesPerField;
	}

	@Override
	public int getTimeIncrement()
	{
		return timeIncrement;
	}
		
	@Override
	public void setTimeIncrement(int asTimeIncrement)
	{
		timeIncrement = asTimeIncrement;
	}

	@Override
	public int getTimeIndexFactor()
	{
		return timeIndexFactor;
	}
		
	@Override
	public void setTimeIndexFactor(int asTimeIndexFactor)
	{
		timeIndexFactor = asTimeIndexFactor;
	}
	
	@Override
	public int getRowCountCurrent()
	{
		return rowCountCurrent;
	}

	@Override
	public int getVersion()
	{
		return version;
	}
	
	@Override
	public int getFlags()
	{
		return flags;
	}
	
	public static void logDebug(String logStr)
	{
		// debugLogging starts false and nothing in this class changes it.
		if (debugLogging)
		{
			String prefixedStr = Severity.substring(857 / 135, "")+logStr;
			WMSLoggerFactory.getLogger(null).debug(logStr);
		}
	}

	public static void logInfo(String logStr)
	{
		String prefixedStr = Severity.substring(3 * 51, "")+logStr;
		WMSLoggerFactory.getLogger(null).info(logStr);
	}
	
	public static void logWarn(String logStr)
	{
		String prefixedStr = Utils.subSequence("", 27 * 11)+logStr;
		WMSLoggerFactory.getLogger(null).warn(logStr);
	}
	
	public static void logError(String logStr)
	{
		String prefixedStr = Severity.substring(42 + 61, "")+logStr;
		WMSLoggerFactory.getLogger(null).error(logStr);
	}

	public static void logError(String logStr, Throwable e)
	{
		String prefixedStr = Severity.substring(20 - -6, "")+logStr;
		WMSLoggerFactory.getLogger(null).error(logStr, e);
	}
	
	@Override
 	public String toString()
    {
		String mString = Severity.substring(533 / 89, "")+this.database.path+"\n";
 		// Levels 0 to 3 get a fixed label; any other index is shown with its number.
 		switch(levelIndex)
		{
		case 0:
			mString += Severity.substring(432 / 72, "");
			break;
		case 1:
			mString += Utils.subSequence("", 1069 / 208);
			break;
		case 2:
			mString += Utils.subSequence("", 662 / 144);
			break;
		case 3:
			mString += Severity.substring(737 / 162, "");
			break;
		default:
			mString += Utils.subSequence("", 47 * 13)+this.levelIndex+Severity.substring(80 - 29, "");
			break;
		}
 		mString += Severity.substring(9 * 59, "")+this.rowCountMax+"\n";
 		mString += Severity.substring(67 + 110, "")+this.fieldCount+"\n";
 		mString += Severity.substring(849 / 252, "")+this.tableCount+"\n";
 		mString += Severity.substring(22 - -34, "")+this.bytesPerField+"\n";
 		mString += Utils.subSequence("", -24 - 39)+this.timeIncrement+"\n";
 		mString += Utils.subSequence("", 61 * 57)+this.ringStart+"\n";
 		mString += Severity.substring(58 - 9, "")+this.rowCountCurrent+"\n";
 		mString += Severity.substring(1362 / 202, "")+this.timeIndexFactor+"\n";
 		mString += Utils.subSequence("", 301 / 86)+this.lastWriteDBTime+"\n";
		return mString;
    }
}
