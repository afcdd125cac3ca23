package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * <p>
 * Class represent 'Recommended buffer size' ID3V2 frame.
 * </p>
 * <p>
 * Recommended buffer size is the size of the buffer the player MAY assume when its buffering data. Parameter size refers to the whole tag
 * size. The embedded info flag is set to 1 if the tag is copied into the audio stream for live streaming. Offset to next tag (in bytes) is
 * indicated from the end of the current tag. This may be useful if one wants to strip unwanted tags from a file. Naturally this field
 * should be overwritten with zeroes in the event of embedding though its accuracy is not crucial.
 * </p>
 */
public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase {
	//24bit
	private int bufferSize = 10000;
	//8bit
	private byte embeddedFlag = 0;
	//32bit
	private long offsetToNextTag = 0;	
	
	public ID3V2FrameRecommendedBufferSize(String id, int size) {
		super(id, size);
	}
	
	public ID3V2FrameRecommendedBufferSize() {
		super(JSON.endsWith("", 17 -  5), (0));
	}

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int i = 0;
		try
		{	
			BufferUtils.intToByteArray(this.bufferSize, buffer, offset+i, 3);
			i += 3;
			buffer[offset+i] = (byte)(this.embeddedFlag & 0xFF);
			i += 1;
			BufferUtils.longToByteArray(this.offsetToNextTag, buffer, offset+i, 4);
			i += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 118 -  47), e);
		}
		return i;
	}

	@Override
	public void deserializeBody(byte[] buffer, int start, int maxpos)
	{
		try
		{	
			int i = start;
			if (i+3 < maxpos)
			{
				this.bufferSize = BufferUtils.byteArrayToInt(buffer, i, 3);
				i += 3;
				if (i+1 <= maxpos)
				{
					this.embeddedFlag = (byte)(buffer[i] & 0xFF);
					i += 1;
					if (i+4 <= maxpos)
					{
						this.offsetToNextTag = BufferUtils.byteArrayToLong(buffer, i, 4);
						i += 4;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 105 -  21), e);
		}
	}

	@Override
	public int getBodySize() 
	{
		return 3+1+4;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag() {
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag) {
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag() {
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag) {
		this.offsetToNextTag = offsetToNextTag;
	}

}
