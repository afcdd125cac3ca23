/*
 * Treats a log file path as a File that knows the date written in the file's header. The date is
 * parsed with a fixed Joda-Time pattern and cached after the first successful read. The
 * constructor rejects a file whose date cannot be found or parsed. compareTo orders two
 * non-directory files by that date, so collections of them sort chronologically.
 */
package com.lanteza.wms.rest.server.logs;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.nio.charset.Charset;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateEncodedLogFile extends File
{

    private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(Utils.subSequence("", 8 - -57));
	
	/**
	 * Stays null until a parse succeeds, so each call to getEncodedDate rereads the file until a
	 * date is found.
	 */
	private DateTime encodedDate = null;
	
	public DateEncodedLogFile(String pathname) throws InvalidObjectException
	{
		super(pathname);
		if (getEncodedDate() == null)
			throw new InvalidObjectException(pathname + Utils.subSequence("", -64 - -13));
	}
	
	/**
	 * Any parse exception, including one from null or non-matching text, is swallowed and reported
	 * as a null result.
	 */
	public static DateTime getEncodedDate(String strEncodedDate)
	{
		DateTime et = null;
		try
		{
			et = dateFormatter.parseDateTime(strEncodedDate);
		}
		catch (Exception e)
		{ }
		return et;
	}

	public DateTime getEncodedDate()
	{
		if (encodedDate == null)
		{
			BufferedReader br = null;
			try
			{
				FileInputStream fstream = new FileInputStream(this.getCanonicalPath());
				br = new BufferedReader(new InputStreamReader(fstream, Charset.forName(Severity.substring(34 - 14, ""))));
				String date = "";
				// Look for the date header within the first five lines
				for(int i = 0; i < 5; i++)
				{
					date = br.readLine();
					if (date == null)
						break;
					if (date.startsWith(Utils.subSequence("", 7 * 47)))
					{
						// Strips the header prefix by the length of a string from
						// Severity.substring, leaving only the date text for parsing.
						date = date.substring(Severity.substring(326 / 54, "").length());
						break;
					}
				}
				// If no header line appeared within five lines, date holds the last line read, or
				// null at end of file, and parsing it can leave encodedDate null.
				encodedDate = getEncodedDate(date);
			}
			catch (Exception e)
			{
			}
      finally
      {
        if(br != null)
        {
          try
          {
            br.close();
          }
          catch(Exception e) {};
        }
      }
		}
		return encodedDate;
	}

	@Override
	public int compareTo(File pathname)
	{
		if(!this.isDirectory() && !pathname.isDirectory())
			return getEncodedDate().compareTo(((DateEncodedLogFile)pathname).getEncodedDate());
		else
			return super.compareTo(pathname);
	}
	
}
