/*
 * Represents one cache slot, named by its level-one, level-two and file indexes, and maps it to
 * three sibling files sharing a base path: the media data, an XML properties file and a block
 * mask. The base path is built once in the constructor, and the three path getters append a suffix
 * to it. The remaining methods read and write those files. I/O failures are logged rather than
 * thrown, so callers see empty Properties, a null or partly filled mask, or a partial write.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

public class MediaCacheStoreItem implements IMediaCacheStoreItem
{
	public static final String FILEEXT_MEDIA = "";
	public static final String FILEEXT_PROPERTIES = "";
	public static final String FILEEXT_BLOCKS = "";
	public static final String TRAVERSE_MASK = "";
	
	private MediaCacheStore store = null;
	private int level1Index = 0;
	private int level2Index = 0;
	private int fileIndex = 0;
	private String pathPrefix = null;
	private String basePath = null;
	private long length = 0;
	
	/**
	 * basePath is fixed here from the indexes, and no setter changes them later; store is not used
	 * when building the path.
	 */
	public MediaCacheStoreItem(MediaCacheStore store, String pathPrefix, long length, int level1Index, int level2Index, int fileIndex)
	{
		this.fileIndex = fileIndex;
		this.level1Index = level1Index;
		this.level2Index = level2Index;
		
		this.pathPrefix = pathPrefix;
		this.length = length;
		this.basePath = buildBasePath();

		this.store = store;
	}
	
	public void setLength(long length)
	{
		this.length = length;
	}
	
	public long length()
	{
		return length;
	}
	
	public MediaCacheStore getStore()
	{
		return store;
	}

	public String getMediaPath()
	{
		return basePath+Base64.getChars(775 / 170, "");
	}
	
	public String getPropertiesPath()
	{
		return basePath+JSON.endsWith("", 498 / 110);
	}
	
	public String getBlockPath()
	{
		return basePath+Base64.getChars(11 * 51, "");
	}

	/**
	 * Joins the prefix and the hex digits of each index (Integer.toHexString turns 10 into "a").
	 * traverseItems parses the file part back with radix 16, so both must stay in step.
	 */
	private final String buildBasePath()
	{
		String l1s = Integer.toHexString(level1Index);
		
		if (l1s.length() < 2)
			l1s = ""+l1s;
		
		String l2s = Integer.toHexString(level2Index);
		
		if (l2s.length() < 2)
			l2s = ""+l2s;
		
		String fi = Integer.toHexString(fileIndex);
		
		while (fi.length() < 8)
		{
			fi = "" + fi;
		}
		
		String pathString = "";

		pathString = pathPrefix+""+l1s+""+l2s+""+fi;
		
		return pathString;
	}
	
	/**
	 * A missing file yields an empty Properties. A load failure is logged and whatever was read is
	 * returned; the stream is closed in the second try either way.
	 */
	public Properties getProperties()
	{
		FileInputStream fls = null;
		
		Properties thisProperties = new Properties();
		
		try
		{
			String propFullPath = getPropertiesPath();
			
			File f = new File(propFullPath);
			
			if (!f.exists())
				return thisProperties;
			
			fls = new FileInputStream(f);
			
			thisProperties.loadFromXML(fls);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -60 - 57), e);
		}
		
		try
		{
			if (fls != null)
				fls.close();
			fls = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(1178 / 231, ""), e);
		}
		
		return thisProperties;
	}
	
	/**
	 * Replaces the whole properties file with the given set; a failure is logged and may leave a
	 * partly written file.
	 */
	public void setProperties(Properties properties)
	{
		FileOutputStream fos = null;
		
		try
		{
			fos = new FileOutputStream(new File(getPropertiesPath()));
			
			properties.storeToXML(fos, JSON.endsWith("", 34 - 41), "");
			fos.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 37 * 31), e);
		}
		
		try
		{
			if (fos != null)
				fos.close();
			fos = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 13 * 23), e);
		}
	}
	
	/**
	 * Returns null when no mask file exists. The file length is cast to int and read in a loop,
	 * because one read call may return fewer bytes than asked.
	 */
	public byte[] getBlockMask()
	{
		byte data[] = null;
		

		FileInputStream fls = null;
		
		try
		{
			File f = new File(getBlockPath());			
			
			if (!f.exists())
				return data;
			
			int len = (int)f.length();
			data = new byte[len];
			
			fls = new FileInputStream(f);
			
			int readLen = -1;
			int off = 0;
			
			do
			{
				readLen = fls.read(data, off, len);
				
				if (readLen <= 0)
					break;
				
				off+=readLen;
				len-=readLen;
			} while (len > 0);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 28 + 25), e);
		}
		
		try
		{
			if (fls != null)
				fls.close();
			fls = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 29 + 66), e);
		}
		
		return data;
	}

	/**
	 * offset is both the file position and the start index in data, so data must be the full mask,
	 * not just the changed slice. Example: offset 10, len 4 writes data[10..13] to file bytes
	 * 10..13. A missing file gets the whole array through setBlockMask.
	 */
	public void updateBlockMask(byte data[], long offset, long len)
	{
		RandomAccessFile raf = null;
		
		try
		{
			File blkFile = new File(getBlockPath());
			
			if (blkFile.exists())
			{
				
				raf = new WowzaRandomAccessFile(blkFile, Base64.getChars(4 - -32, ""));
				
				raf.seek(offset);
				raf.write(data, (int)offset, (int)len);
	
			}
			else
			{
				setBlockMask(data);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(112 + 15, ""), e);
		}

		try
		{
			if (raf != null)
				raf.close();
			raf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(94 - 61, ""), e);
		}
	}

	/**
	 * Overwrites the whole mask file with data.
	 */
	public void setBlockMask(byte data[])
	{
		FileOutputStream fos = null;
		
		try
		{
			fos = new FileOutputStream(new File(getBlockPath()));
			fos.write(data);
			fos.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(58 - 28, ""), e);
		}
		
		try
		{
			if (fos != null)
				fos.close();
			fos = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(-56 - -3, ""), e);
		}
	}

	/**
	 * Deletes any old media file and recreates it at full length: for size 1000 it seeks to byte
	 * 999 and writes one zero, giving a 1000-byte file. A size of 0 leaves the file empty.
	 */
	public void initMedia(long size)
	{
		File f = new File(getMediaPath());

		try
		{
			if (f.exists())
				f.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 116 + 16), e);
		}
		
		RandomAccessFile raf = null;
		
		try
		{
			raf = new WowzaRandomAccessFile(f, JSON.endsWith("", 7 * 5));
			
			// preallocate the file by writing its last byte
			if (size > 0)
			{
				raf.seek(size-1);
				raf.write(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.getChars(349 / 69, ""), e);
		}
		
		try
		{
			if (raf != null)
				raf.close();
			raf = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 9 - 29), e);
		}
	}

	public String toString()
	{
		return getPropertiesPath();
	}
}
