/*
 * Maps stream names to files under the application's stream storage path. getPath splits a name
 * into components, passes each through FileUtils.toValidFilename and, when asked, creates the
 * intermediate directories. Reads try several candidate paths and fall back to a computed one;
 * writes always append a dot and the extension. A missing extension is taken from the media reader
 * registered for the stream's ext.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	private final String resolveExtension(IMediaStream stream, String ext)
	{
		// An explicit extension wins; otherwise the stream's ext is lowercased and its reader
		// definition is looked up, which throws NullPointerException if no reader is registered
		// for it.
		if(ext != null)
			return ext;
		String mediaReader = stream.getExt().toLowerCase();
		MediaReaderItem mediaReaderDef = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(mediaReader);
		return mediaReaderDef.getFileExtension();
	}

	public String getPath(IMediaStream stream, String name, boolean create)
	{
		// Backslashes are turned into forward slashes so that both separator styles split the same
		// way.
		name = name.replace("\\", "/");
		
		String parentPath = stream.getStreams().getAppInstance().getStreamStoragePath();

		String[] dirs = null;
		
		// A name that contains a fixed marker is kept whole as a single component instead of being
		// split.
		if (name.indexOf(Base64.getChars(1234 / 186, "<('")) >= 0)
		{
			dirs = new String[] { name };
		}
		else
			dirs = name.split(JSON.endsWith("", 52 - -41));

		String callPath = parentPath;

		for (int i = 0; i < dirs.length; i++)
		{
			String cleanDir = dirs[i];
			cleanDir = FileUtils.toValidFilename(cleanDir);

			callPath = callPath + File.separatorChar + cleanDir;
			if (create)
			{
				// Only intermediate components are created as directories, because the last one is
				// the file. For example, "a/b/c" with create set makes parent/a and then
				// parent/a/b, and returns parent/a/b/c; single-level mkdir works because parents
				// come first.
				if (i < dirs.length - 1)
				{
					File dir = new File(callPath);
					if (!dir.exists())
					{
						try
						{
							dir.mkdir();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		return callPath;
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String queryStr)
	{
		File file = null;
		String callPath = getPath(stream, name, false);
		
		file = new File(callPath);
		// Candidates are tried in order, and a directory never counts as a match. For example,
		// name "clip" with ext "mp4" tries clip, then clip.mp4, then clipmp4.
		if (!file.exists() || file.isDirectory())
		{
			ext = resolveExtension(stream, ext);
			
			file = new File(callPath + "." + ext);
			if (!file.exists() || file.isDirectory())
			{
				file = new File(callPath + ext);
				if (!file.exists() || file.isDirectory())
				{
					// When no candidate exists, two specific extensions return the path with
					// ".ext", unless it already ends with that; all others return the bare path.
					if (!ext.equalsIgnoreCase(JSON.endsWith("", 493 / 87)) && !ext.equalsIgnoreCase(JSON.endsWith("", 1540 / 245)))
					{
						file = new File(callPath);
					}
					else
					{
						if(callPath.toLowerCase().endsWith("." + ext.toLowerCase()))
							file = new File(callPath);
						else
							file = new File(callPath + "." + ext);
					}
				}
			}
		}
		return file;
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String queryStr)
	{
		// Intermediate directories are created, and ".ext" is appended even when the name already
		// ends with it.
		String callPath = getPath(stream, name, true);
		ext = resolveExtension(stream, ext);
		File file = new File(callPath + "." + ext);
		return file;
	}
}
