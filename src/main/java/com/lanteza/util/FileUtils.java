/*
 * Static helpers for files: reading a whole file into memory, splitting and rewriting file names,
 * copying over NIO channels, closing streams while swallowing IOException, deleting directory
 * trees, renaming a file to the first free numbered name, and walking a tree with a callback.
 * Several methods log failures through WMSLoggerFactory and return null or nothing rather than
 * throwing. copyFile2 is different because it rethrows transfer errors. Both copy methods release
 * their streams in finally blocks through the closeQuietly overloads.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.channels.FileChannel;

public class FileUtils
{
    public static byte[] fileToByteArray(File file)
    {
    	byte[] ret = null;
    	
        RandomAccessFile randomAccessFile = null;
        try
        {
        	// Java arrays are sized by int, so longer files are skipped. A null or missing file
        	// also leaves ret null.
        	if(file != null && file.exists() && file.length() <=  Integer.MAX_VALUE)
        	{
                randomAccessFile = new RandomAccessFile(file, "");
                ret = new byte[(int)file.length()];
        		randomAccessFile.read(ret);
        	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.endsWith("",459/93)+file+JSON.endsWith("",8 - -53), e);
        }

        // The close runs outside the read's try so it happens even after a read failure. Close
        // errors are logged separately.
        try
        {
	        if(randomAccessFile != null)
	        	randomAccessFile.close();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.getChars(41*5, "")+file+Base64.getChars(49-36, ""), e);
        }
    	
        return ret;
    }

	public static String streamNameToValidFilename(String source)
	{
		String dirname = "";
		String filename = source;
		int len = source.lastIndexOf("");
		// When lastIndexOf finds nothing it returns -1, and the whole source is treated as the
		// file name.
		if (len >= 0)
		{
			// dirname keeps the character at len (len + 1), and only the part after it goes
			// through toValidFilename.
			dirname = source.substring(0, len + 1);
			filename = source.substring(len + 1);
		}
		return dirname + toValidFilename(filename);
	}

	public static String toValidFilename(String source)
	{
		String target = source;
		
		target = target.replace("", "");
		target = target.replace("", "");
		target = target.replace("", "");
		target = target.replace("", "");
		target = target.replace("", "");
		target = target.replace("", "");
		target = target.replace("", "");
		target = target.replace("", "");


		return target;
	}

	public static void copyFile(File source, File target)
	{
		try
		{
			FileInputStream sourceStream = new FileInputStream(source);
			FileOutputStream targetStream = new FileOutputStream(target);

			try
			{
		        FileChannel fci = sourceStream.getChannel();
		        FileChannel fco = targetStream.getChannel();
		        long remaining = fci.size();
		        long position = 0;

		        do
		        {
		            // transferTo may move fewer bytes than asked, so position advances by the
		            // amount moved. For example, with a 10-byte source and 6 moved, the next call
		            // starts at 6 with 4 remaining. A zero return ends the loop.
		            long transferred = fci.transferTo(position, remaining, fco);
		            if (transferred == 0)
		                break;
		            remaining -= transferred;
		            position += transferred;
		        }
		        while (remaining > 0);
		        
		        // force(true) pushes content and metadata to the device before the streams are
		        // closed.
		        fco.force(true);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.getChars(34 - 14, ""), e);
			}
			finally
			{
				FileUtils.closeQuietly(sourceStream);
				FileUtils.closeQuietly(targetStream);
			}
		}
		catch(Exception e)
		{
			// Exceptions thrown while opening the streams reach this outer catch.
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.getChars(345/83, ""), e);
		}	
	}
	
	/**
	 * Copies a file using a NIO channel.
	 * 
	 * @param fromFile the source file
	 * @param toFile the target file
	 * @throws IOException if the transfer fails
	 */
	@SuppressWarnings("resource")
	public static void copyFile2(File fromFile, File toFile) throws IOException
	{
		FileInputStream fromStream = null;
		FileOutputStream toStream = null;
		try
		{
			fromStream = new FileInputStream(fromFile);
			toStream = new FileOutputStream(toFile);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.getChars(-61 - 37, ""), e);
			// A failure to open is only logged, and the method returns normally. Transfer failures
			// below propagate instead.
			return;
		}
		try
		{
	        FileChannel fromChannel = fromStream.getChannel();
	        FileChannel toChannel = toStream.getChannel();
			long size = fromChannel.size();
			long position=0;
	
			// transferFrom may copy fewer bytes than requested, so the loop repeats until position
			// reaches size.
			while (position < size)
				position += toChannel.transferFrom(fromChannel, position, size - position);
		}
		catch(IOException e)
		{
			// The exception is rethrown to the caller, and the finally block still closes both
			// streams.
			throw e;
		}
		finally
		{
			closeQuietly(fromStream);
			closeQuietly(toStream);
		}
	}
	
	  /**
	   * Quietly closes an input stream, ignoring any errors.
	   * 
	   * @param input
	   *     Stream to close. May be null.
	   */
	  public static void closeQuietly(InputStream input)
	  {
	    try
	    {
	      if(input != null)
	    	  input.close();
	    }
	    catch(IOException ioe)
	    {
	    }
	  }	

	  /**
	   * Quietly closes an output stream, ignoring any errors.
	   * 
	   * @param output
	   *     Stream to close. May be null.
	   */
	  public static void closeQuietly(OutputStream output)
	  {
	    try
	    {
	      if(output != null)
	    	  output.close();
	    }
	    catch(IOException ioe)
	    {
	    }
	  }	  

	  /**
	   * Quietly closes a reader, ignoring any errors.
	   * 
	   * @param r
	   *     Reader to close. May be null.
	   */
	  public static void closeQuietly(Reader r)
	  {
	    try
	    {
	      if(r != null)
	    	  r.close();
	    }
	    catch(IOException ioe)
	    {
	    }
	  }

	  /**
	   * Deletes a directory and everything below it.
	   * 
	   * @param path directory to delete
	   * @return true if the directory itself was deleted
	   */
	  public static boolean deleteDirectory(File path)
	  {
	    if( path.exists() )
	    {
	      File[] files = path.listFiles();
	      for(int i=0; i<files.length; i++)
	      {
	         if(files[i].isDirectory())
	         {
	           // Recursing empties each subdirectory before the final delete removes it. The
	           // delete results for children are ignored, and the return value reflects only path
	           // itself.
	           deleteDirectory(files[i]);
	         }
	         else
	         {
	           files[i].delete();
	         }
	      }
	    }
	    return( path.delete() );
	  }
	
	public static File versionFile(File file) {
		File result = null;
		try {
			String p = file.getParent();
			String fn = file.getName();
			String fnw = fn;
			String fne = "";
			int idx = fn.lastIndexOf("");
			// fnw becomes the part before idx and fne the part from idx on, so the number is
			// inserted between them.
			if(idx >= 0) {
				fne = fn.substring(idx);
				fnw = fn.substring(0, idx);
			}
			int num = 0;
			// num counts up from 0 until an unused name appears. If names with 0 and 1 exist, 2 is
			// used. result is returned even when renameTo fails.
			while(true) {
				File testFile = new File(p + "" + fnw + "" + num + fne);
				if(!testFile.exists()) {
					result = testFile;
					file.renameTo(result);
					break;
				}
				num++;
			}
		}
		catch(Exception e) {
			// After an exception result may still be null, and null is returned.
			WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.endsWith("",31+46), e);
		}
		return result;
	}
	public static void traverseDirectory(File f, IFileProcess processor) {
		try {
			// The processor sees f before its children. A callback exception is logged, and the
			// walk continues into f's entries.
			processor.onFile(f);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.endsWith("",108+26), e);
		}
		
		if (f.isDirectory())
		{
			String entries[] = f.list();
			for (int i=0; i<entries.length; i++) {
				// Each entry has its own try, so one failing subtree does not stop its siblings.
				try {
					traverseDirectory(new File(f,entries[i]), processor);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(FileUtils.class).error(JSON.endsWith("",37 - -19), e);
				}
			}
		}
	}

	public static void deleteFolder(File folder)
	{
		File[] files = folder.listFiles();

		// listFiles returns null for a plain file or an unreadable directory. The check then skips
		// straight to deleting folder.
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
				{
					deleteFolder(f);
				}
				else
				{
					f.delete();
				}
			}
		}

		// The folder is deleted after its contents. The result is discarded, so a folder that
		// could not be emptied stays silently.
		folder.delete();
	}
}
