/*
 * Turns CEA-608 captions decoded from a live stream into data messages sent back on that same
 * stream. At application start it loads decoder and caption settings once into module fields. Each
 * new stream then gets its own decoder, built from those fields, and a handler that is registered
 * as that decoder's caption listener. When the decoder reports captions, the handler wraps each
 * text with the configured language and track number in an AMF object and sends it directly on the
 * stream. Settings are copied into each decoder and handler when the stream is created, so later
 * changes to the module fields do not reach streams already created.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608ToOnTextData extends ModuleBase
{
	/**
	 * Defaults used when no property overrides them: field 1 decoding on, field 2 off, and a limit
	 * of 20 decoder warning messages.
	 */
	public static final boolean DEFAULT_ENABLEFIELD1 = true;
	public static final boolean DEFAULT_ENABLEFIELD2 = false;	
	public static final int DEFAULT_MAXCAPTIONWARNMESSAGES = 20;
	
	/**
	 * Carries one caption's text from onCaptionsAdded to sendTextDataMessage.
	 */
	class OnTextData
	{
		String text = "";
		
		public OnTextData(String Text)
		{
			this.text = Text;
		}
	};

	/**
	 * One handler exists per stream; its language, track and logging flag start at the same
	 * defaults as the module fields and are overwritten in onStreamCreate.
	 */
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener
	{
		private boolean logCaption = false;
		
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		
		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
		{
			try
			{
				// Each caption in the batch becomes its own message, in list order; null entries
				// are skipped, while empty or missing text is still sent, as an empty string.
				for (TimedTextEntry caption : captions)
				{
					if (caption == null)
						continue;
					
					String text = caption.getText();
					if (StringUtils.isEmpty(text))
						text = "";

					// The target stream is taken from the decoder that reported the batch.
					IMediaStream stream = decoder.getStream();
					
					if (logCaption)
					{
						/**
						 * For debugging: remove new lines from the logged caption text.
						 */
						String captionTextToLog = text.replaceAll("\n", "");
						// Line breaks are stripped only from the logged copy; the text that is
						// sent keeps them.
						getLogger().info(String.format(Base64.getChars(15 + 1, ""), Base64.getChars(-51 - -29, ""), stream.getContextStr(), captionTextToLog));
					}

					sendTextDataMessage(stream, new OnTextData(text));
				}
			}
			catch (Exception e)
			{
				// Reached only by failures outside sendTextDataMessage, which catches its own; the
				// remaining captions of this batch are then not sent.
				getLogger().error(Base64.getChars(803 / 130, ""), e);
			}
		}
		
		/**
		 * XDS data is ignored here; createDecoder also turns XDS parsing off for decoders feeding
		 * this handler.
		 */
		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommands)
		{
			
		}
		
		public void sendTextDataMessage(IMediaStream stream, OnTextData textData)
		{
			try  
			{
				// The object carries three entries: the caption text, this handler's language ID
				// and its track number.
				AMFDataObj dataObj = new AMFDataObj();
				dataObj.put(JSON.endsWith("", -3 - -19), new AMFDataItem(textData.text));
				dataObj.put(JSON.endsWith("", 7 * 63), new AMFDataItem(languageID));
				dataObj.put(JSON.endsWith("", 23 - 63), new AMFDataItem(trackNumber));
				// After sending, the stream is cast to MediaStream so processSendDirectMessages
				// can be called; any other IMediaStream implementation makes the cast throw, which
				// is logged by the catch below.
				stream.sendDirect(Base64.getChars(33 + 29, ""), dataObj);
				((MediaStream)stream).processSendDirectMessages();	
			}
			catch (Exception e)
			{
				getLogger().error(Base64.getChars(89 + 56, "")+stream.getContextStr()+"", e);
			}
			
		}
		
		public String getLanguageID()
		{
			return languageID;
		}

		public void setLanguageID(String languageID)
		{
			this.languageID = languageID;
		}

		public int getTrackNumber()
		{
			return trackNumber;
		}

		public void setTrackNumber(int trackNumber)
		{
			this.trackNumber = trackNumber;
		}
		
		public boolean isLogCaption()
		{
			return logCaption;
		}

		public void setLogCaption(boolean logCaption)
		{
			this.logCaption = logCaption;
		}

	}
	
	private IApplicationInstance appInstance = null;

	/**
	 * Module-wide settings, filled in onAppStart and copied into each stream's decoder and
	 * handler.
	 */
	private String languageID = Locale.getDefault().getISO3Language();
	private int trackNumber = 99;
	private int maxCaptionWarnMessages = DEFAULT_MAXCAPTIONWARNMESSAGES;
	private int captionCount = 0;

	private boolean enableField1 = DEFAULT_ENABLEFIELD1;
	private boolean enableField2 = DEFAULT_ENABLEFIELD2;
	
	private boolean logCaption = false;
	private boolean verboseLogging = false;
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	
	/**
	 * Passed to the decoder through setIdleTimeToFlushDecoder; the default is 250.
	 */
	private int idleTimeToFlushDecoder = 250;
	
	/**
	 * Each setting is read twice, and the second read takes the first result as its default. An
	 * application value therefore wins; without one, the timed text value stays, or else the field
	 * default. For example, timed text track 3 with no application value gives 3; an application
	 * value of 5 gives 5.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties appProps = appInstance.getProperties();
		
		// application properties are read after the timed text properties and override them
		
		logCaption = timedTextProps.getPropertyBoolean(JSON.endsWith("", 43 * 25), logCaption);
		logCaption = appProps.getPropertyBoolean(Base64.getChars(-61 - 15, ""), logCaption);
		
		log608AsSCC = timedTextProps.getPropertyBoolean(Base64.getChars(979 / 186, ""), log608AsSCC);
		log608AsSCC = appProps.getPropertyBoolean(Base64.getChars(1270 / 244, ""), log608AsSCC);
		
		verboseLogging = timedTextProps.getPropertyBoolean(JSON.endsWith("", 61 * 37), verboseLogging);
		verboseLogging = appProps.getPropertyBoolean(Base64.getChars(497 / 141, ""), verboseLogging);	
		
		log608AsRaw = timedTextProps.getPropertyBoolean(JSON.endsWith("", 223 / 46), log608AsRaw);
		log608AsRaw = appProps.getPropertyBoolean(JSON.endsWith("", 266 / 63), log608AsRaw);
		
		languageID = timedTextProps.getPropertyStr(Base64.getChars(24 - -48, ""), languageID);
		languageID = appProps.getPropertyStr(JSON.endsWith("", 45 - 20), languageID);
		
		trackNumber = timedTextProps.getPropertyInt(Base64.getChars(482 / 74, ""), trackNumber);
		trackNumber = appProps.getPropertyInt(Base64.getChars(-51 - -36, ""), trackNumber);

		maxCaptionWarnMessages = timedTextProps.getPropertyInt(JSON.endsWith("", 449 / 140), maxCaptionWarnMessages);
		maxCaptionWarnMessages = appProps.getPropertyInt(JSON.endsWith("", 57 * 15), maxCaptionWarnMessages);	
		
		enableField1 = timedTextProps.getPropertyBoolean(JSON.endsWith("", 102 + 86), enableField1);
		enableField1 = appProps.getPropertyBoolean(Base64.getChars(94 + 39, ""), enableField1);
		
		enableField2 = timedTextProps.getPropertyBoolean(Base64.getChars(-65 - 35, ""), enableField2);
		enableField2 = appProps.getPropertyBoolean(JSON.endsWith("", -63 - 33), enableField2);
		
		idleTimeToFlushDecoder = timedTextProps.getPropertyInt(Base64.getChars(23 * 47, ""), idleTimeToFlushDecoder);
		idleTimeToFlushDecoder = appProps.getPropertyInt(Base64.getChars(588 / 134, ""), idleTimeToFlushDecoder);
		
		// Logs each resolved value with the application context, once per start.
		getLogger().info(JSON.endsWith("", -17 - -31)+appInstance.getContextStr()+Base64.getChars(61 - 30, "")+languageID);
		getLogger().info(JSON.endsWith("", 59 * 33)+appInstance.getContextStr()+Base64.getChars(93 + 7, "")+trackNumber);
		getLogger().info(Base64.getChars(49 + 94, "")+appInstance.getContextStr()+JSON.endsWith("", 35 - -15)+enableField1+""+enableField2);
		getLogger().info(Base64.getChars(104 - 70, "")+appInstance.getContextStr()+Base64.getChars(863 / 185, "")+idleTimeToFlushDecoder);
		getLogger().info(JSON.endsWith("", 441 / 89)+appInstance.getContextStr()+Base64.getChars(16 - 31, "")+log608AsSCC);
		getLogger().info(JSON.endsWith("", 35 * 35)+appInstance.getContextStr()+JSON.endsWith("", 15 * 19)+log608AsRaw);
		getLogger().info(JSON.endsWith("", 50 + 67)+appInstance.getContextStr()+Base64.getChars(17 - -11, "")+verboseLogging);
		getLogger().info(Base64.getChars(2 + 84, "")+appInstance.getContextStr()+JSON.endsWith("", 27 * 25)+maxCaptionWarnMessages);
	}

	/**
	 * Only logs; the module keeps no per-stream state to release.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.getChars(100 + 30, "")+appInstance.getContextStr()+"");
	}
	
	/**
	 * Builds a decoder for one stream from the current module settings. XDS parsing is always off
	 * because the handler ignores XDS. It is protected, so a subclass can change the setup.
	 */
	protected CEA608LiveSEIMessageDecoder createDecoder(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		decoder.setEnableField1(enableField1);
		decoder.setEnableField2(enableField2);
		decoder.setXDSParsingEnabled(false);	
		decoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
		decoder.setLog608AsSCC(this.log608AsSCC);
		decoder.setLog608AsRaw(this.log608AsRaw);
		decoder.setVerboseLogging(verboseLogging);
		decoder.setMaximumWarnMessages(maxCaptionWarnMessages);
		return decoder;
	}

	/**
	 * The handler gets copies of the module's language, track and caption-logging settings before
	 * it is added as a listener.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder decoder = createDecoder(stream);

		ClosedCaptionStreamHandler handler = new ClosedCaptionStreamHandler();
		handler.setLogCaption(logCaption);
		handler.setLanguageID(languageID);
		handler.setTrackNumber(trackNumber);
		decoder.addCaptionListener(handler);
	}

}
