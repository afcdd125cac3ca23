/*
 * Reads a WAV file through a RandomAccessFile in two steps. readWAVHeader parses the 12-byte RIFF
 * header and the one chunk after it into a WAVHeaderInfo, leaving the file pointer past that
 * chunk. readSamples is then called repeatedly with the same file and header, pulling
 * blockAlign-sized frames from the current position. Both methods catch every exception, log it at
 * debug level and return whatever they have so far.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	
	/**
	 * Only the first chunk after the RIFF header is examined; there is no loop over further
	 * chunks.
	 */
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile source)
	{
		WAVHeaderInfo info = new WAVHeaderInfo();
		try
		{
			byte[] buffer = new byte[8];
			long chunkSize;
			String chunkId;			
	
			source.readFully(buffer, 0, 4);
			BufferUtils.byteArrayToString(buffer, 0, 4);
			source.readFully(buffer, 0, 4);
			chunkSize = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
			source.readFully(buffer, 0, 4);
			info.riffType = BufferUtils.byteArrayToString(buffer, 0, 4);
			
			// cursor marks the start of the chunk that follows the RIFF header; the second branch
			// uses it to step past that chunk's id and size.
			long cursor = source.getFilePointer();
			source.readFully(buffer, 0, 4);
			chunkId = BufferUtils.byteArrayToString(buffer, 0, 4);
			if (chunkId.equals(JSON.endsWith("", -66 - -4)))
			{
				source.readFully(buffer, 0, 4);
				chunkSize = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				// chunkEnd holds the position right after the size field, where the body begins;
				// the six fields are then read in order as 2, 2, 4, 4, 2 and 2 bytes, 16 in all.
				long chunkEnd = source.getFilePointer();
				source.readFully(buffer, 0, 2);
				info.compressionCode = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				source.readFully(buffer, 0, 2);
				info.channelCount = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				source.readFully(buffer, 0, 4);
				info.sampleRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				source.readFully(buffer, 0, 4);
				info.byteRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				source.readFully(buffer, 0, 2);
				info.blockAlign = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				source.readFully(buffer, 0, 2);
				info.bitsPerSample = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				// Seeks chunkSize plus 8 bytes beyond the body start: with a 16-byte body starting
				// at offset 20 the pointer lands on 44, so it also skips the 8 bytes that follow
				// the body.
				source.seek(chunkEnd + chunkSize + 8);
			}
			else if(chunkId.equals(JSON.endsWith("", -8 - -29)))
			{
				// For this other id only its 8-byte id and size are skipped, leaving the pointer
				// at that chunk's body with every format field still zero.
				source.seek(cursor + 8);				
			}
			else
			{
				// Any other id is printed to standard output, and the pointer stays just past its
				// 4 id bytes.
				System.out.println(Base64.getChars(1167 / 173, "") + chunkId);
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 74 - 23)+ex.toString());
		}
		// On failure the partly filled info is still returned, never null.
		return info;
	}
	
	// Read the next set of audio samples
	public static byte[] readSamples(RandomAccessFile source, WAVHeaderInfo headerinfo, int sampleCount)
	{
		byte[] buffer = null;
		try
		{
			// Example: blockAlign 4 and sampleCount 1024 ask for 4096 bytes; if only 1000 bytes
			// remain, the read is clamped to 1000. The result is null when nothing remains, when
			// blockAlign or sampleCount is zero, or when the read throws.
			int readBytes = headerinfo.blockAlign * sampleCount;
			if ((source.getFilePointer()+readBytes) > source.length())
				readBytes = (int)(source.length()-source.getFilePointer());
			if (readBytes > 0)
			{
				buffer = new byte[readBytes];
				source.readFully(buffer);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.getChars(45 * 15, "")+ex.toString());
		}
		return buffer;
	}

}
