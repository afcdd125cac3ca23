package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * <p>
 * This class represents all 'T' ID3V2.3 frames except of 'User defined text information' frame.
 * </p>
 * <p>
 * Producers MAY NOT define their own frames beginning with the letter 'T'. If producers want their own frame they should use the 'User
 * defined text information frame.' ({@link ID3V2FrameTextInformationUserDefined})
 * </p>
 */
public class ID3V2FrameTextInformation extends ID3V2FrameBase {
	private int textEncoding = 3;
	private String value = null;
	
	public ID3V2FrameTextInformation(String id, int size) {
		super(id, size);
	}
	
	public ID3V2FrameTextInformation(String id) {
		super(id, (0));
	}
	
	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int i = 0;
		try
		{			
			buffer[offset+i] = (byte)(this.textEncoding & 0xFF);
			i += 1;
			
			i += this.serializeString(this.value, buffer, offset + i, this.textEncoding, true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.getChars(625 /  90, ""), e);
		}
		return i;
	}

	@Override
	public void deserializeBody(byte[] buffer, int start, int maxpos)
	{
		try
		{			
			int i = start;
			
			if(i+1<maxpos)
			{
				this.textEncoding = buffer[i] & 0xFF;
				i += 1;
				
				ID3V2FrameBase.DeserializeResult r = this.deserializeString(buffer, i, maxpos, this.textEncoding);			
				this.value = r.value;
				i += r.consumedLength;
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.endsWith("", 114 -  15), e);
		}
	}

	@Override
	public int getBodySize() 
	{
		return 1 + this.serializeStringLen(this.value, this.textEncoding, true);
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}
}
