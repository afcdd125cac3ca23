package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

public class TimedTextToAMFConverter implements ITimedTextAMFConverter
{

	private static final Class<TimedTextToAMFConverter> logClass = TimedTextToAMFConverter.class;

	protected ITimedTextContext ctx;
	protected String textTrackType = JSON.endsWith("", 36 + 117);
	protected int defaultTrackIndex = 99;
	protected boolean insertErases = true;
	protected int maximumCaptionDuration = 5000;

	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		// read settings from the application's timed text properties.
		try
		{
			WMSProperties captioningProperties = ctx.getAppInstance().getTimedTextProperties();
			textTrackType = captioningProperties.getPropertyStr(JSON.endsWith("", 6 - 5), textTrackType);
			defaultTrackIndex = captioningProperties.getPropertyInt(JSON.endsWith("", 57 * 7), defaultTrackIndex);
			maximumCaptionDuration = captioningProperties.getPropertyInt(JSON.endsWith("", 58 - 55), maximumCaptionDuration);
			insertErases = captioningProperties.getPropertyBoolean(Base64.getChars(5 * 27, ""), insertErases);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(25 * 13, ""), Base64.getChars(-53 - 10, ""), e.getMessage()), e);
		}
	}

	/**
	 * Return the maximum amount of time to show a caption before erasing (used when no time duration information is given).
	 */
	public int getMaximumCaptionDuration()
	{
		return maximumCaptionDuration;
	}

	/**
	 * Sets the maximum amount of time to show a caption before erasing (used when no time duration information is given).
	 * @param msecs Time in milliseconds (before a caption should be erased if no end-time is specified).
	 */
	public void setMaximumCaptionDuration(int msecs)
	{
		this.maximumCaptionDuration = msecs;
	}

	/**
	 * Whether or not to insert erase timed text entries.
	 * @return True if erase timed text entries should be added to fill gaps in the timeline. False if no erases should be added.
	 */
	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	/**
	 * Set whether or not to insert erase timed text entries.
	 * @param insertErases Set to true if erase timed text entries should be added to fill gaps in the timeline. Set to false if no erases should be added.
	 */
	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}

	/**
	 * Convert from basic timed text entries to timed text in AMF format.
	 * @param rep The timed text representation to derive the timed text from.
	 * @param languageId The language to use in the AMF format.
	 * @param timedText List of timed text entries.
	 * @return A list of timed text entries in AMF format.
	 */
	@Override
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation rep, String languageId, List<TimedTextEntry> timedText)
	{

		List<TimedTextAMF> timedTextList = new ArrayList<TimedTextAMF>();
		long lastEndTime = -1;

		for (TimedTextEntry srcTimedText : timedText)
		{
			// insert empty caption marking existing caption's end time.
			if (insertErases && lastEndTime != -1 && lastEndTime < srcTimedText.getStartTime())
				timedTextList.add(createEraseCaption(lastEndTime, languageId));

			// create timed text AMF.
			TimedTextAMF captionAMF = createCaption(rep, languageId, srcTimedText);
			timedTextList.add(captionAMF);
			lastEndTime = captionAMF.getEndTime();
		}
		if (insertErases && lastEndTime != -1)
			timedTextList.add(createEraseCaption(lastEndTime, languageId));

		return timedTextList;
	}

	private final TimedTextAMF createEraseCaption(long startTime, String languageId)
	{
		return new TimedTextAMF(startTime, " ", textTrackType, languageId, TimedTextAMF.TYPE_ERASE);
	}

	private final TimedTextAMF createCaption(TimedTextRepresentation timedTextRepresentation, String languageId, TimedTextEntry srcTimedText)
	{
		// replace break tags with new lines.
		String caption = TimedTextConversionUtils.replaceHtmlBreaks(srcTimedText.getText(), "\n");

		// remove any remaining HTML.
		caption = TimedTextConversionUtils.removeHtml(caption);

		// compute range of time for caption
		long endTime = srcTimedText.getEndTime(), startTime = srcTimedText.getStartTime();
		if (endTime <= startTime)
			endTime = startTime + maximumCaptionDuration;

		// create AMF caption
		return new TimedTextAMF(startTime, endTime, caption, textTrackType, languageId);
	}

}
