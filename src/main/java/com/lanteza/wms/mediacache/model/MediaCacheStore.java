/*
 * Manages one disk cache area: a two-level folder grid under a path prefix, with a byte budget
 * (maxSize) and slot files handed out one by one. getNextItem reserves space and claims the next
 * free media file by walking a rotating cursor of file, level-one and level-two indexes, which
 * incrementLasts advances. putItem, removeItem and the inc/dec methods adjust the shared size and
 * item counters under one lock. The count, size and traverse methods and initFolders walk the same
 * folder grid, skipping folders that are missing. init starts an optional write-rate throttler
 * thread and shutdown stops it, so the rate settings must be set before init.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class MediaCacheStore
{
	/**
	 * Folder and file counts bound the cursor; with the defaults there are 16 * 16 * 1000 = 256000
	 * slots before the cursor wraps.
	 */
	private int levelOneCount = 16;
	private int levelTwoCount = 16;
	private int fileCount = 1000;
	/**
	 * Zero means no throttler: init builds one only for a positive rate.
	 */
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	private String path = null;
	/**
	 * Byte budget checked by getNextItem and used as the divisor in getPercentFull, so it must be
	 * set to a positive value before use.
	 */
	private long maxSize = 0;
	/**
	 * Guards currentSize, both item counters and, inside getNextItem, the slot cursor.
	 */
	private Object lock = new Object();
	private long currentSize = 0;
	private WMSProperties properties = new WMSProperties();
	Random random = null;
	private IBandwidthThrottler writeRateThrottler = null;
	
	private long itemsInStore = 0;
	private long itemsAddedToStore = 0;
	
	/**
	 * Slot cursor: the indexes the next getNextItem call tries first.
	 */
	private int level1Index = 0;
	private int level2Index = 0;
	private int fileIndex = 0;
	
	public MediaCacheStore()
	{
		random = new Random(System.currentTimeMillis());
	}
	
	/**
	 * Reads writeRate, writeRateMaxBucketSize and writeRateFillFrequency, so their setters must
	 * run first; the thread is a daemon, so it does not keep the JVM alive.
	 */
	public void init()
	{
		if (writeRate > 0)
		{
			BandwidthThrottlerTokenBased throttler = new BandwidthThrottlerTokenBased();
			throttler.setRate(writeRate);
			throttler.setMaxBucketSize(writeRateMaxBucketSize);
			throttler.setFillFrequency(writeRateFillFrequency);
			throttler.setName(Base64.getChars(968 / 204, ""));
			throttler.setDaemon(true);
			throttler.start();
			writeRateThrottler = throttler;
		}
	}
	
	public void shutdown()
	{
		// Stays null when init built no throttler; the cast of null succeeds and the check below
		// skips quit.
		BandwidthThrottlerTokenBased throttler = (BandwidthThrottlerTokenBased)writeRateThrottler;
		if (throttler != null)
			throttler.quit();
	}
	
	/**
	 * Each of the three files is deleted in its own try, so a failure on one still lets the others
	 * be removed. currentSize and the item counts are left unchanged; removeItem adjusts those.
	 */
	public void deleteItem(IMediaCacheStoreItem item)
	{
		synchronized(lock)
		{		
			try
			{
				File f = new File(item.getMediaPath());			
				if (f.exists())
					f.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 10 + 50)+item.getMediaPath()+JSON.endsWith("", 3 * 29), e);
			}
			
			try
			{
				File f = new File(item.getPropertiesPath());			
				if (f.exists())
					f.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars(15 * 41, "")+item.getPropertiesPath()+JSON.endsWith("", 42 + 57), e);
			}
			
			try
			{
				File f = new File(item.getBlockPath());			
				if (f.exists())
					f.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.getChars(775 / 196, "")+item.getBlockPath()+JSON.endsWith("", 810 / 207), e);
			}
		}
	}
	
	/**
	 * Advances the cursor like an odometer: fileIndex moves fastest, then level1Index, then
	 * level2Index, and all wrap to zero. With the defaults, (level1 15, level2 3, file 999)
	 * becomes (0, 4, 0). It takes no lock itself; getNextItem calls it while holding lock.
	 */
	public void incrementLasts()
	{
		fileIndex++;
		
		if (fileIndex >= fileCount)
		{
			fileIndex = 0;
			level1Index++;
			
			if (level1Index >= levelOneCount)
			{
				level1Index = 0;
				level2Index++;
				
				if (level2Index >= levelTwoCount)
					level2Index = 0;
			}
		}
	}
	
	public IMediaCacheStoreItem getNextItem(long size)
	{
		synchronized(lock)
		{		
			// Example: maxSize 1000, currentSize 900, size 200 gives 1100 > 1000, so null is
			// returned and nothing is reserved.
			if ((currentSize+size) > maxSize)	// not enough space
				return null;
				
			MediaCacheStoreItem item = null;
			boolean isFound = false;
			
			File f = null;

			// advance through the slots until a free media file is found
			do
			{
				
				int l1 = level1Index;
				int l2 = level2Index;
				int idx = fileIndex;
				
				item = new MediaCacheStoreItem(this, path, size, l1, l2, idx);
				
				f = new File(item.getMediaPath());
				
				// A missing media file marks a free slot; createNewFile claims it on disk so the
				// next scan sees it as taken.
				if (!f.exists())
				{
					try
					{
						f.createNewFile();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 992 / 228), e);
						// A failed create still ends the loop, but with a null item, so no space
						// is reserved and null is returned.
						item = null;
					}
					
					isFound = true;
				}
				else
					incrementLasts();
				
			} while (isFound == false);
			
			// Only a claimed slot counts toward size and items, and the cursor moves past it so
			// the next call starts at the following slot.
			if (item != null)
			{
				currentSize+=size;
				itemsInStore++;
				itemsAddedToStore++;
				incrementLasts();
			}
			
			return item;
			
		}
	}
	
	/**
	 * Subtracts the item's recorded length, so it must match what was added; items built by
	 * traverseItems carry 0 until setLength or putItem sets it.
	 */
	public void removeItem(IMediaCacheStoreItem item)
	{
		synchronized(lock)
		{		
			long size = item.length();
			currentSize-=size;
			itemsInStore--;
		}
	}
	
	/**
	 * Adds to the totals without checking maxSize and stores the size on the item, so a later
	 * removeItem subtracts the same amount.
	 */
	public void putItem(IMediaCacheStoreItem item, long size)
	{
		synchronized(lock)
		{		
			currentSize+=size;
			itemsInStore++;
			itemsAddedToStore++;
			item.setLength(size);
		}
	}
	
	public long getItemsInStore()
	{
		synchronized(lock)
		{		
			return itemsInStore;
		}
	}
	
	public long getItemsAddedToStore()
	{
		synchronized(lock)
		{		
			return itemsAddedToStore;
		}
	}
	
	/**
	 * Counts the files in every existing level-two folder whose names end with one suffix. Missing
	 * folders are skipped; any exception ends the walk and the count reached so far is returned.
	 */
	public long calculateFileCountOnDisk()
	{
		long files = 0;
		try
		{
			for(int l1=0;l1<levelOneCount;l1++)
			{
				String l1s = Integer.toHexString(l1);
				
				if (l1s.length() < 2)
					l1s = ""+l1s;
				
				File l1f = new File(path+""+l1s);
				
				if (!l1f.exists())
					continue;
				
				for(int l2=0;l2<levelTwoCount;l2++)
				{
					String l2s = Integer.toHexString(l2);
					
					if (l2s.length() < 2)
						l2s = ""+l2s;
					
					File l2f = new File(path+""+l1s+""+l2s);
					
					if (!l2f.exists())
						continue;
					
					File filesL2[] = l2f.listFiles(new MyAnyFilter(new String[]{Base64.getChars(387 / 64, "")}));
					
					files += filesL2.length;
					
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(53 * 45, ""), e);
		}

		return files;
	}
	

	/**
	 * location is taken relative to path, which it is appended to directly.
	 */
	public boolean fileExist(String location)
	{
		String filepath = path+""+location;
		File f = new File(filepath);
		if (f.exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Sums the lengths of files matching any of three suffixes. A failure on one file is logged
	 * and that file adds nothing; an exception elsewhere ends the walk with the partial sum.
	 */
	public long calculateFileSizeOnDisk()
	{
		long files = 0;
		try
		{
			for(int l1=0;l1<levelOneCount;l1++)
			{
				String l1s = Integer.toHexString(l1);
				
				if (l1s.length() < 2)
					l1s = ""+l1s;
				
				File l1f = new File(path+""+l1s);
				
				if (!l1f.exists())
					continue;
				
				for(int l2=0;l2<levelTwoCount;l2++)
				{
					String l2s = Integer.toHexString(l2);
					
					if (l2s.length() < 2)
						l2s = ""+l2s;
					
					File l2f = new File(path+""+l1s+""+l2s);
					
					if (!l2f.exists())
						continue;
					
					File filesL2[] = l2f.listFiles(new MyAnyFilter(new String[]{JSON.endsWith("", 700 / 123),Base64.getChars(517 / 128, ""),Base64.getChars(-37 - 48, "")}));
					
					for(int f=0;f<filesL2.length;f++)
					{
						try
						{
							files += filesL2[f].length();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.getChars(-24 - 5, ""), e);
						}
					}
					
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 43 + 73), e);
		}

		return files;
	}
	
	/**
	 * Hands each matching file to the callback; a callback exception is logged and the walk goes
	 * on with the next file.
	 */
	public void traverseFiles(IMediaCacheStoreTraverseFile callback)
	{
		try
		{
			for(int l1=0;l1<levelOneCount;l1++)
			{
				String l1s = Integer.toHexString(l1);
				
				if (l1s.length() < 2)
					l1s = ""+l1s;
				
				File l1f = new File(path+""+l1s);
				
				if (!l1f.exists())
					continue;
				
				for(int l2=0;l2<levelTwoCount;l2++)
				{
					String l2s = Integer.toHexString(l2);
					
					if (l2s.length() < 2)
						l2s = ""+l2s;
					
					File l2f = new File(path+""+l1s+""+l2s);
					
					if (!l2f.exists())
						continue;
					
					File filesL2[] = l2f.listFiles(new MyAnyFilter(new String[]{Base64.getChars(731 / 158, ""),Base64.getChars(533 / 103, ""),JSON.endsWith("", 505 / 124)}));
					
					for(int f=0;f<filesL2.length;f++)
					{
						try
						{
							callback.onFile(filesL2[f]);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.getChars(382 / 104, ""), e);
						}
					}

				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(33 * 43, ""), e);
		}

	}

	/**
	 * Accepts names ending with a single suffix; used by traverseItems.
	 */
	class MyPropFilter implements FilenameFilter
	{
		String suffix = null;
		public MyPropFilter(String suffix)
		{
			this.suffix = suffix;
		}
		public boolean accept(File dir, String name)
		{
			if (name.endsWith(suffix))
				return true;
			return false;
		}
	}

	/**
	 * Accepts a name if it ends with any of the suffixes; an empty array accepts nothing.
	 */
	class MyAnyFilter implements FilenameFilter
	{
		String suffixes[] = null;
		public MyAnyFilter(String suffixes[])
		{
			this.suffixes = suffixes;
		}
		public boolean accept(File dir, String name)
		{
			boolean isIt = false;
			
			for(int i=0;i<suffixes.length;i++)
			{
				if (name.endsWith(suffixes[i])){
					isIt = true;
					break;
				}
			}
			
			return isIt;
		}
	};
	
	/**
	 * Rebuilds items from the files on disk: each matching name, minus its suffix, is parsed as a
	 * hex file index, and the folder loop counters supply the two level indexes.
	 */
	public void traverseItems(IMediaCacheStoreTraverseItem callback)
	{
		try
		{
			for(int l1=0;l1<levelOneCount;l1++)
			{
				String l1s = Integer.toHexString(l1);
				
				if (l1s.length() < 2)
					l1s = ""+l1s;
				
				File l1f = new File(path+""+l1s);
				
				if (!l1f.exists())
					continue;
				
				for(int l2=0;l2<levelTwoCount;l2++)
				{
					String l2s = Integer.toHexString(l2);
					
					if (l2s.length() < 2)
						l2s = ""+l2s;
					
					File l2f = new File(path+""+l1s+""+l2s);
					
					if (!l2f.exists())
						continue;
					
					File filesL2[] = l2f.listFiles(new MyPropFilter(JSON.endsWith("", 180 / 33)));
					
					for(int f=0;f<filesL2.length;f++)
					{
						int fileIdx = -1;
						
						String fileStr = filesL2[f].getName();
						// Cuts off as many trailing characters as the suffix string is long,
						// leaving only the index part.
						fileStr = fileStr.substring(0, fileStr.length()-Base64.getChars(622 / 97, "").length());
						
						try
						{
							fileIdx = Integer.parseInt(fileStr, 16);
						}
						catch (Exception e)
						{}
						
						// Names whose remainder does not parse as hex leave fileIdx at -1 and are
						// skipped.
						if (fileIdx < 0)
							continue;
						
						// Length is 0 here; callers must call setLength or putItem before
						// removeItem can account for the item.
						MediaCacheStoreItem item = new MediaCacheStoreItem(this, path, 0, l1, l2, fileIdx);
						
						try
						{
							callback.onItem(item);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.getChars(37 * 35, ""), e);
						}
					}

				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(2 - -7, ""), e);
		}

	}
	
	/**
	 * Creates each level-one folder before its level-two folders, since mkdir makes only one level
	 * at a time and so the parent must already exist. mkdir results are not checked.
	 */
	public void initFolders()
	{
		try
		{
			for(int l1=0;l1<levelOneCount;l1++)
			{
				String l1s = Integer.toHexString(l1);
				
				if (l1s.length() < 2)
					l1s = ""+l1s;
				
				File l1f = new File(path+""+l1s);
				
				if (!l1f.exists())
					l1f.mkdir();
				
				for(int l2=0;l2<levelTwoCount;l2++)
				{
					String l2s = Integer.toHexString(l2);
					
					if (l2s.length() < 2)
						l2s = ""+l2s;
					
					File l2f = new File(path+""+l1s+""+l2s);
					
					if (!l2f.exists())
						l2f.mkdir();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 94 - 6), e);
		}
	}
		
	public int getPercentFull()
	{
		return getPercentFull(0);
	}
	
	/**
	 * Returns the truncated integer percentage, capped at 100 once the total would pass maxSize.
	 * Example: currentSize 250, deltaSize 0, maxSize 1000 gives 25.
	 */
	public int getPercentFull(long deltaSize)
	{
		synchronized(lock)
		{
			if ((currentSize+deltaSize) > maxSize)
				return 100;
			
			return (int)((currentSize+deltaSize)*100/maxSize);
		}
	}
	
	public long getCurrentSize()
	{
		synchronized(lock)
		{	
			return currentSize;
		}
	}
	
	/**
	 * Adjusts only the byte total, with no bounds check and no change to the item counts.
	 */
	public long decCurrentSize(long size)
	{
		synchronized(lock)
		{	
			currentSize = currentSize - size;	// update our data
			return currentSize;
		}
	}
	
	public long incCurrentSize(long size)
	{
		synchronized(lock)
		{	
			currentSize = currentSize + size;	// update our data
			return currentSize;
		}
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(long maxSize)
	{
		this.maxSize = maxSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public int getFileCount()
	{
		return fileCount;
	}

	public void setFileCount(int fileCount)
	{
		this.fileCount = fileCount;
	}

	public int getLevel1FolderCount()
	{
		return levelOneCount;
	}

	public void setLevel1FolderCount(int levelOneCount)
	{
		this.levelOneCount = levelOneCount;
	}

	public int getLevel2FolderCount()
	{
		return levelTwoCount;
	}

	public void setLevel2FolderCount(int levelTwoCount)
	{
		this.levelTwoCount = levelTwoCount;
	}

	public long getWriteRate()
	{
		return writeRate;
	}

	public void setWriteRate(long writeRate)
	{
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize()
	{
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize)
	{
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency()
	{
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency)
	{
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	public IBandwidthThrottler getWriteRateThrottler()
	{
		return writeRateThrottler;
	}
	
}
