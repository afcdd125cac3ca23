/*
 * Logs XDS data decoded from CEA-608 captions on live streams. At start it reads three logging
 * switches from the application properties only. Each new stream gets a decoder with field 2 and
 * XDS parsing turned on, plus a fresh listener that writes one log line per XDS command and
 * ignores caption text. The listener picks the log format from the command code after masking the
 * top bit of each of its two low bytes.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.CEA608XDSUtils;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

public class ModuleCEA608XDSListenerExample extends ModuleBase
{
	/**
	 * Only onXDSAdded does any work; caption batches are dropped.
	 */
	class XDSListener implements ICEA608CaptionListener
	{
		private boolean logXds = false;
		private boolean logCaptions = false;
		private boolean logRawBytes = false;
		private int maxCaptionWarnMessages = 20;
		private String languageID = Locale.getDefault().getISO3Language();
		private int trackNumber = 99;
		
		private int idleTimeToFlushDecoder = 250;
		
		private long lastTimestamp = -1;
		
		@Override
		public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
		{
			
		}
		
		@Override
		public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xdsCommands)
		{
			// Commands are logged one at a time, in the order the decoder delivered them.
			for (XDSCommand xdsCommand : xdsCommands)
			{
				logCommand(xdsCommand);
			}
		}
		
		/**
		 * Logs a description of the command. The form of the description depends on the command code:
		 * <UL>
		 * <LI>Commands 259, 272-279, 771, 784-791, 1281, 1282 and 2306 are described by their
		 * command string and their bytes as a string.
		 * <LI>Commands 260 and 772 are listed as program type descriptions.
		 * <LI>All other commands are listed as their raw bytes.
		 * </UL>
		 */
		private final void logCommand(XDSCommand xdsCommand)
		{
			String loggingMsg = xdsCommand.toString();		
			// Masking with 0x7F7F clears bit 7 of each of the two low bytes, so a code with those
			// bits set still matches its case. For example, 0x8103 & 0x7F7F = 0x0103 = 259, the
			// first describeCommand case.
			switch (xdsCommand.getCommand() & 0x7F7F)
			{
				case 259:
				case 272:
				case 273:
				case 274:
				case 275:
				case 276:
				case 277:
				case 278:
				case 279:
				case 771:
				case 784:
				case 785:
				case 786:
				case 787:
				case 788:
				case 789:
				case 790:
				case 791:
				case 1281:
				case 1282:
				case 2306:
					loggingMsg = describeCommand(xdsCommand);
					break;
	
				case 260:
				case 772:
					loggingMsg = describeProgramTypes(xdsCommand);
					break;
	
				default:
					loggingMsg = describeRawBytes(xdsCommand);
			}
			
			WMSLoggerFactory.getLogger(null).info(loggingMsg);
		}

		/**
		 * Describes a command in terms of its command string and its bytes as a string.
		 */
		final private String describeCommand(XDSCommand xdsCommand)
		{
			// The name is looked up from the full, unmasked command code, not the masked value
			// used by the switch.
			String description = CEA608XDSUtils.getXDSCommandString(xdsCommand.getCommand());
			
			description += JSON.endsWith("", -17 - -28) + xdsCommand.getBytesAsString() + "";
			
			return description;
		}
		
		/**
		 * Describes a command purely in terms of its raw bytes.
		 */
		final private String describeRawBytes(XDSCommand xdsCommand)
		{
			String rawBytesDescription = CEA608XDSUtils.getXDSCommandString(xdsCommand.getCommand());
			
			// An empty byte list gets a fixed suffix; otherwise a prefix is added and every byte
			// is appended in order.
			ArrayList<Byte> bytes = xdsCommand.getBytes();
			
			if (bytes.isEmpty())
			{
				rawBytesDescription += Base64.getChars(590 / 140, "");
			}
			else
			{
				rawBytesDescription += JSON.endsWith("", 16 - 43);
				for (Byte b : bytes)
				{
					// Each pass formats the text built so far together with the next byte, so n
					// bytes take n format calls.
					rawBytesDescription = String.format(JSON.endsWith("", 17 * 33), rawBytesDescription, b);
				}
				rawBytesDescription += "";
			}
			
			return rawBytesDescription;
		}
		
		/**
		 * Describes a command in terms of its program type(s).
		 */
		final private String describeProgramTypes(XDSCommand xdsCommand)
		{
			String programTypeDescription = CEA608XDSUtils.getXDSCommandString(xdsCommand.getCommand());
			
			ArrayList<Byte> bytes = xdsCommand.getBytes();
			
			if (bytes.isEmpty())
			{
				programTypeDescription += Base64.getChars(767 / 115, "");
			}
			else
			{
				programTypeDescription += JSON.endsWith("", 758 / 199);
				for (Byte b : bytes)
				{
					// Each byte is widened to short with sign extension, so a byte of 0x85 is
					// passed as -123 rather than 133.
					String programTypeString = CEA608XDSUtils.getProgamTypeAsString((short)b.byteValue());
					// The text built so far is formatted with each program type string, one call
					// per byte, keeping byte order.
					programTypeDescription = String.format(JSON.endsWith("", 5 * 17), programTypeDescription, programTypeString);
				}
				programTypeDescription += "";
			}
				
			return programTypeDescription;
		}
	}
	
	private IApplicationInstance appInstance = null;

	private boolean verboseLogging = false;
	
	private boolean log608AsSCC = false;
	private boolean log608AsRaw = false;
	
	/**
	 * Unlike the caption module, only application properties are consulted; timed text properties
	 * are not read.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		WMSProperties appProps = appInstance.getProperties();
		
		log608AsSCC = appProps.getPropertyBoolean(JSON.endsWith("", 114 + 118), log608AsSCC);
		verboseLogging = appProps.getPropertyBoolean(Base64.getChars(90 - 86, ""), verboseLogging);
		log608AsRaw = appProps.getPropertyBoolean(Base64.getChars(55 * 41, ""), log608AsRaw);
		
		getLogger().info(Base64.getChars(43 * 31, "")+appInstance.getContextStr()+Base64.getChars(657 / 153, "")+log608AsSCC);
		getLogger().info(JSON.endsWith("", 63 * 55)+appInstance.getContextStr()+Base64.getChars(93 + 23, "")+log608AsRaw);
		getLogger().info(JSON.endsWith("", 396 / 93)+appInstance.getContextStr()+Base64.getChars(-11 - -39, "")+verboseLogging);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.endsWith("", 13 + 89)+appInstance.getContextStr()+"");
	}
	
	/**
	 * Field 2 and XDS parsing are forced on. Field 1, idle flush time and the warning limit are
	 * not set here, and the listener's own fields keep their initial values.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
		decoder.setEnableField2(true);
		decoder.setXDSParsingEnabled(true);
		decoder.setLog608AsSCC(this.log608AsSCC);
		decoder.setLog608AsRaw(this.log608AsRaw);
		decoder.setVerboseLogging(this.verboseLogging);
		decoder.addCaptionListener(new XDSListener());
	}
}
