/*
 * Holds the description of one video stream on top of the codec ID and config bytes kept by
 * MediaCodecInfoBase: coded frame size, display size, profile, level and frame rate. Values arrive
 * through setters, parseCodecStr (from a codec string) or deserialize (from bytes written by
 * serialize). They leave through the getters, the ICodecConfigInfoVideo accessors, toCodecsStr and
 * toString. serialize and deserialize each handle the base class first and then the video fields
 * in one fixed order, so the two must change together. deepCopy, equals and hashCode likewise
 * extend the base versions with the seven video fields.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;

	public MediaCodecInfoVideo()
	{
		super();
		// The inherited type field is fixed at 9 for every instance built by this constructor.
		this.type = 9;
	}
	
	/**
	 * Copies every video field after the base fields; the video fields are all primitives, so they
	 * share no state with codecInfoSrc afterwards.
	 */
	public void deepCopy(MediaCodecInfoVideo codecInfoSrc)
	{
		super.deepCopy(codecInfoSrc);
		this.videoWidth = codecInfoSrc.videoWidth;
		this.videoHeight = codecInfoSrc.videoHeight;
		this.displayWidth = codecInfoSrc.displayWidth;
		this.displayHeight = codecInfoSrc.displayHeight;
		this.videoProfile = codecInfoSrc.videoProfile;
		this.videoLevel = codecInfoSrc.videoLevel;
		this.frameRate = codecInfoSrc.frameRate;
	}
	
	/**
	 * Takes this class as its parameter type, so it overloads rather than overrides Object.equals
	 * and is picked only when the argument's static type is MediaCodecInfoVideo; frameRate is
	 * compared with ==.
	 */
	public boolean equals(MediaCodecInfoVideo compareObj)
	{
		return super.equals(compareObj) && 
			   videoWidth == compareObj.videoWidth && videoHeight == compareObj.videoHeight && 
			   displayWidth == compareObj.displayWidth && displayHeight == compareObj.displayHeight && 
			   videoProfile == compareObj.videoProfile && videoLevel == compareObj.videoLevel &&
			   frameRate == compareObj.frameRate;
	}
	
	public int hashCode()
	{
		int hash = super.hashCode();
		hash = 31* hash + videoWidth;
		hash = 31* hash + videoHeight;
		hash = 31 * hash + displayWidth;
		hash = 31 * hash + displayHeight;
		hash = 31* hash + videoProfile;
		hash = 31* hash + videoLevel;
        // frameRate enters the hash through its IEEE bit pattern, high 32 bits then low 32 bits;
        // for 25.0 the bits are 0x4039000000000000, giving 0x40390000 and 0.
        long bits = Double.doubleToLongBits(frameRate);
        hash = 31* hash + (int)(bits >>> 32);
        hash = 31* hash + (int)(bits & 0xFFFFFFFF);
		return hash;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}
	
	public int getVideoLevel()
	{
		return videoLevel;
	}
	
	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}
	
	public int getSerializeSize()
	{
		// Six 4-byte ints plus the 8-byte frame rate add 32 bytes to the base size; keep this in
		// step with serialize.
		return super.getSerializeSize() + 6*4 + 8;
	}
	
	/**
	 * Writes the base fields first, then the six ints and the frame rate bits at fixed widths. b
	 * must have getSerializeSize() bytes free from offset, and the returned index is the first
	 * byte after the written data, so callers can chain further writes.
	 */
	public int serialize(byte b[], int offset)
	{
		int idx = offset;
		idx = super.serialize(b, idx);
		BufferUtils.intToByteArray(this.videoWidth, b, idx, 4);
		idx += 4;
		BufferUtils.intToByteArray(this.videoHeight, b, idx, 4);
		idx += 4;
		BufferUtils.intToByteArray(this.displayWidth, b, idx, 4);
		idx += 4;
		BufferUtils.intToByteArray(this.displayHeight, b, idx, 4);
		idx += 4;
		BufferUtils.intToByteArray(this.videoProfile, b, idx, 4);
		idx += 4;
		BufferUtils.intToByteArray(this.videoLevel, b, idx, 4);
		idx += 4;
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), b, idx, 8);
		idx += 8;
		return idx;
	}
	
	public byte[] serialize()
	{
		byte[] b = new byte[getSerializeSize()];
		serialize(b, 0);
		return b;
	}
	
	/**
	 * Reads the layout serialize writes and returns the index after the last byte consumed; the
	 * six ints are read without consulting limit, so the caller must supply at least that many
	 * bytes.
	 */
	public int deserialize(byte b[], int offset, int limit)
	{
		int idx = offset;
		idx = super.deserialize(b, idx, limit);
		this.videoWidth = BufferUtils.byteArrayToInt(b, idx, 4);
		idx += 4;
		this.videoHeight = BufferUtils.byteArrayToInt(b, idx, 4);
		idx += 4;
		this.displayWidth = BufferUtils.byteArrayToInt(b, idx, 4);
		idx += 4;
		this.displayHeight = BufferUtils.byteArrayToInt(b, idx, 4);
		idx += 4;
		this.videoProfile = BufferUtils.byteArrayToInt(b, idx, 4);
		idx += 4;		
		this.videoLevel = BufferUtils.byteArrayToInt(b, idx, 4);
		idx += 4;
		// Records whose inherited version field is 1 or lower end after the six ints, leaving
		// frameRate at its current value.
		if (version <= 1)
			return idx;
		
		// A missing trailing frame rate is tolerated: with base size N read from offset 0, idx is
		// N+24 here and limit must be at least N+32 for the rate to be read.
		if ((idx + 8) > limit)
			return idx;

		this.frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(b, idx, 8));
		idx += 8;
		return idx;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public String toString()
	{
		// Profile and level print as plain numbers unless the codec is one of the two handled
		// below.
		String codecstr = FLVUtils.videoCodecToString(codecId);
		String videoProfileStr = videoProfile + "";
		String videoLevelStr = videoLevel + "";
		
		// AVC (7) and HEVC (12) use the H.264 profile/level names
		if (codecId == 7 || codecId == 12)
		{
			videoProfileStr = H264Utils.profileIDCToString(videoProfile);
			videoLevelStr = H264Utils.levelIDCToString(videoLevel);
		}

		return String.format(Base64.getChars(-13 - 25, ""),
				codecstr, videoProfileStr, videoLevelStr,
				videoWidth, videoHeight, displayWidth, displayHeight,
				frameRate);
	}

	/**
	 * Splits a lower-cased codec string into up to three parts: codec name, profile and decimal
	 * level. A level that parses is applied first, even if the codec name is not recognised; an
	 * unparsable level leaves levelNumber at -1 and videoLevel unchanged.
	 */
	public void parseCodecStr(String codec)
	{
		String values[] = codec.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		String codecstr = null;
		String profile = null;
		String level = null;
		int levelNumber = -1;

		if (values.length > 0)
			codecstr = values[0];
		if (values.length > 1)
			profile = values[1];
		if (values.length > 2)
		{
			level = values[2];
			try
			{
				levelNumber = Integer.parseInt(level);
			}
			catch (Exception e)
			{
			}
		}

		if (levelNumber >= 0)
			this.videoLevel = levelNumber;

		if (codecstr == null)
			return;

		// For the first recognised codec name, codecId becomes 7 and a named profile maps to its
		// numeric IDC (66, 77, 88, 100, 110, 122, 244 or 44).
		if (Base64.getChars(834 / 140, "").equals(codecstr))
		{
			this.codecId = 7;
			if (profile == null)
				return;
			if (JSON.endsWith("", 801 / 152).equals(profile))
				this.videoProfile = 66;
			else if (Base64.getChars(43 * 17, "").equals(profile))
				this.videoProfile = 77;
			else if (JSON.endsWith("", 14 - 11).equals(profile))
				this.videoProfile = 88;
			else if (Base64.getChars(51 * 33, "").equals(profile))
				this.videoProfile = 100;
			else if (JSON.endsWith("", 863 / 142).equals(profile))
				this.videoProfile = 110;
			else if (Base64.getChars(33 * 15, "").equals(profile))
				this.videoProfile = 122;
			else if (Base64.getChars(59 * 35, "").equals(profile))
				this.videoProfile = 244;
			else if (JSON.endsWith("", 32 - -23).equals(profile))
				this.videoProfile = 44;
			else
			{
				// hex form: profile in chars 0-1, level in chars 4-5
				if (profile.length() < 6)
					return;
				// Hex example: profile text 64001f gives pval 0x64 = 100 and lval 0x1f = 31. A
				// pair that fails to parse stays -1 and is skipped below, and a parsed level
				// replaces any level taken from the third part.
				int pval = -1;
				int lval = -1;
				try
				{
					pval = Integer.parseInt(profile.substring(0, 2), 16);
				}
				catch (Exception e)
				{
				}
				try
				{
					lval = Integer.parseInt(profile.substring(4, 6), 16);
				}
				catch (Exception e)
				{
				}
				if (pval > 0)
					this.videoProfile = pval;
				if (lval > 0)
					this.videoLevel = lval;
			}
		}
		else if (JSON.endsWith("", 45 * 19).equals(codecstr))
		{
			// The second recognised name only sets codecId 12; the profile part is not read for
			// it.
			this.codecId = 12;
		}
	}
	
	/**
	 * Maps codecId to a codecs string; IDs without a case return the initial default.
	 */
	public String toCodecsStr()
	{
		String rc = JSON.endsWith("", 574 / 125);
		int codecId = getCodecId();
		switch (codecId)
		{
			case 2:
				rc = JSON.endsWith("", 89 + 121);
				break;
			case 3:
				rc = JSON.endsWith("", 57 * 21);
				break;
			case 4:
				rc = JSON.endsWith("", 21 - 42);
				break;
			case 5:
				rc = Base64.getChars(40 - -16, "");
				break;
			case 6:
				rc = Base64.getChars(29 + 108, "");
				break;
			case 7:
			{
				// Profile and level are appended as decimal numbers only when both are positive;
				// otherwise a fixed string is used.
				int levelIDC = this.getVideoLevel();
				int profileIDC = this.getVideoProfile();
				if (levelIDC > 0 && profileIDC > 0)
					rc = JSON.endsWith("", 40 + 13) + profileIDC + "" + levelIDC;
				else
					rc = JSON.endsWith("", 13 * 53);
				break;
			}
			case 8:
				rc = Base64.getChars(27 * 61, "");
				break;
			case 9:
				rc = JSON.endsWith("", 407 / 75);
				break;
			case 10:
				rc = Base64.getChars(23 * 53, "");
				break;
			case 11:
				rc = Base64.getChars(53 * 35, "");
				break;
			case 12:
			{
				// This codec first tries the stored configuration record, decoded by
				// H265Utils.decodeHVCC, and takes its codec string when decoding gives a result.
				byte[] configBytes = this.getCodecConfig();
				if (configBytes != null)
				{
					H265CodecConfigInfo h265ConfigInfo = H265Utils.decodeHVCC(configBytes);
					if (h265ConfigInfo != null)
						rc = h265ConfigInfo.getCodecStr();
				}
				// Falls back to profile and level when the decoded record yields a null string.
				if (rc == null)
				{
					int levelIDC = this.getVideoLevel();
					int profileIDC = this.getVideoProfile();
					if (levelIDC > 0 && profileIDC > 0)
						rc = JSON.endsWith("", 270 / 74) + profileIDC + "" + levelIDC;
					else
						rc = JSON.endsWith("", 43 * 7);
				}
				break;
			}
			default:
				break;
		}
		
		return rc;
	}

	/**
	 * The interface accessors below return the same fields as the named getters, so frame size
	 * means the coded videoWidth/videoHeight, not the display size.
	 */
	@Override
	public int getFrameWidth()
	{
		return this.videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return this.videoHeight;
	}

	@Override
	public int getProfile()
	{
		return this.videoProfile;
	}

	@Override
	public int getLevel()
	{
		return this.videoLevel;
	}

	@Override
	public int getCodec()
	{
		return this.codecId;
	}

	@Override
	public int getNALUnitLen()
	{
		// Always 0 for this class.
		return 0;
	}
}
