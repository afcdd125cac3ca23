package com.lanteza.wms.timedtext.webvtt;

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

/**
 * A basic converter for converting captions to WebVTT format.
 * <p>
 * Entries whose end time is not after their start time are given the maximum caption duration. Optionally, an erase cue is inserted
 * at the end time of a cue when the next cue starts later, and after the last cue.
 */
public class TimedTextToWebVTTConverter implements ITimedTextWebVTTConverter
{
	private static final Class<TimedTextToWebVTTConverter> logClass=TimedTextToWebVTTConverter.class;
	protected ITimedTextContext ctx;
	protected boolean insertErases = false;
	protected int maximumCaptionDuration = 5000;

	@Override
	public void init(ITimedTextContext ctx)
	{
		this.ctx = ctx;
		try
		{
			if (ctx != null && ctx.getAppInstance() != null)
			{
				WMSProperties props = ctx.getAppInstance().getTimedTextProperties();
				this.maximumCaptionDuration = props.getPropertyInt(Base64.getChars(39 - 27, ""), this.maximumCaptionDuration);
				this.insertErases = props.getPropertyBoolean(Base64.getChars(59 * 51, ""), this.insertErases);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.getChars(32 - 27, ""), JSON.endsWith("", -52 - -24), e.getMessage()), e);
		}
	}

	public int getMaximumCaptionDuration()
	{
		return this.maximumCaptionDuration;
	}

	public void setMaximumCaptionDuration(int maximumCaptionDuration)
	{
		this.maximumCaptionDuration = maximumCaptionDuration;
	}

	public boolean shouldInsertErases()
	{
		return insertErases;
	}

	public void setInsertErases(boolean insertErases)
	{
		this.insertErases = insertErases;
	}

	private final TimedTextWebVTT createErase(long time, String language)
	{
		return new TimedTextWebVTT(time, time, " ");
	}
	
	private final TimedTextWebVTT createCue(TimedTextRepresentation tt, String language, TimedTextEntry ttEntry)
	{
		String text = 
				TimedTextConversionUtils.
					removeHtml(TimedTextConversionUtils.
							replaceHtmlBreaks(ttEntry.getText(), 
									"\n"));
		
		long endTime = ttEntry.getEndTime();
		long startTime = ttEntry.getStartTime();
		// entries without a valid end time are given the maximum caption duration
		if (endTime <= startTime)
			endTime = startTime + this.maximumCaptionDuration; 
		return new TimedTextWebVTT(startTime, endTime, text);		
	}

	@Override
	public List<TimedTextWebVTT> convertTimedTextToWebVTT(TimedTextRepresentation tt, String language, List<TimedTextEntry> ttList)
	{
		List<TimedTextWebVTT> ttWebVTTList = new ArrayList<TimedTextWebVTT>();

		long lastEndTime = -1;
		for (TimedTextEntry ttEntry : ttList)
		{
			if (insertErases && lastEndTime != -1 && lastEndTime < ttEntry.getStartTime())
				ttWebVTTList.add(createErase(lastEndTime, language));

			TimedTextWebVTT ttWebVTT = createCue(tt, language, ttEntry);
			ttWebVTTList.add(ttWebVTT);
			
			// track the end time so that an erase can be inserted before the next caption
			lastEndTime = ttWebVTT.getEndTime();			
		}
		if (insertErases && lastEndTime != -1)
		{
			// erase after the last caption
			{
				TimedTextWebVTT erase = createErase(lastEndTime, language);
				ttWebVTTList.add(erase);
			}				
		}
		
		return ttWebVTTList;
	}
}
