package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordSimpleFileVersionDelegate;

/**
 * Keeps the recording's file name and moves an existing file of that name aside.
 */
public class StreamRecorderSimpleFileVersionDelegate extends LiveStreamRecordSimpleFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	/**
	 * Only the base path is used; the stream name, start time and segment number never change the
	 * name.
	 */
	@Override
	public String getFilename(IStreamRecorder recorder)
	{
		return createFileName(recorder.getBaseFilePath());
	}
}
