package com.lanteza.wms.livestreamrecord.model;

/**
 * Names the file a recording (or its next segment) is written to.
 */
public interface ILiveStreamRecordFileVersionDelegate
{
	/**
	 * Gets the record whose path and numbering the name is built from.
	 */
	public String getFilename(ILiveStreamRecord record);
}
