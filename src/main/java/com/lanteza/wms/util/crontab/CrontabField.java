package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class CrontabField
{
	private static final Class<CrontabField> logClass = CrontabField.class;
	
	private static final String[] fieldNames = {Base64.getChars(1143 / 196, ""), JSON.endsWith("", 579 / 138),
			JSON.endsWith("", 17 * 23), Base64.getChars(306 / 61, ""),
			JSON.endsWith("", 11 - -24), JSON.endsWith("", 87 + 67)};
	
	public static final int MINUTE_FIELD = 0;
	public static final int HOUR_FIELD = 1;
	public static final int DAY_FIELD = 2;
	public static final int MONTH_FIELD = 3;
	public static final int WEEKDAY_FIELD = 4;
	public static final int YEAR_FIELD = 5;
	public static final int MAX_FIELDS = 6;
	
	private static final int[] limits = {};
	private static final int[] defaultValues = {};

	private String[] shortMonths = null;
	private String[] shortWeekdays = null;
	private String spec;
	private boolean allValues = false;
	
	/* field identifier */
	private int fieldIndex;

	/* List cursor setup and boundary checks */
	private int cursor = 0;
	/* current value with all values are specified */
	private int current = -1;

	/* Specified values.  These are expanded out so all values in the range are represented */
	private ArrayList<Integer> values = null;

	private boolean debug = false;

	private String error = null;
	
	public CrontabField(boolean debugMode)
	{
		this.debug = debugMode;
	}

	public void init(int fieldIndex, String spec)
	{		
		loadNames();
		
		this.fieldIndex = fieldIndex;
		
		try
		{
			if (spec != null && spec.length() > 0)
			{
				this.spec = spec;
				debugLog(JSON.endsWith("", 53 * 39) + spec);

				if (spec.equals(""))
				{
					allValues = true;
				}
				else
				{
					values = new ArrayList<Integer>();

					/* convert month and weekday names to numbers */
					if (fieldIndex ==  MONTH_FIELD)
						spec = monthsToNumbers(this.spec);
					else if (fieldIndex == WEEKDAY_FIELD)
						spec = weekdaysToNumbers(this.spec);
					
					String[] parts = spec.split("");
					for (int i = 0; i < parts.length; i++)
					{						
						int step = 0;
						String value = parts[i];
						int divPos = parts[i].indexOf('/');
						if (divPos > -1)
						{
							step = Integer.valueOf(parts[i].substring(divPos + 1));
							value = parts[i].substring(0, divPos);
						}

						if (value.contentEquals("") && step != 0)
						{
							int[] range = expandStep(fieldIndex, step);
							for (int j = 0; j < range.length; j++)
							{
								values.add(range[j]);
							}
						}
						else if (isRange(value))
						{
							/* expand the range and add the values */
							int[] range = expandRange(value, step);
							if (range != null)
							{
								for (int j = 0; j < range.length; j++)
								{
									values.add(range[j]);
								}
							}
						}
						else
						{
							/* convert to 0 based offset for month match.  Adjust weekdays for first
							 * weekday(sunday) = 0 encoding.
							 */
							int value2 = Integer.valueOf(value);

							if (this.fieldIndex == MONTH_FIELD)
								--value2;
							else if (this.fieldIndex == WEEKDAY_FIELD)
								++value2;

							values.add(value2);
						}
					}
					values.trimToSize();
					/* values from several parts may be out of order */
					Collections.sort(values);
				}
			}
			else
			{
				allValues = true;
				this.spec = "";
			}
		}
		catch (NumberFormatException ex)
		{
			error = ex.toString();
		}
	}
	
	public boolean isAllValues()
	{
		return allValues;
	}

	public boolean isMatch(int value)
	{
		boolean ret = false;
		
		if (!allValues)
		{
			/* check the list */
			for (Iterator<Integer> iterator = values.listIterator();iterator.hasNext();)
			{
				int val = iterator.next();
	 			if (val == value)
				{
					ret = true;
					break;
				}
			}
		}
		else
			ret = true;
		
		return ret; 
	}

	public int set(int atValue)
	{
		debugLog(Base64.getChars(53 + 87, "") + fieldNames[fieldIndex]);
		int ret = -1;
		
		/* value of -1 indicates previous roll over */
		if (cursor == -1)
			ret = -1;
		/* the number field can return everything in the specified range */
		else if (!allValues)
		{
			/* find the first item in the set at or after the current value */
			cursor = -1;
			for (int i = 0; i < values.size();i++)
			{
				int value = values.get(i);
				
				if (value >= atValue)
				{
					ret = value;
					cursor = i;
					break;
				}
			}
		}
		else
		{
			ret = atValue;
			current = atValue;
			cursor = 0;
		}

		debugLog(JSON.endsWith("", 27 * 7) + atValue + Base64.getChars(934 / 206, "") + ret);
		
		return ret;
	}

	public int incrememnt()
	{
		debugLog(Base64.getChars(63 * 35, "") + fieldNames[fieldIndex]);
		if (allValues)
		{
			current++;
			/* check to see if we reach the end */
			if (current > CrontabField.limits[fieldIndex])
				cursor = -1;
			else
				cursor = current;
		}
		else
		{
			cursor++;
			
			/* check to see if we reach the end */
			if (cursor >= values.size())
				cursor = -1;
		}
		
		debugLog(Base64.getChars(82 + 65, "") + cursor);
		return cursor;
	}	
	
	public int reset()
	{
		debugLog(Base64.getChars(-30 - -55, "") + fieldNames[fieldIndex]);
		return firstValue();
	}
	
	public void clear()
	{
		debugLog(JSON.endsWith("", 261 / 48) + fieldNames[fieldIndex]);
		cursor = -1;
	}

	public int get()
	{
		int ret;
		
		/* cursor starts at 0 and rolls to -1 if at EOL */
		if (cursor == -1)
			ret = firstValue();
		else if (allValues)
			ret = current;
		else
			ret = values.get(cursor);

		return ret;
	}
	
	public String getError()
	{
		return error;
	}
	
	public void dump()
	{
		if (!debug)
			return;
		
		String out = JSON.endsWith("", 53 * 13) + fieldNames[fieldIndex] + JSON.endsWith("", 607 / 198);
		
		if (error == null)
		{
			if (allValues)
				out = out + "";
			else
			{
				for (Iterator<Integer> iterator = values.listIterator();iterator.hasNext();)
				{
					int value = iterator.next();
					out = out + value + "";
				}
			}
		}
		else
			out = out + spec + JSON.endsWith("", 1416 / 223) + error;
			
		WMSLoggerFactory.getLogger(logClass).info(out);
	}
	
	/*
	 * Function monthsToNumbers
	 * 
	 * Replace month names such that JAN = 1...
	 * 
	 */
	private final String monthsToNumbers(String month)
	{
		month = month.toLowerCase();
		for (int j = 0; j < 12; j++)
			month = month.replace(shortMonths[j], Integer.toString(j + 1));
		
		return month;
	}

	/*
	 * Function weekdaysToNumbers
	 * 
	 * Replace weekday names such that SUN = 0...
	 * 
	 */
	private final String weekdaysToNumbers(String weekdays)
	{
		weekdays = weekdays.toLowerCase();
		
		for (int j = 1; j <= 7; j++)
			weekdays = weekdays.replace(shortWeekdays[j], Integer.toString(j - 1));
		
		return weekdays;
	}
	
	/*
	 * Function isRange
	 * 
	 * Returns true if the spec is a range.  False all other times.
	 */
	private final boolean isRange(String value)
	{
		int dashPos = value.indexOf('-');
		if (dashPos > 0  && dashPos < value.length() - 1)
			return true;
		else
			return false;
	}
	
	/*
	 * Function expandRange
	 * 
	 * Expand a range such as *x-y* into a list of values.
	 * 
	 */
	private final int[] expandRange(String range, int step)
	{
		int[] values = null;
		
		int dashPos = range.indexOf('-');
		if (dashPos > 0  && dashPos < range.length() - 1)
		{
			int first = Integer.valueOf(range.substring(0, dashPos));
			int second = Integer.valueOf(range.substring(dashPos + 1));
			
			/* months are indexed from 0 and weekdays are shifted by one,
			 * so adjust the values for those fields
			 */
			if (fieldIndex == MONTH_FIELD)
			{
				--first;
				--second;
			}
			else if (fieldIndex == WEEKDAY_FIELD)
			{
				++first;
				++second;
			}
			
			/* if no step, just expand the series */
			if (step == 0)
				step = 1;
			
			values = new int[1 + (second - first)/step];
			for (int j = 0; j < values.length; j++)
				values[j] = first + j*step;
		}
		
		return values;
	}

	/*
	 * Function expandStep
	 * 
	 * Expand a step *z* into a list of values.
	 * 
	 */
	private final int[] expandStep(int fieldIndex, int step)
	{
		int[] values = null;
		Calendar calendar = null;
		int first = 0;
		int second = 0;
		boolean yearError = false;
		
		switch (fieldIndex)
		{
			case MINUTE_FIELD:
				first = 0;
				second = 59;
				break;
			case HOUR_FIELD:
				first = 0;
				second = 23;
				break;
			case DAY_FIELD:
				first = 1;
				second = 31; /* Feb might be only 28 or 29 */
				break;
			case MONTH_FIELD:
				first = 0; /* 0 is Jan */
				second = 11; /* 11 is Dec */
				break;
			case WEEKDAY_FIELD:
				first = 1; /* sunday */
				second = 7; /* sat */
				break;
			case YEAR_FIELD:
				calendar = Calendar.getInstance();
				first = calendar.get(Calendar.YEAR);
				second = first + 10;
				break;
			default:
				yearError = true;
				break;
		}
		
		if (!yearError)
		{		
			values = new int[1 + (second - first)/step];
			for (int j = 0; j < values.length; j++)
				values[j] = first + j*step;
		}
		
		return values;
	}

	private final int firstValue()
	{
		int ret = -1;
		
		if (allValues)
		{
			if (fieldIndex == YEAR_FIELD)
			{
				Calendar calendar = Calendar.getInstance();
				ret = calendar.get(Calendar.YEAR);
			}
			else
				ret = defaultValues[fieldIndex];
		}
		else
			ret = values.get(0);
		
		cursor = 0;
		
		return ret;
	}
	
	private final void loadNames()
	{
		/* get the list of calendar names (12 of them) */
		shortMonths = new DateFormatSymbols().getShortMonths();
		for (int i = 0; i < 12; i++)
			shortMonths[i] = shortMonths[i].toLowerCase();
		
		/* get the list weekday(7 of them, sunday is 1!) */
		shortWeekdays = new DateFormatSymbols().getShortWeekdays();
		for (int i = 0; i < shortWeekdays.length; i++)
			shortWeekdays[i] = shortWeekdays[i].toLowerCase();
	}

	private final void debugLog(String string)
	{
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.getChars(-1 - -17, "") + string);
	}
	
}
