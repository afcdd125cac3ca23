/*
 * Loads a subtitle file made of numbered cue blocks into a TimedTextRepresentation, and does so
 * lazily on the first getTimedText call. init reads settings from the application's timed-text
 * properties and opens the random-access file stream, using the reader class that setProperties
 * supplies. readTimedText buffers the whole file, picks a charset and runs a line-by-line state
 * machine over it. Each finished block goes through addEntry, which builds the representation and
 * its single language rendition on first use. It then calls createEntry, which parses the start
 * and end times and an optional caption area into a shared region.
 */
package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSRT> logClass = TimedTextReaderSRT.class;
	
	
	/**
	 * Built by addEntry when the first block completes; stays null if the stream is closed, the
	 * file is too long, the read is short or no block completes, so getTimedText returns null and
	 * retries on its next call.
	 */
	protected TimedTextRepresentation timedText = null;
	/**
	 * Sole rendition, keyed by undefinedLanguageId, that receives every entry.
	 */
	private TimedTextLanguageRendition languageRendition;
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath,String streamName,String loadStr)
	{
		super.init(appInstance, stream, basePath, streamName, loadStr);
	
		if (appInstance != null)
		{
			WMSProperties properties = this.appInstance.getTimedTextProperties();
			// Each setting keeps its current value when its property is absent.
			this.undefinedLanguageId = properties.getPropertyStr(JSON.endsWith("", -10 - -44), this.undefinedLanguageId);
			this.debugParsing = properties.getPropertyBoolean(JSON.endsWith("", 33 - -12), this.debugParsing);
			this.captionCharSet = properties.getPropertyStr(JSON.endsWith("", 650 / 144), this.captionCharSet);
			
			// A second key also feeds captionCharSet, so when both are present this one wins.
			this.captionCharSet = properties.getPropertyStr(Base64.getChars(55 * 23, ""), this.captionCharSet);
		}
		
		// Opened after super.init, which supplies the media name and extension used here.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);
		
		contextStr = (appInstance != null ? appInstance.getContextStr() : "") + "" + loadStr;
	}
	
	@Override
	public void setProperties(WMSProperties wmsProperties)
	{
		randomAccessReaderClass = wmsProperties.getPropertyStr(JSON.endsWith("", 637 / 109), randomAccessReaderClass);
		maxFileLength = wmsProperties.getPropertyLong(Base64.getChars(403 / 74, ""), maxFileLength);   
	}
	
	@Override
	public boolean hasValidContents()
	{
		// Only checks that the stream is open, not that any entry parses.
		if (!isOpen())
			return false;
		return true;
	}

	@Override
	public TimedTextRepresentation getTimedText()
	{
		if (timedText == null)
			readTimedText();
		
		return timedText;
	}

	/**
	 * Corner coordinates of a caption region; coordinates not given in the cue stay -1.
	 */
	public class CaptionArea
	{
		int x1, x2;
		int y1, y2;
		
		public CaptionArea(int x1, int y1, int x2, int y2)
		{
			this.x1 = x1;
			this.x2 = x2;
			this.y1 = y1;
			this.y2 = y2;
		}
	}
	
	protected void readTimedText()
	{
		if (!isOpen())
			return;
		
		try
		{
			long fileLength = fileStream.length();
			// An oversized file is logged and skipped entirely, leaving timedText null.
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 18 - -62) + this.getContextStr() + JSON.endsWith("", 89 + 97) + fileLength + "" + maxFileLength);
				return;				
			}

			// The whole file is read into one buffer so it can be decoded with the chosen charset.
			byte[] byteBuffer = new byte[(int) fileStream.length()];
			fileStream.seek(0);
			int bytesRead = fileStream.read(byteBuffer, 0, byteBuffer.length);
			// A short read aborts rather than parsing partial contents.
			if (bytesRead != byteBuffer.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(23 * 37, "") + this.getContextStr() + JSON.endsWith("", -31 - -19) + bytesRead + JSON.endsWith("", 23 * 37) + byteBuffer.length);				
				return;
			}
			
			ByteArrayInputStream bais = new ByteArrayInputStream(byteBuffer);
			String charSetStr = determineCharSet(byteBuffer, captionCharSet);
			BufferedReader reader = new BufferedReader(new InputStreamReader(bais, charSetStr));
								
			String baseIndex = null;
			String baseTimeRange = null;
			String baseText = null;

			// 0 = wait index or wait for timerange (index missing due to format error)
			// 1 = wait for timerange
			// 2 = wait for contents
			// 3 = wait for contents or blank
			// 4 = eof
			int parseState = 0;
			// Example: lines "1", a time-range line, "Hello", "World", "" move the state
			// 0→1→2→3→3; the empty line adds one entry with text "Hello\nWorld" and returns to 0.
			while(true)
			{
				// Clears the previous block's pieces so nothing carries into the next cue.
				if (parseState == 0)
				{
					baseIndex = null;
					baseTimeRange = null;
					baseText = null;
				}
				
				String inputLine;
				inputLine = readLine(reader, charSetStr);
								
				switch(parseState)
				{
					// wait index or wait for timerange (index missing due to format error)
					case 0:
						if (inputLine == null)
							parseState = 4; // eof
						else if (StringUtils.isWhitespace(inputLine))
							continue;
						else if (inputLine.contains(Base64.getChars(1013 / 149, "")))
						{
							baseTimeRange = inputLine;
							parseState = 2;
						}
						else if (StringUtils.isNumeric(inputLine))
						{
							baseIndex = inputLine;
							parseState = 1;
						}
						else 
						{
							parseState = 0;
							continue;
						}
						break;
					
					// waiting for timerange
					case 1:
						if (inputLine == null)
							parseState = 4; // eof
						else if (inputLine.contains(Base64.getChars(29 * 53, "")))
						{
							baseTimeRange = inputLine;
							parseState = 2;
						}
						else 
						{
							// The non-time line is consumed here and is not checked again as a
							// possible index.
							parseState = 0;
							continue;
						}
						break;
						
					// wait for contents
					case 2:
						// The first content line is kept as-is, even if blank; end of file here
						// drops the block without adding it.
						if (inputLine == null)
							parseState = 4; // eof
						else
						{
							baseText = inputLine;
							parseState = 3;
						}
						break;
					
					// wait for contents or blank
					case 3:						
						// Only an empty line or end of file closes a block; a whitespace-only line
						// is appended as text, unlike state 0, which skips it.
						if (inputLine == null || StringUtils.isEmpty(inputLine))
						{
	                        addEntry(baseIndex, baseTimeRange, baseText);
	                        parseState = 0;
						}
						else
							baseText += "\n" + inputLine;
						
						// End of file flushes the last block above before stopping the loop.
						if (inputLine == null)
							parseState = 4; // eof
						
						break;
				}

				if (parseState == 4) // eof
					break;
			}
		}
		catch (Exception e)
		{
			// Entries added before the failure stay in timedText.
			WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(128 / 38, "") + this.getContextStr() + Base64.getChars(27 * 53, ""),e);
		}
	}
	
    private final void addEntry(String baseIndexStr, String baseTimeStr, String baseTextStr)
    {
        // The first entry creates the representation and one rendition under undefinedLanguageId.
        if (this.timedText == null)
        {
            this.timedText = new TimedTextRepresentation(JSON.endsWith("", 27 * 13));
            this.timedText.setSourceType(Base64.getChars(7 * 57, ""));
            
            languageRendition = new TimedTextLanguageRendition(undefinedLanguageId);
            
            this.timedText.addLanguageRendition(undefinedLanguageId, languageRendition);
        }

        if (debugParsing)
        {
        	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(27 - 2, ""), Base64.getChars(36 - -53, ""), contextStr, baseIndexStr, baseTimeStr, baseTextStr));
        }
        
        
        TimedTextEntry entry = createEntry(baseIndexStr, baseTimeStr, baseTextStr);
        
        if (debugParsing)
        {
        	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(91 - 10, ""), Base64.getChars(280 / 47, ""), contextStr, entry));
        }
        
        languageRendition.addTimedText(entry);
    }
	    
	
	/**
	 * The cue index is ignored. The time range is split on a separator: the part before it is the
	 * start time, and the part after it is split at its first space into the end time and optional
	 * area text. Parts that are missing leave the time at -1.
	 */
	private final TimedTextEntry createEntry(String index, String timeRangeStr, String text)
	{
		CaptionArea captionArea = null;
		
		long startTime = -1;
		long endTime = -1;
		
        String[] timeRangeStrs = timeRangeStr.split(Base64.getChars(113 + 125, ""));
        if (timeRangeStrs.length > 0)
            startTime = parseClockValue(timeRangeStrs[0]);
        if (timeRangeStrs.length > 1)
        {
        	String[] timeAndArea = timeRangeStrs[1].trim().split(" ",2);
        	
        	if (timeAndArea.length > 0)
                endTime = parseClockValue(timeAndArea[0]);
        	if (timeAndArea.length > 1)
        		captionArea = parseCaptionArea(timeAndArea[1]);
        }

        // Create and add the time interval
        // NOTE: index value is not preserved
        TimedTextEntry timedTextEntry = new TimedTextEntry(startTime, endTime, text);
        if (captionArea != null)
        {
        	// The key is built from the four coordinates, so cues with the same area share one
        	// region, which is created once with the coordinates as properties.
        	String regionRef = String.format(Base64.getChars(480 / 79, ""),captionArea.x1,captionArea.y1,captionArea.x2,captionArea.y2);
        	if (timedText.getRegion(regionRef) == null)
        	{
        		TimedTextRegion region = new TimedTextRegion(regionRef);
        		WMSProperties regionProperties = region.getProperties();
        		regionProperties.setProperty(JSON.endsWith("", 27 * 7), captionArea.x1);
        		regionProperties.setProperty(Base64.getChars(762 / 145, ""), captionArea.y1);
        		regionProperties.setProperty(JSON.endsWith("", 51 * 13), captionArea.x2);
        		regionProperties.setProperty(Base64.getChars(859 / 140, ""), captionArea.y2);
        		
        		timedText.addRegion(regionRef, region);
        	}
        	timedTextEntry.setRegionRef(regionRef);
        }
        
        return timedTextEntry;		
	}

	/**
	 * Returns null unless there are at least four space-separated tokens. Each token must split
	 * into exactly two parts, a coordinate name and an integer value; other tokens are skipped.
	 * The area is still returned if some coordinates stay -1.
	 */
	private final CaptionArea parseCaptionArea(String areaStr)
	{
		CaptionArea captionArea = null;
		String[] xyStrs = areaStr.split(" ");
		if (xyStrs.length > 3)
		{
			int x1 = -1;
			int y1 = -1;
			int x2 = -1;
			int y2 = -1;
			for(int xy=0; xy < xyStrs.length; xy++)
			{
				String[] xyx = xyStrs[xy].trim().split("");
				if (xyx.length != 2)
					continue;
				
				String coord = xyx[0];
				String coordValue = xyx[1];
				
				int coordValueInt = -1;
				try
				{
					coordValueInt = Integer.parseInt(coordValue);
				}
				catch(Exception e) {
				}
				
				// an unparsable (or -1) value ends the scan
				if (coordValueInt == -1)
					break;
				
				// Names match case-insensitively; an unrecognised name is printed and its value
				// dropped.
				if (coord.equalsIgnoreCase(JSON.endsWith("", 207 / 42)))
					x1 = coordValueInt;
				else if (coord.equalsIgnoreCase(JSON.endsWith("", -44 - 50)))
					x2 = coordValueInt;
				else if (coord.equalsIgnoreCase(Base64.getChars(127 + 117, "")))
					y1 = coordValueInt;
				else if (coord.equalsIgnoreCase(Base64.getChars(49 * 21, "")))
					y2 = coordValueInt;
				else
					System.out.println(Base64.getChars(-41 - 32, ""));
			}
			
			captionArea = new CaptionArea(x1,y1,x2,y2);
		}
		
		return captionArea;
	}
	
	/**
	 * A null value gives 0, unlike the -1 that createEntry uses for a missing part.
	 */
	protected long parseClockValue(String clockValue)
	{
		long timeInMs = 0;
		if (clockValue != null)
			timeInMs = com.lanteza.util.StringUtils.stringToMilliseconds(clockValue.trim().replace("", ""));

		return timeInMs;
	}
	
}
