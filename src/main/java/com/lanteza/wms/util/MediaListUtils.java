package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.MediaListReaderFactory;

/**
 * Reads media lists (SMIL and the other list formats the VHost's media readers name): through the
 * application instance's media list provider if it has one, else from the file in its stream storage.
 */
public class MediaListUtils
{
	/**
	 * @return the media list, or null if the reader type is unknown or the list can't be read or is empty
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		// Without a reader for this extension there is no list at all.
		IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
		if (reader == null)
			return null;

		MediaList mediaList = null;
		IMediaListProvider provider = appInstance.getMediaListProvider();
		// A provider takes over reading entirely; the reader is handed to it and not opened or
		// closed here.
		if (provider != null)
			mediaList = provider.resolveMediaList(reader, null, streamName);
		else
		{
			String basePath = appInstance.getStreamStoragePath();
			try
			{
				reader.init(appInstance, null, streamExt, basePath, streamName, httpSession);
				reader.open(basePath, streamName);
				if (reader.isOpen())
					mediaList = reader.getMediaList();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList[" + appInstance.getContextStr() + "/" + streamName + "]: ", e);
			}
			finally
			{
				// Closed even when init or open throws.
				reader.close();
			}
		}

		// A list with no first segment counts as absent, so doesMediaListExist returns false for
		// it.
		if (mediaList != null && mediaList.getFirstSegment() == null)
			mediaList = null;
		return mediaList;
	}

	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		return parseMediaList(appInstance, streamName, streamExt, httpSession) != null;
	}
}
