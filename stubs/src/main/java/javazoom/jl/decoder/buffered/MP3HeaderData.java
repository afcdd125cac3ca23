// Stand-in for the JLayer MP3 decoder library (javazoom.jl.decoder): only the members this project calls.
package javazoom.jl.decoder.buffered;

// the fields of one MPEG audio frame header, filled by MP3BufferedDecoder.decodeHeader
public class MP3HeaderData
{
	public static final int MPEG2_LSF = 0;
	public static final int MPEG1 = 1;
	public static final int MPEG25_LSF = 2;

	public int headerstring = 0;
	public int h_version = MPEG1;
	public int h_layer = 0;
	public int h_protection_bit = 1;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;
	public int h_copyright = 0;
	public int h_original = 0;

	// bit rate of this frame in bits per second
	public int bitrate_instant()
	{
		return MP3BufferedDecoder.BITRATES[h_version][h_layer - 1][h_bitrate_index];
	}
}
