/*
 * Inserts live caption text into H.264 video as CEA-608 closed-caption data carried in SEI
 * messages. onAppStart reads the settings, and onStreamCreate gives each stream its own
 * ClosedCaptionStreamHandler. That handler is stored in the stream properties and registered both
 * as a data callback and as an H.264 SEI listener. Text from the callback or from
 * addClosedCaptionText is queued under a lock and converted into a command set on the next H.264
 * packet. Each later non-B frame carries up to commandsPerFrame commands of the oldest set. Once
 * every set has been sent and maxDisplayTime passes, an erase is emitted to clear the screen.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamH264SEINotify;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class ModuleOnTextDataToCEA608 extends ModuleBase 
{

	/**
	 * Milliseconds, because it is compared with differences of System.currentTimeMillis(); 10000
	 * clears the screen 10 seconds after the last command set finishes.
	 */
	public static final int DEFAULT_MAXDISPLAYTIME = 10000;
	
	/**
	 * Holds 16-bit CEA-608 command words plus a cursor, cpos, that counts how many have already
	 * been written into video frames, so one set can be spread over several frames.
	 */
	class CCCommandSet
	{
		public short[] ccCommands = null;
		public int cpos = 0;
		
		/**
		 * ccCommands must be assigned before this is called; returns true once every command has
		 * been consumed.
		 */
		public boolean isEmpty()
		{
			if (cpos >= ccCommands.length)
				return true;
			return false;
		}
	}
	
	class CCTextBlock
	{
		public String text = null;
		
		public CCTextBlock(String text)
		{
			this.text = text;
		}
	}

	/**
	 * Per-stream state: text arrives through the callback and addClosedCaptionText, while video
	 * packets drain it, and lock guards both lists between those paths.
	 */
	class ClosedCaptionStreamHandler implements IMediaStreamCallback, IMediaStreamH264SEINotify
	{
		/**
		 * Raw text waiting for the next H.264 packet, where it is converted outside the lock.
		 */
		private List<CCTextBlock> pendingBlocks = new ArrayList<CCTextBlock>();
		/**
		 * First-in, first-out queue; only the head set is emitted, so captions are shown one after
		 * another.
		 */
		private List<CCCommandSet> commandSets = new ArrayList<CCCommandSet>();
		/**
		 * -1 means not yet looked up; after the first inspected inter frame the value is cached
		 * for the handler's lifetime.
		 */
		private int nalUnitLength = -1;
		private Object lock = new Object();
		/**
		 * -1 means no clear is pending; otherwise it is the time the last command set was fully
		 * sent, which starts the maxDisplayTime countdown.
		 */
		private long emptySinceMillis = -1;

		// configuration
		private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
		/**
		 * Must stay at or below 31, because buildCea608Sei packs the count into the 5-bit field of
		 * 0xC0|len.
		 */
		private int commandsPerFrame = 31;
		private int seiPayloadType = CEA608SEIMessageUtils.SEI_PAYLOADTYPE_USERDATA_REGISTERED;
		private int channel = 0;
		private int maxCharsPerLine = 32;
		private int color = 0;
		/**
		 * Replaced by setCharacterSet in onStreamCreate with the module-level value.
		 */
		private String characterSet = JSON.endsWith("", 35 - 58);
		/**
		 * Cleared after the first skip, so the skip is logged once per handler.
		 */
		private boolean loggedTranscodeSkip = true;

		// handles the callback registered for this stream
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// Results of transcoding are ignored unless processTranscoded is enabled in the module
			// settings.
			if (stream.isTranscodeResult() && !processTranscoded)
			{
				if (loggedTranscodeSkip)
				{
					getLogger().info(JSON.endsWith("", 12 + 56) + stream.getContextStr() + Base64.getChars(242 / 64, ""));
					loggedTranscodeSkip = false;
				}
				return;
			}
			
			CCTextBlock ccTextBlock = null;
			// Null when the parameters carry no usable object, in which case nothing is queued.
			String text = extractText(params);
			if (text != null)
				ccTextBlock = new CCTextBlock(text);
			
			if (ccTextBlock == null)
				return;
			
			if (logCaptionText)
				getLogger().info(JSON.endsWith("", 13 * 59) + stream.getContextStr() + JSON.endsWith("", 21 * 7) + ccTextBlock.text);
			
			synchronized(lock)
			{
				// Only queued here; conversion into commands waits for the next H.264 packet.
				pendingBlocks.add(ccTextBlock);
			}
		}

		// this is for live stream H264 video
		@Override
		public void onVideoH264Packet(IMediaStream stream, AMFPacket videoPacket, H264SEIMessages seiMessages)
		{
			// May be null when the stream, client or vhost is missing; it is passed to the
			// character conversion as is.
			CEACaptionConversionContext ccConverterContext = getCaptionContext(stream);
			CCCommandSet commandSet = null;
			
			// 7 = H.264 codec id
			if (FLVUtils.getVideoCodec(videoPacket) != 7)
			{
				// Non-H.264 video cannot carry these SEI messages, so queued text is dropped to
				// keep it from piling up.
				synchronized(lock)
				{
					pendingBlocks.clear();
				}
				return;
			}
			
			// When enabled, existing CEA-608 captions are stripped first, so only this module's
			// captions remain in the packet.
			if (removeExistingCaptions)
				CEA608SEIMessageUtils.removeCEA608Captions(seiMessages);
			
			// handle any new text blocks
			List<CCTextBlock> tmpPendingBlocks = null;
			// The queue is copied and cleared under the lock, and the slower conversion then runs
			// without holding it.
			synchronized(lock)
			{
				if (pendingBlocks.size() > 0)
				{
					tmpPendingBlocks = new ArrayList<CCTextBlock>();
					tmpPendingBlocks.addAll(pendingBlocks);
					pendingBlocks.clear();
				}
			}
			
			if (tmpPendingBlocks != null)
			{
				for(CCTextBlock ccTextBlock : tmpPendingBlocks)
				{
					// convert text to CC command set
					List<String> captionLines = wrapText(ccTextBlock.text);
					// Each text block becomes exactly one command set, holding all of its wrapped
					// lines.
					commandSet = buildCommandSet(ccConverterContext, captionLines, characterSet, channel);
					if (commandSet == null)
						break;
						
					synchronized(lock)
					{
						commandSets.add(commandSet);
					}
				}
			}
			
			commandSet = null;
			
			// get current command set
			synchronized(lock)
			{
				// Only the head is read; it stays in the list until fully consumed.
				if (commandSets.size() > 0)
					commandSet = commandSets.get(0);				
			}
			
			long nowMillis = System.currentTimeMillis();
			
			// get commands for video frame
			if (commandSet != null)
			{
				// Only frames not identified as B-frames receive commands.
				int videoFrameType = extractFrameType(stream, videoPacket);
				// 3 = B-frame
				if (videoFrameType != 3)
				{
					// Text is still being sent, so any pending clear countdown is cancelled.
					emptySinceMillis = -1;	// reset on text display on any non B-frame 
					// For example, 60 commands with commandsPerFrame 31 go out as 31 in one frame
					// and 29 in the next, after which the set is empty.
					int numberOfCommands = commandSet.ccCommands.length - commandSet.cpos;
					if (numberOfCommands > commandsPerFrame)
						numberOfCommands = commandsPerFrame;
					byte[] cea608Bytes = buildCea608Sei(commandSet.ccCommands, commandSet.cpos, numberOfCommands);
					if (cea608Bytes != null)
					{
						// The cursor advances only after the SEI bytes were built and added.
						commandSet.cpos += numberOfCommands;
						seiMessages.setModified(true);
						seiMessages.addMessage(new H264SEIMessage(seiPayloadType, cea608Bytes, 0, cea608Bytes.length));
					}
				}
				
				// if we're at the end of this command set, then remove it
				if (commandSet.isEmpty())
				{
					synchronized (lock)
					{
						// Removing the last set starts the display-time countdown.
						commandSets.remove(commandSet);
						if (commandSets.size() <= 0)
							emptySinceMillis = nowMillis;
					}
				}
			}
			
			// clear screen on timeout
			if (maxDisplayTime > 0 && emptySinceMillis >= 0 && nowMillis - emptySinceMillis >= maxDisplayTime)
			{
				// Reset first so the clear is sent only once per countdown.
				emptySinceMillis = -1;
				
				// ENM followed by EDM on the configured channel erases both the off-screen and
				// on-screen caption memory.
				short[] clearScreenCommands = new short[2];
				clearScreenCommands[0] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel];
				clearScreenCommands[1] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel];
				
				byte[] cea608Bytes = buildCea608Sei(clearScreenCommands, 0, clearScreenCommands.length);
				if (cea608Bytes != null)
				{
					seiMessages.setModified(true);
					seiMessages.addMessage(new H264SEIMessage(seiPayloadType, cea608Bytes, 0, cea608Bytes.length));
				}			
			}
		}

		/**
		 * Follows stream, then client, then vhost, and returns null if any link is missing.
		 */
		private final CEACaptionConversionContext getCaptionContext(IMediaStream stream)
		{
			// get the context required for converting text to CEA-608 captioning data
			CEACaptionConversionContext ccConverterContext = null;
			if (stream != null)
			{
				IClient client = stream.getClient();
				if (client != null)
				{
					IVHost vhost = client.getVHost();
					if (vhost != null)
						ccConverterContext = vhost.getCEACaptionConversionContext();
				}
			}				
			return ccConverterContext;
		}
		
		/**
		 * Feeds the same queue as the data callback, but without the transcode check, and it
		 * always logs the text.
		 */
		public void addClosedCaptionText(String text)
		{
			CCTextBlock ccTextBlock = new CCTextBlock(text);
			getLogger().info(JSON.endsWith("", 41 + 6) + ccTextBlock.text);
			synchronized(lock)
			{
				pendingBlocks.add(ccTextBlock);
			}
		}
		
		/**
		 * Layout: start code, user data type code, count byte 0xC0|len, 0xFF, then 0xFC plus two
		 * parity bytes for each command, then a trailing 0xFF. For len 2 the array is the header
		 * length plus 3 + 6 + 1 bytes.
		 */
		private final byte[] buildCea608Sei(short[] ccCommands, int cpos, int len)
		{
			byte[] headerBytes = ClosedCaptionCEA608Utils.SEI_STARTCODE;
			
			byte[] outData = new byte[headerBytes.length + 3 + (len * 3) + 1];
			
			int cidx = 0;
			System.arraycopy(headerBytes, 0, outData, cidx, headerBytes.length);
			
			cidx += headerBytes.length;		// SEI start code
			outData[cidx++] = CEA608SEIMessageUtils.USER_DATA_TYPE_CC;			// user_data_type_code
			outData[cidx++] = (byte)(0xC0|len); 		// 110-prefix + len(5bits)
			outData[cidx++] = (byte)0xFF; 	// marker
			
			for (int idx=0; idx<len; idx++)
			{
				outData[cidx++] = (byte)0xFC; // marker
				// The high byte goes first, then the low byte, each with its parity bit set by
				// calcParity.
				outData[cidx++] = ClosedCaptionCEA608Utils.calcParity((byte)((ccCommands[cpos+idx] >> 8) & 0xFF));
				outData[cidx++] = ClosedCaptionCEA608Utils.calcParity((byte)(ccCommands[cpos+idx] & 0xFF));
			}
			
			outData[cidx++] = (byte)0xFF; // marker for marker_bits(unused bits) 
			
			return outData;
		}

		/**
		 * Returns the FLV frame type unless the packet is an inter frame with data past the 5-byte
		 * FLV video header. In that case the H.264 data is parsed, and a result of 3 means a
		 * B-frame.
		 */
		private final int extractFrameType(IMediaStream stream, AMFPacket videoPacket)
		{
			// check the video frame type
			int videoFrameType = FLVUtils.getVideoFrameType(videoPacket);
			// 2 = inter frame, 5 = FLV video header size
			if (videoFrameType == 2 && videoPacket.getSize() > 5)
			{
				// get the NAL unit length if we haven't found it yet
				if (nalUnitLength < 0)
					nalUnitLength = getNalUnitLength(stream, videoPacket.getAbsTimecode());
				
				byte[] videoFrameBytes = videoPacket.getData();
				
				// extract the frame type from the raw H.264 data
				videoFrameType = H264Utils.extractFrameType(videoFrameBytes, 5, videoFrameBytes.length-5, nalUnitLength);
			}
			return videoFrameType;
		}		
	
		/**
		 * Defaults to 4 bytes and uses the length from the AVCC decoder configuration, read after
		 * the 5-byte FLV header, when that configuration is available.
		 */
		private final int getNalUnitLength(IMediaStream stream, long timecode)
		{
			int nalUnitLength = 4;
			
			// try to get the NAL unit length from the configuration
			AMFPacket videoPacket = stream.getVideoCodecConfigPacket(timecode);
			if (videoPacket != null)
			{
				byte[] videoConfig = videoPacket.getData();
				int videoConfigLen = videoPacket.getSize();
				if (videoConfig != null && videoConfigLen > 5)
				{
					H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(videoConfig, 5);
					if (configInfo != null)
						nalUnitLength = configInfo.getNALUnitLen();
				}
			}
			
			return nalUnitLength;
		}

		/**
		 * Needs at least two parameters, the second being an object or mixed array, and reads one
		 * string field from it; any other shape yields null.
		 */
		private final String extractText(AMFDataList params)
		{
			// extract the text from the second parameter (object or mixed array)
			String text = null;
			if (params.size() >= 2)
			{
				if (params.getType(1) == AMFData.DATA_TYPE_OBJECT || params.getType(1) == AMFData.DATA_TYPE_MIXED_ARRAY)
				{
					text = params.getObject(1).getString(JSON.endsWith("", 14 + 2));
				}
			}
			return text;
		}
		
		/**
		 * Splits at HTML breaks first, so each break always starts a new caption line, then strips
		 * remaining HTML and wraps each piece to maxCharsPerLine.
		 */
		private final List<String> wrapText(String text)
		{
			// word-wrap the text
			List<String> withoutHtml = new ArrayList<String>();
			for(String segment : TimedTextConversionUtils.breakOnHtmlBreaks(text))
			{
				withoutHtml.addAll(wrapToWidth(TimedTextConversionUtils.removeHtml(segment), maxCharsPerLine));
			}
			return withoutHtml;				
		}
		
		/**
		 * Breaks at the last whitespace at or before index wrapWidth. "hello world foo" with width
		 * 8 becomes "hello", then "world", then "foo". Empty or blank input yields one empty line.
		 */
		private final List<String> wrapToWidth(String text, int wrapWidth)
		{
			// wrap text at wrapWidth characters using spaces
			List<String> wrappedSegments = new ArrayList<String>();
			
			boolean moreText = true;
			String tmpstr = text.trim();
			
			while(moreText)
			{
				if (tmpstr.length() > wrapWidth)
				{
					boolean hasSpace = false;
					// Starts at index wrapWidth, the first character past the limit, so a space
					// there still allows a full-width line.
					for(int idx=wrapWidth; idx >= 0; idx--)
					{
						if (Character.isWhitespace(tmpstr.charAt(idx)))
						{
							hasSpace = true;
							wrappedSegments.add(tmpstr.substring(0, idx).trim());
							tmpstr = tmpstr.substring(idx+1).trim();
							break;
						}
					}
					
					// if we can't find a space, then split the text at wrapWidth characters
					if (!hasSpace)
					{
						// With no whitespace in range, the line is cut hard at wrapWidth
						// characters.
						wrappedSegments.add(tmpstr.substring(0, wrapWidth).trim());
						tmpstr = tmpstr.substring(wrapWidth).trim();
					}
				}
				else
				{
					wrappedSegments.add(tmpstr);
					tmpstr = "";
				}
				
				if (tmpstr.length() <= 0)
					moreText = false;
			}
			
			return wrappedSegments;
		}
		
		private final byte[] convertChar(CEACaptionConversionContext converterContext, String text, int cpos, String characterSet, int channel)
		{
			// convert the character at cpos into CEA-608 bytes
			return ClosedCaptionCEA608Utils.charUTF8ToCAE608(converterContext, text, cpos, characterSet, channel);
		}
		
		/**
		 * Mirrors buildCommandSet's packing so the array size matches. A control byte (below 0x20)
		 * at an odd position costs an extra pad byte, and each line is rounded up to an even
		 * count; three plain bytes count as 4, which is two commands.
		 */
		private final int countCaptionBytes(CEACaptionConversionContext converterContext, List<String> captionLines, String characterSet, int channel)
		{
			// calculate the total number of bytes required to convert the data
			int totalByteCount = 0;
			for(String captionText : captionLines)
			{
				int lineSize = 0;
				for(int cpos=0; cpos<captionText.length(); cpos++)
				{
					byte[] pacBytes = convertChar(converterContext, captionText, cpos, characterSet, channel);
					for(int idx=0; idx<pacBytes.length; idx++)
					{
						if (((pacBytes[idx] & 0xFF) < 0x20) && (lineSize % 2 > 0))
							
						{
							// a control byte starts a new pair, so count a pad byte
							lineSize++;
						}
						lineSize++;
					}
				}

				if (lineSize % 2 > 0)
					lineSize++;
				
				totalByteCount += lineSize;
			}
			return totalByteCount; 
		}
		
		/**
		 * Sizes the array as 3 preamble words + 2 per line (PAC and BAS) + half the counted bytes
		 * + 2 endings; for example, 2 lines with 10 counted bytes need 14 words. It then fills
		 * ENM, RCL, a PAC, each line, EDM and EOC in that order.
		 */
		private final CCCommandSet buildCommandSet(CEACaptionConversionContext converterContext, List<String> captionLines, String characterSet, int channel)
		{
			CCCommandSet cmdSet = new CCCommandSet();
			
			// count how many bytes we need for the caption text
			int captionByteCount = countCaptionBytes(converterContext, captionLines, characterSet, channel);
			
			// allocate our array for command codes
			// space needed = preambles + 2 commands per line + data-in-two-byte-chunks + endings
			int numberOfPreambles = 3;	// ENM(EraseNonDisplayedMemory) + RCL(ResumeCaptionLoading) + PAC(PreambleAddressCode)
			int numberOfEndings = 2;  // EDM(EraseDisplayedMemory) + EOC(EndOfCaption)
			cmdSet.ccCommands = new short[
			                              numberOfPreambles + (2*captionLines.size()) // PAC + BAS for each line
			                              + (captionByteCount/2) // caption data stored in 2 bytes
			                              + numberOfEndings
			                              ];
			
			int arrayxpos = 0;

			// set caption mode
			
			// ENM 
			cmdSet.ccCommands[arrayxpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]; 
			
			// RCL
			cmdSet.ccCommands[arrayxpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]; 
			
			// PAC - start on row 0
			cmdSet.ccCommands[arrayxpos++] = (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]); 
			
			// Set Row Number based on number of caption lines and channel (at most 15 rows)
			int startingLineOffset = (15-captionLines.size()) < 0 ? 0 : (15-captionLines.size());
			
			// startingLineOffset pushes lines toward the last of 15 table rows, so 3 lines use
			// rows 12, 13 and 14.
			for (int captionLineIdx=0; captionLineIdx<Math.min(captionLines.size(), 15); captionLineIdx++)
			{
				cmdSet.ccCommands[arrayxpos++] = (short) (0xFFFF & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][startingLineOffset+captionLineIdx]
						| ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][startingLineOffset+captionLineIdx]));
				
				// BAS
				cmdSet.ccCommands[arrayxpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0];
				
				// Character bytes are packed two per word: high byte first, then low byte.
				String captionLine = captionLines.get(captionLineIdx);
				
				int lineSize = 0;
				for (int linexpos=0; linexpos<captionLine.length(); linexpos++)
				{
					byte[] pacBytes = convertChar(converterContext, captionLine, linexpos, characterSet, channel);
					for(int idx=0; idx<pacBytes.length; idx++)
					{
						// A control byte must begin a word, so if one arrives at an odd position
						// the low byte is filled with 0x80 and packing moves to the next word.
						if (((pacBytes[idx] & 0xFF) < 0x20) && (lineSize % 2 > 0))
						{
							// pad the low byte of the current pair so the control byte starts a new pair
							cmdSet.ccCommands[arrayxpos] |= 0x80;
							lineSize++;
							arrayxpos++;
						}
						
						// Even position: the byte is placed and shifted into the high half,
						// waiting for a partner.
						if (lineSize % 2 <= 0)
						{
							// put pacBytes into on the high byte of this 2 byte short
							cmdSet.ccCommands[arrayxpos] = (short) (pacBytes[idx]);
							lineSize++;
							cmdSet.ccCommands[arrayxpos] = (short) (cmdSet.ccCommands[arrayxpos] << 8);
						}
						else
						{
							// fill the low byte and move to the next array index
							cmdSet.ccCommands[arrayxpos] |= pacBytes[idx];										
							lineSize++;
							arrayxpos++;
						}
					}
				}
			
				// An odd count leaves a half-filled word, so it is padded with 0x80 and the next
				// line's PAC starts in a fresh word.
				if (lineSize % 2 > 0)
				{
					// if the value was odd, then pad the low byte because we end on high
					cmdSet.ccCommands[arrayxpos] |= 0x80;
					arrayxpos++;
				}
			}
			
			// EDM
			cmdSet.ccCommands[arrayxpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]; 
			
			// EOC
			cmdSet.ccCommands[arrayxpos++] = ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]; 
			
			return cmdSet; 
		}
		
		public int getMaxDisplayTime()
		{
			return maxDisplayTime;
		}

		/**
		 * A value of 0 or less disables the timed clear in onVideoH264Packet.
		 */
		public void setMaxDisplayTime(int maxDisplayTime)
		{
			this.maxDisplayTime = maxDisplayTime;
		}

		public int getCommandsPerFrame()
		{
			return commandsPerFrame;
		}

		public void setCommandsPerFrame(int commandsPerFrame)
		{
			this.commandsPerFrame = commandsPerFrame;
		}

		public int getChannel()
		{
			return channel;
		}

		/**
		 * Used as an index into the ClosedCaptionCEA608Utils control-code tables, so it must be a
		 * valid index there.
		 */
		public void setChannel(int channel)
		{
			this.channel = channel;
		}

		public int getColor()
		{
			return color;
		}

		/**
		 * Used as the row index into COL0_LOWBYTE.
		 */
		public void setColor(int color)
		{
			this.color = color;
		}

		public String getCharacterSet()
		{
			return characterSet;
		}

		public void setCharacterSet(String characterSet)
		{
			this.characterSet = characterSet;
		}		
	}
	
	private IApplicationInstance appInstance = null;
	
	// configuration
	private int maxDisplayTime = DEFAULT_MAXDISPLAYTIME;
	private int commandsPerFrame = 31;
	private int channel = 0;
	private int color = 0;
	private String characterSet = JSON.endsWith("", 28 - 17);
	private boolean logCaptionText = false;
	/**
	 * Read directly by every handler's onCallback rather than copied, so all streams share it.
	 */
	private boolean processTranscoded = false;
	private boolean removeExistingCaptions = false;
	

	public ModuleOnTextDataToCEA608()
	{
	}
	
    /**
     * Each setting is read first from the timed-text properties and then from the application
     * properties, each lookup using the previous value as its default. Application properties
     * therefore override timed-text ones, which override the built-in defaults.
     */
    public void onAppStart(IApplicationInstance appInstance) 
    {
    	this.appInstance = appInstance;
    	WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
    	WMSProperties properties = appInstance.getProperties();

    	maxDisplayTime = timedTextProperties.getPropertyInt(Base64.getChars(105 - 27, ""), maxDisplayTime);
    	maxDisplayTime = properties.getPropertyInt(Base64.getChars(-36 - -35, ""), maxDisplayTime);
    	
    	commandsPerFrame = timedTextProperties.getPropertyInt(Base64.getChars(1051 / 227, ""), commandsPerFrame);
    	commandsPerFrame = properties.getPropertyInt(Base64.getChars(25 * 23, ""), commandsPerFrame);
    	
    	channel = timedTextProperties.getPropertyInt(JSON.endsWith("", 63 * 7), channel);
    	channel = properties.getPropertyInt(Base64.getChars(1016 / 177, ""), channel);

    	color = timedTextProperties.getPropertyInt(Base64.getChars(69 + 39, ""), color);
    	color = properties.getPropertyInt(JSON.endsWith("", 15 - 16), color);

    	characterSet = timedTextProperties.getPropertyStr(Base64.getChars(5 * 43, ""), characterSet);
    	characterSet = properties.getPropertyStr(JSON.endsWith("", 3 - 15), characterSet);

    	logCaptionText = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 39 + 38), logCaptionText);
    	logCaptionText = properties.getPropertyBoolean(Base64.getChars(-17 - -49, ""), logCaptionText);
    	
    	processTranscoded = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 19 * 53), processTranscoded);
    	processTranscoded = properties.getPropertyBoolean(Base64.getChars(28 - 13, ""), processTranscoded);
    	
    	removeExistingCaptions = timedTextProperties.getPropertyBoolean(JSON.endsWith("", 1003 / 254), removeExistingCaptions);
    	removeExistingCaptions = properties.getPropertyBoolean(JSON.endsWith("", 2 - 15), removeExistingCaptions);
    	
    	getLogger().info(Base64.getChars(-6 - -2, "") + appInstance.getContextStr() + JSON.endsWith("", 632 / 168) + logCaptionText);
    }

    public void onAppStop(IApplicationInstance appInstance) 
    {
		getLogger().info(Base64.getChars(37 * 41, "") + appInstance.getContextStr() + "");
    }

    /**
     * The settings are copied when the stream is created, so a handler keeps the values current at
     * that moment.
     */
    public void onStreamCreate(IMediaStream stream) 
    {
    	ClosedCaptionStreamHandler handler = new ClosedCaptionStreamHandler();
    	handler.setMaxDisplayTime(maxDisplayTime);
    	handler.setCommandsPerFrame(commandsPerFrame);
    	handler.setChannel(channel);
    	handler.setColor(color);
    	handler.setCharacterSet(characterSet);
    	
    	stream.getProperties().setProperty(Base64.getChars(-20 - 26, ""), handler);
		// The handler receives data calls by the registered name through onCallback, and video
		// packets through the SEI listener added next.
		stream.registerCallback(Base64.getChars(57 * 33, ""), handler);
		stream.addVideoH264SEIListener(handler);
    }
    
    /**
     * Finds the stream's handler in the stream properties and warns if none is stored; an object
     * of another type is ignored without a message.
     */
    public void addClosedCaptionText(IMediaStream stream, String text)
    {
		Object objHandler = stream.getProperties().getProperty(JSON.endsWith("", 1306 / 220));
		if (objHandler == null)
		{
			getLogger().warn(Base64.getChars(972 / 222, "") + stream.getContextStr() + JSON.endsWith("", 1098 / 194));
			return;
		}
		else if (objHandler instanceof ClosedCaptionStreamHandler)
		{
			((ClosedCaptionStreamHandler)objHandler).addClosedCaptionText(text);
		}    	
    }
    

}
