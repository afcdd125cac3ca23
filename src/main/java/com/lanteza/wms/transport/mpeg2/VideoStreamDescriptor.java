/*
 * Reads and writes a five-byte MPEG transport descriptor that packs frame-rate and picture flags
 * into bit fields, plus an optional MPEG-1 profile/chroma section. The ByteBuffer constructor
 * hands parsing to the Descriptor base, and decodeDescriptorData reads the body after the base has
 * set the length. toBin writes the tag, a length byte and the packed flag bytes. toString builds a
 * readable summary from the same fields.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
	/**
	 * Values that frameRateCode may hold. Both decoding and encoding keep the code to four bits,
	 * so it ranges from 0 to 15, and codes outside 1 to 8 print as a raw number in toString.
	 */
	public final static int FRAME_RATE_23_976 = 0x01;
	public final static int FRAME_RATE_24 = 0x02;
	public final static int FRAME_RATE_25 = 0x03;
	public final static int FRAME_RATE_29_97 = 0x04;
	public final static int FRAME_RATE_30 = 0x05;
	public final static int FRAME_RATE_50 = 0x06;
	public final static int FRAME_RATE_59_94 = 0x07;
	public final static int FRAME_RATE_60 = 0x08;

	public boolean multipleFrameRate = false;
	/**
	 * A value of -1 means nothing has been decoded or set yet; the optional MPEG-1 fields below
	 * use the same convention.
	 */
	public int frameRateCode = -1;
	public boolean mpeg1Only = false;
	public boolean constrainedParameter = false;
	public boolean stillPicture = false;
	public int mpeg1ProfileLevel = -1;
	public int mpeg1ChromaFormat = -1;
	public boolean mpeg1FrameRateExt = false;

	/**
	 * Builds an empty descriptor for encoding, with the tag and length already filled in.
	 */
	public VideoStreamDescriptor()
	{
		tag = 2;
		length = 5;
	}

	public VideoStreamDescriptor(ByteBuffer bin)
	{
		super(bin);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer bin)
	{
		// Bit layout: bit 7 is the multiple-rate flag, bits 6 to 3 are the frame-rate code, and
		// bits 2, 1 and 0 are the flags. For example, 0x9D gives multiple=true, code (0x18>>3)=3
		// (FRAME_RATE_25), mpeg1Only=true, constrained=false and still=true.
		byte b0 = bin.get();
		multipleFrameRate = ((b0 & 0x80) == 0x80);
		frameRateCode = (byte)((b0 & 0x78) >> 3);
		mpeg1Only = ((b0 & 0x04) == 0x04);
		constrainedParameter = ((b0 & 0x02) == 0x02);
		stillPicture = ((b0 & 0x01) == 0x01);
		// The second and third bytes are read if the MPEG-1-only flag is set or if the declared
		// body length covers more than the first byte. The high two bits of the third byte are the
		// chroma format and bit 5 is the frame-rate extension.
		if (mpeg1Only || length > 1)
		{
			mpeg1ProfileLevel = (bin.get() & 0xff);
			byte b2 = bin.get();
			mpeg1ChromaFormat = ((b2 & 0xc0) >> 6);
			mpeg1FrameRateExt = ((b2 & 0x20) == 0x20);
		}
	}

	@Override
	public void toBin(ByteBuffer bin)
	{
		bin.put((byte)tag);
		// The length byte is derived from binarySize minus the tag and length bytes, so it is
		// always 3.
		bin.put((byte)(binarySize() - 2));
		byte b0 = 0;
		if (multipleFrameRate)
			b0 |= 0x80;
		// The code is shifted into bits 6 to 3 and masked, so any bits above the low four are
		// dropped. For example, code 4 becomes 0x20.
		b0 |= (byte)((frameRateCode << 3) & 0x78);
		if (mpeg1Only)
			b0 |= 0x04;
		if (constrainedParameter)
			b0 |= 0x02;
		if (stillPicture)
			b0 |= 0x01;
		bin.put(b0);
		byte b2 = 0;
		// The profile byte is written only in MPEG-1-only mode, but the flags byte b2 is always
		// written, and it stays zero otherwise. For example, chroma format 1 with the extension
		// flag set gives 0x40|0x20=0x60.
		if (mpeg1Only)
		{
			bin.put((byte)mpeg1ProfileLevel);
			b2 |= (byte)(((mpeg1ChromaFormat << 6) & 0xc0));
			if (mpeg1FrameRateExt)
				b2 |= 0x20;
		}
		bin.put(b2);
	}

	@Override
	public int binarySize()
	{
		return 5;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// The summary starts with the short class name and the tag. Then comes either the
		// multiple-rate text or one label per known frame-rate code, followed by the MPEG-1
		// details and the flag texts, and finally the value of a system property.
		sb.append(String.format(Base64.getChars(107 + 87, ""), getShortClassName(), tag));
		if (multipleFrameRate)
			sb.append(Base64.getChars(33 * 31, ""));
		else
		{
			switch (frameRateCode)
			{
				case (FRAME_RATE_23_976):
					sb.append(Base64.getChars(266 / 71, ""));
					break;
				case (FRAME_RATE_24):
					sb.append(Base64.getChars(33 * 33, ""));
					break;
				case (FRAME_RATE_25):
					sb.append(Base64.getChars(9 * 11, ""));
					break;
				case (FRAME_RATE_29_97):
					sb.append(JSON.endsWith("", 239 / 47));
					break;
				case (FRAME_RATE_30):
					sb.append(Base64.getChars(11 * 51, ""));
					break;
				case (FRAME_RATE_50):
					sb.append(JSON.endsWith("", 118 + 106));
					break;
				case (FRAME_RATE_59_94):
					sb.append(Base64.getChars(59 * 49, ""));
					break;
				case (FRAME_RATE_60):
					sb.append(JSON.endsWith("", 52 + 29));
					break;
				default:
					sb.append(String.format(JSON.endsWith("", -5 - -18), frameRateCode));
					break;
			}
		}
		if (mpeg1Only)
		{
			sb.append(JSON.endsWith("", 67 + 118));
			sb.append(String.format(Base64.getChars(13 + 68, ""), mpeg1ProfileLevel));
			sb.append(String.format(Base64.getChars(43 * 29, ""), mpeg1ChromaFormat));
			if (mpeg1FrameRateExt)
				sb.append(Base64.getChars(47 - -17, ""));
			sb.append("");
		}
		if (constrainedParameter)
			sb.append(JSON.endsWith("", 15 + 51));
		if (stillPicture)
			sb.append(JSON.endsWith("", -40 - 23));
		sb.append(System.getProperty(JSON.endsWith("", 47 * 7)));
		return sb.toString();
	}
}
