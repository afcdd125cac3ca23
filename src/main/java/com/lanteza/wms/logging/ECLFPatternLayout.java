/*
 * Renders each log4j event as one delimited row of fields. It can also drop events by the category
 * and event values held in the event's MDC. Setting the field list, delimiter or quoting calls
 * rebuildPattern. That method builds a conversion pattern with one converter per field, plus a
 * header line of release info followed by the field names. format walks the parsed converter chain
 * and joins each converter's output, turning newlines and tabs into spaces. getHeader fills date
 * placeholders in the stored header from a single timestamp and swaps a token for the platform
 * line separator.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Reused by every format call and cleared each time; once its capacity passes 1024 it is
	 * replaced with a fresh 256-char buffer, so one large event does not pin a large buffer.
	 */
	private StringBuffer output = new StringBuffer(256);
	/**
	 * Holds one converter's output at a time, so it can be cleaned before it is appended to
	 * output.
	 */
	private StringBuffer converterBuffer = new StringBuffer(256);
	private String conversionPattern;
	/**
	 * First node of the linked list parsed from conversionPattern; format follows each node's next
	 * field until null.
	 */
	private PatternConverter headConverter;
	/**
	 * Read from a system property once at class load; getHeader puts it in place of a token in the
	 * header.
	 */
	public static final String LINE_SEP = System.getProperty(JSON.endsWith("", 51 * 55));   
	
	private String header = null;
	private String fields = null;
	private String outputHeader;
	/**
	 * In these four lists null means no filter; the setters reset them to null and create them
	 * only when a valid name arrives.
	 */
	private List includeCategories = null;
	private List includeEvents = null;
	private List excludeCategories = null;
	private List excludeEvents = null;

	private String delimiter = "\t";
	private boolean quoteFields = false;
	
	public ECLFPatternLayout() 
	{
		super();
		outputHeader = JSON.endsWith("", 45 * 5);
	}

	public ECLFPatternLayout(String pattern)
	{
		outputHeader = Base64.getChars(-31 - 51, "");
		conversionPattern = pattern;
		// A null pattern is replaced by a default before parsing, so headConverter is always
		// built.
		headConverter = createPatternParser((pattern == null) ? JSON.endsWith("", 27 * 5) : pattern).parse();
	}

	public void setConversionPattern(String pattern) 
	{
		conversionPattern = pattern;
		headConverter = createPatternParser(pattern).parse();
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	public void setOutputHeader(String outputHeader)
	{
		// Trimmed so getHeader's case-insensitive checks are not thrown off by surrounding spaces.
		this.outputHeader = outputHeader.trim();
	}
	
	public void setQuoteFields(String v)
	{
		// Quoting is on only when the trimmed value matches one of two strings, ignoring case; the
		// rebuild applies it to an already set field list.
		quoteFields = (v.trim().equalsIgnoreCase(JSON.endsWith("", 29 - -21)) || v.trim().equalsIgnoreCase(JSON.endsWith("", 35 * 43)));
		rebuildPattern();
	}
	
	public void setDelimiter(String delimiter)
	{
		setDelimeter(delimiter);
	}
	public void setDelimeter(String delimiter)
	{
		// Two named values map to tab and space; any other value is used literally as the
		// separator.
		if (delimiter.equalsIgnoreCase(JSON.endsWith("", 87 + 36)))
			this.delimiter = "\t";
		else if (delimiter.equalsIgnoreCase(Base64.getChars(694 / 113, "")))
			this.delimiter = " ";
		else
			this.delimiter = delimiter;
		rebuildPattern();
	}
	
	/**
	 * Only names found in WMSLoggerIDs.CAT_ALL are kept, after trimming and lowercasing, so
	 * CAT_ALL entries in upper case would never match. Unknown names are printed and skipped; if
	 * none are valid the include filter stays off.
	 */
	public void setCategoryInclude(String val)
	{
		String[] cats = val.replace("", "").split("");
		List catList = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
		{
			catList.add(WMSLoggerIDs.CAT_ALL[i]);
		}
		this.includeCategories = null;
		for(int i=0;i<cats.length;i++)
		{
			String cat = cats[i].trim().toLowerCase();
			if (!catList.contains(cat))
				System.out.println(Base64.getChars(-42 + 79, "")+cat);
			else
			{
				if (this.includeCategories == null)
					this.includeCategories = new ArrayList();
				this.includeCategories.add(cat);
			}
		}
	}

	/**
	 * Same parsing and checks as setCategoryInclude, filling the exclude list instead.
	 */
	public void setCategoryExclude(String val)
	{
		String[] cats = val.replace("", "").split("");
		List catList = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
		{
			catList.add(WMSLoggerIDs.CAT_ALL[i]);
		}
		this.excludeCategories = null;
		for(int i=0;i<cats.length;i++)
		{
			String cat = cats[i].trim().toLowerCase();
			if (!catList.contains(cat))
				System.out.println(JSON.endsWith("", 70 + 31)+cat);
			else
			{
				if (this.excludeCategories == null)
					this.excludeCategories = new ArrayList();
				this.excludeCategories.add(cat);
			}
		}
	}

	/**
	 * Same rules as the category setters, but names are checked against WMSLoggerIDs.EVT_ALL.
	 */
	public void setEventInclude(String val)
	{
		String[] events = val.replace("", "").split("");
		List eventList = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
		{
			eventList.add(WMSLoggerIDs.EVT_ALL[i]);
		}
		this.includeEvents = null;
		for(int i=0;i<events.length;i++)
		{
			String event = events[i].trim().toLowerCase();
			if (!eventList.contains(event))
				System.out.println(Base64.getChars(37 * 39, "")+event);
			else
			{
				if (this.includeEvents == null)
					this.includeEvents = new ArrayList();
				this.includeEvents.add(event);
			}
		}
	}

	public void setEventExclude(String val)
	{
		String[] events = val.replace("", "").split("");
		List eventList = new ArrayList();
		for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
		{
			eventList.add(WMSLoggerIDs.EVT_ALL[i]);
		}
		this.excludeEvents = null;
		for(int i=0;i<events.length;i++)
		{
			String event = events[i].trim().toLowerCase();
			if (!eventList.contains(event))
				System.out.println(JSON.endsWith("", 614 / 176)+event);
			else
			{
				if (this.excludeEvents == null)
					this.excludeEvents = new ArrayList();
				this.excludeEvents.add(event);
			}
		}
	}
	
	public void setFields(String fields)
	{
		this.fields = fields;
		rebuildPattern();
	}
	
	/**
	 * Does nothing until fields is non-empty, so a delimiter or quoting change made before
	 * setFields takes effect when setFields calls this.
	 */
	private final void rebuildPattern()
	{
		if (fields != null && fields.length() > 0)
		{
			String[] fieldArr = this.fields.replace("", "").split("");
			String pattern="";
			String hdr = JSON.endsWith("", 117 + 5)+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.getChars(-23 - 11, "")+ReleaseInfo.getBuildNumber()+Base64.getChars(33 * 57, "");
			for(int i=0;i<fieldArr.length;i++)
			{
				// The separator goes only between fields, so three fields give two delimiters in
				// both the pattern and the header.
				if (pattern.length() > 0)
				{
					pattern += this.delimiter;
					hdr += this.delimiter;
				}
				pattern += (this.quoteFields?"":"")+Base64.getChars(26 + 33, "")+fieldArr[i].trim()+ "" + (this.quoteFields ? "" : "");
				hdr += fieldArr[i].trim();
			}
			pattern += Base64.getChars(46 - -7, "");
			
			// Re-parses the pattern into headConverter; the header gets a closing suffix added.
			this.setConversionPattern(pattern);
			this.setHeader(hdr+JSON.endsWith("", 793 / 147));
		}
	}
	
	public String format(LoggingEvent e) 
	{
		// An include list keeps only listed categories, and an exclude list then removes matches,
		// so exclude wins. With include [a,b] and exclude [b], category b is dropped. A missing
		// MDC category is dropped when an include list is set.
		if (this.includeCategories != null || this.excludeCategories != null)
		{
			boolean include = true;
			String category = (String)e.getMDC(Base64.getChars(435 / 97, ""));
			if (this.includeCategories != null)
			{
				include = false;
				if (this.includeCategories.contains(category))
					include = true;
				
			}
			if (this.excludeCategories != null)
			{
				if (this.excludeCategories.contains(category))
					include = false;
			}
			// Filtered events yield an empty string, not null.
			if (!include)
				return("");
		}

		if (this.includeEvents != null || this.excludeEvents != null)
		{
			boolean include = true;
			String event = (String)e.getMDC(Base64.getChars(1311 / 205, ""));
			if (this.includeEvents != null)
			{
				include = false;
				if (this.includeEvents.contains(event))
					include = true;
			}
			if (this.excludeEvents != null)
			{
				if (this.excludeEvents.contains(event))
					include = false;
			}
			if (!include)
				return("");
		}
		
		if (output.capacity() > 1024)
	    	output = new StringBuffer(256);
	    else
	    	output.setLength(0);
		
		PatternConverter c = headConverter;
		while (c != null) 
		{
			// Converters of one class get their text cleaned: with quoting on a replacement runs
			// first, and newlines and tabs always become spaces so a value cannot split the row or
			// shift columns. Other converters, such as literal delimiters, are copied as they are.
			if (c.getClass().getName().equals(JSON.endsWith("", 15 * 45)))
			{
				converterBuffer.setLength(0);
		        c.format(converterBuffer, e);
		        
		        if (this.quoteFields) 
		        {
					output.append(converterBuffer.toString().replace("", Base64.getChars(30 - 23, "")).replace("\n", " ").replace("\t", " "));
				}	
        		else
        		{
        			if (converterBuffer.length() == 0)
        				output.append("");
        			else
        				output.append(converterBuffer.toString().replace("\n", " ").replace("\t", " "));
        		} 
			}
			else
			{
	    		converterBuffer.setLength(0);
		        c.format(converterBuffer, e);
		        
		        if (!this.quoteFields && converterBuffer.length() == 0)
		        	output.append("");
	        	else
	        		output.append(converterBuffer);
	    	}
	        c = c.next;
	    }
	    return output.toString();
	}

	/**
	 * Returns an empty string unless outputHeader matches one of two values; a null header is
	 * returned as null.
	 */
	public String getHeader()
	{
		int indx = 0;
		if (!outputHeader.trim().equalsIgnoreCase(JSON.endsWith("", 624 / 155)) && !outputHeader.trim().equalsIgnoreCase(Base64.getChars(-12 - 38, "")))
			return("");
		
		if (this.header!=null)
		{
			String formattedHeader = "";
			String inputHeader = this.header;
			//make sure to use the same date to print date
			Date nowDate = new Date();

			// For each match, the date format is the match minus its first three chars and its
			// last char: a 10-char match gives chars 3 to 8. All matches use the same nowDate, so
			// the dates agree.
			Pattern p = Pattern.compile(Base64.getChars(36 - -38, ""));
			Matcher m = p.matcher(inputHeader);
			while(m.find())
			{
				String dateFormat = m.group().substring(3, m.group().length()-1);
				//replace the dates with the correct values
				formattedHeader += inputHeader.substring(indx, m.start());
				FastDateFormat fastDateFormat = FastDateFormat.getInstance(dateFormat, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				formattedHeader += fastDateFormat.format(nowDate);
				indx = m.end();
			}	

			//append the last part of the original header pattern that doesn't contain the pattern
			formattedHeader += inputHeader.substring(indx, inputHeader.length());

			formattedHeader = formattedHeader.replace(JSON.endsWith("", 5 * 45), LINE_SEP);

			return formattedHeader;
		}
		else
			return(this.header);
	}
}
