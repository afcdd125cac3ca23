package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The random access file the server opens its media and index files with.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	/**
	 * Adds no behaviour to RandomAccessFile. Both constructors pass file and mode straight
	 * through.
	 */
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}
