/*
 * Serves a REST GET that returns one page of lines from a server log file, together with the
 * file's header values and byte offsets for paging. loadObject first runs parseParams, which fills
 * the requested offset and count, the filter string and the search state. It then runs loadPage,
 * which picks the file, reads its headers once through loadHeaders and parseHeaderLine, and hands
 * the reading to the inner LogFileReader. LogFileReader walks the file one byte at a time,
 * forwards for a positive count or backwards for a negative one, and passes each complete line
 * through formatXML. formatXML reads the search and filter fields and the column index, so
 * parseParams and loadHeaders must both run before lines are read. The static buildQueryString and
 * getObjectFromREST build the matching client request.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSEnumQueryParameter;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSQueryParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("ServerLogFile")
@WMSDescription(text ="Operations for a Server Log", get = "Retrieves the contents of a Server Log with the specified log name")
@WMSConfig(restLocation = "/v2/servers/{serverName}/logfiles/{logName}", restVerbs = "GET", xmlFilename = "")
public class ServerLogFileConfig extends ServerLogFilesConfigAbstractBase
{
	/**
	 * The annotations on these constants document the endpoint's query parameters; parseParams
	 * looks up the actual keys with its own expressions.
	 */
	@WMSQueryParameter(value = "100", description = "The number of log lines requested, where a postive number indicates log lines after startOffset and a negative number indicate log lines before startOffset")
	public final static String QUERY_PARAM_LINE_COUNT = "";
	@WMSQueryParameter(description = "The byte offset in the file at which to begin getting log lines")
	public final static String QUERY_PARAM_START_OFFSET = "";
	@WMSQueryParameter(description = "A string containing a list of predefined search filters separated by | where valid strings are noDebug,noInfo,noWarn,noError,noHeader,noColumnHeadings")
	public final static String QUERY_PARAM_FILTER = "";
	@WMSQueryParameter(description = "A string containing a literal string on which to filter or a regex")
	public final static String QUERY_PARAM_SEARCH = "";
	@WMSEnumQueryParameter(values = "false,true", description = "Indicates if the 'search' parameter is a regex or a literal string ")
	public final static String QUERY_PARAM_REGEX_SEARCH = "";
	@WMSQueryParameter(description = "Returns the first x lines from the requested log file, the overrides the startoffset and linecount values")
	public final static String QUERY_PARAM_HEAD = "";
	@WMSQueryParameter(description = "Returns the last x lines from the requested log file, the overrides the startoffset and linecount values")
	public final static String QUERY_PARAM_TAIL = "";
	public final static String FILTER_NO_COLUMNHEADINGS = "";
	public final static String FILTER_NO_DEBUG = "";
	public final static String FILTER_NO_INFO = "";
	public final static String FILTER_NO_WARN = "";
	public final static String FILTER_NO_ERROR = "";
	public final static String FILTER_NO_HEADER = "";
	/**
	 * parseParams resets the requested count and offset to these defaults, and its error messages
	 * report them.
	 */
	public final static int DEFAULT_LINECOUNT_REQUEST = 100;
	public final static long DEFAULT_STARTOFFSET_REQUEST = 0;

	/**
	 * Filled from the path variable and left out of XML output; getCanonicalFile joins it to the
	 * logs directory.
	 */
	@XStreamOmitField
	@WMSPathVariable(description = "The name of the log")
	protected String logName;

	/**
	 * Total lines kept across all files read. After a backward read it is negative, because each
	 * reader negates its own count, so it can be compared directly with a negative request.
	 */
	@JsonProperty("retLineCount")
	@XStreamAlias("RetLineCount")
	protected long retLineCount;
	/**
	 * Absolute byte offset of the first returned line, counted across the files in order.
	 */
	@JsonProperty("startOffset")
	@XStreamAlias("StartOffset")
	protected long startOffset;
	/**
	 * Absolute byte offset just past the last byte read, so a forward request can pass it back as
	 * the next startOffset.
	 */
	@JsonProperty("endOffset")
	@XStreamAlias("EndOffset")
	protected long endOffset;
	/**
	 * Sum of the reader sizes, added with += in loadPage, so it is only correct on an object whose
	 * value starts at zero.
	 */
	@JsonProperty("fileLength")
	@XStreamAlias("FileLength")
	protected long fileLength;
	@JsonProperty("filterStr")
	@XStreamAlias("FilterStr")
	protected String filterStr;
	@JsonProperty("logFields")
	@XStreamAlias("LogFields")
	protected String logFields;
	@JsonProperty("logVersion")
	@XStreamAlias("LogVersion")
	protected String logVersion;
	@JsonProperty("logStartDate")
	@XStreamAlias("LogStartDate")
	protected String logStartDate;
	@JsonProperty("logSoftware")
	@XStreamAlias("LogSoftware")
	protected String logSoftware;
	@JsonProperty("logDate")
	@XStreamAlias("LogDate")
	protected String logDate;
	/**
	 * Lines are held in file order for both directions; backward pages are inserted at the front.
	 */
	@JsonProperty("logLines")
	@XStreamAlias("LogLines")
	@XStreamImplicit(itemFieldName="logLines")
	protected List<String> logLines = null;
	@JsonProperty("searchStr")
	@XStreamAlias("SearchStr")
	protected String searchStr;
	@JsonProperty("regexSearch")
	@XStreamAlias("RegexSearch")
	protected boolean regexSearch;
	@JsonProperty("startDate")
	@XStreamAlias("StartDate")
	protected String startDate;
	@JsonProperty("endDate")
	@XStreamAlias("EndDate")
	protected String endDate;
	
	/**
	 * Column position found in the fields header by parseHeaderLine. While it stays -1,
	 * matchesColumn returns false and the column-based filters drop nothing.
	 */
	@XStreamOmitField
	private int	timeColumnIndex = -1;
	/**
	 * Set only when a regex search was requested and compiled; formatXML uses it only while
	 * regexSearch is still true.
	 */
	@XStreamOmitField
	private Pattern searchPattern	= null;

	@XStreamOmitField
	protected Map<String, String> params = null;
	/**
	 * Output of parseParams and input to loadPage; a tail request sets the offset to
	 * Long.MAX_VALUE, and loadPage then clamps it to the last byte.
	 */
	@XStreamOmitField
	protected long requestedOffset = DEFAULT_STARTOFFSET_REQUEST;
	@XStreamOmitField
	protected long requestedCount = DEFAULT_LINECOUNT_REQUEST;



	public ServerLogFileConfig()
	{
		super();
		initUrl();
		String keyName = Utils.subSequence("", 43 - 23);
		addFieldForKeyMap(keyName, keyName);
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.substring(899 / 229, ""));
	}

	public String getLogName()
	{
		return logName;
	}

	public void setLogName(String name)
	{
		this.logName = name;
	}

	public long getRetLineCount()
	{
		return retLineCount;
	}

	public String getLogFields()
	{
		return logFields;
	}

	public void setLogFields(String logFields)
	{
		this.logFields = logFields;
	}

	public List<String> getLogLines()
	{
		return logLines;
	}

	public void setLogLines(List<String> logLines)
	{
		this.logLines = logLines;
	}

	public long getStartOffset()
	{
		return startOffset;
	}

	public void setStartOffset(long startOffset)
	{
		this.startOffset = startOffset;
	}

	public long getEndOffset()
	{
		return endOffset;
	}

	public void setEndOffset(long endOffset)
	{
		this.endOffset = endOffset;
	}

	public void setRetLineCount(long retLineCount)
	{
		this.retLineCount = retLineCount;
	}

	public String getFilterStr()
	{
		return filterStr;
	}

	public void setFilterStr(String filterStr)
	{
		this.filterStr = filterStr;
	}

	public String getLogVersion()
	{
		return logVersion;
	}

	public void setLogVersion(String logVersion)
	{
		this.logVersion = logVersion;
	}
	
	public String getLogStartDate()
	{
		return logStartDate;
	}

	public void setLogStartDate(String logStartDate)
	{
		this.logStartDate = logStartDate;
	}

	public String getLogSoftware()
	{
		return logSoftware;
	}

	public void setLogSoftware(String logSoftware)
	{
		this.logSoftware = logSoftware;
	}

	public String getLogDate()
	{
		return logDate;
	}

	public void setLogDate(String logDate)
	{
		this.logDate = logDate;
	}

	public long getFileLength()
	{
		return fileLength;
	}

	public void setFileLength(long fileLength)
	{
		this.fileLength = fileLength;
	}

	/**
	 * Needs both the containment check and an existing file, so a name that resolves outside the
	 * logs directory reports false even if that file exists.
	 */
	@Override
	public boolean exists()
	{
		String file = getCanonicalFile();
		return isWithinLogsDir(file) && new File(file).exists();
	}

	public String getCanonicalFile()
	{
		return getLogsDir() + File.separator + logName;
	}

	/**
	 * Canonical paths resolve ".." and symlinks before the comparison. Path.startsWith compares
	 * whole name elements, so a sibling "logs2" does not count as inside "logs". An IOException
	 * counts as outside.
	 */
	private boolean isWithinLogsDir(String path)
	{
		try
		{
			File base = new File(getLogsDir() + File.separator).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * parseParams has to run first, because loadPage and formatXML read the fields it sets.
	 */
	@Override
	public boolean loadObject()
	{
		parseParams();
		return (loadPage(requestedOffset, requestedCount));
	}

	/**
	 * Yields at most one file. The list is empty when the path falls outside the logs directory or
	 * when building the file throws, and that exception is swallowed. DateEncodedLogFile is passed
	 * to LogFileReader(File), so it is a File.
	 */
	protected List<DateEncodedLogFile> getLogFiles()
	{
		List<DateEncodedLogFile> logFiles = new ArrayList<>();
		try
		{
			String path = getCanonicalFile();
			if (isWithinLogsDir(path))
				logFiles.add(new DateEncodedLogFile(path));
		}
		catch (Exception e)
		{
		}
		return logFiles;
	}

	/**
	 * Returns false only when no file was found; otherwise true, even when no lines were read. It
	 * locates the file holding startPos, then reads from file to file until the requested count is
	 * reached.
	 */
	protected boolean loadPage(long startPos, long count)
	{
		boolean retv = false;

		List<DateEncodedLogFile> logFiles = getLogFiles();
		if (logFiles != null && logFiles.size() != 0)
		{
			int i = 0;
			logLines = new LinkedList<String>();
			retLineCount = 0;

			// A request with both values non-positive yields an empty page with both offsets at
			// zero.
			if (startPos <= 0 && count <= 0)
			{
				startOffset = 0;
				endOffset = 0;
			}
			else
			{
				// collect the readers and the total length of each file
				List<LogFileReader> logFileReaders = new LinkedList<>();
				for (DateEncodedLogFile logFile : logFiles)
				{
					LogFileReader logFileReader = new LogFileReader(logFile);
					logFileReaders.add(logFileReader);
					fileLength += logFileReader.getSize();
				}

				// A forward read proceeds only when the start lies before the last byte. A
				// backward read always proceeds, with its start clamped to the last byte; for
				// example, a tail of 50 arrives as count -50 at Long.MAX_VALUE and starts at
				// fileLength-1.
				if (startPos < (fileLength - 1) || count <= 0)
				{
					if (startPos > (fileLength - 1))
						startPos = (fileLength - 1);

					long startReadPos = 0;
					LogFileReader logFileReader = null;
					if (count >= 0)
					{
						// moving forwards through the files
						startReadPos = 0;
						// Finds the file whose range [startReadPos, startReadPos+size) contains
						// startPos, leaving startReadPos at that file's base. With sizes 100 and
						// 200 and startPos 150, file 0 misses and file 1 matches with base 100, so
						// readPos becomes 50.
						for (i = 0; i < logFileReaders.size(); i++)
						{
							logFileReader = logFileReaders.get(i);
							// check if the start offset is found in this file
							if (startReadPos <= startPos && (startReadPos + logFileReader.getSize()) > startPos)
							{
								break;
							}
							startReadPos += logFileReader.getSize();
						}
					}
					else
					{
						// moving backwards through the files
						startReadPos = fileLength;
						// Same search from the last file down. If no file matches, i ends at -1,
						// or at size in the forward loop, and the read loop below is skipped.
						for (i = logFileReaders.size() - 1; i >= 0; i--)
						{
							logFileReader = logFileReaders.get(i);
							startReadPos -= logFileReader.getSize();
							// check if the start offset is found in this file
							if (startReadPos <= startPos && (startReadPos + logFileReader.getSize()) > startPos)
							{
								break;
							}
						}
					}

					boolean startSet = false;
					boolean endSet = false;
					boolean headerRead = false;
					while (i <= (logFileReaders.size() - 1) && i >= 0)
					{
						logFileReader = logFileReaders.get(i);

						// For later files in a forward read the base passes startPos, so a
						// negative readPos is clamped to 0, the start of that file. For earlier
						// files in a backward read the value exceeds the file size, and the reader
						// clamps it to that file's last byte.
						long readPos = startPos - startReadPos;
						if (readPos < 0)
							readPos = 0;

						if (headerRead == false)
						{
							// read the headers the 1st time thru
							loadHeaders(logFileReader.getFile());
							headerRead = true;
						}

						// load the lines
						List<String> logLines2 = logFileReader.loadPage(readPos, count - retLineCount);
						// if backwards (count < 0) then insert the newly loaded lines at the beginning of the logLines array
						logLines.addAll((count < 0) ? 0 : logLines.size(), logLines2);

						// set the starting offset from the 1st file
						if (count >= 0 && startSet == false)
						{
							// Each offset is taken from the first file read, which is the one
							// holding the request, and is made absolute by adding the file's base.
							startOffset = startReadPos + logFileReader.getStartOffset();
							startSet = true;
						}
						// set the ending offset from the 1st file
						if (count < 0 && endSet == false)
						{
							endOffset = startReadPos + logFileReader.getEndOffset();
							endSet = true;
						}

						// update the number of lines returned for the number of lines requested in the next iteration
						retLineCount += logFileReader.getRetLineCount();
						// Exact equality works in both directions because retLineCount carries the
						// same sign as count.
						if (retLineCount == count)
							break;

						if (count >= 0)
						{
							// going forward through the files
							i = i + 1;
							startReadPos += logFileReader.getSize();
						}
						else
						{
							// going backwards through the files
							i = i - 1;
							// Moves the base back by the size of the file about to be read,
							// keeping startReadPos equal to that file's start.
							if (i >= 0)
								startReadPos -= logFileReaders.get(i).getSize();
						}
					}

					// set the ending offset from the last file that was read
					if (endSet == false)
					{
						endOffset = startReadPos + logFileReader.getEndOffset();
					}
					// set the starting offset from the file that contained the requested offset if not found earlier
					if (startSet == false)
					{
						startOffset = startReadPos + logFileReader.getStartOffset();
					}
				}
				else
				{
					// A forward start at or past the last byte returns no lines, with both offsets
					// pinned at fileLength-1.
					startOffset = fileLength - 1;
					endOffset = fileLength - 1;
				}
			}
			retv = true;
		}
		return retv;
	}

	/**
	 * Resets the requested values on every call. A count or offset that fails to parse is logged
	 * and keeps its default of 100 or 0.
	 */
	protected void parseParams()
	{
		params = getQueryParamMap();
		requestedOffset = 0;
		requestedCount = DEFAULT_LINECOUNT_REQUEST;

		if (params.containsKey(Utils.subSequence("", 2 + 100)))
		{
			filterStr = params.get(Utils.subSequence("", 2 + 121));
		}
		// Guarantees a non-null filter, because formatXML calls contains on it without a check.
		if (filterStr == null)
			filterStr = "";

		if (params.containsKey(Utils.subSequence("", 120 + 108)))
		{
			try
			{
				requestedCount = Long.parseLong(params.get(Severity.substring(1182 / 189, "")));
			}
			catch (Exception e)
			{
				log.error(Utils.subSequence("", 7 * 45) + params.get(Severity.substring(45 - -61, "")) + Severity.substring(51 * 11, "") + DEFAULT_LINECOUNT_REQUEST);
			}
		}

		if (params.containsKey(Utils.subSequence("", -47 - -38)))
		{
			try
			{
				requestedOffset = Long.parseLong(params.get(Utils.subSequence("", 46 - -39)));
			}
			catch (Exception e)
			{
				log.error(Utils.subSequence("", 118 + 121) + params.get(Utils.subSequence("", 797 / 127)) + Utils.subSequence("", 11 * 35) + DEFAULT_STARTOFFSET_REQUEST);
			}
		}

		// The search text is URL-decoded. If decoding fails the search is dropped, and if regex
		// compilation fails the same text is matched as a literal substring instead.
		if (params.containsKey(Severity.substring(1318 / 233, "")))
		{
			searchStr = params.get(Severity.substring(940 / 254, ""));
			if (searchStr != null)
			{
				regexSearch = Boolean.parseBoolean(params.get(Severity.substring(122 - 99, "")));
				try
				{
					searchStr = URLDecoder.decode(searchStr, Utils.subSequence("", 48 - -32));
				}
				catch (UnsupportedEncodingException e)
				{
					searchStr = null;
				}

				if (regexSearch && searchStr != null)
				{
					try
					{
						searchPattern = Pattern.compile(searchStr);
					}
					catch (Exception e)
					{
						regexSearch = false;
						log.error(Severity.substring(-49 - 16, "") + searchStr + "", e);
					}
				}
			}
		}

		// This block sets a positive count and resets the offset to 0, so it replaces any explicit
		// offset and count and reads the first lines of the file.
		if (params.containsKey(Severity.substring(25 * 29, "")))
		{
			try
			{
				requestedCount = Long.parseLong(params.get(Severity.substring(55 * 25, "")));
				requestedOffset = 0;
			}
			catch (Exception e)
			{
				log.error(Severity.substring(973 / 247, "") + params.get(Severity.substring(16 + 47, "")));
			}
		}

		// Runs last, so it wins over every earlier setting. A value of 20 becomes count -20 from
		// offset Long.MAX_VALUE, which reads the final 20 lines backwards.
		if (params.containsKey(Utils.subSequence("", 48 + 92)))
		{
			try
			{
				requestedCount = -Long.parseLong(params.get(Severity.substring(43 * 53, "")));
				requestedOffset = Long.MAX_VALUE;
			}
			catch (Exception e)
			{
				log.error(Utils.subSequence("", 45 * 13) + params.get(Utils.subSequence("", 123 + 89)));
			}
		}
	}

	/**
	 * Returns true to keep a line. The checks are chained on retv, so the first rejection decides;
	 * the level filters go through matchesColumn.
	 */
	private final boolean formatXML(String line)
	{
		boolean retv = true;

		if (StringUtils.isEmpty(filterStr))
		{
			String emptyFilter = "";
		}

		if (filterStr.contains(Severity.substring(40 - 41, "")) && line.startsWith(""))
			retv = false;

		if (retv && (filterStr.contains(Utils.subSequence("", -26 - -63)) && line.startsWith(Severity.substring(896 / 169, ""))))
			retv = false;

		if (retv && (filterStr.contains(Severity.substring(61 - -17, "")) && matchesColumn(line, Utils.subSequence("", 789 / 222))))
			retv = false;

		if (retv && (filterStr.contains(Severity.substring(379 / 58, "")) && matchesColumn(line, Severity.substring(59 * 23, ""))))
			retv = false;

		if (retv && (filterStr.contains(Severity.substring(67 + 5, "")) && matchesColumn(line, Utils.subSequence("", 30 - 33))))
			retv = false;

		if (retv && (filterStr.contains(Severity.substring(9 * 43, "")) && matchesColumn(line, Utils.subSequence("", 1186 / 206))))
			retv = false;
		
		// A line that passes the filters must also match the search: regex matching uses find, so
		// a match may fall anywhere in the line, and literal matching uses contains. A null or
		// empty search keeps every line the filters pass.
		if (retv && (searchStr != null && !searchStr.isEmpty()))
		{
			if (regexSearch)
				retv = searchPattern.matcher(line).find();
			else
				retv = line.contains(searchStr);
		}
		
		return retv;
	}

	/**
	 * The header value starts two characters past the found marker. Only the fields header splits
	 * into tab-separated names, and the first matching name sets timeColumnIndex for
	 * matchesColumn.
	 */
	private final void parseHeaderLine(String line)
	{
		int index = line.indexOf("");
		if (index != -1)
		{
			String headerVal = line.substring(index + 2);
			if (line.startsWith(Severity.substring(23 * 29, "")))
			{
				logFields = headerVal;
				String[] columns = headerVal.split("\t");
				for(int i = 0;i < columns.length;i++)
				{
					if (columns[i].equals(Utils.subSequence("", 12 + 12)))
					{
						timeColumnIndex = i;
						break;
					}
				}
			}
			else if (line.startsWith(Severity.substring(19 - 54, "")))
			{
				logVersion = headerVal;
			}
			else if (line.startsWith(Utils.subSequence("", -42 - 63)))
			{
				logStartDate = headerVal;
			}
			else if (line.startsWith(Utils.subSequence("", 27 + 111)))
			{
				logSoftware = headerVal;
			}
			else if (line.startsWith(Severity.substring(17 + 66, "")))
			{
				logDate = headerVal;
			}
		}
	}

	/**
	 * True only when the fields header gave a column index, the line has at least five
	 * tab-separated columns and that column equals columnval exactly.
	 */
	private final boolean matchesColumn(String line, String columnval)
	{
		boolean result = false;
		if (!StringUtils.isEmpty(line) && timeColumnIndex > -1)
		{
			String[] columns = line.split("\t");
			if (columns.length >= 5 && columns[timeColumnIndex].equals(columnval))
				result = true;
		}
		return result;
	}

	/**
	 * Holds the read state for one file. Its offsets are relative to that file, and its
	 * retLineCount is negative after a backward read. Each byte is read by its own seek and
	 * readByte and cast to a char, so text is decoded one byte per char.
	 */
	private class LogFileReader
	{
		private long startOffset; // offset in the file where the first returned line starts
		private long endOffset; // offset in the file just past the last line read
		private long retLineCount;
		private File file = null;

		public LogFileReader(File file)
		{
			super();
			this.file = file;
		}

		public long getStartOffset()
		{
			return startOffset;
		}

		public void setStartOffset(long startOffset)
		{
			this.startOffset = startOffset;
		}

		public long getEndOffset()
		{
			return endOffset;
		}

		public void setEndOffset(long endOffset)
		{
			this.endOffset = endOffset;
		}

		public long getRetLineCount()
		{
			return retLineCount;
		}

		public void setRetLineCount(long retLineCount)
		{
			this.retLineCount = retLineCount;
		}

		public long getSize()
		{
			return file.length();
		}

		public File getFile()
		{
			return file;
		}

		public void setFile(File file)
		{
			this.file = file;
		}

		/**
		 * Both branches emit a line only when a newline closes it, or when a backward read reaches
		 * the start of the file, and that line goes through formatXML.
		 */
		protected List<String> loadPage(long startPos, long count)
		{
			LinkedList<String> retv = new LinkedList<String>();

			boolean addAtEnd = false;
			WowzaRandomAccessFile in = null;
			try
			{
				// Create a random access file:
				in = new WowzaRandomAccessFile(file, "");
				long fileEnd = in.length() - 1;
				StringBuilder sb = new StringBuilder();
				byte b = 0;
				if (count <= 0)
				{
					// add to the front of the list as reading backwards
					addAtEnd = false;

					boolean eol = false;
					// The magnitude is used from here on, and the sign is restored at the end.
					count = -count; // count will be >= 0 going into loop
					if (startPos > fileEnd)
						startPos = fileEnd;

					this.startOffset = 0;
					this.endOffset = startPos;

					long ptr = startPos;
					// walk backwards byte by byte, collecting complete lines
					while (ptr >= -1)
					{
						if (ptr > -1)
						{
							in.seek(ptr);
							b = in.readByte();
							if (b == '\n' && sb.length() > 0)
								eol = true;
						}
						else
						{
							eol = true;
							this.startOffset = 0;
						}

						if (eol == false)
						{
							sb.append((char) b);
							ptr--;
						}
						else
						{
							String ts = sb.reverse().toString();

							if (formatXML(ts))
							{
								if (addAtEnd == true)
									retv.addLast(ts);
								else
									retv.addFirst(ts);
								// the startOffset is after the \n
								this.startOffset = ptr + 1;
								retLineCount++;
							}

							sb = new StringBuilder();
							eol = false;
							if (retLineCount < count)
							{
								// The newline that ended the scan is kept as the last character of
								// the preceding line, so backward lines also end with their own
								// newline.
								sb.append((char) b);
								ptr--;
							}
							else
							{
								break;
							}
						}
					}
					retLineCount = -retLineCount;
				}
				else
				{
					if (startPos < 0)
						startPos = 0;

					this.startOffset = startPos;
					this.endOffset = fileEnd;

					// A trailing fragment with no newline is never returned. For "ab\ncd\n" from 0
					// with count 1, the newline at 2 emits "ab\n", endOffset becomes 2 and then 3
					// after the increment below, which is where the next page starts.
					for (long ptr = startPos; ptr <= fileEnd; ++ptr)
					{
						in.seek(ptr);
						b = in.readByte();
						sb.append((char) b);
						if (b == '\n' && sb.length() > 0)
						{
							String ts = sb.toString();
							if (formatXML(ts))
							{
								if (addAtEnd == true)
									retv.addFirst(ts);
								else
									retv.addLast(ts);
								this.endOffset = ptr;
								retLineCount++;
							}
							sb = new StringBuilder();
							if (retLineCount >= count)
								break;
						}
					}
				}
				// Turns the last byte read into the position just past it for both directions.
				// This step is skipped when reading throws.
				this.endOffset++;
			}
			catch (Exception e)
			{
				// A read failure is logged, and the lines collected so far are still returned
				// along with their counters.
				log.error(Severity.substring(333 / 108, "") + startPos + Utils.subSequence("", -32 - 24) + count + Severity.substring(-18 - 54, "") + file.getName() + Severity.substring(39 * 27, ""), e);
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
				}
				catch (IOException e)
				{
				}
			}

			return retv;
		}
	}

	/**
	 * The filter is appended only when it is non-empty, and the regex flag only when it is true.
	 * The search text is URL-encoded, and when encoding fails it is logged and left out.
	 */
	public static String buildQueryString(long offset, long count, String filter, boolean regexSearch, String searchstr)
	{
		String retv = Severity.substring(25 * 45, "");
		retv += offset + "" + Severity.substring(110 - 3, "") + count;
		if (filter != null && !filter.isEmpty())
		{
			retv += Severity.substring(207 / 31, "") + filter;
		}

		if (searchstr != null && !searchstr.isEmpty())
		{
			try
			{
				searchstr = URLEncoder.encode(searchstr, Utils.subSequence("", 483 / 107));
				if (regexSearch)
					retv += Severity.substring(53 * 23, "") + regexSearch;
				retv += Utils.subSequence("", 45 * 35) + searchstr;
			}
			catch (UnsupportedEncodingException e)
			{
				log.error(Utils.subSequence("", 9 * 13) + searchstr + Utils.subSequence("", 72 + 13), e);
			}
		}

		return retv;
	}

	/**
	 * Fills only the server-name path variable, appends the query string to the resolved URL, and
	 * casts whatever the generic REST fetch returns.
	 */
	public static ServerLogFileConfig getObjectFromREST(String serverName, long offset, long count, String filter, boolean regexSearch, String searchstr, WMSClientSecurity security)
	{
		Map<String, String> pathVariableValues = new HashMap<String,String>();
		pathVariableValues.put(Severity.substring(291 / 75, ""), serverName);
		String url = ServerLogFileConfig.getUrl(pathVariableValues, ServerLogFileConfig.class) + ServerLogFileConfig.buildQueryString(offset, count, filter, regexSearch, searchstr);
		return (ServerLogFileConfig) ConfigBase.getObjectFromREST(url, ServerLogFileConfig.class, security);
	}

	/**
	 * Parses consecutive leading lines that pass the prefix check, up to six, since i takes the
	 * values 0 to 5, and stops at the first line that fails. It uses FileReader and so the
	 * platform default charset. Closing the BufferedReader also closes the FileReader.
	 */
	protected String loadHeaders(File file)
	{
		String retv = null;

		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		try
		{
			fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);

			String line = null;
			int i = 0;
			while ((line = bufferedReader.readLine()) != null)
			{
				if (line.startsWith("") && i++ <= 5)
					parseHeaderLine(line);
				else
					break;
			}
		}
		catch (Exception e)
		{
			log.error(e);
			retv = null;
		}
		finally
		{
			try
			{
				if (bufferedReader != null)
					bufferedReader.close();
			}
			catch (IOException e)
			{
			}
		}
		return retv;
	}

}
