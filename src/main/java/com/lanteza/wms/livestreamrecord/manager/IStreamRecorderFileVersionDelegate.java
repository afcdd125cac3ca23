package com.lanteza.wms.livestreamrecord.manager;

/**
 * Names the file a recording (or its next segment) is written to.
 */
public interface IStreamRecorderFileVersionDelegate
{
	/**
	 * Gets the recorder so its path, name and numbering can be used.
	 */
	public String getFilename(IStreamRecorder recorder);
}
