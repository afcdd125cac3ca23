// Stand-in for the JLayer MP3 decoder library (javazoom.jl.decoder): only the members this project calls.
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;

// reads MPEG audio frames from a file: an ID3v2 tag at the start and an ID3v1 tag at the end are skipped
public class Bitstream
{
	// body of the frame last read (without its 4 byte header) and its size
	public byte[] frame_bytes = new byte[1732];
	public int framesize = 0;

	private IRandomAccessReader reader;
	private final Header header = new Header();
	private final byte[] headerBytes = new byte[4];
	private int headerPos = 0;
	private int tailSize = 0;
	private long end = 0;

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		long length = reader.length();
		byte[] tag = new byte[10];
		reader.seek(0);
		if (readFully(tag, 10) && tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3')
		{
			int size = ((tag[6] & 0x7F) << 21) | ((tag[7] & 0x7F) << 14) | ((tag[8] & 0x7F) << 7) | (tag[9] & 0x7F);
			headerPos = 10 + size + ((tag[5] & 0x10) != 0 ? 10 : 0);
		}
		if (length - headerPos >= 128)
		{
			reader.seek(length - 128);
			if (readFully(tag, 3) && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				tailSize = 128;
		}
		end = length - tailSize;
		reader.seek(headerPos);
	}

	private boolean readFully(byte[] buf, int len)
	{
		int pos = 0;
		while (pos < len)
		{
			int read = reader.read(buf, pos, len - pos);
			if (read <= 0)
				return false;
			pos += read;
		}
		return true;
	}

	// reads the next frame (searching for the next valid header); null at the end of the stream
	public Header readFrame()
	{
		while (true)
		{
			long pos = reader.getFilePointer();
			if (pos + 4 > end)
				return null;
			if (!readFully(headerBytes, 4))
				return null;
			int h = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, header.hd);
			if (h == 0)
			{
				reader.seek(pos + 1);
				continue;
			}
			MP3BufferedDecoder.decodeHeader(h, 0, header.hd);
			int size = MP3BufferedDecoder.calculateFrameSize(header.hd);
			if (size <= 0 || pos + 4 + size > end)
				return null;
			if (frame_bytes.length < size)
				frame_bytes = new byte[size];
			if (!readFully(frame_bytes, size))
				return null;
			framesize = size;
			if (pos == headerPos)
				readVBRHeader();
			return header;
		}
	}

	// Xing (at the end of the side information) or VBRI (32 bytes after the header) variable bit rate header of the first frame
	private void readVBRHeader()
	{
		boolean mpeg1 = header.hd.h_version == 1;
		boolean mono = header.hd.h_mode == 3;
		int xing = (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17)) + (header.hd.h_protection_bit == 0 ? 2 : 0);
		header.vbr = false;
		header.vbrFrames = 0;
		if (xing + 12 <= framesize && frame_bytes[xing] == 'X' && frame_bytes[xing + 1] == 'i' && frame_bytes[xing + 2] == 'n' && frame_bytes[xing + 3] == 'g')
		{
			header.vbr = true;
			if ((frame_bytes[xing + 7] & 0x01) != 0)
				header.vbrFrames = toInt(xing + 8);
		}
		else if (32 + 18 <= framesize && frame_bytes[32] == 'V' && frame_bytes[33] == 'B' && frame_bytes[34] == 'R' && frame_bytes[35] == 'I')
		{
			header.vbr = true;
			header.vbrFrames = toInt(32 + 14);
		}
	}

	private int toInt(int offset)
	{
		return ((frame_bytes[offset] & 0xFF) << 24) | ((frame_bytes[offset + 1] & 0xFF) << 16) | ((frame_bytes[offset + 2] & 0xFF) << 8) | (frame_bytes[offset + 3] & 0xFF);
	}

	// readFrame has already consumed the whole frame, so there is nothing left to release
	public void closeFrame()
	{
	}

	// back to the first frame
	public void rewind()
	{
		reader.seek(headerPos);
	}

	// offset of the first frame (the size of a leading ID3v2 tag)
	public int header_pos()
	{
		return headerPos;
	}

	// size of a trailing ID3v1 tag
	public int tail_size()
	{
		return tailSize;
	}

	// the reader stays open: its owner closes it
	public void close()
	{
		// JLayer's close closes its source stream. This one only drops the reference.
		reader = null;
	}
}
