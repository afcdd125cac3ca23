/*
 * Reads an SCC caption file through a random-access reader. It first checks the file by size and
 * by a marker at the start of a line within the first 1000 bytes. It then builds a timed-text
 * representation with one rendition under the undefined language id. Each caption line is split
 * into a clock value and four-digit hex words, wrapped as a TimedTextCEA608 and fed to
 * CEA608ToTimedTextConverter, whose pending captions go into the rendition after a final flush.
 * init creates the file stream, so it must run before any reading, and getTimedText parses only
 * until a result is cached.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSCC> logClass = TimedTextReaderSCC.class;
	protected TimedTextRepresentation timedText = null;
	protected TimedTextLanguageRendition rendition;
	/**
	 * One converter per reader keeps state across caption lines until flush.
	 */
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();

	/**
	 * Passed as the type of every command built in parseCommands, so setCaptionType must be called
	 * before parsing to take effect.
	 */
	private short captionType = 0;

	public TimedTextReaderSCC() {

    }

    @Override
    public void init(IApplicationInstance appInstance, IMediaStream stream, String fileExtension, String contextStr, String streamName) {
    	super.init(appInstance, stream, fileExtension, contextStr, streamName);

    	// Without an application instance, the language id and the debug flag keep their inherited
    	// values.
    	if (appInstance != null)
    	{
    		WMSProperties props = this.appInstance.getTimedTextProperties();
    		undefinedLanguageId = props.getPropertyStr(JSON.endsWith("", 502 / 164), undefinedLanguageId);
    		debugParsing = props.getPropertyBoolean(JSON.endsWith("", 17 + 117), debugParsing);
    	}

        // Uses randomAccessReaderClass as it stands now, so setProperties has to run before init
        // for a configured reader class to apply.
        fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);

        this.contextStr = (appInstance != null ? appInstance.getContextStr() : "") + "" + streamName;
    }

    @Override
	public void setProperties(WMSProperties props) {
		randomAccessReaderClass = props.getPropertyStr(JSON.endsWith("", 1219 / 227), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.getChars(45 * 23, ""), maxFileLength);
	}

    @Override
	public boolean hasValidContents()
	{
		boolean hasValidContents = false;

		if (!isOpen())
			return false;

		try
		{
			long fileLength = fileStream.length();
			// Oversized files are logged and reported as invalid.
			if(fileLength > maxFileLength){
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 31 * 59)+getContextStr()+JSON.endsWith("", -60 - -16) + fileLength + "" + maxFileLength);
			} else {

				// Reads at most 1000 bytes; a 400-byte file is read in full.
				int readLimit = Math.min(1000, (int) fileStream.length());

				byte[] header = new byte[readLimit];

				fileStream.seek(0);
				int validBytes = fileStream.read(header, 0, readLimit);

				// A short read counts as invalid and is logged with both byte counts.
				if(validBytes == header.length){
					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(header);
					// Decodes with the platform default charset, unlike readTimedText, which
					// chooses one.
					BufferedReader fileReader = new BufferedReader(new InputStreamReader(byteArrayInputStream));

					String line = "";

					// The first line that starts with the marker is enough; a line cut off at the
					// 1000-byte limit is still tested.
					while ((line = fileReader.readLine()) != null) {
						if (line.startsWith(Base64.getChars(-20 - 60, "")))
		                {
							hasValidContents = true;
							break;
		                }
					}
				} else {
					WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(33 * 45, "")+getContextStr()+JSON.endsWith("", -49 - -31) + validBytes + JSON.endsWith("", -29 - 12)+header.length);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 82 + 116)+getContextStr()+Base64.getChars(30 - 50, ""), ex);
		}

		return hasValidContents;
	}

    @Override
	public TimedTextRepresentation getTimedText() {
    	// While timedText is still null, as with a file over the size limit, each call tries to
    	// parse again.
    	if (timedText == null) readTimedText();
        return (timedText);
   }

    protected void readTimedText() {
    	if (!isOpen())
			return;

    	try{
    		String line;

	    	long fileLength = fileStream.length();
	    	if(fileLength > maxFileLength){
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 11 - 41)+getContextStr()+JSON.endsWith("", -22 - -64) + fileLength + "" + maxFileLength);
			} else {

				// Read file in its entirety, then pass to parsing

				byte[] mediaBuffer = new byte[(int) (fileStream.length())];
				// Seeks back to the start because hasValidContents may have moved the read
				// position.
				fileStream.seek(0);
				int readBytes = fileStream.read(mediaBuffer, 0, mediaBuffer.length);
				// Only a complete read is parsed; a short read is logged and nothing is built.
				if(readBytes == mediaBuffer.length){
					// Create new timed text representation
					timedText = new TimedTextRepresentation(Base64.getChars(35 - -59, ""));
					timedText.setSourceType(Base64.getChars(522 / 78, ""));

					rendition = new TimedTextLanguageRendition(undefinedLanguageId);
					timedText.addLanguageRendition(undefinedLanguageId, rendition);

					ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(mediaBuffer);
					// The chosen charset is used both by the reader and by readLine.
					String charset = determineCharSet(mediaBuffer, captionCharSet);

					BufferedReader fileReader = new BufferedReader(new InputStreamReader(byteArrayInputStream, charset));

					while ((line = readLine(fileReader, charset)) != null) {
						// Lines with the header marker go to parseHeader, blank lines are skipped,
						// and all others are treated as caption lines.
						if (line.startsWith(Base64.getChars(760 / 214, "")))
		                {
		                    parseHeader(line);
		                }
						else if (!StringUtils.isEmpty(line) && !StringUtils.isWhitespace(line))
		                {
							parseCaptionLine(line);
		                }
					}
					// Lets the converter finish any caption it was still building after the last
					// line.
					parser.flush();
				} else {
					WMSLoggerFactory.getLogger(logClass).warn(Base64.getChars(37 * 29, "")+getContextStr()+JSON.endsWith("", 578 / 89) + readBytes + Base64.getChars(94 + 83, "")+mediaBuffer.length);
				}
    		}

	    	// Moves the captions collected by the converter into the rendition created above.
	    	rendition.addTimedText(parser.getPendingCaptions());

    	}
    	catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 87 - 14)+getContextStr()+JSON.endsWith("", 31 * 29), ex);
		}

    }

    private final void parseHeader(String line)
    {
        try
        {
            line = line.trim();

            // After trimming, a line must start with this marker, or it is ignored.
            if (!line.startsWith(Base64.getChars(49 * 51, "")))
                return;

            // The marker is removed and the rest of the line is stored as a representation
            // property.
            line = line.replace(Base64.getChars(-44 - 55, ""), "");

            line = line.trim();

            timedText.getProperties().put(Base64.getChars(45 * 55, ""), line);
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(logClass).error(Base64.getChars(39 * 19, "")+getContextStr()+JSON.endsWith("", 11 + 33)+line+"", ex);
        }
    }

    private final void parseCaptionLine(String line)
    {
    	if (debugParsing) WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 13 * 41), Base64.getChars(-33 - -49, ""), contextStr, line));

        // A limit of 2 keeps everything after the first separator together as the command list; a
        // line without a separator is dropped.
        String[] lineParts = line.split(Base64.getChars(64 + 85, ""), 2);

        if (lineParts.length <= 1)
            return;

        // An unparsable clock gives -1, and that value is used as the entry's time.
        long lineMarkerValue = parseClockValue(lineParts[0].trim());
        List<CEA608Command> lineCommands = parseCommands(lineParts[1].trim());
        // Start and end both get the line's time.
        TimedTextCEA608 td = new TimedTextCEA608(lineMarkerValue, lineMarkerValue, lineCommands.toArray(new CEA608Command[0]));
        parser.processNext(td);
    }

    private final List<CEA608Command> parseCommands(String commandsStr)
    {
        List<CEA608Command> commands = new ArrayList<CEA608Command>();

        // An empty command string yields no commands, so the entry still reaches the converter
        // with an empty array.
        if (StringUtils.isEmpty(commandsStr))
            return commands;

        String[] commandParts = commandsStr.split(Base64.getChars(17 * 33, ""));

        List<CEA608Command> commandList = new ArrayList<CEA608Command>();

        for (String commandStr : commandParts)
        {
            // Parts that are not exactly four characters long are skipped without logging.
            if (commandStr.length() != 4)
                continue;

            try
            {
            	// The word is parsed as hex and narrowed to short, so "9420" gives 37920, which
            	// becomes -27616.
            	CEA608Command command = new CEA608Command(captionType, (short)Integer.parseInt(commandStr.substring(0, 4), 16));
            	commandList.add(command);
            }
            catch(Exception ex)
            {
            	// A bad hex word is logged and skipped, and the remaining words are still parsed.
            	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 321 / 62), Base64.getChars(11 * 63, ""), getContextStr(), ex.toString(), commandsStr, commandStr), ex);
            }

        }

        return commandList;
    }

    /**
     * Reads parts from the right as frames, seconds, minutes and hours, and ignores any further
     * leading parts. The frame rate is fixed at 30. For example, parts 01, 02, 03 and 15 give
     * 3600000 + 120000 + 3000 + 500 = 3723500 ms.
     */
    public static long parseClockValue(String value)
    {
        // A null or empty value gives 0.
        if ((value == null) || (value.length() <= 0))
            return 0;

        String[] timeParts = value.split(Base64.getChars(-9 - 62, ""));

        long timeValue = 0;
        int timeFactor = 0;
        long frameRate = 30L;
        int timeCode = 0;
        try
        {
            if (timeParts.length > 0) {
                for (int i = (timeParts.length - 1); i >= 0; i--)
                {
                    switch ((timeParts.length - 1) - i)
                    {
                        case 0: // Frames
                            timeCode = Integer.parseInt(timeParts[i]);

                            // Frames of 0 or above 30 add nothing; the compound assignment
                            // truncates, so 10 frames add 333.
                            if ((timeCode > 0) && (timeCode <= frameRate))
                                timeValue += (((double)timeCode / (double)frameRate) * 1000L);
                            break;

                        case 1: // Seconds
                            // A seconds part with a dot takes up to three following digits as
                            // milliseconds. So "3.1234" gives 3123 and "3.5" gives 3005, while
                            // ".250" gives 250.
                            timeFactor = timeParts[i].indexOf('.');
                            if (timeFactor < 0)
                            	timeValue += (Long.parseLong(timeParts[i]) * 1000L);
                            else if (timeFactor == 0)
                            	timeValue += Long.parseLong(timeParts[i].substring(1));
                            else {
                            	timeValue += (Long.parseLong(timeParts[i].substring(0, timeFactor)) * 1000L);
                            	String millis = timeParts[i].substring(timeFactor + 1);
                            	if (millis.length() > 3) millis = millis.substring(0, 3);
                            	if (!StringUtils.isEmpty(millis))  timeValue += Long.parseLong(millis);
                            }
                            break;

                        case 2: // Minutes
                            timeValue += (Long.parseLong(timeParts[i]) * 60000L);
                            break;

                        case 3: // Hours
                            timeValue += (Long.parseLong(timeParts[i]) * 3600000L);
                            break;

                        default:
                            break;
                    }
                }
            }
        }
        catch (NumberFormatException nfe)
        {
            // A single non-numeric part makes the whole result -1.
            timeValue = -1L;
        }

        return timeValue;
    }

	public CEA608ToTimedTextConverter getParser() {
		return parser;
	}

	public int getCaptionType() {
		return captionType;
	}

	public void setCaptionType(short captionType) {
		this.captionType = captionType;
	}

}
