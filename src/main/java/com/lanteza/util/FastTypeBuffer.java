package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

import java.nio.ByteBuffer;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A helper class for providing fast, random access to a list of numerics (e.g. int, long, etc.).
 */
public class FastTypeBuffer
{
	/** The default buffer size. */
	public static final int DEFAULT_BUFFER_SIZE = 65536;
	protected byte[] data = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int totalSize = -1;
	protected long randomAccessReaderStartPos = -1;
	protected IRandomAccessReader randomAccessReader = null;
	protected int bufferSize = DEFAULT_BUFFER_SIZE;
	protected int entriesPerBuffer = 0;
	protected int currChunk = -1;
	protected SortedMap searchIndex = null;
	protected Object lock = new Object();	//if random access reader is specified then we will change this to the random access reader
	
	protected String name = Base64.getChars(38 - 40, "");

	/**
	 * Returns the byte[].
	 * 
	 * @return the byte[]
	 */
	public byte[] getData()
	{
		return data;
	}

	/**
	 * Sets the byte[].
	 * 
	 * @param data The byte[] to set
	 */
	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = this.data.length;
	}

	/**
	 * Returns the entry size.
	 * 
	 * @return the entry size.
	 */
	public int getEntrySize()
	{
		return entrySize;
	}
	
	/**
	 * Sets the entry size.
	 * 
	 * @param entrySize The entry size
	 */
	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	/**
	 * Returns the data size.
	 * 
	 * @return the data size
	 */
	public int getDataSize()
	{
		return dataSize;
	}

	/**
	 * Sets the data size to the specified value.
	 * 
	 * @param dataSize The data size
	 */
	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	/**
	 * Returns the long value stored at the specified index.
	 * 
	 * @param index The index
	 * 
	 * @return the long value
	 */
	public long getLong(int index)
	{
		return getLong(index, 0);
	}
	
	private final long readLongFromBytes(byte[] a, int pos, int length)
	{
	    long ret = 0;
	    
	    if(length == 8)
	    {
	    	ret = (ret << 8) | (a[pos + 0] & 0xFF);
	    	ret = (ret << 8) | (a[pos + 1] & 0xFF);
	    	ret = (ret << 8) | (a[pos + 2] & 0xFF);
	    	ret = (ret << 8) | (a[pos + 3] & 0xFF);
	    	ret = (ret << 8) | (a[pos + 4] & 0xFF);
	    	ret = (ret << 8) | (a[pos + 5] & 0xFF);
	    	ret = (ret << 8) | (a[pos + 6] & 0xFF);
	    	ret = (ret << 8) | (a[pos + 7] & 0xFF);
	    }
	    else
	    	ret = BufferUtils.byteArrayToLong(a, pos, length);
	    
	    return ret;
	}

	/**
	 * Returns the long value stored at the specified index and column.
	 * 
	 * @param index The index
	 * @param column The column
	 * @return the long value, or 0 if there is no data
	 */
	public long getLong(int index, int column)
	{
		long ret = 0;
		
		if (data != null)
		{
			if (randomAccessReader != null)
			{
				synchronized(lock)
				{
					int bufferIdx = loadChunkAndGetOffset(index);
					ret = readLongFromBytes(data, bufferIdx*entrySize+column*dataSize, dataSize);
				}
			}
			else
			{
				ret = readLongFromBytes(data, index*entrySize+column*dataSize, dataSize);
			}
		}
		return ret;
	}

	/**
	 * Returns the int sum.
	 * 
	 * @return the int sum
	 */
	public long getIntSum()
	{
		return getIntSum(0);
	}
	
	/**
	 * Returns the int sum and the highest sum over a window of consecutive samples.
	 * 
	 * @param sampleWindowSize number of samples per window
	 * 
	 * @return [0] the int sum, [1] the peak window sum (the int sum if no positive peak was found)
	 */
	public long[] getIntSumAndPeak(int sampleWindowSize)
	{
		long[] ret = new long[2];
		
		class PeakCalculator
		{
			int index = 0;
			int[] sampleWindow = null;
			long sampleWindowSum = 0;
			long high = 0;

			public PeakCalculator(int sampleWindowSize)
			{
				sampleWindow = new int[sampleWindowSize];
			}
			
			public void addSample(int sample)
			{
				sampleWindowSum += sample;
				if (index >= sampleWindow.length)
				{
					sampleWindowSum -= sampleWindow[index % sampleWindow.length];
				}
				sampleWindow[index % sampleWindow.length] = sample;

				index++;

				if (index >= sampleWindow.length)
				{
					if (sampleWindowSum > high)
						high = sampleWindowSum;

					index = 0;
					sampleWindowSum = 0;
				}
			}
		}
			
		PeakCalculator p = new PeakCalculator(sampleWindowSize);
				
		int numEntries = length();
		
		if (randomAccessReader != null)
		{
			int totalSize = numEntries * entrySize;
			if (totalSize < 512000)
			{
				byte[] buffer = new byte[totalSize];

				synchronized (lock)
				{
					randomAccessReader.seek(randomAccessReaderStartPos);
					randomAccessReader.read(buffer, 0, buffer.length);
				}

				ByteBuffer bb = ByteBuffer.wrap(buffer);
				for (int i = 0; i < numEntries; i++)
				{
					int val = bb.getInt();
					ret[0] += val;
					
					p.addSample(val);
				}
			}
			else
			{
				synchronized (lock)
				{
					int entryCount;
					int readIdx = 0;

					ByteBuffer bb = ByteBuffer.wrap(data);
					do
					{
						loadChunkAndGetOffset(readIdx);

						entryCount = entriesPerBuffer;
						if(readIdx+entryCount > numEntries)
							entryCount = numEntries - readIdx;

						bb.position(0);
						for(int i=0; i<entryCount; i++)
						{
							int val = bb.getInt();
							ret[0] += val;
							
							p.addSample(val);
						}

						readIdx += entryCount;

					} while (readIdx < numEntries);
				}
			}
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			for(int i=0; i<numEntries; i++)
			{
				int val = bb.getInt();
				ret[0] += val;
				
				p.addSample(val);
			}
		}
		
		ret[1] = p.high;
		if(ret[1] <= 0)
			ret[1] = ret[0];
		
		return ret;
	}
	
	/**
	 * Returns the int sum up to maxRecords.
	 * 
	 * @param maxRecords maximum number of records
	 * 
	 * @return the int sum
	 */
	public long getIntSum(int maxRecords)
	{
		long ret = 0;
		int numEntries = length();
		if(maxRecords > 0)
			numEntries = Math.min(numEntries, maxRecords);
		
		if (randomAccessReader != null)
		{
			int totalSize = numEntries * entrySize;
			if (totalSize < 512000)
			{
				byte[] buffer = new byte[totalSize];

				synchronized (lock)
				{
					randomAccessReader.seek(randomAccessReaderStartPos);
					randomAccessReader.read(buffer, 0, buffer.length);
				}

				ByteBuffer bb = ByteBuffer.wrap(buffer);
				for (int i = 0; i < numEntries; i++)
				{
					ret += bb.getInt();
				}
			}
			else
			{
				synchronized (lock)
				{
					int entryCount;
					int readIdx = 0;

					ByteBuffer bb = ByteBuffer.wrap(data);
					do
					{
						loadChunkAndGetOffset(readIdx);

						entryCount = entriesPerBuffer;
						if(readIdx+entryCount > numEntries)
							entryCount = numEntries - readIdx;

						bb.position(0);
						for(int i=0; i<entryCount; i++)
						{
							ret += bb.getInt();
						}

						readIdx += entryCount;

					} while (readIdx < numEntries);
				}
			}
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			for(int i=0; i<numEntries; i++)
			{
				ret += bb.getInt();
			}
		}
		return ret;
	}

	/**
	 * Returns the long sum.
	 * 
	 * @return the long sum
	 */
	public long getLongSum()
	{
		return getLongSum(0);
	}

	/**
	 * Returns the long sum up to maxRecords.
	 * 
	 * @param maxRecords maximum number of records
	 * 
	 * @return the long sum
	 */
	public long getLongSum(int maxRecords)
	{
		long ret = 0;
		int numEntries = length();
		if(maxRecords > 0)
			numEntries = Math.min(numEntries, maxRecords);
		
		if (randomAccessReader != null)
		{
			synchronized (lock)
			{
				int entryCount;
				int readIdx = 0;

				ByteBuffer bb = ByteBuffer.wrap(data);
				do
				{
					loadChunkAndGetOffset(readIdx);

					entryCount = entriesPerBuffer;
					if(readIdx+entryCount > numEntries)
						entryCount = numEntries - readIdx;

					bb.position(0);
					for(int i=0; i<entryCount; i++)
					{
						ret += bb.getLong();
					}

					readIdx += entryCount;

				} while (readIdx < numEntries);
			}
		}
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			for(int i=0; i<numEntries; i++)
			{
				ret += bb.getLong();
			}
		}
		return ret;
	}

	/**
	 * Returns the int value stored at the specified index.
	 * 
	 * @param index The index
	 * 
	 * @return the int value
	 */
	public int getInt(int index)
	{
		return getInt(index, 0);
	}

	private final int readIntFromBytes(byte[] a, int pos, int length)
	{
	    int ret = 0;
	    
	    if(length == 4)
	    {
	    	ret = (ret << 8) | (a[pos + 0] & 0xFF);
	    	ret = (ret << 8) | (a[pos + 1] & 0xFF);
	    	ret = (ret << 8) | (a[pos + 2] & 0xFF);
	    	ret = (ret << 8) | (a[pos + 3] & 0xFF);
	    }
	    else
	    	ret = BufferUtils.byteArrayToInt(a, pos, length);
	    
	    return ret;
	}

	/**
	 * Returns the int value stored at the specified index and column.
	 * 
	 * @param index The index
	 * @param column The column
	 * @return the int value, or 0 if there is no data
	 */
	public int getInt(int index, int column)
	{
		int ret = 0;
		
		if (data != null)
		{
			if (randomAccessReader != null)
			{
				synchronized(lock)
				{
					int bufferIdx = loadChunkAndGetOffset(index);
					ret = readIntFromBytes(data, bufferIdx*entrySize+column*dataSize, dataSize);
				}
			}
			else
			{
				ret = readIntFromBytes(data, index*entrySize+column*dataSize, dataSize);
			}
		}
		return ret;
	}

	/**
	 * Returns the start position in the random access file.
	 * 
	 * @return the start position.
	 */
	public long getRandomAccessReaderStartPos()
	{
		return randomAccessReaderStartPos;
	}
	
	/**
	 * Sets the start position in the random access file.
	 * 
	 * @param randomAccessReaderStartPos The start position.
	 */
	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos)
	{
		this.randomAccessReaderStartPos = randomAccessReaderStartPos;
	}
	
	/**
	 * Returns the length of the buffer.
	 * 
	 * @return the length of the buffer
	 */
	public int length()
	{
		return totalSize / entrySize;
	}
	
	/**
	 * Searches the buffer for the specified value, using a binary search with index created by {@link #generateIntIndex()}.
	 * 
	 * @param value The value to search for
	 * 
	 * @return the index
	 */
	public int binarySearchInt(int value)
	{
		return binarySearchInt(value, 0);
	}

	/**
	 * Searches the buffer for the specified value and column, using a binary search with index created by {@link #generateIntIndex()}.
	 * 
	 * @param value The value to search for
	 * @param column The column to search
	 * 
	 * @return the index
	 */
	public int binarySearchInt(int value, int column)
	{
		int low = 0;
		int high = length() - 1;
		int offset = 0;

		synchronized(lock)
		{
			if (searchIndex != null)
			{
				SortedMap floorIndex = searchIndex.tailMap(new Integer(value));
				if (floorIndex.isEmpty())
				{
					return (-(high + 2));
				}
				offset = ((Integer) floorIndex.get((Integer) floorIndex.firstKey())).intValue();

				loadChunkAndGetOffset(offset);
				high = entriesPerBuffer - 1;
				if (offset + high > length())
				{
					high = length() - offset - 1;
				}
			}

			while (low <= high)
			{
				final int mid = (low + high) / 2;
				final int mval = BufferUtils.byteArrayToInt(data, mid * entrySize + column * dataSize, dataSize);
	
				if (value < mval)
				{
					high = mid - 1;
					if (high < low)
					{
						return (-(offset + mid + 1));
					}
				}
				else if (value > mval)
				{
					low = mid + 1;
					if (low > high)
					{
						return (-(offset + mid + 2));
					}
				}
				else
				{
					return offset + mid;
				}
			}
		}

		return (-1);
	}

	/**
	 * Searches the buffer for the specified value, using a binary search with index created by {@link #generateLongIndex()}.
	 * 
	 * @param value The value to search for
	 * 
	 * @return the index
	 */
	public int binarySearchLong(long value)
	{
		return binarySearchLong(value, 0);
	}

	/**
	 * Searches the buffer for the specified value and column, using a binary search with index created by {@link #generateLongIndex()}.
	 * 
	 * @param value The value to search for
	 * @param column The column
	 * 
	 * @return the index
	 */
	public int binarySearchLong(long value, int column)
	{
		int low = 0;
		int high = length() - 1;
		int offset = 0;

		synchronized(lock)
		{
			if (searchIndex != null)
			{
				SortedMap floorIndex = searchIndex.tailMap(new Long(value));
				if (floorIndex.isEmpty())
				{
					return (-(high + 2));
				}
				offset = ((Integer) floorIndex.get((Long) floorIndex.firstKey())).intValue();

				loadChunkAndGetOffset(offset);
				high = entriesPerBuffer - 1;
				if (offset + high > length())
				{
					high = length() - offset - 1;
				}
			}

			while (low <= high)
			{
				final int mid = (low + high) / 2;
				final long mval = BufferUtils.byteArrayToLong(data, mid * entrySize + column * dataSize, dataSize);
	
				if (value < mval)
				{
					high = mid - 1;
					if (high < low)
					{
						return (-(offset + mid + 1));
					}
				}
				else if (value > mval)
				{
					low = mid + 1;
					if (low > high)
					{
						return (-(offset + mid + 2));
					}
				}
				else
				{
					return offset + mid;
				}
			}
		}

		return (-1);
	}
	
	/**
	 * Returns the {@link IRandomAccessReader}.
	 * 
	 * @return the {@link IRandomAccessReader}
	 */
	public IRandomAccessReader getRandomAccessReader()
	{
		return randomAccessReader;
	}
	
	/**
	 * Sets the {@link IRandomAccessReader} to the specified value.
	 * 
	 * @param randomAccessFile The {@link IRandomAccessReader} to set
	 */
	public void setRandomAccessReader(IRandomAccessReader randomAccessFile)
	{
		this.randomAccessReader = randomAccessFile;
		if (this.randomAccessReader != null)
		{
			lock = this.randomAccessReader;
		}
	}

	/**
	 * Returns the buffer size.
	 * 
	 * @return the buffer size
	 */
	public int getBufferSize()
	{
		return bufferSize;
	}
	
	/**
	 * Sets the buffer size.
	 * 
	 * @param bufferSize The value to set
	 */
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	/**
	 * Generates the index. For use with {@link #binarySearchInt(int)}.
	 */
	public void generateIntIndex()
	{
		generateIntIndex(0);
	}
	
	/**
	 * Generates the index for the specified column. For use with {@link #binarySearchInt(int, int)}.
	 * 
	 * @param column The column
	 */
	public void generateIntIndex(int column)
	{
		this.searchIndex = new TreeMap();
		int offset = 0;
		int position = 0;
		int numEntries = length();

		synchronized(lock)
		{
			do
			{
				int idx = entriesPerBuffer - 1;
				if (position + idx >= numEntries)
				{
					idx = numEntries - position - 1;
				}
	
				randomAccessReader.seek(randomAccessReaderStartPos + offset + idx * entrySize);
				randomAccessReader.read(data, 0, entrySize);
	
				int val = BufferUtils.byteArrayToInt(data, column * dataSize, dataSize);
				searchIndex.put(new Integer(val), new Integer(position));
	
				position += entriesPerBuffer;
				offset += data.length;
	
			} while (offset < totalSize);
		}
	}
	
	/**
	 * Generates the index. For use with {@link #binarySearchLong(long)}.
	 */
	public void generateLongIndex()
	{
		generateLongIndex(0);
	}
	
	/**
	 * Generates the index for the specified column. For use with {@link #binarySearchLong(long, int)}.
	 * 
	 * @param column The column
	 */
	public void generateLongIndex(int column)
	{
		this.searchIndex = new TreeMap();
		int offset = 0;
		int position = 0;
		int numEntries = length();

		synchronized(lock)
		{
			do
			{
				int idx = entriesPerBuffer - 1;
				if (position + idx >= numEntries)
				{
					idx = numEntries - position - 1;
				}
	
				randomAccessReader.seek(randomAccessReaderStartPos + offset + idx * entrySize);
				randomAccessReader.read(data, 0, entrySize);
	
				long val = BufferUtils.byteArrayToLong(data, column * dataSize, dataSize);
				searchIndex.put(new Long(val), new Integer(position));
	
				position += entriesPerBuffer;
				offset += data.length;
	
			} while (offset < totalSize);
		}
	}
	
	/**
	 * Returns the total size of the buffer. 
	 * 
	 * @return the total size
	 */
	public int getTotalSize()
	{
		return totalSize;
	}

	/**
	 * Sets the total size of the buffer. 
	 * 
	 * @param totalSize The size to set
	 */
	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	/**
	 * Returns the number of items per chunk. This method returns the chunk size divided by {@link #entrySize}.  It is advisable to use this
	 * method to find the number of items in the first chunk of the buffer, since {@link #length()} returns the total size of the buffer,
	 * not the size of the first (or current) chunk.
	 * 
	 * @return the number of items per chunk
	 */
	public int itemsPerChunk()
	{
		return data != null ? (data.length / entrySize) : (totalSize / entrySize);
	}
	
	/**
	 * Returns the number of chunks in the buffer.
	 * 
	 * @return the number of chunks in the buffer
	 */
	public int chunkCount()
	{
		int ret = totalSize / entrySize / entriesPerBuffer;
		if ((totalSize / entrySize % entriesPerBuffer) > 0)
		{
			ret++;
		}
		return ret;
	}

	private final int loadChunkAndGetOffset(int index)
	{
		int bufferIdx = index;
		
		if(randomAccessReader != null)
		{
			final int nextChunk;
			nextChunk = index / entriesPerBuffer;
			bufferIdx = index % entriesPerBuffer;

			if (currChunk != nextChunk)
			{
				int readSize = data.length;
				if (nextChunk * data.length + readSize > totalSize)
				{
					readSize = (totalSize - nextChunk * data.length);
				}

				randomAccessReader.seek(randomAccessReaderStartPos + nextChunk * data.length);
				randomAccessReader.read(data, 0, readSize);

				currChunk = nextChunk;
			}
		}
		
		return bufferIdx;
	}
	
	/**
	 * Allocates the buffer.
	 */
	public void allocateBuffer()
	{
		int allocatedSize = bufferSize / entrySize * entrySize;
		if (allocatedSize > totalSize)
			allocatedSize = totalSize;
		data = new byte[allocatedSize];
		entriesPerBuffer = allocatedSize / entrySize;
	}
	
	/**
	 * Returns the name of the buffer.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Sets the name of the buffer.
	 * 
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	

}
