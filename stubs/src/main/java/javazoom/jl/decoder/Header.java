// Stand-in for the JLayer MP3 decoder library (javazoom.jl.decoder): only the members this project calls.
package javazoom.jl.decoder;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

// the header of the frame last read by a Bitstream
public class Header
{
	final MP3HeaderData hd = new MP3HeaderData();
	boolean vbr = false;
	int vbrFrames = 0;

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(hd);
	}

	// bit rate in bits per second
	public int bitrate()
	{
		// Always this frame's own rate. JLayer's bitrate() averages from the VBR header for VBR
		// streams.
		return hd.bitrate_instant();
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(hd);
	}

	// 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
	public int mode()
	{
		return hd.h_mode;
	}

	public int layer()
	{
		return hd.h_layer;
	}

	// true if the first frame holds a Xing or VBRI variable bit rate header
	public boolean vbr()
	{
		return vbr;
	}

	// frame count of a stream of streamsize bytes: from the VBR header, or by this frame's size
	public int max_number_of_frames(int streamsize)
	{
		if (vbr && vbrFrames > 0)
			return vbrFrames;
		int size = MP3BufferedDecoder.calculateFrameSize(hd) + 4 - hd.h_padding_bit;
		return size <= 0 ? 0 : streamsize / size;
	}

	// the 4 header bytes of the frame
	public void getSyncHeader(byte[] syncHeader)
	{
		syncHeader[0] = (byte)(hd.headerstring >>> 24);
		syncHeader[1] = (byte)(hd.headerstring >>> 16);
		syncHeader[2] = (byte)(hd.headerstring >>> 8);
		syncHeader[3] = (byte)hd.headerstring;
	}
}
