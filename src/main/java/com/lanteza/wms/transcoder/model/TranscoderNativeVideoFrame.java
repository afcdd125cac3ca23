package com.lanteza.wms.transcoder.model;

/**
 * A raw video frame exchanged with the native transcoder library: overlay images going in,
 * grabbed frames coming out. The bytes hold the picture in the layout named by fourcc,
 * starting at frameStartOffset, stride bytes a line.
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public long fourcc = 0;
	public int stride = 0;
	/**
	 * Row y begins at frameStartOffset + y * stride; with offset 64 and stride 1920, row 2 begins
	 * at byte 3904.
	 */
	public int frameStartOffset = 0;
	public int width = 0;
	public int height = 0;
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;
	/**
	 * Starts at -1 and has no setter; only a direct write to the field changes it.
	 */
	public long timecode = -1;

	public boolean hasFrameData()
	{
		// Null and a zero-length array both count as no data.
		return bytes != null && bytes.length > 0;
	}

	/**
	 * True when the frame holds a picture that can be handed to the native library.
	 */
	public boolean a()
	{
		// A size of zero or less fails even with bytes present; stride, offset and fourcc are not
		// checked.
		return hasFrameData() && width > 0 && height > 0;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public long getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getStride()
	{
		return stride;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public int getFrameStartOffset()
	{
		return frameStartOffset;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getTimecode()
	{
		return timecode;
	}
}
