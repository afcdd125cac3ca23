/*
 * Holds fields read from an H.264 sequence parameter set, and its postParse derives the picture
 * size, display size and frame rate from them. Those getters return zero until postParse has run
 * after the fields are set.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H264CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int profileIDC = 0;
	public int profileCompatibility = 0;
	public int levelIDC = 0;
	public int nalUnitLen = 4;

	public int chromaFormatIDC = 1;
	public int picWidthInMbs = 0;
	public int picHeightInMapUnits = 0;
	public int frameMbsOnly = 1;
	public int cropLeft = 0;
	public int cropRight = 0;
	public int cropTop = 0;
	public int cropBottom = 0;
	public int sarWidth = 0;
	public int sarHeight = 0;
	public long numUnitsInTick = 0;
	public long timeScale = 0;

	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0.0;

	// computes the frame size, display size and frame rate from the parsed SPS fields
	public void postParse()
	{
		int cropUnitX = 1;
		// Crop offsets count in units set by the chroma format and field coding. 4:2:0 with
		// frameMbsOnly 1 gives 2x2, 4:2:2 doubles only horizontally, and other formats use 1
		// horizontally.
		int cropUnitY = 2 - frameMbsOnly;
		if (chromaFormatIDC == 1)
		{
			cropUnitX = 2;
			cropUnitY *= 2;
		}
		else if (chromaFormatIDC == 2)
			cropUnitX = 2;

		// Example: 1920x1080 is coded as 120 by 68 macroblocks with cropBottom 4, giving 1920 and
		// 1088 − 2·4 = 1080.
		width = picWidthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
		height = (2 - frameMbsOnly) * picHeightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);

		displayWidth = width;
		displayHeight = height;
		if (sarWidth > 0 && sarHeight > 0)
			displayWidth = displayWidth * sarWidth / sarHeight;

		if (numUnitsInTick > 0 && timeScale > 0)
		{
			// Counts two ticks per frame and rounds to two decimals: timeScale 60000 with
			// numUnitsInTick 1001 gives 6000000/2002 ≈ 2997, so 29.97.
			frameRate = (double)(timeScale * 100) / (numUnitsInTick << 1);
			frameRate = (double)Math.round(frameRate) / 100.0;
		}
	}

	public int getCodec()
	{
		return 7;
	}

	public int getProfile()
	{
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC) + " frameSize:" + width + "x" + height + " displaySize:" + displayWidth + "x" + displayHeight + " frameRate:" + frameRate + "}";
	}
}
