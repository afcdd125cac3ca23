package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Reads a media file (local, HTTP, cached, in memory) at any position.
 */
public interface IRandomAccessReader
{
	/**
	 * Gives the reader its application, stream and file names. Call it before open.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public boolean exists();

	public long length();

	public long lastModified();

	/**
	 * Position, in bytes from the start, where the next read begins.
	 */
	public long getFilePointer();

	public void seek(long pos);

	/**
	 * Reads up to len bytes into b at off; answers the count read.
	 */
	public int read(byte[] b, int off, int len);

	/**
	 * Direction of play (1: forward), so that a reader can read ahead the right way.
	 */
	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public String getPath();
}
