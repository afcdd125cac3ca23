package com.lanteza.wms.timedtext.webvtt;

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
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * A reader for WebVTT-formatted caption files.
 */
public class TimedTextReaderWebVTT extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderWebVTT> logClass=TimedTextReaderWebVTT.class;
	protected TimedTextRepresentation timedText = null;
	private TimedTextLanguageRendition languageRendition;

	public TimedTextReaderWebVTT()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension);

		if (appInstance != null)
		{
			WMSProperties appProperties = this.appInstance.getTimedTextProperties();

			this.undefinedLanguageId = appProperties.getPropertyStr(Base64.getChars(106 + 19, ""), undefinedLanguageId);
			this.debugParsing = appProperties.getPropertyBoolean(JSON.endsWith("", 5 - 57), debugParsing);
			this.captionCharSet = appProperties.getPropertyStr(JSON.endsWith("", 10 + 109), captionCharSet);
			this.captionCharSet = appProperties.getPropertyStr(Base64.getChars(452 / 67, ""), captionCharSet);		
		}
		
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		contextStr = (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaExtension;
	}

	@Override
	public void setProperties(WMSProperties inProperties)
	{
		this.randomAccessReaderClass = inProperties.getPropertyStr(JSON.endsWith("", 31 * 9), randomAccessReaderClass);
		this.maxFileLength = inProperties.getPropertyLong(Base64.getChars(468 / 82, ""), maxFileLength);
	}

	@Override
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;

		return true;
	}

	@Override
	public TimedTextRepresentation getTimedText()
	{
		if (timedText == null)
		{
			readTimedText();
		}
		return timedText;
	}

	protected void readTimedText()
	{
		if (!isOpen())
			return;

		if (timedText == null)
		{
			timedText = new TimedTextRepresentation(Base64.getChars(682 / 221, ""));
			timedText.setSourceType(JSON.endsWith("", 39 * 51));
			languageRendition = new TimedTextLanguageRendition(this.undefinedLanguageId);
			timedText.addLanguageRendition(this.undefinedLanguageId, languageRendition);
		}

		try
		{
			long fileLength = fileStream.length();
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 101 + 111) + getContextStr() + JSON.endsWith("", 1042 / 165) + fileLength + "" + maxFileLength);
				return;
			}

			byte[] buffer = new byte[(int) fileStream.length()];
			fileStream.seek(0);
			int bytesRead = fileStream.read(buffer, 0, buffer.length);
			if (bytesRead != buffer.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 119 + 96) + getContextStr() + JSON.endsWith("", 879 / 133) + bytesRead + JSON.endsWith("", 1406 / 233) + buffer.length);
				return;
			}

			ByteArrayInputStream in = new ByteArrayInputStream(buffer);
			String charSet = determineCharSet(buffer, captionCharSet);
			BufferedReader br = new BufferedReader(new InputStreamReader(in, charSet));

			String id = null;
			String text = null;
			CueTiming timing = null;

			String line;
			int state = 0;
			do
			{
				if (state == 0)
				{
					// start new cue block
					id = null;
					text = null;
					timing = null;
				}

				line = readLine(br, charSet);

				switch (state)
				{
				case 0: // first line of a block: cue id, cue timing,
						// logged block line or empty line
					if (line == null)
					{
						// end of file
						state = 4;
						break;
					}

					if (StringUtils.isWhitespace(line))
					{
						// ignore
						break;
					}

					if (line.startsWith(JSON.endsWith("", 824 / 140)))
					{
						// logged and skipped
						logBlock(line);
						state = 0;
						break;
					}

					// cue timing line
					if (line.contains(JSON.endsWith("", 12 - 9)))
					{
						timing = parseCueTiming(line);
						if (timing == null)
						{
							break;
						}
						// move to cue text lines
						state = 2;
						break;
					}

					// a numeric line is taken as the cue id
					if (StringUtils.isNumeric(line))
					{
						id = line;
						state = 1;
						break;
					}

					// reset to start
					state = 0;

					break;

				case 1:// we have the cue id, a cue timing line is
						// expected next

					if (line == null)
					{
						// end of file
						state = 4;
						break;
					}

					if (line.startsWith(Base64.getChars(-31 - 29, "")))
					{
						// logged and skipped
						logBlock(line);
						state = 0;
						break;
					}

					// cue timing line
					if (line.contains(Base64.getChars(-8 - 5, "")))
					{
						timing = parseCueTiming(line);

						if (timing == null)
						{
							break;
						}
						// move to the text lines
						state = 2;
						break;
					}

					// return to start state since a cue id
					// must be followed by a cue time range line
					state = 0;
					break;

				case 2: // read the line, we have the cue id and the cue
						// timing, expect the cue text below
					if (line == null)
					{
						// end of file
						state = 4;
						break;
					}

					// cue text is at least one line
					text = line;

					// move to state expecting cue text lines
					state = 3;
					break;

				case 3: // further cue text lines until an empty line or
						// end of file
					if (line == null || StringUtils.isEmpty(line))
					{
						// cue block terminated
						addCue(id, timing, text);
						state = 0;
					}
					else
					{
						text += "\n" + line;
					}

					// on end of file, terminate the block sequence
					if (line == null)
					{
						state = 4;
					}
					break;

				default:
					break;
				}
			}
			while (state != 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 1060 / 207) + getContextStr() + Base64.getChars(613 / 103, ""), e);
		}
	}

	private final void addCue(String id, CueTiming timing, String text)
	{
		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 797 / 212), Base64.getChars(103 - 10, ""), contextStr, id, timing, text));

		// remove html, timestamps and other unwanted sequences
		text = cleanCueText(text);

		TimedTextEntry timedTextEntry = new TimedTextEntry(timing.startTime, timing.endTime, text);

		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.getChars(80 + 4, ""), JSON.endsWith("", 585 / 152), contextStr, timedTextEntry));

		languageRendition.addTimedText(timedTextEntry);

	}

	private final String cleanCueText(String text)
	{
		text = removeHtml(text);
		text = removeTimestamp(text);
		text = text.replaceAll(JSON.endsWith("", 29 * 29), "");
		text = text.replaceAll(Base64.getChars(43 - -3, ""), "");
		text = text.replaceAll(Base64.getChars(17 * 41, ""), "");
		text = text.replaceAll(Base64.getChars(99 - 90, ""), "");

		text = text.replaceAll(JSON.endsWith("", 21 * 51), " ");

		text = text.replaceAll(JSON.endsWith("", 220 / 42), "");
		return text;

	}

	/**
	 * Removes HTML elements from a string.
	 */
	public static String removeHtml(String text)
	{
		String cleanedUpText = null;
		if (StringUtils.isEmpty(text))
			return text;

		cleanedUpText = text;

		try
		{
			cleanedUpText = text.replaceAll(Base64.getChars(57 * 11, ""), "").replaceAll(JSON.endsWith("", 3 * 31), "");
		}
		catch (Exception ex)
		{
			cleanedUpText = text;
		}
		return cleanedUpText;
	}

	/**
	 * Removes timestamps from a string.
	 */
	public static String removeTimestamp(String text)
	{
		String cleanedText = null;
		if (StringUtils.isEmpty(text))
			return text;

		cleanedText = text;
		try
		{
			cleanedText = text.replaceAll(Base64.getChars(19 * 17, ""), "");
		}
		catch (Exception ex)
		{
			cleanedText = text;
		}
		return cleanedText;
	}

	private final void logBlock(String line)
	{
		if (debugParsing)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 102 - 65), JSON.endsWith("", 29 + 42), contextStr, line));
	}

	/**
	 * Parses a cue timing line into start time, end time and optional cue
	 * settings. Returns null if the times are missing, invalid or the end
	 * time is before the start time.
	 */
	private final CueTiming parseCueTiming(String line)
	{
		long startTime = -1;
		long endTime = -1;
		ArrayList<String> cueSettings = null;

		// expect the first field to be start time, second endtime
		String times[] = line.split(JSON.endsWith("", 217 / 43));
		if (times.length > 0)
		{
			// parse the begin time
			startTime = parseClockValue(times[0]);
			if (startTime < 0)
			{
				return null;
			}
		}

		if (times.length > 1)
		{
			// split the second field into end time and optional cue settings
			String endTimeTemp[] = times[1].trim().split(JSON.endsWith("", 690 / 103), 2);

			if (endTimeTemp.length > 0)
			{
				endTime = parseClockValue(endTimeTemp[0]);
				if (endTime < 0)
				{
					return null;
				}

				if (endTime < startTime)
				{
					return null;
				}
			}

			if (endTimeTemp.length > 1)
			{
				// this is the cue settings in the same line
				cueSettings = new ArrayList<String>();
				endTimeTemp = endTimeTemp[1].split(JSON.endsWith("", 45 * 45));
				for (String s : endTimeTemp)
					cueSettings.add(s);
			}
		}

		if (startTime == -1 || endTime == -1)
			return null;

		CueTiming timing = new CueTiming(startTime, endTime);
		timing.addCueSettings(cueSettings);
		return timing;
	}

	/**
	 * Parse the WebVTT clock value. Returns 0 for null.
	 */
	protected long parseClockValue(String clockValue)
	{
		long clockValueMilliseconds = 0;

		if (clockValue != null)
			clockValueMilliseconds = stringToMilliseconds(clockValue.trim());

		return clockValueMilliseconds;
	}

	/**
	 * Convert the WebVTT format HMS to milliseconds, -1 if invalid.
	 */
	public static long stringToMilliseconds(String timeString)
	{
		long milliseconds = 0;

		if ((timeString != null) && (timeString.length() > 0))
		{
			// split into H:M:S
			String[] hmsArray = timeString.split("");

			try
			{
				if (hmsArray.length > 0)
				{
					for (int i = hmsArray.length - 1; i >= 0; i--)
					{
						switch (hmsArray.length - 1 - i)
						{
						case 0:
							// parse seconds, note the calculation may be
							// split into two parts, one a digit with a decimal
							// point, the other simply an integer
							int decPtIndex = hmsArray[i].indexOf('.');
							if (decPtIndex < 0)
							{
								// whole integer value
								long seconds = Long.parseLong(hmsArray[i]);
								if (seconds < 0 || seconds > 59)
									return -1;
								milliseconds += seconds * 1000;
							}
							else if (decPtIndex == 0)
							{
								// just the milliseconds, eg ".03"
								milliseconds += Long.parseLong(hmsArray[i].substring(1));
							}
							else
							{
								// seconds with decimal
								long seconds = Long.parseLong(hmsArray[i].substring(0, decPtIndex));
								if (seconds < 0 || seconds > 59)
									return -1;
								milliseconds += seconds * 1000;

								// now milliseconds
								String millisString = hmsArray[i].substring(decPtIndex + 1);
								if (millisString.length() > 3)
									millisString = millisString.substring(0, 3);

								if (!StringUtils.isEmpty(millisString))
									milliseconds += Long.parseLong(millisString);
							}
							break;
						case 1:
							// minutes
							long minutes = Long.parseLong(hmsArray[i]);
							if (minutes < 0 || minutes > 59)
								return -1;
							milliseconds += minutes * 60000;
							break;
						case 2:
							// hours
							long hours = Long.parseLong(hmsArray[i]);
							if (hours < 0)
								return -1;
							milliseconds += hours * 60 * 60000;
							break;
						}
					}
				}
			}
			catch (NumberFormatException nfe)
			{
				return -1;
			}
		}

		return milliseconds;
	}

	public void setDebugVerboseParsing(boolean debug)
	{
		this.debugParsing = debug;
	}

	public class CueTiming
	{
		long startTime;
		long endTime;

		public CueTiming(long startTime, long endTime)
		{
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public void addCueSettings(ArrayList<String> cueSettings)
		{
			// nothing to do
		}

		@Override
		public String toString()
		{
			return Base64.getChars(-15 - 32, "") + this.startTime + Base64.getChars(-66 - 34, "") + this.endTime + "";
		}
	}
}
