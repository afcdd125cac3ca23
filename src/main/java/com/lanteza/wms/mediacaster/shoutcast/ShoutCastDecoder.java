/*
 * Turns a stream of bytes, fed in arbitrary pieces, into media frames and metadata. addData is the
 * only entry point, and it runs under a lock. It first collects a header up to a blank-line
 * terminator and parses it with handleHeader. After that it sends media bytes to processMp3 or
 * processAac, which buffer them in frameBuffer until whole frames can be handed to the frame
 * receiver. When the header gives a block length, a metadata chunk read by readChunk follows every
 * blockLength media bytes. Repeated frame errors make addData schedule a receiver reset on a
 * handler thread, and sendWarningReport rate-limits all warnings.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder {
	
	/**
	 * Runs receiver.forceReset on a pool thread, so it runs outside the decoder lock and after
	 * addData has returned. Any exception it throws is swallowed.
	 */
	class ForceReset implements Runnable {
		@Override
		public void run() {
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Upper bound on an MP3 frame length. A decoded length above it counts as a frame error in
	 * processMp3.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Number of bytes that must be buffered before the first-sync search runs. Until then
	 * processMp3 and processAac return early and keep buffering.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	/**
	 * Shared phase flag. scanHeaderEnd sets it when the header ends and readChunk sets it when a
	 * metadata chunk is full. While it is true, addData sends bytes to the media path. addData
	 * clears it when a media block reaches blockLength. If blockLength is 0 it stays true, so all
	 * later bytes are media.
	 */
	private boolean blockReady = false;
	private byte headerBytes[] = null;			// if blockReady is true, this is the header data;
	private byte frameBuffer[] = null;
	/**
	 * bufferedLength counts the valid bytes in frameBuffer, and readPosition is the parse cursor
	 * within them. Each process call compacts the buffer back to index 0 when it finishes.
	 */
	private long bufferedLength = 0;
	private long readPosition = 0;
	
	private MP3HeaderData mp3Header = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;

	
	private byte[] syncBuffer = new byte[4];
	private Object lock = new Object();	
	private boolean awaitingFirstChunk = true;
	private Map<String, String> metaHeaders = new HashMap<String, String>();
	
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;
	
	private int blockLength = 0;
	private int blockOffset = 0;
	
	private boolean expectHeader = true;
	
	private int soundFormat = SOUNDFORMAT_MP3;
	
	private boolean needCodecConfig = true;
	private long lastWarningTime = -1;
	private int errorCount = 0;
	
	/**
	 * Allows a warning on the first call, then again only once more than 5000 ms have passed since
	 * the last allowed one. lastWarningTime moves only when it returns true. For example, calls at
	 * 0, 3000 and 6000 give true, false, true, because 6000 minus 0 is over 5000.
	 */
	public boolean sendWarningReport(long time)
	{
		boolean sendReport = false;
		
		if (lastWarningTime == -1)
		{
			sendReport = true;
			lastWarningTime = time;
		}
		else if (time - lastWarningTime > 5000)
		{
			sendReport = true;
			lastWarningTime = time;
		}

		return sendReport;
	}
	
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}
	
	/**
	 * Puts the decoder back into the waiting-for-header state. errorCount, lastWarningTime and
	 * blockLength are not touched here.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			blockReady = false;
			headerBytes = null;
			pendingHeader = null;
			frameBuffer = null;
			bufferedLength = 0;
			readPosition = 0;
			soundFormat = SOUNDFORMAT_MP3;
			needCodecConfig = true;
			mp3Header = new MP3HeaderData();
			expectHeader = true;
			awaitingFirstChunk = true;
			resetChunk();
		}
	}
	
	/**
	 * Loops until every byte of data[offset..offset+count) is consumed. Each pass first completes
	 * the header or a metadata chunk if one is pending, then feeds media bytes. The reset request
	 * is collected inside the lock but acted on after it is released.
	 */
	public void addData(byte[] data, int offset, int count)
	{
		boolean forceReset = false; 
		
		synchronized (lock)
		{
			try
			{
				int consumed = 0;
				
				do
				{
					if (!blockReady)
					{
						// collecting header data
						if (expectHeader)
						{
							// scanHeaderEnd returns only the bytes it used from this data, so
							// consumed stops right after the terminator. Any bytes after it go to
							// the media branch in the same pass.
							consumed += scanHeaderEnd(data, offset+consumed, count-consumed);
							if (blockReady)
							{
								handleHeader(headerBytes);
								expectHeader = false;
								// Zeroing blockOffset in clearHeader makes the first media block
								// count from the byte right after the header.
								clearHeader();
							}
						}
						// collecting metaData
						else
						{
							consumed += readChunk(data, offset+consumed, count-consumed);
							if (blockReady)
							{
								dispatchMetaData(headerBytes);
								resetChunk();
							}
						}
					}
					
					if (consumed < count)
					{
						// collecting media frames
						if (blockLength > 0)
						{
							// Reads are clamped to what is left of the current block. For example,
							// with blockLength 8192, blockOffset 8000 and 500 bytes left, 192
							// bytes go to the media path. The block then closes and the next pass
							// reads the metadata length byte.
							int readLength = count-consumed;
							
							if (readLength >= blockLength-blockOffset)
								readLength = blockLength-blockOffset;
							
							if (readLength > 0)
							{
								switch (soundFormat)
								{
									case SOUNDFORMAT_MP3:
										if (!processMp3(data, offset+consumed, readLength))
											forceReset = true;
										break;
		
									case SOUNDFORMAT_AAC:
										if (!processAac(data, offset+consumed, readLength))
											forceReset = true;
										break;
								}
					
								consumed += readLength;
								blockOffset += readLength;
							}
						
							// When the block is complete, clearing blockReady sends the next bytes
							// to readChunk as metadata.
							if (blockOffset == blockLength)
							{
								blockReady = false;
								blockOffset = 0;
							}
						}
						else
						{
							// the data is not broken into blocks
							switch (soundFormat)
							{
								case SOUNDFORMAT_MP3:
									if (!processMp3(data, offset+consumed, count-consumed))
										forceReset = true;
									break;
	
								case SOUNDFORMAT_AAC:
									if (!processAac(data, offset+consumed, count-consumed))
										forceReset = true;
									break;
							}
					
							consumed += count-consumed;
						}
					}
				}
				while (consumed != count);
			}
			catch (Exception ex)
			{
				// An exception abandons the rest of this data. The state stays as it was at the
				// point of failure.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.endsWith("", 858/169), ex);
			}
		}
		
		// processMp3 or processAac returned false, which happens after more than five frame
		// errors. The warning is rate-limited, but a reset is scheduled every time.
		if (forceReset)
		{
			long curTime = System.currentTimeMillis();
			if (sendWarningReport(curTime))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.getChars(-54-(-30), "")+receiver.getStream().getName()+Base64.getChars(3*21, ""));
			// reset the receiver on a handler thread
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}	
	
	//////////////////////////////////////////////
	// metadata chunks
	
	private int chunkSize = -1;
	/**
	 * Holds the metadata chunk being filled. chunkSize of -1 means the length byte has not been
	 * read yet.
	 */
	private byte[] chunkBuffer = null;
	private int chunkFilled = 0;
	
	private final void resetChunk()
	{
		chunkSize = -1;
		chunkBuffer = null;
		chunkFilled = 0;
	}
	
	/**
	 * The first byte of a chunk gives its length in 16-byte units, so 0x02 means 32 bytes. A
	 * length byte of 0 makes the chunk complete at once, and dispatchMetaData then skips it. Later
	 * calls keep appending until chunkFilled reaches chunkSize, and the return value counts the
	 * length byte too.
	 */
	private final int readChunk(byte[] data, int offset, int count)
	{
		int consumed = 0;
		
		if (chunkSize == -1)
		{
			chunkSize = ((int)data[offset]&0xFF);
			chunkSize = chunkSize<<4;
			
			chunkBuffer = new byte[chunkSize];
			
			chunkFilled = 0;
			
			consumed++;
			offset++;
			count--;
		}
		
		int thisBlock = count;
		
		if (thisBlock > chunkSize-chunkFilled)
			thisBlock = chunkSize-chunkFilled;
		
		if (thisBlock > 0)
		{
			System.arraycopy(data, offset, chunkBuffer, chunkFilled, thisBlock);
			chunkFilled += thisBlock;
			consumed += thisBlock;
		}
		
		if (chunkFilled == chunkSize)
			blockReady = true;
		
		return consumed;		
	}
	
	/**
	 * Reads chunkBuffer rather than its argument. It decodes the chunk with the receiver's
	 * character encoding and splits it into tokens on a separator. Each non-empty token with a
	 * splitter index above 0 becomes a key and value, and one pair of single quotes wrapping the
	 * value is removed, so 'abc' becomes abc. The receiver is notified only if at least one pair
	 * was found.
	 */
	private final void dispatchMetaData(byte[] data)
	{
		if (chunkBuffer != null && chunkBuffer.length > 0)
		try
		{
			Map<String,String> properties = new HashMap<String,String>();
			
			String chunk = new String(chunkBuffer, receiver.getCharacterEncoding());
			
			String[] tokens = chunk.split(Base64.getChars(1512/242, ""));
			for(int i=0; i<tokens.length; i++)
			{
				String token = tokens[i].trim();
				
				if (token.length() > 0)
				{
					int splitter = token.indexOf("");

					if (splitter > 0)
					{
						String key = token.substring(0, splitter);
						String value = token.substring(splitter+1);
						
						// remove enclosing ticks
						if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
							value = value.substring(1, value.length()-1);
						
						properties.put(key, value);
					}
				}
			}
			
			if (properties.size() > 0 && frameReceiver != null)
				frameReceiver.onMetaData(properties);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.endsWith("", 302/54), ex);			
		}
	}
	
	//////////////////////////////////////////////
	// headers
	
	private byte[] pendingHeader = null;		// we might receive the start of a header but not the end
	
	/**
	 * Drops the parsed header bytes and restarts the media block count.
	 */
	private final void clearHeader()
	{
		headerBytes = null;
		blockOffset = 0;
	}
	
	/**
	 * Searches for a terminator made of CRLF twice, four LFs or four CRs. Any saved partial header
	 * is put in front of the new data, so a terminator split across calls is still found.
	 */
	private final int scanHeaderEnd(byte[] data, int offset, int count)
	{
		byte[] buffer = null;
		int readStart = 0;
		
		if (pendingHeader != null)
		{
			readStart = pendingHeader.length;
			
			buffer = new byte[pendingHeader.length+count];
			
			System.arraycopy(pendingHeader, 0, buffer, 0, pendingHeader.length);
			System.arraycopy(data, offset, buffer, pendingHeader.length, count);
			
			pendingHeader = null;
		}
		else
		{
			buffer = new byte[count];
			System.arraycopy(data, offset, buffer, 0, count);
		}
		
		int end = 0;
		
		int stop = buffer.length-4;
		
		for(; end<=stop; end++)
		{
			if ((buffer[end] == '\r' && buffer[end+1] == '\n' && buffer[end+2] == '\r' && buffer[end+3] == '\n') ||
				(buffer[end] == '\n' && buffer[end+1] == '\n' && buffer[end+2] == '\n' && buffer[end+3] == '\n') || 
				(buffer[end] == '\r' && buffer[end+1] == '\r' && buffer[end+2] == '\r' && buffer[end+3] == '\r'))
			{
				blockReady = true;
				break;
			}
		}
		
		// No terminator was found, so the whole buffer is kept for the next call. The return value
		// then works out to all count bytes consumed.
		if (!blockReady)
		{
			pendingHeader = buffer;
			end--;
		}
		else
		{
			pendingHeader = null;
			headerBytes = new byte[end];
			System.arraycopy(buffer, 0, headerBytes, 0, end);			
		}
		
		// Counts only bytes of this call's data. For example, with 10 pending bytes, 20 new bytes
		// and the terminator at buffer index 12, it returns 12+4-10 = 6.
		return (end+4)-readStart;
	}
	
	
	/**
	 * Chooses AAC when the server name field starts with a given prefix and MP3 otherwise. It also
	 * reads the block length, where a missing or unparsable value leaves 0, meaning no interleaved
	 * metadata. It then acts on the content type and response code: it redirects, notifies the
	 * frame receiver or logs.
	 */
	private final void handleHeader(byte[] data)
	{
		Map<String,String> headers = parseHeaders(data);
		
		String contentType = headers.get(JSON.endsWith("", 1139/247));
		String response = headers.get(JSON.endsWith("", 23*51));
		String serverName = metaHeaders.get(Base64.getChars(227/75, ""));
		
		soundFormat = SOUNDFORMAT_MP3;
		
		if (serverName != null && serverName.toLowerCase().startsWith(JSON.endsWith("", -37-27)))
			soundFormat = SOUNDFORMAT_AAC;
		
		// blockSize feature...
		blockLength = 0;
		String blockSize = headers.get(JSON.endsWith("", -33-54));
		
		if (blockSize != null)
		{
			try
			{
				blockLength = Integer.parseInt(blockSize); 
			}
			catch (Exception e) {}
		}
		
		// When the content type or the response code is missing, nothing is redirected and the
		// frame receiver gets no notification.
		if (contentType != null && response != null)
		{
			if (contentType.toLowerCase().startsWith(Base64.getChars(334/109, "")))
			{
				if (response.equals(JSON.endsWith("", 61-(-29))))
				{
					// redirect...
					String location = headers.get(Base64.getChars(64+99, ""));
					if (location != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.getChars(-40-(-11), "")+receiver.getStream().getName()+Base64.getChars(533/84, "")+location);
						receiver.doRedirect(location);
					}
				}
				else if (response.equals(JSON.endsWith("", 1463/233)))
				{
					// start...
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.endsWith("", 93+36)+receiver.getStream().getName()+Base64.getChars(33-28, ""));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.getChars(42-26, "")+receiver.getStream().getName()+JSON.endsWith("", 1208/200)+response);
				}
			}
			else
			{
				String message = headers.get(JSON.endsWith("", 121-47));
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.getChars(91+79, "")+receiver.getStream().getName()+JSON.endsWith("", 53*35)+message);
				
				if (response.startsWith(""))
					if (frameReceiver != null)
						frameReceiver.onHeaderData(headers);
			}
		}
	}
	
	/**
	 * Clears and refills the shared metaHeaders map and returns that same map, so handleHeader's
	 * headers and metaHeaders are one object. All line endings become \n, so blank lines are
	 * skipped.
	 */
	private final Map<String,String> parseHeaders(byte[] data)
	{
		metaHeaders.clear();
		String[] lines = null;

		try
		{
			String chunk = new String(data, receiver.getCharacterEncoding());
			chunk = chunk.replace(JSON.endsWith("", 31*39), "\n");
			chunk = chunk.replace("\r", "\n");

			lines = chunk.split("\n");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.getChars(55*27, ""), ex);
		}

		if (lines != null)
		for(int i=0; i<lines.length; i++)
		{
			if (lines[i].length() == 0)
				continue;
			
			// The first line is split on spaces. The whole line and its first three fields are
			// stored. A line with fewer than three fields throws, and the exception is logged
			// after the entries already stored are kept.
			if (i == 0)
			{
				try
				{
					String[] fields = lines[i].split(" ");
					
					metaHeaders.put(JSON.endsWith("", 414/79), lines[i]);
					metaHeaders.put(Base64.getChars(467/100, ""), fields[0]);
					metaHeaders.put(JSON.endsWith("", 124+15), fields[1]);
					metaHeaders.put(Base64.getChars(59-(-49), ""), fields[2]);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.getChars(26-19, ""), ex);
				}				
			}
			else
				try		
				{
					// Any other line is kept only if it splits into exactly two fields. Keys are
					// lowercased, so lookups must use lowercase keys.
					String[] fields = lines[i].split(JSON.endsWith("", -12+59));
					
					if (fields.length != 2)
						fields = lines[i].split("");
					
					if (fields.length == 2)
					{
						metaHeaders.put(fields[0].toLowerCase(), fields[1]);
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.endsWith("", 7-50), ex);
				}
	        	
		}
		
		return metaHeaders;
	}
	
	// supporting functions for media processing
	
	private final void copyFrameData(byte[] dst, int dstOffset, int length)
	{
		// Advances readPosition by length. Callers must first check getBytesAvailable, since this
		// does no bounds check of its own.
		System.arraycopy(frameBuffer, (int)readPosition, dst, dstOffset, length);
		readPosition += length;
	}
	
	private final long getReadPosition()
	{
		return readPosition;
	}
	
	private final void setReadPosition(long position)
	{
		this.readPosition = position;
	}
	
	private final long getBytesAvailable()
	{
		long availableBytes = bufferedLength-readPosition;
		
		return availableBytes;
	}
	
	////////////////////////////////////////////////////////
	// MP3
	
	private final void emitMp3Frame(MP3HeaderData header, int headerRaw, int frameLength)
	{
		// The mode values 0 to 2 mean two channels and 3 means one. Any other mode leaves channels
		// at 0.
		int frequency = MP3BufferedDecoder.frequency(header);
		int samplesPerPacket = MP3BufferedDecoder.samples_per_frame(header);
		int channels = 0;

		switch(header.h_mode)
		{
	       	case 0:
	       		// STEREO
	       		channels = 2;
	       		break;
	       	case 1:
	       		// JOINT_STEREO
	       		channels = 2;
	       		break;
	       	case 2:
	       		// DUAL_CHANNEL
	       		channels = 2;
	       		break;
	       	case 3:
	       		// SINGLE_CHANNEL
	       		channels = 1;
	       		break;

	       	default:
	       		// unknown

		}
		
		byte[] fourBytes = new byte[4];
		byte[] oneByte = new byte[1];
		
		// Packs a descriptor byte: 32, plus 2, plus channels-1, with rate bits ORed into bits 2-3.
		// For 44100 Hz stereo this gives 35 | 12 = 47. For 22050 Hz mono it gives 34 | 8 = 42.
		// With channels 0 the sum is 33.
		oneByte[0] = (2<<4);
		oneByte[0] += 2;
		oneByte[0] += (channels-1);
		
		// sound rate bits
		if (frequency > 22050)
		{
			oneByte[0] |= (3<<2);
		}
		else if (frequency > 11025)
		{
			oneByte[0] |= (2<<2);
		}
		else if (frequency > 8000)
		{
			oneByte[0] |= (1<<2);
		}
		
		// Stores the raw 32-bit header in big-endian order.
		fourBytes[3] = (byte)(0xFF&(headerRaw));
        fourBytes[2] = (byte)(0xFF&(headerRaw>>8));
        fourBytes[1] = (byte)(0xFF&(headerRaw>>16));
        fourBytes[0] = (byte)(0xFF&(headerRaw>>24));
		
		// Copies the frame body that follows the 4-byte header out of frameBuffer, so the receiver
		// gets an array of its own.
		byte[] data = new byte[frameLength];
		copyFrameData(data, 0, frameLength);
		
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(frequency, samplesPerPacket, channels, fourBytes, oneByte, data);
	}
	
	private final boolean processMp3(byte[] data, int offset, int count)
	{
		boolean returnResult = true;
		
		try
		{
			// add the data to the frame buffer
			
			if (frameBuffer == null)
				frameBuffer = new byte[count];

			int requiredLength = (int)(bufferedLength+count);
			if (frameBuffer.length < requiredLength)
			{
				byte[] newBuffer = new byte[requiredLength];
				System.arraycopy(frameBuffer, 0, newBuffer, 0, (int)bufferedLength);
				frameBuffer = newBuffer;
			}
			
			System.arraycopy(data, offset, frameBuffer, (int)bufferedLength, count);
			bufferedLength += count;
			
			// check to see if we need to skip through some initial data
			
			if (awaitingFirstChunk)
			{
				if (bufferedLength < SYNCBLOCKSIZE)
					return returnResult;

				// An optional header value, if it parses as an integer, is passed as a hint to the
				// first-sync search. A value that fails to parse is logged at debug level and
				// ignored.
				int hintValue = -1;
				String metaHintValue = metaHeaders.get(JSON.endsWith("", 70-59));
				if (metaHintValue != null)
				{
					try
					{
						hintValue = Integer.parseInt(metaHintValue);
					}
					catch (Exception eMeta)
					{
						hintValue = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.getChars(30-(-25), "")+metaHintValue);
					}
				}
				
				// decode the first chunk...
				int firstSyncPosition = MP3Utils.decodeFirstChunkMP3(frameBuffer, 0, bufferedLength, hintValue);

				// clamp to the start of the buffer
				if (firstSyncPosition < 0)
					firstSyncPosition = 0;

				setReadPosition(firstSyncPosition);

				awaitingFirstChunk = false;
			}
	
			long availableBytes = getBytesAvailable();
			int currentHeaderRaw;
			int goodFrames = 0;
			
			if (availableBytes >= 4)
			{
				// Slides a 4-byte window through the buffer. When there is no valid sync, the
				// window moves one byte. After a good frame, the next window is the 4 bytes right
				// after the frame body.
				copyFrameData(syncBuffer, 0, 4);
				availableBytes -= 4;
				
				do
				{
				
					currentHeaderRaw = MP3BufferedDecoder.syncHeader((byte)0, syncBuffer, mp3Header);
					
					if (currentHeaderRaw == 0)
					{
						long curTime = System.currentTimeMillis();
						if (sendWarningReport(curTime))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.endsWith("", 35*59)+receiver.getStream().getName()+Base64.getChars(22-9, ""));	
					}
					else
					{
						MP3BufferedDecoder.decodeHeader(currentHeaderRaw, 0, mp3Header);
						
						int samplesPerPacket = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int frameLength = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int bitRate = mp3Header.bitrate_instant();
						
						// An implausible frame sets awaitingFirstChunk, so the next call searches
						// for a sync again once enough bytes are buffered. Only after more than
						// five such errors does this return false.
						if (frameLength <= 0 || frameLength > LARGEST_FRAMESIZE || bitRate <= 0 || samplesPerPacket <= 0)
						{
							awaitingFirstChunk = true;
							errorCount++;
							
							if (errorCount > 5)
							{
								long curTime = System.currentTimeMillis();
								if (sendWarningReport(curTime))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.getChars(567/187, "")+receiver.getStream().getName()+Base64.getChars(27*41, ""));
								
								returnResult = false;
								break;
							}
							else
							{
								long curTime = System.currentTimeMillis();
								if (sendWarningReport(curTime))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.getChars(10-60, "")+receiver.getStream().getName()+Base64.getChars(1307/232, ""));
								
								break;
							}
						}

						
						// Waits until the frame body and the next header's 4 bytes are both
						// buffered. Moving the cursor back 4 bytes makes the current header be
						// read again next call.
						if (frameLength+4 > availableBytes)
						{
							setReadPosition(getReadPosition()-4);
							break;
						}
						
						emitMp3Frame(mp3Header, currentHeaderRaw, frameLength);
						
						goodFrames += 1;
						
						// Of the next header's 4 bytes, 3 are read here and the loop tail reads
						// the fourth. That is why availableBytes drops by frameLength+3 here plus
						// 1 below.
						copyFrameData(syncBuffer, 1, 3);
						
						availableBytes -= (frameLength + 3);
					}
					
					if (availableBytes == 0)
						break;
					
					syncBuffer[0] = syncBuffer[1];
					syncBuffer[1] = syncBuffer[2];
					syncBuffer[2] = syncBuffer[3];
					copyFrameData(syncBuffer, 3, 1);
					availableBytes -= 1;
				}
				while (true);
			}
			
			// onTrim is called once per call that emitted at least one frame, not once per frame.
			if (goodFrames > 0)
				if (frameReceiver != null)
					frameReceiver.onTrim();
			
			// copy back anything remaining in the buffer
			System.arraycopy(frameBuffer, (int)readPosition, frameBuffer, 0, (int)(bufferedLength-readPosition));

			bufferedLength -= readPosition;
			readPosition = 0;
		}
		catch (Exception ex)
		{
			long curTime = System.currentTimeMillis();
			if (sendWarningReport(curTime))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.getChars(45, "")+offset+JSON.endsWith("", 16+108)+count+JSON.endsWith("", 229/58), ex);
		}

		return returnResult;
	}
	
	////////////////////////////////////////////////////////
	// AAC
	
	private final boolean processAac(byte[] data, int offset, int count)
	{
		boolean returnResult = true;
		
		try
		{
			// add the data to the frame buffer
			if (frameBuffer == null)
				frameBuffer = new byte[count];

			int requiredLength = (int)(bufferedLength+count);
			if (frameBuffer.length < requiredLength)
			{
				byte[] newBuffer = new byte[requiredLength];
				System.arraycopy(frameBuffer, 0, newBuffer, 0, (int)bufferedLength);
				frameBuffer = newBuffer;
			}
			
			System.arraycopy(data, offset, frameBuffer, (int)bufferedLength, count);
			bufferedLength += count;
			
			// check to see if we need to skip through some initial data
			
			if (awaitingFirstChunk)
			{
				if (bufferedLength < SYNCBLOCKSIZE)
					return returnResult;
				
				// decode the first chunk...
				long firstSyncPosition = AACUtils.decodeFirstChunkAACP(frameBuffer, 0, bufferedLength);

				setReadPosition(firstSyncPosition);

				awaitingFirstChunk = false;
			}
	
			AACFrame frame;
			long availableBytes;
			int frameDecodeCount = 0;
			
			do
			{
				availableBytes = getBytesAvailable();
				
				// Frame decoding is not attempted with fewer than 7 bytes available.
				if (availableBytes < 7)
					break;

				frame = AACUtils.decodeFrame(frameBuffer, getReadPosition());
				
				if (frame == null)
				{
					awaitingFirstChunk = true;
					errorCount++;
					
					if (errorCount > 5)
					{
						long curTime = System.currentTimeMillis();
						if (sendWarningReport(curTime))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.endsWith("", 863/211)+receiver.getStream().getName()+Base64.getChars(2+116, ""));
						returnResult = false;
						break;
					}
					else
					{
						long curTime = System.currentTimeMillis();
						if (sendWarningReport(curTime))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.getChars(4+46, "")+receiver.getStream().getName()+Base64.getChars(29*27, ""));
						break;
					}
				}
				
				// Stops without consuming anything while the frame is incomplete. It is decoded
				// again once more bytes arrive.
				if (availableBytes < frame.getSize())
					break;
				
				// The codec config goes out only for the first complete frame after construction
				// or reset.
				if (needCodecConfig)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, frameBuffer, getReadPosition());
					
					needCodecConfig = false;
				}
				
				// The receiver gets the shared buffer and an offset, not a copy. The data must be
				// used before this call returns, because compaction overwrites the buffer.
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, frameBuffer, getReadPosition());
				
				setReadPosition(getReadPosition()+frame.getSize());
				
				frameDecodeCount++;
			}
			while (true);
			
			if (frameDecodeCount > 0)
				if (frameReceiver != null)
					frameReceiver.onTrim();
			
			// copy back anything remaining in the buffer
			System.arraycopy(frameBuffer, (int)readPosition, frameBuffer, 0, (int)(bufferedLength-readPosition));

			bufferedLength -= readPosition;
			readPosition = 0;
		}
		catch (Exception ex)
		{
			long curTime = System.currentTimeMillis();
			if (sendWarningReport(curTime))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.getChars(-9-57, "")+offset+Base64.getChars(807/226, "")+count+JSON.endsWith("", 58-19), ex);
		}

		return returnResult;
	}

}
