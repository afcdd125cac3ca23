/*
 * Indexes the caption tracks of an MP4 media reader into per-language renditions of timed entries,
 * then serves them as CEA-608, AMF or WebVTT data. init reads timed-text settings from the
 * application properties and creates the three converters. canProvideTimedText opens the file only
 * to check whether a track of the matching data type holds samples. indexTimedText walks every
 * data track, records style and region data, and turns each sample's bytes into a caption whose
 * end is the next sample's time; it finishes by pre-converting every non-empty rendition to AMF.
 * The query methods read those pre-converted renditions or convert generic captions on demand.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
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
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One indexed timedText, inherited from the base class, feeds all three provider interfaces; each
 * format differs only in its converter and in whether results are cached.
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<VODCaptionProviderMP4_3GPP> loggerClass = VODCaptionProviderMP4_3GPP.class;
	
	/**
	 * Stays null when the factory returns no converter, and getCEA608Data then returns null.
	 */
	protected ITimedTextCEA608Converter converterCea608 = null;
	protected ITimedTextAMFConverter converterAmf = null;
	/**
	 * Keyed by resolved language id and filled only by buildAmfRenditions; while it is empty,
	 * getTimedTextAMF converts on demand instead.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	protected ITimedTextWebVTTConverter converterWebVTT = null;
	/**
	 * Keyed by language id; while it is empty, getTimedTextWebVTT converts generic captions on
	 * demand.
	 */
	protected Map<String, TimedTextLanguageRenditionWebVTT> convertedWebVTT = new HashMap<String, TimedTextLanguageRenditionWebVTT>();

	public VODCaptionProviderMP4_3GPP()
	{
	}
	
	@Override
	public void init(String appKey, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext mediaReaderContext)
	{
		// The base init runs first; the property block below reads this.ctx rather than the
		// mediaReaderContext argument.
		super.init(appKey, item, mediaReader, mediaReaderContext);
		
		// Without an application instance, every setting keeps its current field value, and the
		// converters are still created from the default class names.
		if (mediaReaderContext != null && mediaReaderContext.appInstance != null)
		{
			WMSProperties captionProperties = this.ctx.appInstance.getTimedTextProperties();
			
			this.contextStr = mediaReaderContext.appInstance.getContextStr()+""+mediaReaderContext.mediaName;

			// Each lookup passes the current field as its default, so an absent key leaves the
			// field unchanged. Where two keys feed one field, as for each converter class, the
			// second key wins when it is present.
			this.undefinedLanguageId = captionProperties.getPropertyStr(Base64.getChars(35 * 7, ""), this.undefinedLanguageId);
			this.converterCea608Class = captionProperties.getPropertyStr(JSON.endsWith("", 1237 / 223), this.converterCea608Class);
			this.converterCea608Class = captionProperties.getPropertyStr(Base64.getChars(45 * 37, ""), this.converterCea608Class);
			this.converterAMFClass = captionProperties.getPropertyStr(Base64.getChars(598 / 138, ""), this.converterAMFClass);
			this.converterAMFClass = captionProperties.getPropertyStr(JSON.endsWith("", 39 + 26), this.converterAMFClass);
			this.converterWebVTTClass = captionProperties.getPropertyStr(Base64.getChars(778 / 186, ""),this.converterWebVTTClass);
			this.converterWebVTTClass = captionProperties.getPropertyStr(Base64.getChars(562 / 86, ""), this.converterWebVTTClass);

			
			// This value caps the end of a track's last caption and also widens the look-back
			// window in getCEA608Data.
			this.maximumCaptionDuration = captionProperties.getPropertyInt(JSON.endsWith("", 263 / 41), this.maximumCaptionDuration);
			
			this.captionCharSet = captionProperties.getPropertyStr(Base64.getChars(19 + 70, ""), this.captionCharSet);
			this.debugParsing = captionProperties.getPropertyBoolean(JSON.endsWith("", 115 - 10), this.debugParsing);
			this.debugIndexingTime = captionProperties.getPropertyBoolean(Base64.getChars(107 + 7, ""), this.debugIndexingTime);
		}
		
		// The factories receive the possibly-null context and may return null; every getter checks
		// for that before converting.
		this.converterCea608 = TimedTextCEA608ConverterFactory.createInstance(mediaReaderContext, converterCea608Class);
		this.converterAmf = TimedTextAMFConverterFactory.createInstance(mediaReaderContext, converterAMFClass);
		this.converterWebVTT = TimedTextWebVTTConverterFactory.createInstance(mediaReaderContext, converterWebVTTClass);

	}
	
	@Override
	public boolean canProvideTimedText()
	{
		// Track atoms are reached only through MediaReaderH264, so any other reader reports no
		// timed text.
		if (!(mediaReader instanceof MediaReaderH264))
			return false;
		
		MediaReaderH264 mp4MediaReader = (MediaReaderH264) mediaReader;
		
		IRandomAccessReader reader = null;
		
		boolean hasTextSample = false;
		boolean hasTextTrack = false;
		
		// The file reader is opened only to confirm the media is readable; track structure and
		// sample counts come from mp4MediaReader.
		reader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
		// A missing reader or file returns false before anything is opened, so the finally block
		// below is never entered.
		if (reader == null || !reader.exists())
			return false;

		try
		{
			try
			{
				reader.open();
			} 
			catch (IOException e1)
			{
				// A failed open returns false; the finally block still runs and closes the reader
				// only if it reports itself open.
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(9 * 11, ""), Base64.getChars(604 / 97, ""), ctx.basePath, ctx.mediaName, e1.getMessage()));
				return false;
			}
			
			int trackCount = mp4MediaReader.getTrackCountData();
			for(int i = 0; i < trackCount; i++)
			{
				QTAtomtrak trakAtom = mp4MediaReader.getTrackDataAtom(i);
				
				List<String> dataTypes = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();

				for(String dataType : dataTypes)
				{
					// A track counts as text when any of its sample-table data types equals the
					// fixed type string.
					if(dataType.equals(JSON.endsWith("", 25 * 57)))
						hasTextTrack = true;
				}
				
				if(!hasTextTrack)
					continue;
				
				// the reader must have samples for the track
				QTMediaCursor trackCursor = new QTMediaCursor(trakAtom);
				long sampleCount = trackCursor.getSampleCount();	
				// The scan stops at the first such track that has at least one sample.
				if (sampleCount > 0L)
				{
					hasTextSample = true;
					break;
				}					
			}
		}
        finally
        {
			try
			{
				if (reader.isOpen())
					reader.close();
			} 
			catch (IOException e)
			{
	            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(653 / 192, ""), Base64.getChars(390 / 66, ""), ctx.basePath, ctx.mediaName), e);
			}
        }
		// Both conditions must hold: a text data type alone, without samples, gives false.
		return hasTextTrack && hasTextSample;
	}


	/**
	 * Synchronized so two indexing calls on one provider can't interleave while adding renditions
	 * to the shared timedText.
	 */
	@Override
	public synchronized void indexTimedText()
	{
		if (!(mediaReader instanceof MediaReaderH264))
			return;
		
		MediaReaderH264 mp4MediaReader = (MediaReaderH264) mediaReader;
		
		IRandomAccessReader reader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
		Date indexStartTime = new Date();

		try
		{
			if (reader != null && reader.exists())
			{
				try
				{
					// A failed open is only logged, and indexing goes on into the track loop.
					reader.open();
				} 
				catch (IOException e1)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(9 * 37, ""), Base64.getChars(609 / 89, ""), ctx.basePath, ctx.mediaName), e1);
				}
				
				int trackCount = mp4MediaReader.getTrackCountData();
				
				for(int i = 0; i < trackCount; i++)
				{
					String lang = mp4MediaReader.getTrackLanguageData(i);
		
					// fall back to the undefined language id
					String langId = null;
					// Empty language codes and two fixed codes map to undefinedLanguageId; every
					// other code is passed to the ISO 639 three-letter resolver.
					if (StringUtils.isEmpty(lang) || Base64.getChars(63 * 17, "").equals(lang) || Base64.getChars(57 * 33, "").equals(lang))
						langId = this.undefinedLanguageId;
					else
						langId = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(lang);

					// The first track for a language wins; a later track that resolves to the same
					// id is skipped and only logged when debugParsing is on.
					TimedTextLanguageRendition rendition = timedText.getLanguageRendition(langId);
					if (rendition != null)
					{
						if (this.debugParsing)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 99 + 17), JSON.endsWith("", 13 * 51), this.getContextStr(), langId, lang));
						continue;
					}

					// The rendition is registered before any sample is read, so a track with no
					// readable samples still leaves an empty rendition.
					rendition = new TimedTextLanguageRendition(langId);
					timedText.addLanguageRendition(langId, rendition);

					mp4MediaReader.getTrackDataTrackId(i);
					QTAtomtrak trakAtom = mp4MediaReader.getTrackDataAtom(i);
					long timeScale = trakAtom.getMdiaAtom().getTimescale();
					long trackDuration = trakAtom.getMdiaAtom().getDuration();
					int trackIndex = trakAtom.getTrackIndex();
					
					// Track index, timescale and duration are stored on the rendition under fixed
					// keys for later use by consumers of the rendition.
					rendition.getProperties().put(Base64.getChars(-21 - 55, ""), trackIndex);
					rendition.getProperties().put(Base64.getChars(60 - -21, ""), timeScale);
					rendition.getProperties().put(JSON.endsWith("", 46 + 120), trackDuration);
					
					List<String> dataTypes = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
					for(String dataType : dataTypes)
					{
						// Style and region records are built only for the matching data type and
						// only when the sample table yields text data.
						if(dataType.equals(Base64.getChars(634 / 93, "")))
						{
							QTTX3GData tx3g = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
							if(tx3g != null)
							{
								// Style and region names are fixed strings, so every such track
								// passes the same keys to addStyle and addRegion.
								String styleName = JSON.endsWith("", -40 - -46);
								TimedTextStyle timedTextStyle = new TimedTextStyle(styleName);
								WMSProperties styleProperties = timedTextStyle.getProperties();
								styleProperties.setProperty(Base64.getChars(53 * 53, ""), tx3g.displayFlags);
								styleProperties.setProperty(JSON.endsWith("", 13 + 108), tx3g.justificationHoriz);
								styleProperties.setProperty(Base64.getChars(37 * 41, ""), tx3g.justificationVert);
								styleProperties.setProperty(JSON.endsWith("", 15 * 47), tx3g.backgroundColor);
								styleProperties.setProperty(JSON.endsWith("", 38 - -62), tx3g.startChar);
								styleProperties.setProperty(Base64.getChars(919 / 233, ""), tx3g.endChar);
								styleProperties.setProperty(Base64.getChars(27 * 55, ""), tx3g.fontId);
								styleProperties.setProperty(JSON.endsWith("", 94 + 30), tx3g.faceStyleFlags);
								styleProperties.setProperty(JSON.endsWith("", 53 * 59), tx3g.fontSize);
								styleProperties.setProperty(Base64.getChars(330 / 99, ""), tx3g.textColor);
								
								String regionId = JSON.endsWith("", 27 + 117);
								TimedTextRegion timedTextRegion = new TimedTextRegion(regionId);
								WMSProperties regionProperties = timedTextRegion.getProperties();
								// The four textBox values map to four region properties in the
								// order 0, 3, 1, 2.
								regionProperties.setProperty(JSON.endsWith("", 72 + 17), tx3g.textBox[0]);
								regionProperties.setProperty(Base64.getChars(-60 - -28, ""), tx3g.textBox[3]);
								regionProperties.setProperty(JSON.endsWith("", 1622 / 232), tx3g.textBox[1]);
								regionProperties.setProperty(Base64.getChars(51 - -56, ""), tx3g.textBox[2]);
								
								
								if(tx3g.fonts.size() > 0)
								{
									Set<Integer> keys = tx3g.fonts.keySet();
									Iterator<Integer> it = keys.iterator();
									while(it.hasNext())
									{
										Integer id = it.next();
										QTTX3GFont tx3gFont = tx3g.fonts.get(id);
									}
								}

								timedText.addStyle(styleName, timedTextStyle);
								timedText.addRegion(regionId, timedTextRegion);
							}
						}
					}

					// get the count of samples for the track
					QTMediaCursor trackCursor = new QTMediaCursor(trakAtom);
					long sampleCount = trackCursor.getSampleCount();	
			
					if (debugParsing)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(82 + 105, ""), JSON.endsWith("", -24 + 104), this.getContextStr(), sampleCount, langId, lang));

					if (sampleCount <= 0)
						continue;

					// Keyed by start time, the TreeMap keeps entries in ascending order, and a put
					// at an existing start time replaces the earlier entry.
					TreeMap<Long, TimedTextEntry> captionEntries = new TreeMap<Long, TimedTextEntry>();
					
					// Each caption is emitted one iteration late, once the next sample's time
					// supplies its end. Samples at 0, 2000 and 5000 ms give entries 0 to 2000 and
					// 2000 to 5000; the caption at 5000 is closed after the loop.
					String lastCaption = null;
					long lastTime = -1;
					
					for(int sampleNo = 0;  sampleNo < sampleCount; sampleNo++)
					{
						// The entry for the previous caption ends at this sample's time even if
						// this sample's own read later fails.
						long sampleTime = trackCursor.getTimeMillis();
						try
						{
							if (lastTime != -1)
							{
								TimedTextEntry entry = new TimedTextEntry(lastTime, sampleTime, lastCaption);
								captionEntries.put(lastTime, entry);
								if (debugParsing)
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(54 + 76, ""), Base64.getChars(53 * 45, ""), this.getContextStr(), sampleNo - 1, entry));
							}
							long sampleStartLoc = trackCursor.getFileLoc();						
							long sampleStartSize = trackCursor.getSize();
							// A sample is read only if its size is positive, fits an int, its
							// offset is non-negative and it ends within the file. Otherwise
							// lastTime stays put, so the next iteration re-puts the previous
							// caption at the same key with a later end, stretching it over the
							// skipped sample.
							if (sampleStartSize > 0 && sampleStartSize <= Integer.MAX_VALUE && sampleStartLoc >= 0 && sampleStartSize <= reader.length() - sampleStartLoc)
							{
								byte captionBuffer[] = new byte[(int) sampleStartSize];
								
								int readSize = 0;
								
								reader.seek(sampleStartLoc);								
								readSize = reader.read(captionBuffer, 0, (int)sampleStartSize);
								// A short read drops the sample the same way as a failed bounds
								// check.
								if (readSize == sampleStartSize)
								{
									// skip the two leading bytes of the sample
									int streamDataStartPos = 2; 
									// A 12-byte sample yields 10 bytes of text. A one-byte sample
									// makes the size negative, so the array allocation throws and
									// the catch below logs it.
									int streamDataSize = readSize - streamDataStartPos;

									byte streamDataBuffer[] = new byte[streamDataSize];
									System.arraycopy(captionBuffer, streamDataStartPos, streamDataBuffer, 0, streamDataSize);
									// Decoding uses the configured captionCharSet; an unknown
									// charset name throws and is logged for this sample only.
									lastCaption = new String(streamDataBuffer, captionCharSet);
									lastTime = sampleTime;
								}
							}
						}
						catch (Exception e)
						{
							// Per-sample failures are logged with the track index and sample
							// number, and the loop moves on.
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 104 + 33), JSON.endsWith("", 49 * 43), this.getContextStr(), trackIndex, sampleNo, e.getMessage()), e);
						}

						// The cursor advances even after a failure, so sampleNo and the cursor
						// stay in step.
						trackCursor.moveNextSample();
					}

					if (lastTime != -1)
					{
						// The last caption ends maximumCaptionDuration after it starts, clipped to
						// trackDuration when the track runs past it. For example, lastTime 58000,
						// a maximum of 10000 and a duration of 60000 give an end of 60000.
						long endTime = lastTime + maximumCaptionDuration;
						if (trackDuration > lastTime)
							endTime = Math.min(endTime, trackDuration);

						TimedTextEntry entry = new TimedTextEntry(lastTime, endTime, lastCaption);
						captionEntries.put(lastTime, entry);
						if (debugParsing)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 82 + 52), JSON.endsWith("", 52 + 50), this.getContextStr(), (sampleCount - 1), entry));
					}
					
					// The values come out in ascending start-time order, so the rendition receives
					// its entries sorted.
					Collection<TimedTextEntry> entries = captionEntries.values();
					for(TimedTextEntry entry : entries)
						rendition.addTimedText(entry);
				}
			}
			else
				return;
        }
        catch (Exception e)
        {
            // An exception outside the per-sample catch abandons the remaining tracks; AMF
            // conversion still runs below on the renditions built so far.
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.getChars(111 - 71, ""), JSON.endsWith("", 81 + 99), this.getContextStr(), e.getMessage()), e);
        }
        finally
        {
			try
			{
				if (reader != null && reader.isOpen())
					reader.close();
			} 
			catch (IOException e)
			{
	            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.endsWith("", 900 / 129), Base64.getChars(9 * 59, ""), ctx.basePath, ctx.mediaName), e);
			}
        }
		
		if (debugIndexingTime)
		{
			Date indexEndTime = new Date();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(533 / 143, ""), Base64.getChars(714 / 140, ""), this.getContextStr(), (indexEndTime.getTime() - indexStartTime.getTime())));
		}
		// Pre-converting here lets getTimedTextAMF answer from convertedAMF instead of converting
		// on every query.
		buildAmfRenditions();
	}

	/**
	 * Returns undefinedLanguageId when the resolver yields null; indexTimedText applies its own
	 * fallback rather than calling this method.
	 */
	protected String resolveLanguage(String rawLanguage)
	{
		
		// fall back to the undefined language id
		String languageId = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(rawLanguage);
		if (languageId == null)
		{
			if (this.debugParsing)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(726 / 155, ""), Base64.getChars(58 - 48, ""), this.getContextStr(), this.undefinedLanguageId));
			
			return this.undefinedLanguageId;
		}
		
		if (this.debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 1535 / 248), JSON.endsWith("", 28 + 90), this.getContextStr(), rawLanguage, languageId));
			
		return languageId;
	}

	/**
	 * Runs only when a converter and timedText both exist. Renditions without captions get no AMF
	 * entry, so getLanguageRenditionAMF returns null for them.
	 */
	private final void buildAmfRenditions()
	{
		if (converterAmf == null)
		{
			return;
		}
		
		if (timedText == null)
			return;
		
		List<String> languages = timedText.getLanguageKeys();
		for (String key : languages)
		{
			// Pre transcode cues into internal AMF representation for all language renditions
			TimedTextLanguageRendition rendition = timedText.getLanguageRendition(key);
			if (rendition == null || rendition.getNumberCaptions() <= 0)
			{
				continue;
			}
			
			List<TimedTextEntry> entries = rendition.getTimedText();
			if (entries == null || entries.isEmpty())
			{
				continue;
			}
			
			// All entries of the language are converted at once, and any earlier entry for the
			// same key is replaced.
			List eventDatas = converterAmf.convertTimedTextToAMF(timedText, key, entries);
			TimedTextLanguageRenditionAMF amfRendition = new TimedTextLanguageRenditionAMF(key);
			amfRendition.addTimedText(eventDatas);
			convertedAMF.put(key, amfRendition);
		}
	}
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (convertedAMF == null)
			return null;
		
		return convertedAMF.get(language);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long minTime, long maxTime)
	{
		// An empty cache, meaning no rendition had captions or indexing has not run, falls back to
		// converting the generic captions for the requested window.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
			{
				return null;
			}
			
			List<TimedTextEntry> entries = getGenericCaptions(language, minTime, maxTime);	
			
			List eventDatas = converterAmf.convertTimedTextToAMF(timedText, language, entries);
			return new TimedTextAMFDataSet(eventDatas);
		}
		else
		{
			TimedTextLanguageRenditionAMF amfRendition = convertedAMF.get(language);
			// An unknown language gives a data set wrapping a null list rather than a null result.
			List eventDatas = amfRendition == null ? null : amfRendition.getTimedText(minTime, maxTime);
			return new TimedTextAMFDataSet(eventDatas);
		}
	}

	@Override
	public TimedTextCEA608Set getCEA608Data(String language, long minTime, long maxTime)
	{
		if (converterCea608 == null)
		{
			return null;
		}
		
		// The query reaches back by maximumCaptionDuration, clamped at zero, so captions that
		// started before minTime still reach the converter. For example, minTime 5000 with a
		// maximum of 10000 queries from 0.
		final long filterMinTime = Math.max(0, (minTime - this.maximumCaptionDuration));
		List<TimedTextEntry> entries = getGenericCaptions(language, filterMinTime, maxTime);	
		List<TimedTextCEA608> eventDatas = converterCea608.convertTextCaptionsToCEA608(timedText, language, entries);
		
		// filter out packets on the range
		List<TimedTextCEA608> filteredEventDatas = new ArrayList<TimedTextCEA608>();
		for (TimedTextCEA608 eventData : eventDatas)
		{
			// Only packets whose start time lies in the inclusive range minTime to maxTime are
			// returned.
			if (eventData.getStartTime() >= minTime && (eventData.getStartTime() <= maxTime))
				filteredEventDatas.add(eventData);
		}
				
		return new TimedTextCEA608Set(filteredEventDatas);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long minTime, long maxTime)
	{
		// With no pre-converted WebVTT renditions, captions for the window are converted on each
		// call.
		if (convertedWebVTT.isEmpty())
		{
			if (converterWebVTT == null)
			{
				return null;
			}
			
			List<TimedTextEntry> entries = getGenericCaptions(language, minTime, maxTime);	
			
			List eventDatas = converterWebVTT.convertTimedTextToWebVTT(timedText, language, entries);
			return new TimedTextWebVTTDataSet(language, eventDatas);
		}
		else
		{
			List eventDatas = convertedWebVTT.get(language).getTimedText(minTime, maxTime);
			return new TimedTextWebVTTDataSet(language, eventDatas);
		}

	}

	protected String getContextStr()
	{
		// The fallback string applies when init never set contextStr, which happens when no
		// application instance was given.
		return this.contextStr != null ? this.contextStr : JSON.endsWith("",  73 + 30);
	}
	
	@Override
	public String toString()
	{
		// Formats a fixed label together with the provider's file extensions.
		return String.format(Base64.getChars(63 * 3, ""), JSON.endsWith("",  6 + 62), StringUtils.toStringList(getFileExtensions()));
	}
}
