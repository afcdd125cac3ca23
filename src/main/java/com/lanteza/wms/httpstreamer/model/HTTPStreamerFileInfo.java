/*
 * Immutable name, byte size and length of a file served to a session.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Returns the text after the last dot, an empty string when there is no dot, and null when
	 * there is no name. Example: "a.b.mp4" gives "mp4".
	 */
	public String getFileExt()
	{
		if (fileName == null)
			return null;
		int pos = fileName.lastIndexOf('.');
		return pos >= 0 ? fileName.substring(pos+1) : "";
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
