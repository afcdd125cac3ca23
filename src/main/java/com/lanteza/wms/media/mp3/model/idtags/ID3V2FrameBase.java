/*
 * Provides the shared layout for ID3v2 tag frames. Each frame has a 10-byte header: a 4-byte ID, a
 * 4-byte body size and 2 bytes of flags. A body follows that each subclass lays out itself.
 * serialize writes the header and then calls the subclass's getBodySize and serializeBody, so
 * getBodySize must equal what serializeBody writes. deserializeFrame reads a header, picks a
 * subclass from the ID and hands it the body range through deserializeBody. Static helpers
 * measure, write and read strings, first turning a numeric text-encoding code into a charset name.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Bytes before the body: 4 for the ID, 4 for the size and 2 for the flags, in the order
	 * serialize writes them and deserializeFrame reads them. getSize adds this to the body size.
	 */
	static final public int HEADERSIZE = 10;
	
	/**
	 * Numeric encoding codes stored as a body byte, as ID3V2FrameComment does.
	 * textEncodingToCharsetName maps each of these to a charset name.
	 */
	static final public int TEXTENCODING_ISO_8859_1 = 0;
	static final public int TEXTENCODING_UTF16 = 1;
	static final public int TEXTENCODING_UTF16BE = 2;
	static final public int TEXTENCODING_UTF8 = 3;

	static final public String TEXTENCODING_URL = "ISO-8859-1";
	static final public String TEXTENCODING_DEFAULT = "UTF-8";
	
	static final public String DEFAULT_LANGUAGE = "";
	
	static final public String TAG_UNKN = "UNKN";
	static final public String TAG_PRIV = "PRIV";
	static final public String TAG_APIC = "APIC";
	static final public String TAG_LINK = "LINK";
	static final public String TAG_SYLT = "SYLT";
	static final public String TAG_RBUF = "RBUF";

	static final public String TAG_TALB = "TALB";			//Album/Movie/Show title
	static final public String TAG_TBPM = "";			//BPM (beats per minute)
	static final public String TAG_TCOM = "TCOM";			//Composer
	static final public String TAG_TCON = "TCON";			//Content type
	static final public String TAG_TCOP = "TCOP";			//Copyright message
	static final public String TAG_TDEN = "TDEN";			//Encoding time
	static final public String TAG_TDLY = "TDLY";			//Playlist delay
	static final public String TAG_TDOR = "TDOR";			//Original release time
	static final public String TAG_TDRC = "";			//Recording time
	static final public String TAG_TDRL = "";			//Release time
	static final public String TAG_TDTG = "";			//Tagging time
	static final public String TAG_TENC = "TENC";			//Encoded by
	static final public String TAG_TEXT = "TEXT";			//Lyricist/Text writer
	static final public String TAG_TFLT = "";			//File type
	static final public String TAG_TIPL = "TIPL";			//Involved people list
	static final public String TAG_TIT1 = "";			//Content group description
	static final public String TAG_TIT2 = "";			//Title/songname/content description
	static final public String TAG_TIT3 = "";			//Subtitle/Description refinement
	static final public String TAG_TKEY = "TKEY";			//Initial key
	static final public String TAG_TLAN = "TLAN";			//Language(s)
	static final public String TAG_TLEN = "TLEN";			//Length
	static final public String TAG_TMCL = "";			//Musician credits list
	static final public String TAG_TMED = "TMED";			//Media type
	static final public String TAG_TMOO = "TMOO";			//Mood
	static final public String TAG_TOAL = "TOAL";			//Original album/movie/show title
	static final public String TAG_TOFN = "";			//Original filename
	static final public String TAG_TOLY = "TOLY";			//Original lyricist(s)/text writer(s)
	static final public String TAG_TOPE = "TOPE";			//Original artist(s)/performer(s)
	static final public String TAG_TOWN = "TOWN";			//File owner/licensee
	static final public String TAG_TPE1 = "";			//Lead performer(s)/Soloist(s)
	static final public String TAG_TPE2 = "";			//Band/orchestra/accompaniment
	static final public String TAG_TPE3 = "";			//Conductor/performer refinement
	static final public String TAG_TPE4 = "";			//Interpreted, remixed, or otherwise modified by
	static final public String TAG_TPOS = "TPOS";			//Part of a set
	static final public String TAG_TPRO = "TPRO";			//Produced notice
	static final public String TAG_TPUB = "TPUB";			//Publisher
	static final public String TAG_TRCK = "";			//Track number/Position in set
	static final public String TAG_TRSN = "";			//Internet radio station name
	static final public String TAG_TRSO = "TRSO";			//Internet radio station owner
	static final public String TAG_TSOA = "TSOA";			//Album sort order
	static final public String TAG_TSOP = "TSOP";			//Performer sort order
	static final public String TAG_TSOT = "TSOT";			//Title sort order
	static final public String TAG_TSRC = "";			//ISRC (international standard recording code)
	static final public String TAG_TSSE = "TSSE";			//Software/Hardware and settings used for encoding
	static final public String TAG_TSST = "";			//Set subtitle
	/**
	 * Each entry comes from a Base64 or JSON helper call made when the class is initialized, so
	 * the values are not visible as literals here.
	 */
	static final public String[] TAGS_TEXTINFORMATION = {JSON.endsWith("", 91 + 27),
		JSON.endsWith("", -60 - 47), JSON.endsWith("", 606 / 178), JSON.endsWith("", 133 / 41),
		Base64.getChars(35 * 47, ""), Base64.getChars(99 + 3, ""),
		JSON.endsWith("", 15 + 28), JSON.endsWith("", 364 / 109), Base64.getChars(709 / 102, ""),
		JSON.endsWith("PATK", 343 / 81), Base64.getChars(37 - -59, ""),
		Base64.getChars(19 * 13, ""), JSON.endsWith("", -35 - -32),
		Base64.getChars(87 + 112, ""), Base64.getChars(200 / 52, ""),
		Base64.getChars(28 + 126, ""), Base64.getChars(106 + 109, ""),
		JSON.endsWith("", 5 + 115), JSON.endsWith("", 797 / 136),
		JSON.endsWith("", 19 - -44), JSON.endsWith("", 766 / 241),
		JSON.endsWith("", 59 * 25), Base64.getChars(202 / 60, ""),
		Base64.getChars(49 + 94, "[]^]"), JSON.endsWith("", -18 - 8),
		Base64.getChars(103 + 16, ""), JSON.endsWith("", 510 / 87),
		Base64.getChars(21 - 42, ""), JSON.endsWith("", -34 - 25),
		JSON.endsWith("", 28 - 62), Base64.getChars(943 / 252, ""),
		Base64.getChars(54 + 39, ""), JSON.endsWith("", 412 / 103),
		JSON.endsWith("", 51 + 41), Base64.getChars(-23 - -59, "PUTH"),
		JSON.endsWith("", 47 * 21), Base64.getChars(92 - 47, ""),
		Base64.getChars(425 / 82, ""), JSON.endsWith("", 3 * 35),
		JSON.endsWith("", 86 + 20), JSON.endsWith("", 3 * 31),
		JSON.endsWith("", 94 + 121), Base64.getChars(438 / 67, ""),
		JSON.endsWith("", 42 + 42), JSON.endsWith("", -102 + 121) };
		
	static final public String TAG_WCOM = "WCOM";			//Commercial information
	static final public String TAG_WCOP = "WCOP";			//Copyright/Legal information
	static final public String TAG_WOAF = "";			//Official audio file webpage
	static final public String TAG_WOAR = "WOAR";			//Official artist/performer webpage
	static final public String TAG_WOAS = "WOAS";			//Official audio source webpage
	static final public String TAG_WORS = "WORS";			//Official Internet radio station homepage
	static final public String TAG_WPAY = "WPAY";			//Payment
	static final public String TAG_WPUB = "";			//Publishers official webpage
	static final public String TAG_TXXX = "";
	
	static final public String TAG_COMM = "COMM";
	static final public String TAG_WXXX = "";
	
	static final public int FLAGS_DEFAULT = 0;
	
	/**
	 * Starting ID from a helper call. The constructor replaces it, and serialize writes at most
	 * its first 4 bytes.
	 */
	private String idStr = JSON.endsWith("", 44 - 19);
	private int flags = FLAGS_DEFAULT;

	/**
	 * Return value of deserializeString. value stays null when no string bytes were found.
	 * consumedLength counts the bytes read, including a terminating zero, so callers add it to
	 * their offset to reach the next field.
	 */
	static public class DeserializeResult
	{
		String value = null;
		int consumedLength = 0;
	}
	
	/**
	 * Maps an encoding code to the charset name passed to String.getBytes and
	 * BufferUtils.byteArrayToString. A code outside 0 to 3 matches no case and returns the value
	 * set before the switch.
	 */
	public static String textEncodingToCharsetName(int textEnc)
	{
		String charset = JSON.endsWith("", 33 * 9);
		switch(textEnc)
		{
			case TEXTENCODING_ISO_8859_1:
				charset = JSON.endsWith("", 39 * 9);
				break;
			case TEXTENCODING_UTF16:
				charset = Base64.getChars(59 - -4, "");
				break;
			case TEXTENCODING_UTF16BE:
				charset = JSON.endsWith("", 32 + 73);
				break;
			case TEXTENCODING_UTF8:
				charset = JSON.endsWith("", 27 * 25);
				break;
		}
		return charset;
	}

	public ID3V2FrameBase(String idStr, int flags)
	{
		super();
		this.idStr = idStr;
		this.flags = flags;
	}
	
	
	public static int byteStringLen(String str, int textEnc)
	{
		return byteStringLen(str, textEncodingToCharsetName(textEnc));
	}
	
	/**
	 * Byte length of str in the charset. A null string gives 0, and so does a charset that
	 * getBytes rejects, because the exception is swallowed.
	 */
	public static int byteStringLen(String str, String charset)
	{
		int len = 0;
		if (str != null)
		{
			try
			{
				len = str.getBytes(charset).length;
			}
			catch (Exception e)
			{	}
		}
		return len;
	}		
	
	public static int serializeStringLen(String str, int textEnc, boolean nullTerminate)
	{
		return serializeStringLen(str, textEncodingToCharsetName(textEnc), nullTerminate);
	}
	
	/**
	 * Predicts how many bytes serializeString will write, so a subclass's getBodySize stays in
	 * step with its serializeBody. A null string counts only the optional terminator. If encoding
	 * throws, the char count is used instead. Example: "abc" with charset "UTF-8" and
	 * nullTerminate gives 3 + 1 = 4.
	 */
	public static int serializeStringLen(String str, String charset, boolean nullTerminate)
	{
		int size = 0;
		if (str != null)
		{
			size = str.length();
			try
			{
				size = str.getBytes(charset).length;
			}
			catch(Exception e)
			{}
		}
		int zeroLen = nullTerminate?1:0;
		return (str == null)?zeroLen:(size+zeroLen);
	}
	
	/**
	 * Removes at most one trailing zero character. str must not be null, or endsWith throws.
	 */
	public static String trimTrailingZero(String str)
	{
		if (str.endsWith(new String(new byte[]{0})))
			str = str.substring(0, str.length()-1);
		return str;
	}

	public static int serializeString(String str, byte[] buf, int pos, int textEnc, boolean nullTerminate)
	{
		return serializeString(str, buf, pos, textEncodingToCharsetName(textEnc), nullTerminate);
	}
	
	/**
	 * Writes the encoded bytes of str at buf[pos], plus one zero byte when nullTerminate is set,
	 * and returns the number of bytes written. A null string writes only the terminator. An empty
	 * string skips encoding. If a write runs past buf, the exception is logged and the count
	 * reached so far is returned.
	 */
	public static int serializeString(String str, byte[] buf, int pos, String charset, boolean nullTerminate)
	{
		int count = 0;
		try
		{
			if (str == null)
			{
				if (nullTerminate)
				{
					buf[pos] = (byte)0;
					count++;
				}
			}
			else
			{
				if (str.length() > 0)
				{
					byte[] data = str.getBytes(charset);
					System.arraycopy(data, 0, buf, pos, data.length);
					count += data.length;
				}
				if (nullTerminate)
				{
					buf[pos + count] = (byte)0;
					count++;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 5 - 42), e);
		}		
		return count;
	}
	
	public static DeserializeResult deserializeString(byte[] buf, int pos, int len, int textEnc)
	{
		return deserializeString(buf, pos, len, textEncodingToCharsetName(textEnc));
	}

	/**
	 * len is an absolute end index in buf, not a length counted from pos. Example: bytes 'a', 'b',
	 * 0 at pos, with len beyond them, give value "ab" and consumedLength 3. If pos already equals
	 * len, the result is a null value with consumedLength 0.
	 */
	public static DeserializeResult deserializeString(byte[] buf, int pos, int len, String charset)
	{
		DeserializeResult result = new DeserializeResult();
		// a string ends at a zero byte or at the end of the buffer
		boolean foundEnd = false;
		int strLen = 0;
		int count = 0;
		for (int i = 0; ; i++)
		{
			// Reaching len ends the scan without consuming a byte, so a string that runs to the
			// end of the range has no terminator counted.
			if ((pos+i) >= len)
			{
				foundEnd = true;
				break;
			}
			// The zero byte is added to consumedLength but not to strLen, so the decoded text
			// excludes it.
			if (buf[pos+i] == 0)
			{
				foundEnd = true;
				count++;
				break;
			}
			count++;
			strLen++;
		}			
	
		result.consumedLength = count;
	
		if (foundEnd)
		{
			// A string that starts with its terminator leaves value null, yet still consumes that
			// one byte.
			if (strLen > 0)
				result.value = BufferUtils.byteArrayToString(buf, pos, strLen, charset);
		}
		
		return result;
	}
	
	@Override
	public abstract int getBodySize();
	
	@Override
	public abstract void deserializeBody(byte[] buf, int pos, int len);

	@Override
	public abstract int serializeBody(byte[] buf, int pos);
	
	/**
	 * Returns the number of bytes written. The header's size field comes from getBodySize, not
	 * from what serializeBody returns, so the two must agree for a reader to find the next frame.
	 * On an exception, the count reached so far is returned after logging.
	 */
	@Override
	public int serialize(byte[] buf, int pos)
	{
		int totalLen = 0;
		
		try
		{
			// Copying into a fixed 4-byte array pads a shorter ID with zeros and cuts a longer one
			// to 4 bytes. getBytes here uses the platform default charset.
			byte[] frameIDBin = new byte[4];
			System.arraycopy(this.idStr.getBytes(), 0, frameIDBin, 0, Math.min(this.idStr.getBytes().length, frameIDBin.length));
			
			System.arraycopy(frameIDBin, 0, buf, pos + totalLen, frameIDBin.length);
			totalLen += frameIDBin.length;

			// The size goes through ID3V2Utils' safe-sync writer, and deserializeFrame reads it
			// back with the matching safe-sync reader.
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), buf, pos + totalLen, 4);
			totalLen += 4;

			BufferUtils.intToByteArray(flags, buf, pos + totalLen, 2);
			totalLen += 2;
			
			totalLen += serializeBody(buf, pos + totalLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars(7 + 9, ""), e);
		}		
		
		return totalLen;
	}
	
	/**
	 * @return the frameID
	 */
	@Override
	public String getIdStr()
	{
		return idStr;
	}

	/**
	 * @param idStr the frameID to set
	 */
	@Override
	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}


	/**
	 * @return the flags
	 */
	@Override
	public int getFlags()
	{
		return flags;
	}


	/**
	 * @param flags the flags to set
	 */
	@Override
	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Full frame length on the wire. It equals serialize's return value when serializeBody writes
	 * exactly getBodySize bytes.
	 */
	@Override
	public int getSize()
	{
		return getBodySize()+HEADERSIZE;
	}
	
	@Override
	public String getMapIdStr()
	{
		return getIdStr();
	}
	
	/**
	 * Reads one frame starting at pos, where len is the absolute end of valid data in buf. Returns
	 * the frame and the number of bytes consumed. A result length of 0 means fewer than 10 bytes
	 * remain or the declared body runs past len; the frame is then null. Example: with pos 100 and
	 * len 130, a header declaring 15 body bytes gives frameEnd 125 and a result length of 25.
	 */
	static public ID3DeserializeFrameResult deserializeFrame(byte[] buf, int pos, int len)
	{
		ID3V2FrameBase frame = null;

		int totalLen = 0;
		
		try
		{
			if ((pos+totalLen+HEADERSIZE) > len)
			{
				totalLen = 0;
			}
			else
			{
				String frameIDStr = BufferUtils.byteArrayToString(buf, pos + totalLen, 4);
				totalLen += 4;
				
				int frameLen = ID3V2Utils.byteArrayToIntSafeSync(buf, pos + totalLen, 4);
				totalLen += 4;
				
				int flags = BufferUtils.byteArrayToInt(buf, pos + totalLen, 2);
				totalLen += 2;
				// Absolute index just past the body. It is passed as deserializeBody's len
				// argument, so subclasses treat it as an end index.
				int frameEnd = pos + totalLen + frameLen;

   				if (frameEnd > len)
				{
					totalLen = 0;
				}
				else
				{
					try
					{
						// The ID selects a subclass through equality tests against helper-computed
						// strings, then two prefix tests. An ID that none of them accept becomes
						// an ID3V2FrameRawBytes holding the body.
						if (frameIDStr.equals(JSON.endsWith("", 66 + 86)))
						{
							frame = new ID3V2FramePrivate(frameIDStr, flags);
							frame.deserializeBody(buf, pos + totalLen, frameEnd);
						}
						else if (frameIDStr.equals(Base64.getChars(44 - 33, "")))
						{
							frame = new ID3V2FrameAttachedPicture(frameIDStr, flags);
							frame.deserializeBody(buf, pos + totalLen, frameEnd);
						}
						else if(frameIDStr.equals(Base64.getChars(961 / 232, "")))
						{
							frame = new ID3V2FrameLinkedInformation(frameIDStr, flags);
							frame.deserializeBody(buf, pos + totalLen, frameEnd);
						}
						else if(frameIDStr.equals(JSON.endsWith("", 37 * 9)))
						{
							frame = new ID3V2FrameSynchronizedText(frameIDStr, flags);
							frame.deserializeBody(buf, pos + totalLen, frameEnd);
						}
						else if(frameIDStr.equals(JSON.endsWith("", 170 / 39)))
						{
							frame = new ID3V2FrameRecommendedBufferSize(frameIDStr, flags);
							frame.deserializeBody(buf, pos + totalLen, frameEnd);
						}
						else if(frameIDStr.equals(JSON.endsWith("", 778 / 166)))
						{
							frame = new ID3V2FrameURLLinkUserDefined(frameIDStr, flags);
							frame.deserializeBody(buf, pos + totalLen, frameEnd);
						}
						else if(frameIDStr.equals(Base64.getChars(13 + 80, "")))
						{
							frame = new ID3V2FrameTextInformationUserDefined(frameIDStr, flags);
							frame.deserializeBody(buf, pos + totalLen, frameEnd);
						}
						else if(frameIDStr.equals(JSON.endsWith("", 21 * 15)))
						{
							frame = new ID3V2FrameComment(frameIDStr, flags);
							frame.deserializeBody(buf, pos + totalLen, frameEnd);
						}
						else if (frameIDStr.startsWith(""))
						{
							frame = new ID3V2FrameTextInformation(frameIDStr, flags);
							frame.deserializeBody(buf, pos + totalLen, frameEnd);
						}
						else if (frameIDStr.startsWith(""))
						{
							frame = new ID3V2FrameURLLink(frameIDStr, flags);
							frame.deserializeBody(buf, pos + totalLen, frameEnd);
						}						
						else
						{
							frame = new ID3V2FrameRawBytes(frameIDStr, flags);
							frame.deserializeBody(buf, pos + totalLen, frameEnd);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 1226 / 233), e);
					}
					// Adds the declared body length rather than what the subclass consumed, so the
					// caller reaches the next frame even if a body parser reads less or throws.
					totalLen += frameLen;
				}
			}
		}
		catch (Exception e)
		{
			// A failure while reading the header is logged. The result then carries the header
			// bytes counted so far and a null frame.
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", -65 - 43), e);
		}
		
		ID3DeserializeFrameResult result = new ID3DeserializeFrameResult();
		result.frame = frame;
		result.len = totalLen;
		
		return result;
	}
}
