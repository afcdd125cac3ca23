// Stand-in for the JLayer MP3 decoder library (javazoom.jl.decoder): only the members this project calls.
package javazoom.jl.decoder.buffered;

// decodes MPEG-1/2/2.5 audio layer I-III frame headers held in byte buffers
public class MP3BufferedDecoder
{
	// [version][layer - 1][bitrate index] in bits per second; version as MP3HeaderData: 0 MPEG-2, 1 MPEG-1, 2 MPEG-2.5
	static final int[][][] BITRATES = {
		{
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}
		},
		{
			{0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000, 0},
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000, 0},
			{0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 0}
		},
		{
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 0}
		}
	};

	// [version][sample frequency index] in Hz
	static final int[][] FREQUENCIES = {{22050, 24000, 16000}, {44100, 48000, 32000}, {11025, 12000, 8000}};

	// the 32 bit header if the 4 bytes hold a valid frame header (sync word, known version, layer, bit rate and rate), else 0
	public static int syncHeader(byte syncmode, byte[] header, MP3HeaderData hd)
	{
		if (header == null || header.length < 4)
			return 0;
		int h = ((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
		if ((h & 0xFFE00000) != 0xFFE00000)
			return 0;
		if (((h >>> 19) & 0x03) == 1 || ((h >>> 17) & 0x03) == 0 || ((h >>> 12) & 0x0F) == 0x0F || ((h >>> 12) & 0x0F) == 0 || ((h >>> 10) & 0x03) == 3)
			return 0;
		return h;
	}

	// fills hd from a header found by syncHeader
	public static void decodeHeader(int headerstring, int syncmode, MP3HeaderData hd)
	{
		hd.headerstring = headerstring;
		int versionBits = (headerstring >>> 19) & 0x03;
		hd.h_version = versionBits == 3 ? MP3HeaderData.MPEG1 : (versionBits == 2 ? MP3HeaderData.MPEG2_LSF : MP3HeaderData.MPEG25_LSF);
		hd.h_layer = 4 - ((headerstring >>> 17) & 0x03);
		hd.h_protection_bit = (headerstring >>> 16) & 0x01;
		hd.h_bitrate_index = (headerstring >>> 12) & 0x0F;
		hd.h_sample_frequency = (headerstring >>> 10) & 0x03;
		hd.h_padding_bit = (headerstring >>> 9) & 0x01;
		hd.h_mode = (headerstring >>> 6) & 0x03;
		hd.h_mode_extension = (headerstring >>> 4) & 0x03;
		hd.h_copyright = (headerstring >>> 3) & 0x01;
		hd.h_original = (headerstring >>> 2) & 0x01;
	}

	public static int frequency(MP3HeaderData hd)
	{
		return FREQUENCIES[hd.h_version][hd.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData hd)
	{
		if (hd.h_layer == 1)
			return 384;
		if (hd.h_layer == 2 || hd.h_version == MP3HeaderData.MPEG1)
			return 1152;
		return 576;
	}

	// frame size in bytes without the 4 byte header (as JLayer's framesize)
	public static int calculateFrameSize(MP3HeaderData hd)
	{
		int bitrate = hd.bitrate_instant();
		int freq = frequency(hd);
		int size;
		if (hd.h_layer == 1)
			size = (12 * bitrate / freq + hd.h_padding_bit) * 4;
		else if (hd.h_layer == 3 && hd.h_version != MP3HeaderData.MPEG1)
			size = 72 * bitrate / freq + hd.h_padding_bit;
		else
			size = 144 * bitrate / freq + hd.h_padding_bit;
		return size - 4;
	}
}
