/*
 * Loads a companion caption file for H.264 VOD media and serves its captions as CEA-608, AMF or
 * WebVTT data. init reads the converter class names and the caption lookup settings from the
 * application's timed-text properties, then builds the three converters through their factories.
 * indexTimedText must run after init: it fills the shared timedText field and precomputes
 * per-language AMF renditions into convertedAMF. The getters either slice those precomputed
 * renditions or convert the base class's generic captions on demand, and canProvideTimedText gates
 * the provider on the request's file extension and on a caption file being found.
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
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderTTML extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT {
	static final Class<VODCaptionProviderTTML> loggerClass = VODCaptionProviderTTML.class;
	protected ITimedTextCEA608Converter converterCea608 = null;
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * Keyed by language id and filled only by buildAmfCaptions; whether it is empty decides which
	 * path getTimedTextAMF takes.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();
	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * Whether this map is empty selects the on-demand conversion path in getTimedTextWebVTT.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();
		
	@Override
	public void init(String contextName, VODTimedTextProviderItem timedTextProviderItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx) {
		// The base init runs first so ctx, mediaReader and the default settings exist before the
		// property overrides below read or replace them.
		super.init(contextName, timedTextProviderItem, mediaReader, ctx);
		this.mediaReaderType = Base64.getChars(57 * 55, "");

		// Without an application instance no property is read and the defaults stay, but the
		// converters below are still created.
		if (ctx != null && ctx.appInstance != null) {
		
			WMSProperties propertiesObj = this.ctx.appInstance.getTimedTextProperties();
			this.contextStr = ctx.appInstance.getContextStr() + "" + ctx.mediaName;
	
			undefinedLanguageId = propertiesObj.getPropertyStr(JSON.endsWith("", 272 / 52), undefinedLanguageId);
	
			// Each setting read twice uses the first result as the default of the second lookup,
			// so the second key wins when both are set and the first applies only when the second
			// is absent.
			converterCea608Class = propertiesObj.getPropertyStr(Base64.getChars(31 * 29, ""), converterCea608Class);
			converterCea608Class = propertiesObj.getPropertyStr(Base64.getChars(63 * 35, ""), converterCea608Class);
	
			converterAMFClass = propertiesObj.getPropertyStr(Base64.getChars(3 * 7, ""), converterAMFClass);
			converterAMFClass = propertiesObj.getPropertyStr(Base64.getChars(55 + 51, ""), converterAMFClass);		

			converterWebVTTClass = propertiesObj.getPropertyStr(JSON.endsWith("", -60 - -1), converterWebVTTClass);
			converterWebVTTClass = propertiesObj.getPropertyStr(JSON.endsWith("", 65 + 36), converterWebVTTClass);		

			captionPathNamingRule = propertiesObj.getPropertyStr(Base64.getChars(299 / 66, ""), captionPathNamingRule);
			captionFileNamingRule = propertiesObj.getPropertyStr(JSON.endsWith("", 1129 / 181), captionFileNamingRule);
			captionCharSet = propertiesObj.getPropertyStr(Base64.getChars(62 + 43, ""), captionCharSet);
			// getCEA608Data looks back by this amount so that captions still on screen at the
			// window start are fetched.
			maximumCaptionDuration = propertiesObj.getPropertyInt(JSON.endsWith("", 149 / 49), maximumCaptionDuration);
			debugCaptionFileDetermination = propertiesObj.getPropertyBoolean(JSON.endsWith("", 58 + 56), debugCaptionFileDetermination);
			debugCaptionFileDetermination = propertiesObj.getPropertyBoolean(Base64.getChars(43 - -42, ""), debugCaptionFileDetermination);
			debugIndexingTime = propertiesObj.getPropertyBoolean(JSON.endsWith("", 3 * 9), debugIndexingTime);
	
		}
	
		// A factory may yield null; each getter checks its converter before use.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);		
	}

	@Override
	public synchronized void indexTimedText() {
		// Only H.264 readers are indexed; for any other reader timedText stays unset and no AMF
		// renditions are built.
		if (!(mediaReader instanceof MediaReaderH264))
			return;

		Date startTime = new Date();
		// A null result means no companion file matched the naming rules, so there is nothing to
		// index or log.
		ITimedTextReader captionFile = getCompanionCaptionFile();
		if (captionFile == null)
			return;

		try {
			// Opening only when closed lets an already opened reader be reused.
			if (!captionFile.isOpen())
				captionFile.open();

			timedText = captionFile.getTimedText();
			// AMF renditions are precomputed only when the reader produced timed text.
			if (timedText != null)
				buildAmfCaptions();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(62 + 50, ""), Base64.getChars(1659 / 240, ""), e.getMessage()), e);
		} finally {
			// The reader is closed whether indexing succeeded or failed.
			captionFile.close();
		}

		// Elapsed milliseconds are logged only when the debug indexing flag is set.
		if (debugIndexingTime) {
			Date endTime = new Date();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(51 * 23, ""), JSON.endsWith("", 422 / 83), contextStr, Long.valueOf(endTime.getTime() - startTime.getTime())));
		}
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long currentTimecode, long currentWallclock) {
		if (converterCea608 == null)
			return null;

		// fetch earlier by the maximum caption duration to get any missing data
		List genericCaptionList = getGenericCaptions(languageId, Math.max(0L, currentTimecode - maximumCaptionDuration), currentWallclock);
		// For example, with currentTimecode 5000 and a maximumCaptionDuration of 10000, the fetch
		// starts at max(0, -5000) = 0, so the clamp keeps the window start from going negative.
		List<TimedTextCEA608> cea608DataList = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, genericCaptionList);

		List<TimedTextCEA608> finalCea608List = new ArrayList<TimedTextCEA608>();

		// keep only captions starting within the requested range
		for (TimedTextCEA608 cea608 : cea608DataList) {
			// Both ends are inclusive, and currentWallclock serves as the end of the window.
			if (cea608.getStartTime() >= currentTimecode && cea608.getStartTime() <= currentWallclock)
				finalCea608List.add(cea608);
		}

		return new TimedTextCEA608Set(finalCea608List);
	}

	/**
	 * Converts every caption of each language in one pass, so later AMF requests only slice stored
	 * renditions.
	 */
	private final void buildAmfCaptions() {
		if (converterAmf == null)
			return;
		if (timedText == null)
			return;

		for (String languageId : timedText.getLanguageKeys()) {
			TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(languageId);
			// Languages without a rendition or without captions get no entry, so requests for them
			// later find no rendition.
			if (languageRendition == null || languageRendition.getNumberCaptions() <= 0)
				continue;

			List textList = languageRendition.getTimedText();
			if (textList == null || textList.isEmpty())
				continue;

			List amfList = converterAmf.convertTimedTextToAMF(timedText, languageId, textList);
			TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(languageId);
			amfRendition.addTimedText(amfList);
			// A second indexing run replaces the entry for each language that still has captions.
			convertedAMF.put(languageId, amfRendition);
		}
	}

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId) {

		if (convertedAMF == null)
			return null;

		return convertedAMF.get(languageId);

	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long currentTimecode, long currentWallclock) {

		// An empty map means indexing did not run or found no captions, so the requested window is
		// converted directly from the generic captions.
		if (convertedAMF.isEmpty()) {
			if (converterAmf == null)
				return null;
			List genericCaptionList = getGenericCaptions(languageId, currentTimecode, currentWallclock);
			List amfDataList = converterAmf.convertTimedTextToAMF(timedText, languageId, genericCaptionList);
			return new TimedTextAMFDataSet(amfDataList);
		}
		else {
			
			TimedTextLanguageRenditionAMF amfRendition = convertedAMF.get(languageId);
			// A language missing from the map yields a data set wrapping null rather than a null
			// result.
			List amfDataList = amfRendition == null ? null : amfRendition.getTimedText(currentTimecode, currentWallclock);
			return new TimedTextAMFDataSet(amfDataList);
		}

	}
	
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime) {
		
		if(convertedWebVTT.isEmpty()) {
			if(converterWebVTT==null)
				return null;
			
			List genericCaptionList = getGenericCaptions(languageId, startTime, endTime);
			List webVTTList = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, genericCaptionList);
			return new TimedTextWebVTTDataSet(languageId, webVTTList);
			
		}else {
			// The lookup assumes the map holds the requested language.
			List webVTTList = convertedWebVTT.get(languageId).getTimedText(startTime, endTime);
			return new TimedTextWebVTTDataSet(languageId, webVTTList);
		}
		
	}

	@Override
	public boolean canProvideTimedText() {
		// The extension is checked only when the context, the caption request, its filename and
		// the extension are all present; otherwise the decision rests on the caption file lookup.
		if (ctx != null) {
			if (ctx.captionRequest != null) {
				String mediaFileName = ctx.captionRequest.getFilename();
				if (mediaFileName != null) {
					String fileExtension = getFileExtension(mediaFileName);
					if (fileExtension != null) {
						if(!supportsFileExtension(fileExtension))
							return false;
					}
				}
			}
		}

		return (getCompanionCaptionFile() != null);
	}

	@Override
	public String toString() {
		// Reports the supported language ids and file extensions through a format string from the
		// string helper.
		return String.format(Base64.getChars(122 + 127, ""), 
				Base64.getChars(45 * 55, ""), 
				StringUtils.toStringList(getSupportedLanguageIDs()),
				StringUtils.toStringList(getFileExtensions())); 
	}
}
