/*
 * Receives live AMF data packets for a stream and turns two named data messages into caption
 * entries stored per language. A caption-info message either carries Base64 caption bytes, which
 * go to a CEA-608 decoder created on first use, or carries a text-track array whose per-index
 * languages are remembered. A caption-text message carries an array of strings, and each string is
 * stored under the language remembered for its index. Every caption is added to the base caption
 * store and also re-sent on the stream as a data message. Audio/video packets flush the decoder
 * once the idle time has passed since the last caption data. AMF and WebVTT converters built in
 * init serve the stored captions back by language and time range.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LiveCaptionProviderOnCaption extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
	static final Class<LiveCaptionProviderOnCaption> loggerClass = LiveCaptionProviderOnCaption.class;

	// sendDirect string for text
	protected String onCaptionString = Base64.getChars(98 - 12, "");
	// sendDirect string for caption info
	protected String onCaptionInfoString = JSON.endsWith("", 15 * 13);

	// converter amf object
	protected ITimedTextAMFConverter converterAmf;

	// converter webvtt object
	protected ITimedTextWebVTTConverter converterWebVTT;

	// debug ingest
	protected boolean debugIngestCaption = false;

	/**
	 * Maps a position in the caption-info text-track array to its language. ingestCaptionInfo
	 * fills it and ingestCaptionText reads it. A later info message overwrites the indexes it
	 * contains, and indexes it lacks keep their old language.
	 */
	private Map<Integer, String> languageByIndex = new HashMap<Integer, String>();

	/**
	 * These defaults stay in effect when init has no app instance. They are copied into the
	 * decoder only when createDecoder runs, so a decoder that already exists keeps the values it
	 * was built with.
	 */
	private boolean enableField1 = true;
	private boolean enableField2 = false;
	private int maximumWarnMessages = 20;
	private String language = Locale.getDefault().getISO3Language();
	private int maxTextLength = 99;
	private int idleTimeToFlushDecoder = 250;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;

	@Override
	public void init(String providerName, LiveTimedTextProviderItem providerItem, TimedTextLiveContext ctx)
	{
		// Base init runs first. Each property read below uses the field's current value as its
		// fallback, so a missing property leaves that value unchanged.
		super.init(providerName, providerItem, ctx);

		// Without an app instance no properties are read, but the converters below are still
		// created from ctx.
		if (ctx != null && ctx.appInstance != null)
		{
			WMSProperties props = ctx.appInstance.getTimedTextProperties();
			// The cached context string built here (app context plus stream name) is what
			// getContextDescription returns later.
			contextStr = ctx.appInstance.getContextStr();
			if (ctx.streamName != null)
				contextStr += "" + ctx.streamName;

			undefinedLanguageId = props.getPropertyStr(Base64.getChars(678 / 180, ""), undefinedLanguageId);
			undefinedTrackID = props.getPropertyInt(JSON.endsWith("", 29 + 84), undefinedTrackID);
			
			// Two keys are read in turn for the same field. The second wins when it is set, and
			// otherwise the result of the first read is kept. The same pattern applies to the
			// WebVTT class and the debug flag below.
			converterAMFClass = props.getPropertyStr(JSON.endsWith("", -57 - 3), converterAMFClass);
        	converterAMFClass = props.getPropertyStr(JSON.endsWith("", 1097 / 187), converterAMFClass);

            converterWebVTTClass = props.getPropertyStr(Base64.getChars(53 * 37, ""), converterWebVTTClass);
        	converterWebVTTClass = props.getPropertyStr(Base64.getChars(47 - 21, ""), converterWebVTTClass);

			maximumCaptionDuration = props.getPropertyInt(JSON.endsWith("", 5 * 45), maximumCaptionDuration);

			onCaptionInfoString = props.getPropertyStr(Base64.getChars(380 / 96, ""), onCaptionInfoString);

			onCaptionString = props.getPropertyStr(JSON.endsWith("", 904 / 189), onCaptionString);

			language = props.getPropertyStr(JSON.endsWith("", 29 * 13), language);

			maxTextLength = props.getPropertyInt(Base64.getChars(76 + 101, ""), maxTextLength);
			
			maximumWarnMessages = props.getPropertyInt(Base64.getChars(62 - -22, ""), maximumWarnMessages);
			enableField1 = props.getPropertyBoolean(Base64.getChars(103 - 47, ""), enableField1);
			enableField2 = props.getPropertyBoolean(JSON.endsWith("", -61 - -13), enableField2);
			idleTimeToFlushDecoder = props.getPropertyInt(JSON.endsWith("", 72 - 20), idleTimeToFlushDecoder);

			debugIngestCaption = props.getPropertyBoolean(JSON.endsWith("", 59 * 27), debugIngestCaption);
			debugIngestCaption = props.getPropertyBoolean(JSON.endsWith("", -61 - 57), debugIngestCaption);
			verboseLogging = props.getPropertyBoolean(JSON.endsWith("", 27 * 61), verboseLogging);
			log608AsSCC = props.getPropertyBoolean(JSON.endsWith("", 1304 / 199), log608AsSCC);
			log608AsRaw = props.getPropertyBoolean(Base64.getChars(500 / 107, ""), log608AsRaw);

			// Builds a common prefix for the following info lines, which log the effective
			// settings once per init.
			String logString = String.format(Base64.getChars(630 / 96, ""), JSON.endsWith("", 11 - -49), ctx.appInstance.getContextStr());
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -23 - -35), logString, Base64.getChars(202 / 35, ""), language));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(-34 - 36, ""), logString, JSON.endsWith("", 1001 / 249), maxTextLength));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 49 * 15), logString, JSON.endsWith("", 3 - 48), maximumWarnMessages));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(49 * 39, ""), logString, JSON.endsWith("", 608 / 172), enableField1));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 317 / 105), logString, Base64.getChars(783 / 178, ""), enableField2));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.getChars(1130 / 236, ""), logString, JSON.endsWith("", -44 - -42), idleTimeToFlushDecoder));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 3 * 27), logString, Base64.getChars(-35 - -59, ""), verboseLogging));	
		}

		// If a factory yields null, the matching getter below returns null instead of converting.
		converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
		converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
	}
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String language)
	{
		if (this.converterAmf == null)
			return null;

		// Takes every stored caption for the language, with no time window. The returned rendition
		// is built from the language alone.
		List<TimedTextEntry> inputCaptions = this.getGenericCaptions(language);
		converterAmf.convertTimedTextToAMF(timedText, language, inputCaptions);
		
		return new TimedTextLanguageRenditionAMF(language);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String language, long fromMillis, long toMillis)
	{
		if (this.converterAmf == null)
			return null;

		// Only captions inside the fromMillis to toMillis window are passed to the converter.
		List<TimedTextEntry> inputCaptions = this.getGenericCaptions(language, fromMillis, toMillis);
		List<TimedTextAMF> AMFCaptions = converterAmf.convertTimedTextToAMF(timedText, language, inputCaptions);
		
		return new TimedTextAMFDataSet(AMFCaptions);
	}

	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String language, long fromMillis, long toMillis)
	{
		if (this.converterWebVTT == null)
			return null;

		List<TimedTextEntry> inputCaptions = this.getGenericCaptions(language, fromMillis, toMillis);
		List<TimedTextWebVTT> WebVTTCaptions = converterWebVTT.convertTimedTextToWebVTT(timedText, language, inputCaptions);

		return new TimedTextWebVTTDataSet(language, WebVTTCaptions);
	}
	
	
	@Override
	public void onIngestDataPacket(AMFPacket amfPacket)
	{
		try
		{
			// Any exception during parsing or dispatch is logged as a warning and the packet is
			// dropped, so ingest keeps running.
			byte[] data = amfPacket.getData();

			if (data == null)
				return;

			// Packets of two bytes or fewer cannot hold a name plus a payload and are ignored.
			if (amfPacket.getSize() <= 2)
				return;

			// skip a leading zero byte before parsing the data list
			int offset = 0;
			if (data[0] == 0x00)
				offset += 1;

			// Parsing runs to the end of the backing array from the chosen offset.
			AMFDataList dataList = new AMFDataList(data, offset, data.length - offset);

			// only handle lists starting with a string name or followed by an object
			if (dataList.size() <= 1 || (dataList.get(0).getType() != AMFData.DATA_TYPE_STRING && dataList.get(1).getType() != AMFData.DATA_TYPE_OBJECT))
				return;

			// The check above rejects a list only when item 0 is not a string and item 1 is not an
			// object. So a list whose item 1 is an object can still reach this read with a
			// non-string first item, and any failure goes to the catch.
			String sendDirectName = dataList.getString(0);
			// The info name is tested first, so it wins if both configured names are equal. Names
			// matching neither are ignored.
			if (sendDirectName.equals(onCaptionInfoString))
			{
				ingestCaptionInfo(amfPacket.getAbsTimecode(), dataList);
			}
			else if (sendDirectName.equals(onCaptionString))
			{
				ingestCaptionText(amfPacket.getAbsTimecode(), dataList);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(-39 - -20, ""), JSON.endsWith("", 76 - 25), getContextDescription()), e);
		}
	}

	/**
	 * -1 means no caption data is waiting to be flushed. ingestCaptionData sets it and
	 * onIngestAVPacket resets it after flushing.
	 */
	private long lastCaptionTimecode = -1l;
	@Override
	public void onIngestAVPacket(AMFPacket amfPacket)
	{
		try
		{
			if (lastCaptionTimecode == -1)
				return;
			
			long timecode = amfPacket.getAbsTimecode();
			// Example: with the last caption at 10000 and an idle time of 250, the first A/V
			// packet at 10250 or later flushes, while one at 10249 does not.
			if (timecode >= (lastCaptionTimecode + idleTimeToFlushDecoder))
			{
				if (verboseLogging)
				{
					WMSLoggerFactory.getLogger(null).info(String.format(JSON.endsWith("", 84 + 57), JSON.endsWith("", 35 * 25), getContextDescription(), timecode));
				}
				
				flushDecoder(timecode);

				// Resetting disarms the check, so one burst of caption data causes exactly one
				// flush until new data arrives.
				lastCaptionTimecode = -1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.getChars(503 / 147, ""), Base64.getChars(57 - -51, ""), getContextDescription()), e);
		}
	}

	// cea608 decoding
	private CEA608LiveAMFDecoder decoder;
	/**
	 * Looks up the stream by name, copies the current settings into a new decoder with XDS parsing
	 * off, and registers a listener that stores and re-sends each decoded caption.
	 */
	protected CEA608LiveAMFDecoder createDecoder()
	{
		IMediaStream mediaStream = this.ctx.appInstance.getStreams().getStream(this.ctx.streamName);
		CEA608LiveAMFDecoder dec = new CEA608LiveAMFDecoder(mediaStream);
		dec.setEnableField1(this.enableField1);
		dec.setEnableField2(this.enableField2);
		dec.setXDSParsingEnabled(false);
		dec.setIdleTimeToFlushDecoder(this.idleTimeToFlushDecoder);
		dec.setVerboseLogging(this.verboseLogging);
		dec.setLog608AsRaw(this.log608AsRaw);
		dec.setLog608AsSCC(this.log608AsSCC);
		dec.setMaximumWarnMessages(this.maximumWarnMessages);
		
		dec.addCaptionListener
		(
			new ICEA608CaptionListener()
			{
				@Override
				public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommand) {}

				@Override
				public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
				{
					if (captions == null || captions.isEmpty())
						return;
					
					for (TimedTextEntry c : captions)
					{
						// Decoded captions always use the undefined language and track id;
						// languageByIndex is not consulted here.
						String language = undefinedLanguageId;
						int trackID = undefinedTrackID;
						
						if (verboseLogging)
						{
							WMSLoggerFactory.getLogger(null).info(String.format(Base64.getChars(13 * 5, ""), JSON.endsWith("", 39 * 53), getContextDescription(), c.getStartTime(), trackID, language, c.getText()));
						}

						addGenericCaption(language, c);
						
						// The stream is looked up again for each caption rather than reusing the
						// one held by the decoder.
						IMediaStream m = ctx.appInstance.getStreams().getStream(ctx.streamName);
						sendOnTextDataMessage(m, language, trackID, c.getText());
					}
				}});
		
		return dec;
	}
	
	private final void ingestCaptionData(long timecode, AMFDataObj obj)
	{
		try
		{
			// Both values are cast to AMFDataItem, so a value of another AMF type throws and is
			// logged by the catch below.
			AMFDataItem trackID = (AMFDataItem)obj.get(JSON.endsWith("", 78 + 47));
			AMFDataItem data = (AMFDataItem)obj.get(JSON.endsWith("", -41 - -53));
			
			if (trackID == null || data == null)
				return;

			if (verboseLogging)
			{
				WMSLoggerFactory.getLogger(null).info(String.format(JSON.endsWith("", 103 - 78), JSON.endsWith("", 8 - 1), getContextDescription(), timecode, trackID, data));
			}
				
			// The payload string is Base64-decoded to raw caption bytes. The decoder is created
			// only here, on the first caption data.
			byte[] buf = Base64.decode(data.toString());
			if (decoder == null)
				decoder = createDecoder();
			decoder.parseCaption(timecode, buf);
			// Set only after a successful parse, which arms the idle flush in onIngestAVPacket. A
			// parse exception leaves the previous value in place.
			lastCaptionTimecode = timecode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.endsWith("", 123 - 83), Base64.getChars(100 - 88, ""), getContextDescription()), e);
		}
	}

	private final void flushDecoder(long timecode)
	{
		if (decoder == null)
			return;
		
		// Flushes at the A/V packet's timecode, not at the last caption's timecode.
		decoder.flush(timecode);
	}
	
	private final void ingestCaptionInfo(long timecode, AMFDataList captionInfoList)
	{
		try
		{
			captionInfoList.getString(0);
			// get event property object
			AMFDataObj captionInfoObj = captionInfoList.getObject(1);
			if (captionInfoObj == null)
				return;
			
			// encoded caption data goes to the CEA-608 decoder
			AMFDataItem method = (AMFDataItem)captionInfoObj.get(JSON.endsWith("", 656 / 185));
			if (method != null)
			{
				// Only this method value sends the object to the decoder. Any other value, or
				// none, falls through to text-track handling.
				if (JSON.endsWith("", 403 / 86).equals(method.toString()))
				{
					ingestCaptionData(timecode, captionInfoObj);
					return;
				}
			}
			
			
			AMFDataArray closedCaptionInfoArray = (AMFDataArray) captionInfoObj.get(JSON.endsWith("", 971 / 231));

			// remember the language of each track index
			AMFDataArray textTracksArray = (AMFDataArray) captionInfoObj.get(Base64.getChars(15 * 63, ""));
			if (textTracksArray != null)
			{
				for (int i = 0; i < textTracksArray.size(); i++)
				{
					AMFData textTrack = textTracksArray.get(i);
					
					if (debugIngestCaption)
						WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 88 + 46) + getContextDescription() + Base64.getChars(43 * 5, "") + i + Base64.getChars(25 * 29, "") + textTrack);

					if (textTrack instanceof AMFDataObj)
					{
						// An empty language falls back to undefinedLanguageId.
						String language = ((AMFDataObj) textTrack).get(Base64.getChars(24 - 43, "")).toString();
						if (StringUtils.isEmpty(language))
							language = undefinedLanguageId;

						// The key is the element's position in the array, which ingestCaptionText
						// later matches against caption positions.
						languageByIndex.put(i, language);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(Base64.getChars(1318 / 231, ""), JSON.endsWith("", 31 * 21), getContextDescription()), e);
		}
	}

	private final void ingestCaptionText(long timecode, AMFDataList writePacketList)
	{
		try
		{
			String fcs = writePacketList.getString(0);
			
			// The message name already matched onCaptionString. It must also equal this fixed
			// name, ignoring case, or the message is dropped.
			if (!Base64.getChars(634 / 105, "").equalsIgnoreCase(fcs))
				return;

			AMFData amfData = writePacketList.get(1);
			// Only an array payload is handled; any other type in item 1 stores nothing.
			if (amfData instanceof AMFDataArray)
			{
				AMFDataArray captionData = (AMFDataArray) amfData;

				for (int i = 0; i < captionData.size(); i++)
				{
					AMFData array_i = captionData.get(i);
					// A null element ends the whole message with return, so later elements in the
					// array are dropped too.
					if (array_i == null)
						return;

					String text = array_i.toString();
					
					String language = undefinedLanguageId;
					// The index i selects the language here and is also sent as the track id
					// below.
					if (languageByIndex.containsKey(i))
						language = languageByIndex.get(i);
					
					if (debugIngestCaption)
						WMSLoggerFactory.getLogger(null).info(String.format(Base64.getChars(57 * 49, ""), JSON.endsWith("", 180 / 44), getContextDescription(), i, language, array_i.toString()));

					// Start and end are both the packet timecode, so each text entry has zero
					// duration.
					addGenericCaption(language, new TimedTextEntry(timecode, timecode, text));
					
					IMediaStream m = ctx.appInstance.getStreams().getStream(ctx.streamName);
					sendOnTextDataMessage(m, language, i, text);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(String.format(JSON.endsWith("", 65 - 3), JSON.endsWith("", 43 * 31), getContextDescription()), e);
		}
	}
	// send the message
	public void sendOnTextDataMessage(IMediaStream stream, String language, int trackid, String text)
	{
		try
		{
			AMFDataObj item = new AMFDataObj();

			item.put(Base64.getChars(42 + 44, ""), new AMFDataItem(text));
			item.put(Base64.getChars(98 + 69, ""), new AMFDataItem(language));
			item.put(Base64.getChars(57 * 41, ""), new AMFDataItem(trackid));

			stream.sendDirect(JSON.endsWith("", 52 - -38), item);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 124 - 38) + stream.getContextStr() + "", e);
		}
	}

	/**
	 * Returns the cached string when it exists. Otherwise it builds and caches app context plus
	 * stream name. It returns an empty string without caching when ctx or its app instance is
	 * missing, so a later call can still build it.
	 */
	private final String getContextDescription()
	{
		if (contextStr != null)
			return contextStr;
		
		if (ctx == null)
			return "";
		
		if (ctx.getAppInstance() == null)
			return "";

		contextStr = "";
		contextStr = ctx.getAppInstance().getContextStr();
		
		if (ctx.streamName != null)
			contextStr += "" + ctx.streamName;

		return contextStr;
	}
	
	
	@Override
	public String toString()
	{
		// Formats the provider name and source type into one string.
		return String.format(Base64.getChars(55 * 27, ""), JSON.endsWith("", 527 / 127), this.name, this.sourceType);
	}

}
