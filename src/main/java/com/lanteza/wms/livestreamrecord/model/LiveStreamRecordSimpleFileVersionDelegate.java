/*
 * Produces a recording's file name from the record's base file path. FileUtils.versionFile is
 * called on that file, and the file's absolute path is returned. Failures are logged and give
 * null.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

/**
 * Simple versioning of file names using FileUtils.versionFile.
 */
@Deprecated
public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private final static Class<LiveStreamRecordSimpleFileVersionDelegate> loggerClass = LiveStreamRecordSimpleFileVersionDelegate.class;

	@Override
	public String getFilename(ILiveStreamRecord record)
	{
		return createFileName(record.getBaseFilePath());
	}
	
    protected String createFileName(String baseFilePath)
    {
    	String newFileName = null;
        File path = null;
        
        try
        {
            path = new File(baseFilePath);
            // The name returned is the absolute form of baseFilePath itself; versionFile is called
            // on that file before the name is taken.
            FileUtils.versionFile(path);
            newFileName = path.getAbsolutePath();
        }
        catch(Exception e)
        {
        	// A null baseFilePath makes the File constructor throw, which lands here like any
        	// versionFile failure and returns null.
        	WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 25 * 47), e);
        }
        
        return newFileName;
    }
}
