/*
 * Base for live timed-text providers. It holds the provider name, its item, the context and one
 * TimedTextRepresentation that keeps captions per language rendition. Subclasses feed captions in
 * through addGenericCaption, which creates a rendition the first time a language appears and can
 * close the previous open caption. Readers get captions back through the getGenericCaptions
 * helpers, and purgeCaptions drops cues that ended before a given time. init must run first to set
 * the name, item and context.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LiveTimedTextProviderBase implements ILiveTimedTextProvider {
    static final Class<LiveTimedTextProviderBase> selfClass = LiveTimedTextProviderBase.class;

    protected String name;
    protected LiveTimedTextProviderItem item;
    protected String sourceType;
    protected TimedTextLiveContext ctx;

    protected String converterAMFClass = Base64.getChars(-35 - 41, "");
    protected String converterWebVTTClass = Base64.getChars(-39 - 30, "");
    /**
     * Used when a caption arrives without a language; it is the three-letter ISO language code of
     * the JVM's default locale.
     */
    protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
    protected int undefinedTrackID = 99;

    protected TimedTextRepresentation timedText = new TimedTextRepresentation(Base64.getChars(31 - 51, ""));

    /**
     * Upper bound, in timecode units, on the length given to an open caption when the next caption
     * closes it.
     */
    protected int maximumCaptionDuration = 5000;
    protected String contextStr = "";

	/**
	 * Stored as the list reference passed to the setter; null until setExpectedLanguages is
	 * called.
	 */
	private List<String> expectedLanguages;
	protected boolean adjustCaptionEndTimes = true;

    @Override
    public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx) {
        this.name = name;
        this.item = item;
        this.ctx = ctx;
    }

	@Override
	public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId) {
        if (timedText == null)
            return null;

        return timedText.getLanguageRendition(languageId);
    }

	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}
	
	public int getNumberCaptions(String languageId)
	{
		// A language with no rendition counts as zero captions.
		TimedTextLanguageRendition captionsLanguageRendition = getLanguageRendition(languageId);
		if (captionsLanguageRendition == null)
			return 0;
		
		return captionsLanguageRendition.getNumberCaptions();
	}
	
	@Override
	public boolean supportsInterface(Class<?> interfaceRequested)
	{
		if (interfaceRequested == null)
			return false;
		
		// True when this object is an instance of the requested class or interface; a null request
		// gives false.
		return interfaceRequested.isInstance(this);
	}
	
	@Override
	public String getSourceType()
	{
		return sourceType;
	}

	@Override
	public String getName()
	{
		return name;
	}

	protected List<TimedTextEntry> getGenericCaptions(String languageId)
	{
		TimedTextLanguageRendition languageRendition = getLanguageRendition(languageId);
		// An unknown language gives a new empty list instead of null, so callers can iterate
		// without checking.
		if (languageRendition == null)
		    return new ArrayList<TimedTextEntry>();
		
		return languageRendition.getTimedText();
	}
	
	protected List<TimedTextEntry> getGenericCaptions(String languageId, long startTime, long endTime)
	{
		TimedTextLanguageRendition languageRendition = getLanguageRendition(languageId);
		if (languageRendition == null)
		    return new ArrayList<TimedTextEntry>();
		
		return languageRendition.getTimedText(startTime, endTime);
	}

	protected TimedTextEntry getGenericCaption(String languageId, long timecode)
	{
		TimedTextLanguageRendition languageRendition = getLanguageRendition(languageId);
		// Unlike the list helpers, this one returns null for an unknown language.
		if (languageRendition == null)
		    return null;
		
		return languageRendition.getTimedText(timecode);
	}

	@Override
	public List<String> getExpectedLanguages()
	{
		return expectedLanguages;
	}

	@Override
	public void setExpectedLanguages(List<String> expectedLanguages)
	{
		this.expectedLanguages = expectedLanguages;
	}


    @Override
    public void addGenericCaption(String languageId, TimedTextEntry newCaption) {
        // The rendition is created and registered the first time a language is seen.
        TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(languageId);
        if (languageRendition == null) {
            languageRendition = new TimedTextLanguageRendition(languageId);
            timedText.addLanguageRendition(languageId, languageRendition);
        }

        if (adjustCaptionEndTimes) {
            TimedTextEntry lastCaption = languageRendition.getLastTimedText();
            if (lastCaption != null) {
                long lastCaptionStartTime = lastCaption.getStartTime();
                // A last caption whose end is not after its start counts as open. It gets the end
                // min(start + maximumCaptionDuration, newStart - 1). Example: last start 1000,
                // maximum 5000, new start 3000 gives end 2999; a new start of 9000 gives end 6000.
                // The closed copy is added with the old start time, before the new caption.
                if (lastCaption.getEndTime() <= lastCaptionStartTime) {
                    long newCaptionStartTime = newCaption.getStartTime();
                    long newEndTime = Math.min(lastCaptionStartTime + maximumCaptionDuration, newCaptionStartTime - 1);
                    TimedTextEntry updatedCaption = new TimedTextEntry(lastCaptionStartTime, newEndTime, lastCaption.getText());
                    internalAddTimedText(languageRendition, updatedCaption);
                }
            }
        }
        internalAddTimedText(languageRendition, newCaption);
    }

    /**
     * The single point where entries reach a rendition, so a subclass can override it to intercept
     * every addition, including the closed copies.
     */
    protected void internalAddTimedText(TimedTextLanguageRendition languageRendition, TimedTextEntry newCaption) {
        languageRendition.addTimedText(newCaption);
    }
	
	@Override
	public void purgeCaptions(long startTime)
	{
		if (timedText == null)
			return;
		List<String> languageIds = timedText.getLanguageKeys();
		// With no language renditions there is nothing to purge.
		if (languageIds == null || languageIds.isEmpty())
			return;
		
		for(String languageId : languageIds)
		{
			TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(languageId);
			// Candidates are the cues the rendition returns for 0..startTime-1; a startTime of
			// 10000, for example, asks for 0..9999.
			List<TimedTextEntry> oldCaptions = languageRendition.getTimedText(0, startTime - 1);
			if (oldCaptions == null || oldCaptions.isEmpty())
				continue;
			
			// Cues are removed by start time. A cue that starts before startTime but ends at or
			// after it is kept; for example, start 9000 and end 12000 with startTime 10000.
			for(TimedTextEntry cue : oldCaptions)
			{
				// only remove cues that have already ended
				if (cue.getEndTime() < startTime)
					languageRendition.removeTimedText(cue.getStartTime());
			}
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.endsWith("", 19*5), JSON.endsWith("", 14 + 111), name, sourceType);
	}
}
