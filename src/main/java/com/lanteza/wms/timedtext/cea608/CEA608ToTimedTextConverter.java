/*
 * Turns a stream of CEA-608 byte pairs into timed caption entries and, optionally, XDS commands.
 * The outer converter owns two single-field converters, one per field, and forwards each
 * TimedTextCEA608 batch to those whose field is enabled; each inner converter keeps only commands
 * of its own field. Inside, parseCommand strips parity and dispatches control codes to handlers
 * that switch a mode value and move, draw into, swap or clear per-channel display and buffer
 * memories. Finished captions are queued as TimedTextEntry objects together with the raw bytes
 * that produced them. Callers drain them with getPendingCaptions or getPendingXDSData, and call
 * flush to force out text still held in memory.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Serves as its own default ICEA608TimedTextParserErrorHandler, so warnings from the inner
 * converters are logged unless setParserErrorHandler installs another handler.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler 
{
	private static final Class<CEA608ToTimedTextConverter> loggerClass=CEA608ToTimedTextConverter.class;
	
	/**
	 * Indexed by field number, 0 and 1; both are built in the constructor and never replaced.
	 */
	private CEA608ToTimedTextSingleFieldConverter[] singleFieldConverters;
	private ICEA608TimedTextParserErrorHandler errorHandler = this;

	private boolean warningsEnabled = true;
	private boolean errorsEnabled = true;
	private boolean verboseParsing = false;
	protected String contextStr="";
	private boolean skipParityWarnings = false;
	/**
	 * Indexed by field. processNext only reads entries 0 and 1, and both accessors refuse any
	 * index above singleFieldConverters.length-1, so these methods never reach the last two
	 * entries.
	 */
	private boolean[] fieldEnabled = new boolean[]{true, true, false, false};
	
	public CEA608ToTimedTextConverter()
	{
		singleFieldConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		singleFieldConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short)0, this);
		singleFieldConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short)1, this);
	}

	/**
	 * Out-of-range fields are ignored silently; for example setFieldEnabled(2, true) returns
	 * without change because 2 > 1.
	 */
	public void setFieldEnabled(short field, boolean enabled)
	{
		if(field<0 || field>singleFieldConverters.length-1)
			return;
		fieldEnabled[field] = enabled;
	}
	
	/**
	 * Returns false for any field outside 0..1 rather than throwing.
	 */
	public boolean isFieldEnabled(short field)
	{
		if(field<0 || field>singleFieldConverters.length-1)
			return false;
		return fieldEnabled[field];
	}
	
	/**
	 * Enable parsing of XDS commands
	 */
	public void setXDSParsingEnabled(boolean xdsParsingEnabled)
	{
		// only enable XDS parsing on field 2
		singleFieldConverters[1].setXDSParsingEnabled(xdsParsingEnabled);
	}
	
	/**
	 * Return true is XDS parsing is enabled for field 2
	 */
	public boolean isXDSParsingEnabled()
	{
		// Only field 1's converter is consulted, because the setter above is the only place this
		// class sets the flag and it touches field 1 alone.
		return singleFieldConverters[1].isXDSParsingEnabled();
	}

	public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
	{
		return errorHandler;
	}
	
	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler errorHandler)
	{
		this.errorHandler = errorHandler;
	}
	
	public boolean isDebugVerboseParsing() {
		return verboseParsing;
	}

	/**
	 * The inner converters read their own copy of this flag, which is why it is pushed down to
	 * both of them here.
	 */
	public void setDebugVerboseParsing(boolean verboseParsing) {
		this.verboseParsing = verboseParsing;
		singleFieldConverters[0].setDebugVerboseParsing(verboseParsing);
		singleFieldConverters[1].setDebugVerboseParsing(verboseParsing);
	}
		
	public boolean isSkipParityWarnings() {
		return skipParityWarnings;
	}
	/**
	 * As with verbose parsing, each field converter keeps its own copy, which verifyParity reads.
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings)
	{
		this.skipParityWarnings = skipParityWarnings; 
		singleFieldConverters[0].setSkipParityWarnings(skipParityWarnings);
		singleFieldConverters[1].setSkipParityWarnings(skipParityWarnings);
	}
	
	/**
	 * Both enabled converters receive the same batch, and each one skips commands of the other
	 * field. Disabling a field drops its commands without affecting the other field.
	 */
	public void processNext(TimedTextCEA608 data)
	{
		if(fieldEnabled[0])
			singleFieldConverters[0].processNext(data);
		if(fieldEnabled[1])
			singleFieldConverters[1].processNext(data);
	}
	
	/**
	 * Both fields are flushed whatever fieldEnabled says.
	 */
	public void flush()
	{		
		singleFieldConverters[0].flush();
		singleFieldConverters[1].flush();
	}


	/**
	 * Locks this converter, and inside each field's check that field's pendingCaptions list.
	 */
	public boolean hasPendingCaption()
	{
		synchronized(this)
		{
			return singleFieldConverters[0].hasPendingCaption() || 
					singleFieldConverters[1].hasPendingCaption();
		}
	}

	/**
	 * Retrieves a list of entries decoded from CEA608 bytes
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		// Entries from field 0 come before those of field 1. When nothing is queued the result is
		// an empty list, never null.
		ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
		
		if(hasPendingCaption())
		{
			synchronized(this)
			{
				list.addAll(singleFieldConverters[0].getPendingCaptions());
				list.addAll(singleFieldConverters[1].getPendingCaptions());
			}
		}	
		
		return list;
	}	

	/**
	 * Same locking pattern as hasPendingCaption, applied to the XDS queues.
	 */
	public boolean hasPendingXDSData()
	{
		synchronized(this)
		{
			return singleFieldConverters[0].hasPendingXDSData() || 
					singleFieldConverters[1].hasPendingXDSData();
		}
	}	
	
	public ArrayList<XDSCommand> getPendingXDSData()
	{
		// Commands from field 0 come first. Only field 1 can have XDS parsing switched on through
		// this class.
		ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
		
		if(hasPendingXDSData())
		{
			synchronized(this)
			{
				list.addAll(singleFieldConverters[0].getPendingXDSData());
				list.addAll(singleFieldConverters[1].getPendingXDSData());
			}
		}	
		
		return list;
	}	
	
	/**
	 * Called by the inner converters after their one-shot filter has passed. A null handler drops
	 * the message.
	 */
	public void notifyParserWarning(String warning)
	{
		if(errorHandler!=null)
			errorHandler.handleParserWarning(this, warning);
	}
	
	public void notifyParserError(String error)
	{
		if(errorHandler!=null)
			errorHandler.handleParserError(this, error);
	}
	
	/**
	 * Default handling: the message is prefixed with contextStr and logged at warn level, provided
	 * warnings are enabled.
	 */
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String warning)
	{
		if(warningsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+warning);
	}
	
	/**
	 * Errors are logged at warn level too, with the same contextStr prefix.
	 */
	public void handleParserError(CEA608ToTimedTextConverter converter, String error)
	{
		if(errorsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr+error);
	}
	
	/**
	 * Per-field state machine. It holds two display memories and two buffer memories indexed by
	 * caption channel 0 or 1, together with the current mode, the time window of the caption being
	 * built, the raw bytes since the last emitted entry and the XDS collection state.
	 */
	class CEA608ToTimedTextSingleFieldConverter
	{
		private CEA608ToTimedTextConverter converter;
		private short field;
		private boolean debugVerbose = false;
		private boolean skipParityWarnings = false;

		/**
		 * Fills both channel slots of each memory array; later code indexes them directly by
		 * channel.
		 */
		public CEA608ToTimedTextSingleFieldConverter(short field, CEA608ToTimedTextConverter converter)
		{
			this.converter = converter;
			this.field = field;
			displayMemories = new CEA608DisplayMemory[2];
			displayMemories[0] = new CEA608DisplayMemory((short)0, this);
			displayMemories[1] = new CEA608DisplayMemory((short)1, this);
			bufferMemories = new CEA608DisplayMemory[2];
			bufferMemories[0] = new CEA608DisplayMemory((short)0, this);
			bufferMemories[1] = new CEA608DisplayMemory((short)1, this);
		}
		
		public void setXDSParsingEnabled(boolean xdsParsingEnabled)
		{
			this.xdsParsingEnabled = xdsParsingEnabled;
		}
		
		public boolean isXDSParsingEnabled()
		{
			return xdsParsingEnabled;
		}
		
		public boolean isDebugVerboseParsing() {
			return debugVerbose;
		}

		public void setDebugVerboseParsing(boolean verboseParsing) {
			this.debugVerbose = verboseParsing;
		}
		
		public boolean isSkipParityWarnings() {
			return skipParityWarnings;
		}
		public void setSkipParityWarnings(boolean skipParityWarnings)
		{
			this.skipParityWarnings = skipParityWarnings; 
		}
		
		/**
		 * Every command in a batch gets the batch's start time, so currentTime only advances
		 * between batches. currentStartTime is -1 at first and after an EOC; here it takes the
		 * first batch time seen so that the next caption has a start.
		 */
		public void processNext(TimedTextCEA608 data) 
		{
			currentTime = data.getStartTime();
			if(currentStartTime == -1)
				currentStartTime = currentTime;
	
			Iterator<CEA608Command> iter = java.util.Arrays.asList(data.ccCommands).iterator();
			while(iter.hasNext())
			{
				CEA608Command command = iter.next();
				// Commands of the other field are handled by the other instance.
				if(command.field!=field)
					continue;
				parseCommand(command);
			}
		}
		
		/**
		 * In roll-up modes, each channel whose buffer memory holds text is emitted directly.
		 * Otherwise a synthetic EOC is built from CONTROLCODES_EOC at the channel's index; it
		 * swaps the memories and, in mode 1, queues the text. Pending raw bytes are then discarded
		 * so they do not ride on the next caption.
		 */
		public void flush() {

			if(isRollUpMode())
			{
				if(bufferMemories[0] != null && bufferMemories[0].hasCharacters())
					emitCaption((short)0);
				if(bufferMemories[1] != null && bufferMemories[1].hasCharacters())
					emitCaption((short)1);
			}
			else
			{
				if(displayMemories[0] != null && displayMemories[0].hasCharacters())
					handleControlCodeEOC(new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
				if(displayMemories[1] != null && displayMemories[1].hasCharacters())
					handleControlCodeEOC(new CEA608Command(field, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
			}
			
			pendingBytes.clear();
		}
		
		/**
		 * Reads under the list's monitor so the answer agrees with concurrent addEntry calls.
		 */
		public boolean hasPendingCaption()
		{
			synchronized(pendingCaptions)
			{
				if(pendingCaptions != null)
					return !pendingCaptions.isEmpty();
			}
			return false;
		}
		
		/**
		 * The copy and the clear happen under one lock. An entry added at the same time lands
		 * either in this result or in the next call's result.
		 */
		public ArrayList<TimedTextEntry> getPendingCaptions()
		{
			ArrayList<TimedTextEntry> list = new ArrayList<TimedTextEntry>();
			
			if(hasPendingCaption())
			{
				synchronized(pendingCaptions)
				{
					list.addAll(pendingCaptions);
					pendingCaptions.clear();
				}
			}
			
			return list;
		}

		/**
		 * Same locking as hasPendingCaption, on the XDS queue.
		 */
		public boolean hasPendingXDSData()
		{
			synchronized(pendingXDSCommands)
			{
				if(pendingXDSCommands != null)
					return !pendingXDSCommands.isEmpty();
			}
			return false;
		}

		public ArrayList<XDSCommand> getPendingXDSData()
		{
			ArrayList<XDSCommand> list = new ArrayList<XDSCommand>();
			
			if(hasPendingXDSData())
			{
				synchronized(pendingXDSCommands)
				{
					list.addAll(pendingXDSCommands);
					pendingXDSCommands.clear();
				}
			}
			
			return list;
		}

		/**
		 * Returns false only when parity fails; every other pair returns true, whether it was
		 * handled or not. The order of checks matters: XDS pairs (first byte 0x01..0x0F) come
		 * before control codes (0x10..0x1F), which come before payload collection in mode 8, which
		 * comes before null padding and character drawing.
		 */
		protected boolean parseCommand(CEA608Command command) 
		{
			short cmdBytes = command.command;
			short field = command.field;
			
			// A pair that fails parity is dropped before its bytes are recorded, so it is missing
			// from the entry's raw data.
			if(!verifyParity(command))
				return false;
			
			// Masking with 0x7F strips each byte's parity bit. For example, command 0x9420 gives
			// cBit2 0x14 and cBit1 0x20.
			byte cBit2 = (byte)((cmdBytes & 0x7F00) >> 8);
			byte cBit1 = (byte)(cmdBytes & 0x007F);
			
			// Bytes are recorded before dispatch, so duplicates and unhandled codes also end up in
			// the raw data of the next emitted entry.
			pendingBytes.add(Byte.valueOf(cBit2));
			pendingBytes.add(Byte.valueOf(cBit1));

			// XDS pairs bypass the duplicate check below, so every repeated XDS pair is processed.
			if(isXDSControlPair(cBit2, cBit1))
			{
				if(!parseXDSControlCode(command))
				{
					String xdsWarning = Base64.getChars(40+82, "");
					notifyParserWarning(String.format(xdsWarning, command));
				}
				return true;
			}

			if(isControlCode(cBit2))
			{
				// Ignore the command if it was already processed and is not XDS 
				if(cmdBytes==lastCommand)
				{
					// Control codes may arrive twice in a row. The second identical copy is
					// skipped and lastCommand is reset, so a third copy runs again. For example,
					// 0x142C sent three times runs the first and third copies. The comparison uses
					// the bytes with parity bits still set.
					lastCommand = 0;
					return true;
				}
				
				// Set before dispatch. The draw, tab and backspace helpers and the TR and RTD
				// handlers read this field rather than the command.
				ccChannel = command.getCCChannel();

				lastCommand = cmdBytes;

				// The first parser that claims the pair wins. Midrow runs before the
				// extended-character parser, so a first byte of 0x11 or 0x19 with a second byte of
				// 0x20..0x2F is taken as midrow.
				if(parseMiscControl(command))
					return true;
				if(parsePreambleControl(command))
					return true;
				if(parseMidrowControl(command))
					return true;				
				if(parseExtendedCharacterControl(command))
					return true;
				if(parseNorpakControl(command))
					return true;
				if(parseControlCode(command))
					return true;
				
				// Reached only for control codes that no parser claimed. An error is reported and
				// nothing is drawn.
				handleUnhandledCommand(command);
				return true; // control codes are not drawn on the screen
			}
			else if(mode==8)
			{
				// In mode 8, which starts once an XDS start or continue pair is accepted,
				// non-control pairs are XDS payload, not caption text.
				appendXDSBytes(command, cBit2, cBit1);
				return true;
			}
			else if(cBit2 == 0 && cBit1 == 0)
			{
				// Padding leaves lastCommand untouched, so a control code repeated after a null
				// pair is still skipped as a duplicate.
				handleExtendedNullPadding(command);
				return true;
			}

			// Any printable pair clears lastCommand, so a control code repeated after text is
			// processed again.
			lastCommand = 0;
			drawCharacterPair(command, cBit2, cBit1);
			return true;

		}
		
		/**
		 * Drawing happens inside decodeCharacter through handleCharacter. ch1 and ch2 are kept
		 * only for the verbose log line.
		 */
		private final void drawCharacterPair(CEA608Command command, byte cBit2, byte cBit1)
		{
			Character ch1 = null;
			Character ch2 = null;

			// isIgnoredByte returns false for every byte, so the first byte is always decoded.
			if(!isIgnoredByte(cBit2))
				ch1 = decodeCharacter(command, cBit2);
			// The second byte is decoded after the first, so characters are drawn in transmission
			// order.
			ch2 = decodeCharacter(command, cBit1);

			if(debugVerbose)
				logCommand(command, String.format(JSON.endsWith("", 852/167), (Byte)cBit2, (Byte)cBit1, (ch1 == null ? "" : ch1), (ch2 == null ? "" : ch2)));
		}
		
		/**
		 * Payload is dropped when no XDS command is open. Zero bytes count as padding and are
		 * skipped, so the pair 0x41 0x00 adds only 0x41.
		 */
		private final void appendXDSBytes(CEA608Command command, byte cBit2, byte cBit1)
		{
			if(debugVerbose && xdsParsingEnabled)
				logCommand(command, String.format(JSON.endsWith("", 190/43), (Byte)cBit2, (Byte)cBit1));

			if(currentXDSCommand == null)
				return;
			
			if(cBit2 != 0)
				currentXDSCommand.add(cBit2);
			if(cBit1 != 0)
				currentXDSCommand.add(cBit1);
		}
				
		/**
		 * Bytes below space (0x20) yield null and are not drawn. All others go through
		 * handleCharacter, whose effect depends on the mode.
		 */
		private final Character decodeCharacter(CEA608Command command, byte b)
		{
			Character ch = null;
			if(b < ' ')
				ch = null;
			else if(b > (byte)0x7F)
				ch = null;
			else 
				ch = handleCharacter(command, b);
		
			return ch;
		}
		
		private final boolean isIgnoredByte(byte b)
		{
			return false;
		}

		protected boolean parseXDSControlCode(CEA608Command command) 
		{
			// Reads the parity-stripped bytes from the command itself; any non-null pair is passed
			// on to handleXDSData.
			byte cBit2 = command.getHighByteNoParity();
			byte cBit1 = command.getLowByteNoParity();
			
			if(cBit2 == 0 && cBit1 == 0)
			{
				handleExtendedNullPadding(command);
				return true;
			}
			
			handleXDSData(command, cBit2, cBit1);
			return true;
		}

		protected boolean parseNorpakControl(CEA608Command command) 
		{
			// The 0x77 mask clears bit 0x08, the same bit parseControlCode uses as fIdx, so first
			// bytes 0x17 and 0x1F both match. For example, 0x1F 0x26 masks to 0x17 and is
			// accepted.
			byte cBit2 = (byte)(command.getHighByteNoParity() & 0x77);
			byte cBit1 = command.getLowByteNoParity();
			
			if(cBit2==0x17 && cBit1>=0x24 && cBit1<=0x2a)
			{
				handleNorpakCommand(command);
				return true;
			}
			
			return false;
		}

		protected boolean parseExtendedCharacterControl(CEA608Command command) 
		{
			// With the same 0x77 mask, first bytes 0x19..0x1B match as well, and any second byte
			// is accepted. Because this parser runs after the preamble and midrow parsers, it only
			// sees pairs they did not claim.
			byte cBit2 = (byte)(command.getHighByteNoParity()&0x77);
			byte cBit1 = command.getLowByteNoParity();
			
			if(cBit2==0x11 || 
				cBit2==0x12 || 
				cBit2==0x13)
			{
				handleExtendedCharacter(command, cBit1);
				return true;
			}
			
			return false;
		}

		protected boolean parseMidrowControl(CEA608Command command) 
		{
			boolean retval = false;
			
			byte cBit2 = command.getHighByteNoParity();
			byte cBit1 = command.getLowByteNoParity();
			
			// Only unmasked first bytes 0x11 or 0x19 with a second byte of 0x20..0x2F match. Even
			// second bytes pass underline false and odd ones true. 0x2E and 0x2F keep the default
			// colour and set italic.
			if((cBit2==0x11 || cBit2==0x19) &&
					(cBit1>=0x20 && cBit1<=0x2f))
			{
				String message = "";
				
				switch(cBit1)
				{
				// The long values are colour arguments handed straight to the display memory; the
				// string serves only the debug line.
				case 0x20:
					applyForegroundStyle(command, -1L, false, false, JSON.endsWith("", 194/33));
					retval = true;
					break;
				case 0x21:
					applyForegroundStyle(command, -1L, true, false, Base64.getChars(25-23, ""));
					retval = true;
					break;
				case 0x22:
					applyForegroundStyle(command, -16711936L, false, false, Base64.getChars(19-(-10), ""));
					retval = true;
					break;
				case 0x23:
					applyForegroundStyle(command, -16711936L, true, false, Base64.getChars(45+68, ""));
					retval = true;
					break;
				case 0x24:
					applyForegroundStyle(command, -16776961L, false, false, Base64.getChars(61*59, ""));
					retval = true;
					break;
				case 0x25:
					applyForegroundStyle(command, -16776961L, true, false, JSON.endsWith("", 507/156));
					retval = true;
					break;
				case 0x26:
					applyForegroundStyle(command, -16711681L, false, false, Base64.getChars(59*51, ""));
					retval = true;
					break;
				case 0x27:
					applyForegroundStyle(command, -16711681L, true, false, Base64.getChars(41-34, ""));
					retval = true;
					break;				
				case 0x28:
					applyForegroundStyle(command, -65536L, false, false, Base64.getChars(13-(-13), ""));
					retval = true;
					break;
				case 0x29:
					applyForegroundStyle(command, -65536L, true, false, JSON.endsWith("", 57*39));
					retval = true;
					break;
				case 0x2a:
					applyForegroundStyle(command, -256L, false, false, Base64.getChars(-26-(-5), ""));
					retval = true;
					break;
				case 0x2b:
					applyForegroundStyle(command, -256L, true, false, Base64.getChars(1038/236, ""));
					retval = true;
					break;
				case 0x2c:
					applyForegroundStyle(command, -65281L, false, false, Base64.getChars(11*49, ""));
					retval = true;
					break;
				case 0x2d:
					applyForegroundStyle(command, -65281L, true, false, JSON.endsWith("", 9*35));
					retval = true;
					break;
				case 0x2e:
					applyDefaultForeground(command, false, true, JSON.endsWith("", 101+22));
					retval = true;
					break;
				case 0x2f:
					applyDefaultForeground(command, true, true, Base64.getChars(19*61, ""));
					retval = true;
					break;
				
				}
			}
			
			return retval; 
		}
		
		/**
		 * Styles the display memory even in roll-up modes, where characters themselves go to the
		 * buffer memory. Every caller shown passes italic false.
		 */
		private final void applyForegroundStyle(CEA608Command command, long color, boolean underline, boolean italic, String colorStr)
		{
			String debugMessage = String.format(Base64.getChars(31+8, ""), colorStr, Long.valueOf(color));
			if(debugVerbose)
				logCommand(command, debugMessage);

			short ccChannel = command.getCCChannel();
			displayMemories[ccChannel].handleForegroundControl(color, underline, italic);			
		}
		
		/**
		 * Uses colour -1L, the same value that case 0x20 passes.
		 */
		private final void applyDefaultForeground(CEA608Command command, boolean underline, boolean italic, String colorStr)
		{
			if(debugVerbose)
				logCommand(command, colorStr);

			short ccChannel = command.getCCChannel();
			displayMemories[ccChannel].handleForegroundControl(-1L, underline, italic);			
		}		

		protected boolean parseMiscControl(CEA608Command command)
		{
			byte cBit2 = command.getHighByteNoParity();
			byte cBit1 = command.getLowByteNoParity();
			
			// check non-status or attribute changing miscellaneous commands
			if(!( 
					((cBit2==0x14 || cBit2==0x15 || cBit2==0x1c || cBit2==0x1d) && (cBit1>=0x20 && cBit1<=0x2f)) ||
					((cBit2==0x17 || cBit2==0x1f) && (cBit1>=0x21 && cBit1<=0x23)) 
				))
				return false;
			
			if((cBit2==0x17||cBit2==0x1f) && 
					(cBit1>=0x21 && cBit1<=0x23))
			{
				switch(cBit1)
				{
				case 0x21:
					handleControlCodeTO1(command);
					return true;
					
				case 0x22:
					handleControlCodeTO2(command);
					return true;
					
				case 0x23:
					handleControlCodeTO3(command);
					return true;
					
				}
				
				return false;
			}
			
			// Here only the second byte picks the handler. For example, 0x14 0x2F and 0x1C 0x2F
			// both reach handleControlCodeEOC.
			switch(cBit1)
			{
			case 0x20:
				handleControlCodeRCL(command);
				return true;

			case 0x21:
				handleControlCodeBS(command);
				return true;

			case 0x22:
				handleControlCodeAOF(command);
				return true;
				
			case 0x23:
				handleControlCodeAON(command);
				return true;
				
			case 0x24:
				handleControlCodeDER(command);
				return true;
				
			case 0x25:
				handleControlCodeRU2(command);
				return true;
				
			case 0x26:
				handleControlCodeRU3(command);
				return true;
				
			case 0x27:
				handleControlCodeRU4(command);
				return true;
				
			case 0x28:
				handleControlCodeFON(command);
				return true;
				
			case 0x29:
				handleControlCodeRDC(command);
				return true;
				
			case 0x2a:
				handleControlCodeTR(command);
				return true;
				
			case 0x2b:
				handleControlCodeRTD(command);
				return true;
				
			case 0x2c:
				handleControlCodeEDM(command);
				return true;
				
			case 0x2d:
				handleControlCodeCR(command);
				return true;
				
			case 0x2e:
				handleControlCodeENM(command);
				return true;
				
			case 0x2f:
				handleControlCodeEOC(command);
				return true;				
			}

			return false;
		}

		/**
		 * Parity is not checked in modes 7 and 8 for fields 0 and 1, or when skipParityWarnings is
		 * set; in those cases every pair passes. A failed check is reported, subject to the
		 * one-shot filter, and also makes parseCommand drop the pair.
		 */
		protected boolean verifyParity(CEA608Command command) 
		{
			short field = command.field;
			if((field<=1 && mode==7) || (field<=1 && mode==8) || skipParityWarnings)
				return true;
			
			boolean bParity = ClosedCaptionCEA608Utils.checkParity(command.command);
					
			if(!bParity)
				notifyParserWarning(String.format(Base64.getChars(695/141, ""), command));
			
			return bParity;
		}
		
		/**
		 * Besides queueing the entry, moves currentStartTime to now so the next caption starts
		 * where this one was queued.
		 */
		private final void addEntry(TimedTextEntry entry)
		{
			synchronized(pendingCaptions)
			{
				pendingCaptions.add(entry);
			}
			
			currentStartTime = currentTime; 
		}
		
		/**
		 * Each matched code sets a background colour on the channel's display memory, except FA
		 * and FAU, which set the foreground instead. The int and long values are colour arguments
		 * passed on unchanged.
		 */
		protected boolean parseControlCode(CEA608Command command)
		{
			boolean retval = false;

			short cmdBytes = command.getCommandNoParity();
			byte cBit2 = command.getHighByteNoParity();
			byte cBit1 = command.getLowByteNoParity();
			
			// fIdx is bit 0x08 of the first byte and chooses which of the two codes in each
			// CONTROLCODES_ table is compared. For example, first byte 0x1F gives 1 and 0x17 gives
			// 0.
			int fIdx = (cBit2&0x08)>>3;
			
			String debugMessage = Base64.getChars(1062/227, "");
				debugMessage = "";
				if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BWO[fIdx])
				{
					debugMessage = JSON.endsWith("", 3*43);
					handleBackgroundControlCode(command, -1, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BWS[fIdx])
				{
					debugMessage = JSON.endsWith("", 55*35);
					handleBackgroundControlCode(command, -1996488705, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BGO[fIdx])
				{
					debugMessage = Base64.getChars(49-(-19), "");
					handleBackgroundControlCode(command, -16711936, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BGS[fIdx])
				{
					debugMessage = JSON.endsWith("", 42-(-64));
					handleBackgroundControlCode(command, -2013200640, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BBO[fIdx])
				{
					debugMessage = Base64.getChars((-11)-32, "");
					handleBackgroundControlCode(command, -16776961, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BBS[fIdx])
				{
					debugMessage = JSON.endsWith("", 50+48);
					handleBackgroundControlCode(command, -2013265665, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BCO[fIdx])
				{
					debugMessage = Base64.getChars(49*53, "");
					handleBackgroundControlCode(command, -16711681, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BCS[fIdx])
				{
					debugMessage = JSON.endsWith("", 50+51);
					handleBackgroundControlCode(command, -2013200385, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BRO[fIdx])
				{
					debugMessage = Base64.getChars((-1)-33, "");
					handleBackgroundControlCode(command, -65536, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BRS[fIdx])
				{
					debugMessage = JSON.endsWith("", 10+61);
					handleBackgroundControlCode(command, -1996554240, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BYO[fIdx])
				{
					debugMessage = JSON.endsWith("", 53*11);
					handleBackgroundControlCode(command, -256, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BYS[fIdx])
				{
					debugMessage = JSON.endsWith("", 811/202);
					handleBackgroundControlCode(command, -1996488960, debugMessage);
					retval = true;
				}				
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BMO[fIdx])
				{
					debugMessage = Base64.getChars(36-(-22), "");
					handleBackgroundControlCode(command, -65281, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BMS[fIdx])
				{
					debugMessage = JSON.endsWith("", (-32)-(-52));
					handleBackgroundControlCode(command, -1996553985, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BAO[fIdx])
				{
					debugMessage = JSON.endsWith("", 21*31);
					handleBackgroundControlCode(command, -16777216, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BAS[fIdx])
				{
					debugMessage = JSON.endsWith("", (-38)-(-16));
					handleBackgroundControlCode(command, -2013265920, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_BT[fIdx])
				{
					debugMessage = Base64.getChars((-47)-(-55), "");
					handleBackgroundControlCode(command, 16777215, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_FA[fIdx])
				{
					debugMessage = Base64.getChars(90+24, "");
					applyForegroundColor(command, -16777216L, false, debugMessage);
					retval = true;
				}
				else if(cmdBytes==ClosedCaptionCEA608Utils.CONTROLCODES_FAU[fIdx])
				{
					debugMessage = JSON.endsWith("", 245/58);
					applyForegroundColor(command, -16777216L, true, debugMessage);
					// FAU sets the same underlined foreground twice: once through
					// applyForegroundColor and once through handleControlCodeFAU.
					handleControlCodeFAU(command);
					retval = true;
					
					debugMessage = JSON.endsWith("", 59*43);
				}
				else
				{
					// An unmatched pair clears lastCommand, so if the same unknown code arrives
					// again it is reported again instead of being skipped as a duplicate.
					lastCommand = 0;
				}
			
			return retval;
		}
 
		protected boolean parsePreambleControl(CEA608Command command)
		{
			// A null result means the pair is not a preamble, and parseCommand goes on to the next
			// parser.
			PreambleAddressCode pCode = PreambleAddressCode.getPreambleAddressCode(command);
			if(pCode==null)
				return false;
			handlePreambleControl(command, pCode);
			return true;
		}
		
		
		private final boolean isControlCode(byte b)
		{
			// Inclusive range 0x10..0x1F, checked on the parity-stripped first byte.
			return b>=(byte)0x10 && b<=(byte)0x1F;
		}
		
		private final boolean isXDSControlPair(byte cBit2, byte cBit1)
		{
			// Only the first byte matters: 0x01..0x0F marks an XDS pair whatever the second byte
			// is.
			return cBit2>=(byte)0x01 && cBit2<=(byte)0x0F;			
		}
		
		protected void handleUnhandledCommand(CEA608Command command)
		{
			// Goes through the one-shot filter, so only the first unhandled code after a mode
			// change is reported.
			String unhandledCommandError = JSON.endsWith("", 39+29);
			notifyParserError(String.format(unhandledCommandError, command));
		}
		
		/**
		 * Padding needs no action; this protected method is a hook that does nothing here.
		 */
		protected void handleExtendedNullPadding(CEA608Command command)
		{
		}
		
		protected void handleControlCodeFAU(CEA608Command command) 
		{
			String message = Base64.getChars(-42-30, "");
			if(debugVerbose)
				logCommand(command, message);			

			short channel = command.getCCChannel();
			displayMemories[channel].handleForegroundControl(-16777216L, true, false);			
		}
		
		/**
		 * The background always goes to the display memory of the command's channel, whatever the
		 * mode.
		 */
		protected void handleBackgroundControlCode(CEA608Command command, int bgColor, String message)
		{
			String debugMessage = String.format(Base64.getChars(27*21, ""), message, Integer.valueOf(bgColor));
			if(debugVerbose)
				logCommand(command, debugMessage);			

			short channel = command.getCCChannel();
			displayMemories[channel].handleBackgroundControl(bgColor);
		}
			
		/**
		 * Like applyForegroundStyle, this targets the display memory and never sets italic.
		 */
		private final void applyForegroundColor(CEA608Command command, long color, boolean underline, String colorStr)
		{
			String debugMessage = String.format(Base64.getChars(107+9, ""), colorStr, Long.valueOf(color));
			if(debugVerbose)
				logCommand(command, debugMessage);			
			
			short channel = command.getCCChannel();
			displayMemories[channel].handleForegroundControl(color, underline, false);			
		}
			
		/**
		 * Tab handling goes through handleTab2, which picks the buffer or display memory by mode,
		 * as character drawing does.
		 */
		protected void handleControlCodeTO3(CEA608Command command) 
		{ 
			String message = JSON.endsWith("", 108-63); 
			if(debugVerbose)
				logCommand(command, message);			
			
			handleTab2(command, 3);
		}
		
		protected void handleControlCodeTO2(CEA608Command command) 
		{ 
			String message = JSON.endsWith("", (-13)-23); 
			if(debugVerbose)
				logCommand(command, message);			
			
			handleTab2(command, 2);
		}

		
		protected void handleControlCodeTO1(CEA608Command command) 
		{ 
			String message = Base64.getChars(47*27, "");
			if(debugVerbose)
				logCommand(command, message);			
			
			handleTab2(command, 1);
		}

		/**
		 * Commit step. In non-roll-up modes text is composed in the display memory; the swap moves
		 * it into bufferMemories[channel], and the entry is read from there. In mode 1 it is
		 * queued with start and end both at currentTime, together with the raw bytes and any known
		 * row and column bounds. Afterwards the mode is 1 and currentStartTime stays -1 until the
		 * next batch.
		 */
		protected void handleControlCodeEOC(CEA608Command command)
		{ 
			String message = JSON.endsWith("", 37*43);
			if(debugVerbose)
				logCommand(command, message);			
			
			short channel = command.getCCChannel();

			// Roll-up text is emitted before the swap, which would otherwise move a different
			// memory into the buffer slot.
			if(isRollUpMode())
				emitCaption(command.getCCChannel());
				
			CEA608DisplayMemory fRef = displayMemories[channel];
			displayMemories[channel] = bufferMemories[channel];
			bufferMemories[channel] = fRef;
			
			// Only mode 1 queues the swapped text. For example, in mode 3 the roll-up text is
			// emitted above, no entry is added here, and the mode then becomes 1.
			if(mode==1)
			{
				String pCaption = bufferMemories[channel].getCaption();
				if(pCaption==null)
					pCaption = "";
				TimedTextEntry entry = new TimedTextEntry(currentTime, currentTime, pCaption, TimedTextEntry.BINARY_TYPE_CEA608, toByteArray(pendingBytes));
				pendingBytes.clear();
				
				// A bound of -1 means unset and is left out of the properties.
				if(bufferMemories[channel].getMinRow()!=-1)
					entry.getProperties().put(JSON.endsWith("", 150/38), bufferMemories[channel].getMinRow());
				if(bufferMemories[channel].getMaxRow()!=-1)
					entry.getProperties().put(Base64.getChars(1152/189, ""),bufferMemories[channel].getMaxRow());
				if(bufferMemories[channel].getMinColumn()!=-1)
					entry.getProperties().put(Base64.getChars(1495/232, ""),bufferMemories[channel].getMinColumn());
				if(bufferMemories[channel].getMaxColumn()!=-1)
					entry.getProperties().put(JSON.endsWith("", 750/152),bufferMemories[channel].getMaxColumn());

				addEntry(entry);
			}
			
			// When already in mode 1 the cursor of the newly swapped display memory is kept;
			// coming from any other mode, resetCursor moves it to row 15.
			if(mode != 1)
				resetCursor(command);
			mode = 1;
			warningReported = false;
			currentStartTime = -1;
			
		}
		
		/**
		 * Returns null rather than an empty array when nothing is pending, so entries built at
		 * that point carry null raw data.
		 */
		private final byte[] toByteArray(ArrayList<Byte> bytes)
		{
			if(bytes==null || bytes.size()==0)
				return null;
			
			byte[] b = new byte[bytes.size()];
			for(int i=0; i<bytes.size(); i++)
				b[i] = bytes.get(i).byteValue();

			return b;
		}
		
		protected void handleControlCodeENM(CEA608Command command) 
		{ 
			String message = Base64.getChars(19*51, "");
			if(debugVerbose)
				logCommand(command, message);			
			
			short channel = command.getCCChannel();
			// Clears only the display memory. In roll-up modes text is drawn into the buffer
			// memory, which this leaves intact.
			displayMemories[channel].clearDisplay();
		}
		
		/**
		 * Line break for roll-up text. The channel's buffer memory is queued from currentStartTime
		 * to currentTime, then cleared and advanced with doCR. If getCaption returns null the
		 * method returns before clearing, doCR or moving the start time. It acts in every mode.
		 */
		protected void handleControlCodeCR(CEA608Command command) 
		{ 
			String message = Base64.getChars(204/66, ""); 
			if(debugVerbose)
				logCommand(command, message);			
			short channel = command.getCCChannel();

			CEA608DisplayMemory memory = bufferMemories[channel];

			String pCaption = memory.getCaption();
			if(pCaption==null)
				return;
			TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, pCaption, TimedTextEntry.BINARY_TYPE_CEA608, toByteArray(pendingBytes));
			pendingBytes.clear();

			if(memory.getMinRow()!=-1)
				entry.getProperties().put(JSON.endsWith("", 106-5), memory.getMinRow());
			if(memory.getMaxRow()!=-1)
				entry.getProperties().put(Base64.getChars((-56)-47, ""), memory.getMaxRow());
			if(memory.getMinColumn()!=-1)
				entry.getProperties().put(JSON.endsWith("", 787/119), memory.getMinColumn());
			if(memory.getMaxColumn()!=-1)
				entry.getProperties().put(JSON.endsWith("", 33*39), memory.getMaxColumn());
			
			addEntry(entry);

			memory.clearDisplay();
			memory.doCR();
			
			currentStartTime = currentTime;
		}
		
		/**
		 * In roll-up modes any buffer text is emitted first. In mode 0, or in mode 1 when the
		 * buffer has text but the display memory is empty, an empty entry at currentTime is queued
		 * to end the caption on screen. For example, after an EOC in mode 1 the committed text
		 * sits in the buffer, so an EDM adds the empty entry. The buffer memory is cleared in
		 * every case.
		 */
		protected void handleControlCodeEDM(CEA608Command command)
		{
			String message = JSON.endsWith("", 102-53) + mode; 
			if(debugVerbose)
				logCommand(command, message);			

			boolean hasChars = false;

			short channel = command.getCCChannel();
			hasChars = bufferMemories[channel].hasCharacters();

			if(isRollUpMode())
			{
				if(hasChars)
					emitCaption(command.getCCChannel());
			}
			else if(mode==0 || (mode==1 && hasChars && !displayMemories[channel].hasCharacters()))
			{
				addEntry(new TimedTextEntry(currentTime, currentTime, ""));
			}

			bufferMemories[channel].clearDisplay();
		}
		
		/**
		 * On field 1 with channel 1 the mode becomes 7; otherwise it becomes 6 and the buffer
		 * cursor moves to row 0, column 0. ccChannel comes from this command, set in parseCommand.
		 */
		protected void handleControlCodeRTD(CEA608Command command)
		{
			String message = JSON.endsWith("", -7-(-9));
			if(debugVerbose)
				logCommand(command, message);			

			if(field==1 && ccChannel==1)
			{
				mode = 7;
				warningReported = false;
			}
			else
			{
				mode = 6;
				warningReported = false;

				short channel = command.getCCChannel();
				bufferMemories[channel].moveCursor(0, 0);
			}
		}

		
		/**
		 * Same as handleControlCodeRTD except that the field is not checked: channel 1 on either
		 * field selects mode 7.
		 */
		protected void handleControlCodeTR(CEA608Command command)
		{
			String message = Base64.getChars(7+11, ""); 
			if(debugVerbose)
				logCommand(command, message);			
			
			if(ccChannel==1)
			{
				mode = 7;
				warningReported = false;
			}
			else
			{
				mode = 6;
				warningReported = false;

				short channel = command.getCCChannel();
				bufferMemories[channel].moveCursor(0, 0);
			}
		}
		
		/**
		 * Any roll-up text is emitted first so it is not merged with the new text. Mode 5 counts
		 * as roll-up, so later characters draw into the buffer memory, whose cursor goes to row 0,
		 * column 0 and whose colours are reset to -1L foreground and -16777216 background.
		 */
		protected void handleControlCodeRDC(CEA608Command command)
		{
			String message = JSON.endsWith("", 815/163); 
			if(debugVerbose)
				logCommand(command, message);			
			
			if(isRollUpMode())
				emitCaption(command.getCCChannel());
			mode = 5;
			warningReported = false;
			
			short channel = command.getCCChannel();
			bufferMemories[channel].moveCursor(0, 0);
			bufferMemories[channel].handleForegroundControl(-1L, false, false);			
			bufferMemories[channel].handleBackgroundControl(-16777216);			
		}
			
		/**
		 * Queues the channel's buffer text from currentStartTime to currentTime. Unlike
		 * handleControlCodeCR, the start time moves and the memory is cleared even when there is
		 * no caption, and doCR is not called. Pending bytes are only attached and cleared when a
		 * caption exists.
		 */
		private final void emitCaption(short channel)
		{
			CEA608DisplayMemory memory = bufferMemories[channel];

			String pCaption = memory.getCaption();
			if(pCaption!=null)
			{
				TimedTextEntry entry = new TimedTextEntry(currentStartTime, currentTime, pCaption, TimedTextEntry.BINARY_TYPE_CEA608, toByteArray(pendingBytes));
				pendingBytes.clear();
				if(memory.getMinRow()!=-1)
					entry.getProperties().put(JSON.endsWith("", 111+1), memory.getMinRow());
				if(memory.getMaxRow()!=-1)
					entry.getProperties().put(JSON.endsWith("", 8-18), memory.getMaxRow());
				if(memory.getMinColumn()!=-1)
					entry.getProperties().put(Base64.getChars(57*63, ""), memory.getMinColumn());
				if(memory.getMaxColumn()!=-1)
					entry.getProperties().put(JSON.endsWith("", 45*19), memory.getMaxColumn());

				addEntry(entry);
			}
			currentStartTime = currentTime;
			memory.clearDisplay();
		}		
		
		private final boolean isRollUpMode()
		{
			// Mode 2 to 4 come from RU2 to RU4 and mode 5 from RDC. In these modes text, tabs,
			// backspaces and preambles go to the buffer memory rather than the display memory.
			return mode==2 || mode==3 || mode==4 || mode==5;
		}
		
		protected void handleControlCodeFON(CEA608Command command) 
		{ 
			// Only logs; nothing on the memories changes.
			String message = JSON.endsWith("", 35-58); 
			if(debugVerbose)
				logCommand(command, message);			
		}
		
		/**
		 * RU4 places the buffer cursor at row 12, RU3 at row 13 and RU2 at row 14, each at column
		 * 0. The display memory is not touched.
		 */
		protected void handleControlCodeRU4(CEA608Command command)
		{
			String message = JSON.endsWith("", 15*45);
			if(debugVerbose)
				logCommand(command, message);			

			mode = 4;
			warningReported = false;
			
			short channel = command.getCCChannel();
			bufferMemories[channel].moveCursor(12, 0);
		}
		
		
		protected void handleControlCodeRU3(CEA608Command command)
		{
			String message = Base64.getChars(49*39, ""); 
			if(debugVerbose)
				logCommand(command, message);			
			
			mode = 3;
			warningReported = false;
			short channel = command.getCCChannel();
			bufferMemories[channel].moveCursor(13, 0);
		}
	
		
		protected void handleControlCodeRU2(CEA608Command command)
		{
			String message = JSON.endsWith("", 108+58); 
			if(debugVerbose)
				logCommand(command, message);			
			
			mode = 2;
			warningReported = false;
			short channel = command.getCCChannel();
			bufferMemories[channel].moveCursor(14, 0);
		}
		
		protected void handleControlCodeDER(CEA608Command command) 
		{ 
			String message = Base64.getChars(111-3, ""); 
			if(debugVerbose)
				logCommand(command, message);			
			
			// Reports through reportError, which uses the same one-shot filter as warnings.
			reportError(JSON.endsWith("", -39-61));
		}
		
		protected void handleControlCodeAON(CEA608Command command) 
		{ 
			String message = JSON.endsWith("", 31-(-46)); 
			if(debugVerbose)
				logCommand(command, message);			
		}
		
		protected void handleControlCodeAOF(CEA608Command command) 
		{ 
			String message = Base64.getChars(230/65, ""); 
			if(debugVerbose)
				logCommand(command, message);			
		}
		
		protected void handleControlCodeBS(CEA608Command command) 
		{ 
			String message = Base64.getChars(53*15, ""); 
			if(debugVerbose)
				logCommand(command, message);			
			
			drawBackspace2(command);
		}
		
		/**
		 * Any roll-up text is emitted first; resetCursor then returns to mode 1 with the display
		 * cursor at row 15, column 0.
		 */
		protected void handleControlCodeRCL(CEA608Command command) 
		{ 
			String message = JSON.endsWith("", 29+82); 
			if(debugVerbose)
				logCommand(command, message);			
			
			if(isRollUpMode())
				emitCaption(command.getCCChannel());

			resetCursor(command);
		}

		/**
		 * Shared by RCL and by EOC when leaving another mode. It sets mode 1, clears the one-shot
		 * flag and positions the display memory, not the buffer memory.
		 */
		private final void resetCursor(CEA608Command command)
		{
			mode = 1;
			warningReported = false;
			if(currentStartTime==-1)	// this is needed before the first CR is encountered in case there is an immediate text/preamble command after a RCL.
				currentStartTime = currentTime;
			short channel = command.getCCChannel();
			
			displayMemories[channel].moveCursor(15, 0);
		}
		
		protected void handlePreambleControl(CEA608Command command, PreambleAddressCode pCode)
		{
			// Roll-up modes position the buffer memory; all other modes position the display
			// memory.
			if(debugVerbose)
				logCommand(command, String.format(JSON.endsWith("", 571/131), pCode.channel, pCode.row, pCode.column, (int)pCode.color, pCode.underline, pCode.italics));			

			short channel = command.getCCChannel();
			
			if(isRollUpMode())
				bufferMemories[channel].handlePreambleControl(pCode);
			else
				displayMemories[channel].handlePreambleControl(pCode);
		}
		
		// START of block that supports XDS parsing -----------------
		private boolean[] channelEnabled = new boolean[]{true, true};
		private boolean[] channelWarned = new boolean[]{true, true};
		/**
		 * One-shot flag: once set, further warnings and errors are dropped until a mode change or
		 * an XDS step clears it.
		 */
		private boolean warningReported = false;
		/**
		 * Parity-stripped bytes of every accepted pair since the last entry that took them. EOC in
		 * mode 1, CR, emitCaption with a caption, and flush clear it.
		 */
		private ArrayList<Byte> pendingBytes = new ArrayList<Byte>();
		private short ccChannel;
		/**
		 * Last control pair with parity bits, or 0; parseCommand uses it to skip an immediate
		 * duplicate.
		 */
		private short lastCommand;
		
		/**
		 * 0 until a caption mode is chosen, and characters are refused with a warning while it is
		 * 0. EOC and RCL set 1, RU2 to RU4 and RDC set 2 to 5, TR and RTD set 6 or 7, and 8 means
		 * XDS payload is being collected.
		 */
		private int mode = 0;
		/**
		 * -1 means no caption start is known yet.
		 */
		protected long currentStartTime = -1;
		protected long currentTime = 0;
		private long lastDrawTime = -1;
		private long lastCharacterTime = -1;
		/**
		 * Indexed by caption channel. EOC swaps a channel's slot between the two arrays, so one
		 * memory object alternates between the roles.
		 */
		private CEA608DisplayMemory[] displayMemories;
		private CEA608DisplayMemory[] bufferMemories;
		/**
		 * Also serves as the lock for adding and draining entries.
		 */
		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
		
		private XDSCommand currentXDSCommand = null;
		private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();
		/**
		 * Mode in force before the current XDS step; an end pair (first byte 0x0F) restores it.
		 */
		private int savedMode = 0;
		/**
		 * Open XDS commands by start type, so a continue pair can resume collecting into the
		 * command its start pair created.
		 */
		private HashMap<Short, XDSCommand> xdsCommands = new HashMap<Short, XDSCommand>();
		private boolean xdsParsingEnabled = false;
				
		protected void handleXDSData(CEA608Command command, byte cBit2, byte cBit1)
		{
			boolean isPrivateData = false;
			boolean isNewXDSCommandStarting = false;
			boolean isXDSCommandContinuing = false;
			// Classified by first byte: 0x0F ends the sequence, an odd byte starts a command and
			// an even one continues it.
			short xdsCommandType = command.getCommandNoParity();
			
			// Tested before the odd-bit check because 0x0F is odd as well.
			if((xdsCommandType & 0x0F00) == 0x0F00)
			{
				isPrivateData = true;
			}
			else if((xdsCommandType & 0x0100) == 0x0100)
			{
				isNewXDSCommandStarting = true;
				savedMode = mode;
			}
			else
			{
				isXDSCommandContinuing = true;
				savedMode = mode;
				// Maps a continue type to its start type. For example, 0x0201 becomes 0x0101, the
				// key under which the start pair stored the command.
				xdsCommandType = (short)(xdsCommandType - 0x0100);
			}

			if(debugVerbose && xdsParsingEnabled)
			{
				String xdsCommandDString = "";

				if(isPrivateData)
				{
					xdsCommandDString = String.format(Base64.getChars(30-33, ""), command);
				}
				else
				{
					String xdsCommandDStringType = isNewXDSCommandStarting ? Base64.getChars(23-31, "") : Base64.getChars(-37-47, "");

					xdsCommandDString = String.format(Base64.getChars(476/101, ""), command,
							(Byte)cBit2, (Byte)cBit1,
							xdsCommandDStringType,
							CEA608XDSUtils.getXDSCommandString(xdsCommandType));				
				}
				
				logCommand(command, xdsCommandDString);
			}
			

			if(isPrivateData)
			{
				// The open command is queued and removed from the map only when XDS parsing is
				// enabled; otherwise it is discarded. Either way no command stays open.
				mode = savedMode;
				warningReported = false;

				if(xdsParsingEnabled && currentXDSCommand!=null)
				{
					@SuppressWarnings("unused")
					XDSCommand rCommand = xdsCommands.remove(Short.valueOf(currentXDSCommand.getCommand()));
					pendingXDSCommands.add(currentXDSCommand);
				}
				currentXDSCommand = null;
			}
			else if(isValidXDSCommand(xdsCommandType))
			{
				// An invalid type changes nothing, so the mode stays as it was and the following
				// payload is not collected.
				if(isXDSCommandContinuing)
				{
					// Get the current xds command we are collecting bytes for
					currentXDSCommand = xdsCommands.get(xdsCommandType);
				}
				
				// store xds command 
				if(isNewXDSCommandStarting || (isXDSCommandContinuing && currentXDSCommand==null))
				{
					// A start pair always replaces any open command of that type. A continue pair
					// with no matching start also opens a new one.
					currentXDSCommand = new XDSCommand(xdsCommandType);
					xdsCommands.put(xdsCommandType, currentXDSCommand);
				}

				// Mode 8 makes parseCommand send the following non-control pairs to
				// appendXDSBytes.
				mode = 8;
				warningReported = false;
			}
		}
		// END of block that supports XDS parsing -----------------

		protected void handleNorpakCommand(CEA608Command command)
		{
			// Only logs in verbose mode; nothing is drawn or stored.
			@SuppressWarnings("unused")
			byte cBit2 = command.getHighByteNoParity();
			byte cBit1 = command.getLowByteNoParity();
			
			if(debugVerbose)
			{
				switch(cBit1)
				{
				case 0x24:
					logCommand(command, Base64.getChars(83-31, ""));
					break;

				case 0x25:
					logCommand(command, JSON.endsWith("", 1546/244));
					break;

				case 0x26:
					logCommand(command, Base64.getChars((-63)-(-46), ""));
					break;
					
				case 0x27:
					logCommand(command, Base64.getChars(62+78, ""));
					break;
					
				case 0x28:
					logCommand(command, JSON.endsWith("", (-7)-18));
					break;

				case 0x29:
					logCommand(command, JSON.endsWith("", (-36)-40));
					break;

				case 0x2a:
					logCommand(command, Base64.getChars(3*33, ""));
					break;

				default:
					String message = JSON.endsWith("", 34+11); 
					logCommand(command, message);			
				}
			}
		}

		protected void handleExtendedCharacter(CEA608Command command, byte cBit1)
		{
			// The lookup uses the full command, parity bits included.
			Character ch = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command.command);
			if(debugVerbose)
				logCommand(command, String.format(Base64.getChars(21*21, ""), ch == null ? null : Integer.valueOf(ch.charValue())));
			
			// A null lookup draws nothing and leaves the preceding character in place.
			if(ch!=null)
			{
				// an extended character (0x12/0x13) replaces the standard character sent before it; a special one (0x11) does not
				if((command.getHighByteNoParity()&0x77)!=0x11)
					drawBackspace2(command);
				drawCharacter2(command, ch);				
			}
		}

		protected Character handleCharacter(CEA608Command command, byte b)
		{
			// The mode decides what a printable byte does. Mode 0 refuses it with a warning, modes
			// 7 and 6 convert it without drawing, and any other mode converts and draws it.
			if(mode == 0)
			{
				notifyParserWarning(Base64.getChars(67+15, "") + command);
				return null;
			}
			else if(mode==7)
			{
				return handleITVCharacter(b);
			}
			else if(mode==6)
			{
				return handleTextServiceCharacter(b);
			}
		
			return handleCaptionCharacter(command, b);
		}
		
		protected Character handleCaptionCharacter(CEA608Command command, byte b)
		{
			Character ca = toUnicode(b);
			
			// Bytes with no mapping (null from toUnicode) are not drawn.
			if(ca != null)
				drawCharacter2(command, ca);
			return ca;
		}
		
		protected Character handleITVCharacter(byte b)
		{
			// nothing specific to a caption stream implementation
			return toUnicode(b);
		}
		
		protected Character handleTextServiceCharacter(byte b)
		{
			// nothing specific to a caption stream implementation
			return toUnicode(b);
		}
		
		private final void drawCharacter2(CEA608Command command, Character ch)
		{
			// Draws on ccChannel, the channel of the last control code, rather than on the
			// command's own channel. Roll-up modes also record lastDrawTime.
			if(isRollUpMode())
			{
				lastDrawTime = currentTime;
				bufferMemories[ccChannel].drawCharacter(ch);
			}
			else
			{
				displayMemories[ccChannel].drawCharacter(ch);
			}
		}

		private final void handleTab2(CEA608Command command, int tab)
		{
			if(isRollUpMode())
			{
				lastDrawTime = currentTime;
				bufferMemories[ccChannel].handleTab(tab);
			}
			else
			{
				displayMemories[ccChannel].handleTab(tab);
			}
		}
		private final void drawBackspace2(CEA608Command command)
		{
			if(isRollUpMode())
			{
				lastDrawTime = currentTime;
				bufferMemories[ccChannel].drawBackspace();
			}
			else
			{
				displayMemories[ccChannel].drawBackspace();
			}
		}
		
		private final Character toUnicode(byte b)
		{
			// Widening to short keeps the value, because callers pass bytes already masked to
			// 0x00..0x7F.
			return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)b);
		}

		
		private final void logCommand(CEA608Command command, String message)
		{
			// Every log line carries contextStr, the batch time and the current channel.
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", -57-11), contextStr, currentTime, ccChannel, command, message));
		}
		
		private final void reportError(String error)
		{
			notifyParserError(String.format(JSON.endsWith("", 63*23), contextStr, error));
		}

		
		/**
		 * Warnings and errors share one flag: after the first message, later ones are dropped
		 * until warningReported is cleared by a mode change or an XDS step.
		 */
		public void notifyParserWarning(String warning)
		{
			if(warningReported == false)
			{
				warningReported = true;
				converter.notifyParserWarning(warning);
			}
		}
		
		public void notifyParserError(String error)
		{
			if(warningReported == false)
			{
				warningReported = true;
				converter.notifyParserError(error);
			}
		}
	}
	
	public boolean isValidXDSCommand(short xdsCommand)
	{
		// Rejects only types whose description from CEA608XDSUtils equals one fixed string; every
		// other type is accepted.
		if(Base64.getChars(71+22, "").equals(CEA608XDSUtils.getXDSCommandString(xdsCommand)))
			return false;
		
		return true;
	}

	/**
	 * Prefix for every message the converter logs.
	 */
	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}
}
