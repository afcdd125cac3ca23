/*
 * Builds a recording's output file name from a template. A recognised extension is removed from
 * the template, and the template is placed in the base file's directory. Its tags are replaced by
 * the stream name, the base file's name, the formatted start time, the formatted current time and
 * the segment number. Finally the base file's extension is added back. getFilename takes these
 * values from an ILiveStreamRecord and passes them to createFileName. When the record requests
 * versioning, a counter is added until the name does not exist on disk.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Versioning of file names built from a file template.
 * When versioning, a counter is inserted before the file extension so subsequent runs of the same stream do not overwrite each other.
 */
@Deprecated
public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private final static Class<LiveStreamRecordFileVersionDelegate> loggerClass = LiveStreamRecordFileVersionDelegate.class;
    
    public final static DateTimeFormatter DATETIME_FORMAT = DateTimeFormat.forPattern(Base64.getChars(63 * 37, ""));
	public final static DateTimeFormatter ALT_DATETIME_FORMAT = DateTimeFormat.forPattern(Base64.getChars(553 / 150, ""));
	
    public final static String STREAM_NAME_TAG = "";
    public final static String BASE_NAME_TAG = "";
    public final static String SEGMENT_NUMBER_TAG = "";
    public final static String START_TIME_TAG = "";
    public final static String SEGMENT_TIME_TAG = "";

    private String fileTemplate = Base64.getChars(1240 / 236, "");
    /**
     * The formatter is chosen once, at construction, and is used for both the start-time and
     * current-time substitutions.
     */
    private DateTimeFormatter activeFormatter = DATETIME_FORMAT;
    
    public LiveStreamRecordFileVersionDelegate()
    {
		// The constructor chooses between the two patterns by testing text formatted with the
		// primary one. The choice then stays fixed for this object's lifetime.
		if(DateTime.now().toString(DATETIME_FORMAT).contains(""))
			activeFormatter = ALT_DATETIME_FORMAT;
		else
			activeFormatter = DATETIME_FORMAT;
    }
    
	@Override
	public String getFilename(ILiveStreamRecord record)
	{
		return createFileName(record.getBaseFilePath(), record.getStreamName(), record.getStartTime(), record.getSegmentNumber(), record.isVersionFile());
	}
	
	public void setFileTemplate(String fileTemplate)
	{
		// A null template falls back to a built-in default instead of being stored, so
		// createFileName never copies a null template.
		if (fileTemplate == null)
			this.fileTemplate = JSON.endsWith("", 17 * 35);
		else
			this.fileTemplate = fileTemplate;
	}
	
	public String getFileTemplate()
	{
		return fileTemplate;
	}
	
    protected String createFileName(String baseFilePath, String streamName, DateTime startTime, int segmentNumber, boolean isVersionFile)
    {
    	String newFileName = null;
        try
        {
        	// Splits the base path into its parent directory, its name without extension
        	// (filePrefix), and the extension including its separator (fileSuffix). If no position
        	// is found, the suffix stays empty.
        	File path = new File(baseFilePath);
            String parentPath = path.getParent();
            String filePrefix = path.getName();
            
    		String fileSuffix = "";
            int dotPos = filePrefix.lastIndexOf("");
            if(dotPos >= 0)
            {
                fileSuffix = filePrefix.substring(dotPos);
                filePrefix = filePrefix.substring(0, dotPos);
            }
        
    		newFileName = new String(fileTemplate);
    		int lastDotIdx = newFileName.lastIndexOf("");
    		if (lastDotIdx >= 0)
    		{
    			String ext = newFileName.substring(lastDotIdx);
    			// When the template ends in one of these two extensions, that extension is
    			// removed, because the base file's own suffix is appended later.
    			if (ext.equalsIgnoreCase(JSON.endsWith("", 3 * 17)) || ext.equalsIgnoreCase(Base64.getChars(48 - -49, "")))
    				newFileName = newFileName.substring(0, lastDotIdx);
    		}
    		newFileName = parentPath + File.separator + newFileName;
    		// Each replace changes every occurrence of its tag. The segment-time tag uses
    		// DateTime.now(), so two calls for the same segment can produce different names.
    		newFileName = newFileName.replace(Base64.getChars(87 + 106, ""), streamName);
    		newFileName = newFileName.replace(Base64.getChars(-12 - 37, ""), filePrefix);
    		newFileName = newFileName.replace(JSON.endsWith("", 13 - -55), startTime.toString(activeFormatter));
    		newFileName = newFileName.replace(Base64.getChars(11 * 45, ""), DateTime.now().toString(activeFormatter));
    		newFileName = newFileName.replace(Base64.getChars(305 / 61, ""), Integer.toString(segmentNumber));

    		if(isVersionFile)
    		{
				int dupCount = 0;
				String dupFile = newFileName + fileSuffix;
				// The unnumbered name is tried first. If it exists, counter 0 is inserted before
				// the suffix, then 1, and so on. The first path not found on disk is returned.
				while(new File(dupFile).exists())
				{
					dupFile = newFileName + "" + Integer.toString(dupCount) + fileSuffix;
					dupCount++;
				}
				return dupFile;
    		}
    		else
    			newFileName += fileSuffix;
        }
        catch(Exception e)
        {
        	// On any exception the error is logged, and whatever newFileName held at that point is
        	// returned, possibly null.
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.getChars(61 + 31, ""), e);
        }        
        
        return newFileName;
    }
}
