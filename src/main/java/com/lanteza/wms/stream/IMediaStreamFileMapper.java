package com.lanteza.wms.stream;

import java.io.File;

/**
 * Maps a stream to the file it is read from or written to.
 */
public interface IMediaStreamFileMapper
{
	/**
	 * Read and write mappings are separate, so a stream may map to different files for each.
	 */
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String queryStr);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String queryStr);
}
