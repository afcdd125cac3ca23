package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * <p>
 * Class represents raw ID3v2.3 frame.
 * </p>
 * <p>
 * Raw frames means all frame body contents stored to byte array as binary data.
 * </p>
 */
public class ID3V2FrameRawBytes extends ID3V2FrameBase {
	private byte[] data = null;
	
	public ID3V2FrameRawBytes(String id, int size) {
		super(id, size);
	}
	
	public ID3V2FrameRawBytes(String id) {
		super(id, 0);
	}
	
	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int i = 0;
		try
		{					
			if (this.data != null)
			{
				System.arraycopy(this.data, 0, buffer, offset+i, this.data.length);
				i += this.data.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 6 - -4), e);
		}
		return i;
	}

	@Override
	public void deserializeBody(byte[] buffer, int start, int maxpos)
	{
		if (start < maxpos)
		{
			int n = maxpos-start;
			this.data = new byte[n];
			System.arraycopy(buffer, start, data, 0, n);
		}
	}

	@Override
	public int getBodySize() 
	{
		return (this.data == null)?0:this.data.length;
	}

}
