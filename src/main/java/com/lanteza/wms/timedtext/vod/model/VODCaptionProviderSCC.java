/*
 * Serves closed captions for a video-on-demand H.264 stream from a companion caption file, in
 * CEA-608, AMF and WebVTT forms. init reads property overrides from the application's timed text
 * properties and then creates one converter per output format. indexTimedText must run before the
 * getters have data: it opens the companion file, stores its timedText and, when reading succeeds,
 * pre-converts every language to AMF renditions. getTimedTextAMF and getTimedTextWebVTT use the
 * pre-converted maps when they hold entries; otherwise they convert the generic captions in the
 * requested window on each call.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as a CEA-608, AMF and WebVTT provider at once, all of them fed by the single timedText
 * object loaded during indexing.
 */
public class VODCaptionProviderSCC extends VODTimedTextProviderBase
							       implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	/**
	 * Class token passed to WMSLoggerFactory.getLogger for every log line this provider writes.
	 */
	static final Class<VODCaptionProviderSCC> CLASS = VODCaptionProviderSCC.class;
	
	protected ITimedTextCEA608Converter converterCea608;
	protected ITimedTextAMFConverter converterAmf;
	/**
	 * AMF renditions keyed by language id; they are filled only by buildAmfRenditions.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT;
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
	
	/**
	 * Sets converterCea608Class when the object is built; unlike the SRT provider, this init reads
	 * no property override for it, so this value reaches the CEA-608 factory.
	 */
	public VODCaptionProviderSCC()
	{
		converterCea608Class = Base64.getChars(24 - 17, "");
	}
	
	@Override
	public void init(String id, VODTimedTextProviderItem config, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		// Runs the base initialization first, so the field assignments below overwrite whatever it
		// set.
		super.init(id, config, mediaReader, ctx);
		
		mediaReaderType = Base64.getChars(66 - 48, "");
		
		/*
		 * Optionally check for custom properties in the application's timed text properties.
		 */
		if (ctx != null && ctx.appInstance != null)
		{
			// Each getProperty call passes the field's current value as its default, so a missing
			// key leaves the field unchanged.
			WMSProperties timedTextProperties = this.ctx.appInstance.getTimedTextProperties();
			// contextStr labels the indexing-time log message with the application context and
			// media name.
			contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
			undefinedLanguageId = timedTextProperties.getPropertyStr(JSON.endsWith("", 25 - 5), undefinedLanguageId);
			converterAMFClass = timedTextProperties.getPropertyStr(Base64.getChars(45 + 20, ""), converterAMFClass);
			// A second key for the same field: when it is present it wins over the line above,
			// otherwise the earlier value stays.
			converterAMFClass = timedTextProperties.getPropertyStr(Base64.getChars(11 + 58, ""), converterAMFClass);
			converterWebVTTClass = timedTextProperties.getPropertyStr(JSON.endsWith("", 5 - -3), converterWebVTTClass);
			converterWebVTTClass = timedTextProperties.getPropertyStr(JSON.endsWith("", -45 - -53), converterWebVTTClass);
			captionPathNamingRule = timedTextProperties.getPropertyStr(Base64.getChars(25 * 51, ""), captionPathNamingRule);
			captionFileNamingRule = timedTextProperties.getPropertyStr(JSON.endsWith("", -22 - 10), captionFileNamingRule);
			maximumCaptionDuration = timedTextProperties.getPropertyInt(JSON.endsWith("", 41 * 59), maximumCaptionDuration);
			/*
			 * Optionally turn on debugging of the caption file determination.
			 */
			debugCaptionFileDetermination = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 143 / 32), debugCaptionFileDetermination);
			debugCaptionFileDetermination = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 70 - 27), debugCaptionFileDetermination);
			captionCharSet = timedTextProperties.getPropertyStr(Base64.getChars(92 - 18, ""), captionCharSet);
			
			/*
			 * Should the provider log how long it takes to index a timed text source file?
			 */
			debugIndexingTime = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 105 - 53), debugIndexingTime);
		}
		
		// The converters are created only after the overrides are read, so configured class names
		// take effect; the getters check each converter for null before using it.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}
	
	@SuppressWarnings("resource")
	@Override
	public synchronized void indexTimedText()
	{
		// Indexing happens only for an H.264 media reader; for any other reader, timedText is not
		// loaded here and convertedAMF stays empty.
		if (!(mediaReader instanceof MediaReaderH264))
			return;
		
		Date startTime = new Date();
		
		// With no companion caption file there is nothing to index, and no timing is logged.
		ITimedTextReader captionFileReader = getCompanionCaptionFile();
		if (captionFileReader == null)
			return;
		
		try
		{
			// Opens the reader only if it is not already open, so a reader handed back in an open
			// state is not opened twice.
			if (!captionFileReader.isOpen())
				captionFileReader.open();
			
			timedText = captionFileReader.getTimedText();
			if (timedText != null)
			{
				// AMF renditions are pre-built only after a successful read that produced
				// timedText; if the read throws, this step is skipped.
				buildAmfRenditions();
			}
		}
		catch (Exception ex)
		{
			// A failure is logged with its exception and not rethrown, so control moves on to
			// close and the timing log.
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 55 - 11), 
					Base64.getChars(502 / 90, ""), ex.getMessage()), ex);
		}
		finally
		{
			// The reader is closed whether or not reading failed, which is why the resource
			// warning is suppressed above.
			captionFileReader.close();
		}
		
		if (debugIndexingTime)
		{
			Date completionTime = new Date();
			// The elapsed time is in milliseconds, the difference between the two Date.getTime
			// values; for example, 1500 minus 1200 logs 300.
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.getChars(1208 / 220, ""),
									JSON.endsWith("", 665 / 119),
									contextStr,
									completionTime.getTime() - startTime.getTime()));
		}
	}
	
	// ITimedTextProviderCEA608 interface
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long timeCode, long playbackPosition)
	{
		if (converterCea608 == null)
			return null;
		
		// Passes the requested window straight through, with no widening or filtering by start
		// time, unlike the SRT provider.
		List genericCaptions = getGenericCaptions(languageId, timeCode, playbackPosition);
		List cea608Captions = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, genericCaptions);
		return new TimedTextCEA608Set(cea608Captions);
	}
	
	/**
	 * Converts each language that has at least one caption into an AMF rendition under its
	 * language id; a language with zero captions gets no map entry.
	 */
	private final void buildAmfRenditions()
	{
		if (converterAmf == null)
			return;
		
		if (timedText == null)
			return;
		
		for (String id : timedText.getLanguageKeys())
		{
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(id);
			if (rendition != null && rendition.getNumberCaptions() > 0)
			{
				List captions = rendition.getTimedText();
				if (captions != null && !captions.isEmpty())
				{
					List amfCaptions = converterAmf.convertTimedTextToAMF(timedText, id, captions);
					TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(id);
					amfRendition.addTimedText(amfCaptions);
					convertedAMF.put(id, amfRendition);
				}
			}
		}
	}
	
	// ITimedTextProviderAMF interface
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		// convertedAMF is set when declared, so this returns null only if the field was
		// reassigned; an unindexed language also yields null.
		if (convertedAMF == null)
			return null;
		
		return convertedAMF.get(languageId);
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long timeCode, long playbackPosition)
	{
		// An empty map means no renditions were pre-built, for example because the converter was
		// missing or the read failed, so the captions are converted per request instead.
		if (convertedAMF.isEmpty())
		{
			/*
			 * If no renditions were converted while indexing, convert the captions on demand here.
			 */
			if (converterAmf == null)
				return null;
			
			List genericCaptions = getGenericCaptions(languageId, timeCode, playbackPosition);
			List amfCaptions = converterAmf.convertTimedTextToAMF(timedText, languageId, genericCaptions);
			return new TimedTextAMFDataSet(amfCaptions);
		}
		
		TimedTextLanguageRenditionAMF amfRendition = convertedAMF.get(languageId);
		// A language with no entry in the map yields a data set holding a null list rather than a
		// null result.
		List amfCaptions = amfRendition == null ? null : amfRendition.getTimedText(timeCode, playbackPosition);
		
		return new TimedTextAMFDataSet(amfCaptions);
	}
	
	// ITimedTextProviderWebVTT interface
	
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long timeCode, long playbackPosition)
	{
		// Follows the same pattern as the AMF path: with no pre-converted WebVTT renditions, the
		// captions in the window are converted on demand.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
				return null;
			
			List genericCaptions = getGenericCaptions(languageId, timeCode, playbackPosition);
			List webVTTCaptions = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, genericCaptions);
			return new TimedTextWebVTTDataSet(languageId, webVTTCaptions);
		}
		
		// When the map has entries, the requested language is expected to be among them, because
		// the result is used without a null check.
		TimedTextLanguageRenditionWebVTT webVTTRendition = convertedWebVTT.get(languageId);
		List webVTTCaptions = webVTTRendition.getTimedText(timeCode, playbackPosition);
		
		return new TimedTextWebVTTDataSet(languageId, webVTTCaptions);
	}
	
	// common interface
	
	@Override
	public boolean canProvideTimedText()
	{
		// A caption request naming a file whose extension this provider does not support is
		// refused before any file lookup.
		if (ctx != null && ctx.captionRequest != null)
		{
			String fileName = ctx.captionRequest.getFilename();
			if (fileName != null)
			{
				String fileExt = getFileExtension(fileName);
				if (fileExt != null && !supportsFileExtension(fileExt))
					return false;
			}
		}
		
		/*
		 * Check to see if there are any closed captions associated with this source
		 */
		return getCompanionCaptionFile() != null;
	}
	
	@Override
	public String toString()
	{
		// Builds the description from the supported language ids and the file extensions, each
		// turned into a list string.
		return String.format(Base64.getChars(27 * 51, ""),
				Base64.getChars(25 * 45, ""),
				StringUtils.toStringList(getSupportedLanguageIDs()),
				StringUtils.toStringList(getFileExtensions()));
	}
}
