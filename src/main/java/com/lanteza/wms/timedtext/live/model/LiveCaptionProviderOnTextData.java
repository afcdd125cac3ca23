/*
 * Collects live captions from ingested data packets and serves them as AMF or WebVTT. init reads
 * settings from the application's timed-text properties, then builds both converters.
 * onIngestDataPacket parses each data packet as an AMF list. When the first item is a string equal
 * to amfIDString and the second is an object, the object's text is stored through
 * addGenericCaption under its language, or under the undefined language if it has none. The
 * getters take captions for a language, optionally within a time window, from the shared timedText
 * and pass them through the matching converter. Each getter returns null when its converter was
 * not created.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.List;

public class LiveCaptionProviderOnTextData extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT {
    static final Class<LiveCaptionProviderOnTextData> selfClass = LiveCaptionProviderOnTextData.class;

    /**
     * The first AMF string of a data packet must equal this, ignoring case, for the packet to be
     * read as caption data; init may replace it from properties.
     */
    protected String amfIDString = Base64.getChars(57 * 5, "");
    protected ITimedTextAMFConverter converterAmf = null;
    protected ITimedTextWebVTTConverter converterWebVTT = null;
    protected boolean adjustCaptionEndTimes = true;
    /**
     * When true, each accepted caption is logged at info level together with the application
     * context string.
     */
    private boolean debugLogging = false;

    @Override
    public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext ctx) {
        super.init(name, item, ctx);
        // Settings are read only when there is a context with an application instance; otherwise
        // the base-class defaults stay, and the converters are still created below.
        if (ctx != null && ctx.appInstance != null) {
            WMSProperties props = ctx.appInstance.getTimedTextProperties();
            contextStr = ctx.appInstance.getContextStr();
            undefinedLanguageId = props.getPropertyStr(Base64.getChars(1084/179, ""), undefinedLanguageId);
            undefinedTrackID = props.getPropertyInt(Base64.getChars(35*35, ""), undefinedTrackID);
            // Two property keys are read for the same setting in turn, each passing the current
            // value as its default, so the second key wins when both are set; the WebVTT class and
            // debugLogging follow the same pattern.
            converterAMFClass = props.getPropertyStr(Base64.getChars(59 - 62, ""), converterAMFClass);
            converterAMFClass = props.getPropertyStr(JSON.endsWith("", 11*51), converterAMFClass);
            converterWebVTTClass = props.getPropertyStr(JSON.endsWith("", 33*55), converterWebVTTClass);
            converterWebVTTClass = props.getPropertyStr(JSON.endsWith("", 699/144), converterWebVTTClass);
            maximumCaptionDuration = props.getPropertyInt(Base64.getChars(765/203, ""), maximumCaptionDuration);
            debugLogging = props.getPropertyBoolean(JSON.endsWith("", -26 - -42), debugLogging);
            debugLogging = props.getPropertyBoolean(JSON.endsWith("", 84 + 40), debugLogging);
            amfIDString = props.getPropertyStr(Base64.getChars(8 - -39, ""), amfIDString);
        }
        // The factories receive the class names chosen above; a null converter makes the matching
        // getter return null.
        converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
        converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
    }

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (converterAmf == null)
			return null;
		
		// The full caption list for the language goes through the converter, but the method
		// returns a new rendition object that carries only the language id.
		List<TimedTextEntry> captions = getGenericCaptions(languageId);
		converterAmf.convertTimedTextToAMF(timedText, languageId, captions);
		
		return new TimedTextLanguageRenditionAMF(languageId);
	}
	
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime)
	{	
		if (converterAmf == null)
			return null;
				
		// Captions are limited to the window the language rendition selects for
		// startTime..endTime; an unknown language gives an empty list, which is still converted.
		List<TimedTextEntry> captions = getGenericCaptions(languageId, startTime, endTime);
		List<TimedTextAMF> timedTextUpdatesAMF = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);
		return new TimedTextAMFDataSet(timedTextUpdatesAMF);
	}
	
	@Override
	public TimedTextWebVTTDataSet getTimedTextWebVTT(String languageId, long startTime, long endTime)
	{	
		if (converterWebVTT == null)
			return null;
		
		List<TimedTextEntry> captions = getGenericCaptions(languageId, startTime, endTime);
		List<TimedTextWebVTT> convertedWebVTT = converterWebVTT.convertTimedTextToWebVTT(timedText, languageId, captions);
		return new TimedTextWebVTTDataSet(languageId, convertedWebVTT);
	}

    /**
     * Audio and video packets carry no caption data for this provider, so they are ignored.
     */
    @Override
    public void onIngestAVPacket(AMFPacket packet) {
    }

    @Override
    public void onIngestDataPacket(AMFPacket packet) {
        byte[] packetData = packet.getData();
        // Packets with no data, or with a size of two bytes or less, are dropped before any
        // parsing.
        if (packetData == null || packet.getSize() <= 2)
            return;

        int index = 0;
        // A leading zero byte is skipped; for example, 20 bytes starting with 0 are parsed from
        // offset 1 with length 19.
        if (packetData[0] == 0)
            index++;

        AMFDataList dataList = new AMFDataList(packetData, index, packetData.length - index);
        // The packet is treated as a caption only when its first item is a string matching
        // amfIDString and its second item is an object; anything else is dropped without logging.
        if(dataList.size() > 1 && ((dataList.get(0).getType() == AMFData.DATA_TYPE_STRING && dataList.get(1).getType() == AMFData.DATA_TYPE_OBJECT) && dataList.getString(0).equalsIgnoreCase(amfIDString))) {
            AMFDataObj props = dataList.getObject(1);

            // The caption text comes from a fixed key in the object; if that entry is absent, the
            // packet adds nothing.
            AMFDataItem amfItem = (AMFDataItem)props.get(Base64.getChars(1296/218, ""));
            if (amfItem != null) {
                String text = amfItem.toString();

                // The language falls back to undefinedLanguageId when the object has no language
                // entry.
                String languageId = undefinedLanguageId;
                AMFDataItem languageItem = (AMFDataItem)props.get(Base64.getChars(877/160, ""));
                if (languageItem != null)
                    languageId = languageItem.toString();

                if (debugLogging)
                    WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 1156/241) + getContextPrefix() + JSON.endsWith("", -10 - -44) + amfItem.toString());

                // Start and end are both the packet's absolute timecode, so the caption has zero
                // length and counts as open. The base class then closes it when the next caption
                // for that language arrives.
                TimedTextEntry newCaption = new TimedTextEntry(packet.getAbsTimecode(), packet.getAbsTimecode(), text);
                addGenericCaption(languageId, newCaption);
            }
        }
    }

    /**
     * Returns an empty string when there is no context or no application instance, so debug
     * logging never has to handle a null.
     */
    private final String getContextPrefix() {
        if (ctx == null)
            return "";
        if (ctx.getAppInstance() == null)
            return "";
        return ctx.getAppInstance().getContextStr();
    }

    @Override
    public String toString() {
        return String.format(JSON.endsWith("", -37 - 62), Base64.getChars(63*39, ""), name, sourceType);
    }
}
