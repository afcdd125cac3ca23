/*
 * Turns a list of timed caption entries into CEA-608 command sequences for one caption channel.
 * init reads color, line width and character set from the application's timed-text properties.
 * convertTextCaptionsToCEA608 walks the entries in list order: it splits each text into wrapped
 * lines, encodes them through buildCommands, and adds erase captions at gaps and after the last
 * entry. buildCommands sizes its command array with countCommandBytes, which has to apply the same
 * byte-padding rules, and trims the array at the end. The channel and color fields index the
 * ClosedCaptionCEA608Utils tables directly, so they must stay within those tables' bounds.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter> loggerClass = TimedTextToCEA608Converter.class;
	
	public static final int DEFAULT_COLOR = 0;
			
	protected ITimedTextContext timedTextReaderContext;
	
	/**
	 * Caption channel, used as the index into every control-code table; defaults to 0.
	 */
	protected int channel = 0;
	/**
	 * The default of 32 matches the width of a CEA-608 caption row.
	 */
	protected int charsPerLine = 32;
	protected int color = DEFAULT_COLOR;
	protected String characterSet = Base64.getChars(21-53,"");
	
	public TimedTextToCEA608Converter() {		
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter#init(com.lanteza.wms.timedtext.model.ITimedTextContext)
	 */
	@Override
	public void init(ITimedTextContext timedTextReaderContext)
	{
		this.timedTextReaderContext = timedTextReaderContext;
		try
		{
			// Without an application instance, the field initializer values stay in place. Each
			// property read passes the current value as its default, so an absent key leaves that
			// field unchanged.
			if (timedTextReaderContext != null && timedTextReaderContext.getAppInstance() != null)
			{
				// default items
				WMSProperties timedTextConverterProps = timedTextReaderContext.getAppInstance().getTimedTextProperties();
				this.color = timedTextConverterProps.getPropertyInt(JSON.endsWith("",3135),color);
				this.charsPerLine = timedTextConverterProps.getPropertyInt(JSON.endsWith("",-49-(-45)),charsPerLine);
				this.characterSet = timedTextConverterProps.getPropertyStr(Base64.getChars(1375,""),characterSet);				
			}
		}
		catch (Exception ex)
		{
			// A failure while reading properties is only logged as a warning. Fields assigned
			// before the failure keep their new values.
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(45*63,""),Base64.getChars(5*41,""),ex.getMessage()), ex);
		}		
	}

	/**
	 * @return the channel
	 */
	public int getChannel()
	{
		return channel;
	}

	/**
	 * @param channel the channel to set
	 */
	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	/**
	 * @return the charsPerLine
	 */
	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	/**
	 * @param charsPerLine the charsPerLine to set
	 */
	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	/**
	 * @return the color
	 */
	public int getColor()
	{
		return color;
	}

	/**
	 * @param color the color to set
	 */
	public void setColor(int color)
	{
		this.color = color;
	}

	/**
	 * @return the characterSet
	 */
	public String getCharacterSet()
	{
		return characterSet;
	}

	/**
	 * @param characterSet the characterSet to set
	 */
	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter#convertTextCaptionsToCEA608(com.lanteza.wms.timedtext.model.TimedTextRepresentation, java.lang.String, java.util.List)
	 */
	@Override
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation rep, String method,List<TimedTextEntry> entries)
	{
		List<TimedTextCEA608> ccEntries = new ArrayList<TimedTextCEA608>();
        
		if (entries == null || entries.isEmpty())
			return ccEntries;
		        
        // -1 means no entry has been seen yet, so the first entry gets no leading erase.
        long lastTime = -1;
        
        for (TimedTextEntry entry : entries)
        {
        	// add a clear command since we have a gap
        	if (lastTime != -1) {	        		
        		// An erase goes in only when the previous entry ended strictly before this one
        		// starts. Entries 0-2000 and 3000-4000 give caption, erase at 2000, caption, erase
        		// at 4000. Entries 0-2000 and 2000-3000 get no erase between them.
        		if (lastTime < entry.getStartTime()) {
        			TimedTextCEA608 clearEntry = createEraseCaption(lastTime);
        			ccEntries.add(clearEntry);
        		}
        	}
        	
        	// Looked up again for every entry. It is null when the reader context, the application
        	// instance or the virtual host is missing.
        	CEACaptionConversionContext ceaCtx = getCaptionContext(timedTextReaderContext);  
        	
        	TimedTextCEA608 ccEntry = convertEntry(ceaCtx, entry);
        	
    		ccEntries.add(ccEntry);
    		// Only the immediately previous entry's end time is compared, and the entries are not
    		// sorted.
    		lastTime = entry.getEndTime();
        }
        
		// add a final clear command after the last entry
		TimedTextCEA608 clearEntry = createEraseCaption(lastTime);
		ccEntries.add(clearEntry);
        
        return ccEntries;		
	}
	
	private final CEACaptionConversionContext getCaptionContext(ITimedTextContext ctx)
	{
		if (ctx == null) return null;
		
		IApplicationInstance appInstance = ctx.getAppInstance();
    	if (appInstance == null) return null;
    	
    	IVHost vhost = appInstance.getVHost();
    	if (vhost == null) return null;
    	
		return vhost.getCEACaptionConversionContext();
		
	}
	
	private final TimedTextCEA608 convertEntry(CEACaptionConversionContext ceaCtx, TimedTextEntry entry)
	{
		List<String> lineArray = splitIntoLines(entry.getText());    		
		// Every command built for a caption entry carries command status 0.
		CEA608Command[] commands = buildCommands(ceaCtx, lineArray,characterSet,channel,(short)0);    		    		
		if (ArrayUtils.isEmpty(commands)) {
			return null;
		}
		return new TimedTextCEA608(entry.getStartTime(),entry.getEndTime(),commands);
        
	}

	/**
	 * HTML breaks are split out first because removeHtml would strip them. Each piece is then
	 * stripped of markup and wrapped at charsPerLine.
	 */
	private final List<String> splitIntoLines(String text)
	{
		List<String> lineArray = new ArrayList<String>();
		// handle <br> which gets filtered out later
		List<String> lineArray2 = TimedTextConversionUtils.breakOnHtmlBreaks(text);
		
		for(String lineStr: lineArray2)
		{
			lineStr = TimedTextConversionUtils.removeHtml(lineStr);
			List<String> brokenLineArray = TimedTextConversionUtils.breakTextIntoLines(lineStr, charsPerLine);
			lineArray.addAll(brokenLineArray);
		}
		
		return lineArray;			
	}

	/**
	 * Both start and end time are startTime, which makes a zero-length marker. Its two commands
	 * erase the non-displayed and displayed memory of the current channel.
	 */
	private final TimedTextCEA608 createEraseCaption(long startTime)
	{
		CEA608Command[] commands = new CEA608Command[2];
		commands[0] = new CEA608Command((short)0,ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[1] = new CEA608Command((short)0,ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		return new TimedTextCEA608(startTime,startTime,commands);
	}
	
	private final CEA608Command[] buildCommands(CEACaptionConversionContext ceaContext,List<String> lines,String characterSet, int channel, short commandStatus)
	{
		// Caps the rows sent per caption at 15, the number of rows on a CEA-608 caption screen.
		final int ROWWRAP = 15;
		
		int numCommandBytes = countCommandBytes(ceaContext,lines,characterSet,channel); //pre-figure number of bytes

		// The size counts 3 leading commands (ENM, RCL, indent), 2 per line (row position and
		// background attribute), one per two counted text bytes, and 2 trailing commands (EDM,
		// EOC). Two lines counted at 6 and 4 bytes give 3+4+5+2 = 14 slots.
		CEA608Command[] commands = new CEA608Command[3 + 2 * lines.size() + numCommandBytes / 2 + 2];
		
		int commandStack = 0;
		
		// ENM = clear the CC buffer
		commands[commandStack++] = new CEA608Command(commandStatus,ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]); // ENM clear CC buffer	
		
		//	RCL -> Resume Caption Loading
		commands[commandStack++] = new CEA608Command(commandStatus,ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
	
		//Indentation	
		commands[commandStack++] = new CEA608Command(commandStatus,(short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]));
		
		// Lines are bottom-aligned. With 2 lines the shift is 13, so they use table rows 13 and
		// 14. With more than 15 lines the shift clamps to 0 and only the first 15 lines are sent.
		int lineStartShift = ROWWRAP - lines.size();
		if(lineStartShift < 0) lineStartShift = 0;
		
		//for each row
		for (int i = 0; i < Math.min(lines.size(), ROWWRAP); ++i)		
		{
			
			commands[commandStack++] = new CEA608Command(commandStatus,(short) (0xFFFF & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][lineStartShift + i] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][lineStartShift + i]))); //this is the column 0 indent command is just set the row
			
			//BAS -> Background attribute set
			commands[commandStack++] = new CEA608Command(commandStatus,ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);
			
			// Counts the bytes placed on this row. An odd value means the command at commandStack
			// holds a byte in its high half and still waits for its low byte.
			int byteIndex = 0;
			//for each character
			String lineStr = lines.get(i);
			for (int k = 0; k < lineStr.length(); ++k)
			{
				byte[] convertedBytes = encodeChar(ceaContext,lineStr, k,characterSet,channel);
				int bIndex = 0;
				for(int l = 0; l < convertedBytes.length; ++l)
				{
					// A byte below 32 is a control byte and must start a fresh command. A
					// half-filled command is therefore closed by setting 0x80 as its low byte.
					if ((convertedBytes[l] & 0xff) < 32)
					{
						if ((byteIndex % 2) > 0)
						{
							// fill in blank byte
							commands[commandStack].command |= 0x80;
							byteIndex++;
							commandStack++;
						}
					}
					bIndex = convertedBytes[l];
					// An even count starts a new command with the byte shifted into the high half.
					// An odd count ORs the byte into the low half and completes the command.
					if ((byteIndex % 2) <= 0)
					{
						commands[commandStack] = new CEA608Command((short)0,(short)bIndex);
						byteIndex++;
						commands[commandStack].command <<= 8;
					}
					else
					{
						commands[commandStack].command |= bIndex;
						byteIndex++;
						commandStack++;
					}
				}
			}
			// fill in an odd byte
			if ((byteIndex % 2) > 0)
			{
				// A row that ends on an odd byte gets 0x80 as its low byte, so the next row starts
				// on a fresh command.
				commands[commandStack].command |= 0x80;
				commandStack++;
			}
		}
		//these are create to terminate the string
		commands[commandStack++] = new CEA608Command(commandStatus,ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		// EDM clears the screen, then EOC displays the caption loaded since RCL.
		commands[commandStack++] = new CEA608Command(commandStatus,ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);
		// lines past the last row are not sent: drop their unused places
		return Arrays.copyOf(commands, commandStack);
	}

	private final byte[] encodeChar(CEACaptionConversionContext ceaContext,String value, int k,String characterSet, int channel)
	{
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(ceaContext,value, k, characterSet, channel);
	}

	/**
	 * Must mirror the padding in buildCommands exactly, or the array sized from it is too small.
	 * Bytes 0x41, 0x11, 0x37 count 1, pad to 2 before the control byte, then reach 3 and 4. That
	 * matches the two commands 0x41 0x80 and 0x11 0x37.
	 */
	private final int countCommandBytes(CEACaptionConversionContext ceaContext,List<String> lines, String characterSet, int channel)
	{
		int count = 0;
		for (String lineStr : lines)
		{
			int lineCount = 0;
			for (int k = 0; k < lineStr.length(); ++k)
			{
				byte[] convertedBytes = encodeChar(ceaContext,lineStr, k, characterSet, channel);
				for (int l = 0; l < convertedBytes.length; ++l)
				{
					int bIndex = convertedBytes[l] & 0xff;

					if (bIndex < 32)
					{
						if ((lineCount % 2) > 0)
							lineCount += 1;
					}
					lineCount += 1;
				}
			}
			// Each line is rounded up to an even count, matching the 0x80 pad at the end of a row.
			if ((lineCount % 2) > 0)
				lineCount += 1;
			count += lineCount;
		}
		return count;
	}
}
